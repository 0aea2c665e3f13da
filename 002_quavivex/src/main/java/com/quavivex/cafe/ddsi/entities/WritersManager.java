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
import com.quavivex.cafe.ddsi.TopicKind_t;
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
import com.quavivex.cafe.ddsi.messages.parameters.PID;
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
 * The WritersManager class is responsible to announce local Writers to the network
 * and to process Reader announcements (SEDP subscriptions) from remote participants.
 * <p>
 * In particular, it contains:<br>
 * 
 * - a map of the local Writers, indexed by entity id<br>
 * - a map of the discovered remote Readers<br>
 * - a Reader that processes SEDP subscription announcements from remote participants<br>
 * - a Writer to announce its local Writers to the remote participants<br>
 * - the methods to create, update and delete local Writers.<br>
 *
 */
public class WritersManager extends EntitiesManager implements DDSIReaderHistoryCache, PublicationsManager {

	/**
	 * Entity-related messages go to LOG_E, discovery and matching messages go to LOG_D.
	 */
	private static final Logger LOG_E = Loggers.LOGGER_ENTITES;
	private static final Logger LOG_D = Loggers.LOGGER_DISCOVERY;
	
	/**
	 * Suffix for writers created without a name: topic "Sensor" gives "Sensor_DataWriter".
	 */
	private static final String DEFAULT_ENTITY_NAME = "_DataWriter";


	/**
	 * This map is never modified in place. addWriter and removeWriter build a copy and swap it in,
	 * so a loop over a map read earlier is not disturbed by later additions or removals.
	 */
	protected TIntObjectMap<Writer> writers = new TIntObjectHashMap<>();

	public final StatefulReliableWriter sEDPbuiltinPublicationsWriter;
	public final StatefulReliableReader sEDPbuiltinSubscriptionsReader;

	/** Discovered remote Readers, indexed by their GUID */
	public Map<GUID_t, SEDPdiscoveredReaderData> remote_readers = new ConcurrentHashMap<>();

	/**
	 * Optional consumers of discovered-reader notifications. Each can be set once, is cleared by
	 * its remove method, and is guarded by lock rather than by this object's monitor.
	 */
	private DDSIReaderHistoryCache builtinHistoryCache = null;
	private DDSIReaderHistoryCache cmReaderCache = null;
	private final Object lock = new Object();

	/**
	 * The subscriptions reader gets this manager as its history cache, so every received
	 * subscription announcement arrives in add_change.
	 */
	public WritersManager(Participant participant) {
		this.participant = participant;

		// Create discovery of remote READERs
		TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<>();

		// builtin subscriptions reader (entity id 0x000004c7)
		this.sEDPbuiltinSubscriptionsReader = new StatefulReliableReader(new GUID_t(participant.getGUID_t().getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_READER),
				participant.defaultUnicastLocatorList,
				participant.defaultMulticastLocatorList,
				TopicKind_t.WITH_KEY,
				true,
				participant.getConfig().SEDP_READERS_HEARTBEATRESPONSEDELAY.value,
				participant.getConfig().READERS_HEARTBEATSUPPRESSIONDURATION.value,
				QoS,
				participant,
				this,
				null
				);

		// Create the writer announcing local WRITERs
		QoS = new TLongObjectHashMap<>();
		// transient local durability (PID 29)
		QoS.put(PID.PID_DURABILITY, new Parameter<>(PID.PID_DURABILITY, new DurabilityImpl().withTransientLocal()));
		// builtin publications writer (entity id 0x000003c2)
		this.sEDPbuiltinPublicationsWriter = new StatefulReliableWriter(new GUID_t(participant.getGUID_t().getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_PUBLICATIONS_WRITER),
				participant.defaultUnicastLocatorList,
				participant.defaultMulticastLocatorList,
				TopicKind_t.WITH_KEY,
				true,
				participant.getConfig().SEDP_WRITERS_NACKRESPONSEDELAY.value,
				participant.getConfig().SEDP_WRITERS_NACKSUPPRESSIONDURATION.value,
				participant.getConfig().SEDP_WRITERS_HEARTBEATPERIOD.value,
				QoS,
				participant,
				new SEDPHistoryCache(), null).start();

		// The publications writer is registered in writers only, not in participant.endpoints, so
		// the matching loops never pair it with remote readers. It is still found by getWriter and
		// terminated by terminate.
		addWriter(this.sEDPbuiltinPublicationsWriter);
	}

