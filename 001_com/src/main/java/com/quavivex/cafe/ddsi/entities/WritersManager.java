/*
 * Keeps track of this participant's local data writers and matches them against remote readers
 * learned through discovery. Local writers live in a copy-on-write map keyed by entity id.
 * Creating a writer registers it in the participant's listeners, announces it through the builtin
 * reliable writer, and matches it against every remote reader already known. Remote reader
 * announcements arrive through add_change, because this object is the builtin reader's history
 * cache. They are stored in remoteReaders, matched against each local writer, and forwarded as
 * ALIVE or disposed changes to two optional caches that are guarded by a separate lock.
 * handleMessage removes every remote reader whose GUID prefix equals a given prefix.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.core.NanoDuration;
import com.quavivex.cafe.ddsi.discovery.DiscoveryHandler;
import com.quavivex.cafe.ddsi.entities.data.DataCopy;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.data.InlineQosData;
import com.quavivex.cafe.ddsi.entities.data.ValidData;
import com.quavivex.cafe.ddsi.entities.struct.ChangeKinds;
import com.quavivex.cafe.ddsi.entities.struct.EntityKind;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.mem.GuidPool;
import com.quavivex.cafe.ddsi.policy.BaseQosPolicy;
import com.quavivex.cafe.ddsi.policy.DurabilityPolicy;
import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.slf4j.Logger;

/**
 * The constructor passes this object as the builtin reader's history cache, so each discovery
 * change that reader receives is delivered to add_change.
 */
public class WritersManager extends QosMatcher implements DDSIReaderHistoryCache, DiscoveryHandler {

	private static final Logger log = Loggers.entitiesLogger;
	private static final Logger matchLog = Loggers.discLogger;

	private static final String DEFAULT_ENTITY_NAME = "_DataWriter";

	// Copy-on-write map
	protected TIntObjectMap<WriterBase> localWriters = new TIntObjectHashMap<WriterBase>();
	public final ReliableWriter builtinWriter;
	public final ReaderWithHistory builtinReader;

	/**
	 * Remote readers keyed by GUID. setBuiltinReaderCache, setCmReaderCache and handleMessage
	 * iterate this map without holding the instance monitor, while add_change writes to it.
	 */
	public Map<GUID_t, ValidData> remoteReaders = new ConcurrentHashMap<GUID_t, ValidData>();

	/**
	 * Optional sink for remote reader ALIVE and dispose changes. It can be set once, only while it
	 * is null, and is read and written under lock.
	 */
	private DDSIReaderHistoryCache builtinReaderCache = null;
	/**
	 * Second optional sink, handled exactly like builtinReaderCache and guarded by the same lock.
	 */
	private DDSIReaderHistoryCache cmReaderCache = null;
	/**
	 * Separate monitor for the two optional caches and their deliveries, so that setting or
	 * clearing a cache does not need the instance monitor held by create_writer, delete_writer and
	 * add_change.
	 */
	private final Object lock = new Object();

	////////////////////////////////////////////////////////////////
	// CONSTRUCTOR - DESTRUCTOR
	////////////////////////////////////////////////////////////////

	public WritersManager(Participant state) {
		this.state = state;

		// Create SEDP listener (READER for sedp subscription data)
		TLongObjectMap<TypedParameter<?>> params = new TLongObjectHashMap<TypedParameter<?>>();
		// The builtin reader's GUID shares the participant's prefix and uses a fixed entity id.
		// Passing this object as its cache routes received announcements to add_change.
		GUID_t rguid = new GUID_t(state.getGuid().getGuidPrefix(), 1223);
		builtinReader = new ReaderWithHistory(rguid,
				true,
				state.configuration.SEDP_READERS_HEARTBEATRESPONSEDELAY.value,
				params, state, this, null);

		// Create SEDP Publisher (WRITER for sedp publication data)
		params = new TLongObjectHashMap<TypedParameter<?>>();
		// the SEDP writer is TRANSIENT_LOCAL
		params.put(29L, new DurabilityPolicy().withTransientLocal());
		// The builtin writer gets a fixed entity id under the same prefix. Its
		// HashKeyedWriterHistoryCache holds the announcements that register and delete_writer
		// push.
		GUID_t wguid = new GUID_t(state.getGuid().getGuidPrefix(), 962);
		builtinWriter = new ReliableWriter(wguid,
				state.configuration.SEDP_WRITERS_NACKRESPONSEDELAY.value,
				state.configuration.SEDP_WRITERS_HEARTBEATPERIOD.value,
				params, state, new HashKeyedWriterHistoryCache(), null).startThread();
		// This goes straight into localWriters rather than through register, so findParticipant
		// can resolve the builtin writer but no announcement is pushed for it.
		addParticipant(builtinWriter);
	}

