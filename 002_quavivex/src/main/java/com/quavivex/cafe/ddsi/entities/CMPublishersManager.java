/*
 * Tracks a participant's local publishers and the remote CM subscribers it discovers. Creating or
 * deleting a publisher pushes a change through a builtin CM publisher writer. Remote subscriber
 * announcements arrive in add_change, because this object is the history cache of the builtin CM
 * subscriber reader. Discovered subscribers are kept in remote_subscribers and forwarded to an
 * optional cmReaderCache. When that cache is set later, every stored subscriber is replayed into
 * it as ALIVE, and data whose participant key equals the local GUID prefix is never forwarded.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.TopicKind_t;
import com.quavivex.cafe.ddsi.entities.data.CMPublisherDataImpl;
import com.quavivex.cafe.ddsi.entities.data.CMSubscriberDataImpl;
import com.quavivex.cafe.ddsi.entities.data.InternalData;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinTopicKeyImpl;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.StatusInfo_t;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.DurabilityImpl;
import com.quavivex.cafe.ddsi.policy.QoSPolicyImpl;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

public class CMPublishersManager extends EntitiesManager implements
		DDSIReaderHistoryCache {

	private static final Logger LOG_E = Loggers.LOGGER_ENTITES;
	private static final Logger LOG_D = Loggers.LOGGER_DISCOVERY;
	private final StatefulReliableReader sEDPbuiltinSubscribersReader;
	private final StatefulReliableWriter sEDPbuiltinPublishersWriter;
	/**
	 * Never changed in place: addPublisher and removePublisher copy it, edit the copy and swap the
	 * field under the instance lock, so the unsynchronized getters always read a complete map.
	 */
	private Map<InstanceHandle, Integer> publishers = new HashMap<InstanceHandle, Integer>();
	/**
	 * Use this list to keep discovered remote cm-subscribers. <br/>
	 */
	public Map<GUID_t, CMSubscriberDataImpl> remote_subscribers = new HashMap<GUID_t, CMSubscriberDataImpl>();
	/**
	 * Guarded by cmCacheLock; holds at most one cache at a time, set by setCMReaderCache and
	 * cleared by removeCMReaderCache.
	 */
	private DDSIReaderHistoryCache cmReaderCache;
	private final Object cmCacheLock = new Object();

	public CMPublishersManager(Participant p) {
		this.participant = p;
		TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<Parameter<?>>();
		// The reader exists only when SUBSCRIBE_CM_TOPICS is set; passing this as its cache routes
		// every received sample into add_change.
		if (p.config.SUBSCRIBE_CM_TOPICS.value) {
			sEDPbuiltinSubscribersReader = new StatefulReliableReader(
					new GUID_t(p.getGUID_t().getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_CM_SUBSCRIBER_READER),
					p.defaultUnicastLocatorList,
					p.defaultMulticastLocatorList, TopicKind_t.WITH_KEY, true,
					p.getConfig().SEDP_READERS_HEARTBEATRESPONSEDELAY.value,
					p.getConfig().READERS_HEARTBEATSUPPRESSIONDURATION.value,
					QoS, p, this, null);
		} else {
			sEDPbuiltinSubscribersReader = null;
		}
		// The writer exists only when PUBLISH_CM_TOPICS is set; create_publisher and
		// delete_publisher dereference it, so they require that flag. Transient-local durability
		// keeps past announcements for readers that match later.
		if (p.config.PUBLISH_CM_TOPICS.value) {
			QoS = new TLongObjectHashMap<Parameter<?>>();
			QoS.put(PID.PID_DURABILITY, new Parameter<>(PID.PID_DURABILITY,
					new DurabilityImpl().withTransientLocal()));
			sEDPbuiltinPublishersWriter = new StatefulReliableWriter(
					new GUID_t(p.getGUID_t().getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_CM_PUBLISHER_WRITER),
					p.defaultUnicastLocatorList,
					p.defaultMulticastLocatorList, TopicKind_t.WITH_KEY, true,
					p.getConfig().SEDP_WRITERS_NACKRESPONSEDELAY.value,
					p.getConfig().SEDP_WRITERS_NACKSUPPRESSIONDURATION.value,
					p.getConfig().SEDP_WRITERS_HEARTBEATPERIOD.value, QoS, p,
					new SEDPFullKeyHashHistoryCache(), null).start();
		} else
			sEDPbuiltinPublishersWriter = null;
	}

	public Writer getSEDPbuiltinCmPublisherWriter() {
		return this.sEDPbuiltinPublishersWriter;
	}

	public Reader getSEDPbuiltinCmSubscriberReader() {
		return this.sEDPbuiltinSubscribersReader;
	}

	public void terminate() {
		if (this.sEDPbuiltinPublishersWriter != null) {
			this.sEDPbuiltinPublishersWriter.terminate(Duration
					.zeroDuration(DDSIParticipantFactory
							.getServiceEnvironment()));
		}
		// Wakes any thread blocked on the reader's cache monitor so it does not keep waiting after
		// termination.
		if (this.sEDPbuiltinSubscribersReader != null) {
			synchronized (this.sEDPbuiltinSubscribersReader.reader_cache) {
				this.sEDPbuiltinSubscribersReader.reader_cache.notifyAll();
			}
		}
	}

	public synchronized void addPublisher(InstanceHandle pubHandle,
			int publisherId) {
		// Copy-on-write: a duplicate handle overwrites the earlier id in the copy before the swap.
		HashMap<InstanceHandle, Integer> new_publishers = new HashMap<InstanceHandle, Integer>(
				this.publishers);
		new_publishers.put(pubHandle, publisherId);
		this.publishers = new_publishers;
		if (LOG_E.isDebugEnabled()) {
			LOG_E.debug("Created local Publisher '{}': ", new GUID_t(
					this.participant.guid_t.getGuidPrefix(), publisherId));
		}
	}

	public synchronized int removePublisher(InstanceHandle publisherHandle) {
		HashMap<InstanceHandle, Integer> new_subscribers = new HashMap<InstanceHandle, Integer>(
				this.publishers);
		// The handle must be registered, because unboxing the null result of remove throws
		// NullPointerException.
		int publisherId = new_subscribers.remove(publisherHandle);
		this.publishers = new_subscribers;
		if (LOG_E.isDebugEnabled()) {
			LOG_E.debug("Deleted local Publisher '{}': ", new GUID_t(
					this.participant.guid_t.getGuidPrefix(), publisherId));
		}
		return publisherId;
	}

	public int getPublisher(InstanceHandle publisherHandle) {
		// Same precondition as removePublisher: an unknown handle yields null, and the int
		// unboxing then throws.
		return this.publishers.get(publisherHandle);
	}

	public Collection<Integer> getPublishers() {
		// Returns a view of the map current at call time; later adds or removes swap in a new map,
		// so that view no longer changes.
		return this.publishers.values();
	}

	/**
	 * create_publisher
	 * 
	 * @param publisherHandle
	 * @param policies
	 */
	public void create_publisher(InstanceHandle publisherHandle,
			Collection<QosPolicy.ForPublisher> policies) {
		BuiltinTopicKey key = new BuiltinTopicKeyImpl(
				participant.guid_t.getGuidPrefix());
		// A fresh entity id is drawn for every call, so each created publisher gets its own GUID
		// under the local prefix.
		int publisherId = this.participant.entityIdManager
				.getNewPublisherEntityId();
		this.addPublisher(publisherHandle, publisherId);
		EntityFactory entityFactory = null;
		// Null entries are skipped; if several policies carry the entity-factory PID, the last one
		// wins, and with none the data carries null.
		for (QosPolicy.ForPublisher policy : policies){
			if (policy != null) {
				if (((QoSPolicyImpl) policy).PID() == PID.PID_QUAVIVEX_ENTITY_FACTORY) {
					entityFactory = (EntityFactory) policy;
				}
			}
		}
		CMPublisherDataImpl cmPubData = new CMPublisherDataImpl(key,
				publisherId, "publisher", entityFactory);

		CacheChange a_change = new CacheChange(participant.getConfig());
		a_change.writerGuid = this.sEDPbuiltinPublishersWriter.guid_t;
		// The sequence number is one past the writer's current maximum, so each pushed change
		// follows the previous one.
		a_change.sequenceNumber = this.sEDPbuiltinPublishersWriter
				.get_seq_num_max() + 1;
		// The instance handle is the local GUID prefix combined with the publisher id, the same
		// GUID delete_publisher rebuilds to address this instance.
		a_change.instanceHandle = new GUID_t(participant.guid_t
				.getGuidPrefix(), cmPubData.getId());
		a_change.setData_value(cmPubData);
		this.sEDPbuiltinPublishersWriter.push_change(a_change);

		// Wakes threads waiting on the subscriber reader's cache after the new announcement is
		// pushed.
		if (this.sEDPbuiltinSubscribersReader != null) {
			synchronized (this.sEDPbuiltinSubscribersReader.getCache()) {
				this.sEDPbuiltinSubscribersReader.getCache().notifyAll();
			}
		}
	}

	/**
	 * delete_publisher
	 * 
	 * @param publisherHandle
	 */
	public void delete_publisher(InstanceHandle publisherHandle) {
		// Removing first gives the id needed to rebuild the GUID; an unregistered handle throws
		// before anything is pushed.
		int publisherId = this.removePublisher(publisherHandle);
		GUID_t publisherGuid = new GUID_t(this.participant.guid_t
				.getGuidPrefix(), publisherId);
		CacheChange a_change = new CacheChange(participant.getConfig());
		a_change.writerGuid = this.sEDPbuiltinPublishersWriter.guid_t;
		a_change.sequenceNumber = this.sEDPbuiltinPublishersWriter
				.get_seq_num_max() + 1;
		a_change.instanceHandle = publisherGuid;

		// The data has no key, id or name: only keyHash, which identifies the instance, and
		// statusInfo 3 are set.
		CMPublisherDataImpl data = new CMPublisherDataImpl(null, 0, null, null);
		data.keyHash = publisherGuid;
		data.statusInfo = 3;
		a_change.setData_value(data);

		this.sEDPbuiltinPublishersWriter.push_change(a_change);

		if (this.sEDPbuiltinSubscribersReader != null) {
			synchronized (this.sEDPbuiltinSubscribersReader.getCache()) {
				this.sEDPbuiltinSubscribersReader.getCache().notifyAll();
			}
		}
	}

	public void removeAllRemoteSubscribers(byte[] guidPrefix) {
		// Matching GUIDs are gathered first and removed afterwards, so the key set is not changed
		// while it is being iterated.
		Set<GUID_t> toRemove = new HashSet<GUID_t>();
		synchronized (this.remote_subscribers) {
			for (GUID_t guid : this.remote_subscribers.keySet()) {
				if (Arrays.equals(guid.getGuidPrefix(), guidPrefix)) {
					toRemove.add(guid);
				}
			}

			for (GUID_t guid : toRemove) {
				// removeRemoteSubscriber locks the same monitor again, which Java's reentrant
				// monitors allow.
				CMSubscriberDataImpl removedData = this
						.removeRemoteSubscriber(guid);
				if (removedData != null) {
					LOG_D.debug("Remove remote Subscriber {}", guid);
					this.addDataToCache(removedData,
							ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
				}
			}
		}
	}

	@Override
	public void add_change(com.quavivex.cafe.ddsi.CacheChange change) {
		synchronized (this) {
			// The reader index is reset to 0 so decoding starts at the first byte even if the
			// buffer was read before.
			if (change.getData_value().getSerializedPayload() != null) {
				change.getData_value().getSerializedPayload().readerIndex(0);
			}
			if (((InternalData) change.getData_value())
					.getSerializedInlineQoS() != null) {
				((InternalData) change.getData_value())
						.getSerializedInlineQoS().readerIndex(0);
			}

			ChannelBuffer buffer = change.getData_value()
					.getSerializedPayload();
			CMSubscriberDataImpl cmSubscriber = new CMSubscriberDataImpl(buffer);
			cmSubscriber.readInlineQoS(((InternalData) change.getData_value())
					.getSerializedInlineQoS());

			// A disposal is recognised only when the sample carries a keyHash; the entry is looked
			// up by that keyHash and forwarded only if it existed.
			if (cmSubscriber.keyHash != null && StatusInfo_t.isDisposed(cmSubscriber.statusInfo)){
				CMSubscriberDataImpl removedData = this
						.removeRemoteSubscriber(cmSubscriber.keyHash);
				if (removedData != null) {
					LOG_D.debug("CmPublishersManager; Discovered disposed remote CMSubscriber with guid '{}'",
									cmSubscriber.keyHash);
					this.addDataToCache(removedData,
							ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
				}
			} else {
				// Alive samples are keyed by a GUID built from the participant key and subscriber
				// id, so repeating an announcement replaces the entry and forwards ALIVE again.
				GUID_t sguid = builtinTopicKeyToSubscriberGuid(
								cmSubscriber.getParticipantId(), cmSubscriber.getId());
				this.addRemoteSubscriber(sguid, cmSubscriber);
				LOG_D.debug(
						"CmPublishersManager; Discovered a remote CMSubscriber with guid '{}'",
						sguid);
				this.addDataToCache(cmSubscriber,
						ChangeKind_t.ALIVE);
			}
		}
	}

	/**
	 * Required by DDSIReaderHistoryCache; unregistering a writer has no effect here.
	 */
	@Override
	public void unregister_writer(DDSIInstanceHandle writerHandle,
			boolean auto_dispose) {
		// Nothing to do
	}

	public void setCMReaderCache(DDSIReaderHistoryCache cache) {
		synchronized (this.cmCacheLock) {
			// Only the first non-null cache is accepted: a null cache or a second call logs a
			// warning and returns without replaying.
			if (cache == null || this.cmReaderCache != null) {
				LOG_E.warn("CmPublishersManager: Set cmReaderCache failed.");
				return;
			}
			this.cmReaderCache = cache;
		}
		// Replays every subscriber discovered before the cache existed, so the new cache starts
		// with the current set.
		synchronized (this.remote_subscribers) {
			for (CMSubscriberDataImpl cmSubData : this.remote_subscribers
					.values()) {
				this.addDataToCache(cmSubData, ChangeKind_t.ALIVE);
			}
		}
	}

	/**
	 * Send the CM Data to 'cmReaderCache', skipping data of the local participant
	 * 
	 * @param cmSubscriber
	 * @param kind
	 */
	private void addDataToCache(CMSubscriberDataImpl cmSubscriber,
			ChangeKind_t kind) {
		synchronized (this.cmCacheLock) {
			// Without a cache the data is dropped, and it is not forwarded again later except
			// through the replay in setCMReaderCache.
			if (this.cmReaderCache != null) {
				BuiltinTopicKey prefix = new BuiltinTopicKeyImpl(
						this.participant.guid_t.getGuidPrefix());
				// Subscribers whose participant key equals the local prefix key are skipped, so
				// local entities are never reported as remote.
				if (!Arrays.equals(cmSubscriber.getParticipantId().getValue(),
						prefix.getValue())) {
					CacheChange change = new CacheChange(
							this.participant.getConfig());
					change.setKind(kind);
					change.setData_value(cmSubscriber);
					this.cmReaderCache.add_change(change);
				}
			}
		}
	}
	
	/**
	 * Once cleared, setCMReaderCache can accept a new cache, which again replays all stored
	 * subscribers.
	 */
	public void removeCMReaderCache(){
		synchronized (this.cmCacheLock) {
			this.cmReaderCache = null;
		}
	}

	/**
	 * Map the GUID with the remote cm-subscriber data
	 * 
	 * @param sguid
	 * @param cmSubscriber
	 */
	private void addRemoteSubscriber(GUID_t sguid, CMSubscriberDataImpl cmSubscriber) {
		synchronized (this.remote_subscribers) {
			this.remote_subscribers.put(sguid, cmSubscriber);
		}
	}

	/**
	 * Remove a remote cm-subscriber with the guid used as key
	 * 
	 * @param sguid
	 * @return CMSubscriberDataImpl
	 */
	private CMSubscriberDataImpl removeRemoteSubscriber(GUID_t sguid) {
		synchronized (this.remote_subscribers) {
			return this.remote_subscribers
					.remove(sguid);
		}
	}

	/**
	 * Map the BuiltinTopicKey to a GUID for a Subscriber
	 * 
	 * @param participantId
	 * @param subscriberId
	 * @return a GUID
	 */
	private GUID_t builtinTopicKeyToSubscriberGuid(
			BuiltinTopicKey participantId, int subscriberId) {
		// The key must hold at least three ints; each is written big-endian (ByteBuffer's default)
		// into the 12-byte prefix, so {1, 2, 3} gives 00 00 00 01 00 00 00 02 00 00 00 03.
		int[] value = participantId.getValue();
		ByteBuffer bb = ByteBuffer.allocate(12);
		bb.putInt(value[0]);
		bb.putInt(value[1]);
		bb.putInt(value[2]);
		return new GUID_t(bb.array(), subscriberId);
	}
}