	/**
	 * Add a new Writer to the writers TIntObjectMap<Writer>
	 * <p>
	 * TIntObjectMap<Writer> is indexed by entity_id
	 * 
	 * @param w
	 */
	@Override
	public synchronized void addWriter(Writer w) {
		// Copy-then-swap under the monitor, so two concurrent additions cannot lose each other.
		TIntObjectHashMap<Writer> new_writers = new TIntObjectHashMap<>(this.writers);
		// Keyed by entity id only. A writer with the same entity id replaces the previous one.
		new_writers.put(w.guid_t.getEntityId(), w);
		this.writers = new_writers;
	}

	/**
	 * Remove the Writer to the writers TIntObjectMap<Writer>
	 * <p>
	 * TIntObjectMap<Writer> is indexed by entity_id
	 * 
	 * @param w
	 */
	public synchronized void removeWriter(Writer w) {
		TIntObjectHashMap<Writer> new_writers = new TIntObjectHashMap<>(this.writers);
		// Removing an entity id that is not present leaves the map unchanged.
		new_writers.remove(w.guid_t.getEntityId());
		this.writers = new_writers;
	}

	/** 
	 * Retrieve a Writer that was previously added to the writers by specifying a writer_id
	 * @param writerId :  the id of the searched Writer
	 * @return : the Writer indexed by writer_id, null if not found
	 */
	@Override
	public Writer getWriter(int writerId) {
		// Reads the current map without locking; returns null for an unknown id.
		return this.writers.get(writerId);
	}