	////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	////////////////////////////////////////////////////////////////

	@Override
	public final synchronized void addParticipant(WriterBase part) {
		// The map is copied, changed, then swapped in. findParticipant and terminate read
		// localWriters without locking, so they use a complete map rather than one being modified.
		// Adding a writer whose entity id is already present replaces the earlier entry.
		TIntObjectMap<WriterBase> tmpMap = new TIntObjectHashMap<WriterBase>(localWriters);
		tmpMap.put(part.guid.getEntityId(), part);
		localWriters = tmpMap; // thread safe in multi-write case
	}

	private synchronized void removeWriter(WriterBase part) {
		// Same copy-and-swap as addParticipant. Removing an entity id that is not present still
		// installs a fresh copy with unchanged contents.
		TIntObjectMap<WriterBase> tmpMap = new TIntObjectHashMap<WriterBase>(localWriters);
		tmpMap.remove(part.guid.getEntityId());
		localWriters = tmpMap; // thread safe in multi-write case
	}

	@Override
	public final WriterBase findParticipant(int key) {
		// Returns null when no local writer has that entity id.
		return (WriterBase)localWriters.get(key);
	}

	/**
	 * This method is called to finalize writer manager.
	 */
	@Override
	public final void terminate() {
		// disable heart beat to stop the sending of heart beat
		builtinWriter.setHeartbeatPeriod(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
		// Wakes any thread waiting on the builtin reader's history cache monitor after the builtin
		// writer's heartbeat period has been set to zero.
		synchronized(builtinReader.historyCache){
			builtinReader.historyCache.notifyAll();
		}

		// reset heart beat period of all local writers.
		for (WriterBase writer:this.localWriters.valueCollection())
			writer.setHeartbeatPeriod(new NanoDuration(0, 500L));
	}

	/**
	 * Each non-null policy is cast to BaseQosPolicy, so any other QosPolicy implementation throws
	 * ClassCastException. Policies whose parameter id is zero or negative are skipped, and a later
	 * policy with the same id overwrites an earlier one. For example, a Reliability policy
	 * reporting id 26 ends up under key 26, which create_writer then reads.
	 */
	public static void toParameterMap(Collection<? extends QosPolicy> qos, TLongObjectMap<TypedParameter<?>> parameters) {
		for (QosPolicy policy: qos) {
			if (policy != null) {
				BaseQosPolicy castPolicy = (BaseQosPolicy) policy;
				int parameterId = castPolicy.getParameterId();
				if (parameterId > 0) {
					parameters.put(parameterId, new TypedParameter<>(parameterId, policy));
				}
			}
		}
	}

	/**
	 * A RELIABLE reliability policy gives a ReliableWriter that uses the configured NACK response
	 * delay and heartbeat period. A missing reliability policy, or any other kind, gives an
	 * AsyncWriter.
	 */
	public DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> qos, DDSIWriterHistoryCache historyCache, DDSIWriterEventsManager callback, InstanceHandle ih, String entityName) {
		// Convert QoS collection to Parameter Map
		TLongObjectMap<TypedParameter<?>> params = new TLongObjectHashMap<TypedParameter<?>>();
		toParameterMap(qos, params);

		// Try to extract reliability parameter
		Reliability rp = null;
		TypedParameter<?> param = params.get(26L);
		if (param != null)
			rp = (Reliability) param.getValue();

		WriterBase part = null;

		// Holding the instance monitor keeps entity id allocation, registration and matching from
		// interleaving with add_change and delete_writer, which lock the same monitor.
		synchronized (this) {
			if ((rp != null) && (rp.getKind() == Reliability.Kind.RELIABLE)) {
				// the entity kind depends on whether the topic is keyed
				GUID_t guid = new GUID_t(state.getGuid().getGuidPrefix(),state.messageUtilities.nextWriterEntityId(topic.hasKey() == 2));
				part = new ReliableWriter(guid,
						state.configuration.WRITERS_NACKRESPONSEDELAY.value,
						state.configuration.WRITERS_HEARTBEATPERIOD.value,
						params, state, historyCache, callback);
			} else {
				// the entity kind depends on whether the topic is keyed
				GUID_t guid = new GUID_t(state.getGuid().getGuidPrefix(),state.messageUtilities.nextWriterEntityId(topic.hasKey() == 2));
				part = new AsyncWriter(guid, params, state, historyCache, callback);
			}

			// map topic to writer + add participant to manager list
			part.topic = topic;
			// The writer joins listeners before register runs, so reader announcements that arrive
			// later are matched by add_change. Meanwhile register matches the readers that are
			// already known.
			state.listeners.add(part);
			addParticipant(part);

			log.info("Created local Writer {} on Topic '{}'", part.guid, topic.getTopicName());

			// A null or empty name falls back to the topic name plus a suffix, so topic "Chat"
			// gives "Chat_DataWriter".
			if ((entityName == null) || entityName.isEmpty()) {
				entityName = topic.getTopicName() + DEFAULT_ENTITY_NAME;
			}
			register(part, ih, entityName);
		}
		// When this configuration flag is set, updateAllCaches runs after the instance monitor has
		// been released.
		if (state.configuration.TWINOAKS_HACK.value) {
			updateAllCaches();
		}
		return part;
	}

