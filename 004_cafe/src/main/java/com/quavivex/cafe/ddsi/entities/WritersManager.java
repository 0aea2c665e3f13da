/*
 * Keeps the participant's local writers and the remote readers learned through SEDP discovery, and
 * matches them against each other. Local writers live in a copy-on-write map keyed by entity id.
 * create_writer and delete_writer register or drop a writer and announce the change through the
 * builtin publications writer. Discovered reader data arrives through add_change, is stored in
 * remote_readers, and is checked against every StatefulWriter endpoint, which adds or updates
 * reader proxies. Two optional caches, builtin and CM, receive ALIVE or NOT_ALIVE changes for
 * remote readers; each is set once, guarded by a separate lock, and filled with the readers
 * already known when it is set.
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
import com.quavivex.cafe.ddsi.core.DurationImpl;
import com.quavivex.cafe.ddsi.discovery.PublicationsManager;
import com.quavivex.cafe.ddsi.entities.data.InternalData;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredReaderData;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredWriterData;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.struct.StatusInfo_t;
import com.quavivex.cafe.ddsi.mem.MemManager;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.DurabilityImpl;
import com.quavivex.cafe.ddsi.policy.QoSPolicyImpl;
import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.slf4j.Logger;

/**
 * Acts both as the reader history cache behind the SEDP subscriptions reader (add_change) and as
 * the publications side of discovery (PublicationsManager).
 */
public class WritersManager extends EntitiesManager implements DDSIReaderHistoryCache, PublicationsManager {

	private static final Logger LOG_E	= Loggers.LOGGER_ENTITES;
	private static final Logger LOG_D	= Loggers.LOGGER_DISCOVERY;
	
	/**
	 * Local writers keyed by the int entity id taken from each writer's GUID. addWriter and
	 * removeWriter replace the whole map rather than mutating it, so unlocked readers such as
	 * getWriter see either the old map or the new one.
	 */
	protected TIntObjectMap<Writer> writers = new TIntObjectHashMap<>();


	// builtin SEDP endpoints used for discovery
	final public StatefulReliableWriter sEDPbuiltinPublicationsWriter;
	/**
	 * Unlike the publications writer, this reader is not put into the writers map.
	 */
	final public StatefulReliableReader sEDPbuiltinSubscriptionsReader;
	
	/** Remote readers discovered by SEDP protocol */
	public Map<GUID_t, SEDPdiscoveredReaderData> remote_readers = new HashMap<>();
	
	/**
	 * Optional consumer of remote-reader changes. It is null until setBuiltinReaderCache succeeds
	 * and is guarded by lock, not by this.
	 */
	private DDSIReaderHistoryCache builtinHistoryCache = null;
	private DDSIReaderHistoryCache cmReaderCache = null;
	/**
	 * Separate monitor for the two cache fields, so cache updates do not need the manager's own
	 * monitor.
	 */
	private final Object lock = new Object();
	
	public WritersManager(Participant participant) {
		this.participant = participant;
		TLongObjectMap<Parameter<?>> QoS;
		// create builtin writer and readers for discovery
		QoS = new TLongObjectHashMap<>();
		// 1223: SEDP builtin subscriptions reader entity id
		sEDPbuiltinSubscriptionsReader  = new StatefulReliableReader(
				new GUID_t(participant.getGUID_t().getGuidPrefix(), 1223),
				participant.defaultUnicastLocatorList, participant.defaultMulticastLocatorList,
				2, true, participant.getConfig().SEDP_READERS_HEARTBEATRESPONSEDELAY.value,
				participant.getConfig().READERS_HEARTBEATSUPPRESSIONDURATION.value, QoS, participant, this, null);
		// A fresh map is needed because the reader above already holds the previous QoS map.
		QoS = new TLongObjectHashMap<>();
		// 29: durability parameter id
		QoS.put(29L, new Parameter<DurabilityImpl>(29,
				new DurabilityImpl().withTransientLocal()));
		// 962: SEDP builtin publications writer entity id
		sEDPbuiltinPublicationsWriter = new StatefulReliableWriter(
				new GUID_t(participant.getGUID_t().getGuidPrefix(), 962),
				participant.defaultUnicastLocatorList, participant.defaultMulticastLocatorList,
				2, true, participant.getConfig().SEDP_WRITERS_NACKRESPONSEDELAY.value,
				participant.getConfig().SEDP_WRITERS_NACKSUPPRESSIONDURATION.value, participant.getConfig().SEDP_WRITERS_HEARTBEATPERIOD.value, QoS,
				participant, new SEDPHistoryCache(),null).start();
		// Registering the SEDP writer means terminate and getWriter reach it like any user writer.
		addWriter(sEDPbuiltinPublicationsWriter);
		
	
	}

