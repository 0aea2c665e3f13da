/*
 * Tracks the local Participant's readers and runs the subscription side of endpoint discovery. It
 * announces local readers through a builtin subscriptions writer, and it takes remote writer
 * announcements from a builtin publications reader that calls back into add_change. Each
 * announcement is stored in remote_writers and checked against every StatefulReader endpoint
 * through readerMatch and checkMatching; copies are then forwarded to two optional caches.
 * create_reader matches a new reader against writers already known, and removeRemoteWriter undoes
 * matches when a writer is disposed or its participant goes away. The instance monitor guards
 * remote_writers and reader creation and deletion, while lock guards the two optional cache
 * references.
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
import com.quavivex.cafe.ddsi.discovery.SubscriptionsManager;
import com.quavivex.cafe.ddsi.entities.data.InternalData;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredReaderData;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredWriterData;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.WriterDataLifecycle;
import org.slf4j.Logger;

/**
 * This class keeps trace of the Readers created by the local Participant and
 * manages the connection between local Readers and local SEDP Subscriptions
 * Writer.
 * <br>
 *
 */
public class ReadersManager extends EntitiesManager implements DDSIReaderHistoryCache, SubscriptionsManager {

    /**
     * Logger for local entity creation and deletion, and for failures when setting the optional
     * caches.
     */
    private static final Logger LOG_E = Loggers.LOGGER_ENTITES;
    /**
     * Logger for remote writer discovery, matching and unmatching.
     */
    private static final Logger LOG_D = Loggers.LOGGER_DISCOVERY;

    /**
     * Local readers keyed by entity id; addReader and removeReader swap in a new map instead of
     * editing this one.
     */
    protected TIntObjectMap<Reader> readers = new TIntObjectHashMap<Reader>();

    /**
     * Receives remote writer announcements and hands each one to this object's add_change, because
     * the constructor passes this object as its history cache.
     */
    public StatefulReliableReader sEDPbuiltinPublicationsReader;
    /**
     * Publishes an announcement for each local reader created, and a dispose announcement for each
     * one deleted.
     */
    public StatefulReliableWriter sEDPbuiltinSubscriptionsWriter;

    /**
     * Latest announcement per remote writer GUID; add_change replaces an earlier entry for the
     * same GUID, and removeRemoteWriter drops it.
     */
    public Map<GUID_t, SEDPdiscoveredWriterData> remote_writers = new HashMap<GUID_t, SEDPdiscoveredWriterData>();

    /**
     * Optional cache fed with copies of remote writer announcements; it can be set only while
     * null, and removeBuiltinReaderCache clears it again.
     */
    private DDSIReaderHistoryCache builtinHistoryCache = null;
    /**
     * Second optional cache that follows the same set-once and remove rules as
     * builtinHistoryCache.
     */
    private DDSIReaderHistoryCache cmReaderCache = null;
    /**
     * Guards only the two optional cache references and deliveries into them, so that setting or
     * removing a cache is kept separate from the instance monitor.
     */
    private final Object lock = new Object();

    public ReadersManager(
            Participant participant) {
        // The builtin endpoints below need the participant's GUID prefix, locators and config, so
        // the field is set first.
        this.participant = participant;
        TLongObjectMap<Parameter<?>> QoS;

        QoS = new TLongObjectHashMap<Parameter<?>>();
        // The builtin publications reader gets an empty QoS map, and no discovered callback is
        // given.
        this.sEDPbuiltinPublicationsReader =
                new StatefulReliableReader(
                        new GUID_t(participant.getGUID_t().getGuidPrefix(), 967),
                        participant.defaultUnicastLocatorList,
                        participant.defaultMulticastLocatorList,
                        2,
                        true,
                        participant.getConfig().SEDP_READERS_HEARTBEATRESPONSEDELAY.value,
                        participant.getConfig().READERS_HEARTBEATSUPPRESSIONDURATION.value,
                        QoS,
                        participant,
                        this,//callback
                        null//no discovered callback needed
                );
        // The builtin reader is placed in the readers map directly, so getReader can find it by
        // its entity id.
        readers.put(
                this.sEDPbuiltinPublicationsReader.guid_t.getEntityId(),
                this.sEDPbuiltinPublicationsReader);

        // durability QoS (PID 29) of the SEDP Subscriptions Writer
        QoS = new TLongObjectHashMap<Parameter<?>>();
        // Only the durability policy under key 29 goes into the writer's QoS, so earlier local
        // reader announcements are kept for readers that join later.
        QoS.put(
                29L,
                new Parameter<>(
                        29,
                        new DurabilityImpl().withTransientLocal()));

        // The writer keeps its own SEDPHistoryCache and is started right away, so create_reader
        // can push announcements as soon as construction ends.
        this.sEDPbuiltinSubscriptionsWriter =
                new StatefulReliableWriter(
                        new GUID_t(participant.getGUID_t().getGuidPrefix(), 1218),
                        participant.defaultUnicastLocatorList,
                        participant.defaultMulticastLocatorList,
                        2,
                        true,
                        participant.getConfig().SEDP_WRITERS_NACKRESPONSEDELAY.value,
                        participant.getConfig().SEDP_WRITERS_NACKSUPPRESSIONDURATION.value,
                        participant.getConfig().SEDP_WRITERS_HEARTBEATPERIOD.value,
                        QoS,
                        participant,
                        new SEDPHistoryCache(),
                        null)
                        .start();


    }

