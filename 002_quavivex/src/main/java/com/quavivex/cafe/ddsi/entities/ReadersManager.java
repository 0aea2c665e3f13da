/*
 * Manages a participant's local data readers and the discovery of remote writers over SEDP. The
 * constructor builds the built-in publications reader, which uses this object as its history
 * cache, so each remote-writer announcement arrives in add_change. It also builds the built-in
 * subscriptions writer, which create_reader and delete_reader use to announce or dispose local
 * readers. add_change parses each announcement, stores it in remote_writers and matches it against
 * every local Reader, while create_reader matches a new reader against the writers already stored.
 * Both paths run under this object's monitor, so a reader and a writer arriving together still
 * meet. Two optional consumer caches, guarded by a separate lock, get a copy of each remote
 * writer's ALIVE or disposed state.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.TopicKind_t;
import com.quavivex.cafe.ddsi.discovery.SubscriptionsManager;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.WriterDataLifecycle;
import org.slf4j.Logger;

public class ReadersManager extends EntitiesManager implements
        DDSIReaderHistoryCache, SubscriptionsManager {

    private final static Logger LOG_E = Loggers.LOGGER_ENTITES;
    private final static Logger LOG_D = Loggers.LOGGER_DISCOVERY;
    private final static String DEFAULT_ENTITY_NAME = "_DataReader";
    /**
     * Local readers keyed by entity id. addReader and removeReader swap in a modified copy instead
     * of mutating the map, so getReader and getReaders read it without taking the monitor.
     */
    protected TIntObjectMap<Reader> readers = new TIntObjectHashMap<Reader>();
    public StatefulReliableReader sEDPbuiltinPublicationsReader;
    public StatefulReliableWriter sEDPbuiltinSubscriptionsWriter;
    /**
     * Last announcement received for each remote writer GUID. It is written by add_change and read
     * by create_reader and the cache setters, hence the concurrent map.
     */
    public Map<GUID_t, SEDPdiscoveredWriterData> remote_writers = new ConcurrentHashMap<GUID_t, SEDPdiscoveredWriterData>();

    /**
     * Optional consumer of remote-writer changes. It is set at most once while non-null and
     * cleared by removeBuiltinReaderCache; while null, addDataToCache skips it.
     */
    private DDSIReaderHistoryCache builtinHistoryCache = null;
    private DDSIReaderHistoryCache cmReaderCache = null;
    /**
     * Guards the two consumer caches and every add_change delivered into them; it is separate from
     * the object monitor used for matching.
     */
    private final Object lock = new Object();

    public ReadersManager(Participant p) {
        participant = p;

        // The built-in publications reader gets an empty QoS map; the writer below gets a fresh
        // map with durability only.
        TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<Parameter<?>>();

        /* SEDP built-in Publication Reader */
        sEDPbuiltinPublicationsReader = new StatefulReliableReader(new GUID_t(
                participant.getGUID_t().getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_PUBLICATIONS_READER),
                participant.defaultUnicastLocatorList,
                participant.defaultMulticastLocatorList, TopicKind_t.WITH_KEY, true, participant.getConfig().SEDP_READERS_HEARTBEATRESPONSEDELAY.value,
                participant.getConfig().READERS_HEARTBEATSUPPRESSIONDURATION.value, QoS, participant, this, null);

        // Put straight into the map without addReader, since no other thread can see the object
        // yet.
        readers.put(sEDPbuiltinPublicationsReader.guid_t.getEntityId(),
                sEDPbuiltinPublicationsReader);

        /* SEDP built-in Subscriptions Writer, transient local */
        QoS = new TLongObjectHashMap<Parameter<?>>();
        // The subscriptions writer's announcements request transient-local durability, the
        // standard DDS kind for keeping samples available to readers that join later.
        QoS.put(
                PID.PID_DURABILITY,
                new Parameter<org.omg.dds.core.policy.Durability>(
                        PID.PID_DURABILITY, new DurabilityImpl()
                                .withTransientLocal()));
        // Unlike the reader, the writer is started here, and its history is kept in its own
        // SEDPHistoryCache.
        sEDPbuiltinSubscriptionsWriter = new StatefulReliableWriter(
                new GUID_t(participant.getGUID_t().getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_WRITER),
                participant.defaultUnicastLocatorList,
                participant.defaultMulticastLocatorList, TopicKind_t.WITH_KEY, true,
                participant.getConfig().SEDP_WRITERS_NACKRESPONSEDELAY.value, participant.getConfig().SEDP_WRITERS_NACKSUPPRESSIONDURATION.value,
                        participant.getConfig().SEDP_WRITERS_HEARTBEATPERIOD.value, QoS, participant,
                new SEDPHistoryCache(), null).start();

    }

    /**
     * Copy-on-write insert; a reader with an entity id already present replaces the old entry.
     */
    public synchronized void addReader(Reader r) {
        TIntObjectHashMap<Reader> new_readers = new TIntObjectHashMap<Reader>(readers);
        new_readers.put(r.guid_t.getEntityId(), r);
        readers = new_readers;
    }

    /**
     * Copy-on-write removal; an id that is not present still yields a new, equal copy.
     */
    public synchronized void removeReader(Reader r) {
        TIntObjectHashMap<Reader> new_readers = new TIntObjectHashMap<Reader>(readers);
        new_readers.remove(r.guid_t.getEntityId());
        readers = new_readers;
    }

    /**
     * Trove returns null for an entity id with no reader.
     */
    public Reader getReader(int readerId) {
        return readers.get(readerId);
    }

    /**
     * The view belongs to the map current at the call; later adds or removals swap in a new map
     * and are not seen through it.
     */
    public Collection<Reader> getReaders() {
        return readers.valueCollection();
    }

    /**
     * Stops the subscriptions writer with a zero duration, then wakes every thread blocked on the
     * publications reader's cache monitor.
     */
    @Override
    public void terminate() {
        sEDPbuiltinSubscriptionsWriter.terminate(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
        synchronized (sEDPbuiltinPublicationsReader.reader_cache) {
            sEDPbuiltinPublicationsReader.reader_cache.notifyAll();
        }
    }

    /**
     * Builds the QoS map, creates a reliable or best-effort reader, registers it, requests
     * historical data if needed, announces it through SEDP and matches it against the remote
     * writers already known. Everything from creation to matching runs under this object's
     * monitor.
     */
    public DDSIReader create_reader(DDSITopic topic,
            List<QosPolicy> policies, DDSIReaderHistoryCache cache,
            DDSIReaderEventsManager eventsManager,
            InstanceHandle subscriberHandle, String readerName) {

        TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<Parameter<?>>();
        Reliability reliabilityQoS = null;
        Durability durabilityQoS = null;
        // Null policies are skipped. A policy that is not a QoSPolicyImpl throws inside the try
        // and is dropped silently. A later policy with the same PID overwrites an earlier one.
        for (QosPolicy policy : policies) {
            if (policy != null) {
                try {
                    int pid = ((QoSPolicyImpl) policy).PID();
                    // Only positive PIDs enter the QoS map that is announced and used for
                    // matching.
                    if (pid > 0) {
                        QoS.put(pid, new Parameter<QosPolicy>(pid, policy));
                    }
                    if (((QoSPolicyImpl) policy).PID() == PID.PID_RELIABILITY) {
                        reliabilityQoS = (Reliability) policy;
                    }
                    if (((QoSPolicyImpl) policy).PID() == PID.PID_DURABILITY) {
                        durabilityQoS = (Durability) policy;
                    }
                } catch (Throwable t) {
                }
            }
        }

        Reader reader;
        // add_change and checkMatching hold the same monitor, so a remote writer is either already
        // in remote_writers when the loop below runs or finds this reader among the endpoints
        // later.
        synchronized (this) {
            // Only an explicit RELIABLE kind yields a reliable reader; a missing reliability
            // policy or any other kind gives best effort.
            if (reliabilityQoS != null
                    && reliabilityQoS.getKind() == Reliability.Kind.RELIABLE) {
                // The entity id manager hands out a fresh user-defined reader id, whose kind
                // depends on whether the topic is keyed; heartbeat timings come from the
                // configuration.
                reader = new StatefulReliableReader(
                        new GUID_t(
                                participant.getGUID_t().getGuidPrefix(),
                                participant.entityIdManager
                                        .getNewUserDefinedReaderEntityId(topic
                                                .hasKey() == TopicKind_t.WITH_KEY)),
                        participant.defaultUnicastLocatorList,
                        participant.defaultMulticastLocatorList,
                        topic.hasKey(), false, participant.getConfig().READERS_HEARTBEATRESPONSEDELAY.value,
                        participant.getConfig().READERS_HEARTBEATSUPPRESSIONDURATION.value, QoS, participant, cache,
                        eventsManager);
            } else {
                reader = new StatefulBesteffortReader(
                        new GUID_t(
                                participant.getGUID_t().getGuidPrefix(),
                                participant.entityIdManager
                                        .getNewUserDefinedReaderEntityId(topic
                                                .hasKey() == TopicKind_t.WITH_KEY)),
                        participant.defaultUnicastLocatorList,
                        participant.defaultMulticastLocatorList,
                        topic.hasKey(), false, QoS, participant, cache,
                        eventsManager);
            }
            // The topic is attached before the reader is added to the endpoints and the readers
            // map, where matching finds it.
            reader.topic = topic;
            participant.endpoints.add(reader);
            addReader(reader);
            LOG_E.info("Created local Reader {} on Topic '{}'", reader.guid_t,
                    topic.getTopicName());

            // Any durability other than VOLATILE asks client durability for historical data for
            // the new reader. Without a durability policy, no request is made.
            if (durabilityQoS != null
                    && durabilityQoS.getKind() != Durability.Kind.VOLATILE) {
                LOG_E.debug("getHistoricalData for Reader {} on Topic '{}'",
                        reader.guid_t, topic.getTopicName());
                participant.getClientDurability().getHistoricalData(
                        reader.getGUID_t());
            }

            /* announce the reader to the world */
            CacheChange a_change = new CacheChange(participant.getConfig());

            // The announcement is keyed by the reader GUID as its instance handle, the same key
            // delete_reader uses to dispose it.
            a_change.writerGuid = sEDPbuiltinSubscriptionsWriter.guid_t;
            // The next sequence number after the writer's maximum, e.g. 7 gives 8. delete_reader
            // computes it under the same monitor, so two announcements do not take the same
            // number.
            a_change.sequenceNumber = sEDPbuiltinSubscriptionsWriter
                    .get_seq_num_max() + 1;
            a_change.instanceHandle = reader.guid_t;
            SEDPdiscoveredReaderData data = new SEDPdiscoveredReaderData();
            data.protocolVersion = participant.protocolVersion;
            data.remoteGuid = reader.guid_t;

            data.topic_name = topic.getTopicName();
            data.type_name = topic.getTypeName();
            data.vendorId = participant.vendorId;
            // The data shares the very QoS map object that was passed to the reader.
            data.QoS = QoS;
            
            // The name and parent GUID are only announced when CM topics are enabled.
            if (participant.config.PUBLISH_CM_TOPICS.value) 
            {
                // without an explicit name, the reader is named after its topic
                if(null == readerName || readerName.isEmpty())
                {
                    // For example, topic "Temp" with no name gives "Temp_DataReader".
                    readerName = topic.getTopicName() + DEFAULT_ENTITY_NAME;
                }
                data.name = readerName;
                
                if( null != subscriberHandle)
                {
                    // The subscriber handle becomes an entity id, which is combined with this
                    // participant's prefix to form the parent GUID.
                    int subscriberId = participant.cmSubscribersManager.getSubscriber(subscriberHandle);
                    data.parentGuid = new GUID_t(participant.guid_t.getGuidPrefix(),subscriberId);
                }
            }
            
            a_change.setData_value(data);
            sEDPbuiltinSubscriptionsWriter.push_change(a_change);

            /* wake up threads waiting on the publications reader cache */
            synchronized (sEDPbuiltinPublicationsReader.getCache()) {
                // Wakes any thread blocked on the publications reader's cache monitor after the
                // announcement is queued.
                sEDPbuiltinPublicationsReader.getCache().notifyAll();
            }

            // Writers discovered after this point are matched from add_change instead.
            for (SEDPdiscoveredWriterData writerData : remote_writers.values()) {
                this.checkMatching(reader, writerData);
            }
        }

        if (participant.getConfig().TWINOAKS_HACK.value == true) {
            twinOaksAck();
        }

        return reader;
    }

    /**
     * Null is ignored. Any other argument must be a Reader from this package, or the cast fails.
     */
    public void delete_reader(DDSIReader ddsireader) {

        if (ddsireader != null) {
            Reader reader = (Reader) ddsireader;
            // The reader is terminated and its cache waiters woken before this object's monitor is
            // taken.
            synchronized (reader.getCache()) {
                reader.terminate();
                reader.getCache().notifyAll();
            }
            // Deregistration and the dispose announcement share the monitor with create_reader,
            // which keeps the sequence numbers in order.
            synchronized (this) {
                participant.endpoints.remove(reader);
                removeReader(reader);
                LOG_E.info("Deleted local Reader {}", reader.guid_t);

                /* Dispose reader on other participants */
                CacheChange a_change = new CacheChange(participant.getConfig());
                a_change.writerGuid = sEDPbuiltinSubscriptionsWriter.guid_t;
                a_change.sequenceNumber = sEDPbuiltinSubscriptionsWriter
                        .get_seq_num_max() + 1;
                a_change.instanceHandle = reader.guid_t;
                SEDPdiscoveredReaderData data = new SEDPdiscoveredReaderData();
                // The dispose is keyed only by keyHash, with no topic or QoS, matching the
                // instance handle set at creation.
                data.keyHash = reader.guid_t;
                // In RTPS status info, the value 3 sets both the disposed and unregistered flags,
                // so the receiving side's isDisposed check, like the one in add_change, routes it
                // to removal.
                data.statusInfo = 3;
                a_change.setData_value(data);
                sEDPbuiltinSubscriptionsWriter.push_change(a_change);

                synchronized (sEDPbuiltinPublicationsReader.getCache()) {
                    sEDPbuiltinPublicationsReader.getCache().notifyAll();
                }
            }
        }
    }

    /**
     * Forgets the writer, unmatches it from each local Reader holding a proxy for it, unregisters
     * it from that reader's cache, tells the consumer caches it is gone and unregisters it from
     * client durability.
     */
    public void removeRemoteWriter(GUID_t guid) {
        LOG_D.debug("Remove remote Writer {}", guid);

        SEDPdiscoveredWriterData removedData = remote_writers.remove(guid);

        for (Endpoint e : participant.endpoints) {
            if (e instanceof Reader) {
                Reader reader = (Reader) e;
                WriterProxy proxy = reader.matched_writer_lookup(guid);
                if (proxy != null) {
                    LOG_D.info("Unmatch of remote Writer {}"
                            + " with local Reader {} on Topic {}", guid,
                            reader.guid_t, removedData.topic_name);
                    reader.matched_writer_remove(proxy);
                    // Auto-dispose comes from the writer's lifecycle QoS as stored on the proxy;
                    // without that parameter, instances are unregistered but not disposed.
                    @SuppressWarnings("unchecked")
                    Parameter<WriterDataLifecycle> wdl = (Parameter<WriterDataLifecycle>) proxy.QoS
                            .get(PID.PID_QUAVIVEX_WRITER_DATA_LIFECYCLE);
                    if (wdl != null) {
                        reader.getCache().unregister_writer(guid,
                                wdl.getValue().isAutDisposeUnregisteredInstances());
                    } else {
                        reader.getCache().unregister_writer(guid, false);
                    }
                }
            }
        }

        // A GUID that was never stored gives null here, and addDataToCache ignores null.
        addDataToCache(this.builtinHistoryCache, removedData, ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
        addDataToCache(this.cmReaderCache, removedData, ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
        participant.clientDurability.unregisterWriter(guid);
    }

    /**
     * Prefixes are compared by content; every matching GUID is collected first, then each goes
     * through removeRemoteWriter.
     */
    @Override
    public void removeAllRemoteWriters(byte[] guidPrefix) {
        Set<GUID_t> toRemove = new HashSet<GUID_t>();
        for (GUID_t guid : remote_writers.keySet()) {
            if (Arrays.equals(guid.getGuidPrefix(), guidPrefix)) {
                toRemove.add(guid);
            }
        }
        for (GUID_t guid : toRemove) {
            removeRemoteWriter(guid);
        }
    }

    /**
     * On a topic and QoS match, resolves the writer's locators and either adds a new proxy to the
     * reader or refreshes the existing one. Without a match nothing changes, so a proxy added
     * earlier is kept.
     */
    synchronized protected void checkMatching(Reader reader,
            SEDPdiscoveredWriterData writerData) {

        GUID_t remoteWriterGuid = writerData.remoteGuid;
        if (readerMatch(reader, writerData)) {

            // The remote participant is looked up by the writer's prefix plus the participant
            // entity id, using a GUID borrowed from MemManager.
            final GUID_t tmpGUID = MemManager.newGuid_t(
                    remoteWriterGuid.getGuidPrefix(), EntityId_t.ENTITYID_PARTICIPANT);
            final SPDPdiscoveredParticipantData remoteParticipantData = participant.remote_participants
                    .get(tmpGUID);
            // The temporary GUID goes back to MemManager right after the lookup and must not be
            // kept.
            MemManager.deleteGuid_t(tmpGUID);

            Locator[] remoteWriterUnicastLocatorList = writerData.unicastLocatorList;
            // The writer's own unicast list wins. An empty or null list falls back to its
            // participant's defaults, and if those are missing the empty value is kept and only
            // logged.
            if (writerData.unicastLocatorList == null
                    || writerData.unicastLocatorList.length == 0) {
                if (remoteParticipantData != null
                        && remoteParticipantData.defaultUnicastLocatorList != null) {
                    remoteWriterUnicastLocatorList = remoteParticipantData.defaultUnicastLocatorList;
                } else {
                    LOG_D.debug(
                            "Can't find any unicast locator for discovered remote Writer {}",
                            writerData.remoteGuid);
                }
            }

            // Same fallback for multicast, e.g. a writer whose multicast list was dropped in UDP
            // unicast mode gets the participant default multicast list if one was announced.
            Locator[] remoteWriterMulticastLocatorList = writerData.multicastLocatorList;
            if (writerData.multicastLocatorList == null
                    || writerData.multicastLocatorList.length == 0) {
                if (remoteParticipantData != null
                        && remoteParticipantData.defaultMulticastLocatorList != null) {
                    remoteWriterMulticastLocatorList = remoteParticipantData.defaultMulticastLocatorList;
                } else {
                    LOG_D.debug(
                            "Can't find any multicast locator for discovered remote writer {}",
                            writerData.remoteGuid);
                }
            }

            /* Try to find already existing proxy */
            WriterProxy proxy = reader.matched_writer_lookup(remoteWriterGuid);
            // The proxy kind follows the reader kind; a reliable proxy also gets the order queue
            // size and loss-detector settings from the configuration.
            if (proxy == null) {
				/* New match */
                LOG_D.info(
                        "New match between remote Writer {} and local Reader"
                                + " {} on Topic {}", writerData.remoteGuid,
                        reader.getGUID_t(), writerData.topic_name);

                if (reader instanceof StatefulReliableReader) {
                    proxy = new ReliableWriterProxy(
                            remoteWriterGuid,
                            remoteWriterUnicastLocatorList,
                            remoteWriterMulticastLocatorList, participant.getConfig().READERS_ORDERQUEUE_SIZE.value,
                            writerData.QoS, participant.getConfig().LOSS_DETECTOR.value,
                            participant.getConfig().LOSS_DETECTOR_FLOOR.value);
                } else {
                    proxy = new BestEffortWriterProxy(remoteWriterGuid,
                            remoteWriterUnicastLocatorList,
                            remoteWriterMulticastLocatorList, writerData.QoS);
                }
                reader.matched_writer_add(proxy);
            } else { /* Already existing match, will check changes in parameters */
                LOG_D.trace("Update of remote writer {} that matches local"
                                + " reader {}", writerData.remoteGuid,
                        reader.getGUID_t());
                // The existing proxy is updated in place with the new locators and QoS before the
                // reader is notified.
                proxy.unicastLocatorList = remoteWriterUnicastLocatorList;
                proxy.multicastLocatorList = remoteWriterMulticastLocatorList;
                proxy.setQoS(writerData.QoS);
                reader.matched_writer_update(proxy);
            }

        }
    }

    /**
     * Rejects announcements lacking a topic or type name, then defers to the inherited topic and
     * QoS comparisons.
     */
    private boolean readerMatch(Reader reader, SEDPdiscoveredWriterData writerData) {
        LOG_D.debug("Check if remote Writer {} matches local Reader {}",
                writerData.remoteGuid, reader.getGUID_t());

        if (writerData.topic_name == null) {

            LOG_D.warn("Received a SEDP message from remote Writer {}"
                            + " without TOPIC_NAME param! Cannot check it it matches.",
                    writerData.remoteGuid);
            return false;
        }
        if (writerData.type_name == null) {
            LOG_D.warn("Received a SEDP message from remote Writer {}"
                            + " without TYPE_NAME param! Cannot check it it matches.",
                    writerData.remoteGuid);
            return false;
        }

        if (!topicsMatch(reader, writerData.topic_name, writerData.type_name,
                LOG_D)) {
            LOG_D.debug("Remote Writer {} and Local Reader {} have "
                    + "different Topics", writerData.remoteGuid,
                    reader.getGUID_t());
            return false;
        }

        return entitiesMatch(writerData.QoS, reader.QoS,
                writerData.remoteGuid, reader.guid_t, LOG_D);
    }

    /**
     * Entry point for each change received by the built-in publications reader. The change must
     * carry InternalData and be this package's CacheChange, or the casts fail.
     */
    @Override
    public synchronized void add_change(com.quavivex.cafe.ddsi.CacheChange change) {
        
        SEDPdiscoveredWriterData writerData = new SEDPdiscoveredWriterData();
        if (change.getData_value().getSerializedPayload() != null) {
            // Reader indexes are reset so parsing starts from the first byte even if the buffer
            // was read before.
            change.getData_value().getSerializedPayload().readerIndex(0);
        }
        if(((InternalData) change.getData_value()).getSerializedInlineQoS() != null)
        {
            ((InternalData) change.getData_value()).getSerializedInlineQoS().readerIndex(0);
        }
        writerData.readPayLoad(change.getData_value().getSerializedPayload(),((com.quavivex.cafe.ddsi.entities.CacheChange) change).context);
        writerData.readInlineQoS(((InternalData) change.getData_value()).getSerializedInlineQoS());

        // In UDP unicast mode, announced multicast locators are discarded.
        if (participant.isUDP_UNICAST()) {
            writerData.multicastLocatorList = null;
        }
        
        // The peer principal name of the change is copied onto the writer data.
        writerData.partCertName = change.getPeerPrincipalName();

        // Without a GUID in the payload, the key hash serves as the writer's identity.
        if (writerData.remoteGuid == null) {
            writerData.remoteGuid = writerData.keyHash;
        }

        if (writerData.remoteGuid == null) {
            LOG_D.warn("Received a SEDP message for a Writer without KeyHash"
                            + " nor GUID in payload! Ignore it...");
            LOG_D.debug("RTPS message was:\n {}",
                    BufferHelper.BufferToReadableString((change.getData_value()).getSerializedPayload()));
            return;
        }

        // A change without the disposed flag is a live or updated writer; a disposed one removes
        // the writer.
        if (!StatusInfo_t.isDisposed(writerData.statusInfo)) {
            LOG_D.debug("Discovered a remote Writer {} on Topic '{}'",
                    writerData.remoteGuid, writerData.topic_name);
            LOG_D.debug("  Topic '{}' has type: {}", writerData.topic_name,
                    writerData.type_name);

            try {
                // A failure to update the topic does not stop the writer from being discovered. A
                // writer without a topic name registers no topic, and readerMatch rejects it.
                if (writerData.topic_name != null) {
                    // Registers or updates the topic with its type name; a DDSIException is
                    // swallowed.
                    participant.topicsManager.updateTopic(writerData.topic_name, writerData.type_name);
                }
            } catch(DDSIException e) {
            }

            // With orphan filtering on, writers whose participant is not known are dropped without
            // being stored.
            if (participant.getConfig().SEDP_IGNOREORPHANENTITIES.value && !isKnowParticipant(writerData.remoteGuid.getGuidPrefix())) {
                LOG_D.warn("Received a SEDP message from remote Writer {} but"
                        + " it's Participant is unkown! Ignore it.", writerData.remoteGuid);
            } else {
                /* Now check if these are new remote writer */
                remote_writers.put(writerData.remoteGuid, writerData);

                // Registration here is undone by unregisterWriter in removeRemoteWriter.
                if (!"d_historicalDataRequest".equals(writerData.topic_name)
                        && !"d_historicalData".equals(writerData.topic_name)) {
                    /* durability built-in topics are not registered */
                    participant.clientDurability
                            .registerWriter(writerData.remoteGuid);
                }

                // Transport properties are reset with the writer's unicast list as announced,
                // before any fallback to participant defaults.
                participant.channelsManager.resetTransportProperties(writerData.unicastLocatorList);

                // A repeated announcement for the same GUID replaced the stored data above, and
                // matching then refreshes existing proxies.
                for (Endpoint e : participant.endpoints) {
                    if (e instanceof Reader) {
                        checkMatching(((Reader) e), writerData);
                    }
                }

                // Consumer caches get an ALIVE copy only after the writer has been stored and
                // matched.
                addDataToCache(this.builtinHistoryCache, writerData, ChangeKind_t.ALIVE);
                addDataToCache(this.cmReaderCache, writerData, ChangeKind_t.ALIVE);
            }

        } else {

            // A disposed writer is removed by remoteGuid, which falls back to keyHash. For an
            // unknown key, remote_writers.remove returns null.
            removeRemoteWriter(writerData.remoteGuid);
        }

    }

    /**
     * Unregistering has no effect on this cache, because writer removal arrives as a disposed
     * change instead.
     */
    @Override
    public void unregister_writer(DDSIInstanceHandle writerHandle,
            boolean auto_dispose) {

    }

    @Override
    public Writer getSEDPbuiltinSubscriptionsWriter() {
        return this.sEDPbuiltinSubscriptionsWriter;
    }

    @Override
    public Reader getSEDPbuiltinPublicationsReader() {
        return this.sEDPbuiltinPublicationsReader;
    }

    /**
     * A null cache, or a second cache while one is set, is rejected with a warning. The loop then
     * replays every known remote writer as ALIVE outside the lock, so a writer discovered
     * meanwhile can reach the cache both from here and from add_change.
     */
    public void setBuiltinReaderCache(DDSIReaderHistoryCache cache) {
        synchronized (this.lock) {
            if (cache == null || this.builtinHistoryCache != null) {
                LOG_E.warn("ReadersManager: Set builtinReaderHistoryCache failed.");
                return;
            }
            this.builtinHistoryCache = cache;
        }

        for (SEDPdiscoveredWriterData value : this.remote_writers.values()) {
            addDataToCache(this.builtinHistoryCache, value, ChangeKind_t.ALIVE);
        }
    }

    /**
     * Same set-once and replay rules as setBuiltinReaderCache, applied to the CM cache.
     */
    public void setCMReaderCache(DDSIReaderHistoryCache cache) {
        synchronized (this.lock) {
            if (cache == null || this.cmReaderCache != null) {
                LOG_E.warn("ReadersManager: Set cmReaderCache failed.");
                return;
            }
            this.cmReaderCache = cache;
        }

        for (SEDPdiscoveredWriterData value : this.remote_writers.values()) {
            addDataToCache(this.cmReaderCache, value, ChangeKind_t.ALIVE);
        }
    }

    /**
     * Delivers one fresh change carrying only the kind and the writer data; no writer GUID or
     * sequence number is set. Null data or a null cache is skipped.
     */
    private void addDataToCache(DDSIReaderHistoryCache cache, SEDPdiscoveredWriterData sedpData, ChangeKind_t kind) {

        if (sedpData == null) {
            return;
        }

        synchronized (this.lock) {
            if (cache != null) {
                // Writers of this participant share its GUID prefix and are never forwarded, so
                // consumers see remote writers only.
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
     * Later forwards are skipped, and since the slot is null again, setBuiltinReaderCache may
     * install a new cache.
     */
    public void removeBuiltinReaderCache() {
        synchronized (this.lock) {
            this.builtinHistoryCache = null;
        }
    }

    /**
     * Same for the CM cache: forwarding stops and a new one may be set.
     */
    public void removeCMReaderCache() {
        synchronized (this.lock) {
            this.cmReaderCache = null;
        }
    }
}
