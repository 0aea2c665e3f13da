package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.data.ParticipantData2;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.KindFlags;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.mem.ByteStructPool;
import com.quavivex.cafe.ddsi.messages.DataMessage;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.policy.DurabilityPolicy;
import com.quavivex.cafe.ddsi.policy.ReliabilityPolicy;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.slf4j.Logger;

/**
 * Built-in SPDP participant reader: discovers remote participants, matches
 * their built-in endpoints and removes them when their lease expires.
 */

public final class SpdpParticipantReader extends LocalReader {

	private static final Logger LOG = LoggerHolder.LOGGER;
	/**
	 * Shared by every remote proxy this reader creates, so changing an entry changes the QoS of
	 * all of them. The local map carries durability only; the reliable map adds reliability.
	 */
	protected static TLongObjectMap<PidValue<?>> localQosParams, reliableQosParams;
	/**
	 * Set once through setHistoryCache2 and reset by clearHistoryCache. While it is null,
	 * discoveries and removals produce no built-in topic changes.
	 */
	private DDSIReaderHistoryCache historyCache2=null;
	/**
	 * Guards only the setting and clearing of historyCache2. It is separate from the instance
	 * monitor held by the synchronized methods.
	 */
	private final Object lock=new Object();

	static {
		// prepare local QoS (29: durability)
		localQosParams = new TLongObjectHashMap<PidValue<?>>(1);
		// Each key equals the PID inside its value, widened to long, so a lookup by PID finds the
		// matching policy.
		localQosParams.put(29L, new PidValue<DurabilityPolicy>(29, new DurabilityPolicy().withTransientLocal()));
		// prepare Reliable QoS (29: durability, 26: reliability)
		reliableQosParams = new TLongObjectHashMap<PidValue<?>>(1);
		reliableQosParams.put(29L, new PidValue<DurabilityPolicy>(29, new DurabilityPolicy().withTransientLocal()));
		reliableQosParams.put(26L, new PidValue<ReliabilityPolicy>(26, new ReliabilityPolicy().withReliable()));
	}

	/**
	 * Lease timer for one remote participant. Running it removes the participant and every proxy
	 * built from its GUID prefix. handleData also runs it directly when a participant is
	 * explicitly disposed.
	 */
	public final class ParticipantLeaseExpiry implements Runnable {
		private byte[] participantGuidBytes;
		private ScheduledFuture<?> leaseFuture = null;

		public ParticipantLeaseExpiry(byte[] bs) {
			// Keeps the raw GUID bytes so that each removal step can build a GUID with its own
			// entity kind from them.
			this.participantGuidBytes = bs;
		}