    /**
     * Copy-on-write: a map already returned by getReaders is never changed by later adds. A reader
     * with the same entity id replaces the previous one.
     */
    @Override
    public synchronized void addReader(Reader r) {
        TIntObjectHashMap<Reader> new_readers = new TIntObjectHashMap<Reader>(readers);
        new_readers.put(r.guid_t.getEntityId(), r);
        readers = new_readers; //atomic change
    }

    /**
     * Copy-on-write in the same way as addReader; removing an entity id that is not present leaves
     * the new map equal to the old one.
     */
    public synchronized void removeReader(Reader r) {
        TIntObjectHashMap<Reader> new_readers = new TIntObjectHashMap<Reader>(readers);
        new_readers.remove(r.guid_t.getEntityId());
        readers = new_readers; //atomic change
    }

    /**
     * Reads whichever map is current, with no lock taken; gives null when no reader has that
     * entity id.
     */
    @Override
    public Reader getReader(int readerId) {
        return readers.get(readerId);
    }

    /**
     * Gives a view of the map current at the time of the call; later adds and removes produce a
     * new map, so they do not show up in this view.
     */
    @Override
    public Collection<Reader> getReaders() {
        return readers.valueCollection();
    }

    @Override
    public void terminate() {
        // Stops the subscriptions writer with a zero duration, so no further local reader
        // announcements go out.
        sEDPbuiltinSubscriptionsWriter.terminate(
                Duration.zeroDuration(
                        DDSIParticipantFactory.getServiceEnvironment()));

        // Wakes any thread waiting on the publications reader's cache monitor, so it does not
        // block after shutdown.
        synchronized(sEDPbuiltinPublicationsReader.reader_cache) {
            sEDPbuiltinPublicationsReader.reader_cache.notifyAll();
        }
    }

