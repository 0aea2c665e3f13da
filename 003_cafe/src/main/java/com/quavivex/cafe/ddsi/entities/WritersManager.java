/*
 * Tracks this participant's local data writers and the remote readers learned through discovery,
 * and pairs them. The constructor builds a native endpoint and a started builtin writer.
 * create_writer and delete_writer push announcements of local writers through that builtin writer,
 * and create_writer also matches the new writer against every known remote reader. Remote reader
 * samples arrive through add_change, where they are parsed, stored in remoteReaders, matched
 * against every local Writer, and mirrored as ALIVE or disposed changes into up to two optional
 * reader caches attached later. The instance monitor serializes writer and reader updates, while a
 * separate lock guards only the two optional cache references.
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
import com.quavivex.cafe.ddsi.discovery.DiscoveryService;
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
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.slf4j.Logger;

/** Handles the list and the participation of writers */
public final class WritersManager extends EndpointMatcher implements DDSIReaderHistoryCache, DiscoveryService {

    /**
     * Local writer lifecycle messages go to the writers logger, and matching and discovery traffic
     * go to the discovery logger.
     */
    private static final Logger log           = LoggerHolder.WRITERS_LOGGER;
    private static final Logger discoveryLog  = LoggerHolder.DISCOVERY_LOGGER;

    /** Local Writers by entity key */
    protected TIntObjectMap<AbstractWriter>                writersByKey        = new TIntObjectHashMap<AbstractWriter>();

    public final BuiltinWriter                             builtinWriter;
    public final NativeEndpoint                            nativeEndpoint;

    /** Discovered remote Readers by GUID */
    public Map<Guid, ValidSample>                          remoteReaders       = new ConcurrentHashMap<Guid, ValidSample>();

    /**
     * Both optional caches start unset; the setters below accept a cache only while its field is
     * null, and addChangeToCache skips a null cache.
     */
    private DDSIReaderHistoryCache                         builtinReaderCache  = null;
    private DDSIReaderHistoryCache                         cmReaderCache       = null;
    /**
     * Guards only builtinReaderCache and cmReaderCache, apart from the instance monitor, so the
     * cache setters and clearers never take the instance monitor.
     */
    private final Object                                   lock                = new Object();

    /** Initialize the Writers manager with a builtin Writer.<br>
     * The Builtin Writer will be owned by this Writers manager and is
     * available in {@link #getWriter()} method. */
    public WritersManager(final DdsiParticipantImpl pp) {
        this.participant = pp;

        // The native endpoint uses this participant's GUID prefix with a fixed entity key, the
        // default unicast locators, the SEDP reader heartbeat response delay and an initially
        // empty parameter map.
        TLongObjectMap<PidValue<?>> builtinWriterParams = new TLongObjectHashMap<PidValue<?>>();
        Guid nativeEndpointGuid = new Guid(pp.getGuid().getPrefix(), 1223);
        Locator[] unicast = pp.defaultUnicastLocatorList;
        final Locator[] multicast = pp.defaultMulticastLocatorList;
        final Duration hb_resp_delay = pp.getConfiguration().SEDP_READERS_HEARTBEATRESPONSEDELAY.value;
        final Object hb_supp_duration = pp.getConfiguration().READERS_HEARTBEATSUPPRESSIONDURATION.value;
        this.nativeEndpoint = new NativeEndpoint(nativeEndpointGuid, unicast, true, hb_resp_delay, builtinWriterParams, pp, this, null);
        
        // The builtin writer's topic parameters hold a transient-local durability policy stored
        // under parameter id 29, and the writer gets its own fresh key-hash history cache.
        TLongObjectMap<PidValue<?>> topicParams = new TLongObjectHashMap<PidValue<?>>();
        topicParams.put(29L, new PidValue<DurabilityPolicy>(29, new DurabilityPolicy().withTransientLocal()));
        final KeyHashHistoryCache writerHistoryCache = new KeyHashHistoryCache();
        
        Guid builtinWriterGuid = new Guid(pp.getGuid().getPrefix(), 962);
        unicast = pp.defaultUnicastLocatorList;
        final Locator[] multicast1 = pp.defaultMulticastLocatorList;
        final Duration nackDelays = pp.getConfiguration().SEDP_WRITERS_NACKRESPONSEDELAY.value;
        final Object nackSuppression = pp.getConfiguration().SEDP_WRITERS_NACKSUPPRESSIONDURATION.value;
        // The builtin writer takes the SEDP writer NACK response delay and heartbeat period from
        // the configuration, and it is started here, before any announcement is pushed to it.
        this.builtinWriter = new BuiltinWriter(builtinWriterGuid, unicast, nackDelays, pp.getConfiguration().SEDP_WRITERS_HEARTBEATPERIOD.value, topicParams, pp, writerHistoryCache, null).start();

        // Registering the builtin writer makes it reachable through getParticipant and puts it in
        // the shutdown loop of terminate.
        addParticipant(builtinWriter);
    }