	/**
	 * Copies the map, puts the writer under its entity id and then swaps the reference. A writer
	 * with an entity id already present replaces the old entry.
	 */
	@Override
	public synchronized void addWriter(Writer writer) {
		// COW
		TIntObjectHashMap<Writer> new_writers = new TIntObjectHashMap<Writer>(writers);
		new_writers.put(writer.guid_t.getEntityId(), writer);
		writers = new_writers;
	}
	
	/**
	 * Same copy-and-swap as addWriter. Removing an entity id that is not present leaves an equal
	 * copy.
	 */
	public synchronized void removeWriter(Writer writer) {
		// COW
		TIntObjectHashMap<Writer> new_writers = new TIntObjectHashMap<Writer>(writers);
		new_writers.remove(writer.guid_t.getEntityId());
		writers = new_writers;
	}
	@Override
	public Writer getWriter(int entityId) {
		return writers.get(entityId);
	}

	/**
	 * Stops the SEDP publications writer first. It then wakes any thread waiting on the
	 * subscriptions reader's cache, and finally terminates each writer in the current map with a
	 * short timeout.
	 */
	@Override
	public void terminate() {
		sEDPbuiltinPublicationsWriter.terminate(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
		// notify endpoints to interrupt their wait function
		synchronized(sEDPbuiltinSubscriptionsReader.reader_cache) {
			sEDPbuiltinSubscriptionsReader.reader_cache.notifyAll();
		}
		
		
		for(Writer w: writers.valueCollection()) {
			w.terminate(new DurationImpl(0, 500L));
			
			
		}
		
	}
	
	/**
	 * Converts policies into PID-keyed parameters. Null policies and PIDs of zero or less are
	 * skipped. Every non-null policy must be a QoSPolicyImpl or the cast fails. If two policies
	 * share a PID, the later one overwrites the earlier in dst.
	 */
	public static void add_all_to(Collection<? extends QosPolicy> src,TLongObjectMap<Parameter<?>> dst) {
		for(QosPolicy policy: src) {
			if (policy == null) continue;
			int pid = ((QoSPolicyImpl)policy).PID();
			if (pid > 0) {
				dst.put(pid,new Parameter<QosPolicy>(pid, policy));
			}
			
		}
	}

	

	/**
	 * Builds a reliable writer only when a reliability parameter is present with kind RELIABLE. A
	 * missing parameter or any other kind yields a best-effort writer without NACK or heartbeat
	 * timing.
	 */
	public DDSIWriter create_writer(
			DDSITopic topic,
			Collection<QosPolicy> policies,
			DDSIWriterHistoryCache cache,
			DDSIWriterEventsManager eventsManager,
			InstanceHandle publisherHandle, String writerName) {
		
		StatefulWriter writer;
		TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<>();
		add_all_to(policies,QoS);
		// get ReliabilityQoS Param (parameter id 26)
		@SuppressWarnings("unchecked")
		Parameter<Reliability> reliabilityParam = (Parameter<Reliability>) QoS.get(26L);
		Reliability reliabilityQoS = (reliabilityParam != null) ? reliabilityParam.getValue()	: null;
		// Holding the manager's monitor keeps entity-id allocation, registration and the SEDP
		// announcement together, so a concurrent delete or match sees either no writer or a fully
		// announced one.
		synchronized(this) {
			if (reliabilityQoS == null ||
					reliabilityQoS.getKind() != Reliability.Kind.RELIABLE) {
				writer = new StatefulBesteffortWriter(
						new GUID_t(participant.getGUID_t().getGuidPrefix(), participant.entityIdManager.getNewUserDefinedWriterEntityId(topic.hasKey() == 2)),
						participant.defaultUnicastLocatorList, participant.defaultMulticastLocatorList,
						topic.hasKey(), true, QoS, participant, cache, eventsManager);
			} else {
				// reliable
				writer = new StatefulReliableWriter(
						new GUID_t(participant.getGUID_t().getGuidPrefix(), participant.entityIdManager.getNewUserDefinedWriterEntityId(topic.hasKey() == 2)),
						participant.defaultUnicastLocatorList, participant.defaultMulticastLocatorList,
						topic.hasKey(), true, participant.getConfig().WRITERS_NACKRESPONSEDELAY.value,
						participant.getConfig().WRITERS_NACKSUPPRESSIONDURATION.value, participant.getConfig().WRITERS_HEARTBEATPERIOD.value, QoS,
						participant, cache, eventsManager);
			}
			// The topic must be set before update_writer, which reads its topic and type names.
			writer.topic = topic;
			participant.endpoints.add(writer);
			addWriter(writer);
			LOG_E.info("Created local Writer {} on Topic '{}'", writer.guid_t, topic.getTopicName());
			update_writer(writer, publisherHandle, writerName);
		}
		
		// interoperability workaround, enabled by configuration
		if ( participant.getConfig().TWINOAKS_HACK.value.booleanValue()) {
			// Runs after the monitor is released, only when the configuration flag is true.
			this.twinOaksAck(); 
	   	 }
		return writer;
	}

	/** Update SEDP registration */
	@Override
	public void update_writer(StatefulWriter w, InstanceHandle pubHandle, String writerName) {
		// build SEDP data to publish
		CacheChange a_change = new CacheChange(participant.getConfig());
		a_change.writerGuid = sEDPbuiltinPublicationsWriter.guid_t;
		// Each announcement takes the next number after the highest one the SEDP writer already
		// holds. For example, with a maximum of 7 the new change gets 8.
		a_change.sequenceNumber = sEDPbuiltinPublicationsWriter.get_seq_num_max() + 1;
		// Keying the change by the writer's GUID makes later announcements and the dispose in
		// delete_writer refer to the same instance.
		a_change.instanceHandle = w.guid_t;

		SEDPdiscoveredWriterData data = new SEDPdiscoveredWriterData();

		data.protocolVersion = participant.protocolVersion;
		data.remoteGuid = w.guid_t;
		
		data.topic_name = w.topic.getTopicName();
		data.type_name = w.topic.getTypeName();
		data.vendorId = participant.vendorId;
		data.QoS = w.QoS;
		
		// Name and parent publisher are sent only when CM topics are enabled. The parent GUID is
		// built only if a publisher handle was given.
		if (participant.config.PUBLISH_CM_TOPICS.value.booleanValue()) {
			data.name = writerName;
			if (pubHandle != null) {
				int publisherId = participant.cmPublishersManager.getPublisher(pubHandle);
				data.parentGuid = new GUID_t(participant.guid_t.getGuidPrefix(), publisherId);
			}
		}
		
		a_change.setData_value(data);
		sEDPbuiltinPublicationsWriter.push_change(a_change);
		
		// Wakes threads waiting on the subscriptions reader cache so they notice the new
		// announcement.
		synchronized(sEDPbuiltinSubscriptionsReader.getCache()) {
			sEDPbuiltinSubscriptionsReader.getCache().notifyAll();
		}
		// check matching against existing readers
		for (SEDPdiscoveredReaderData rdata : remote_readers.values()) {
			checkMatching(w, rdata);
		}
	}
	
	/**
	 * Accepts only objects that are Writers; a null argument is ignored.
	 */
	public void delete_writer(DDSIWriter w) {
		if (w == null) return;
		Writer writer = (Writer)w;
		// update SEDP protocol
		synchronized(this)
		{
			// close writer
			writer.terminate(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
			// The writer is dropped from endpoints and the map before the dispose is sent. That
			// way add_change no longer matches remote readers to it.
			participant.endpoints.remove(writer);
			// get rid of writer
			removeWriter(writer);
			LOG_E.info("Deleted local Writer {}", writer.guid_t);


			// send dispose/unregister SEDP message
			CacheChange a_change = new CacheChange(participant.getConfig());

			// Uses the same next-sequence rule as update_writer, so the dispose follows the
			// writer's last announcement.
			a_change.writerGuid = sEDPbuiltinPublicationsWriter.guid_t;
			a_change.sequenceNumber = sEDPbuiltinPublicationsWriter.get_seq_num_max() + 1;

			byte[] keyHash = new byte[4];
			EntityId_t.writeEntityId(keyHash, writer.guid_t.getEntityId());
			a_change.instanceHandle = writer.guid_t;
			SEDPdiscoveredWriterData data = new SEDPdiscoveredWriterData();
			// Only the key and status are filled; the matching instance is identified by the
			// writer's GUID.
			data.keyHash = writer.guid_t;
			// disposed and unregistered
			data.statusInfo = 3;

			a_change.setData_value(data);

			sEDPbuiltinPublicationsWriter.push_change(a_change);
			synchronized(sEDPbuiltinSubscriptionsReader.getCache()) {
				sEDPbuiltinSubscriptionsReader.getCache().notifyAll();
			}
		}
	}


	/**
	 * Unmatches the reader from every StatefulWriter endpoint that has a proxy for it, then
	 * reports it as disposed to both caches. If the GUID was not known, removedData is null and
	 * addDataToCache does nothing.
	 */
	public void removeRemoteReader(GUID_t guid) {
		LOG_E.debug("Remove remote Reader {}", guid);
		SEDPdiscoveredReaderData removedData = remote_readers.remove(guid);
		for(Endpoint e : participant.endpoints) {
			if ( e instanceof StatefulWriter ) {
				StatefulWriter writer = (StatefulWriter)e;
				ReaderProxy proxy = writer.matched_reader_lookup(guid);
				if ( proxy != null ) {
					LOG_D.info("Unmatch of remote Reader {} with local Writer {}", guid, writer.guid_t);
					writer.matched_reader_remove(proxy);
				}
			}
		}
		addDataToCache(builtinHistoryCache,removedData,ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
		addDataToCache(cmReaderCache,removedData,ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
	} 
	
	
	
	@Override
	public synchronized void removeAllRemoteReaders(byte[] guidPrefix) {
		// GUIDs are collected first because removeRemoteReader removes entries from
		// remote_readers, which would break an iteration over its own key set.
		Set<GUID_t> toRemove = new HashSet<>();
		for(GUID_t guid : remote_readers.keySet() ) {
			if(Arrays.equals(guid.getGuidPrefix(), guidPrefix)) {
				toRemove.add(guid);
			}
		}
		for(GUID_t guid: toRemove) {
			removeRemoteReader(guid);
		}
	}

	/**
	 * Only the reader's own empty or missing locator lists are replaced by the remote
	 * participant's defaults. For example, a reader with no unicast locators, on a participant
	 * advertising a default unicast list, gets that list. If neither side has a list, the reader's
	 * null or empty value is kept and only logged.
	 */
	private synchronized void checkMatching(StatefulWriter writer, SEDPdiscoveredReaderData readerData) {
		GUID_t remoteReaderGuid = readerData.remoteGuid;

		if (writerMatch(writer, readerData)) {
			// get remote participant info (entity id 449) to fill missing locators
			GUID_t tmpGUID = MemManager.newGuid_t(remoteReaderGuid.getGuidPrefix(), 449);
			SPDPdiscoveredParticipantData remoteParticipantData = participant.remote_participants.get(tmpGUID);
			// The temporary GUID is only a lookup key, so it is handed back right after the
			// lookup.
			MemManager.deleteGuid_t(tmpGUID);
			// add to matched readers
			Locator[] remoteReaderUnicastLocatorList = readerData.unicastLocatorList;
			if(readerData.unicastLocatorList == null || readerData.unicastLocatorList.length == 0) {
				if ((remoteParticipantData != null) && (remoteParticipantData.defaultUnicastLocatorList  != null)) {
					remoteReaderUnicastLocatorList = remoteParticipantData.defaultUnicastLocatorList;
				} else {
					LOG_D.debug("Can't find any unicast locator for discovered remote Reader {}", readerData.remoteGuid);
				}
			}
			Locator[]  remoteReaderMulticastLocatorList = readerData.multicastLocatorList;
			if(readerData.multicastLocatorList == null || readerData.multicastLocatorList.length == 0) {
				if ((remoteParticipantData != null) && (remoteParticipantData.defaultMulticastLocatorList  != null)) {
					remoteReaderMulticastLocatorList = remoteParticipantData.defaultMulticastLocatorList;
				} else {
					LOG_D.debug("Can't find any multicast locator for discovered remote Reader {}", readerData.remoteGuid);
				}
			}
			ReaderProxy proxy = writer.matched_reader_lookup(remoteReaderGuid);
			if (proxy == null) {
				LOG_D.info("New match between remote Reader {} and local Writer {}", readerData.remoteGuid, writer.getGUID_t());
				// The reader hasn't been found -> added it to writers list
				@SuppressWarnings("unchecked")
				Parameter<Reliability> readerReliability = (Parameter<Reliability>) readerData.QoS.get(26L);
				// The proxy kind follows the remote reader's reliability, not the writer's. A
				// reader without a reliability parameter gets a best-effort proxy.
				if (readerReliability != null && readerReliability.getValue().getKind() == Reliability.Kind.RELIABLE) {
					proxy = new ReliableReaderProxy(remoteReaderGuid, remoteReaderUnicastLocatorList,
							remoteReaderMulticastLocatorList, readerData.QoS,
							readerData.expectsInlineQoS, null,
							participant.getConfig().WRITERS_RELIABILITYQUEUE_SIZE.value.intValue());
				} else {
					proxy = new BestEffortReaderProxy(remoteReaderGuid, remoteReaderUnicastLocatorList,
							remoteReaderMulticastLocatorList, readerData.QoS, readerData.expectsInlineQoS);
				}
				writer.matched_reader_add(proxy);
			} else {
				LOG_D.trace("Update of remote reader {} that matches local writer {}", readerData.remoteGuid, writer.getGUID_t());
				// the reader already exists -> update it
				proxy.unicastLocatorList = remoteReaderUnicastLocatorList;
				proxy.multicastLocatorList = remoteReaderMulticastLocatorList;
				proxy.expectsInlineQos = readerData.expectsInlineQoS;
				proxy.setQoS(readerData.QoS);
				writer.matched_reader_update(proxy);
			}
		}
	}

	/**
	 * A missing topic or type name rejects the match at once. Otherwise topics are compared first,
	 * and only then the QoS of the two entities.
	 */
	private boolean writerMatch(Writer writer, SEDPdiscoveredReaderData readerData) {
		LOG_D.debug("Check if remote Reader {} matches local Writer {}", readerData.remoteGuid, writer.getGUID_t());
		// match topicName and data type
		if(readerData.topic_name == null) {
			LOG_D.warn("Received a SEDP message from remote Reader {} without TOPIC_NAME param! Cannot check it it matches.", readerData.remoteGuid);
			return false;
		} 
		if(readerData.type_name == null) {
			LOG_D.warn("Received a SEDP message from remote Reader {} without TYPE_NAME param! Cannot check it it matches.", readerData.remoteGuid);
			return false;
		} 
		if(!topicsMatch(writer, readerData.topic_name, readerData.type_name, LOG_D)) {
			LOG_D.debug("Remote Reader {} and Local Writer {} have different Topics", readerData.remoteGuid, writer.getGUID_t());
			return false;
		}
		return entitiesMatch(writer.QoS, readerData.QoS, writer.guid_t, readerData.remoteGuid, LOG_D);
	}

	
	@Override
	public void add_change(com.quavivex.cafe.ddsi.CacheChange change) {
		synchronized(this)
		{
			SEDPdiscoveredReaderData data = new SEDPdiscoveredReaderData();
			//-- read PayLoad --
			if(change.getData_value().getSerializedPayload() != null)
				change.getData_value().getSerializedPayload().readerIndex(0);
			if(((InternalData) change.getData_value()).getSerializedInlineQoS() != null)
				((InternalData) change.getData_value()).getSerializedInlineQoS().readerIndex(0);
			
			data.readPayLoad(change.getData_value().getSerializedPayload(),((CacheChange) change).context);
			//-- read InlineQoS --
			data.readInlineQoS(((InternalData) change.getData_value()).getSerializedInlineQoS());
			// set remote_guid if not present in data
			if ( data.remoteGuid == null ) {	
				// Falls back to the key hash when the payload carries no GUID. If both are
				// missing, the message is dropped.
				data.remoteGuid = data.keyHash;
			}
			if ( data.remoteGuid == null ) {
				LOG_D.warn("Received a SEDP message for a Reader without KeyHash nor GUID in payload! Ignore it...");
				LOG_D.debug("RTPS Message was:\n {}", BufferHelper.BufferToReadableString(change.getData_value().getSerializedPayload()));
				return;
			}
			//-- if is not disposed add it, otherwise remove it
			if(!StatusInfo_t.isDisposed(data.statusInfo)) {
				LOG_D.debug("Discovered a remote Reader {} on Topic '{}'", data.remoteGuid, data.topic_name);
				// check type 
				LOG_D.debug("  Topic '{}' has type: {}", data.topic_name, data.type_name);
				// A failure to update the topic is swallowed, so discovery of the reader
				// continues.
				try {
					participant.topicsManager.updateTopic(data.topic_name, data.type_name);
				} catch (DDSIException e1) {
				}
				// With orphan filtering on, a reader whose participant prefix is unknown is
				// ignored and is not stored.
				if ( participant.getConfig().SEDP_IGNOREORPHANENTITIES.value.booleanValue() &&
						!isKnowParticipant(data.remoteGuid.getGuidPrefix()))
				{
					LOG_D.warn("Received SEDP for reader {} but it's Participant is unkown! Ignore it.", data.remoteGuid);
					return;
				}
				// Stores or replaces the entry for this GUID before matching, so later writers
				// created through update_writer also see it.
				remote_readers.put(data.remoteGuid, data);
				participant.channelsManager.resetTransportProperties(data.unicastLocatorList);
				// check if matches some local writer
				for(Endpoint e: participant.endpoints) {
					if (e instanceof StatefulWriter) {
						checkMatching((StatefulWriter)e, data);
					}
				}
				addDataToCache(builtinHistoryCache,data,ChangeKind_t.ALIVE);
				addDataToCache(cmReaderCache,data,ChangeKind_t.ALIVE);
			} else {
				// A disposed status removes the reader and unmatches it, as an explicit removal
				// would.
				removeRemoteReader(data.remoteGuid);
			}
		}
	}


	@Override
	public void unregister_writer(DDSIInstanceHandle writerHandle, boolean auto_dispose) {
			
		
	}
	
	@Override
	public StatefulWriter getSEDPbuiltinPublicationsWriter() {
		return sEDPbuiltinPublicationsWriter;
	}
	
	@Override
	public StatefulReader getSEDPbuiltinSubscriptionsReader() {
		return sEDPbuiltinSubscriptionsReader;
	}

	/**
	 * Accepts the cache only if it is non-null and none is set yet. A rejected call logs and
	 * returns without populating. Once accepted, every known remote reader not on this participant
	 * is replayed as ALIVE.
	 */
	public void setBuiltinReaderCache(DDSIReaderHistoryCache cache) {
		synchronized(lock) {
			// To replace a cache, removeBuiltinReaderCache must first reset the field to null.
			if(cache == null || builtinHistoryCache != null) { 			       
				LOG_E.warn("WritersManager: Set builtinReaderHistoryCache failed.");
				return;
			}
			builtinHistoryCache = cache;
		}
		// populate with current data
		synchronized(this) {
			for(SEDPdiscoveredReaderData value : remote_readers.values()) {
				if(!Arrays.equals(value.remoteGuid.getGuidPrefix(), participant.guid_t.getGuidPrefix())) {
					addDataToCache(builtinHistoryCache,value,ChangeKind_t.ALIVE);
				}
			}
		}
	}

	public void setCMReaderCache(DDSIReaderHistoryCache cache) {
		synchronized(lock) {
			if(cache == null || cmReaderCache != null) {
				LOG_E.warn("WritersManager: Set cmReaderCache failed.");
				return;
			}
			cmReaderCache = cache;
		}
		// populate with current data
		synchronized(this) {
			for(SEDPdiscoveredReaderData value : remote_readers.values()) {
				// --- add it to the internal cm cache
				if(!Arrays.equals(value.remoteGuid.getGuidPrefix(), participant.guid_t.getGuidPrefix())) { 
					addDataToCache(cmReaderCache,value,ChangeKind_t.ALIVE);
				}
			}
		}
	}
	
	/**
	 * Does nothing when the data or the cache is null, or when the reader belongs to this
	 * participant (same GUID prefix). Otherwise wraps the data in a new change of the given kind.
	 */
	private void addDataToCache(DDSIReaderHistoryCache cache, SEDPdiscoveredReaderData sedpData, ChangeKind_t kind)
	{
		if (sedpData != null) {
			synchronized(lock) {
				if(cache == null) return;
				if (Arrays.equals(sedpData.remoteGuid.getGuidPrefix(), participant.guid_t.getGuidPrefix())) {
					return;
				}
				CacheChange change = new CacheChange(participant.getConfig());
				change.setKind(kind);
				change.setData_value(sedpData);
				cache.add_change(change);
			}
		}
	}

	/**
	 * Clearing the field lets setBuiltinReaderCache accept a new cache later; further updates are
	 * skipped until then.
	 */
	public void removeBuiltinReaderCache() {
		synchronized(lock) {
			builtinHistoryCache = null;
		}
	}
	
	/**
	 * Clearing the field lets setCMReaderCache accept a new cache; CM updates are skipped while it
	 * is null.
	 */
	public void removeCMReaderCache() {
		synchronized(lock) {
			cmReaderCache = null;
		}
	}

}