    /**
     * Create a new local DDS Reader.
     * Create and add a new local Reader
     * add its associated message to local SEDP Subscriptions Writer
     *
     * @param topic
     * @param policies
     * @param cache
     * @param eventsManager
     * @param subscriberHandle
     * @param readerName
     * @return the new Reader
     */
    public DDSIReader create_reader(
            DDSITopic topic,
            List<QosPolicy> policies,
            DDSIReaderHistoryCache cache,
            DDSIReaderEventsManager eventsManager,
            InstanceHandle subscriberHandle,
            String readerName) {
        // QoS map keyed by PID; it is handed to the new reader and to its discovery announcement.
        TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<Parameter<?>>();

        Reliability reliabilityQoS = null;

        // Null policies are ignored. A policy whose cast or PID lookup throws is left out of the
        // map. A PID of 0 or less is not stored, but it can still be checked as reliability.
        for (QosPolicy policy : policies) {
            if (policy != null) {
                try {
                    int pid = ((QoSPolicyImpl) policy).PID();
                    if (pid > 0) {
                        QoS.put(
                                pid,
                                new Parameter<>(
                                        pid,
                                        policy));
                    }
                    // PID 26 is the reliability QoS
                    if (((QoSPolicyImpl) policy).PID() == 26) {
                        // Example: a policy whose kind is RELIABLE is stored under key 26 and
                        // makes the reader reliable. With no such policy, or a BEST_EFFORT one,
                        // the best-effort reader is built.
                        reliabilityQoS = (Reliability) policy;
                    }
                } catch (Throwable t) {
                }
            }
        }

        StatefulReader reader;
        // Holding the instance monitor makes entity id allocation, registration, the sequence
        // number and matching a single step, relative to delete_reader and add_change.
        synchronized(this) {
            if ((reliabilityQoS != null) && (reliabilityQoS.getKind() == Reliability.Kind.RELIABLE)) {
                reader =
                        new StatefulReliableReader(
                                new GUID_t(
                                        participant.getGUID_t().getGuidPrefix(),
                                        participant.entityIdManager.getNewUserDefinedReaderEntityId(topic.hasKey() == 2)),
                                        participant.defaultUnicastLocatorList,
                                        participant.defaultMulticastLocatorList,
                                        topic.hasKey(),
                                false,
                                participant.getConfig().READERS_HEARTBEATRESPONSEDELAY.value,
                                participant.getConfig().READERS_HEARTBEATSUPPRESSIONDURATION.value,
                                QoS,
                                participant,
                                cache,//history cache to be filled up
                                eventsManager//listener of application, to be notified
                        );
            }
            else {
                reader =
                        new StatefulBesteffortReader(
                                new GUID_t(
                                        participant.getGUID_t().getGuidPrefix(),
                                        participant.entityIdManager.getNewUserDefinedReaderEntityId(topic.hasKey() == 2)),
                                        participant.defaultUnicastLocatorList,
                                        participant.defaultMulticastLocatorList,
                                        topic.hasKey(),
                                false,
                                QoS,
                                participant,
                                cache,//history cache to be filled up
                                eventsManager//listener of application, to be notified
                        );
            }
            // Set before registration, because topicsMatch inside checkMatching compares against
            // the reader's topic.
            reader.topic = topic;
            participant.endpoints.add(reader);
            this.addReader(reader);
            LOG_E.info("Created local Reader {} on Topic '{}'", reader.guid_t, topic.getTopicName());

            // Create SEDP message for local Reader and write it to SEDP Writer
            CacheChange a_change = new CacheChange(this.participant.getConfig());
            a_change.writerGuid = this.sEDPbuiltinSubscriptionsWriter.guid_t;
            // Sequence numbers follow the writer's highest one, e.g. 4 when the writer's maximum
            // is 3; delete_reader computes it under the same monitor, so the two do not pick the
            // same value.
            a_change.sequenceNumber = this.sEDPbuiltinSubscriptionsWriter.get_seq_num_max() + 1;
            // The reader's GUID is the instance key, so the dispose announcement from
            // delete_reader refers to the same instance.
            a_change.instanceHandle = reader.guid_t;
            SEDPdiscoveredReaderData data = new SEDPdiscoveredReaderData();
            data.protocolVersion = this.participant.protocolVersion;
            data.remoteGuid = reader.guid_t;
            data.topic_name = topic.getTopicName();
            data.type_name = topic.getTypeName();
            data.vendorId = this.participant.vendorId;
            data.QoS = QoS ;

            // The reader name and parent subscriber GUID are announced only when CM topic
            // publishing is configured; the parent is left unset when no subscriber handle is
            // given.
            if (participant.config.PUBLISH_CM_TOPICS.value) {
                data.name = readerName;

                if (subscriberHandle != null) {
                    int subscriberId = this.participant.cmSubscribersManager.getSubscriber(subscriberHandle);
                    // The parent GUID combines this participant's prefix with the entity id that
                    // cmSubscribersManager returns for the handle.
                    data.parentGuid  = new GUID_t(this.participant.guid_t.getGuidPrefix(), subscriberId);
                }
            }

            a_change.setData_value(data);
            // Pushing the change queues the announcement for remote participants.
            this.sEDPbuiltinSubscriptionsWriter.push_change(a_change);

            //notify in sEDPbuiltinPublicationsReader cache
            synchronized(sEDPbuiltinPublicationsReader.getCache()) {
                // Wakes threads waiting on the publications reader's cache monitor once the new
                // announcement is queued.
                sEDPbuiltinPublicationsReader.getCache().notifyAll();
            }

            // Maybe this new Reader matches a remote Writer...
            for (SEDPdiscoveredWriterData remoteWriterData : remote_writers.values()) {
                // Remote writers discovered before this reader existed are matched here;
                // add_change only matches readers present when an announcement arrives.
                checkMatching(reader, remoteWriterData);
            }
        }

        if (participant.getConfig().TWINOAKS_HACK.value) {
            // When this config flag is set, the inherited twinOaksAck step runs after the reader
            // is set up, outside the instance monitor.
            super.twinOaksAck();
        }

        // The reader is returned even if it has no match yet; later announcements in add_change
        // can still match it.
        return reader;
    }

