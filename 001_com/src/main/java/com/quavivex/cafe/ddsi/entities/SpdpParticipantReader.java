/*
 * Processes SPDP participant announcements for a local DDSI participant. handleData decodes each
 * DATA fragment from the participant writer. It drops self-sent, undecodable or
 * multicast-incompatible announcements, handles explicit disposal, and passes the rest to
 * participant.registerParticipant. handleParticipantMessage stores new or refreshed participant
 * data, answers a new participant with the local announcement, optionally forwards known
 * participants, and re-arms a per-participant LeaseExpiryTask on the participant's timer executor.
 * When a lease fires or a dispose arrives, removeRemoteParticipant tears down the builtin proxies,
 * locators and manager entries for that GUID prefix, and an optional history cache receives ALIVE
 * and disposed changes for remote participants.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.ChangeKinds;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.mem.GuidPool;
import com.quavivex.cafe.ddsi.messages.DataFragMessage;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.policy.DurabilityPolicy;
import com.quavivex.cafe.ddsi.policy.ReliabilityPolicy;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.Arrays;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.slf4j.Logger;

public final class SpdpParticipantReader extends ReliableReaderProxy2 {
    private static final Logger LOG = Loggers.discLogger;

    /**
     * QoS parameters sent with the NullReaderProxy that answers a newly discovered participant;
     * holds only a transient-local durability entry. Both maps are built once in the static block
     * and shared by every instance.
     */
    protected static TLongObjectMap<TypedParameter<?>> transientLocalParams;

    /**
     * Parameters attached to every proxy built in createBuiltinEndpoints, carrying transient-local
     * durability and reliable reliability.
     */
    protected static TLongObjectMap<TypedParameter<?>> builtinEndpointParams;

    static {
        // The capacity of 1 is only an initial hint; the second map receives two entries and grows
        // as needed.
        transientLocalParams = new TLongObjectHashMap<TypedParameter<?>>(1);
        // The map key equals the TypedParameter's own id, 29, so a lookup by parameter id finds
        // the entry.
        transientLocalParams.put(29L, new TypedParameter<DurabilityPolicy>(29, new DurabilityPolicy().withTransientLocal()));
        builtinEndpointParams = new TLongObjectHashMap<TypedParameter<?>>(1);
        builtinEndpointParams.put(29L, new TypedParameter<DurabilityPolicy>(29,
         new DurabilityPolicy().withTransientLocal()));
        builtinEndpointParams.put(26L, new TypedParameter<ReliabilityPolicy>(26,
         new ReliabilityPolicy().withReliable()));
    }

    /**
     * Optional builtin reader cache, null until setHistoryCache2 succeeds and null again after
     * clearHistoryCache. While it is set, each newly discovered and each removed remote
     * participant is also pushed into it as a CacheChange.
     */
    private DDSIReaderHistoryCache historyCache2 = null;

    /**
     * Monitor for setHistoryCache2 and clearHistoryCache; it is a separate object from the
     * instance monitor that the synchronized methods hold.
     */
    private final Object lock = new Object();

    /**
     * One instance per discovered participant, stored as participantRemover on its data. Each
     * renewal cancels the pending run and schedules this same Runnable again, so leaseTask only
     * tracks the latest expiry.
     */
    public final class LeaseExpiryTask implements Runnable {

        /**
         * Prefix of the remote participant, handed to removeRemoteParticipant when the lease runs
         * out.
         */
        private byte[] guidPrefix;

        public LeaseExpiryTask(byte[] guidPrefix) {
            this.guidPrefix = guidPrefix;
        }

        /**
         * Future of the most recent scheduleLease call; null before the first one. It is read and
         * written only under this task's monitor.
         */
        private ScheduledFuture<?> leaseTask = null;

        @Override
        public final void run() {
            LOG.info("Duration lease expired for remote Participant {}", GUID_t.guidPrefixToString(guidPrefix));
            // Runs on the timer thread; removeRemoteParticipant is not synchronized, so removal
            // does not take the reader's monitor.
            removeRemoteParticipant(guidPrefix);
        }

        /**
         * Cancels with false, so a removal that has already started is not interrupted and
         * completes. purge then drops cancelled tasks from the executor queue, so frequent
         * renewals do not pile up dead entries.
         */
        public final synchronized void cancelLease() {
            // Does nothing if scheduleLease has never run.
            if (leaseTask != null) {
                leaseTask.cancel(false);
                participant.timerExecutor.purge();
            }
        }

        /**
         * The lease is converted to nanoseconds for the scheduler; for example, a 10 s lease
         * becomes a delay of 10,000,000,000 ns.
         */
        public final synchronized void scheduleLease(Duration duration) {
            try {
                leaseTask =
                 participant.timerExecutor.schedule(this, duration.getDuration(TimeUnit.NANOSECONDS),
                  TimeUnit.NANOSECONDS);
            } catch (RejectedExecutionException e) {
                // A rejection caused by executor shutdown is expected and is only logged. Any
                // other rejection propagates to the caller of handleParticipantMessage.
                if (participant.timerExecutor.isShutdown()) {
                    // The pooled GUID is built only for the log message and is released right
                    // after it.
                    GUID_t remoteGuid = GuidPool.acquire(guidPrefix, 449);
                    // 449 is the fixed entity Id of the participant
                    LOG.warn("Do not schedule removal of participant {} : the Thread pool is over.", remoteGuid);
                    GuidPool.release(remoteGuid);
                } else {
                    throw e;
                }
            }
        }

    }

    /**
     * The reader's own GUID combines the local prefix with the fixed entity id. That same id is
     * used below to address the remote SPDP reader.
     */
    public SpdpParticipantReader(byte[] guidPrefix, DdsiParticipant<?, ?, ?> participant) {
        super(new GUID_t(guidPrefix, 65735), null, participant, null); // 65735
                                                                       // Is
                                                                       // SPDPbuiltinParticipantReader
                                                                       // Entity
                                                                       // ID
    }

    /**
     * Renews the lease of an already known participant without new data. With null data,
     * handleParticipantMessage neither stores nor announces anything and reuses the stored
     * leaseDuration. Unknown GUIDs are ignored.
     */
    public final synchronized void refreshParticipant(GUID_t remoteGuid) {
        if (participant.discoveredParticipants.containsKey(remoteGuid)) {
            handleParticipantMessage(remoteGuid, null);
        }
    }

    /**
     * Takes the reader monitor and then the discoveredParticipants monitor for the lookup and the
     * store. Lease renewal happens after the map lock is released. If the participant is unknown
     * and participantData is null, nothing at all happens.
     */
    public final synchronized void handleParticipantMessage(GUID_t remoteGuid, DiscoveredParticipantData participantData) {
        DiscoveredParticipantData knownParticipant = null;
        LeaseExpiryTask participantLease = null;
        synchronized (participant.discoveredParticipants) {
            knownParticipant = participant.discoveredParticipants.get(remoteGuid);
            if (knownParticipant != null) {
                LOG.trace("Received SPDP message from known Participant {}", remoteGuid);
                // Reusing the stored task lets cancelLease below reach the future that is actually
                // pending.
                participantLease = knownParticipant.participantRemover;
            } else {
                if (participantData != null) {
                    // The local participant's own GUID can reach this point, for example when
                    // IGNORE_LOCAL_PUBLISHERS is off. Only the log is skipped; the participant is
                    // still stored and leased.
                    if (!remoteGuid.equals(participant.guid)) {
                        LOG.info("Discovered a remote Participant: {} ", remoteGuid);
                    }
                    // Both unicast lists are registered with the transport channel before the
                    // reply below is sent.
                    participant.transportChannel.addLocators(participantData.defaultUnicastLocatorList);
                    participant.transportChannel.addLocators(participantData.metatrafficUnicastLocatorList);
                    participantLease = new LeaseExpiryTask(remoteGuid.getGuidPrefix());
                    // Writer choice: if any metatraffic locator has kind 1 or 2, the UDP writer is
                    // used, otherwise the TCP writer. forwardKnownParticipants applies the same
                    // rule.
                    if (hasIpLocator(participantData)) {
                        // The NullReaderProxy addresses the remote SPDP reader (remote prefix plus
                        // this reader's entity id) through its metatraffic locators, so the local
                        // announcement is sent to it directly.
                        participant.udpWriter.sendChangeToReader(new NullReaderProxy(new GUID_t(remoteGuid.getGuidPrefix(), 65735),
                         participantData.metatrafficUnicastLocatorList, participantData.metatrafficMulticastLocatorList,
                          transientLocalParams));
                    } else {
                        participant.tcpWriter.sendChangeToReader(new NullReaderProxy(new GUID_t(remoteGuid.getGuidPrefix(), 65735),
                         participantData.metatrafficUnicastLocatorList, participantData.metatrafficMulticastLocatorList,
                          transientLocalParams));
                    }
                    // This runs before storeParticipant, so the newcomer is not yet among the
                    // entries forwarded to it.
                    forwardKnownParticipants(participantData);
                    // announce the new remote participant to the builtin reader history cache
                    if ((this.historyCache2 != null)
                     && (Arrays.equals(participantData.participantGUID.getGuidPrefix(), this.guid.getGuidPrefix()) == false)) {
                        // Only when a cache is attached and the prefix differs from this reader's
                        // own, an ALIVE change carrying the discovered data and its receive
                        // context is added.
                        CacheChange change = new CacheChange(participant.configuration);
                        change.setKind(ChangeKind_t.ALIVE);
                        change.context = participantData.context;
                        change.setData_value(participantData);
                        this.historyCache2.add_change(change);
                    }
                }
            }
            // participantRemover is set on the incoming data first, so a first-time entry carries
            // its task. For a known entry, the stored object's update() decides what is kept.
            if (participantData != null) {
                participantData.participantRemover = participantLease;
                storeParticipant(participantData);
            }
        }

        // participantLease is null only for an unknown participant with no data; in that case no
        // lease is scheduled.
        if (participantLease != null) {
            LOG.trace("Renew lease for remote participant {}", remoteGuid);
            // Cancelling first matters: otherwise the old future would still fire and remove the
            // participant at the earlier deadline.
            participantLease.cancelLease();
            // Priority is the incoming leaseDuration, then the stored one, then the default. For
            // example, refreshParticipant on a participant stored with a 30 s lease reschedules
            // for 30 s.
            Duration duration = DDSIConfiguration.DEFAULT_PARTICIPANT_LEASE_DURATION;
            if (participantData != null && participantData.leaseDuration != null) {
                duration = participantData.leaseDuration;
            } else if (knownParticipant != null && knownParticipant.leaseDuration != null) {
                duration = knownParticipant.leaseDuration;
            }
            participantLease.scheduleLease(duration);
        }

    }

    /**
     * Called on lease expiry or explicit dispose. Order: drop the map entry, its locators and the
     * CM entry. Then unmatch the six builtin proxies, each looked up through a pooled GUID that is
     * released right after. Then clear user endpoints, clear CM topics, remove locators by prefix,
     * push the disposal to the history cache, and call clean. The outer finally returns the
     * participant GUID to the pool on every path.
     */
    public final void removeRemoteParticipant(byte[] guidPrefix) {
        GUID_t remoteGuid = GuidPool.acquire(guidPrefix, 449);
        // 449 is the fixed entity Id of the participant
        try {
        	// Removing the entry first means that a later handleParticipantMessage for the same
        	// GUID treats it as a new participant.
        	DiscoveredParticipantData removedParticipant = participant.discoveredParticipants.remove(remoteGuid);
        	participant.transportChannel.removeLocators(remoteGuid);
        	if (participant.configuration.SUBSCRIBE_CM_TOPICS.value) {
        		participant.cmTopicsOne.removeParticipant(remoteGuid);
        	}
        	// Entity id 967 matches the proxy that createBuiltinEndpoints adds to the publications
        	// writer for bit 8. Each later pair likewise mirrors one branch of that method.
        	GUID_t pubReaderGuid = GuidPool.acquire(guidPrefix, 967);
        	Reader pubReader = participant.pubManager.getPublicationsWriter().getReaderProxy(pubReaderGuid);
        	if (pubReader != null) {
        		participant.pubManager.getPublicationsWriter().unmatchReader(pubReader);
        	}
        	// Each pooled GUID is only a lookup key here and goes back to the pool once its lookup
        	// and unmatch are done.
        	GuidPool.release(pubReaderGuid);
        	GUID_t pubWriterGuid = GuidPool.acquire(guidPrefix, 962);
        	Writer pubWriter = participant.subManager.getPublicationsReader().getWriterProxy(pubWriterGuid);
        	if (pubWriter != null) {
        		participant.subManager.getPublicationsReader().removeWriterProxy(pubWriter);
        	}
        	GuidPool.release(pubWriterGuid);
        	GUID_t subReaderGuid = GuidPool.acquire(guidPrefix, 1223);
        	Reader subReader = participant.subManager.getSubscriptionsWriter().getReaderProxy(subReaderGuid);
        	if (subReader != null) {
        		participant.subManager.getSubscriptionsWriter().unmatchReader(subReader);
        	}
        	GuidPool.release(subReaderGuid);
        	GUID_t subWriterGuid = GuidPool.acquire(guidPrefix, 1218);
        	Writer subWriter = participant.pubManager.getSubscriptionsReader().getWriterProxy(subWriterGuid);
        	if (subWriter != null) {
        		participant.pubManager.getSubscriptionsReader().removeWriterProxy(subWriter);
        	}
        	GuidPool.release(subWriterGuid);
        	GUID_t topicReaderGuid = GuidPool.acquire(guidPrefix, 711);
        	Reader topicReader = participant.topManager.getTopicsWriter().getReaderProxy(topicReaderGuid);
        	if (topicReader != null) {
        		participant.topManager.getTopicsWriter().unmatchReader(topicReader);
        	}
        	GuidPool.release(topicReaderGuid);
        	GUID_t topicWriterGuid = GuidPool.acquire(guidPrefix, 706);
        	Writer topicWriter = participant.topManager.getTopicsReader().getWriterProxy(topicWriterGuid);
        	if (topicWriter != null) {
        		participant.topManager.getTopicsReader().removeWriterProxy(topicWriter);
        	}
        	GuidPool.release(topicWriterGuid);
        	// Each manager call has its own catch of Throwable, so a failure in one is logged and
        	// the remaining cleanup still runs.
        	try {
        		participant.pubManager.removeParticipantWriters(guidPrefix);
        	} catch (Throwable e) {
        		LOG.warn("Removing remote participant {} : exception in writersManager : {}", remoteGuid, e.toString());
        	}
        	try {
        		participant.subManager.removeParticipantReaders(guidPrefix);
        	} catch (Throwable e) {
        		LOG.warn("Removing remote participant {} : exception in readersManager : {}", remoteGuid, e.toString());
        	}
        	if (participant.configuration.SUBSCRIBE_CM_TOPICS.value) {
        		participant.cmTopicsTwo.removeParticipant(guidPrefix);
        		participant.cmTopicsThree.removeParticipant(guidPrefix);
        	}
        	// A second locator cleanup keyed by prefix, in addition to the GUID-keyed
        	// removeLocators call above.
        	participant.transportChannel.removeParticipantLocators(guidPrefix);
        	if ((this.historyCache2 != null) && (Arrays.equals(removedParticipant.participantGUID.getGuidPrefix(), this.guid.getGuidPrefix()) == false)) {
        		// The removed data is reused as the disposal sample. keyHash falls back to the
        		// participant GUID when the announcement carried none, so the cache change has a
        		// key.
        		removedParticipant.statusInfo = 3;
        		if (removedParticipant.keyHash == null) {
        			removedParticipant.keyHash = removedParticipant.participantGUID;
        		}
        		CacheChange change = new CacheChange(participant.configuration);
        		change.setKind(ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
        		change.setData_value(removedParticipant);
        		change.context = removedParticipant.context;
        		this.historyCache2.add_change(change);
        	}
        	// clean runs last, after the history cache has received the data.
        	removedParticipant.clean(participant);
        } finally {
        	GuidPool.release(remoteGuid);
        }

    }

    /**
     * On first sight the incoming object is stored as is; otherwise the entry is replaced by the
     * result of stored.update(incoming). handleParticipantMessage calls this while holding the
     * discoveredParticipants lock.
     */
    private void storeParticipant(DiscoveredParticipantData participantData) {
        //store discovered participant
    	if (!participant.discoveredParticipants.containsKey(participantData.participantGUID)) {
            participant.discoveredParticipants.put(participantData.participantGUID, participantData);
        } else {
            participant.discoveredParticipants.put(participantData.participantGUID, participant.discoveredParticipants.get(participantData.participantGUID)
             .update(participantData));
        }
    }

    /**
     * Only runs when SPDP_PROPAGATION is enabled. It sends every stored participant entry to the
     * new participant through the transport chosen by hasIpLocator. The caller holds the map lock,
     * which keeps the iteration consistent.
     */
    private void forwardKnownParticipants(DiscoveredParticipantData participantData) {
        if (participant.configuration.SPDP_PROPAGATION.value) {
            LOG.debug("Forward known Participants to newly discovered one: {}", participantData.participantGUID);
            if (hasIpLocator(participantData)) {
                for (DiscoveredParticipantData data : participant.discoveredParticipants.values()) {
                    // A fresh CacheChange is built per entry, so no change object is shared
                    // between sends.
                    CacheChange change = new CacheChange(participant.configuration);
                    change.setData_value(data);
                    participant.udpWriter.sendChangeViaChannel(change, participantData);
                }
            } else {
                for (DiscoveredParticipantData data : participant.discoveredParticipants.values()) {
                    CacheChange change = new CacheChange(participant.configuration);
                    change.setData_value(data);
                    participant.tcpWriter.sendChangeViaChannel(change, participantData);
                }
            }
        }
    }

    /**
     * Defers a matchReader call to the timer thread. createBuiltinEndpoints uses it so that
     * subscriptions reader proxies are matched only after READERS_ADVERTISEMENT_DELAY.
     */
    final static class EndpointTask implements Runnable {

        private WriterBase endpointManager;

        private Reader endpoint;

        public EndpointTask(WriterBase endpointManager, Reader endpoint) {
            super();
            this.endpointManager = endpointManager;
            this.endpoint = endpoint;
        }

        @Override
        public final void run() {
            endpointManager.matchReader(endpoint);
        }

    }

    @Override
    public final synchronized void handleData(DataFragMessage fragment) {
        if (participant.configuration.IGNORE_LOCAL_PUBLISHERS.value && Arrays.equals(fragment.getGuidPrefix(), guid.getGuidPrefix())) {
            LOG.trace("Received SPDP message from my own participant: ignore it");
            return;
        } else if (fragment.getWriterEntityId() != 65730) {
            // ignore DATA not sent by the SPDP participant writer
            return;
        } else {
            // A new data object is created for every message, so the decoding never overwrites
            // stored participant data.
            DiscoveredParticipantData participantData = participant.createParticipantData();
            participantData.readPayload(fragment.getSerializedPayload());
            participantData.readInlineQoS(fragment.getInlineQos());
            participantData.context = fragment.getContext();
            // In noMulticast mode both multicast lists are nulled. As a result, later proxies and
            // hasIpLocator see only unicast locators.
            if (participant.noMulticast
             && participantData.metatrafficMulticastLocatorList != null
             && participantData.metatrafficMulticastLocatorList.length > 0) {
                LOG.trace("SPDP with multicast locator received - multicast locators will be removed, as only unicast ones will be used");
                participantData.metatrafficMulticastLocatorList = null;
                participantData.defaultMulticastLocatorList = null;
            }
            // A disposal needs both a keyHash and a disposed statusInfo. The lease is cancelled
            // before removal so the timer does not run a second removal. An unknown keyHash is
            // ignored.
            if ((participantData.keyHash != null) && ChangeKinds.isDisposed(participantData.statusInfo)) {
                LOG.trace("Received SPDP message to dispose Participant [{}]", participantData.keyHash);
                DiscoveredParticipantData discoveredParticipant = participant.discoveredParticipants.get(participantData.keyHash);
                if (discoveredParticipant != null) {
                    LOG.info("Remote Participant {} is explicitly disposed", discoveredParticipant.participantGUID);
                    discoveredParticipant.participantRemover.cancelLease();
                    removeRemoteParticipant(discoveredParticipant.participantGUID.getGuidPrefix());
                }
            } else if (participantData.participantGUID.equals(GUID_t.GUID_UNKNOWN)) {
                // GUID_UNKNOWN after decoding means the payload gave no usable participant GUID,
                // so the message is dropped.
                LOG.warn("Problem decoding SPDP message");
                return;
            } else {
                LOG.trace("Received SPDP message from Participant [{}]", participantData.participantGUID);
                // Applies to data whose vendorId equals VENDOR_ID_ENTERPRISE and has multicast
                // metatraffic locators, when local UDP discovery has locators. Such data is
                // accepted only if one of its multicast addresses equals a local discovery locator
                // address byte for byte; with no match it is dropped with a warning.
                if (Arrays.equals(participantData.vendorId, DDSIConfiguration.VENDOR_ID_ENTERPRISE)
                 && (participant.getUdpDiscovery() != null) && (participant.getUdpDiscovery().getLocators().length != 0)
                 && (participantData.metatrafficMulticastLocatorList != null)
                 && (participantData.metatrafficMulticastLocatorList.length != 0)) {
                    boolean sharedMulticast = false;
                    Locator[] ownLocators = participant.getUdpDiscovery().getLocators();
                    // Nested search that breaks out of both loops on the first equal address, the
                    // same test as hasSharedMulticastLocator.
                    for (Locator l1 : ownLocators) {
                        for (Locator l2 : participantData.metatrafficMulticastLocatorList) {
                            if (Arrays.equals(l1.getAddress(), l2.getAddress())) {
                                sharedMulticast = true;
                                break;
                            }
                        }
                        if (sharedMulticast) {
                            break;
                        }
                    }
                    if (!sharedMulticast) {
                        LOG.warn("Remote Participant {} is OpenSplice and uses a different multicast IP than me. I ignore him because he won't be able to send multicast SPDP messages to me.", participantData.participantGUID);
                        return;
                    }
                }
                // Only announcements that pass every check above reach registerParticipant.
                participant.registerParticipant(this, participantData);
            }
        }
    }

    /**
     * Returns true at the first local/remote address match. It expects the remote multicast list
     * to be non-null.
     */
    private boolean hasSharedMulticastLocator(DiscoveredParticipantData participantData) {
        Locator[] ownLocators = participant.getUdpDiscovery().getLocators();
        for (Locator l1 : ownLocators) {
            for (Locator l2 : participantData.metatrafficMulticastLocatorList) {
                if (Arrays.equals(l1.getAddress(), l2.getAddress())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For each bit set in availableBuiltinEndpoints, builds a GUID from the remote prefix and a
     * fixed entity id, and adds a proxy only if none with that GUID exists. Repeated calls with
     * the same data therefore add nothing new. Reader proxies get WRITERS_RELIABILITYQUEUE_SIZE
     * and writer proxies get READERS_ORDERQUEUE_SIZE, all with builtinEndpointParams. Example:
     * mask 0x0C passes the bit-8 and bit-4 tests only.
     */
    public final void createBuiltinEndpoints(DiscoveredParticipantData participantData) {
        if ((participantData.availableBuiltinEndpoints & 8) != 0) {
            // Check if the remote reader is already known
            GUID_t curGuid = new GUID_t(participantData.participantGUID.getGuidPrefix(), 967);
            // The check and the match run under the writer's monitor, so other code that locks the
            // same writer cannot interleave between them.
            synchronized (participant.pubManager.getPublicationsWriter()) {
                if (participant.pubManager.getPublicationsWriter().getReaderProxy(curGuid) == null) {
                    LOG.trace("Discovered participant [{}] has a PUBLICATIONS_READER", participantData.participantGUID);
                    ReliableReaderProxy proxy =
                     new ReliableReaderProxy(curGuid, participantData.metatrafficUnicastLocatorList,
                      participantData.metatrafficMulticastLocatorList, builtinEndpointParams,
                      participant.configuration.WRITERS_RELIABILITYQUEUE_SIZE.value);
                    participant.pubManager.getPublicationsWriter().matchReader(proxy);
                }
            }
        }
        if ((participantData.availableBuiltinEndpoints & 4) != 0) {
            // Check if the remote writer is already known
            GUID_t curGuid = new GUID_t(participantData.participantGUID.getGuidPrefix(), 962);
            synchronized (participant.subManager.getPublicationsReader()) {
                if (participant.subManager.getPublicationsReader().getWriterProxy(curGuid) == null) {
                    LOG.trace("Discovered participant [{}] has a PUBLICATIONS_WRITER", participantData.participantGUID);
                    WriterProxy proxy =
                     new WriterProxy(curGuid, participantData.metatrafficUnicastLocatorList,
                      participantData.metatrafficMulticastLocatorList, participant.configuration.READERS_ORDERQUEUE_SIZE.value,
                       builtinEndpointParams);
                    participant.subManager.getPublicationsReader().addWriterProxy(proxy);
                }
            }
        }
        if ((participantData.availableBuiltinEndpoints & 0x20) != 0) {
            // Check if the remote reader is already known
            GUID_t curGuid = new GUID_t(participantData.participantGUID.getGuidPrefix(), 1223);
            synchronized (participant.subManager.getSubscriptionsWriter()) {
                if (participant.subManager.getSubscriptionsWriter().getReaderProxy(curGuid) == null) {
                    LOG.trace("Discovered participant [{}] has a SUBSCRIPTIONS_READER", participantData.participantGUID);
                    ReliableReaderProxy proxy =
                     new ReliableReaderProxy(curGuid, participantData.metatrafficUnicastLocatorList,
                      participantData.metatrafficMulticastLocatorList, builtinEndpointParams,
                      participant.configuration.WRITERS_RELIABILITYQUEUE_SIZE.value);
                    try {
                        // This proxy is not matched right away: an EndpointTask matches it after
                        // READERS_ADVERTISEMENT_DELAY, converted to milliseconds.
                        participant.timerExecutor.schedule(new EndpointTask(participant.subManager.getSubscriptionsWriter(),
                         proxy), participant.configuration.READERS_ADVERTISEMENT_DELAY.value.getDuration(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
                    } catch (RejectedExecutionException e) {
                        // As in scheduleLease, a rejection is ignored only when the executor has
                        // shut down; otherwise it is rethrown.
                        if (!participant.timerExecutor.isShutdown()) {
                            throw e;
                        }
                    }
                }
            }
        }
        if ((participantData.availableBuiltinEndpoints & 0x10) != 0) {
            // Check if the remote writer is already known
            GUID_t curGuid = new GUID_t(participantData.participantGUID.getGuidPrefix(), 1218);
            synchronized (participant.pubManager.getSubscriptionsReader()) {
                if (participant.pubManager.getSubscriptionsReader().getWriterProxy(curGuid) == null) {
                    LOG.trace("Discovered participant [{}] has a SUBSCRIPTIONS_WRITER", participantData.participantGUID);
                    WriterProxy proxy =
                     new WriterProxy(curGuid, participantData.metatrafficUnicastLocatorList,
                      participantData.metatrafficMulticastLocatorList, participant.configuration.READERS_ORDERQUEUE_SIZE.value,
                       builtinEndpointParams);
                    participant.pubManager.getSubscriptionsReader().addWriterProxy(proxy);
                }
            }
        }
        if ((participantData.availableBuiltinEndpoints & 0x2000) != 0) {
            // Check if the remote reader is already known
            GUID_t curGuid = new GUID_t(participantData.participantGUID.getGuidPrefix(), 711);
            if (participant.topManager.getTopicsWriter().getReaderProxy(curGuid) == null) {
                LOG.trace("Discovered participant [{}] has a TOPICS_READER", participantData.participantGUID);

                ReliableReaderProxy proxy =
                 new ReliableReaderProxy(curGuid, participantData.metatrafficUnicastLocatorList,
                  participantData.metatrafficMulticastLocatorList, builtinEndpointParams,
                  participant.configuration.WRITERS_RELIABILITYQUEUE_SIZE.value);
                participant.topManager.getTopicsWriter().matchReader(proxy);
            }
        }
        if ((participantData.availableBuiltinEndpoints & 0x1000) != 0) {
            // Check if the remote writer is already known
            GUID_t curGuid = new GUID_t(participantData.participantGUID.getGuidPrefix(), 706);
            if (participant.topManager.getTopicsReader().getWriterProxy(curGuid) == null) {
                LOG.trace("Discovered participant [{}] has a TOPICS_WRITER", participantData.participantGUID);

                WriterProxy proxy = new WriterProxy(curGuid, participantData.metatrafficUnicastLocatorList,
                 participantData.metatrafficMulticastLocatorList, participant.configuration.READERS_ORDERQUEUE_SIZE.value,
                  builtinEndpointParams);
                participant.topManager.getTopicsReader().addWriterProxy(proxy);
            }
        }

        // With SUBSCRIBE_CM_TOPICS, the local CM readers get writer proxies for bits 1, 4 and 0x10
        // of availableCmBuiltinEndpoints.
        if (participant.configuration.SUBSCRIBE_CM_TOPICS.value) {
        	if ((participantData.availableCmBuiltinEndpoints & 1) != 0) {
        		GUID_t curGuid =
        				new GUID_t(participantData.participantGUID.getGuidPrefix(), 322);
        		synchronized (participant.cmTopicsOne.getCmParticipantsReader()) {
        			if (participant.cmTopicsOne.getCmParticipantsReader().getWriterProxy(curGuid) == null) {
        				LOG.trace("Discovered participant [{}] has a CMPARTICIPANTS_WRITER", participantData.participantGUID);
        				WriterProxy proxy =
        						new WriterProxy(curGuid, participantData.metatrafficUnicastLocatorList,
        								participantData.metatrafficMulticastLocatorList, participant.configuration.READERS_ORDERQUEUE_SIZE.value,
        								builtinEndpointParams);
        				participant.cmTopicsOne.getCmParticipantsReader().addWriterProxy(proxy);
        			}
        		}
        	}
        	if ((participantData.availableCmBuiltinEndpoints & 4) != 0) {
        		// Check if the remote writer is already known
        		GUID_t curGuid = new GUID_t(participantData.participantGUID.getGuidPrefix(), 578);
        		synchronized (participant.cmTopicsThree.getCmSubscribersReader()) {
        			if (participant.cmTopicsThree.getCmSubscribersReader().getWriterProxy(curGuid) == null) {
        				LOG.trace("Discovered participant [{}] has a CMPARTICIPANTS_WRITER", participantData.participantGUID);
        				WriterProxy proxy =
        						new WriterProxy(curGuid, participantData.metatrafficUnicastLocatorList,
        								participantData.metatrafficMulticastLocatorList, participant.configuration.READERS_ORDERQUEUE_SIZE.value,
        								builtinEndpointParams);
        				participant.cmTopicsThree.getCmSubscribersReader().addWriterProxy(proxy);
        			}
        		}
        	}
        	if ((participantData.availableCmBuiltinEndpoints & 0x10) != 0) {
        		// Check if the remote writer is already known
        		GUID_t curGuid = new GUID_t(participantData.participantGUID.getGuidPrefix(), 834);
        		synchronized (participant.cmTopicsTwo.getCmPublishersReader()) {
        			if (participant.cmTopicsTwo.getCmPublishersReader().getWriterProxy(curGuid) == null) {
        				LOG.trace("Discovered participant [{}] has a CMPARTICIPANTS_WRITER", participantData.participantGUID);
        				WriterProxy proxy =
        						new WriterProxy(curGuid, participantData.metatrafficUnicastLocatorList,
        								participantData.metatrafficMulticastLocatorList, participant.configuration.READERS_ORDERQUEUE_SIZE.value,
        								builtinEndpointParams);
        				participant.cmTopicsTwo.getCmPublishersReader().addWriterProxy(proxy);
        			}
        		}
        	}
        }
        // With PUBLISH_CM_TOPICS, the local CM writers get reader proxies for bits 2, 8 and 0x20
        // of availableCmBuiltinEndpoints.
        if (participant.configuration.PUBLISH_CM_TOPICS.value) {
        	if ((participantData.availableCmBuiltinEndpoints & 2) != 0) {
        		GUID_t curGuid = new GUID_t(participantData.participantGUID.getGuidPrefix(), 327);
        		synchronized (participant.cmTopicsOne.getCmParticipantsWriter()) {
        			if (participant.cmTopicsOne.getCmParticipantsWriter().getReaderProxy(curGuid) == null) {
        				LOG.trace("Discovered CM participant [{}] has a CMPARTICIPANTS_READER", participantData.participantGUID);
        				ReliableReaderProxy proxy =
        						new ReliableReaderProxy(curGuid, participantData.metatrafficUnicastLocatorList,
        								participantData.metatrafficMulticastLocatorList, builtinEndpointParams,
        								participant.configuration.WRITERS_RELIABILITYQUEUE_SIZE.value);
        				participant.cmTopicsOne.getCmParticipantsWriter().matchReader(proxy);
        			}
        		}
        	}
        	if ((participantData.availableCmBuiltinEndpoints & 8) != 0) {
        		// Check if the remote reader is already known
        		GUID_t curGuid = new GUID_t(participantData.participantGUID.getGuidPrefix(), 583);
        		synchronized (participant.cmTopicsTwo.getCmPublishersWriter()) {
        			if (participant.cmTopicsTwo.getCmPublishersWriter().getReaderProxy(curGuid) == null) {
        				LOG.trace("Discovered CM participant [{}] has a CMPUBLISHERS_READER", participantData.participantGUID);
        				ReliableReaderProxy proxy =
        						new ReliableReaderProxy(curGuid, participantData.metatrafficUnicastLocatorList,
        								participantData.metatrafficMulticastLocatorList, builtinEndpointParams,
        								participant.configuration.WRITERS_RELIABILITYQUEUE_SIZE.value);
        				participant.cmTopicsTwo.getCmPublishersWriter().matchReader(proxy);
        			}
        		}
        	}
        	if ((participantData.availableCmBuiltinEndpoints & 0x20) != 0) {
        		GUID_t curGuid = new GUID_t(participantData.participantGUID.getGuidPrefix(), 839);
        		synchronized (participant.cmTopicsThree.getCmSubscribersWriter()) {
        			if (participant.cmTopicsThree.getCmSubscribersWriter().getReaderProxy(curGuid) == null) {
        				LOG.trace("Discovered CM participant [{}] has a CMSUBSCRIBERS_READER", participantData.participantGUID);
        				ReliableReaderProxy proxy =
        						new ReliableReaderProxy(curGuid, participantData.metatrafficUnicastLocatorList,
        								participantData.metatrafficMulticastLocatorList, builtinEndpointParams,
        								participant.configuration.WRITERS_RELIABILITYQUEUE_SIZE.value);
        				participant.cmTopicsThree.getCmSubscribersWriter().matchReader(proxy);
        			}
        		}
        	}
        }
    }

    /**
     * Accepts a non-null cache only when none is set; otherwise it warns and keeps the current
     * one. On success it replays an ALIVE change for each known participant whose prefix differs
     * from this reader's, so the new cache starts in step with the map.
     */
    public final void setHistoryCache2(DDSIReaderHistoryCache historyCache2) {
        synchronized (lock) {
            if ((historyCache2 == null) || (this.historyCache2 != null)) {
                LOG.warn("SPDPbuiltinParticipantReader: Set builtinReaderHistoryCache failed.");
            } else {
                this.historyCache2 = historyCache2;
                // The map lock keeps discovery from changing the map during the replay loop.
                synchronized (participant.discoveredParticipants) {
                    for (DiscoveredParticipantData data : participant.discoveredParticipants.values()) {
                        if (Arrays.equals(data.participantGUID.getGuidPrefix(), this.guid.getGuidPrefix()) == false) {
                            CacheChange change = new CacheChange(participant.configuration);
                            change.setKind(ChangeKind_t.ALIVE);
                            change.setData_value(data);
                            change.context = data.context;
                            this.historyCache2.add_change(change);
                        }
                    }
                }
            }
        }
    }

    /**
     * After this, no cache changes are produced until setHistoryCache2 installs a new cache, which
     * it now accepts.
     */
    public final void clearHistoryCache() {
        synchronized (lock) {
            this.historyCache2 = null;
        }
    }

    /**
     * Returns true as soon as any metatraffic locator has kind 1 or 2, checking the multicast list
     * first and then unicast. Null or empty lists are skipped. For example, data with only a
     * kind-4 unicast locator returns false, which selects the TCP writer.
     */
    private static boolean hasIpLocator(DiscoveredParticipantData participantData) {
        if (participantData.metatrafficMulticastLocatorList != null && participantData.metatrafficMulticastLocatorList.length > 0) {
        	for (Locator l : participantData.metatrafficMulticastLocatorList) {
        		if (l.getKind() == 1 || l.getKind() == 2) {
        			return true;
        		}
        	}
        }
        if (participantData.metatrafficUnicastLocatorList != null && participantData.metatrafficUnicastLocatorList.length > 0) {
        	for (Locator l : participantData.metatrafficUnicastLocatorList) {
        		if (l.getKind() == 1 || l.getKind() == 2) {
        			return true;
        		}
        	}
        }
        return false;
    }
}
