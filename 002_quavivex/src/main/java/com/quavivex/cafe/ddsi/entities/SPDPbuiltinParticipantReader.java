/*
 * Receives SPDP participant announcements, keeps the parent participant's table of remote
 * participants current, and ties each entry to a lease timer that removes the participant unless a
 * new announcement renews it in time. treatDataSubMessage decodes each announcement. It then
 * either disposes the named participant through removeRemoteParticipant or hands this reader and
 * the decoded data to the parent's renewLeaseAndMatchBuiltinEndpoints. renewParticipantLease
 * inserts or merges the entry under a lock on remote_participants, matches a new peer's SPDP
 * reader to the local SPDP writer, and reschedules a ParticipantRemover on the participant's
 * timer. removeRemoteParticipant undoes what discovery set up: the table entry, the SEDP and CM
 * proxies, the user endpoint matches and the connections. An optional history cache, attached with
 * setBuiltinReaderCache, gets an ALIVE change per remote participant discovered and a disposed
 * change per removal, never one for the local participant's own prefix.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.TopicKind_t;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.struct.StatusInfo_t;
import com.quavivex.cafe.ddsi.mem.MemManager;
import com.quavivex.cafe.ddsi.messages.DataSubMessage;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.DurabilityImpl;
import com.quavivex.cafe.ddsi.policy.ReliabilityImpl;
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

public class SPDPbuiltinParticipantReader extends StatelessBesteffortReader{

	private static final Logger LOG = Loggers.LOGGER_DISCOVERY;
	/**
	 * QoS given to the best-effort proxy of each remote SPDP reader; it holds only a
	 * transient-local durability entry. Being static, the same map is passed for every
	 * participant.
	 */
	protected static TLongObjectMap<Parameter<?>> spdpProxyQoS = new TLongObjectHashMap<Parameter<?>>(1);
	/**
	 * QoS passed to every reliable SEDP and CM proxy built in addMatchingBuiltinEndpoints:
	 * transient-local durability plus reliable reliability, filled in the static block below.
	 */
	protected static TLongObjectMap<Parameter<?>> sedpProxyQoS;
	static {
		// Both maps are built once at class load; sedpProxyQoS repeats the same durability and
		// adds the reliability entry.
		spdpProxyQoS.put(PID.PID_DURABILITY, new Parameter<>(PID.PID_DURABILITY, new DurabilityImpl().withTransientLocal()));
		sedpProxyQoS = new TLongObjectHashMap<Parameter<?>>(1);
		sedpProxyQoS.put(PID.PID_DURABILITY, new Parameter<>(PID.PID_DURABILITY, new DurabilityImpl().withTransientLocal()));
		sedpProxyQoS.put(PID.PID_RELIABILITY, new Parameter<>(PID.PID_RELIABILITY, new ReliabilityImpl().withReliable()));
	}
	
	/**
	 * Optional cache mirroring remote participant arrivals and removals; null while none is
	 * attached. It is set and cleared under lock, and renewParticipantLease and
	 * removeRemoteParticipant test it for null before each use.
	 */
	private DDSIReaderHistoryCache builtinHistoryCache = null;
	/**
	 * Guards attach and detach of builtinHistoryCache; it is distinct from the object monitor that
	 * renewParticipantLease and treatDataSubMessage synchronize on.
	 */
	private final Object lock = new Object();
	
	/**
	 * Lease timer for one remote participant, known only by its GUID prefix. Each renewal cancels
	 * the pending task and schedules this same object again, so timely announcements keep pushing
	 * the removal back; when it fires, the whole participant is torn down through
	 * removeRemoteParticipant.
	 */
	public class ParticipantRemover implements Runnable {
		
	    private byte[] guidprefix;
	    /**
	     * Handle from the last successful schedule; null until then, and left unchanged when
	     * scheduling is rejected.
	     */
	    private ScheduledFuture<?> task = null;

	    public ParticipantRemover(byte[] prefix) {
		this.guidprefix = prefix;
	    }

	    /**
	     * Runs on the timer thread once the lease elapses without a renewal having cancelled the
	     * task first.
	     */
	    @Override
	    public void run() {
	    	LOG.info("Duration lease expired for remote Participant {}", this.guidprefix);
	    	removeRemoteParticipant(this.guidprefix);
	    }

	    /**
	     * The mayInterruptIfRunning argument is ignored: the task is always cancelled without
	     * interrupting, so a removal already running completes. Does nothing if the remover was
	     * never scheduled.
	     */
	    public synchronized void cancel(boolean mayInterruptIfRunning) {
	    	if (this.task != null) {
		    	    this.task.cancel(false);
		    	    // purge cancelled tasks from the timer
		    	    SPDPbuiltinParticipantReader.this.participant.timer.purge();
	    	}

	    }

	    /**
	     * The lease is converted to nanoseconds, so a 10 s lease is scheduled 10,000,000,000 ns
	     * ahead. A rejection is swallowed only when the timer is shut down: a warning is logged
	     * and the GUID built for the message is handed back to MemManager. Any other rejection is
	     * rethrown to the caller.
	     */
	    public synchronized void schedule(Duration duration) {
	    	try{
		    	this.task = SPDPbuiltinParticipantReader.this.participant.timer.schedule(this, duration.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
	    	} catch (RejectedExecutionException ree) {
				if (!SPDPbuiltinParticipantReader.this.participant.timer.isShutdown())
					throw ree;
				GUID_t remoteParticipantGUID = MemManager.newGuid_t(this.guidprefix, EntityId_t.ENTITYID_PARTICIPANT);
				LOG.warn("Do not schedule removal of participant {} : the Thread pool is over.", remoteParticipantGUID);
				MemManager.deleteGuid_t(remoteParticipantGUID);
	    	}
	    }

		
	}
	
	/**
	 * The reader's GUID is the local prefix plus the SPDP builtin participant reader entity id.
	 * The multicast list is passed to the superclass, then the field is set to null so this reader
	 * holds no multicast locators afterwards.
	 */
	public SPDPbuiltinParticipantReader (byte[] guidPrefix, Locator[] unicastLocatorList, Locator[] multicastLocatorList, DiscoveryParticipant<?, ?, ?> parentParticipant) {
		super(new GUID_t(guidPrefix, EntityId_t.ENTITYID_SPDP_BUILTIN_PARTICIPANT_READER), unicastLocatorList, multicastLocatorList, TopicKind_t.WITH_KEY, true, null, parentParticipant, null, null);
		this.multicastLocatorList = null;
	}
	
	/**
	 * Lease refresh for a participant already in the table: passing null data skips all discovery
	 * work and only reschedules the remover. Unknown GUIDs are ignored because there is no data to
	 * create an entry from.
	 */
	public synchronized void renewParticipantLease(GUID_t participant_guid) {
		if (this.participant.remote_participants.containsKey(participant_guid)) {
			this.renewParticipantLease(participant_guid, null);
		}
	}
	
	/**
	 * Handles both first announcements and renewals. A known participant reuses its remover. An
	 * unknown one with data gets transports reset, its SPDP reader matched, known participants
	 * forwarded and an ALIVE cache change. Any given data is stored or merged and carries the
	 * remover. The timer is reset after the remote_participants lock is released. Unknown with
	 * null data does nothing.
	 */
	public synchronized void renewParticipantLease(GUID_t participant_guid, SPDPdiscoveredParticipantData participant_data) {
		SPDPdiscoveredParticipantData existingData = null;
		ParticipantRemover participantRemover = null;
		synchronized (this.participant.remote_participants) {
			existingData = this.participant.remote_participants.get(participant_guid);
			if (existingData != null) {
			    LOG.trace("Received SPDP message from known Participant {}", participant_guid);
			    participantRemover = existingData.participantRemover;
			} else if (participant_data != null) {
				// The local participant can take this path as well, so only other participants are
				// logged as discovered.
				if (!participant_guid.equals(this.participant.guid_t)) {
			    	LOG.info("Discovered a remote Participant: {} ", participant_guid);
				}

			    // Both unicast locator lists of the newcomer go to the channels manager before the
			    // proxy that sends to them is created.
			    this.participant.channelsManager.resetTransportProperties(participant_data.defaultUnicastLocatorList);
			    this.participant.channelsManager.resetTransportProperties(participant_data.metatrafficUnicastLocatorList);

			    // Keyed by prefix only; removeRemoteParticipant rebuilds each entity GUID from
			    // that prefix.
			    participantRemover = new ParticipantRemover(participant_guid.getGuidPrefix());
			    // Best-effort proxy for the peer's SPDP reader on its metatraffic locators, so the
			    // local SPDP writer starts sending announcements to it.
			    this.participant.getSPDPbuiltinParticipantWriter().matched_reader_add(new BestEffortReaderProxy(
				new GUID_t(participant_guid.getGuidPrefix(), EntityId_t.ENTITYID_SPDP_BUILTIN_PARTICIPANT_READER),
				participant_data.metatrafficUnicastLocatorList,
				participant_data.metatrafficMulticastLocatorList,
				spdpProxyQoS, participant_data.expectsInlineQos));
			    // Called before updateRemoteParticipantData below, so the newcomer has not yet
			    // been put into remote_participants at this point.
			    this.forwardDiscoveryTo(participant_data);
				// The local participant's own prefix is never reported to the cache.
				if (builtinHistoryCache != null && (!Arrays.equals(participant_data.participantGUID.getGuidPrefix(), guid_t.getGuidPrefix()))) {
					CacheChange change = new CacheChange(this.participant.getConfig());
					change.setKind(ChangeKind_t.ALIVE);
					change.setData_value(participant_data);
					builtinHistoryCache.add_change(change);
				}

			}
			// Also taken for a known participant sending fresh data: the remover is attached to
			// the incoming object before it is stored or merged.
			if (participant_data != null) {
			    participant_data.participantRemover = participantRemover;
			    this.updateRemoteParticipantData(participant_data);
			}
		}
		// Null only when the participant is unknown and no data came with the call.
		if (participantRemover != null) {
		    LOG.trace("Renew lease for remote participant {}", participant_guid);
		    participantRemover.cancel(false);
		    // cancel and reset timer
		    Duration appliedLeaseDuration = DDSIConfiguration.DEFAULT_PARTICIPANT_LEASE_DURATION;
		    // Lease choice, in order: the incoming data's lease, then the stored entry's, then the
		    // configured default. E.g. renewParticipantLease(guid) passes null data, so the lease
		    // the participant advertised earlier is reused.
		    if (participant_data != null && participant_data.leaseDuration != null)
				appliedLeaseDuration = participant_data.leaseDuration;
			else if (existingData != null && existingData.leaseDuration != null)
				appliedLeaseDuration = existingData.leaseDuration;
		    // Scheduling the same remover again replaces its stored task handle.
		    participantRemover.schedule(appliedLeaseDuration);
		}
	}

	/**
	 * Tears a remote participant down by GUID prefix; called from ParticipantRemover.run and from
	 * the dispose branch of treatDataSubMessage. Every GUID taken here with MemManager.newGuid_t
	 * is handed back with deleteGuid_t once its lookups are done. The prefix is then used for bulk
	 * removal of user endpoint matches and connections.
	 */
	public void removeRemoteParticipant(byte[] guidprefix) {
	    GUID_t remoteParticipantGUID = MemManager.newGuid_t(guidprefix, EntityId_t.ENTITYID_PARTICIPANT);
	    // The table is keyed by the participant entity GUID built just above.
	    SPDPdiscoveredParticipantData removedData = this.participant.remote_participants.remove(remoteParticipantGUID);
	    this.participant.channelsManager.unregisterParticipantConnection(remoteParticipantGUID);
	    		
	    if (this.participant.config.SUBSCRIBE_CM_TOPICS.value) {
	            this.participant.cmParticipantsManager.removeRemoteParticipant(remoteParticipantGUID);
	    }
	    
	    // Returned to MemManager only after the connection and CM calls that used it.
	    MemManager.deleteGuid_t(remoteParticipantGUID);
	    remoteParticipantGUID = null;

	    // For each of the six SEDP endpoint kinds, the GUID the remote endpoint would have is
	    // rebuilt from the prefix and its proxy, if any, is removed from the local counterpart; a
	    // missing proxy is simply skipped, so endpoints the peer never advertised need no special
	    // case.
	    GUID_t guid = MemManager.newGuid_t(guidprefix, EntityId_t.ENTITYID_SEDP_BUILTIN_PUBLICATIONS_READER);
	    ReaderProxy reader_proxy = this.participant.writersManager.getSEDPbuiltinPublicationsWriter().matched_reader_lookup(guid);
	  	if (reader_proxy != null) {
	  		this.participant.writersManager.getSEDPbuiltinPublicationsWriter().matched_reader_remove(reader_proxy);
	  	}
	  	MemManager.deleteGuid_t(guid);
	    
	    guid = MemManager.newGuid_t(guidprefix, EntityId_t.ENTITYID_SEDP_BUILTIN_PUBLICATIONS_WRITER);
	    WriterProxy writer_proxy = this.participant.readersManager.getSEDPbuiltinPublicationsReader().matched_writer_lookup(guid);
		if (writer_proxy != null) {
			this.participant.readersManager.getSEDPbuiltinPublicationsReader().matched_writer_remove(writer_proxy);
		}
		MemManager.deleteGuid_t(guid);
	    
	    guid = MemManager.newGuid_t(guidprefix, EntityId_t.ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_READER);
	    reader_proxy = this.participant.readersManager.getSEDPbuiltinSubscriptionsWriter().matched_reader_lookup(guid);
	  	if (reader_proxy != null) {
	  		this.participant.readersManager.getSEDPbuiltinSubscriptionsWriter().matched_reader_remove(reader_proxy);
	  	}
	  	MemManager.deleteGuid_t(guid);
		
	    guid = MemManager.newGuid_t(guidprefix, EntityId_t.ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_WRITER);
	    writer_proxy = this.participant.writersManager.getSEDPbuiltinSubscriptionsReader().matched_writer_lookup(guid);
		if (writer_proxy != null) {
			this.participant.writersManager.getSEDPbuiltinSubscriptionsReader().matched_writer_remove(writer_proxy);
		}
		MemManager.deleteGuid_t(guid);
		
	    guid = MemManager.newGuid_t(guidprefix, EntityId_t.ENTITYID_SEDP_BUILTIN_TOPIC_READER);
	    reader_proxy = this.participant.topicsManager.getSEDPbuiltinTopicsWriter().matched_reader_lookup(guid);
	  	if (reader_proxy != null) {
	  		this.participant.topicsManager.getSEDPbuiltinTopicsWriter().matched_reader_remove(reader_proxy);
	  	}
	  	MemManager.deleteGuid_t(guid);
	    
	    guid = MemManager.newGuid_t(guidprefix, EntityId_t.ENTITYID_SEDP_BUILTIN_TOPIC_WRITER);
	    writer_proxy = this.participant.topicsManager.getSEDPbuiltinTopicsReader().matched_writer_lookup(guid);
		if (writer_proxy != null) {
			this.participant.topicsManager.getSEDPbuiltinTopicsReader().matched_writer_remove(writer_proxy);
		}
		MemManager.deleteGuid_t(guid);
		
		// Removes every user-level remote reader and writer whose GUID carries this prefix.
		this.participant.writersManager.removeAllRemoteReaders(guidprefix);
		this.participant.readersManager.removeAllRemoteWriters(guidprefix);
		
		if (this.participant.config.SUBSCRIBE_CM_TOPICS.value) {
		    this.participant.cmPublishersManager.removeAllRemoteSubscribers(guidprefix);
		    this.participant.cmSubscribersManager.removeAllRemotePublishers(guidprefix);
		}
		
		// Connections for the prefix are unregistered only after all matches above are removed.
		this.participant.channelsManager.unregisterEntitiesConnections(guidprefix);
		
		// Notify the builtin reader cache
		if (builtinHistoryCache != null && (!Arrays.equals(removedData.participantGUID.getGuidPrefix(), guid_t.getGuidPrefix()))) {
			// This status value accompanies the disposed-and-unregistered change kind set on the
			// change below.
			removedData.statusInfo = 3;
			CacheChange change = new CacheChange(this.participant.getConfig());
			change.setKind(ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
			change.setData_value(removedData);
			builtinHistoryCache.add_change(change);
		}

		// Released last, after the cache change has been built from it.
		removedData.clean(this.participant);
	}
	

	/**
	 * Stores a first announcement as is; for a known GUID it stores whatever the existing entry's
	 * update() returns for the new data. Called from renewParticipantLease while it holds the
	 * remote_participants lock.
	 */
	private void updateRemoteParticipantData(SPDPdiscoveredParticipantData participant_data) {
    	if (!this.participant.remote_participants.containsKey(participant_data.participantGUID)) {
    		this.participant.remote_participants.put(participant_data.participantGUID, participant_data);
    	} else {
        	SPDPdiscoveredParticipantData updated_participant_data = this.participant.remote_participants.get(participant_data.participantGUID).update(participant_data);        	
        	this.participant.remote_participants.put(participant_data.participantGUID, updated_participant_data);
    	}
	}
	
	/**
	 * Forwarding of SPDP messages.
	 * This function forwards SPDP messages of known Participants to the newly matched
	 * Participant. Forwarding is only executed if the SPDP_PROPAGATION configuration value is set to true.
	 * @param new_participant_data Newly discovered Participant
	 */
	protected void forwardDiscoveryTo(SPDPdiscoveredParticipantData new_participant_data) {
		// Each known participant's data is wrapped in its own change and sent only to the newcomer
		// through sendChangeTo.
		if (this.participant.getConfig().SPDP_PROPAGATION.value) {
			LOG.debug("Forward known Participants to newly discovered one: {}", new_participant_data.participantGUID);
			for (SPDPdiscoveredParticipantData data : this.participant.getRemoteParticipants().values()) {
				CacheChange change = new CacheChange(this.participant.getConfig());
				change.setData_value(data);
				this.participant.getSPDPbuiltinParticipantWriter().sendChangeTo(change, new_participant_data);
			}
		}
	}
	
	/**
	 * Runnable that executes the Writer.matched_reader_add(proxy) method when run,
	 * so that matching can be delayed through the timer.
	 */
	private static class DelayedMatcher implements Runnable {

		/**
		 * Fixed at construction; run adds the proxy when the timer fires, not when the task is
		 * built.
		 */
		private Writer writer;
		private ReaderProxy proxy;

		public DelayedMatcher(Writer writer, ReaderProxy proxy) {
			super();
			this.writer = writer;
			this.proxy = proxy;
		}

		@Override
		public void run() {
			this.writer.matched_reader_add(proxy);
		}

	}



	/**
	 * Entry point for each SPDP DATA message. Own messages are dropped when configured, and so is
	 * anything not from an SPDP participant writer. The rest is decoded into a fresh data object,
	 * multicast is stripped in unicast mode, and the code then picks dispose, decode failure or
	 * normal renewal.
	 */
	@Override
	public synchronized void treatDataSubMessage(DataSubMessage message) {
		
		// With IGNORE_LOCAL_PUBLISHERS set, messages bearing this reader's own GUID prefix are
		// dropped before decoding; otherwise the local participant goes through the same path as
		// remote ones.
		if (this.participant.getConfig().IGNORE_LOCAL_PUBLISHERS.value) {
			if (Arrays.equals(message.getGuidPrefix(), guid_t.getGuidPrefix())) {
				LOG.trace("Received SPDP message from my own participant: ignore it");
				return;
			}
		}
		
		// Only data from the peer's SPDP builtin participant writer is decoded; messages from
		// other writers are dropped without logging.
		if (message.getWriterId() != EntityId_t.ENTITYID_SPDP_BUILTIN_PARTICIPANT_WRITER) {
			return;
		}
		// A new empty object per message, so decoding never writes into the stored entry.
		SPDPdiscoveredParticipantData participant_data = this.participant.createEmptySPDPdiscoveredParticipantData();
		participant_data.readPayload(message.getPayload());
		participant_data.readInlineQoS(message.getInlineQos());
					
		if(this.participant.unicast) {
			// Both multicast lists are dropped, but only when the metatraffic one is non-empty; a
			// message carrying only default multicast locators keeps them.
			if (null != participant_data.metatrafficMulticastLocatorList && participant_data.metatrafficMulticastLocatorList.length > 0) {
				LOG.trace("SPDP with multicast locator received - multicast locators will be removed, as only unicast ones will be used");
				participant_data.metatrafficMulticastLocatorList = null;
				participant_data.defaultMulticastLocatorList     = null;
			}
		}
	  
		// Treat the data specifically if it is a disposing message ...
		if (participant_data.keyHash != null && StatusInfo_t.isDisposed(participant_data.statusInfo)) {
			LOG.trace("Received SPDP message to dispose Participant [{}]", participant_data.keyHash);
			// Dispose path: the key hash is the table key, and an unknown key is ignored. The
			// lease timer is cancelled before removal so it does not fire again for a participant
			// already removed here.
			SPDPdiscoveredParticipantData existingData = this.participant.remote_participants.get(participant_data.keyHash);
			if (existingData != null) {
				LOG.info("Remote Participant {} is explicitly disposed", existingData.participantGUID);
				existingData.participantRemover.cancel(false);
				this.removeRemoteParticipant(existingData.participantGUID.getGuidPrefix());
			}
		} else if (participant_data.participantGUID.equals(GUID_t.GUID_UNKNOWN)) {
			// A participant GUID still equal to GUID_UNKNOWN after decoding is treated as a decode
			// problem, and the message is dropped.
			LOG.warn("Problem decoding SPDP message");
		} else {
			LOG.trace("Received SPDP message from Participant [{}]", participant_data.participantGUID);
			// Normal announcement: the parent participant gets this reader together with the
			// decoded data.
			this.participant.renewLeaseAndMatchBuiltinEndpoints(this, participant_data);
		}
	}

	/**
	 * Add matching builtIn endpoints corresponding to the builtin endpoints listed as available in the Participant
	 * @param participant_data
	 */
	
	public void addMatchingBuiltinEndpoints(SPDPdiscoveredParticipantData participant_data) {
			// Creating SEDP readers & Writer & proxies
		if ((participant_data.availableBuiltinEndpoints & 8) != 0) {
				// Each tested bit selects one remote builtin endpoint: 8 publications reader, 4
				// publications writer, 0x20 subscriptions reader, 0x10 subscriptions writer,
				// 0x2000 topic reader, 0x1000 topic writer. In availableCmBuiltinEndpoints,
				// 1/4/0x10 select the CM writers and 2/8/0x20 the CM readers. For each set bit the
				// remote GUID is rebuilt from the prefix, and a reliable proxy is added only if
				// the lookup finds none.
				GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_PUBLICATIONS_READER);
				// Locking the local writer makes its lookup and add one step, so two announcements
				// handled at once cannot both add a proxy.
				synchronized (this.participant.writersManager.getSEDPbuiltinPublicationsWriter()) {
					if (this.participant.writersManager.getSEDPbuiltinPublicationsWriter().matched_reader_lookup(guid) == null) {
				    	LOG.trace("Discovered participant [{}] has a PUBLICATIONS_READER", participant_data.participantGUID);
				    	ReaderProxy proxy = new ReliableReaderProxy(
				    			guid,
								participant_data.metatrafficUnicastLocatorList,
								participant_data.metatrafficMulticastLocatorList,
								sedpProxyQoS, false, null,
								this.participant.getConfig().WRITERS_RELIABILITYQUEUE_SIZE.value);
				    	this.participant.writersManager.getSEDPbuiltinPublicationsWriter().matched_reader_add(proxy);
					}
				}
			}
			
			if ((participant_data.availableBuiltinEndpoints & 4) != 0) {
				GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_PUBLICATIONS_WRITER);
				synchronized (this.participant.readersManager.getSEDPbuiltinPublicationsReader()) {
					if (this.participant.readersManager.getSEDPbuiltinPublicationsReader().matched_writer_lookup(guid) == null) {
				    	LOG.trace("Discovered participant [{}] has a PUBLICATIONS_WRITER", participant_data.participantGUID);
				    	WriterProxy proxy = new ReliableWriterProxy(
				    			guid,
								participant_data.metatrafficUnicastLocatorList,
								participant_data.metatrafficMulticastLocatorList,
								this.participant.getConfig().READERS_ORDERQUEUE_SIZE.value,
								sedpProxyQoS);
				    			this.participant.readersManager.getSEDPbuiltinPublicationsReader().matched_writer_add(proxy);
					}
				}
			}
			
			if ((participant_data.availableBuiltinEndpoints & 0x20) != 0) {
				GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_READER);
				synchronized (this.participant.readersManager.getSEDPbuiltinSubscriptionsWriter()) {
					if (this.participant.readersManager.getSEDPbuiltinSubscriptionsWriter().matched_reader_lookup(guid) == null) {
				    	LOG.trace("Discovered participant [{}] has a SUBSCRIPTIONS_READER", participant_data.participantGUID);
				    	ReaderProxy proxy = new ReliableReaderProxy(
				    			guid,
				    			participant_data.metatrafficUnicastLocatorList,
				    			participant_data.metatrafficMulticastLocatorList,
				    			sedpProxyQoS, false, null,
				    			this.participant.getConfig().WRITERS_RELIABILITYQUEUE_SIZE.value);
				    	// This proxy is not added now: a DelayedMatcher adds it after
				    	// READERS_ADVERTISEMENT_DELAY, read in milliseconds, while the lookup
				    	// above runs immediately. A rejected schedule is ignored only when the
				    	// timer is shut down, and the proxy is then never added.
				    	try {
						this.participant.timer.schedule(
							new DelayedMatcher(this.participant.readersManager.getSEDPbuiltinSubscriptionsWriter(), proxy),
							this.participant.getConfig().READERS_ADVERTISEMENT_DELAY.value.getDuration(TimeUnit.MILLISECONDS),
							TimeUnit.MILLISECONDS);
					} catch (RejectedExecutionException ree) {
						if (!this.participant.timer.isShutdown())
							throw ree;
					}
					}
				}
			}
			
			if ((participant_data.availableBuiltinEndpoints & 0x10) != 0) {
				GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_WRITER);
				synchronized (this.participant.writersManager.getSEDPbuiltinSubscriptionsReader()) {
					if (this.participant.writersManager.getSEDPbuiltinSubscriptionsReader().matched_writer_lookup(guid) == null) {
				    	LOG.trace("Discovered participant [{}] has a SUBSCRIPTIONS_WRITER", participant_data.participantGUID);
				    	WriterProxy proxy = new ReliableWriterProxy(
				    			guid,
				    			participant_data.metatrafficUnicastLocatorList,
				    			participant_data.metatrafficMulticastLocatorList,
				    			this.participant.getConfig().READERS_ORDERQUEUE_SIZE.value,
				    			sedpProxyQoS);
				    	this.participant.writersManager.getSEDPbuiltinSubscriptionsReader().matched_writer_add(proxy);
					}
				}
			}        
	    
			if ((participant_data.availableBuiltinEndpoints & 0x2000) != 0) {
				GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_TOPIC_READER);
				// Unlike the publication and subscription blocks, the topic checks do not lock the
				// local endpoint.
				if (this.participant.topicsManager.getSEDPbuiltinTopicsWriter().matched_reader_lookup(guid) == null) {
			    	LOG.trace("Discovered participant [{}] has a TOPICS_READER", participant_data.participantGUID);
					ReaderProxy proxy = new ReliableReaderProxy(
							guid,
							participant_data.metatrafficUnicastLocatorList,
							participant_data.metatrafficMulticastLocatorList,
							sedpProxyQoS, false, null,
							this.participant.getConfig().WRITERS_RELIABILITYQUEUE_SIZE.value);
					this.participant.topicsManager.getSEDPbuiltinTopicsWriter().matched_reader_add(proxy);					
				}
			}
			
			if ((participant_data.availableBuiltinEndpoints & 0x1000) != 0) {
				GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_TOPIC_WRITER);
				if (this.participant.topicsManager.getSEDPbuiltinTopicsReader().matched_writer_lookup(guid) == null) {
			    	LOG.trace("Discovered participant [{}] has a TOPICS_WRITER", participant_data.participantGUID);
					WriterProxy proxy = new ReliableWriterProxy(
							guid,
							participant_data.metatrafficUnicastLocatorList,
							participant_data.metatrafficMulticastLocatorList,
							this.participant.getConfig().READERS_ORDERQUEUE_SIZE.value,
							sedpProxyQoS);
					this.participant.topicsManager.getSEDPbuiltinTopicsReader().matched_writer_add(proxy);
				}
			}
			
			// CM writers are matched only when this participant subscribes to CM topics, and CM
			// readers only when it publishes them.
			if (this.participant.config.SUBSCRIBE_CM_TOPICS.value) {
				if ((participant_data.availableCmBuiltinEndpoints & 1) != 0) {
					GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_CM_PARTICIPANT_WRITER);
					synchronized (this.participant.cmParticipantsManager.getSEDPbuiltinCmParticipantReader()) {
						if (this.participant.cmParticipantsManager.getSEDPbuiltinCmParticipantReader().matched_writer_lookup(guid) == null) {
					    	LOG.trace("Discovered participant [{}] has a CMPARTICIPANTS_WRITER", participant_data.participantGUID);
					    	WriterProxy proxy = new ReliableWriterProxy(
					    			guid,
									participant_data.metatrafficUnicastLocatorList,
									participant_data.metatrafficMulticastLocatorList,
									this.participant.getConfig().READERS_ORDERQUEUE_SIZE.value,
									sedpProxyQoS);
					    	this.participant.cmParticipantsManager.getSEDPbuiltinCmParticipantReader().matched_writer_add(proxy);
						}
					}
				}
		    
				if ((participant_data.availableCmBuiltinEndpoints & 4) != 0) {
					GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_CM_PUBLISHER_WRITER);
					synchronized (this.participant.cmSubscribersManager.getSEDPbuiltinCmPublisherReader()) {
						if (this.participant.cmSubscribersManager.getSEDPbuiltinCmPublisherReader().matched_writer_lookup(guid) == null) {
					    	LOG.trace("Discovered participant [{}] has a CMPARTICIPANTS_WRITER", participant_data.participantGUID);
					    	WriterProxy proxy = new ReliableWriterProxy(
					    			guid,
									participant_data.metatrafficUnicastLocatorList,
									participant_data.metatrafficMulticastLocatorList,
									this.participant.getConfig().READERS_ORDERQUEUE_SIZE.value,
									sedpProxyQoS);
					    	this.participant.cmSubscribersManager.getSEDPbuiltinCmPublisherReader().matched_writer_add(proxy);
						}
					}
				}

				if ((participant_data.availableCmBuiltinEndpoints & 0x10) != 0) {
					GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_CM_SUBSCRIBER_WRITER);
					synchronized (this.participant.cmPublishersManager.getSEDPbuiltinCmSubscriberReader()) {
						if (this.participant.cmPublishersManager.getSEDPbuiltinCmSubscriberReader().matched_writer_lookup(guid) == null) {
					    	LOG.trace("Discovered participant [{}] has a CMPARTICIPANTS_WRITER", participant_data.participantGUID);
					    	WriterProxy proxy = new ReliableWriterProxy(
					    			guid,
									participant_data.metatrafficUnicastLocatorList,
									participant_data.metatrafficMulticastLocatorList,
									this.participant.getConfig().READERS_ORDERQUEUE_SIZE.value,
									sedpProxyQoS);
					    	this.participant.cmPublishersManager.getSEDPbuiltinCmSubscriberReader().matched_writer_add(proxy);
						}
					}
				}
			}
			
			if (this.participant.config.PUBLISH_CM_TOPICS.value) {
				if ((participant_data.availableCmBuiltinEndpoints & 2) != 0) {
					GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_CM_PARTICIPANT_READER);
					synchronized (this.participant.cmParticipantsManager.getSEDPbuiltinCmParticipantWriter()) {
						if (this.participant.cmParticipantsManager.getSEDPbuiltinCmParticipantWriter().matched_reader_lookup(guid) == null) {
					    	LOG.trace("Discovered CM participant [{}] has a CMPARTICIPANTS_READER", participant_data.participantGUID);
					    	ReaderProxy proxy = new ReliableReaderProxy(
					    			guid,
									participant_data.metatrafficUnicastLocatorList,
									participant_data.metatrafficMulticastLocatorList,
									sedpProxyQoS, false, null,
									this.participant.getConfig().WRITERS_RELIABILITYQUEUE_SIZE.value);
					    	this.participant.cmParticipantsManager.getSEDPbuiltinCmParticipantWriter().matched_reader_add(proxy);
						}
					}
				}
		    
				if ((participant_data.availableCmBuiltinEndpoints & 8) != 0) {
					GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_CM_PUBLISHER_READER);
					synchronized (this.participant.cmPublishersManager.getSEDPbuiltinCmPublisherWriter()) {
						if (this.participant.cmPublishersManager.getSEDPbuiltinCmPublisherWriter().matched_reader_lookup(guid) == null) {
					    	LOG.trace("Discovered CM participant [{}] has a CMPUBLISHERS_READER", participant_data.participantGUID);
					    	ReaderProxy proxy = new ReliableReaderProxy(
					    			guid,
									participant_data.metatrafficUnicastLocatorList,
									participant_data.metatrafficMulticastLocatorList,
									sedpProxyQoS, false, null,
									this.participant.getConfig().WRITERS_RELIABILITYQUEUE_SIZE.value);
					    	this.participant.cmPublishersManager.getSEDPbuiltinCmPublisherWriter().matched_reader_add(proxy);
						}
					}
				}
		    
				if ((participant_data.availableCmBuiltinEndpoints & 0x20) != 0) {
					GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_CM_SUBSCRIBER_READER);
					synchronized (this.participant.cmSubscribersManager.getSEDPbuiltinCmSubscriberWriter()) {
						if (this.participant.cmSubscribersManager.getSEDPbuiltinCmSubscriberWriter().matched_reader_lookup(guid) == null) {
					    	LOG.trace("Discovered CM participant [{}] has a CMSUBSCRIBERS_READER", participant_data.participantGUID);
					    	ReaderProxy proxy = new ReliableReaderProxy(
					    			guid,
									participant_data.metatrafficUnicastLocatorList,
									participant_data.metatrafficMulticastLocatorList,
									sedpProxyQoS, false, null,
									this.participant.getConfig().WRITERS_RELIABILITYQUEUE_SIZE.value);
					    	this.participant.cmSubscribersManager.getSEDPbuiltinCmSubscriberWriter().matched_reader_add(proxy);
						}
					}
				}
			}        
	}

	/**
	 * Attaches a cache at most once: a null cache or a second attach logs a warning and keeps the
	 * current one. On success each remote participant already known, except the local one, is
	 * replayed as an ALIVE change so the cache starts in step with the table. Locks this.lock
	 * first, then remote_participants.
	 */
	public void setBuiltinReaderCache(DDSIReaderHistoryCache cache) {
		synchronized (this.lock) {
			if (cache != null && builtinHistoryCache == null) {
				builtinHistoryCache = cache;
				
				synchronized (this.participant.remote_participants) {
					for (SPDPdiscoveredParticipantData value : this.participant.remote_participants.values()) {
						// Exclude local participant
						if (Arrays.equals(value.participantGUID.getGuidPrefix(), guid_t.getGuidPrefix())) {
							continue;

						}
						CacheChange change = new CacheChange(this.participant.getConfig());
						change.setKind(ChangeKind_t.ALIVE);
						change.setData_value(value);
						builtinHistoryCache.add_change(change);
					}
				}
			}else {
				LOG.warn("SPDPbuiltinParticipantReader: Set builtinReaderHistoryCache failed.");
			}
		}
	}

	/**
	 * Detaches the cache, so later arrivals and removals are not recorded. A new cache can then be
	 * attached with setBuiltinReaderCache, which replays the current table.
	 */
	public void removeBuiltinReaderCache() {
		synchronized (this.lock) {
			builtinHistoryCache = null;
		}
	}
	

}
