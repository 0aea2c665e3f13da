/*
 * Tracks remote participants from their periodic participant announcements and tears down
 * everything tied to a participant once its lease runs out or it is disposed. treatDataSubMessage
 * decodes each accepted announcement and passes it to renewParticipantLease. That method records
 * the participant in participant.remote_participants, matches it on first sight, and (re)arms a
 * per-participant ParticipantRemover on participant.timer. The handler then adds reliable proxies
 * for each builtin endpoint the remote side advertises. When the remover fires, or a dispose
 * arrives, it removes those proxies, the participant's connections and its map entry. An optional
 * builtin history cache, attached later through setBuiltinReaderCache, is fed an ALIVE change on
 * discovery and a disposed change on removal.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.struct.StatusInfo_t;
import com.quavivex.cafe.ddsi.mem.MemManager;
import com.quavivex.cafe.ddsi.messages.DataSubMessage;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.DurabilityImpl;
import com.quavivex.cafe.ddsi.policy.ReliabilityImpl;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.slf4j.Logger;

/**
 * Best-effort stateful reader for the participant announcement topic; every public entry point
 * here synchronizes, on this instance or on lock, before touching shared discovery state.
 */
public class SPDPbuiltinParticipantReader extends StatefulBesteffortReader {

    private static final Logger LOG = Loggers.LOGGER_DISCOVERY;

    /**
     * QoS map given to every best-effort reader proxy this class adds to the local participant
     * writer; it holds only the durability parameter built in the static block. Being static, all
     * instances share one map.
     */
    protected static TLongObjectMap<Parameter<?>> spdpProxyQoS = new TLongObjectHashMap<>(1);

    /**
     * QoS map shared by every reliable SEDP and CM proxy created in treatDataSubMessage; after the
     * static block it holds two entries, the durability parameter under key 29 and the reliability
     * parameter under key 26.
     */
    protected static TLongObjectMap<Parameter<?>> sedpProxyQoS;

    /**
     * Optional sink for discovery events, null until setBuiltinReaderCache succeeds and again
     * after removeBuiltinReaderCache; discovery and removal both check it for null before use.
     */
    private DDSIReaderHistoryCache builtinHistoryCache = null;
    /**
     * Monitor used only by setBuiltinReaderCache and removeBuiltinReaderCache, so attaching and
     * detaching the cache never interleave.
     */
    private final Object lock = new Object();

    static {
        // Each Parameter is built with the same numeric id as its map key, so a lookup by id finds
        // the parameter that carries that id; the maps are filled once at class load and shared by
        // all instances.
        SPDPbuiltinParticipantReader.spdpProxyQoS.put(29L,
                                                      new Parameter<>(29,
                                                                      new DurabilityImpl().withTransientLocal()));
        SPDPbuiltinParticipantReader.sedpProxyQoS = new TLongObjectHashMap<>(1);
        SPDPbuiltinParticipantReader.sedpProxyQoS.put(29L,
                                                      new Parameter<>(29,
                                                                      new DurabilityImpl().withTransientLocal()));
        SPDPbuiltinParticipantReader.sedpProxyQoS.put(26L,
                                                      new Parameter<>(26,
                                                                      new ReliabilityImpl().withReliable()));
    }

    /**
     * One instance exists per discovered remote participant, stored in that participant's data. It
     * is both the lease timer task and the routine that tears the participant down, so a timeout
     * and an explicit dispose run the same cleanup.
     */
    public class ParticipantRemover implements Runnable {

        /**
         * Remote GUID prefix; every GUID the remover rebuilds in run and schedule combines this
         * prefix with a fixed entity number.
         */
        private byte[] guidprefix;
        /**
         * Handle of the currently scheduled run, replaced by each schedule call and consulted by
         * cancel; null until the first successful schedule.
         */
        private ScheduledFuture<?> task = null;

        public ParticipantRemover(final byte[] prefix) {
            guidprefix = prefix;
        }