	/**
	 * The publications writer is terminated here with a zero duration and again in the loop below,
	 * because it is also in writers.
	 */
	@Override
	public void terminate() {
		// terminate builtin reader/writer
		this.sEDPbuiltinPublicationsWriter.terminate(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
		// Send a notify to the SEDPbuiltinSubscriptionsReader ReaderCache
		// in order to release thread waiting for data
		synchronized (sEDPbuiltinSubscriptionsReader.reader_cache) {
			// Wakes any thread blocked waiting on the subscriptions reader cache, so it does not
			// wait forever after shutdown.
			sEDPbuiltinSubscriptionsReader.reader_cache.notifyAll();
		}

		// Terminate all other writers
		for (Writer w : this.writers.valueCollection()) {
			w.terminate(new DurationImpl(0, 500L));
		}
	}

	/******************************/
	/*        WRITER API          */
	/******************************/

	/** 
	 *  add all QosPolicy into a TLongObjectMap<Parameter<?>> indexed by policy pid
	 * @param src : the source collection of QosPolicy
	 * @param dst : the destination list for the parameters 
	 */
	public static void add_all_to(Collection<? extends QosPolicy> src, TLongObjectMap<Parameter<?>> dst) {
		// Null policies and policies whose PID is zero or negative are skipped. A later policy
		// with the same PID overwrites an earlier one. Every non-null policy must be a
		// QoSPolicyImpl, or the cast throws ClassCastException.
		for (QosPolicy policy : src) {
			int pid;
			if ((null != policy) && ((pid = ((QoSPolicyImpl)policy).PID()) > 0)) {
				dst.put(pid, new Parameter<>(pid, policy));
			}
		}
	}
	
	/** 
	 * Create a Writer for a Topic, using a list of QoS and associating a 
	 * Writer History and its management callbacks
	 * 
	 * @param t : the topic for the Writer
	 * @param qos : the set of QosPolicy that will apply to the Writer
	 * @param wh : the Writer History 
	 * @param callbacks : the Writer History callbacks for management
	 * @param publisherHandle : the Publisher instance associated with this Writer
	 * @param writerName : name used to identify the Writer in the network
	 * @return : the new Writer created
	 */
	public DDSIWriter create_writer(DDSITopic t, Collection<QosPolicy> qos, DDSIWriterHistoryCache wh, 
			DDSIWriterEventsManager callbacks, InstanceHandle publisherHandle, String writerName) {
		// 1. First we make a list of Parameter according the 
		//    QoS Policies passed in arguments
		TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<>();
		add_all_to(qos, QoS);
		
		// reliability (PID 26)
		Parameter<Reliability> reliability_qos = (Parameter<Reliability>) QoS.get(PID.PID_RELIABILITY);
		// A missing reliability policy is treated like best-effort and selects a BesteffortWriter
		// below.
		Reliability reliabilityQoS = (null != reliability_qos) ? reliability_qos.getValue() : null;
		
		// 2. Then we create a Writer using the specific QoS
		Writer w;
		// Entity id allocation, registration and announcement happen under the same monitor as
		// add_change and checkMatching, so a subscription arriving meanwhile is matched either
		// here or there, not missed.
		synchronized(this) {
			if (reliabilityQoS != null && reliabilityQoS.getKind() == Reliability.Kind.RELIABLE) {
				w = new StatefulReliableWriter(
						new GUID_t (this.participant.getGUID_t().getGuidPrefix(), 
								this.participant.entityIdManager.getNewUserDefinedWriterEntityId(t.hasKey() == TopicKind_t.WITH_KEY)),
						this.participant.defaultUnicastLocatorList,
						this.participant.defaultMulticastLocatorList,
						t.hasKey(),
						true,
						this.participant.getConfig().WRITERS_NACKRESPONSEDELAY.value,
						this.participant.getConfig().WRITERS_NACKSUPPRESSIONDURATION.value,
						this.participant.getConfig().WRITERS_HEARTBEATPERIOD.value,
						QoS,
						this.participant,
						wh, callbacks);
			} else {
				w = new BesteffortWriter(
						new GUID_t (this.participant.getGUID_t().getGuidPrefix(), 
								this.participant.entityIdManager.getNewUserDefinedWriterEntityId(t.hasKey() == TopicKind_t.WITH_KEY)),
						this.participant.defaultUnicastLocatorList,
						this.participant.defaultMulticastLocatorList,
						t.hasKey(),
						true,
						QoS,
						this.participant,
						wh, callbacks);
			}

			// 3. Then we associate the Writer with the Topic in argument
			w.topic = t;

			// 4. then we add the newly created Writer to the TIntObjectMap<Writer> writers
			this.participant.endpoints.add(w);
			// The writer is in endpoints before it is announced, so subscriptions processed after
			// this point match it in add_change.
			this.addWriter(w);
			LOG_E.info("Created local Writer {} on Topic '{}'",w.guid_t,t.getTopicName());

			/* 5. and announce the new writer to all known Remote Reader */
			boolean new_name = (null != writerName) && (!writerName.isEmpty());
			// Null or empty names fall back to the topic name plus DEFAULT_ENTITY_NAME.
			if (!new_name) {
				writerName = t.getTopicName() + DEFAULT_ENTITY_NAME;
			}
			update_writer(w,publisherHandle,writerName);
		}
		// This runs after the monitor is released.
		if (this.participant.getConfig().TWINOAKS_HACK.value) {
			twinOaksAck();
		}
		return w;
	}

	/** 
	 * Updates the writer info
	 * 
	 * @param writer : the Writer to announce in the network
	 * @param publisherHandle : the Publisher instance associated with this Writer
	 * @param writerName : the symbolic name of this Writer
	 */
	@Override
	public void update_writer(Writer writer, InstanceHandle publisherHandle, String writerName) {

		// create the change for the PublicationBuiltinTopic 
		CacheChange a_change = new CacheChange(this.participant.getConfig());
		a_change.writerGuid = this.sEDPbuiltinPublicationsWriter.guid_t;
		// Next sequence number of the publications writer: if the current maximum is 7, this
		// change carries 8.
		a_change.sequenceNumber = this.sEDPbuiltinPublicationsWriter.get_seq_num_max() + 1;

		// Uses the writer GUID as instance handle, so announcing the same writer again updates one
		// instance rather than adding another.
		a_change.instanceHandle = writer.guid_t;

		SEDPdiscoveredWriterData data = new SEDPdiscoveredWriterData();
		data.protocolVersion = this.participant.protocolVersion;
		data.remoteGuid = writer.guid_t;
		data.topic_name = writer.topic.getTopicName();
		data.type_name = writer.topic.getTypeName();
		data.vendorId = this.participant.vendorId;
		data.QoS = writer.QoS;

		// Name and parent GUID are announced only when PUBLISH_CM_TOPICS is enabled. The parent
		// GUID is set only when a publisher handle is given.
		if (participant.config.PUBLISH_CM_TOPICS.value) {
			data.name = writerName;
			if (publisherHandle != null) {
				int publisherId = this.participant.cmPublishersManager.getPublisher(publisherHandle);
				data.parentGuid = new GUID_t(this.participant.guid_t.getGuidPrefix(), publisherId);
			}
		}

		a_change.setData_value(data);

		//add the change 
		this.sEDPbuiltinPublicationsWriter.push_change(a_change);
		// send NOTIFY
		synchronized (this.sEDPbuiltinSubscriptionsReader.getCache()) {
			// Wakes threads waiting on the subscriptions reader cache after a new announcement was
			// queued.
			this.sEDPbuiltinSubscriptionsReader.getCache().notifyAll();
		}

		// if this writer has been created after reader announcement reader in the network
		// we have to call checkMatching each time one is added
		for (SEDPdiscoveredReaderData remoteReaderData : this.remote_readers.values()) {
			checkMatching(writer, remoteReaderData);
		}
	}

	/** 
	 * Remove a Writer from the network and from the local entities
	 * 
	 * @param ddsiwriter : the Writer to be deleted
	 */
	public void delete_writer(DDSIWriter ddsiwriter) { 
		// A null writer is ignored.
		if (ddsiwriter != null) {
			Writer writer = (Writer)ddsiwriter;
			// The writer is stopped and removed from endpoints and writers before the dispose is
			// announced, so it cannot be matched again in between.
			synchronized(this) {
				//Stop the writer
				writer.terminate(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
				//Remove it from all endpoints
				this.participant.endpoints.remove(writer);
				removeWriter(writer);
				LOG_E.info("Deleted local Writer {}", writer.guid_t);

				CacheChange a_change = new CacheChange(this.participant.getConfig());
				a_change.writerGuid = this.sEDPbuiltinPublicationsWriter.guid_t;
				a_change.sequenceNumber = this.sEDPbuiltinPublicationsWriter.get_seq_num_max() + 1;

				byte[] keyHash = new byte[4];
				EntityId_t.writeEntityId(keyHash, writer.guid_t.getEntityId());
				a_change.instanceHandle = writer.guid_t;

				SEDPdiscoveredWriterData data = new SEDPdiscoveredWriterData();
				// The dispose carries only the key and status; remote participants identify the
				// deleted writer by this key.
				data.keyHash = writer.guid_t;
				// disposed and unregistered
				data.statusInfo = 3;
				a_change.setData_value(data);

				this.sEDPbuiltinPublicationsWriter.push_change(a_change);

				// send NOTIFY
				synchronized (this.sEDPbuiltinSubscriptionsReader.getCache()) {
					this.sEDPbuiltinSubscriptionsReader.getCache().notifyAll();
				}
			}
		}
	}

	/**
	 * Unmatches the reader from every local writer in endpoints, then reports it as disposed and
	 * unregistered to both optional caches.
	 */
	public void removeRemoteReader(GUID_t guid) {
		LOG_E.debug("Remove remote Reader {}", guid);
		SEDPdiscoveredReaderData removedData = remote_readers.remove(guid);
		for (Endpoint e : this.participant.endpoints) {
			if(e instanceof Writer) {
				Writer writer = (Writer) e;
				ReaderProxy proxy = writer.matched_reader_lookup(guid);
				if (proxy != null) {
					LOG_D.info("Unmatch of remote Reader {} with local Writer {} on Topic {}", guid, writer.guid_t, removedData.topic_name);
					writer.matched_reader_remove(proxy);
				}
			}
		}
		addDataToCache(builtinHistoryCache, removedData, ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
		addDataToCache(cmReaderCache, removedData, ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
	}

	@Override
	public void removeAllRemoteReaders(byte[] guidPrefix) {
		// GUIDs are collected first and removed afterwards, so the key set being scanned is not
		// changed by the removals it triggers.
		Set<GUID_t> toRemove = new HashSet<>();
		for (GUID_t guid : remote_readers.keySet()) {
			if (Arrays.equals(guid.getGuidPrefix(), guidPrefix)) {
				toRemove.add(guid);
			}
		}
		for (GUID_t guid : toRemove) {
			removeRemoteReader(guid);
		}
	}

	/** check if the local Writer and the remote Reader match and create or update the proxy 
	 * @param writer : the local Writer to compare
	 * @param readerData : the discovered remote Reader data to compare
	 */
	private synchronized void checkMatching(Writer writer, SEDPdiscoveredReaderData readerData) {
		// Must be called for every local writer when a reader is discovered, and for every known
		// reader when a writer is announced. Each call either creates or refreshes one proxy.
		GUID_t remoteReaderGuid = readerData.remoteGuid;
		if (writerMatch(writer, readerData)) {
			// retrieve the SPDPdiscoveredParticipantData (participant entity id 0x000001c1) to find a unicast/multicast list if there is no specific one for the reader
			GUID_t tmpGUID = MemManager.newGuid_t(remoteReaderGuid.getGuidPrefix(), EntityId_t.ENTITYID_PARTICIPANT);
			SPDPdiscoveredParticipantData remoteParticipantData = this.participant.remote_participants.get(tmpGUID);
			// The temporary GUID is returned to MemManager right after the lookup and must not be
			// used past this line.
			MemManager.deleteGuid_t(tmpGUID);

			// 1. check if the reader has its own list of Locators
			Locator[] remoteReaderUnicastLocatorList = readerData.unicastLocatorList;
			// The reader's own locators take precedence. Only a null or empty list falls back to
			// the participant defaults. Without either, the list stays null or empty and only a
			// debug message is logged.
			if ((readerData.unicastLocatorList == null) || (readerData.unicastLocatorList.length == 0)) {
				if ((remoteParticipantData != null) && (remoteParticipantData.defaultUnicastLocatorList != null)) {
					remoteReaderUnicastLocatorList = remoteParticipantData.defaultUnicastLocatorList;
				}
				else {
					LOG_D.debug("Can't find any unicast locator for discovered remote Reader {}", readerData.remoteGuid);
				}
			}			

			Locator[] remoteReaderMulticastLocatorList = readerData.multicastLocatorList;
			if ((readerData.multicastLocatorList == null) || (readerData.multicastLocatorList.length == 0)) {
				if ((remoteParticipantData != null) && (remoteParticipantData.defaultMulticastLocatorList != null)) {
					remoteReaderMulticastLocatorList = remoteParticipantData.defaultMulticastLocatorList;
				}
				else {
					LOG_D.debug("Can't find any multicast locator for discovered remote Reader {}", readerData.remoteGuid);
				}
			}			

			// retrieve eventual previous reader proxy
			ReaderProxy proxy = writer.matched_reader_lookup(remoteReaderGuid);

			// A proxy's kind is chosen only when it is created. A later update keeps the existing
			// reliable or best-effort proxy even if the reader's reliability changed.
			if ( proxy == null) {
				LOG_D.info("New match between remote Reader {} and local Writer {} on Topic {}", readerData.remoteGuid, writer.getGUID_t(), readerData.topic_name);
				// reliability (PID 26)
				Parameter<Reliability> readerReliability = (Parameter<Reliability>) readerData.QoS.get(PID.PID_RELIABILITY);
				// create the reader proxy
				if ((readerReliability != null) && (readerReliability.getValue().getKind() == Reliability.Kind.RELIABLE)) {
					proxy = new ReliableReaderProxy(
							remoteReaderGuid, 
							remoteReaderUnicastLocatorList,
							remoteReaderMulticastLocatorList, 
							readerData.QoS, 
							readerData.expectsInlineQoS, 
							null,
							this.participant.getConfig().WRITERS_RELIABILITYQUEUE_SIZE.value.intValue());
				} else {
					proxy = new BestEffortReaderProxy(
							remoteReaderGuid, 
							remoteReaderUnicastLocatorList,
							remoteReaderMulticastLocatorList, 
							readerData.QoS, 
							readerData.expectsInlineQoS);
				}
				writer.matched_reader_add(proxy);
			} else {
				LOG_D.trace("Update of remote reader {} that matches local writer {}", readerData.remoteGuid, writer.getGUID_t());
				proxy.unicastLocatorList = remoteReaderUnicastLocatorList;
				proxy.multicastLocatorList = remoteReaderMulticastLocatorList;
				proxy.expectsInlineQos = readerData.expectsInlineQoS;
				proxy.setQoS(readerData.QoS);
				writer.matched_reader_update(proxy);
			}
		} 
	}

	/**
	 * Compare the Topics and QoS of a remote Reader with those of a local Writer
	 * 
	 * @param writer
	 * @param readerData
	 * @return : true if these entities match
	 */
	private boolean writerMatch(Writer writer, SEDPdiscoveredReaderData readerData) {
		LOG_D.debug("Check if remote Reader {} matches local Writer {}", readerData.remoteGuid, writer.getGUID_t());
		// Without topic or type name the reader is never matched.
		if (readerData.topic_name == null) {
			LOG_D.warn("Received a SEDP message from remote Reader {} without TOPIC_NAME param! Cannot check it it matches.", readerData.remoteGuid);
			return false;
		}
		if (readerData.type_name == null) {
			LOG_D.warn("Received a SEDP message from remote Reader {} without TYPE_NAME param! Cannot check it it matches.", readerData.remoteGuid);
			return false;
		}
		if(!topicsMatch(writer, readerData.topic_name, readerData.type_name, LOG_D)) {
			LOG_D.debug("Remote Reader {} and Local Writer {} have different Topics", readerData.remoteGuid, writer.getGUID_t());
			return false;
		}

		return entitiesMatch(writer.QoS, readerData.QoS, writer.guid_t, readerData.remoteGuid, LOG_D);
	}


	/******************************/
	/*    HISTORYCACHE CALLBACKS  */
	/******************************/

	/**
	 * This method is called by the HistoryCache of the SEDPbuiltinSubscriptionsReader
	 * when a SubscriptionBuiltinTopicData is received from remote
	 * <p>
	 * then it records the remote Reader 
	 * and matches it with the local Writers 
	 */
	@Override
	public void add_change(com.quavivex.cafe.ddsi.CacheChange change) {
		// Same monitor as create_writer and checkMatching.
		synchronized(this) {
			SEDPdiscoveredReaderData data = new SEDPdiscoveredReaderData();
			
			// Rewinds both buffers so parsing starts at their beginning even if they were read
			// before.
			if (change.getData_value().getSerializedPayload() != null) {
				change.getData_value().getSerializedPayload().readerIndex(0);
			}
			
			if (((InternalData)change.getData_value()).getSerializedInlineQoS() != null) {
				((InternalData)change.getData_value()).getSerializedInlineQoS().readerIndex(0);
			}
			
			data.readPayLoad(change.getData_value().getSerializedPayload(), ((CacheChange) change).context);
			data.readInlineQoS(((InternalData)change.getData_value()).getSerializedInlineQoS());
			
			// In UDP-unicast mode multicast locators announced by the reader are dropped, so
			// proxies fall back to participant defaults or none.
			if (participant.isUDP_UNICAST()) {
				// ensure no multicast locators are in use
				data.multicastLocatorList = null;
			}
			data.partCertName = change.getPeerPrincipalName();
			
			// The key hash stands in when the payload carries no GUID; with neither, the change is
			// dropped.
			if (data.remoteGuid == null) {
				data.remoteGuid = data.keyHash;
			}
			
			if (data.remoteGuid == null) {
				LOG_D.warn("Received a SEDP message for a Reader without KeyHash nor GUID in payload! Ignore it...");
				LOG_D.debug("RTPS Message was:\n {}",BufferHelper.BufferToReadableString(change.getData_value().getSerializedPayload()));
				return;
			}

			// A disposed status removes the reader instead of storing it.
			if (StatusInfo_t.isDisposed(data.statusInfo)) {
				this.removeRemoteReader(data.remoteGuid);
			} else {
				LOG_D.debug("Discovered a remote Reader {} on Topic '{}'", data.remoteGuid, data.topic_name);
				LOG_D.debug("  Topic '{}' has type: {}", data.topic_name, data.type_name);
				// update topicManager
				try {
					// A failure to update the topic does not stop discovery of the reader. A reader
					// without a topic name registers no topic, and the matching rejects it.
					if (data.topic_name != null) {
						participant.topicsManager.updateTopic(data.topic_name, data.type_name);
					}
				} catch (DDSIException e) {
					// ignored
				}
				// With SEDP_IGNOREORPHANENTITIES set, readers whose participant is not known are
				// neither stored nor matched.
				if (participant.getConfig().SEDP_IGNOREORPHANENTITIES.value && !isKnowParticipant(data.remoteGuid.getGuidPrefix())) {
					LOG_D.warn("Received SEDP for reader {} but it's Participant is unkown! Ignore it.", data.remoteGuid);
				} else {
					// A reader announced again replaces its previous data under the same GUID.
					this.remote_readers.put(data.remoteGuid, data);
					// in order to be able to connect to this reader,
					// we have to create its associated transports if they not yet exist 
					participant.channelsManager.resetTransportProperties(data.unicastLocatorList);
					// match all our Writers with this specific Reader
					for (Endpoint e : this.participant.endpoints) {
						if(e instanceof Writer) {
							checkMatching( (Writer) e, data);
						}
					}
					addDataToCache(builtinHistoryCache, data, ChangeKind_t.ALIVE);
					addDataToCache(cmReaderCache, data, ChangeKind_t.ALIVE);
				}
			}
		}
	}

	@Override
	public void unregister_writer(DDSIInstanceHandle writerHandle, boolean auto_dispose) {
	}

	@Override
	public Writer getSEDPbuiltinPublicationsWriter() {
		return this.sEDPbuiltinPublicationsWriter;		
	}
	
	@Override
	public Reader getSEDPbuiltinSubscriptionsReader() {
		return this.sEDPbuiltinSubscriptionsReader;
	}

	public void setBuiltinReaderCache(DDSIReaderHistoryCache cache) {
		synchronized (lock) {
			// Only the first non-null cache is accepted until removeBuiltinReaderCache clears it.
			// A null argument or a second call only logs a warning.
			if (cache != null && builtinHistoryCache == null) {
				builtinHistoryCache = cache;
			} else {
				LOG_E.warn("WritersManager: Set builtinReaderHistoryCache failed.");
				return;
			}
		}

		// Replays readers discovered before the cache was set. Readers of the local participant
		// are skipped.
		for(final SEDPdiscoveredReaderData value : remote_readers.values()){
			if (!Arrays.equals(value.remoteGuid.getGuidPrefix(), participant.guid_t.getGuidPrefix())) {
				addDataToCache(builtinHistoryCache, value, ChangeKind_t.ALIVE);
			}
		}
	}
	
	public void setCMReaderCache(DDSIReaderHistoryCache cache) {
		synchronized (lock) {
			// Same once-only rule as setBuiltinReaderCache, cleared by removeCMReaderCache.
			if (cache != null && cmReaderCache == null) {
				cmReaderCache = cache;
			} else {
				LOG_E.warn("WritersManager: Set cmReaderCache failed.");
				return;
			}
		}

		for(final SEDPdiscoveredReaderData value : remote_readers.values()){
			if (!Arrays.equals(value.remoteGuid.getGuidPrefix(), participant.guid_t.getGuidPrefix())) {
				addDataToCache(cmReaderCache, value, ChangeKind_t.ALIVE);
			}
		}
	}

	/**
	 * Null data or a null cache does nothing. Readers sharing the local participant's GUID prefix
	 * are never reported.
	 */
	private void addDataToCache(DDSIReaderHistoryCache cache, final SEDPdiscoveredReaderData sedpData, ChangeKind_t kind){
		if(sedpData != null){
			synchronized (lock) {
				if (cache == null) {
					return;
				}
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
	 * After this, setBuiltinReaderCache accepts a new cache.
	 */
	public void removeBuiltinReaderCache() {
		synchronized (lock) {
			builtinHistoryCache = null;
		}
	}
	
	public void removeCMReaderCache() {
		synchronized (lock) {
			cmReaderCache = null;
		}
	}
}