	@Override
	public final void register(WriterBase writer, InstanceHandle ih, String name) {
		// The announcement takes the next sequence number after the builtin writer's current
		// maximum. Its instance handle is the writer's GUID, so the disposal pushed by
		// delete_writer refers to the same instance.
		CacheChange change = new CacheChange(state.configuration);
		change.writerGuid = builtinWriter.guid;
		change.sequenceNumber = builtinWriter.get_seq_num_max() + 1;
		change.instanceHandle = writer.guid;

		DataCopy m = new DataCopy();
		m.protocolVersion = state.protocolVersion;
		m.remoteGuid = writer.guid;
		m.topic_name = writer.topic.getTopicName();
		m.type_name = writer.topic.getTypeName();
		m.vendorId = state.vendorId;
		m.QoS = writer.QoS;
		// The entity name and parent GUID are published only when CM topics are enabled. The
		// parent GUID is built from the participant prefix and the entity id that cmTopicsTwo maps
		// to the handle, and it is skipped when the handle is null.
		if (state.configuration.PUBLISH_CM_TOPICS.value) {
			m.name = name;
			if (ih != null) {
				int entityId = this.state.cmTopicsTwo.getEntityId(ih);
				m.parentGuid = new GUID_t(this.state.guid.getGuidPrefix(), entityId);
			}
		}
		change.setData_value(m);
		builtinWriter.push_change(change);
		// Wakes any thread waiting on the builtin reader's cache after the announcement has been
		// queued.
		synchronized(builtinReader.getCache()){
			builtinReader.getCache().notifyAll();
		}

		// try to match all remote readers with local writer
		for (ValidData reader : remoteReaders.values())
			matchWriterWithReader(writer, reader);
	}

