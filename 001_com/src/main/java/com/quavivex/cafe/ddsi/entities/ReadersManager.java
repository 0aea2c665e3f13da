/*
 * Tracks this participant's local Readers and the remote Writers learned through SEDP discovery,
 * and keeps the two sides matched. The constructor builds the builtin discovery Reader and Writer.
 * create_reader and delete_reader announce a local Reader through the builtin Writer, and
 * create_reader also matches the new Reader against every known remote Writer. add_change parses
 * each received Writer announcement: an alive Writer is stored and matched against every Reader
 * listener, and a disposed one is removed through removeRemoteWriter. Discovery work serializes on
 * this object, localReaders is replaced by fresh copies on each change, and the two optional
 * notification caches are guarded by a separate lock.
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
import com.quavivex.cafe.ddsi.discovery.DiscoveryRegistry;
import com.quavivex.cafe.ddsi.entities.data.DataCopy;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.data.InlineQosData;
import com.quavivex.cafe.ddsi.entities.data.ValidData;
import com.quavivex.cafe.ddsi.entities.struct.ChangeKinds;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.mem.GuidPool;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.WriterDataLifecycle;
import org.slf4j.Logger;

/**
 * This class contains a Map of local Readers and a Map of discovered remote Writers
 * When a local Reader is created or deleted, the builtinWriter publishes the SEDP discovery data of that Reader.
 * When a new Writer is discovered or removed, it checks the topic against the existing Readers and adds or removes the Writer to/from the Reader proxies.
 */
public class ReadersManager extends QosMatcher implements DDSIReaderHistoryCache, DiscoveryRegistry {
    private static final Logger log = Loggers.entitiesLogger;
    private static final Logger matchLog = Loggers.discLogger;
    /**
     * Suffix appended to the topic name to build a default entity name when CM topics are
     * published and no name is given; for example, topic "Temp" yields "Temp_DataReader".
     */
    private static final String DEFAULT_ENTITY_NAME = "_DataReader";

    /**
     * Map of local Readers
     */
    protected TIntObjectMap<ReaderBase> localReaders = new TIntObjectHashMap<>();
    /**
     * Registered in localReaders by the constructor; its history cache is woken after every
     * discovery announcement and in terminate.
     */
    public ReaderWithHistory builtinReader; /* Note: Built-in Reader exchange messages with remote builtin Writers*/
    /**
     * Carries the discovery changes built in create_reader and delete_reader; each change takes
     * the sequence number one past this writer's current maximum.
     */
    public ReliableWriter builtinWriter;       /* Note: Built-in Writer exchange messages with remote builtin Readers*/
    /**
     * Map of discovered remote Writers
     */
    public Map<GUID_t, DataCopy> remoteWriters = new ConcurrentHashMap<>();

    /**
     * Constructor
     * Creates the builtin Reader and the builtin Writer for the SEDP discovery data
     */
    public ReadersManager(Participant participant) {
        super();
        // Stores the participant in the inherited state field, which later methods use for
        // configuration, the GUID prefix, the listeners list and durability.
        this.state = participant;
        final TLongObjectHashMap<TypedParameter<?>> emptyQoSList = new TLongObjectHashMap<>();

        final GUID_t readerGuid = new GUID_t(participant.getGuid().getGuidPrefix(), 967);
        final Duration readerHeartbeatDelay = participant.configuration.SEDP_READERS_HEARTBEATRESPONSEDELAY.value;
        final Object readerSuppression = participant.configuration.READERS_HEARTBEATSUPPRESSIONDURATION.value;
        // The builtin Reader gets this manager in the argument position that create_reader uses
        // for a Reader's history cache, with no events manager.
        builtinReader = new ReaderWithHistory(readerGuid, true, readerHeartbeatDelay, emptyQoSList, participant, this, null);
        // Written directly into the map because the manager is still being built; later changes go
        // through the copy-on-write addEntity.
        localReaders.put(builtinReader.guid.getEntityId(), builtinReader);

        final TLongObjectHashMap<TypedParameter<?>> writerQoS = new TLongObjectHashMap<TypedParameter<?>>();
        // Parameter id 29 is the id that create_reader treats as a Durability policy; here it
        // gives the builtin Writer transient-local durability.
        writerQoS.put(29L, new TypedParameter<>(29, new DurabilityPolicy().withTransientLocal()));

        final GUID_t writerGuid = new GUID_t(participant.getGuid().getGuidPrefix(), 1218);
        final Duration nackDelay = participant.configuration.SEDP_WRITERS_NACKRESPONSEDELAY.value;
        final Object nackSuppression = participant.configuration.SEDP_WRITERS_NACKSUPPRESSIONDURATION.value;
        // The builtin Writer is kept as whatever startThread returns, so its thread runs from
        // construction on.
        builtinWriter = new ReliableWriter(writerGuid, nackDelay, participant.configuration.SEDP_WRITERS_HEARTBEATPERIOD.value, writerQoS, participant, new HashKeyedWriterHistoryCache(), null).startThread();
    }

