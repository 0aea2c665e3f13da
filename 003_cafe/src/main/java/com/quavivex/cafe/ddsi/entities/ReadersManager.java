/*
 * Tracks SEDP discovery of remote writers for one participant and keeps its local readers matched
 * against them. The constructor creates a builtin SEDP reader whose history cache is this object,
 * so incoming writer announcements arrive through add_change. It also creates a SEDP writer,
 * through which create_reader and delete_reader announce local readers. add_change stores each
 * announced writer in remoteWriters, matches it against every WriterProxyManager endpoint of the
 * participant and forwards it to the optional builtin and CM caches, while disposed announcements
 * and processMessage go through removeRemoteWriter instead. Matching, reader creation and
 * add_change synchronize on this object; the two optional caches are guarded by a separate lock.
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
import com.quavivex.cafe.ddsi.discovery.DiscoveryManager;
import com.quavivex.cafe.ddsi.entities.data.DataValue;
import com.quavivex.cafe.ddsi.entities.data.EntityData;
import com.quavivex.cafe.ddsi.entities.data.ParticipantData2;
import com.quavivex.cafe.ddsi.entities.data.ValidSample;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.KindFlags;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.mem.ByteStructPool;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.policy.AbstractPolicy;
import com.quavivex.cafe.ddsi.policy.DurabilityPolicy;
import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;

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
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.WriterDataLifecycle;
import org.slf4j.Logger;

public final class ReadersManager extends EndpointMatcher implements DDSIReaderHistoryCache, DiscoveryManager {

    /**
     * LOGGER
     */
    private final static Logger infoLogger = LoggerHolder.entitiesLogger;
    private final static Logger debugLogger = LoggerHolder.discoveryLogger;

    /**
     * Reader handling facilities
     */
    protected TIntObjectMap<ReaderEntity> localReaders = new TIntObjectHashMap<>();

    /**
     * Builtin Reader for SEDP Writers and associated Writer to answer to other participants
     */
    public NativeEndpoint builtinReader;
    /**
     * Announces the creation and deletion of each local reader, numbering every change one past
     * its current maximum sequence number.
     */
    public BuiltinWriter sedpWriter;
    /**
     * TRemoteWritersMap stores the remote writers that this participant got notified
     * of through the SEDP protocol
     */
    public Map<Guid, EntityData> remoteWriters = new ConcurrentHashMap<>();
    /**
     * For the builtin topic and for CM topics
     */
    private DDSIReaderHistoryCache builtinReaderCache = null;
    /**
     * Both optional caches start null and each can be set only while it is null; while a cache is
     * null, deliverChange drops the changes meant for it.
     */
    private DDSIReaderHistoryCache cmReaderCache = null;

    /**
     * Guards the two optional cache fields and every delivery into them, separately from the
     * monitor on this object that matching uses.
     */
    private final Object lock = new Object();

    /**
     * Builds the two SEDP builtin endpoints from the participant's GUID prefix and configuration;
     * the builtin reader gets this object as its history cache and is put into localReaders
     * directly rather than through addParticipant.
     */
    public ReadersManager(final DdsiParticipantImpl ddsiParticipant) {
        participant = ddsiParticipant;
        @SuppressWarnings("unchecked")
        final TLongObjectHashMap<PidValue<?>> QoS = new TLongObjectHashMap();

        // entity id 967 (0x3C7): SEDP builtin reader
        final Guid guid = new Guid(ddsiParticipant.getGuid().getPrefix(), 967);
        final Locator[] unicastLocators = ddsiParticipant.defaultUnicastLocatorList;
        final Locator[] multicastLocators = ddsiParticipant.defaultMulticastLocatorList;
        final Duration delay = ddsiParticipant.getConfig().SEDP_READERS_HEARTBEATRESPONSEDELAY.value;
        final Object suppression = ddsiParticipant.getConfig().READERS_HEARTBEATSUPPRESSIONDURATION.value;
        builtinReader = new NativeEndpoint(guid, unicastLocators, true, delay, QoS, ddsiParticipant, this, null);
        localReaders.put(builtinReader.guid.getEntityId(), builtinReader);

        final TLongObjectHashMap<PidValue<?>> sedpQoS = new TLongObjectHashMap<>();
        // The SEDP writer's QoS map holds only this transient-local durability policy.
        final DurabilityPolicy durabilityPolicy = new DurabilityPolicy().withTransientLocal();

        // parameter id 29: durability
        sedpQoS.put(29L, new PidValue<QosPolicy>(29, durabilityPolicy));
        // entity id 1218 (0x4C2): SEDP builtin writer
        final Guid sedpGuid = new Guid(ddsiParticipant.getGuid().getPrefix(), 1218);
        final Locator[] sedpLocators = ddsiParticipant.defaultUnicastLocatorList;
        final Locator[] sedpMultLocators = ddsiParticipant.defaultMulticastLocatorList;
        final Duration sedpDelay = ddsiParticipant.getConfig().SEDP_WRITERS_NACKRESPONSEDELAY.value;
        final Object sedpSuppression = ddsiParticipant.getConfig().SEDP_WRITERS_NACKSUPPRESSIONDURATION.value;
        final Duration sedpPeriod = ddsiParticipant.getConfig().SEDP_WRITERS_HEARTBEATPERIOD.value;
        // initialize is chained onto the constructor, and its result is what sedpWriter holds.
        sedpWriter = new BuiltinWriter(sedpGuid, sedpLocators, sedpDelay, sedpPeriod, sedpQoS, ddsiParticipant, new KeyHashHistoryCache(), null).initialize();
    }

    @Override
    public final synchronized void addParticipant(final ReaderEntity r) {
        // Copies the map, adds to the copy and swaps the reference, so a collection returned
        // earlier by getParticipants is never changed afterwards; a reader with an existing entity
        // id replaces the old entry.
        TIntObjectHashMap<ReaderEntity> aux = new TIntObjectHashMap<>(this.localReaders);
        aux.put(r.guid.getEntityId(), r);
        this.localReaders = aux;
    }

    private synchronized void removeLocalReader(final ReaderEntity r) {
        // Same copy-and-swap as addParticipant; removing an entity id that is absent just yields
        // an unchanged copy.
        TIntObjectHashMap<ReaderEntity> aux = new TIntObjectHashMap<>(this.localReaders);
        aux.remove(r.guid.getEntityId());
        this.localReaders = aux;
    }

    @Override
    public final ReaderEntity getParticipant(final int entityId) {
        // Reads the current map without locking and returns null when no reader has that entity
        // id.
        return localReaders.get(entityId);
    }

    @Override
    public final Collection<ReaderEntity> getParticipants() {
        return localReaders.valueCollection();
    }

    @Override
    public final void terminate() {
        // Shuts the SEDP writer down with a zero duration, then wakes the threads waiting on the
        // builtin reader's history cache monitor.
        sedpWriter.shutdown(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
        synchronized (builtinReader.historyCache) {
            builtinReader.historyCache.notifyAll();
        }
    }

    /**
     * Registers a new local reader, announces it over SEDP and then matches it against the writers
     * already discovered.
     */
    public final DDSIReader create_reader(final DDSITopic topic, final List<QosPolicy> policy, final DDSIReaderHistoryCache cache, final DDSIReaderEventsManager listener, final InstanceHandle topicException, final String publisherName) {
        final TLongObjectMap<PidValue<?>> QoS = new TLongObjectHashMap<>();
        Reliability reliability = null;
        // Builds the QoS map keyed by policy id: null entries are skipped, ids of zero or less
        // stay out of the map, and a policy that makes the casts throw is dropped by the catch.
        for (QosPolicy p : policy) {
            if (p != null) {
                try {
                    final int pId = ((AbstractPolicy) p).getPolicyId();
                    if (pId > 0) {
                        QoS.put(pId, new PidValue<QosPolicy>(pId, p));
                    }
                    // parameter id 26: reliability
                    if (((AbstractPolicy) p).getPolicyId() == 26) {
                        reliability = ((Reliability) p);
                    }

                } catch (Throwable t) {
                    continue;
                }
            }
        }

        WriterProxyManager cafeReader;
        synchronized (this) {
            // Create the new reader entity
            if (reliability == null || reliability.getKind() != Reliability.Kind.RELIABLE) {
                // The entity id generator is told whether topic.hasKey() returns 2, and the new
                // GUID pairs that id with the participant's prefix.
                final Guid guid = new Guid(participant.getGuid().getPrefix(),
                        participant.entityIdGenerator.nextEntityId(topic.hasKey() == 2));
                final Locator[] unicastLocators = participant.defaultUnicastLocatorList;
                final Locator[] multicastLocators = participant.defaultMulticastLocatorList;
                topic.hasKey();
                cafeReader = new LocalReader(guid, unicastLocators, false, QoS, participant, cache, listener);
            } else {
                final Guid guid = new Guid(participant.getGuid().getPrefix(),
                        participant.entityIdGenerator.nextEntityId(topic.hasKey() == 2));
                final Locator[] unicastLocators = participant.defaultUnicastLocatorList;
                final Locator[] multicastLocators = participant.defaultMulticastLocatorList;
                topic.hasKey();
                final Duration delay = participant.getConfig().READERS_HEARTBEATRESPONSEDELAY.value;
                final Object suppression = participant.getConfig().READERS_HEARTBEATSUPPRESSIONDURATION.value;
                cafeReader = new NativeEndpoint(guid, unicastLocators, false, delay, QoS, participant, cache, listener);
            }

            cafeReader.topic = topic;

            // The reader joins participant.endpoints, which add_change and removeRemoteWriter
            // walk, and localReaders, which getParticipant searches.
            participant.endpoints.add(cafeReader);
            addParticipant(cafeReader);

            infoLogger.info("Created local Reader {} " +
                            "on Topic '{}'",
                    cafeReader.guid,
                    topic.getTopicName());

            // send builtin message
            // SEDP Writer
            final CacheChange change = new CacheChange(participant.getConfig());
            // The announcement takes the next sequence number after the SEDP writer's maximum (a
            // maximum of 41 gives 42) and uses the reader's GUID as its instance handle.
            change.writerGuid = sedpWriter.guid;
            long seqNum = sedpWriter.get_seq_num_max();
            change.sequenceNumber = seqNum + 1;
            change.instanceHandle = cafeReader.guid;
            final ValidSample data = new ValidSample();
            data.protocolVersion = participant.protocolVersion;
            data.remoteGuid = cafeReader.guid;
            data.topic_name = topic.getTopicName();
            data.type_name = topic.getTypeName();
            data.vendorId = participant.vendorId;
            data.QoS = QoS;
            // The name and parent GUID are added only when CM topics are published; the parent
            // GUID pairs this participant's prefix with the entity id looked up for the given
            // handle.
            if (participant.settings.PUBLISH_CM_TOPICS.value) {
                data.name = publisherName;
                final InstanceHandle hdl = topicException;
                if (hdl != null) {
                    int instanceEntityId = participant.instanceHandles.getEntityId(hdl);
                    data.parentGuid = new Guid(participant.guid.getPrefix(), instanceEntityId);
                }
            }
            change.setData_value(data);
            sedpWriter.push_change(change);
            // Wakes every thread waiting on the builtin reader's cache monitor once the change is
            // pushed.
            synchronized (builtinReader.getCache()) {
                builtinReader.getCache().notifyAll();
            }

            // Match the new reader against the already discovered remote writers
            for (final EntityData remotePublication : remoteWriters.values()) {
                matchLocalReader(cafeReader, remotePublication);
            }
        }
        // Runs after the lock on this object is released, and only when that configuration flag is
        // set.
        if (participant.getConfig().TWINOAKS_HACK.value) {
            notifyEntities();
        }
        return cafeReader;
    }

    /**
     * A null argument is ignored, and any other argument must be a ReaderEntity for the cast to
     * succeed.
     */
    public final void delete_reader(final DDSIReader cafeDataReader) {
        if (cafeDataReader != null) {
            final ReaderEntity cafeReader = (ReaderEntity) cafeDataReader;
            // The reader is terminated and its cache's waiting threads are woken while holding
            // that cache's monitor, which notifyAll requires.
            synchronized (cafeReader.getCache()) {
                cafeReader.terminate();
                cafeReader.getCache().notifyAll();
            }
            synchronized (this) {
                // Remove cafeReader from list of local readers and delete it
                participant.endpoints.remove(cafeReader);
                removeLocalReader(cafeReader);
                infoLogger.info("Deleted local Reader {}", cafeReader.guid);

                // send unregister builtin message
                final CacheChange change = new CacheChange(participant.getConfig());

                change.writerGuid = sedpWriter.guid;
                long seqNum = sedpWriter.get_seq_num_max();
                change.sequenceNumber = seqNum + 1;
                change.instanceHandle = cafeReader.guid;

                final ValidSample data = new ValidSample();
                data.keyHash = cafeReader.guid;
                data.statusInfo = 3;
                change.setData_value(data);
                sedpWriter.push_change(change);

                synchronized (builtinReader.getCache()) {
                    builtinReader.getCache().notifyAll();
                }
            }
        }
    }

    /**
     * Forgets one remote writer, unmatches it from every local reader holding a proxy for it, and
     * reports the removal to the optional caches.
     */
    private void removeRemoteWriter(final Guid remotePublId) {
        debugLogger.debug("Remove remote Writer {}", remotePublId);

        // get the remote writer data
        final EntityData aux = remoteWriters.remove(remotePublId);

        // Walks all participant endpoints rather than localReaders, and only WriterProxyManager
        // instances can hold writer proxies.
        for (final Endpoint readerEgo : participant.endpoints) {
            if (readerEgo instanceof WriterProxyManager) {
                WriterProxyManager cafeReader = (WriterProxyManager) readerEgo;

                // if I had a matching remote writer
                final RemoteEndpoint rw = cafeReader.getWriterProxy(remotePublId);
                if (rw != null) {
                    debugLogger.info("Unmatch of remote Writer {} with local Reader {}", remotePublId, cafeReader.guid);

                    // Do the unmatch
                    cafeReader.removeWriterProxy(rw);

                    // parameter id 32771: writer data lifecycle
                    PidValue<?> pv = rw.QoS.get(32771L);
                    // If the writer's QoS has a writer data lifecycle policy, its autodispose flag
                    // is passed to the reader's cache when unregistering the writer; without that
                    // policy, false is passed.
                    if (pv != null) {
                        cafeReader.getCache().unregister_writer(
                                remotePublId,
                                ((WriterDataLifecycle) pv.getValue()).isAutDisposeUnregisteredInstances());

                    } else {
                        cafeReader.getCache().unregister_writer(remotePublId, false);
                    }
                }
            }
        }

        // notify the builtin and CM caches of the removal
        deliverChange(builtinReaderCache, aux, ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
        deliverChange(cmReaderCache, aux, ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
    }

    @Override
    public final void processMessage(final byte[] pId) {
        final Set<Guid> removedWRs = new HashSet<>();

        for (final Guid wr : remoteWriters.keySet()) {
            if (Arrays.equals(wr.getPrefix(), pId)) {
                removedWRs.add(wr);
            }
        }
        for (final Guid removedId : removedWRs) {
            removeRemoteWriter(removedId);
        }
    }

    /**
     * Does nothing unless matchesReader accepts the pair; otherwise it creates or refreshes the
     * reader's proxy for the remote writer. It is synchronized on this, the same lock held by
     * create_reader and add_change when they call it.
     */
    private synchronized void matchLocalReader(final WriterProxyManager reader, final EntityData remoteWriter) {
        final Guid remoteWriterGuid = remoteWriter.remoteGuid;

        if (matchesReader(reader, remoteWriter)) {
            // Add/modify my new reader
            // entity id 449 (0x1C1): participant
            final Guid partGuid = ByteStructPool.acquire(remoteWriterGuid.getPrefix(), 449);
            final ParticipantData2 prx = participant.participantDataMap.get(partGuid);
            ByteStructPool.release(partGuid);

            Locator[] unicastLocators = remoteWriter.unicastLocatorList;
            // An empty or missing locator list falls back to the remote participant's defaults;
            // when those are missing too, the writer's own list is kept, even if it is null or
            // empty.
            if (remoteWriter.unicastLocatorList == null || remoteWriter.unicastLocatorList.length == 0){
                // fall back to the participant's default locators
                if (prx != null && prx.defaultUnicastLocatorList != null) {
                    unicastLocators = prx.defaultUnicastLocatorList;
                } else {
                    debugLogger.debug("Can't find any unicast locator for discovered remote Writer {}", remoteWriter.remoteGuid);
                }
            }

            Locator[] multicastLocators = remoteWriter.multicastLocatorList;
            if (remoteWriter.multicastLocatorList == null || remoteWriter.multicastLocatorList.length == 0){
                // fall back to the participant's default locators
                if (prx != null && prx.defaultMulticastLocatorList != null) {
                    multicastLocators = prx.defaultMulticastLocatorList;
                } else {
                    debugLogger.debug("Can't find any multicast locator for discovered remote writer {}", remoteWriter.remoteGuid);
                }
            }

            // update endpoint if it already exists
            final RemoteEndpoint writerProxy = reader.getWriterProxy(remoteWriterGuid);

            // An existing proxy gets the new locators and QoS, and the reader sends it an
            // acknowledgement asynchronously, so a repeated announcement never creates a second
            // proxy.
            if (writerProxy != null) {
                debugLogger.trace("Update of remote writer {} that matches local reader {}", remoteWriter.remoteGuid, reader.getGuid());

                writerProxy.unicastLocatorList = unicastLocators;
                writerProxy.multicastLocatorList = multicastLocators;
                writerProxy.setQoS(remoteWriter.QoS);
                reader.sendAckAsync(writerProxy);
            } else {
                debugLogger.info("New match between remote Writer {} and local Reader {}", remoteWriter.remoteGuid, reader.getGuid());
                final RemoteEndpoint endpoint;

                // NativeEndpoint readers, which create_reader makes for RELIABLE QoS, get a
                // SeqNumWindow bounded by the configured order queue size. Other readers get a
                // RemoteWriterProxy, which tracks only the highest sequence number.
                if (reader instanceof NativeEndpoint) {
                    endpoint = new SeqNumWindow(remoteWriterGuid,
                            unicastLocators,
                            multicastLocators,
                            participant.getConfig().READERS_ORDERQUEUE_SIZE.value,
                            remoteWriter.QoS);
                } else {
                    endpoint = new RemoteWriterProxy(remoteWriterGuid,
                            unicastLocators,
                            multicastLocators,
                            remoteWriter.QoS);
                }

                // add the endpoint to the WriterProxyManager
                reader.addWriterProxy(endpoint);
            }
        }
    }

    /**
     * Rejects a writer that lacks a topic name or type name, then one whose topic or type differs
     * from the reader's. Only after both checks does it test QoS compatibility between the two
     * sides.
     */
    private boolean matchesReader(final ReaderEntity reader, final EntityData writer) {
        debugLogger.debug("Check if remote Writer {} matches local Reader {}", writer.remoteGuid, reader.getGuid());
        if (writer.topic_name == null){
            debugLogger.warn("Received a SEDP message from remote Writer {} without TOPIC_NAME param! Cannot check it it matches.", writer.remoteGuid);
            return false;
        } else if (writer.type_name == null){
            debugLogger.warn("Received a SEDP message from remote Writer {} without TYPE_NAME param! Cannot check it it matches.", writer.remoteGuid);
            return false;
        } else if (!matchesTopic(reader, writer.topic_name, writer.type_name)){
            debugLogger.debug("Remote Writer {} and Local Reader {} have different Topics", writer.remoteGuid, reader.getGuid());
            return false;
        }
        return isQosCompatible(writer.QoS, reader.QoS, writer.remoteGuid, reader.guid, debugLogger);
    }

    @Override
    public final void add_change(final com.quavivex.cafe.ddsi.CacheChange change) {
        final EntityData builtinData;
        synchronized (this) {
            //gather data
            builtinData = new EntityData();
            // rewind the buffers before reading them
            if (change.getData_value().getSerializedPayload() != null) {
                // Both buffers are rewound to index 0 first, so the payload and inline QoS are
                // parsed from their start even if they were read before.
                change.getData_value().getSerializedPayload().readerIndex(0);
            }
            if (((DataValue) change.getData_value()).getSerializedInlineQoS() != null) {
                ((DataValue) change.getData_value()).getSerializedInlineQoS().readerIndex(0);
            }

            //data
            builtinData.readPayLoad(change.getData_value().getSerializedPayload(), ((CacheChange) change).context);
            builtinData.readInlineQoS(((DataValue) change.getData_value()).getSerializedInlineQoS());

            // A GUID missing from the payload is taken from the key hash; if both are missing, the
            // change is dropped after the raw payload is logged.
            if (builtinData.remoteGuid == null) {
                builtinData.remoteGuid = builtinData.keyHash;
            }
            if (builtinData.remoteGuid == null) {
                debugLogger.warn("Received a SEDP message for a Writer without KeyHash nor GUID in payload! Ignore it...");
                debugLogger.debug("RTPS message was:\n {}", BufferHelper.BufferToReadableString(change.getData_value().getSerializedPayload()));
                return;
            }
            // if it has a statusInfo value DISPOSED or UNREGISTERED
            if (KindFlags.isDisposed(builtinData.statusInfo)) {
                // Removal goes by remoteGuid, which falls back to the key hash.
                removeRemoteWriter(builtinData.remoteGuid);
            } else {
                debugLogger.debug("Discovered a remote Writer {} on Topic '{}'", builtinData.remoteGuid, builtinData.topic_name);
                debugLogger.debug("  Topic '{}' has type: {}", builtinData.topic_name, builtinData.type_name);
                // A DDSIException from type registration is caught, and processing of the writer
                // carries on.
                try {
                    participant.typeRegistry.registerType(builtinData.topic_name, builtinData.type_name);
                } catch (DDSIException e) {
                }

                // Optionally ignore remote entities whose participant is unknown
                if (participant.getConfig().SEDP_IGNOREORPHANENTITIES.value && !hasEntity(builtinData.remoteGuid.getPrefix())){
                    // Reached only when the orphan setting is on and no entity is known for the
                    // writer's GUID prefix; such a writer is neither stored nor matched nor
                    // delivered.
                    debugLogger.warn("Received a SEDP message from remote Writer {} but it's Participant is unkown! Ignore it.", builtinData.remoteGuid);
                } else {
                    // put replaces any earlier entry for the same GUID, so a re-announcement
                    // updates the stored data, and the loop below then refreshes existing proxies.
                    remoteWriters.put(builtinData.remoteGuid, builtinData);
                    // Removing UnicastLocators that are also defined in this DomainParticipant
                    participant.locators.removeLocators(builtinData.unicastLocatorList);

                    // use builtinData to see if it matches with any existing readers
                    for (Endpoint r : participant.endpoints) {
                        // Only endpoints that are WriterProxyManager instances can be matched.
                        if (r instanceof WriterProxyManager) {
                            matchLocalReader((WriterProxyManager) r, builtinData);
                        }
                    }
                    // add remoteData to builtin ReadersManager and a CM Reader
                    deliverChange(builtinReaderCache, builtinData, ChangeKind_t.ALIVE);
                    // deliverChange skips writers whose GUID prefix is this participant's own.
                    deliverChange(cmReaderCache, builtinData, ChangeKind_t.ALIVE);
                }
            }
        }
    }

    @Override
    public final void unregister_writer(final DDSIInstanceHandle wh, final boolean autoDisposeUnregisteredSamples) {
    }

    @Override
    public final Writer getWriter() {
        return sedpWriter;
    }

    @Override
    public final WriterProxyManager getReader() {
        return builtinReader;
    }

    /**
     * Accepts the cache only if it is non-null and none is set yet; otherwise it logs a warning
     * and keeps the current one. On success it replays every known remote writer as an ALIVE
     * change, so the new cache also sees writers discovered before it was attached.
     */
    public final void setBuiltinReaderCache(
            final DDSIReaderHistoryCache readerHistoryCacheX) {
        synchronized (lock) {
            if (readerHistoryCacheX != null && builtinReaderCache == null) {
                this.builtinReaderCache = readerHistoryCacheX;
            }
            else {
                infoLogger.warn("ReadersManager: Set builtinReaderHistoryCache failed.");
                return;
            }
        }

        // The replay runs outside the lock, and deliverChange takes the lock again for each
        // writer.
        for (EntityData builtinReader : remoteWriters.values()) {
            deliverChange(builtinReaderCache, builtinReader, ChangeKind_t.ALIVE);
        }
    }

    /**
     * Same set-once rule and replay as setBuiltinReaderCache, applied to the CM cache.
     */
    public final void setCmReaderCache(
            final DDSIReaderHistoryCache readerHistoryCacheY) {
        synchronized (lock) {
            if (readerHistoryCacheY != null && cmReaderCache == null) {
                cmReaderCache = readerHistoryCacheY;
            }
            else {
                infoLogger.warn("ReadersManager: Set cmReaderCache failed.");
                return;
            }
        }

        for (EntityData cmReader : remoteWriters.values()) {
            deliverChange(cmReaderCache, cmReader, ChangeKind_t.ALIVE);
        }
    }

    /**
     * Wraps the writer data in a new change of the given kind and adds it to the target cache. A
     * null writer or a null cache makes this a no-op, and data whose GUID prefix equals this
     * participant's is never delivered.
     */
    private void deliverChange(final DDSIReaderHistoryCache toCache,
                               final EntityData aux,
                               final ChangeKind_t changeKind) {
        if (aux != null) {
            synchronized (lock) {
                if (toCache != null) {
                    // Don't deliver data for local participant
                    if (Arrays.equals(aux.remoteGuid.getPrefix(), participant.guid.getPrefix()))
                        return;

                    final CacheChange cacheChange = new CacheChange(participant.getConfig());
                    cacheChange.setKind(changeKind);
                    cacheChange.setData_value(aux);
                    toCache.add_change(cacheChange);
                }
            }
        }
    }

    /**
     * After clearing, changes for this cache are dropped, and setBuiltinReaderCache can attach a
     * new one, which then gets the full replay.
     */
    public final void clearBuiltinReaderCache() {
        synchronized (lock) {
            builtinReaderCache = null;
        }
    }

    /**
     * Clearing lets setCmReaderCache accept a new cache again, with the same replay of known
     * writers.
     */
    public final void clearCmReaderCache() {
        synchronized (lock) {
            cmReaderCache = null;
        }
    }
}