	/**
	 * A null argument is ignored. The writer leaves listeners and localWriters before the disposal
	 * is pushed, so add_change can no longer match new readers to it.
	 */
	public final void delete_writer(DDSIWriter datawriter) {
		if (datawriter != null) {
			WriterBase writer = (WriterBase) datawriter;
			synchronized(this) {
				// stop the heart beats of the writer
				writer.setHeartbeatPeriod(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));

				// remove the writer from the list, in order to cancel new reader proxy addition
				state.listeners.remove(writer);
				removeWriter(writer);
				log.info("Deleted local Writer {}", writer.guid);

				// notify matched reader that his writer die
				CacheChange change = new CacheChange(state.configuration);
				// The disposal carries only the writer's GUID as key hash and a status value. It
				// takes the next builtin sequence number and uses the same instance handle as the
				// announcement made in register.
				change.writerGuid = builtinWriter.guid;
				change.sequenceNumber = builtinWriter.get_seq_num_max() + 1;
				byte idaux[]=new byte[4];
				EntityKind.entityIdToBytes(idaux,writer.guid.getEntityId());
				change.instanceHandle = writer.guid;
				DataCopy payload = new DataCopy();
				payload.keyHash = writer.guid;
				payload.statusInfo = 3;
				change.setData_value(payload);

				builtinWriter.push_change(change);
				synchronized(builtinReader.getCache()){
					builtinReader.getCache().notifyAll();
				}
			}
		}
	}

	/**
	 * An unknown GUID is only logged. For a known reader, every local writer in listeners that
	 * holds a proxy for it drops that proxy, and then both optional caches receive a disposed
	 * change.
	 */
	private void removeRemoteReader(GUID_t readerId) {
		// remove the reader from the list, in order to cancel new writer proxy addition
		ValidData reader = remoteReaders.remove(readerId);
		if (reader == null) {
			log.trace("CAN'T Remove remote reader with GUID: {} (Receive a SEDP-dispose for a not discovered reader)", readerId);
		} else {
			log.debug("Remove remote Reader {}", readerId);

			// try to unmatch local writers
			for (Endpoint part :state.listeners) {
				if (part instanceof WriterBase) {
					WriterBase writer = (WriterBase)part;

					// try to remove the reader in the writerproxy list
					Reader rproxy = writer.getReaderProxy(readerId);
					if (rproxy != null) {
						matchLog.info("Unmatch of remote Reader {} with local Writer {} on Topic {}", readerId, writer.guid, reader.topic_name);
						writer.unmatchReader(rproxy);
					}
				}
			}
			this.notifyCache(this.builtinReaderCache,reader,ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
			this.notifyCache(this.cmReaderCache,reader,ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
		}
	}

	@Override
	public final void handleMessage(byte[] guidPrefix) {
		// Collect the guids first: removeRemoteReader modifies remoteReaders
		// while we would still be iterating over it.
		Set<GUID_t> guids2Remove = new HashSet<GUID_t>();
		// The GUIDs are collected before any removal. For example, two remote readers sharing
		// prefix P are both removed when handleMessage(P) is called, and readers with other
		// prefixes remain.
		for (GUID_t g : remoteReaders.keySet()) {
			if (Arrays.equals(g.getGuidPrefix(), guidPrefix)) {
				guids2Remove.add(g);
			}
		}

		// remove all
		for (GUID_t g : guids2Remove) {
			removeRemoteReader(g);
		}
	}

	/**
	 * Locator fallback: if the reader announced no unicast list, or an empty one, the
	 * participant's default list is used. The multicast list is handled the same way. If neither
	 * source has a list, the value stays null or empty and only a debug message is logged.
	 */
	private synchronized void matchWriterWithReader(WriterBase writer, ValidData reader) {
		GUID_t reader_guid = reader.remoteGuid;
		if (!matchesWriter(writer, reader)) {
			return;
		}
		DiscoveredParticipantData pD = null;
		// Look up the participant of the reader (449 is the participant entity id)
		GUID_t key = GuidPool.acquire(reader_guid.getGuidPrefix(), 449);
		pD = state.discoveredParticipants.get(key);
		GuidPool.release(key);

		Locator[] uloc = reader.unicastLocatorList;
		if (uloc == null || uloc.length == 0) {
			if (pD == null || pD.defaultUnicastLocatorList == null) {
				matchLog.debug("Can't find any unicast locator for discovered remote Reader {}", reader.remoteGuid);
			} else {
				uloc = pD.defaultUnicastLocatorList;
			}
		}
		Locator[] mloc = reader.multicastLocatorList;
		if (mloc == null || mloc.length == 0) {
			if (pD == null || pD.defaultMulticastLocatorList == null) {
				matchLog.debug("Can't find any multicast locator for discovered remote Reader {}", reader.remoteGuid);
			} else {
				mloc = pD.defaultMulticastLocatorList;
			}
		}

		// Verify if proxy already defined (update)
		Reader rproxy = writer.getReaderProxy(reader_guid);
		if (rproxy == null) {
			matchLog.info("New match between remote Reader {} and local Writer {} on Topic {}", reader.remoteGuid, writer.getGuid(), reader.topic_name);
			if ((reader.QoS.get(26L) != null) &&
					((Reliability) reader.QoS.get(26L).getValue()).getKind() == Reliability.Kind.RELIABLE) {
				rproxy = new ReliableReaderProxy(reader_guid, uloc, mloc, reader.QoS, state.configuration.WRITERS_RELIABILITYQUEUE_SIZE.value);
			} else {
				rproxy = new NullReaderProxy(reader_guid, uloc, mloc, reader.QoS);
			}
			// add created reader proxy
			writer.matchReader(rproxy);
		} else {
			matchLog.trace("Update of remote reader {} that matches local writer {}", reader.remoteGuid, writer.getGuid());
			// Update localized parameters
			rproxy.unicastLocatorList = uloc;
			rproxy.multicastLocatorList = mloc;
			rproxy.QoS = reader.QoS;

			// inform peer
			writer.startHeartbeat(rproxy);
		}
	}

	/**
	 * Checks run in order: missing topic or type name rejects, then topic and type must match
	 * through isMatching, then writer and reader QoS must be compatible.
	 */
	private boolean matchesWriter(WriterBase writer, ValidData reader) {
		matchLog.debug("Check if remote Reader {} matches local Writer {}", reader.remoteGuid, writer.getGuid());

		if (reader.topic_name == null) {
			matchLog.warn("Received a SEDP message from remote Reader {} without TOPIC_NAME param! Cannot check it it matches.", reader.remoteGuid);
			return false;
		}
		if (reader.type_name == null) {
			matchLog.warn("Received a SEDP message from remote Reader {} without TYPE_NAME param! Cannot check it it matches.", reader.remoteGuid);
			return false;
		}
		// check if same topics
		if (!isMatching(writer, reader.topic_name, reader.type_name)) {
			matchLog.debug("Remote Reader {} and Local Writer {} have different Topics", reader.remoteGuid, writer.getGuid());
			return false;
		}
		// check if compatible QoS
		return checkQosCompatibility(
				writer.QoS,
				reader.QoS,
				writer.guid,
				reader.remoteGuid,
				matchLog);
	}

	/***********************************************************
	 * READER LISTENER METHODS
	 ***********************************************************/

	@Override
	public void add_change(com.quavivex.cafe.ddsi.CacheChange change) {
		// The instance monitor serializes announcement handling with create_writer and
		// delete_writer, so matching never runs against a half-registered writer.
		synchronized (this){
		ValidData reader = new ValidData();

		// go back to first payload byte
		if(change.getData_value().getSerializedPayload()!=null)
		change.getData_value().getSerializedPayload().readerIndex(0);
		
		if(((InlineQosData)change.getData_value()).getSerializedInlineQoS()!=null)
		((InlineQosData)change.getData_value()).getSerializedInlineQoS().readerIndex(0);
		
		reader.readPayLoad(change.getData_value().getSerializedPayload(),((CacheChange)change).context);
		reader.readInlineQoS(((InlineQosData)change.getData_value()).getSerializedInlineQoS());

		// When the participant is enabled, the announced multicast list is discarded, so
		// matchWriterWithReader falls back to the participant's default multicast locators.
		if (state.isEnabled()) {
			reader.multicastLocatorList = null;
		}

		reader.partCertName = change.getPeerPrincipalName();

		// Extract information from the announcement payload
		if (reader.remoteGuid == null) {
			reader.remoteGuid = reader.keyHash;
		}

		// quit if announcement do not have guid
		if (reader.remoteGuid == null) {
			matchLog.warn("Received a SEDP message for a Reader without KeyHash nor GUID in payload! Ignore it...");
			matchLog.debug("RTPS Message was:\n {}", BufferHelper.BufferToReadableString(change.getData_value().getSerializedPayload()));
			return;
		}

		// Alive announcements are stored and matched. Any not-alive status removes the reader
		// through removeRemoteReader. A failure to register the topic is ignored.
		if (!ChangeKinds.isNotAlive(reader.statusInfo)) {
			matchLog.debug("Discovered a remote Reader {} on Topic '{}'", reader.remoteGuid, reader.topic_name);
			matchLog.debug("  Topic '{}' has type: {}", reader.topic_name, reader.type_name);

			try {
				state.topManager.addTopic(reader.topic_name, reader.type_name);
			} catch (DDSIException e) {}
			
			// check if the participant is known
			if (state.configuration.SEDP_IGNOREORPHANENTITIES.value && !containsGuid(reader.remoteGuid.getGuidPrefix())) {
				matchLog.warn("Received SEDP for reader {} but it's Participant is unkown! Ignore it.", reader.remoteGuid);
				return;
			} 
			// add created reader in the list for futures matching with new writers
			remoteReaders.put(reader.remoteGuid, reader);
			
			state.transportChannel.addLocators(reader.unicastLocatorList);
			// match local writers
			for (Endpoint part : state.listeners) {
				if (part instanceof WriterBase) {
					matchWriterWithReader((WriterBase)part, reader);
				}
			}
			this.notifyCache(this.builtinReaderCache,reader,ChangeKind_t.ALIVE);
			this.notifyCache(this.cmReaderCache,reader,ChangeKind_t.ALIVE);
		} else {
			removeRemoteReader(reader.remoteGuid);
		}
		}
	}

	@Override
	public void unregister_writer(DDSIInstanceHandle handle, boolean release) {
	}

	@Override
	public final WriterBase getParticipant() {
		return builtinWriter;
	}

	@Override
	public final ReaderBase getState() {
		return builtinReader;
	}

	/**
	 * One-shot setter: a null cache, or a second call while a cache is already set, is rejected
	 * with a warning. After setting, an ALIVE change for each known remote reader from another
	 * participant is replayed into the new cache.
	 */
	public final void setBuiltinReaderCache(DDSIReaderHistoryCache cache) {
		synchronized (this.lock){
			if(cache == null || this.builtinReaderCache !=null){
				log.warn("WritersManager: Set builtinReaderHistoryCache failed.");
				return;
			}
			this.builtinReaderCache = cache;
		}

	    for (ValidData reader : this.remoteReaders.values()) {
	    	if (!Arrays.equals(reader.remoteGuid.getGuidPrefix(), state.guid.getGuidPrefix())) {
	    		this.notifyCache(this.builtinReaderCache, reader, ChangeKind_t.ALIVE);
	    	}
	    }
	}

	/**
	 * Same one-shot rule and replay as setBuiltinReaderCache, applied to the CM cache.
	 */
	public final void setCmReaderCache(DDSIReaderHistoryCache cache) {
		synchronized (this.lock){
			if(cache == null || this.cmReaderCache !=null){
				log.warn("WritersManager: Set cmReaderCache failed.");
				return;
			}
			this.cmReaderCache = cache;
		}

	    for (ValidData reader : this.remoteReaders.values()) {
	    	if (!Arrays.equals(reader.remoteGuid.getGuidPrefix(), state.guid.getGuidPrefix())) {
	    		this.notifyCache(this.cmReaderCache, reader, ChangeKind_t.ALIVE);
	    	}
	    }
	}

	/**
	 * Does nothing for a null reader, a null cache, or a reader with this participant's own
	 * prefix. Otherwise it wraps the reader data in a new CacheChange of the given kind, delivered
	 * while lock is held.
	 */
	private void notifyCache(DDSIReaderHistoryCache cache, ValidData reader, ChangeKind_t changeKind) {
		if (reader == null) { return; }
	    synchronized (this.lock) {
		    if (cache != null) {
		    	if (Arrays.equals(reader.remoteGuid.getGuidPrefix(), state.guid.getGuidPrefix())) {
		    		return; // own participants shall not be signaled
		    	}
			    CacheChange change = new CacheChange(state.configuration);
			    change.setKind(changeKind);
			    change.setData_value(reader);
			    cache.add_change(change);
		    }
	    }
	}

	/**
	 * Resetting the cache to null lets setBuiltinReaderCache accept a new one.
	 */
	public final void clearBuiltinReaderCache() {
		synchronized (this.lock) {
			this.builtinReaderCache = null;
		}
	}

	/**
	 * Resetting the cache to null lets setCmReaderCache accept a new one.
	 */
	public final void clearCmReaderCache() {
		synchronized (this.lock) {
			this.cmReaderCache = null;
		}
	}
}