    /**
     * Delete a local DDS Reader
     * Delete the local Reader and
     * add its Dispose associated message to local
     * SEDP Subscriptions Writer
     *
     * @param r
     */
    public void delete_reader(DDSIReader r) {
        // A null argument is ignored.
        if (r != null) {
            Reader reader = (Reader) r;

            // first, free all threads waiting on this reader cache
            synchronized (reader.getCache()) {
                // Terminating and notifying while holding the cache monitor wakes waiting threads
                // only after the reader is marked terminated.
                reader.terminate();
                reader.getCache().notifyAll();
            }

            // Unregistering and announcing the disposal take place under the same monitor as
            // create_reader, so the sequence numbers stay distinct.
            synchronized(this) {
                participant.endpoints.remove(reader);
                this.removeReader(reader);
                LOG_E.info("Deleted local Reader {}", reader.guid_t);

                // Add a dispose message for this Reader to the SEDP builtin Subscriptions Writer
                CacheChange a_change = new CacheChange(this.participant.getConfig());
                a_change.writerGuid = this.sEDPbuiltinSubscriptionsWriter.guid_t;
                a_change.sequenceNumber = this.sEDPbuiltinSubscriptionsWriter.get_seq_num_max() + 1;
                a_change.instanceHandle = reader.guid_t;
                SEDPdiscoveredReaderData data = new SEDPdiscoveredReaderData();
                // The dispose announcement carries only the key hash and status info, with no
                // topic or QoS, set the same way as in create_reader.
                data.keyHash = reader.guid_t;
                data.statusInfo = 3;
                a_change.setData_value(data);
                this.sEDPbuiltinSubscriptionsWriter.push_change(a_change);

                //notify in sEDPbuiltinPublicationsReader cache
                synchronized(sEDPbuiltinPublicationsReader.getCache()) {
                    // Wakes threads waiting on the publications reader's cache once the dispose
                    // announcement is queued.
                    sEDPbuiltinPublicationsReader.getCache().notifyAll();
                }
            }
        }
    }