		@Override
		public final void run() {
			// Every pooled Guid acquired in this method is released before the next one is
			// acquired. A step added here must keep that pairing.
			Guid participantGuid=ByteStructPool.acquire(this.participantGuidBytes, 449);
			// Missing entries are skipped in each step below, so running this for an already
			// removed participant only clears what is left.
			LOG.debug("Remove remote Participant {} (disposed or lease duration expired). Related entities are removed.", participantGuid);
			// clear proxy data and writer proxies
			ParticipantData2 participantData = entities.dataByGuid.remove(participantGuid);
			// clear locators
			entities.channels.removeChannel(participantGuid);
			// clear sequenceCounter
			if (entities.configuration.SUBSCRIBE_CM_TOPICS.value) {
				// Gated by the same SUBSCRIBE_CM_TOPICS flag that gates creation of the CM writer
				// proxies in handleData.
				entities.sequenceCounter.removeParticipant(participantGuid);
			}
			ByteStructPool.release(participantGuid);
			// clear publications proxies
			Guid writerGuid=ByteStructPool.acquire(this.participantGuidBytes, 967);
			WriterEntity readerEntity;
			if ((readerEntity = entities.publisherManager.getWriter().getMatchedReader(writerGuid)) != null) {
				entities.publisherManager.getWriter().removeReader(readerEntity);
			}
			ByteStructPool.release(writerGuid);

			// clear subscriptions proxies
			Guid proxyGuid=ByteStructPool.acquire(this.participantGuidBytes, 962);
			RemoteEndpoint writerProxy;
			if ((writerProxy = entities.subscriberManager.getWriterProxyManager().getWriterProxy(proxyGuid)) != null) {
				entities.subscriberManager.getWriterProxyManager().removeWriterProxy(writerProxy);
			}
			ByteStructPool.release(proxyGuid);
			
			Guid publicationsWriterGuid=ByteStructPool.acquire(this.participantGuidBytes, 1223);
			WriterEntity publicationsWriter;
			if ((publicationsWriter = entities.subscriberManager.getPublicationWriter().getMatchedReader(publicationsWriterGuid)) != null) {
				entities.subscriberManager.getPublicationWriter().removeReader(publicationsWriter);
			}
			ByteStructPool.release(publicationsWriterGuid);

			Guid subscriptionsProxyGuid=ByteStructPool.acquire(this.participantGuidBytes, 1218);
			RemoteEndpoint subscriptionProxy;
			if ((subscriptionProxy= entities.publisherManager.getWriterProxyManager().getWriterProxy(subscriptionsProxyGuid)) != null) {
				entities.publisherManager.getWriterProxyManager().removeWriterProxy(subscriptionProxy);
			}
			ByteStructPool.release(subscriptionsProxyGuid);
			
			Guid topicWriterGuid=ByteStructPool.acquire(this.participantGuidBytes, 711);
			WriterEntity topicWriter;
			if ((topicWriter= entities.topicManager.getTopicWriter().getMatchedReader(topicWriterGuid)) != null) {
				entities.topicManager.getTopicWriter().removeReader(topicWriter);
			}
			ByteStructPool.release(topicWriterGuid);

			Guid topicWriterProxyGuid=ByteStructPool.acquire(this.participantGuidBytes, 706);
			RemoteEndpoint topicWriterProxy;
			if ((topicWriterProxy= entities.topicManager.getTopicWriterProxyManager().getWriterProxy(topicWriterProxyGuid)) != null) {
				entities.topicManager.getTopicWriterProxyManager().removeWriterProxy(topicWriterProxy);
			}
			ByteStructPool.release(topicWriterProxyGuid);


			// clear publishers
			entities.publisherManager.removeAllWriters(this.participantGuidBytes);

			// clear subscribers
			entities.subscriberManager.removeAllReaders(this.participantGuidBytes);

			// clear QoS
			if (entities.configuration.SUBSCRIBE_CM_TOPICS.value) {
				entities.qosDefaults.removeAllQos(this.participantGuidBytes);
				// clear environment entries
				entities.environment.removeEnvironmentEntries(this.participantGuidBytes);
			}
			// clear the participant's channels
			entities.channels.removeChannels(this.participantGuidBytes);

			// do not propagate if is the local participant
			if (SpdpParticipantReader.this.historyCache2 != null) {
				// The dispose change is emitted only when a history cache is set and the
				// participant is not the local one. This is the same rule used when emitting ALIVE
				// changes and when injecting known participants.
				if (!Arrays.equals(participantData.participantGUID.getBytes(), localGuid.getBytes())) {
					// propagate remove of Participant
					participantData.statusInfo = 3;
					final CacheChange removeChange = new CacheChange(entities.getConfiguration());
					removeChange.setKind(ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
					removeChange.setData_value(participantData);
					historyCache2.add_change(removeChange);
				}
			}
		}



		/**
		 * cancel(false) lets a removal that is already running finish. purge drops the cancelled
		 * task from the executor queue, so frequent renewals do not pile up cancelled entries.
		 */
		public synchronized final void cancelLease() {
			if (leaseFuture != null) {
				leaseFuture.cancel(false);
				entities.timerExecutor.purge();
			}
		}

		/**
		 * Overwrites leaseFuture, so any earlier future must be cancelled first or it would still
		 * fire. After the executor is shut down, no timer is set and the participant is never
		 * removed by lease expiry.
		 */
		public synchronized final void scheduleLease(Duration leaseDuration) {
			if (!entities.timerExecutor.isShutdown()) {
				// The lease is scheduled in nanoseconds, so the Duration is passed at full
				// precision.
				this.leaseFuture = entities.timerExecutor.schedule(this, leaseDuration.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
			} else {
				Guid participantGuid=ByteStructPool.acquire(this.participantGuidBytes, 449);
				LOG.warn("Do not schedule removal of participant {} : the Thread pool is over.", participantGuid);
				ByteStructPool.release(participantGuid);
			}
		}
	}

	/**
	 * The reader GUID uses the participant's prefix with a fixed entity kind. The same kind is
	 * used for the remote reader proxy created for each discovered participant.
	 */
	public SpdpParticipantReader(byte[] guid, Locator[] unicastLocatorList, AbstractParticipant<?, ?, ?> factory) {
		super(new Guid(guid, 65735), unicastLocatorList, true, null, factory, null, null);
	}

	/**
	 * Renew lease for an already known {@link ParticipantData2}.
	 */
	public final synchronized void renewLease(Guid guid) {
		// With null data, only a participant already in dataByGuid gets its lease renewed. An
		// unknown GUID is ignored because no remover exists for it.
		processParticipant(guid, null);
	}

	/**
	 * Handle discovered or locally known {@link ParticipantData2}. If
	 * participantData is not null, it was received from network, or it is the
	 * local participant data, thus configure it and renew its lease. If
	 * participantData is null, just renew the lease for given participantGuid.
	 */
	private synchronized void processParticipant(final Guid participantGuid, final ParticipantData2 participantData) {
		// Three cases. A known participant reuses its remover. A new participant with data gets
		// locators, a remover, a remote reader proxy, forwarding and an ALIVE change. An unknown
		// GUID with null data does nothing and schedules no lease.
		ParticipantLeaseExpiry participantRemover = null;
		ParticipantData2 discoveredParticipantData;
		// process it
		synchronized (entities.dataByGuid) {
			// The lookup and the put below hold the same monitor, so two concurrent messages for
			// one new GUID cannot both take the new-participant branch.
			discoveredParticipantData = entities.dataByGuid.get(participantGuid);
			if (discoveredParticipantData != null) {
				// known participant
				LOG.trace("Received SPDP message from known Participant {}", participantGuid);
				participantRemover = discoveredParticipantData.participantRemover;
			} else if (participantData != null) {
				// a new participant
				LOG.debug("Discovered a remote Participant: {} ", participantGuid);
				// register participantData locators
				entities.channels.addLocators(participantData.defaultUnicastLocatorList);
				entities.channels.addLocators(participantData.metatrafficUnicastLocatorList);
				// Only a newly discovered participant gets a remover. A known one keeps the
				// remover it already has.
				participantRemover = new ParticipantLeaseExpiry(participantGuid.getBytes());
				// add the discovered participant as remote reader
				entities.getLoad().submit(new RemoteReaderProxy(new Guid(participantGuid.getBytes(),
						65735), participantData.metatrafficUnicastLocatorList,
						participantData.metatrafficMulticastLocatorList, SpdpParticipantReader.localQosParams));

				forwardKnownParticipants(participantData);

				// built-in topic dissemination
				if (this.historyCache2 != null) {
					final ParticipantData2 spdpParticipantData = participantData; 
					// The local participant is never published to the built-in topic cache.
					if (!Arrays.equals(spdpParticipantData.participantGUID.getBytes(), localGuid.getBytes())) {
						final CacheChange change = new CacheChange(entities.getConfiguration());
						change.setKind(ChangeKind_t.ALIVE);
						change.setData_value(spdpParticipantData);
						// inject DATA message in the HistoryCache
						this.historyCache2.add_change(change);
					}
				}
			}
			// Every received record replaces the stored one, so the newest locators and lease
			// duration are kept. The remover is copied onto it because dispose handling and lease
			// renewal read it from the stored record.
			if(participantData != null){
				participantData.participantRemover = participantRemover;
				entities.dataByGuid.put(participantData.participantGUID, participantData);
			}
		}
		// Cancel comes before schedule because scheduleLease overwrites leaseFuture. Otherwise the
		// previous timer would still remove the participant.
		if (participantRemover != null) {
			LOG.trace("Renew lease for remote participant {}", participantGuid);
			// new or known participant so renew the lease
			participantRemover.cancelLease();
			// The lease comes from the record just received, then from the stored record, then
			// from the configured default. For example, a renewal with null data uses the stored
			// record's leaseDuration.
			Duration participantLeaseDuration = DDSIConfiguration.DEFAULT_PARTICIPANT_LEASE_DURATION;
			if (participantData != null && participantData.leaseDuration != null) {
				participantLeaseDuration = participantData.leaseDuration;
			} else if (discoveredParticipantData != null && discoveredParticipantData.leaseDuration != null) {
				participantLeaseDuration = discoveredParticipantData.leaseDuration;
			}
			participantRemover.scheduleLease(participantLeaseDuration);
		}
	}

	/**
	 * Only when SPDP_PROPAGATION is set, each known remote participant is sent to the newly
	 * discovered one. These changes carry data but no kind.
	 */
	private void forwardKnownParticipants(ParticipantData2 participantData) {
		if (entities.getConfiguration().SPDP_PROPAGATION.value) {
			LOG.debug("Forward known Participants to newly discovered one: {}", participantData.participantGUID);
			// for each known remote participant
			for (final ParticipantData2 pData : entities.getRemoteProxies().values()) {
				// a task to resend participant information
				final CacheChange change = new CacheChange(entities.getConfiguration());
				change.setData_value(pData);
				entities.getLoad().forward(change, participantData);
			}
		}
	}


	/**
	 * Adds a remote reader to a writer when the timer fires, so matching can be deferred.
	 */
	final class DelayedMatchTask implements Runnable {
		private Writer writer;
		private WriterEntity writerEntity;
		SpdpParticipantReader reader;

		public DelayedMatchTask(Writer writer, WriterEntity writerEntity) {
			this.writer = writer;
			this.writerEntity = writerEntity;
		}

		@Override
		public final void run() {
			// add the entity as remote subscription reader
			writer.addReader(writerEntity);
		}
	}

	/**
	 * Order matters here: drop own messages, filter the entity kind, decode, handle dispose,
	 * validate, register or renew, then match built-in endpoints. Matching runs on every SPDP
	 * message but adds only endpoints that are not yet matched.
	 */
	@Override
	public synchronized final void handleData(DataMessage message) {
		// check if this participant is configured to ignore its own publications
		if (entities.getConfiguration().IGNORE_LOCAL_PUBLISHERS.value && Arrays.equals(message.getGuidBytes(), localGuid.getBytes())) {
			LOG.trace("Received SPDP message from my own participant: ignore it");
			return;
		}

		int readerEntityKind = message.getEntityKind();
		// Messages with any other entity kind are dropped without logging.
		if (readerEntityKind != 65730) {
			return;
		}

		/*
		 * Data Message Payload data (or to dispose data at least)
		 * really it is a ParticipantDataMessage
		 */
		ParticipantData2 participantData = new ParticipantData2();
		participantData.readPayload(message.getSerializedPayload());
		participantData.readInlineQoS(message.getInlineQos());

		// check if disposing
		if (participantData.keyHash != null && KindFlags.isDisposed(participantData.statusInfo)) {
			LOG.trace("Received SPDP message to dispose Participant [{}]", participantData.keyHash);

			// check if already known
			final ParticipantData2 knownParticipantData = entities.dataByGuid.get(participantData.keyHash);
			if (knownParticipantData != null) {
				// remove the participant immediately
				LOG.debug("Remote Participant {} is explicitly disposed", knownParticipantData.participantGUID);
				// The lease is cancelled first so the timer does not repeat the removal. The
				// removal then runs synchronously on this thread.
				knownParticipantData.participantRemover.cancelLease();
				knownParticipantData.participantRemover.run();
			}
			return;
		}

		// check if the participant data are valid
		if (participantData.participantGUID.equals(Guid.UNKNOWN_GUID)) {
			// it seems that it was a bad serialized message
			LOG.warn("Problem decoding SPDP message");
			// An undecodable message neither renews a lease nor matches any endpoint.
			return;
		}

		// Registration and lease renewal come before endpoint matching.
		processParticipant(participantData.participantGUID, participantData);

		// match the discovered participant with the builtin endpoints

		// Publications reader :
		if ((participantData.availableBuiltinEndpoints & 8) != 0) {
			// check if it is already known
			final Guid publicationsReaderGuid = new Guid(participantData.participantGUID.getBytes(), 967);
			// search if discovered participant has a PUBLICATIONS_READER
			synchronized (entities.publisherManager.getWriter()) {
				// The check and the add hold the writer's monitor, so concurrent SPDP messages
				// from one participant add its reader only once. The same pattern is used for each
				// endpoint below.
				if (entities.publisherManager.getWriter().getMatchedReader(publicationsReaderGuid) == null) {
					// it is a new participant, apply matching mechanism
					LOG.trace("Discovered participant [{}] has a PUBLICATIONS_READER", participantData.participantGUID);
					ReliableRemoteReader writerReader = new ReliableRemoteReader(publicationsReaderGuid, participantData.metatrafficUnicastLocatorList,
							participantData.metatrafficMulticastLocatorList, SpdpParticipantReader.reliableQosParams,
							entities.getConfiguration().WRITERS_RELIABILITYQUEUE_SIZE.value);
					entities.publisherManager.getWriter().addReader(writerReader);
				}
			}
		}
		// Publications writer :
		if ((participantData.availableBuiltinEndpoints & 4) != 0) {
			// check if it is already known
			final Guid subscriptionsWriterProxyGuid = new Guid(participantData.participantGUID.getBytes(), 962);
			// search if discovered participant has a PUBLICATIONS_WRITER
			synchronized (entities.subscriberManager.getWriterProxyManager()) {
				if (entities.subscriberManager.getWriterProxyManager().getWriterProxy(subscriptionsWriterProxyGuid) == null) {
					// it is a new participant, apply matching mechanism
					LOG.trace("Discovered participant [{}] has a PUBLICATIONS_WRITER", participantData.participantGUID);
					SeqNumWindow subscriptionsWriterProxy = new SeqNumWindow(subscriptionsWriterProxyGuid, participantData.metatrafficUnicastLocatorList,
							participantData.metatrafficMulticastLocatorList, entities.getConfiguration().READERS_ORDERQUEUE_SIZE.value,
							SpdpParticipantReader.reliableQosParams);
					entities.subscriberManager.getWriterProxyManager().addWriterProxy(subscriptionsWriterProxy);
				}
			}
		}
		// Subscriptions reader, matched after a delay :
		if ((participantData.availableBuiltinEndpoints & 0x20) != 0) {
			// check if it is already known
			final Guid subscriptionsWriterGuid = new Guid(participantData.participantGUID.getBytes(), 1223);
			// search if discovered participant has a SUBSCRIPTIONS_READER
			synchronized (entities.subscriberManager.getPublicationWriter()) {
				if (entities.subscriberManager.getPublicationWriter().getMatchedReader(subscriptionsWriterGuid) == null) {
					// it is a new participant, apply matching mechanism
					LOG.trace("Discovered participant [{}] has a SUBSCRIPTIONS_READER", participantData.participantGUID);
					final ReliableRemoteReader subscriptionsReader = new ReliableRemoteReader(subscriptionsWriterGuid, participantData.metatrafficUnicastLocatorList,
							participantData.metatrafficMulticastLocatorList, SpdpParticipantReader.reliableQosParams, entities.getConfiguration().WRITERS_RELIABILITYQUEUE_SIZE.value);
					// Matching is deferred by READERS_ADVERTISEMENT_DELAY. The reader is added
					// when the timer runs DelayedMatchTask, not in this call.
					entities.timerExecutor.schedule(new DelayedMatchTask(entities.subscriberManager.getPublicationWriter(), subscriptionsReader), entities.getConfiguration().READERS_ADVERTISEMENT_DELAY.value.getDuration(TimeUnit.MILLISECONDS),
							TimeUnit.MILLISECONDS);
				}
			}
		}
		// Subscriptions writer :
		if ((participantData.availableBuiltinEndpoints & 0x10) != 0) {
			// check if it is already known
			final Guid publicationsWriterProxyGuid = new Guid(participantData.participantGUID.getBytes(), 1218);
			// search if discovered participant has a SUBSCRIPTIONS_WRITER
			synchronized (entities.publisherManager.getWriterProxyManager()) {
				if (entities.publisherManager.getWriterProxyManager().getWriterProxy(publicationsWriterProxyGuid) == null) {
					// it is a new participant, apply matching mechanism
					LOG.trace("Discovered participant [{}] has a SUBSCRIPTIONS_WRITER", participantData.participantGUID);
					final SeqNumWindow publicationsProxy = new SeqNumWindow(publicationsWriterProxyGuid, participantData.metatrafficUnicastLocatorList,
							participantData.metatrafficMulticastLocatorList, entities.getConfiguration().READERS_ORDERQUEUE_SIZE.value,
							SpdpParticipantReader.reliableQosParams);
					entities.publisherManager.getWriterProxyManager().addWriterProxy(publicationsProxy);
				}
			}
		}

		// Topics Writers and proxies
		if ((participantData.availableBuiltinEndpoints & 0x2000) != 0) {
			// check if it is already known
			final Guid topicWriterGuid = new Guid(message.getGuidBytes(), 711);
			// search if discovered participant has a TOPICS_READER
			if (entities.topicManager.getTopicWriter().getMatchedReader(topicWriterGuid) == null) {
				// it is a new participant, apply matching mechanism
				LOG.trace("Discovered participant [{}] has a TOPICS_READER", participantData.participantGUID);
				final ReliableRemoteReader topicWriterProxy = new ReliableRemoteReader(topicWriterGuid, participantData.metatrafficUnicastLocatorList,
						participantData.metatrafficMulticastLocatorList, SpdpParticipantReader.reliableQosParams, entities.getConfiguration().WRITERS_RELIABILITYQUEUE_SIZE.value);
				entities.topicManager.getTopicWriter().addReader(topicWriterProxy);
			}
		}

		if ((participantData.availableBuiltinEndpoints & 0x1000) != 0) {
			// check if it is already known
			final Guid topicWriterProxyGuid = new Guid(message.getGuidBytes(),
					706);
			// search if discovered participant has a TOPICS_WRITER
			if (entities.topicManager.getTopicWriterProxyManager().getWriterProxy(topicWriterProxyGuid) == null) {
				// it is a new participant, apply matching mechanism
				LOG.trace("Discovered participant [{}] has a TOPICS_WRITER", participantData.participantGUID);
				final SeqNumWindow topicWriterProxy = new SeqNumWindow(topicWriterProxyGuid, participantData.metatrafficUnicastLocatorList,
						participantData.metatrafficMulticastLocatorList, entities.getConfiguration().READERS_ORDERQUEUE_SIZE.value,
						SpdpParticipantReader.reliableQosParams);
				entities.topicManager.getTopicWriterProxyManager().addWriterProxy(topicWriterProxy);
			}
		}


		// SubscribeCMTopics
		if (entities.configuration.SUBSCRIBE_CM_TOPICS.value) {
			// check ParticipantMessageWriter
			if ((participantData.availableCmBuiltinEndpoints & 1) != 0) {
				// check if it is already known
				final Guid writerProxyGuid = new Guid(participantData.participantGUID.getBytes(), 322);
				// search if discovered participant has a ParticipantMessageWriter
				synchronized (entities.sequenceCounter.getProtectedProxyManager()) {
					// Created only under SUBSCRIBE_CM_TOPICS, the same flag that gates
					// sequenceCounter, qosDefaults and environment cleanup in
					// ParticipantLeaseExpiry.run.
					if (entities.sequenceCounter.getProtectedProxyManager().getWriterProxy(writerProxyGuid) == null) {
						// not known, apply matching mechanism
						LOG.trace("Discovered participant [{}] has a CMPARTICIPANTS_WRITER", participantData.participantGUID);
						SeqNumWindow participantMessageProxy = new SeqNumWindow(writerProxyGuid, participantData.metatrafficUnicastLocatorList,
								participantData.metatrafficMulticastLocatorList, entities.getConfiguration().READERS_ORDERQUEUE_SIZE.value,
								SpdpParticipantReader.reliableQosParams);
						entities.sequenceCounter.getProtectedProxyManager().addWriterProxy(participantMessageProxy);
					}
				}
			}
			// check environment writer
			if ((participantData.availableCmBuiltinEndpoints & 4) != 0) {
				// check if it is already known
				final Guid writerProxyGuid = new Guid(participantData.participantGUID.getBytes(), 578);
				synchronized (entities.environment.getEnvironmentProxyManager()) {
					if (entities.environment.getEnvironmentProxyManager().getWriterProxy(writerProxyGuid) == null) {
						// not known, apply matching mechanism
						LOG.trace("Discovered participant [{}] has a CMPARTICIPANTS_WRITER", participantData.participantGUID);
						SeqNumWindow environmentProxy = new SeqNumWindow(writerProxyGuid, participantData.metatrafficUnicastLocatorList,
								participantData.metatrafficMulticastLocatorList, entities.getConfiguration().READERS_ORDERQUEUE_SIZE.value,
								SpdpParticipantReader.reliableQosParams);
						entities.environment.getEnvironmentProxyManager().addWriterProxy(environmentProxy);
					}
				}
			}
			// check QosWriter
			if ((participantData.availableCmBuiltinEndpoints & 0x10) != 0) {
				// check if it is already known
				final Guid writerProxyGuid = new Guid(participantData.participantGUID.getBytes(), 834);
				synchronized (this.entities.qosDefaults.getQosProxyManager()) {
					if (entities.qosDefaults.getQosProxyManager().getWriterProxy(writerProxyGuid) == null) {
						// not known, apply matching mechanism
						LOG.trace("Discovered participant [{}] has a CMPARTICIPANTS_WRITER", participantData.participantGUID);
						SeqNumWindow qosProxy = new SeqNumWindow(writerProxyGuid, participantData.metatrafficUnicastLocatorList,
								participantData.metatrafficMulticastLocatorList, entities.getConfiguration().READERS_ORDERQUEUE_SIZE.value,
								SpdpParticipantReader.reliableQosParams);
						entities.qosDefaults.getQosProxyManager().addWriterProxy(qosProxy);
					}
				}
			}
		}

		// PublishCMTopics
		if (entities.configuration.PUBLISH_CM_TOPICS.value) {
			// check ParticipantMessageReader
			if ((participantData.availableCmBuiltinEndpoints & 2) != 0) {
				// These reader matches happen only when PUBLISH_CM_TOPICS is set.
				final Guid readerGuid = new Guid(participantData.participantGUID.getBytes(), 327);
				// search if discovered participant has a ParticipantMessageReader
				synchronized (this.entities.sequenceCounter.getInterfaceWriter()) {
					if (entities.sequenceCounter.getInterfaceWriter().getMatchedReader(readerGuid) == null) {
						// not known, apply matching mechanism
						LOG.trace("Discovered CM participant [{}] has a CMPARTICIPANTS_READER", participantData.participantGUID);
						ReliableRemoteReader remoteSubscriptionsReader = new ReliableRemoteReader(readerGuid,
								participantData.metatrafficUnicastLocatorList, participantData.metatrafficMulticastLocatorList,
								SpdpParticipantReader.reliableQosParams, entities.getConfiguration().WRITERS_RELIABILITYQUEUE_SIZE.value);
						entities.sequenceCounter.getInterfaceWriter().addReader(remoteSubscriptionsReader);
					}
				}
			}
			// check CM publishers reader
			if ((participantData.availableCmBuiltinEndpoints & 8) != 0) {
				final Guid readerGuid = new Guid(participantData.participantGUID.getBytes(), 583);
				synchronized (this.entities.qosDefaults.getCmPublisherWriter()) {
					if (entities.qosDefaults.getCmPublisherWriter().getMatchedReader(readerGuid) == null) {
						// not known, apply matching mechanism
						LOG.trace("Discovered CM participant [{}] has a CMPUBLISHERS_READER", participantData.participantGUID);
						ReliableRemoteReader remoteSubscriptionsReader = new ReliableRemoteReader(readerGuid,
								participantData.metatrafficUnicastLocatorList, participantData.metatrafficMulticastLocatorList,
								SpdpParticipantReader.reliableQosParams, entities.getConfiguration().WRITERS_RELIABILITYQUEUE_SIZE.value);
						entities.qosDefaults.getCmPublisherWriter().addReader(remoteSubscriptionsReader);
					}
				}
			}
			// check CM subscribers reader
			if ((participantData.availableCmBuiltinEndpoints & 0x20) != 0) {
				final Guid readerGuid = new Guid(participantData.participantGUID.getBytes(), 839);
				synchronized (this.entities.environment.getCmSubscriberWriter()) {
					if (entities.environment.getCmSubscriberWriter().getMatchedReader(readerGuid) == null) {
						// not known, apply matching mechanism
						LOG.trace("Discovered CM participant [{}] has a CMSUBSCRIBERS_READER", participantData.participantGUID);
						ReliableRemoteReader remoteSubscriptionsReader = new ReliableRemoteReader(readerGuid,
								participantData.metatrafficUnicastLocatorList, participantData.metatrafficMulticastLocatorList,
								SpdpParticipantReader.reliableQosParams, entities.getConfiguration().WRITERS_RELIABILITYQUEUE_SIZE.value);
						entities.environment.getCmSubscriberWriter().addReader(remoteSubscriptionsReader);
					}
				}
			}
		}
	}

	/**
	 * Sets the {@link CacheChange} history used for implementing built-in
	 * topics, once, and injects the known remote participants into it.
	 * 
	 * @param historyCache
	 *            The new history cache.
	 */
	public final void setHistoryCache2(DDSIReaderHistoryCache historyCache) {
		// do not add it twice
		synchronized (this.lock) {
			// Only the first non-null cache is accepted. A null or second cache only logs a
			// warning. clearHistoryCache makes a new cache acceptable again.
			if (historyCache != null && this.historyCache2==null) {
				this.historyCache2 = historyCache;
				// read built-in topics cache and force some data injection
				synchronized (this.entities.dataByGuid) {
					// Participants discovered before the cache was set are injected as ALIVE
					// changes, so the cache starts with a full snapshot. The iteration holds the
					// same monitor that processParticipant holds while inserting.
					for (final ParticipantData2 participantData : this.entities.dataByGuid.values()) {
						// do not inject local participant
						if (!Arrays.equals(participantData.participantGUID.getBytes(), localGuid.getBytes())) {
							// inject participantData in reader cache history
							final CacheChange change = new CacheChange(entities.getConfiguration());
							change.setKind(ChangeKind_t.ALIVE);
							change.setData_value(participantData);
							this.historyCache2.add_change(change);
						}
					}
				}
			} else
				LOG.warn("SPDPbuiltinParticipantReader: Set builtinReaderHistoryCache failed.");
		}
	}

	public final void clearHistoryCache() {
		synchronized (this.lock) {
			// From now on, discoveries and removals emit nothing. A cache set later receives a
			// fresh snapshot of the known participants.
			this.historyCache2 = null;
		}
	}

}