    /** Add or replace a reader in the local list */
    @Override
    public final synchronized void addEntity(ReaderBase reader) {
        TIntObjectHashMap<ReaderBase> newMap = new TIntObjectHashMap<>(localReaders);
        newMap.put(reader.guid.getEntityId(), reader);
        localReaders = newMap;
    }

    /**
     * Mirrors addEntity for removal; removing an id that is absent just swaps in an identical
     * copy.
     */
    private synchronized void removeLocalReader(ReaderBase reader) {
        TIntObjectHashMap<ReaderBase> newMap = new TIntObjectHashMap<>(localReaders);
        newMap.remove(reader.guid.getEntityId());
        localReaders = newMap;
    }

    @Override
    public final ReaderBase getEntity(int entityId) {
        // Takes no lock and reads the current map; it returns null when no Reader has that entity
        // id.
        return localReaders.get(entityId);
    }

    @Override
    public final Collection<ReaderBase> getEntities() {
        // The collection belongs to the map that is current at call time; later adds and removes
        // build new maps and don't alter it.
        return localReaders.valueCollection();
    }

    @Override
    public final void terminate() {
        // The builtin Writer's heartbeat period drops to zero, and then every thread waiting on
        // the builtin Reader's history cache is woken.
        builtinWriter.setHeartbeatPeriod(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
        synchronized (builtinReader.historyCache) {
            builtinReader.historyCache.notifyAll();
        }
    }

    /**
     * Builds a local Reader from the given policies, announces it through the builtin Writer, and
     * matches it with the known remote Writers. policies must be non-null because it is iterated.
     */
    public DDSIReader create_reader(DDSITopic topic, List<QosPolicy> policies, DDSIReaderHistoryCache readerCache, DDSIReaderEventsManager eventsManager, InstanceHandle key, String name) {
        final TLongObjectMap<TypedParameter<?>> qosList = new TLongObjectHashMap<>();
        Reliability reliability = null;
        Durability durability = null;

        final Iterator<QosPolicy> iter = policies.iterator();
        while (iter.hasNext()) {
            QosPolicy qos = iter.next();
            // Null entries in the policy list are skipped.
            if (qos != null) {
                try {
                    // A policy that is not a BaseQosPolicy fails this cast and is dropped by the
                    // catch below, so it reaches neither qosList nor the checks.
                    int id = ((BaseQosPolicy) qos).getParameterId();
                    // Only positive ids are stored, keyed by id, so a later policy with the same
                    // id replaces an earlier one. Ids 26 and 29 are also kept as Reliability and
                    // Durability for the choices below.
                    if (id > 0) {
                        qosList.put(id, new TypedParameter<QosPolicy>(id, qos));
                    }
                    if (((BaseQosPolicy) qos).getParameterId() == 26) {
                        reliability = (Reliability) qos;
                    }
                    if (((BaseQosPolicy) qos).getParameterId() == 29) {
                        durability = (Durability) qos;
                    }
                } catch (Throwable t) {
                }
            }
        }

        ReaderBase newReader;

        // Shares the monitor with add_change and matchWriter. A Writer discovered concurrently is
        // either already in remoteWriters for the loop at the end, or finds this Reader in
        // listeners when add_change runs afterwards.
        synchronized (this) {
            // A RELIABLE reliability policy selects ReaderWithHistory with the configured
            // heartbeat-response delay; any other kind, or no reliability policy, selects
            // ReliableReader.
            if ((reliability != null) && (reliability.getKind() == Reliability.Kind.RELIABLE)) {
                // The new GUID is the participant prefix plus the next entity id, which depends on
                // whether topic.hasKey() returns 2.
                GUID_t guid = new GUID_t(state.getGuid().getGuidPrefix(),
                        state.messageUtilities.nextEntityId((topic.hasKey() == 2) ? true : false));
                final Duration hbDelay  = (topic.hasKey() == 2 ? state.configuration.READERS_HEARTBEATRESPONSEDELAY.value: state.configuration.READERS_HEARTBEATRESPONSEDELAY.value);
                final Object hbSuppressionDuration = state.configuration.READERS_HEARTBEATSUPPRESSIONDURATION.value;

                newReader = new ReaderWithHistory(guid, false, hbDelay, qosList, state, readerCache, eventsManager);
            } else {
                GUID_t guid = new GUID_t(state.getGuid().getGuidPrefix(),
                        state.messageUtilities.nextEntityId((topic.hasKey() == 2) ? true : false));
                topic.hasKey();
                newReader = new ReliableReader(guid, qosList, state, readerCache, eventsManager);
            }

            // The topic is assigned before the Reader becomes visible in listeners and in the
            // local map.
            newReader.topic = topic;
            // Add reader to global reader list
            state.listeners.add(newReader);
            // Add reader to local reader list
            addEntity(newReader);
            log.info("Created local Reader {} on Topic '{}'", newReader.guid, topic.getTopicName());

            // Any non-null durability other than VOLATILE asks the remote durability service for
            // historical data; without a durability policy nothing is requested.
            if (durability != null && durability.getKind() != Durability.Kind.VOLATILE) {
                log.debug("getHistoricalData for Reader {} on Topic '{}'", newReader.guid, topic.getTopicName());
                // Lazy initialization of ClientDurability
                if (state.durability.started == false) {
                    // The durability client starts on the first such Reader and then sleeps for
                    // the configured tempo in milliseconds. The sleep happens inside the
                    // synchronized block, so add_change and other creations on this manager wait
                    // for it.
                    state.durability.initialize();
                    try {
                        Thread.sleep(state.configuration.DURABILITY_LAZY_START_TEMPO.value.getDuration(TimeUnit.MILLISECONDS));
                    } catch (InterruptedException e) {
                        // After an interruption the wait simply ends early, and the
                        // historical-data request below still runs.
                        log.warn("InterruptedException in lazy ClientDurability init tempo");
                    }
                }
                // Ask for Historical data from remote DurabilityService
                state.durability.requestHistoricalData(newReader.getGuid());
            }

            // Discovery announcement for the new Reader. The sequence number is one past the
            // builtin Writer's maximum (a maximum of 41 gives 42), and the instance handle is the
            // Reader GUID, the same key that delete_reader disposes.
            CacheChange cCacheChange = new CacheChange(state.configuration);
            cCacheChange.writerGuid = builtinWriter.guid;
            cCacheChange.sequenceNumber = builtinWriter.get_seq_num_max() + 1;
            cCacheChange.instanceHandle = newReader.guid;
            // The announcement carries the Reader's topic, type, vendor and protocol version, and
            // shares the same qosList object that the Reader was built with.
            ValidData discData = new ValidData();
            discData.protocolVersion = state.protocolVersion;
            discData.remoteGuid = newReader.guid;
            discData.topic_name = topic.getTopicName();
            discData.type_name = topic.getTypeName();
            discData.vendorId = state.vendorId;
            discData.QoS = qosList;

            // The entity name and parent GUID are filled in only when CM topics are published.
            if (state.configuration.PUBLISH_CM_TOPICS.value) {
                if ((name == null) || (name.isEmpty())) {
                    name = topic.getTopicName() + DEFAULT_ENTITY_NAME;
                }
                discData.name = name;

                // The parent GUID combines this participant's prefix with the entity key that
                // cmTopicsThree returns for the given handle.
                if (key != null) {
                    int parentEntityId = state.cmTopicsThree.getEntityKey(key);
                    discData.parentGuid = new GUID_t(state.guid.getGuidPrefix(), parentEntityId);
                }
            }
            cCacheChange.setData_value(discData);
            // Pushes the change, then wakes the threads waiting on the builtin Reader's cache.
            builtinWriter.push_change(cCacheChange);
            synchronized (builtinReader.getCache()) {
                builtinReader.getCache().notifyAll();
            }

            // Check if reader matches a known remote writer
            for (DataCopy writerCopy : remoteWriters.values()) {
                matchWriter(newReader, writerCopy);
            }
        } // End of Synchronized Block

        // When this configuration flag is set, updateAllCaches runs after the manager lock is
        // released.
        if (state.configuration.TWINOAKS_HACK.value) {
            updateAllCaches();
        }
        return newReader;
    }

    /**
     * A null argument is ignored; any other argument must be a ReaderBase or the cast throws.
     */
    public final void delete_reader(DDSIReader _reader) {
        if (_reader != null) {
            ReaderBase reader = (ReaderBase) _reader;

            // The Reader is terminated under its cache monitor, and the threads waiting on that
            // cache are woken before the Reader is unlisted.
            synchronized (reader.getCache()) {
                reader.terminate();
                reader.getCache().notifyAll();
            }

            synchronized (this) {
                // Remove reader from global reader list
                state.listeners.remove(reader);
                removeLocalReader(reader);
                log.info("Deleted local Reader {}", reader.guid);

                // The undiscovery change reuses the Reader GUID as its instance handle, matching
                // the announcement from create_reader, and takes the next builtin Writer sequence
                // number.
                CacheChange unDiscoverReader = new CacheChange(state.configuration);
                unDiscoverReader.writerGuid = builtinWriter.guid;
                unDiscoverReader.sequenceNumber = builtinWriter.get_seq_num_max() + 1;
                unDiscoverReader.instanceHandle = reader.guid;

                ValidData unDiscData = new ValidData();
                // Only the key hash and status are set; no topic or QoS is sent with the removal.
                unDiscData.keyHash = reader.guid;
                // Disposed and unregistered
                unDiscData.statusInfo = 3;

                unDiscoverReader.setData_value(unDiscData);
                builtinWriter.push_change(unDiscoverReader);

                synchronized (builtinReader.getCache()) {
                    builtinReader.getCache().notifyAll();
                }
            }
        }
    }

    /**
     * An unknown GUID is only traced and returns at once, so a repeated disposal of the same
     * Writer has no further effect.
     */
    private void removeRemoteWriter(GUID_t hashkey) {
        DataCopy writerInfo = remoteWriters.remove(hashkey);
        if (writerInfo == null) {
            log.trace("CAN'T Remove writer writer with GUID: {} (Receive a SEDP-dispose for a not discovered writer)", hashkey);
            return;
        } else {
            matchLog.debug("Remove remote Writer {}", hashkey);
        }

        // Only ReaderBase listeners that hold a proxy for this Writer are touched.
        for (Endpoint e : state.listeners) {
            if (e instanceof ReaderBase) {
                ReaderBase localReader = (ReaderBase) e;
                Writer writerToRemove = localReader.getWriterProxy(hashkey);
                if (writerToRemove != null) {
                    matchLog.info("Unmatch of remote Writer {} with local Reader {} on Topic {}", hashkey, localReader.guid, writerInfo.topic_name);

                    // The proxy is removed first, and then the Reader's cache unregisters the
                    // Writer's instances.
                    localReader.removeWriterProxy(writerToRemove);

                    // Parameter 32771 holds a WriterDataLifecycle, whose auto-dispose flag is
                    // passed on; without it, instances are unregistered without auto-dispose.
                    TypedParameter<?> temp = writerToRemove.QoS.get(32771L);
                    if (temp != null) {
                        WriterDataLifecycle data = (WriterDataLifecycle) temp.getValue();
                        localReader.getCache().unregister_writer(hashkey, data.isAutDisposeUnregisteredInstances());
                    } else {
                        localReader.getCache().unregister_writer(hashkey, false);
                    }
                }
            }
        }

        // Update the builtin and CM reader caches
        notifyCache(builtinReaderCache, writerInfo, ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
        // Both optional caches receive a NOT_ALIVE_DISPOSED_UNREGISTERED change; notifyCache
        // ignores a cache that is not set and any Writer of the local participant.
        notifyCache(cmReaderCache, writerInfo, ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);

        // Notify to Durability the remove Writer
        state.durability.unregisterWriter(hashkey);
    }

    @Override
    public final void handleMessage(byte[] prefix) {
        Set<GUID_t> suppressedGuids = new HashSet<>();

        // Collect all remote Writers with that GUID prefix, then remove them.
        for (GUID_t guid : remoteWriters.keySet()) {
            if (Arrays.equals(guid.getGuidPrefix(), prefix)) {
                suppressedGuids.add(guid);
            }
        }

        for (GUID_t guid : suppressedGuids) {
            removeRemoteWriter(guid);
        }
    }

    /**
     * Checks topic name, type name and QoS in that order and stops at the first failure. On a
     * match it adds a new proxy to the Reader, or refreshes the locators and QoS of an existing
     * proxy.
     */
    protected final synchronized void matchWriter(ReaderBase reader, DataCopy writerProxy) {
        boolean match = false;
        GUID_t remoteWriterGuid = writerProxy.remoteGuid;
        matchLog.debug("Check if remote Writer {} matches local Reader {}", remoteWriterGuid, reader.getGuid());
        // A Writer announcement without a topic or type name can't be checked, so it never
        // matches.
        if (writerProxy.topic_name == null) {
            matchLog.warn("Received a SEDP message from remote Writer {} without TOPIC_NAME param! Cannot check it it matches.",
                    writerProxy.remoteGuid);
            match = false;
        } else if (writerProxy.type_name == null) {
            matchLog.warn("Received a SEDP message from remote Writer {} without TYPE_NAME param! Cannot check it it matches.",
                    writerProxy.remoteGuid);
            match = false;
        } else if (!isMatching(reader, writerProxy.topic_name, writerProxy.type_name)) {
            matchLog.debug("Remote Writer {} and Local Reader {} have different Topics",
                    writerProxy.remoteGuid, reader.getGuid());
            match = false;
        } else {
            // Topic and type agree, so QoS compatibility alone decides the match.
            match = checkQosCompatibility(writerProxy.QoS, reader.QoS, writerProxy.remoteGuid, reader.guid, matchLog);
        }

        if (match) { // Match
            // Extract participant-level locator information from the discovered participant of the remote writer
            GUID_t participantExtended = GuidPool.acquire(remoteWriterGuid.getGuidPrefix(), 449);
            DiscoveredParticipantData remoteParticipant = state.discoveredParticipants.get(participantExtended);
            GuidPool.release(participantExtended);

            // Prefers the Writer's own unicast list; a null or empty list falls back to the
            // participant default. If neither exists, the Writer's null or empty list is kept.
            Locator[] unicastLocators = writerProxy.unicastLocatorList;
            if ((writerProxy.unicastLocatorList == null) || (writerProxy.unicastLocatorList.length == 0)) {
                if ((remoteParticipant != null) && (remoteParticipant.defaultUnicastLocatorList != null)) {
                    unicastLocators = remoteParticipant.defaultUnicastLocatorList;
                } else {
                    matchLog.debug("Can't find any unicast locator for discovered remote Writer {}", writerProxy.remoteGuid);
                }
            }

            // Same fallback for multicast; add_change clears this list when the participant is
            // enabled, so then the participant default is used if there is one.
            Locator[] multicastLocators = writerProxy.multicastLocatorList;
            if ((writerProxy.multicastLocatorList == null) || (writerProxy.multicastLocatorList.length == 0)) {
                if ((remoteParticipant != null) && (remoteParticipant.defaultMulticastLocatorList != null)) {
                    multicastLocators = remoteParticipant.defaultMulticastLocatorList;
                } else {
                    matchLog.debug("Can't find any multicast locator for discovered remote writer {}", writerProxy.remoteGuid);
                }
            }

            // A ReaderWithHistory gets a WriterProxy configured with the order-queue size and
            // loss-detector settings; any other Reader gets a RemoteWriterProxy.
            Writer writer = reader.getWriterProxy(remoteWriterGuid);
            if (writer == null) {
                matchLog.info("New match between remote Writer {} and local Reader {} on Topic {}", writerProxy.remoteGuid, reader.getGuid(), writerProxy.topic_name);
                if (reader instanceof ReaderWithHistory) {
                    writer = new WriterProxy(remoteWriterGuid, unicastLocators, multicastLocators,
                            state.configuration.READERS_ORDERQUEUE_SIZE.value, writerProxy.QoS,
                            state.configuration.LOSS_DETECTOR.value,
                            state.configuration.LOSS_DETECTOR_FLOOR.value);
                } else {
                    writer = new RemoteWriterProxy(remoteWriterGuid, unicastLocators, multicastLocators, writerProxy.QoS);
                }
                reader.addWriterProxy(writer);
            } else {
                matchLog.trace("Update of remote writer {} that matches local reader {}", writerProxy.remoteGuid, reader.getGuid());
                writer.unicastLocatorList = unicastLocators;
                writer.multicastLocatorList = multicastLocators;
                writer.QoS = writerProxy.QoS;
                // Only a refreshed proxy restarts the ACKNACK exchange here; a new proxy is handed
                // to addWriterProxy instead.
                reader.startAckNack(writer);
            }
        }
    }

    /**
     * Applies the same topic, type and QoS checks as matchWriter, but only returns the verdict and
     * changes no proxy.
     */
    private boolean matches(ReaderBase reader, DataCopy writerProxy) {
        // Check if a Writer and a Reader match
        boolean match = false;
        matchLog.debug("Check if remote Writer {} matches local Reader {}", writerProxy.remoteGuid, reader.getGuid());
        if (writerProxy.topic_name == null) {
            matchLog.warn("Received a SEDP message from remote Writer {} without TOPIC_NAME param! Cannot check it it matches.",
                    writerProxy.remoteGuid);
            return false;
        } else if (writerProxy.type_name == null) {
            matchLog.warn("Received a SEDP message from remote Writer {} without TYPE_NAME param! Cannot check it it matches.",
                    writerProxy.remoteGuid);
            return false;
        } else if (!isMatching(reader, writerProxy.topic_name, writerProxy.type_name)) {
            matchLog.debug("Remote Writer {} and Local Reader {} have different Topics",
                    writerProxy.remoteGuid, reader.getGuid());
            return false;
        } else {
            match = checkQosCompatibility(writerProxy.QoS, reader.QoS, writerProxy.remoteGuid, reader.guid, matchLog);
        }
        return match;
    }

    /**
     * This method is called by the builtin Reader for each received SEDP publication.
     * It examines the message received, obtaining the publication data from the remote Writer.
     * If the Writer is alive, it will be added to the list of discovered remote Writers and
     * will be matched with the list of local Readers.
     *
     * Else, if the Writer was disposed or unregistered, it will be removed from the list of discovered remote Writers
     * and from the proxy list of each local Reader.
     */
    @Override
    public void add_change(com.quavivex.cafe.ddsi.CacheChange cacheChange) {
        // The whole announcement is handled under the manager lock shared with create_reader and
        // matchWriter.
        synchronized (this) {
            DataCopy writerData = new DataCopy();

            // Both buffers are rewound to index 0 so that parsing starts at the beginning even if
            // they were read before.
            if (cacheChange.getData_value().getSerializedPayload() != null) {
                cacheChange.getData_value().getSerializedPayload().readerIndex(0);
            }
            // The data value must be an InlineQosData, otherwise these casts throw.
            if (((InlineQosData) cacheChange.getData_value()).getSerializedInlineQoS() != null) {
                ((InlineQosData) cacheChange.getData_value()).getSerializedInlineQoS().readerIndex(0);
            }

            writerData.readPayLoad(cacheChange.getData_value().getSerializedPayload(), ((CacheChange) cacheChange).context);
            writerData.readInlineQoS(((InlineQosData) cacheChange.getData_value()).getSerializedInlineQoS());

            // For an enabled participant the announced multicast list is discarded, so matchWriter
            // falls back to the participant's default multicast locators.
            if (state.isEnabled()) {
                writerData.multicastLocatorList = null;
            }

            // Keep the principal name of the remote peer
            String writerPartCertName = cacheChange.getPeerPrincipalName();
            // The remote peer's principal name is stored with the Writer's data.
            writerData.partCertName = writerPartCertName;

            // Without a GUID in the payload the key hash serves as the GUID; with neither, the
            // announcement is logged and dropped.
            if (writerData.remoteGuid == null) {
                writerData.remoteGuid = writerData.keyHash;
            }
            if (writerData.remoteGuid == null) {
                matchLog.warn("Received a SEDP message for a Writer without KeyHash nor GUID in payload! Ignore it...");
                matchLog.debug("RTPS message was:\n {}", BufferHelper.BufferToReadableString(cacheChange.getData_value().getSerializedPayload()));
                return;
            }

            // A status marking the Writer disposed or unregistered takes the removal branch; any
            // other status counts as a live announcement.
            if (!ChangeKinds.isDisposedOrUnregistered(writerData.statusInfo)) { //Remote Writer Discovered
                matchLog.debug("Discovered a remote Writer {} on Topic '{}'", writerData.remoteGuid, writerData.topic_name);
                matchLog.debug("  Topic '{}' has type: {}", writerData.topic_name, writerData.type_name);
                try {
                    // The topic is registered before the orphan check below, so it is recorded
                    // even for a Writer that is then ignored.
                    state.topManager.registerTopic(writerData.topic_name, writerData.type_name);
                } catch (DDSIException _ignored) {
                }

                // When configured, a Writer whose participant prefix isn't known is dropped before
                // it is stored or matched.
                if (state.configuration.SEDP_IGNOREORPHANENTITIES.value) {
                    // Ignore the entity if its Participant is not known
                    if (!containsGuid(writerData.remoteGuid.getGuidPrefix())) {
                        matchLog.warn("Received a SEDP message from remote Writer {} but it's Participant is unkown! Ignore it.",
                                writerData.remoteGuid);
                        return;
                    }
                }

                // Store the remote Writer data into HashMap
                remoteWriters.put(writerData.remoteGuid, writerData);

                // Writers on the two durability-service topics are stored and matched but not
                // registered with durability.
                if (!"d_historicalDataRequest".equals(writerData.topic_name) && !"d_historicalData".equals(writerData.topic_name)) {
                    state.durability.registerWriter(writerData.remoteGuid);
                }
                // Add resolved locators from endpoint to transport channel list
                state.transportChannel.addLocators(writerData.unicastLocatorList);

                // Match the remote Writer with all the existing local readers
                for (Endpoint e : state.listeners) {
                    // Every ReaderBase listener is tried, including the builtin Reader if it is
                    // listed there.
                    if (e instanceof ReaderBase) {
                        matchWriter((ReaderBase) e, writerData);
                    }
                }

                // The two optional caches see the Writer as ALIVE after matching; a repeated
                // announcement notifies them again.
                notifyCache(builtinReaderCache, writerData, ChangeKind_t.ALIVE);
                notifyCache(cmReaderCache, writerData, ChangeKind_t.ALIVE);

            } else { // Remote Writer removed
                // Removal is looked up by key hash, or by the GUID resolved above when there is no key hash.
                removeRemoteWriter(writerData.keyHash != null ? writerData.keyHash : writerData.remoteGuid);
            } // End of else
        } // End of Synchronized Block
    }


    @Override
    public void unregister_writer(DDSIInstanceHandle publicationHandle, boolean autoDispose) {
        // Nothing to do here
    }

    @Override
    public final WriterBase getLocalParticipant() {
        // Returns the builtin discovery Writer.
        return builtinWriter;
    }

    @Override
    public final ReaderBase getLocalEntity() {
        // Returns the builtin discovery Reader.
        return builtinReader;
    }

    /**
     * Optional consumers of discovery changes, null until set; both are read and written only
     * under lock.
     */
    private DDSIReaderHistoryCache builtinReaderCache = null;
    private DDSIReaderHistoryCache cmReaderCache = null;
    /**
     * Separate from the manager monitor. add_change takes this lock while holding the monitor, and
     * no method here takes the monitor while holding this lock.
     */
    private final Object lock = new Object();

    /**
     * The cache can be set once: a null argument, or a cache that is already set, only logs a
     * warning. A successful set replays ALIVE for every Writer already known.
     */
    public final void setBuiltinReaderCache(DDSIReaderHistoryCache cache) {
        synchronized (lock) {
            if (cache == null || builtinReaderCache != null) {
                log.warn("ReadersManager: Set builtinReaderHistoryCache failed.");
                return;
            }
            builtinReaderCache = cache;
        }

        // The replay runs outside the lock and reads the field for each Writer; if the cache is
        // cleared meanwhile, notifyCache gets null and does nothing.
        for (DataCopy data : remoteWriters.values()) {
            notifyCache(builtinReaderCache, data, ChangeKind_t.ALIVE);
        }
    }

    public final void setCmReaderCache(DDSIReaderHistoryCache cache) {
        synchronized (lock) {
            if (cache == null || cmReaderCache != null) {
                log.warn("ReadersManager: Set cmReaderCache failed.");
                return;
            }
            cmReaderCache = cache;
        }

        for (DataCopy data : remoteWriters.values()) {
            notifyCache(cmReaderCache, data, ChangeKind_t.ALIVE);
        }
    }

    /**
     * Each call wraps the shared DataCopy in a new CacheChange of the given kind. Null data, a
     * cache that is not set, or a Writer with this participant's own prefix produce nothing.
     */
    private void notifyCache(DDSIReaderHistoryCache cache, DataCopy data, ChangeKind_t kind) {
        if (data == null) {
            return;
        }
        synchronized (lock) {
            if (cache != null) {
                if (Arrays.equals(data.remoteGuid.getGuidPrefix(), state.guid.getGuidPrefix())) {
                    return;
                }
                CacheChange cacheChange = new CacheChange(state.configuration);
                cacheChange.setKind(kind);
                cacheChange.setData_value(data);
                cache.add_change(cacheChange);
            }
        }
    }

    /**
     * Clearing lets setBuiltinReaderCache succeed again, since it refuses only while a cache is
     * set.
     */
    public final void clearBuiltinReaderCache() {
        synchronized (lock) {
            builtinReaderCache = null;
        }
    }

    public final void clearCmReaderCache() {
        synchronized (lock) {
            cmReaderCache = null;
        }
    }

}