    @Override
    public final synchronized void addParticipant(final AbstractWriter w) {
        // Copy-on-write: each update copies the current map, changes the copy and then swaps the
        // field, so the unsynchronized getParticipant and terminate only ever read a map that is
        // no longer modified. Adding a writer whose entity key is already present replaces the
        // earlier writer.
        TIntObjectHashMap<AbstractWriter> writers = new TIntObjectHashMap<AbstractWriter>(writersByKey);
        writers.put(w.guid.getEntityKey(), w);
        writersByKey = writers;
    }

    /**
     * Uses the same copy-and-swap as addParticipant; removing a key that is absent just installs
     * an identical copy.
     */
    private synchronized void removeWriter(final AbstractWriter w) {
        TIntObjectHashMap<AbstractWriter> writers = new TIntObjectHashMap<AbstractWriter>(writersByKey);
        writers.remove(w.guid.getEntityKey());
        writersByKey = writers;
    }

    /**
     * Lock-free lookup in whichever map the field currently holds; an unknown key yields null from
     * the Trove object map.
     */
    @Override
    public final AbstractWriter getParticipant(final int entityKey) {
        return writersByKey.get(entityKey);
    }

    @Override
    public final void terminate() {
        
        // The builtin writer is shut down with a zero duration first, and then threads waiting on
        // the native endpoint's monitor are woken.
        builtinWriter.shutdown(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
        synchronized(nativeEndpoint.monitor) {
            nativeEndpoint.monitor.notifyAll();
        }
        
        // This loop covers every registered writer, including the builtin writer added by the
        // constructor.
        for(AbstractWriter w : writersByKey.valueCollection()) {
            w.shutdown(new DurationImpl(0, 500L));
        }
    }



    /** Add the given QosPolicy values (skipping null ones and those without
     * a valid parameter id) to the given parameter map */
    public static void toParameterMap(final Collection<? extends QosPolicy> qosPolicies, final TLongObjectMap<PidValue<?>> parameterMap) {
        // Each non-null policy must be an AbstractPolicy, because it is cast to read its id. A
        // policy with id 0 or below is skipped, and a later policy with the same id overwrites an
        // earlier one. For example, the input null, policy A with id 26, policy B with id 26
        // leaves a single entry, B, under key 26.
        for (QosPolicy qosPolicy : qosPolicies) {
            if (qosPolicy == null) {
                continue;
            }
             
            int pid = ((AbstractPolicy)qosPolicy).getPolicyId();
            if (pid > 0) {
                parameterMap.put( pid, new PidValue(pid, qosPolicy) );
            }
        }
    }

    /**
     * Builds the parameter map from the QoS policies and picks the writer class from the
     * reliability policy. It then registers the writer with the participant and this manager, and
     * announces and matches it while holding the instance monitor, so add_change cannot slip a new
     * remote reader in between registration and matching.
     */
    public final DDSIWriter create_writer(   final DDSITopic                             topic,
                                        final Collection<QosPolicy>                  qosPolicies,
                                        final DDSIWriterHistoryCache                     history_cache,
                                        final DDSIWriterEventsManager         listener,
                                        final InstanceHandle            userValue,
                                        final String                    name                ) {

        TLongObjectMap<PidValue<?>> writerParams = new TLongObjectHashMap<PidValue<?>>();
        toParameterMap(qosPolicies, writerParams);

        // The entry under parameter id 26 is read as the Reliability policy; when it is absent,
        // reliability stays null and the writer is built as unreliable.
        final PidValue<?> reliability_pid = writerParams.get(26L);
        final Reliability reliability = reliability_pid != null ? (Reliability) reliability_pid.getValue() : null;
        Writer w;

        synchronized(this) {
            // Only an explicit RELIABLE kind yields a BuiltinWriter, which uses the writer NACK
            // response delay and heartbeat period; any other kind, or no policy at all, yields an
            // UnreliableLocalWriter. Both branches take a fresh entity key from the participant's
            // generator under this participant's GUID prefix.
            if (reliability != null && reliability.getKind() == Reliability.Kind.RELIABLE) {
                Guid        myWriterGuid = new Guid(participant.getGuid().getPrefix(), participant.entityKeyGenerator.nextWriterKey(topic.hasKey() == 2));
                Locator[]   unicast      = participant.defaultUnicastLocatorList;
                final Locator[]   multicast    = participant.defaultMulticastLocatorList;
                final int   shk            = topic.hasKey();
                final Duration nack_resp_delay = participant.getConfiguration().WRITERS_NACKRESPONSEDELAY.value;
                final Object nack_supp_duration = participant.getConfiguration().WRITERS_NACKSUPPRESSIONDURATION.value;
                w = new BuiltinWriter(myWriterGuid, unicast, nack_resp_delay, participant.getConfiguration().WRITERS_HEARTBEATPERIOD.value, writerParams, participant, history_cache, listener);
            } else {
                Guid        myWriterGuid = new Guid(participant.getGuid().getPrefix(), participant.entityKeyGenerator.nextWriterKey(topic.hasKey() == 2));
                Locator[]   unicast      = participant.defaultUnicastLocatorList;
                final Locator[]   multicast    = participant.defaultMulticastLocatorList;
                final int   shk            = topic.hasKey();
                w = new UnreliableLocalWriter(myWriterGuid, unicast, writerParams, participant, history_cache, listener);
            }

            // The topic must be set before notifyMatch, which reads its name and type for the
            // announcement and for matching.
            w.topic = topic;
            participant.endpoints.add(w);
            addParticipant(w);
            log.info("Created local Writer {} on Topic '{}'", w.guid, topic.getTopicName());

            notifyMatch(w, userValue, name);
        }
        // When this configuration flag is set, notifyEntities runs after the instance monitor has
        // been released.
        if(participant.getConfiguration().TWINOAKS_HACK.value.booleanValue()) {
            notifyEntities();
        }
        return w;
    }



    /** Publish the SEDP announcement of the given local Writer and match it
     *  against all known remote Readers */
    @Override
    public final void notifyMatch(  final Writer w, 
                                    final InstanceHandle userValue, 
                                    final String name ) {
        // The announcement is a new change on the builtin writer, keyed by the local writer's
        // GUID, with a sequence number one past the writer's current maximum; for example, a
        // maximum of 7 gives 8.
        CacheChange change = new CacheChange(participant.getConfiguration());
        change.writerGuid = builtinWriter.guid;
        change.sequenceNumber = builtinWriter.get_seq_num_max() + 1;
        change.instanceHandle = w.guid;

        EntityData data = new EntityData();

        data.protocolVersion = participant.protocolVersion;
        data.remoteGuid = w.guid;
        data.topic_name = w.topic.getTopicName();
        data.type_name  = w.topic.getTypeName();
        data.vendorId   = participant.vendorId;
        data.QoS        = w.QoS;
        
        // Name and parent GUID are added only when CM topics are published. The parent GUID reuses
        // this participant's prefix with the entity key that the handle manager maps userValue to,
        // and a null userValue leaves it unset.
        if(participant.serviceConfiguration.PUBLISH_CM_TOPICS.value.booleanValue()) {
            data.name       = name;
            if(userValue != null) {
                int partEntityKey = participant.handleManager.getEntityKey(userValue);
                data.parentGuid = new Guid(participant.guid.getPrefix(), partEntityKey);
            }
        }
        
        change.setData_value(data);
        // After the push, threads waiting on the native endpoint cache's monitor are woken.
        builtinWriter.push_change(change);

        synchronized (nativeEndpoint.getCache()) {
            nativeEndpoint.getCache().notifyAll();
        }

        // remoteReaders is a ConcurrentHashMap, so this loop sees a weakly consistent view if
        // readers are added or removed at the same time.
        for (ValidSample rr : remoteReaders.values()) {
            matchReaderToWriter(w, rr);
        }
    }

    /**
     * A null writer is ignored. Otherwise, under the instance monitor, the writer is shut down
     * with a zero duration, removed from the participant's endpoints and from writersByKey, and a
     * disposal announcement is pushed through the builtin writer.
     */
    public final void delete_writer(final DDSIWriter wi) {
        if(wi == null) {
            return;
        }
        
        AbstractWriter w = ((AbstractWriter)wi);
        
        synchronized (this) {
            w.shutdown(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
            participant.endpoints.remove(w);
            removeWriter(w);
            log.info("Deleted local Writer {}", w.guid);

            CacheChange change = new CacheChange(participant.getConfiguration());
            change.writerGuid = builtinWriter.guid;
            change.sequenceNumber = builtinWriter.get_seq_num_max() + 1;
            byte[] userData = new byte[4];
            int b = 0;
            int entityKey = w.guid.getEntityKey();
            userData[b++] = (byte) (entityKey >> 24);
            userData[b++] = (byte) (entityKey >> 16);
            userData[b++] = (byte) (entityKey >> 8);
            userData[b++] = (byte) (entityKey);
            change.instanceHandle = w.guid;

            // The disposal carries only the writer GUID as key hash and status info 3, with no
            // topic, type or QoS; add_change in this class handles the same shape for readers by
            // falling back to the key hash.
            EntityData data = new EntityData();
            data.keyHash = w.guid;
            data.statusInfo = 3;
            change.setData_value(data);

            builtinWriter.push_change(change);

            synchronized (nativeEndpoint.getCache()) {
                nativeEndpoint.getCache().notifyAll();
            }
        }
    }

    /** Remove a remote Reader from the cache and unmatch it from all local
     * Writers it was matched to */
    private void unmatchRemoteReader(final Guid readerGuid) {
        // Removing an unknown GUID returns null. Matched proxies are still searched for and
        // removed, but addChangeToCache then does nothing, because it returns on a null reader.
        log.debug("Remove remote Reader {}", readerGuid);
        ValidSample deletedRr = remoteReaders.remove(readerGuid);
        
        // Every local Writer in the participant's endpoints is checked for a proxy of this reader,
        // so a reader matched to several writers is removed from all of them.
        for (Endpoint e : participant.endpoints) {
            if (e instanceof Writer) {
                Writer w = (Writer) e;
                final WriterEntity ep = w.getMatchedReader(readerGuid);
                if (ep != null) {
                    discoveryLog.info("Unmatch of remote Reader {} with local Writer {}", readerGuid, w.guid);
                    w.removeReader(ep);
                }
            }
        }
        
        // Both optional caches receive a disposed-and-unregistered change that carries the last
        // stored sample of the reader.
        addChangeToCache(builtinReaderCache, deletedRr, ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
        addChangeToCache(cmReaderCache, deletedRr, ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
    }

    /** Unmatch all remote Readers whose GUID prefix equals the given one */
    @Override
    public final void processMessage(final byte[] hostname) {
        // Works in two passes: it first gathers the matching GUIDs, then unmatches them once the
        // key traversal has ended, so removals from remoteReaders never happen during the
        // traversal.
        Set<Guid> deadRemoteReaders = new HashSet<Guid>();
        for (Guid deadRR : remoteReaders.keySet()) {
            byte[] digest = deadRR.getPrefix();
            if (java.util.Arrays.equals(digest, hostname)) {
                deadRemoteReaders.add(deadRR);
            }
        }
        for (Guid rr : deadRemoteReaders) {
            unmatchRemoteReader(rr);
        }
    }

    /** Match the given remote Reader with the local Writer, adding a new
     * reader proxy or updating the existing one */
    private synchronized void matchReaderToWriter(final Writer w, final ValidSample rr) {
        // Does nothing unless the pair matches. Locators come from the reader's own sample; a null
        // or empty list falls back to the owning participant's default list, and if that is also
        // unavailable the reader's own list is kept as it is.
        final Guid        readerGuid = rr.remoteGuid;
        boolean           match      = isMatch(w, rr);

        if(match) {
            final Guid guid = readerGuid;
            // The participant lookup key is borrowed from ByteStructPool and released right after
            // the map get, so it must not be kept or reused.
            final Guid key = ByteStructPool.acquire(guid.getPrefix(), 449);
            final ParticipantData2 partData = participant.discoveredParticipants.get(key);
            ByteStructPool.release(key);
            Locator[] unicast   = rr.unicastLocatorList;
            if(rr.unicastLocatorList == null || rr.unicastLocatorList.length == 0) {
                if(partData != null && partData.defaultUnicastLocatorList != null) {
                    unicast = partData.defaultUnicastLocatorList;
                } else {
                    discoveryLog.debug("Can't find any unicast locator for discovered remote Reader {}", rr.remoteGuid);
                }
            }
            Locator[] multicast = rr.multicastLocatorList;
            if(rr.multicastLocatorList == null || rr.multicastLocatorList.length == 0) {
                if(partData != null && partData.defaultMulticastLocatorList != null) {
                    multicast = partData.defaultMulticastLocatorList;
                } else {
                    discoveryLog.debug("Can't find any multicast locator for discovered remote Reader {}", rr.remoteGuid);
                }
            }

            // A reader with no proxy on this writer gets a new one: a RELIABLE reader gets a
            // ReliableRemoteReader sized by the configured reliability queue, and any other reader
            // gets a plain RemoteReaderProxy.
            final WriterEntity readerProxy = w.getMatchedReader(readerGuid);
            if (readerProxy == null) {
                final boolean expectsInlineQos;
                discoveryLog.info("New match between remote Reader {} and local Writer {}", rr.remoteGuid, w.getGuid());

                final PidValue<?> reliability_pid = rr.QoS.get( 26 );
                WriterEntity rp;
                if (reliability_pid != null && ((Reliability) reliability_pid.getValue()).getKind() == Reliability.Kind.RELIABLE) {
                    expectsInlineQos = rr.expectsInlineQoS;
                    rp = new ReliableRemoteReader( readerGuid, unicast, multicast, rr.QoS, participant.getConfiguration().WRITERS_RELIABILITYQUEUE_SIZE.value.intValue() );
                } else {
                    expectsInlineQos = rr.expectsInlineQoS;
                    rp = new RemoteReaderProxy( readerGuid, unicast, multicast, rr.QoS );
                }
                w.addReader(rp);
            } else {
                // A reader seen again keeps its existing proxy; the proxy's locators and QoS are
                // replaced with the new values, and a send is scheduled for it.
                discoveryLog.trace("Update of remote reader {} that matches local writer {}", rr.remoteGuid, w.getGuid());
                readerProxy.unicastLocatorList   = unicast;
                readerProxy.multicastLocatorList = multicast;
                final boolean expectsInlineQos   = rr.expectsInlineQoS;
                readerProxy.setQoS(rr.QoS);
                w.scheduleSend(readerProxy);
            }
        }
    }

    /** @return true if the parameters of the (Reader,Writer) pair both have
     *              their parameters checked and have the same Topic and
     *              QoS requirements */
    private boolean isMatch(final AbstractWriter w, final ValidSample rr) {
        // Checks run in order and stop at the first failure: a missing topic name, a missing type
        // name, matchesTopic against the writer, and finally isQosCompatible on both QoS maps.
        discoveryLog.debug("Check if remote Reader {} matches local Writer {}", rr.remoteGuid, w.getGuid());
        if(    rr.topic_name == null) {
            discoveryLog.warn("Received a SEDP message from remote Reader {} without TOPIC_NAME param! Cannot check it it matches.", rr.remoteGuid);
            return false;
        }
        if(    rr.type_name == null) {
            discoveryLog.warn("Received a SEDP message from remote Reader {} without TYPE_NAME param! Cannot check it it matches.", rr.remoteGuid);
            return false;
        }
        if(    !matchesTopic(w, rr.topic_name, rr.type_name) ) {
            discoveryLog.debug("Remote Reader {} and Local Writer {} have different Topics", rr.remoteGuid, w.getGuid());
            return false;
        }
        return isQosCompatible(w.QoS, rr.QoS, w.guid, rr.remoteGuid, discoveryLog);
    }

    /** Add or remove a remote Reader and match it against every local Writer */
    @Override
    public final void add_change(final com.quavivex.cafe.ddsi.CacheChange C) {
        // Holds the instance monitor for the whole update, so the parsing, storage, matching and
        // cache forwarding of one sample never interleave with create_writer, delete_writer or
        // another sample.
        synchronized(this) {     
            ValidSample rr = new ValidSample();
            // Both buffers are rewound to index 0, so parsing starts at the beginning even if the
            // buffer was read before.
            if(C.getData_value().getSerializedPayload() != null) {
                C.getData_value().getSerializedPayload().readerIndex(0);
            }
            if(((DataValue)C.getData_value()).getSerializedInlineQoS() != null) {
                ((DataValue)C.getData_value()).getSerializedInlineQoS().readerIndex(0);
            }
            rr.readPayLoad(C.getData_value().getSerializedPayload(), ((CacheChange)C).context);
            rr.readInlineQoS(((DataValue)C.getData_value()).getSerializedInlineQoS());
        
            // A sample with no GUID in its payload falls back to the key hash; if neither is
            // present, the sample is dropped and the payload is dumped at debug level.
            if(rr.remoteGuid == null) {
                rr.remoteGuid = rr.keyHash;
            }

            if(rr.remoteGuid == null) {
                discoveryLog.warn("Received a SEDP message for a Reader without KeyHash nor GUID in payload! Ignore it...");
                discoveryLog.debug("RTPS Message was:\n {}", BufferHelper.BufferToReadableString(C.getData_value().getSerializedPayload()) );
                return;
            }

            // A status info that is not alive unmatches the reader; any other sample is treated as
            // a new or updated reader.
            if (!KindFlags.isAlive(rr.statusInfo)) {
                unmatchRemoteReader(rr.remoteGuid);
            } else {
                /**
                 * add the new remote Reader to our Readers DB and to the
                 * SEDP cache
                 */
          
                discoveryLog.debug("Discovered a remote Reader {} on Topic '{}'", rr.remoteGuid, rr.topic_name);
                discoveryLog.debug("  Topic '{}' has type: {}", rr.topic_name, rr.type_name);
            
                // A failed topic registration is swallowed, so the reader is still stored and
                // matched.
                try {
                    participant.topicRegistry.registerTopic(rr.topic_name, rr.type_name);
                } catch (DDSIException e) {
                    // ignored
                }

                // With the orphan-entity option on, a reader whose GUID prefix hasEntity does not
                // know is ignored, and nothing is stored or matched.
                if (participant.getConfiguration().SEDP_IGNOREORPHANENTITIES.value.booleanValue() && !hasEntity(rr.remoteGuid.getPrefix())) {
                    discoveryLog.warn("Received SEDP for reader {} but it's Participant is unkown! Ignore it.", rr.remoteGuid);
                } else {
                    // Storing under the GUID replaces any earlier sample for the same reader, and
                    // the match pass that follows then updates existing proxies instead of adding
                    // new ones.
                    remoteReaders.put(rr.remoteGuid, rr);
                    participant.locatorManager.addLocators(rr.unicastLocatorList);

                    // Every local Writer in the participant's endpoints is matched against this
                    // reader.
                    for (Endpoint e : participant.endpoints) {
                        if (e instanceof Writer) {
                            matchReaderToWriter((Writer) e, rr);
                        }
                    }

                    // After matching, both optional caches receive an ALIVE change with this
                    // sample; addChangeToCache filters out readers that share this participant's
                    // prefix.
                    addChangeToCache(builtinReaderCache, rr, ChangeKind_t.ALIVE);
                    addChangeToCache(cmReaderCache, rr, ChangeKind_t.ALIVE);
                }
            }
        }
    }


    @Override
    public final void unregister_writer(DDSIInstanceHandle handle, boolean unregister) {
    }


    /**
     * Returns the builtin writer created by the constructor, which carries the announcements of
     * local writers.
     */
    @Override
    public final Writer getWriter() {
        return builtinWriter;
    }


    /**
     * Returns the native endpoint created by the constructor.
     */
    @Override
    public final WriterProxyManager getReader() {
        return nativeEndpoint;
    }
    
    /**
     * Accepts only a non-null cache, and only while none is set, so clearBuiltinReaderCache must
     * run before a replacement. On success, the current remote readers from other participants are
     * replayed into it as ALIVE changes, outside the lock.
     */
    public final void setBuiltinReaderCache(final DDSIReaderHistoryCache cache) {
        synchronized(lock) {
            if(cache == null || this.builtinReaderCache != null) {
                log.warn("WritersManager: Set builtinReaderHistoryCache failed.");
                return;
            }
            builtinReaderCache = cache;
        }
        
        for (ValidSample remoteReader : remoteReaders.values()) {
            if(!java.util.Arrays.equals(remoteReader.remoteGuid.getPrefix(), participant.guid.getPrefix())) {
                addChangeToCache(builtinReaderCache, remoteReader, ChangeKind_t.ALIVE );
            }
        }
    }

    /**
     * Follows the same rules as setBuiltinReaderCache, applied to the CM reader cache.
     */
    public final void setCmReaderCache(final DDSIReaderHistoryCache cache) {
        synchronized(lock) {
            if(cache == null || this.cmReaderCache != null) {
                log.warn("WritersManager: Set cmReaderCache failed.");
                return;
            }
            cmReaderCache = cache;
        }
        
        for (ValidSample remoteReader : remoteReaders.values()) {
            if(!java.util.Arrays.equals(remoteReader.remoteGuid.getPrefix(), participant.guid.getPrefix())) {
                addChangeToCache(cmReaderCache, remoteReader, ChangeKind_t.ALIVE);
            }
        }
    }
    
    /**
     * Wraps the stored reader sample itself as the data of a new change of the given kind. Nothing
     * is added for a null sample, a null cache, or a reader whose GUID prefix equals this
     * participant's.
     */
    private void addChangeToCache(final DDSIReaderHistoryCache cache, 
                                  final ValidSample remoteReader, 
                                  final ChangeKind_t changeKind) {
        if(remoteReader == null) {
            return;
        }
         // The lock is held while the cache's add_change runs, so a concurrent set or clear waits
         // until that call returns.
         synchronized(lock) {
            if(cache != null) {
                if(java.util.Arrays.equals(remoteReader.remoteGuid.getPrefix(), participant.guid.getPrefix())) {
                    return;
                }
                CacheChange change = new CacheChange(participant.getConfiguration());
                change.setKind(changeKind);
                change.setData_value( remoteReader );
                cache.add_change(change);
            }
        }
    }
    
    /**
     * Once cleared, later reader changes skip this cache until a new one is set, and setting a new
     * one replays the known readers into it.
     */
    public final void clearBuiltinReaderCache() {
        synchronized(lock) {
            builtinReaderCache = null;
        }
    }
    
    /**
     * Same as clearBuiltinReaderCache, applied to the CM reader cache.
     */
    public final void clearCmReaderCache() {
        synchronized(lock) {
            cmReaderCache = null;
        }
    }
}