        /**
         * Cleanup order matters. The map entry goes first, so later lease renewals for this GUID
         * find no entry and do not reuse this remover. The builtin endpoint proxies are removed
         * next, then the bulk removals by prefix, and the cache notice comes last.
         */
        @Override
        public void run() {
            // GUIDs taken from MemManager.newGuid_t are each paired with a MemManager.deleteGuid_t
            // once their lookups finish, so none of the temporary GUIDs built here outlive run.
            GUID_t remoteParticipantGUID = MemManager.newGuid_t(guidprefix, 449);
            SPDPbuiltinParticipantReader.LOG.debug("Remove remote Participant {} (disposed or lease duration expired). Related entities are removed.",
                                                   remoteParticipantGUID);
            // If the entry is already gone, for example because a dispose ran the remover before
            // the timer fired, removedData is null and the disposed change further down is
            // skipped.
            SPDPdiscoveredParticipantData removedData = participant.remote_participants.remove(remoteParticipantGUID);

            // Unregister Connections
            participant.channelsManager.unregisterParticipantConnection(remoteParticipantGUID);
            // The CM participants manager only holds state for remote participants when CM topic
            // subscription is on, so it is touched under the same flag that created that state.
            if (participant.config.SUBSCRIBE_CM_TOPICS.value) {
                participant.cmParticipantsManager.removeRemoteParticipant(remoteParticipantGUID);
            }

            // Nulled after release so this local cannot be used again once the GUID has gone back
            // to MemManager.
            MemManager.deleteGuid_t(remoteParticipantGUID);
            remoteParticipantGUID = null;

            // Destroy related proxies/entities
            GUID_t guid = MemManager.newGuid_t(guidprefix, 967);
            // Each of the six blocks that follow repeats one pattern: build the remote endpoint's
            // GUID from the prefix, look it up in the matching local endpoint, remove the proxy
            // only if it was found, then release the GUID. This undoes what treatDataSubMessage
            // added for each advertised builtin endpoint.
            ReaderProxy reader_proxy = participant.writersManager.getSEDPbuiltinPublicationsWriter()
                                                                 .matched_reader_lookup(guid);
            if (reader_proxy != null) {
                participant.writersManager.getSEDPbuiltinPublicationsWriter().matched_reader_remove(reader_proxy);
            }
            MemManager.deleteGuid_t(guid);
            guid = MemManager.newGuid_t(guidprefix, 962);
            WriterProxy writer_proxy = participant.readersManager.getSEDPbuiltinPublicationsReader()
                                                                 .matched_writer_lookup(guid);
            if (writer_proxy != null) {
                participant.readersManager.getSEDPbuiltinPublicationsReader()
                                          .matched_writer_remove(writer_proxy);
            }
            MemManager.deleteGuid_t(guid);

            // The subscription and topic endpoints below use the same lookup, remove and release
            // steps, with their own entity numbers and owning managers.
            guid = MemManager.newGuid_t(guidprefix,
                                        1223);
            reader_proxy = participant.readersManager.getSEDPbuiltinSubscriptionsWriter()
                                                     .matched_reader_lookup(guid);
            if (reader_proxy != null) {
                participant.readersManager.getSEDPbuiltinSubscriptionsWriter()
                                          .matched_reader_remove(reader_proxy);
            }
            MemManager.deleteGuid_t(guid);
            guid = MemManager.newGuid_t(guidprefix,
                                        1218);
            writer_proxy = participant.writersManager.getSEDPbuiltinSubscriptionsReader()
                                                     .matched_writer_lookup(guid);
            if (writer_proxy != null) {
                participant.writersManager.getSEDPbuiltinSubscriptionsReader()
                                          .matched_writer_remove(writer_proxy);
            }
            MemManager.deleteGuid_t(guid);

            // The topic endpoints come last among the builtin proxies, before the bulk removals
            // that clear every user-level reader and writer proxy sharing the prefix.
            guid = MemManager.newGuid_t(guidprefix,
                                        711);
            reader_proxy = participant.topicsManager.getSEDPbuiltinTopicsWriter()
                                                    .matched_reader_lookup(guid);
            if (reader_proxy != null) {
                participant.topicsManager.getSEDPbuiltinTopicsWriter()
                                         .matched_reader_remove(reader_proxy);
            }
            MemManager.deleteGuid_t(guid);
            guid = MemManager.newGuid_t(guidprefix,
                                        706);
            writer_proxy = participant.topicsManager.getSEDPbuiltinTopicsReader()
                                                    .matched_writer_lookup(guid);
            if (writer_proxy != null) {
                participant.topicsManager.getSEDPbuiltinTopicsReader()
                                         .matched_writer_remove(writer_proxy);
            }
            MemManager.deleteGuid_t(guid);

            // These calls work on the raw prefix instead of a single GUID, clearing every remote
            // reader and writer that shares this participant's prefix, whatever its entity number.
            participant.writersManager.removeAllRemoteReaders(guidprefix);
            participant.readersManager.removeAllRemoteWriters(guidprefix);
            if (participant.config.SUBSCRIBE_CM_TOPICS.value) {
                participant.cmPublishersManager.removeAllRemoteSubscribers(guidprefix);
                participant.cmSubscribersManager.removeAllRemotePublishers(guidprefix);
            }

            // Entity connections are released only after every proxy using them has been removed
            // above.
            participant.channelsManager.unregisterEntitiesConnections(guidprefix);

            // A disposed notice goes to the cache only when a cache is attached, the entry
            // existed, and the participant's prefix differs from this reader's own, matching the
            // filter used for ALIVE notices.
            if (builtinHistoryCache != null && removedData != null
                && !Arrays.equals(removedData.participantGUID.getGuidPrefix(),
                                  SPDPbuiltinParticipantReader.this.guid_t.getGuidPrefix())) {
                // The removed data object is changed in place and handed to the cache as the
                // payload of the disposed change.
                removedData.statusInfo = 3;
                CacheChange change = new CacheChange(participant.getConfig());
                change.setKind(ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
                change.setData_value(removedData);
                builtinHistoryCache.add_change(change);
            }
        }

        /**
         * Cancels with false, so a run already in progress finishes its cleanup instead of being
         * interrupted halfway; does nothing when no task was ever scheduled. Synchronized with
         * schedule so task is not swapped while being cancelled.
         */
        public synchronized void cancel(boolean mayInterruptIfRunning) {
            if (task != null) {
                task.cancel(false);
                participant.timer.purge();
            }
        }

        /**
         * The delay is the lease converted to nanoseconds; for example a 30-second lease schedules
         * run 30,000,000,000 ns from now. Callers cancel the previous task first, so each remover
         * has at most one pending run.
         */
        public synchronized void schedule(Duration duration) {
            // Once the timer is shut down no removal is scheduled. The participant then stays in
            // remote_participants until a dispose message runs the remover directly.
            if (!participant.timer.isShutdown()) {
                task = participant.timer.schedule(this, duration.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
            } else {
                // The GUID is rebuilt here only so the warning can name the participant, and it is
                // released right after logging.
                GUID_t remoteParticipantGUID = MemManager.newGuid_t(guidprefix,
                                                                    449);
                SPDPbuiltinParticipantReader.LOG.warn("Do not schedule removal of participant {} : the Thread pool is over.",
                                                      remoteParticipantGUID);
                MemManager.deleteGuid_t(remoteParticipantGUID);
            }
        }
    }

    /**
     * The reader's GUID combines the local prefix with a fixed entity number; that same number is
     * used when this participant's writer is matched with a remote participant's reader of this
     * kind.
     */
    public SPDPbuiltinParticipantReader(byte[] guidPrefix, Locator[] unicastLocatorList, Locator[] multicastLocatorList,
            DiscoveryParticipant<?, ?, ?> parentParticipant) {
        super(new GUID_t(guidPrefix, 65735), unicastLocatorList,
              multicastLocatorList, 2, true, null, parentParticipant, null, null);
    }

    /**
     * Public path for refreshing a lease without new announcement data: it only reschedules a
     * participant already present in remote_participants, and does nothing for an unknown GUID.
     */
    public synchronized void renewParticipantLease(GUID_t participant_guid) {
        renewParticipantLease(participant_guid, null);
    }

    /**
     * There are three cases. A known GUID reuses its stored remover. An unknown GUID with data is
     * fully registered, and an unknown GUID without data leaves participantRemover null, so
     * nothing is scheduled. The lease timer is re-armed only in the first two cases.
     */
    private synchronized void renewParticipantLease(GUID_t participant_guid,
                                                    SPDPdiscoveredParticipantData participant_data) {
        SPDPdiscoveredParticipantData existingData = null;
        ParticipantRemover participantRemover = null;

        // The map's monitor makes the get, the first-discovery setup and the put one step, so two
        // announcements from the same new participant cannot both create a remover.
        synchronized (participant.remote_participants) {
            existingData = participant.remote_participants.get(participant_guid);
            // For a known participant the existing remover is kept; when participant_data is
            // given, the put below then replaces the stored data and carries this remover over to
            // it.
            if (existingData != null) {
                SPDPbuiltinParticipantReader.LOG.trace("Received SPDP message from known Participant {}", participant_guid);
                participantRemover = existingData.participantRemover;
            } else if (participant_data != null) {
                // First sight of this participant: connection settings are reset, it is matched on
                // the participant topic, known participants are forwarded to it, and the cache
                // gets an ALIVE change.
                SPDPbuiltinParticipantReader.LOG.debug("Discovered a remote Participant: {} ", participant_guid);

                // Reset transport properties
                participant.channelsManager.resetTransportProperties(participant_data.defaultUnicastLocatorList);
                participant.channelsManager.resetTransportProperties(participant_data.metatrafficUnicastLocatorList);

                // The remover is created once per discovered participant and stays with it across
                // all later announcements through the carry-over below.
                participantRemover = new ParticipantRemover(participant_guid.getGuidPrefix());
                // Adds a best-effort reader proxy for the remote participant-topic reader, rebuilt
                // from the remote prefix and this reader's own entity number, reached through its
                // metatraffic locators, so the local participant writer also sends to it.
                participant.getSPDPbuiltinParticipantWriter()
                            .matched_reader_add(new BestEffortReaderProxy(new GUID_t(participant_guid.getGuidPrefix(),
                                                                                     65735),
                                                                          participant_data.metatrafficUnicastLocatorList,
                                                                          participant_data.metatrafficMulticastLocatorList,
                                                                          SPDPbuiltinParticipantReader.spdpProxyQoS,
                                                                          participant_data.expectsInlineQos));
                // Called while the map monitor is still held and before the new data is put into
                // remote_participants below.
                forwardDiscoveryTo(participant_data);

                // Own-prefix announcements are kept out of the cache, so the cache reports remote
                // participants only.
                if (builtinHistoryCache != null &&
                    !Arrays.equals(participant_data.participantGUID.getGuidPrefix(),
                                   SPDPbuiltinParticipantReader.this.guid_t.getGuidPrefix())) {
                    CacheChange change = new CacheChange(participant.getConfig());
                    change.setKind(ChangeKind_t.ALIVE);
                    change.setData_value(participant_data);
                    builtinHistoryCache.add_change(change);
                }
            }
            // Every announcement with data replaces the stored entry, so the latest locators and
            // lease are kept. The remover is attached first, so the entry stored in the map always
            // carries its timer task.
            if (participant_data != null) {
                participant_data.participantRemover = participantRemover;
                participant.remote_participants.put(participant_data.participantGUID, participant_data);
            }
        }
        // The timer work happens after the map monitor is released; participantRemover is non-null
        // only for a known participant or a newly registered one.
        if (participantRemover != null) {
            SPDPbuiltinParticipantReader.LOG.trace("Renew lease for remote participant {}", participant_guid);
            // Cancelling before rescheduling keeps a single pending removal. Without it the
            // earlier timer would still fire and drop a participant that is still announcing
            // itself.
            participantRemover.cancel(false);
            // The lease is chosen in order: the new announcement's lease, then the stored one,
            // then the configured default. For example, an announcement with no lease for a
            // participant stored with 20 s re-arms 20 s, and if neither has one the default
            // applies.
            Duration appliedLeaseDuration = DDSIConfiguration.DEFAULT_PARTICIPANT_LEASE_DURATION;
            if ((participant_data != null) && (participant_data.leaseDuration != null)) {
                appliedLeaseDuration = participant_data.leaseDuration;
            } else if ((existingData != null) && (existingData.leaseDuration != null)) {
                appliedLeaseDuration = existingData.leaseDuration;
            }
            participantRemover.schedule(appliedLeaseDuration);
        }
    }

    /**
     * When SPDP_PROPAGATION is on, the newcomer receives, directly through sendChangeTo, one
     * change per participant returned by getRemoteParticipants(), so it learns of them without
     * waiting for their own announcements. When it is off, nothing is sent.
     */
    protected void forwardDiscoveryTo(SPDPdiscoveredParticipantData new_participant_data) {
        if (participant.getConfig().SPDP_PROPAGATION.value) {
            SPDPbuiltinParticipantReader.LOG.debug("Forward known Participants to newly discovered one: {}",
                                                   new_participant_data.participantGUID);
            // A fresh CacheChange is built for every entry, so each send carries exactly one
            // participant's data.
            for (SPDPdiscoveredParticipantData data : participant.getRemoteParticipants().values()) {
                CacheChange change = new CacheChange(participant.getConfig());
                change.setData_value(data);
                participant.getSPDPbuiltinParticipantWriter()
                            .sendChangeTo(change, new_participant_data);
            }
        }
    }

    /**
     * Entry point for each received announcement. A dispose runs the participant's remover at
     * once, while any other announcement renews the lease and then matches each advertised builtin
     * endpoint that is not yet matched. Synchronized so announcements are processed one at a time.
     */
    @Override
    public synchronized void treatDataSubMessage(final DataSubMessage message) {
        // With IGNORE_LOCAL_PUBLISHERS set, messages whose GUID prefix equals this reader's own
        // are dropped before decoding.
        if (participant.getConfig().IGNORE_LOCAL_PUBLISHERS.value
            && Arrays.equals(message.getGuidPrefix(), guid_t.getGuidPrefix())) {
            SPDPbuiltinParticipantReader.LOG.trace("Received SPDP message from my own participant: ignore it");
            return;
        }

        // Only messages from the writer entity id checked here are decoded; anything else reaching
        // this reader is silently ignored.
        if (message.getWriterId() != 65730) {
            return;
        }

        // A new data object is filled for each message; the payload is read first and the inline
        // QoS after it, so both feed the keyHash and statusInfo tests below.
        SPDPdiscoveredParticipantData participant_data = new SPDPdiscoveredParticipantData();
        participant_data.readPayload(message.getPayload());
        participant_data.readInlineQoS(message.getInlineQos());

        // A message counts as a dispose only when it has a key hash and its status info reports
        // disposed; a dispose without a key hash falls through to the normal path.
        if ((participant_data.keyHash != null) && StatusInfo_t.isDisposed(participant_data.statusInfo)) {
            SPDPbuiltinParticipantReader.LOG.trace("Received SPDP message to dispose Participant [{}]",
                                                   participant_data.keyHash);
            // The participant is found through the key hash rather than participantGUID; a dispose
            // for an unknown participant is ignored.
            SPDPdiscoveredParticipantData existingData = participant.remote_participants.get(participant_data.keyHash);
            if (existingData != null) {
                SPDPbuiltinParticipantReader.LOG.debug("Remote Participant {} is explicitly disposed",
                                                       existingData.participantGUID);
                // The pending timer is cancelled first, then the remover runs synchronously on
                // this thread, so the teardown finishes before this method returns.
                existingData.participantRemover.cancel(false);
                existingData.participantRemover.run();
            }
        } else {
            // An announcement whose GUID decodes to GUID_UNKNOWN is dropped before any lease or
            // proxy work.
            if (participant_data.participantGUID.equals(GUID_t.GUID_UNKNOWN)) {
                SPDPbuiltinParticipantReader.LOG.warn("Problem decoding SPDP message");
                return;
            }

            // For both new and existing participants, refresh the lease and
            // make sure the builtin endpoint proxies are there.
            renewParticipantLease(participant_data.participantGUID, participant_data);

            // Add Discovered Reader/Writer
            if ((participant_data.availableBuiltinEndpoints & 8) != 0) {
                // Each advertised builtin endpoint is matched with one pattern: test its bit in
                // availableBuiltinEndpoints, build its GUID from the remote prefix, and add a
                // proxy only if the local peer has none yet. For example, a value of 0x0C passes
                // only masks 8 and 4, so only the publications reader and writer proxies are
                // added.
                GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(),
                                         967);
                // The lookup and the add run under the local endpoint's own monitor, so a proxy
                // cannot be added twice for the same remote GUID. Without the lookup every
                // periodic announcement would add another proxy.
                synchronized (participant.writersManager.getSEDPbuiltinPublicationsWriter()) {
                    if (participant.writersManager.getSEDPbuiltinPublicationsWriter()
                                                  .matched_reader_lookup(guid) == null) {
                        SPDPbuiltinParticipantReader.LOG.trace("Discovered participant [{}] has a PUBLICATIONS_READER",
                                                               participant_data.participantGUID);
                        ReaderProxy proxy = new ReliableReaderProxy(guid, participant_data.metatrafficUnicastLocatorList,
                                                                    participant_data.metatrafficMulticastLocatorList,
                                                                    SPDPbuiltinParticipantReader.sedpProxyQoS, false,
                                                                    null, participant.getConfig().WRITERS_RELIABILITYQUEUE_SIZE.value);
                        participant.writersManager.getSEDPbuiltinPublicationsWriter().matched_reader_add(proxy);
                    }
                }
            }
            // Remote writers get writer proxies sized by READERS_ORDERQUEUE_SIZE, while remote
            // readers above get reader proxies sized by WRITERS_RELIABILITYQUEUE_SIZE; all of them
            // share sedpProxyQoS.
            if ((participant_data.availableBuiltinEndpoints & 4) != 0) {
                GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(),
                                         962);
                synchronized (participant.readersManager.getSEDPbuiltinPublicationsReader()) {
                    if (participant.readersManager.getSEDPbuiltinPublicationsReader()
                                                  .matched_writer_lookup(guid) == null) {
                        SPDPbuiltinParticipantReader.LOG.trace("Discovered participant [{}] has a PUBLICATIONS_WRITER",
                                                               participant_data.participantGUID);
                        WriterProxy proxy = new ReliableWriterProxy(guid, participant_data.metatrafficUnicastLocatorList,
                                                                    participant_data.metatrafficMulticastLocatorList,
                                                                    participant.getConfig().READERS_ORDERQUEUE_SIZE.value,
                                                                    SPDPbuiltinParticipantReader.sedpProxyQoS);
                        participant.readersManager.getSEDPbuiltinPublicationsReader()
                                                  .matched_writer_add(proxy);
                    }
                }
            }
            // The subscription pair follows the same lookup-then-add rule; the proxies go to the
            // endpoints returned by readersManager and writersManager exactly as named.
            if ((participant_data.availableBuiltinEndpoints & 0x20) != 0) {
                GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(),
                                         1223);
                synchronized (participant.readersManager.getSEDPbuiltinSubscriptionsWriter()) {
                    if (participant.readersManager.getSEDPbuiltinSubscriptionsWriter()
                                                  .matched_reader_lookup(guid) == null) {
                        SPDPbuiltinParticipantReader.LOG.trace("Discovered participant [{}] has a SUBSCRIPTIONS_READER",
                                                               participant_data.participantGUID);
                        ReaderProxy proxy = new ReliableReaderProxy(guid, participant_data.metatrafficUnicastLocatorList,
                                                                    participant_data.metatrafficMulticastLocatorList,
                                                                    SPDPbuiltinParticipantReader.sedpProxyQoS, false,
                                                                    null, participant.getConfig().WRITERS_RELIABILITYQUEUE_SIZE.value);
                        participant.readersManager.getSEDPbuiltinSubscriptionsWriter()
                                                  .matched_reader_add(proxy);
                    }
                }
            }
            if ((participant_data.availableBuiltinEndpoints & 0x10) != 0) {
                GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(),
                                         1218);
                synchronized (participant.writersManager.getSEDPbuiltinSubscriptionsReader()) {
                    if (participant.writersManager.getSEDPbuiltinSubscriptionsReader()
                                                  .matched_writer_lookup(guid) == null) {
                        SPDPbuiltinParticipantReader.LOG.trace("Discovered participant [{}] has a SUBSCRIPTIONS_WRITER",
                                                               participant_data.participantGUID);
                        WriterProxy proxy = new ReliableWriterProxy(guid, participant_data.metatrafficUnicastLocatorList,
                                                                    participant_data.metatrafficMulticastLocatorList,
                                                                    participant.getConfig().READERS_ORDERQUEUE_SIZE.value,
                                                                    SPDPbuiltinParticipantReader.sedpProxyQoS);
                        participant.writersManager.getSEDPbuiltinSubscriptionsReader()
                                                  .matched_writer_add(proxy);
                    }
                }
            }
            // The topic pair checks and adds without taking the endpoint monitor that the blocks
            // above take.
            if ((participant_data.availableBuiltinEndpoints & 0x2000) != 0) {
                GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(),
                                         711);
                // Only a remote topics reader not yet matched gets a new proxy; the GUID entity
                // numbers used here match those that ParticipantRemover.run looks up.
                if (participant.topicsManager.getSEDPbuiltinTopicsWriter()
                                             .matched_reader_lookup(guid) == null) {
                    SPDPbuiltinParticipantReader.LOG.trace("Discovered participant [{}] has a TOPICS_READER",
                                                           participant_data.participantGUID);
                    ReaderProxy proxy = new ReliableReaderProxy(guid, participant_data.metatrafficUnicastLocatorList,
                                                                participant_data.metatrafficMulticastLocatorList,
                                                                SPDPbuiltinParticipantReader.sedpProxyQoS, false, null,
                                                                participant.getConfig().WRITERS_RELIABILITYQUEUE_SIZE.value);
                    participant.topicsManager.getSEDPbuiltinTopicsWriter()
                                             .matched_reader_add(proxy);
                }
            }
            if ((participant_data.availableBuiltinEndpoints & 0x1000) != 0) {
                GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(),
                                         706);
                if (participant.topicsManager.getSEDPbuiltinTopicsReader()
                                             .matched_writer_lookup(guid) == null) {
                    SPDPbuiltinParticipantReader.LOG.trace("Discovered participant [{}] has a TOPICS_WRITER",
                                                           participant_data.participantGUID);
                    WriterProxy proxy = new ReliableWriterProxy(guid, participant_data.metatrafficUnicastLocatorList,
                                                                participant_data.metatrafficMulticastLocatorList,
                                                                participant.getConfig().READERS_ORDERQUEUE_SIZE.value,
                                                                SPDPbuiltinParticipantReader.sedpProxyQoS);
                    participant.topicsManager.getSEDPbuiltinTopicsReader()
                                             .matched_writer_add(proxy);
                }
            }
            // CM readers here are matched to remote CM writers only when CM subscription is on,
            // using masks 1, 4 and 0x10 of availableCmBuiltinEndpoints.
            if (participant.config.SUBSCRIBE_CM_TOPICS.value) {
                // Add discovered remote CM writers
                if ((participant_data.availableCmBuiltinEndpoints & 1) != 0) {
                    // GUIDs here are built with new rather than taken from MemManager, so they are
                    // kept inside the proxies and not released afterwards.
                    GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(),
                                             322);
                    synchronized (participant.cmParticipantsManager.getSEDPbuiltinCmParticipantReader()) {
                        if (participant.cmParticipantsManager.getSEDPbuiltinCmParticipantReader()
                                                             .matched_writer_lookup(guid) == null) {
                            SPDPbuiltinParticipantReader.LOG.trace("Discovered participant [{}] has a CMPARTICIPANTS_WRITER",
                                                                   participant_data.participantGUID);
                            WriterProxy proxy = new ReliableWriterProxy(guid, participant_data.metatrafficUnicastLocatorList,
                                                                        participant_data.metatrafficMulticastLocatorList,
                                                                        participant.getConfig().READERS_ORDERQUEUE_SIZE.value,
                                                                        SPDPbuiltinParticipantReader.sedpProxyQoS);
                            participant.cmParticipantsManager.getSEDPbuiltinCmParticipantReader()
                                                             .matched_writer_add(proxy);
                        }
                    }
                }
                if ((participant_data.availableCmBuiltinEndpoints & 4) != 0) {
                    GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(),
                                             578);
                    synchronized (participant.cmSubscribersManager.getSEDPbuiltinCmPublisherReader()) {
                        if (participant.cmSubscribersManager.getSEDPbuiltinCmPublisherReader()
                                                            .matched_writer_lookup(guid) == null) {
                            SPDPbuiltinParticipantReader.LOG.trace("Discovered participant [{}] has a CMPARTICIPANTS_WRITER",
                                                                   participant_data.participantGUID);
                            WriterProxy proxy = new ReliableWriterProxy(guid, participant_data.metatrafficUnicastLocatorList,
                                                                        participant_data.metatrafficMulticastLocatorList,
                                                                        participant.getConfig().READERS_ORDERQUEUE_SIZE.value,
                                                                        SPDPbuiltinParticipantReader.sedpProxyQoS);
                            participant.cmSubscribersManager.getSEDPbuiltinCmPublisherReader()
                                                            .matched_writer_add(proxy);
                        }
                    }
                }
                if ((participant_data.availableCmBuiltinEndpoints & 0x10) != 0) {
                    GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(),
                                             834);
                    synchronized (participant.cmPublishersManager.getSEDPbuiltinCmSubscriberReader()) {
                        if (participant.cmPublishersManager.getSEDPbuiltinCmSubscriberReader()
                                                           .matched_writer_lookup(guid) == null) {
                            SPDPbuiltinParticipantReader.LOG.trace("Discovered participant [{}] has a CMPARTICIPANTS_WRITER",
                                                                   participant_data.participantGUID);
                            WriterProxy proxy = new ReliableWriterProxy(guid, participant_data.metatrafficUnicastLocatorList,
                                                                        participant_data.metatrafficMulticastLocatorList,
                                                                        participant.getConfig().READERS_ORDERQUEUE_SIZE.value,
                                                                        SPDPbuiltinParticipantReader.sedpProxyQoS);
                            participant.cmPublishersManager.getSEDPbuiltinCmSubscriberReader()
                                                           .matched_writer_add(proxy);
                        }
                    }
                }
            }
            // The reverse direction, local CM writers matched to remote CM readers through masks
            // 2, 8 and 0x20, depends only on CM publishing being enabled.
            if (participant.config.PUBLISH_CM_TOPICS.value) {
                // Add discovered remote CM readers
                if ((participant_data.availableCmBuiltinEndpoints & 2) != 0) {
                    GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(),
                                             327);
                    synchronized (participant.cmParticipantsManager.getSEDPbuiltinCmParticipantWriter()) {
                        if (participant.cmParticipantsManager.getSEDPbuiltinCmParticipantWriter()
                                                             .matched_reader_lookup(guid) == null) {
                            SPDPbuiltinParticipantReader.LOG.trace("Discovered CM participant [{}] has a CMPARTICIPANTS_READER",
                                                                   participant_data.participantGUID);
                            ReaderProxy proxy = new ReliableReaderProxy(guid, participant_data.metatrafficUnicastLocatorList,
                                                                        participant_data.metatrafficMulticastLocatorList,
                                                                        SPDPbuiltinParticipantReader.sedpProxyQoS, false,
                                                                        null, participant.getConfig().WRITERS_RELIABILITYQUEUE_SIZE.value);
                            participant.cmParticipantsManager.getSEDPbuiltinCmParticipantWriter()
                                                             .matched_reader_add(proxy);
                        }
                    }
                }
                if ((participant_data.availableCmBuiltinEndpoints & 8) != 0) {
                    GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(),
                                             583);
                    synchronized (participant.cmPublishersManager.getSEDPbuiltinCmPublisherWriter()) {
                        if (participant.cmPublishersManager.getSEDPbuiltinCmPublisherWriter()
                                                           .matched_reader_lookup(guid) == null) {
                            SPDPbuiltinParticipantReader.LOG.trace("Discovered CM participant [{}] has a CMPUBLISHERS_READER",
                                                                   participant_data.participantGUID);
                            ReaderProxy proxy = new ReliableReaderProxy(guid, participant_data.metatrafficUnicastLocatorList,
                                                                        participant_data.metatrafficMulticastLocatorList,
                                                                        SPDPbuiltinParticipantReader.sedpProxyQoS, false,
                                                                        null, participant.getConfig().WRITERS_RELIABILITYQUEUE_SIZE.value);
                            participant.cmPublishersManager.getSEDPbuiltinCmPublisherWriter()
                                                           .matched_reader_add(proxy);
                        }
                    }
                }
                if ((participant_data.availableCmBuiltinEndpoints & 0x20) != 0) {
                    GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(),
                                             839);
                    synchronized (participant.cmSubscribersManager.getSEDPbuiltinCmSubscriberWriter()) {
                        if (participant.cmSubscribersManager.getSEDPbuiltinCmSubscriberWriter()
                                                            .matched_reader_lookup(guid) == null) {
                            SPDPbuiltinParticipantReader.LOG.trace("Discovered CM participant [{}] has a CMSUBSCRIBERS_READER",
                                                                   participant_data.participantGUID);
                            ReaderProxy proxy = new ReliableReaderProxy(guid, participant_data.metatrafficUnicastLocatorList,
                                                                        participant_data.metatrafficMulticastLocatorList,
                                                                        SPDPbuiltinParticipantReader.sedpProxyQoS, false,
                                                                        null, participant.getConfig().WRITERS_RELIABILITYQUEUE_SIZE.value);
                            participant.cmSubscribersManager.getSEDPbuiltinCmSubscriberWriter()
                                                            .matched_reader_add(proxy);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attaches the history cache once and then replays the current remote participants into it, so
     * a cache added late still sees participants discovered earlier.
     */
    public void setBuiltinReaderCache(DDSIReaderHistoryCache cache) {
        synchronized (lock) {
            // Only the first non-null cache is accepted; a null argument or a second attach while
            // one is already set falls through to the warning.
            if (cache != null && builtinHistoryCache == null) {
                builtinHistoryCache = cache;

                // Locks are taken in the order lock, then the remote participants map; the replay
                // runs under the map's monitor, so no participant is added or removed while the
                // ALIVE changes are written.
                synchronized (participant.remote_participants) {
                    for (SPDPdiscoveredParticipantData value : participant.remote_participants.values()) {
                        if (!Arrays.equals(value.participantGUID.getGuidPrefix(),
                                           SPDPbuiltinParticipantReader.this.guid_t.getGuidPrefix())) {
                            CacheChange change = new CacheChange(participant.getConfig());
                            change.setKind(ChangeKind_t.ALIVE);
                            change.setData_value(value);
                            builtinHistoryCache.add_change(change);
                        }
                    }
                }
            } else {
                // A failed attach only logs; the cache already set, or none, stays in place.
                LOG.warn("SPDPbuiltinParticipantReader: Set builtinReaderHistoryCache failed.");
            }
        }
    }

    /**
     * Detaching under the same lock as attaching lets a later setBuiltinReaderCache succeed again;
     * after this, discovery and removal skip their cache notices.
     */
    public void removeBuiltinReaderCache() {
        synchronized (lock) {
            builtinHistoryCache = null;
        }
    }
}