    public void removeRemoteWriter(GUID_t guid) {
        LOG_D.debug("Remove remote Writer {}", guid);
        // Gives null for an unknown GUID; the endpoints are still scanned, and addDataToCache
        // ignores the null data.
        SEDPdiscoveredWriterData removedData = remote_writers.remove(guid);

        // Every StatefulReader endpoint is checked, because one remote writer can be matched to
        // several local readers.
        for (Endpoint e : participant.endpoints) {
            if (e instanceof StatefulReader) {
                StatefulReader reader = (StatefulReader) e;
                WriterProxy proxy = reader.matched_writer_lookup(guid);
                if (proxy != null) {
                    LOG_D.info("Unmatch of remote Writer {} with local Reader {}", guid, reader.guid_t);
                    reader.matched_writer_remove(proxy);
                    @SuppressWarnings("unchecked")
                    Parameter<WriterDataLifecycle> wdl = (Parameter<WriterDataLifecycle>) proxy.QoS.get(32771L);
                    if (wdl != null) {
                        // With the parameter present, the writer's autodispose flag decides;
                        // without it, unregistration does not dispose instances.
                        reader.getCache().unregister_writer(guid, wdl.getValue().isAutDisposeUnregisteredInstances());
                    } else {
                        reader.getCache().unregister_writer(guid, false);
                    }
                }
            }
        }

        // Both optional caches get the last known announcement marked as disposed and
        // unregistered; a null cache or null data is skipped.
        addDataToCache(builtinHistoryCache, removedData, ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
        addDataToCache(cmReaderCache, removedData, ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
    }

    @Override
    public void removeAllRemoteWriters(byte[] guidPrefix) {
        // Matching GUIDs are collected first, because removeRemoteWriter removes from
        // remote_writers and that map cannot change while it is being iterated.
        Set<GUID_t> toRemove = new HashSet<GUID_t>();
        for (GUID_t guid : remote_writers.keySet()) {
            // Compares by array content; an empty set is produced when no writer shares the
            // prefix.
            if (Arrays.equals(guid.getGuidPrefix(), guidPrefix)) {
                toRemove.add(guid);
            }
        }
        for (GUID_t guid : toRemove) {
            removeRemoteWriter(guid);
        }
    }

    /**
     * Check if the given remote Writer matches a local Reader.
     * If it is the case, perform an update or new matching
     * of the local Reader.
     *
     * @param reader
     * @param writerData
     */
    private synchronized void checkMatching(StatefulReader reader, SEDPdiscoveredWriterData writerData) {
        // Matching stops at once if topic, type or QoS are incompatible; an existing proxy is then
        // left untouched.
        final GUID_t remoteWriterGuid = writerData.remoteGuid;
        if (!readerMatch(reader, writerData)) return;

        // A temporary GUID with the writer's prefix is used as the key into remote_participants,
        // then handed back to MemManager right after the lookup.
        GUID_t tmpGUID = MemManager.newGuid_t(remoteWriterGuid.getGuidPrefix(), 449);

        SPDPdiscoveredParticipantData remoteParticipantData = participant.remote_participants.get(tmpGUID);

        MemManager.deleteGuid_t(tmpGUID);

        Locator[] remoteWriterUnicastLocatorList = writerData.unicastLocatorList;
        // A null or empty writer list falls back to the remote participant's defaults. If those
        // are missing as well, the writer's own null or empty list is kept.
        if ((writerData.unicastLocatorList == null) || (writerData.unicastLocatorList.length == 0)) {
            if ((remoteParticipantData != null) && (remoteParticipantData.defaultUnicastLocatorList != null)) {
                remoteWriterUnicastLocatorList = remoteParticipantData.defaultUnicastLocatorList;
            }
            else {
                LOG_D.debug("Can't find any unicast locator for discovered remote Writer {}", writerData.remoteGuid);
            }
        }

        Locator[] remoteWriterMulticastLocatorList = writerData.multicastLocatorList;
        // Same fallback rule as for unicast, applied to the multicast list.
        if ((writerData.multicastLocatorList == null) || (writerData.multicastLocatorList.length == 0)) {
            if ((remoteParticipantData != null) && (remoteParticipantData.defaultMulticastLocatorList != null)) {
                remoteWriterMulticastLocatorList = remoteParticipantData.defaultMulticastLocatorList;
            }
            else {
                LOG_D.debug("Can't find any multicast locator for discovered remote writer {}", writerData.remoteGuid);
            }
        }

        WriterProxy proxy = reader.matched_writer_lookup(remoteWriterGuid);
        if (proxy == null) {
            LOG_D.info("New match between remote Writer {} and local Reader {}", writerData.remoteGuid, reader.getGUID_t());

            // The proxy type follows the reader type; only the reliable proxy gets the configured
            // order-queue size.
            if (reader instanceof StatefulReliableReader) {
                proxy = new ReliableWriterProxy(
                        remoteWriterGuid,
                        remoteWriterUnicastLocatorList,
                        remoteWriterMulticastLocatorList,
                        this.participant.getConfig().READERS_ORDERQUEUE_SIZE.value,
                        writerData.QoS);
            }
            else {
                proxy = new BestEffortWriterProxy(
                        remoteWriterGuid,
                        remoteWriterUnicastLocatorList,
                        remoteWriterMulticastLocatorList,
                        writerData.QoS);
            }
            reader.matched_writer_add(proxy);
        }
        else {
            // update
            LOG_D.trace("Update of remote writer {} that matches local reader {}", writerData.remoteGuid, reader.getGUID_t());
            // A known writer gets its locators and QoS refreshed in place, so a repeated
            // announcement updates the match instead of adding a second proxy.
            proxy.unicastLocatorList = remoteWriterUnicastLocatorList;
            proxy.multicastLocatorList = remoteWriterMulticastLocatorList;
            proxy.setQoS(writerData.QoS);
            reader.matched_writer_update(proxy);
        }
    }

    /**
     * Check if the given Reader and Writer have a match.
     * To have a match they need:
     * <br> same topic name
     * <br> same type name
     * <br> compatible QoS
     *
     * @param reader
     * @param writerData
     * @return true if the Reader and Writer have a match
     */
    private boolean readerMatch(Reader reader, SEDPdiscoveredWriterData writerData) {
        LOG_D.debug("Check if remote Writer {} matches local Reader {}", writerData.remoteGuid, reader.getGUID_t());

        // A writer announcement missing either name can never match, so it is rejected before the
        // topic comparison.
        if (writerData.topic_name == null) {
            LOG_D.warn("Received a SEDP message from remote Writer {} without TOPIC_NAME param! Cannot check it it matches.", writerData.remoteGuid);
            return false;
        }
        if (writerData.type_name == null) {
            LOG_D.warn("Received a SEDP message from remote Writer {} without TYPE_NAME param! Cannot check it it matches.", writerData.remoteGuid);
            return false;
        }

        // topicsMatch compares the reader's topic with the announced topic and type names.
        if (!topicsMatch(reader, writerData.topic_name, writerData.type_name, LOG_D)) {
            LOG_D.debug("Remote Writer {} and Local Reader {} have different Topics", writerData.remoteGuid, reader.getGUID_t());
            return false;
        }

        // The final decision is the QoS compatibility check between the writer's announced QoS and
        // the reader's QoS.
        return entitiesMatch(writerData.QoS, reader.QoS, writerData.remoteGuid, reader.guid_t, LOG_D);
    }

    /**
     * Handles a SEDP message from a remote Writer received by the
     * SEDP builtin Publications Reader.
     *
     * @param change
     */
    @Override
    public void add_change(com.quavivex.cafe.ddsi.CacheChange change) {
        // Runs under the instance monitor, so remote_writers and matching are not updated from
        // create_reader or delete_reader at the same time.
        synchronized(this) {
            SEDPdiscoveredWriterData writerData = new SEDPdiscoveredWriterData();

            if (change.getData_value().getSerializedPayload() != null) {
                // Buffers are rewound to index 0 so that parsing always starts at the beginning,
                // even if the buffer was read earlier.
                change.getData_value().getSerializedPayload().readerIndex(0);
            }
            if (((InternalData) change.getData_value()).getSerializedInlineQoS() != null) {
                ((InternalData) change.getData_value()).getSerializedInlineQoS().readerIndex(0);
            }
            writerData.readPayLoad(change.getData_value().getSerializedPayload(), ((CacheChange) change).context);
            writerData.readInlineQoS(((InternalData) change.getData_value()).getSerializedInlineQoS());

            if (writerData.remoteGuid == null) {
                // If the payload carries no GUID, the key hash identifies the writer.
                writerData.remoteGuid = writerData.keyHash;
            }

            if (writerData.remoteGuid == null) {
                LOG_D.warn("Received a SEDP message for a Writer without KeyHash nor GUID in payload! Ignore it...");
                LOG_D.debug("RTPS message was:\n {}", BufferHelper.BufferToReadableString(change.getData_value().getSerializedPayload()));
                return;
            }

            // A disposed announcement ends processing here: the writer is unmatched and dropped,
            // and no topic update takes place.
            if (StatusInfo_t.isDisposed(writerData.statusInfo)) {
                removeRemoteWriter(writerData.remoteGuid);
                return;
            }

            LOG_D.debug("Discovered a remote Writer {} on Topic '{}'", writerData.remoteGuid, writerData.topic_name);
            LOG_D.debug("  Topic '{}' has type: {}", writerData.topic_name, writerData.type_name);

            // Update Topics list
            try {
                // A failure here does not stop processing of the announcement. A writer without a
                // topic name registers no topic.
                if (writerData.topic_name != null) {
                    // The topic list is updated before the orphan check, so the topic is recorded
                    // even when the announcement is ignored afterwards.
                    participant.topicsManager.updateTopic(writerData.topic_name, writerData.type_name);
                }
            }
            catch (DDSIException e1) {
            }

            // When configured, announcements from writers whose participant has not been
            // discovered are dropped before they are stored or matched.
            if (this.participant.getConfig().SEDP_IGNOREORPHANENTITIES.value
                    && !isKnowParticipant(writerData.remoteGuid.getGuidPrefix())) {
                LOG_D.warn("Received a SEDP message from remote Writer {} but it's Participant is unkown! Ignore it.", writerData.remoteGuid);
                return;
            }

            //note, that here remoteWriter gets updated (replaced)
            remote_writers.put(writerData.remoteGuid, writerData);
            // Transport properties for the writer's unicast locators are reset each time an
            // announcement is stored.
            participant.channelsManager.resetTransportProperties(writerData.unicastLocatorList);

            // check match against the local Readers
            for (Endpoint e : participant.endpoints) {
                if (e instanceof StatefulReader) {
                    // checkMatching creates a proxy for a new match or updates an existing one;
                    // endpoints that are not StatefulReader are skipped.
                    checkMatching((StatefulReader) e, writerData);
                }
            }

            // Each stored announcement is copied to both optional caches as ALIVE; writers of the
            // local participant are filtered out in addDataToCache.
            addDataToCache(builtinHistoryCache, writerData, ChangeKind_t.ALIVE);
            addDataToCache(cmReaderCache, writerData, ChangeKind_t.ALIVE);

        }
    }

    @Override
    public void unregister_writer(
            DDSIInstanceHandle writerHandle,
            boolean auto_dispose) {
    }

    @Override
    public StatefulWriter getSEDPbuiltinSubscriptionsWriter() {
        return sEDPbuiltinSubscriptionsWriter;
    }

    @Override
    public StatefulReader getSEDPbuiltinPublicationsReader() {
        return sEDPbuiltinPublicationsReader;
    }

    /**
     * Set-once: a null argument or an already set cache is rejected with a warning. After
     * removeBuiltinReaderCache, a new cache can be set.
     */
    public void setBuiltinReaderCache(DDSIReaderHistoryCache cache) {

        synchronized(lock) {
            if ((cache == null) || (builtinHistoryCache != null)) {
                LOG_E.warn("ReadersManager: Set builtinReaderHistoryCache failed.");
                return;
            }
            builtinHistoryCache = cache;
        }

        synchronized(this) {
            // Replays every stored announcement so a cache set late starts with the writers
            // already known, e.g. three stored writers give three ALIVE changes.
            for (SEDPdiscoveredWriterData  value : remote_writers.values()) {
                addDataToCache(builtinHistoryCache, value, ChangeKind_t.ALIVE);
            }
        }
    }

    /**
     * Same set-once and replay rules as setBuiltinReaderCache, applied to the CM cache.
     */
    public void setCMReaderCache(DDSIReaderHistoryCache cache) {

        synchronized(lock) {
            if ((cache == null) || (cmReaderCache != null)) {
                LOG_E.warn("ReadersManager: Set cmReaderCache failed.");
                return;
            }
            cmReaderCache = cache;
        }

        synchronized(this) {
            // Replays all known remote writers into the new CM cache as ALIVE changes.
            for (SEDPdiscoveredWriterData value : remote_writers.values()) {
                addDataToCache(cmReaderCache, value, ChangeKind_t.ALIVE);
            }
        }
    }

    /**
     * Wraps one announcement in a new CacheChange of the given kind and hands it to the cache;
     * null data or a null cache does nothing.
     */
    private void addDataToCache(DDSIReaderHistoryCache cache, SEDPdiscoveredWriterData sedpData, ChangeKind_t kind) {
        if (sedpData != null) {
            synchronized(lock) {

                if (cache != null) {
                    // writers of the local Participant are not reported
                    if (Arrays.equals(sedpData.remoteGuid.getGuidPrefix(), participant.guid_t.getGuidPrefix())) {
                        return;
                    }

                    CacheChange change = new CacheChange(this.participant.getConfig());
                    change.setKind(kind);
                    change.setData_value(sedpData);


                    cache.add_change(change);
                }

            }
        }
    }

    /**
     * Clears the reference under lock; later deliveries skip it, and setBuiltinReaderCache can
     * succeed again.
     */
    public void removeBuiltinReaderCache() {
        synchronized(lock) {
            builtinHistoryCache = null;
        }
    }

    /**
     * Clears the CM cache reference under lock, which lets setCMReaderCache accept a new cache.
     */
    public void removeCMReaderCache() {
        synchronized(lock) {
            cmReaderCache = null;
        }
    }

}
