/*
 * Tracks this participant's local CM subscribers and the CM publishers announced by remote
 * participants. Depending on configuration, the constructor creates a built-in reliable reader,
 * whose received changes come back into add_change, and a built-in reliable writer.
 * create_subscriber and delete_subscriber register or unregister a local subscriber id and push an
 * alive or disposed sample through the writer. add_change decodes each received publisher sample
 * and updates remote_publishers. It forwards each update to an optional cmReaderCache, skipping
 * data from this participant, and setCMReaderCache replays the known publishers into a newly
 * attached cache.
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

/**
 * This class manages the local CM Subscribers of the current participant and
 * the discovered remote CM Publishers (built-in topics).
 */
public class CMSubscribersManager extends EntitiesManager implements
		DDSIReaderHistoryCache {

	/**
	 * Local subscriber lifecycle events and cache setup warnings go to LOG_E, while remote
	 * publisher discovery goes to LOG_D.
	 */
	private static final Logger LOG_E = Loggers.LOGGER_ENTITES;
    private static final Logger LOG_D = Loggers.LOGGER_DISCOVERY;
	
	/**
	 * Null when SUBSCRIBE_CM_TOPICS is off, so getSEDPbuiltinCmPublisherReader can return null;
	 * the other uses here check for null first.
	 */
	private final StatefulReliableReader sEDPbuiltinPublisherReader;

	/**
	 * Null when PUBLISH_CM_TOPICS is off.
	 */
	private final StatefulReliableWriter sEDPbuiltinSubscriberWriter;

	/**
	 * Maps a local subscriber handle to its entity id and is replaced wholesale under the instance
	 * lock on each change, so the unsynchronized getters read one consistent snapshot.
	 */
	private Map<InstanceHandle, Integer> subscribers;

	/**
	 * Keyed by the GUID built in builtinTopicKeyToPublisherGuid; this class guards every access
	 * with the map's own monitor.
	 */
	public Map<GUID_t, CMPublisherDataImpl> remote_publishers;

	
    /**
     * Downstream cache that receives publisher changes; guarded by cacheLock, set at most once
     * until removeCMReaderCache clears it.
     */
    private DDSIReaderHistoryCache cmReaderCache;
    private final Object cacheLock = new Object();
	
	public CMSubscribersManager(Participant p) {
		subscribers = new HashMap<InstanceHandle, Integer>();
		remote_publishers = new HashMap<GUID_t, CMPublisherDataImpl>();

		participant = p;
		// Starts empty and is passed as-is to the reader; the writer gets a separate map below.
		TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<Parameter<?>>();
		if (p.config.SUBSCRIBE_CM_TOPICS.value) {
			// Create the built-in reliable Reader for remote CM Publisher data;
			// received changes are forwarded to this manager.
			sEDPbuiltinPublisherReader = new StatefulReliableReader(new GUID_t(p.getGUID_t().getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_CM_PUBLISHER_READER),
					p.defaultUnicastLocatorList, 
					p.defaultMulticastLocatorList,
					TopicKind_t.WITH_KEY,
					true, 
					p.getConfig().SEDP_READERS_HEARTBEATRESPONSEDELAY.value, 
					p.getConfig().READERS_HEARTBEATSUPPRESSIONDURATION.value, 
					QoS, 
					p, 
					this,
					null);
		} else {
			sEDPbuiltinPublisherReader = null;
		}

		if (p.config.PUBLISH_CM_TOPICS.value) {
			//DurabilityQos for builtinSubscriberWriter is set to TRANSIENT_LOCAL
			QoS = new TLongObjectHashMap<Parameter<?>>();
			// With transient-local durability the writer keeps its samples, so readers that match
			// later still receive subscribers created earlier.
			QoS.put(PID.PID_DURABILITY, new Parameter<Object>(PID.PID_DURABILITY, new DurabilityImpl().withTransientLocal()));
			// The writer is started here, whereas the reader is only constructed.
			sEDPbuiltinSubscriberWriter = new StatefulReliableWriter(new GUID_t(p.getGUID_t().getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_CM_SUBSCRIBER_WRITER),
					p.defaultUnicastLocatorList, 
					p.defaultMulticastLocatorList, 
					TopicKind_t.WITH_KEY, 
					true, 
					p.getConfig().SEDP_WRITERS_NACKRESPONSEDELAY.value, 
					p.getConfig().SEDP_WRITERS_NACKSUPPRESSIONDURATION.value, 
					p.getConfig().SEDP_WRITERS_HEARTBEATPERIOD.value,
					QoS, 
					p, 
					new SEDPFullKeyHashHistoryCache(),
					null).start();
		} else {
			sEDPbuiltinSubscriberWriter = null;
		}
	}

	public Writer getSEDPbuiltinCmSubscriberWriter() {
		return sEDPbuiltinSubscriberWriter;
	}

	public Reader getSEDPbuiltinCmPublisherReader() {
		return sEDPbuiltinPublisherReader;
	}

	public void terminate() {
		if (sEDPbuiltinSubscriberWriter != null) {
			// A zero duration means termination does not wait for outstanding acknowledgements.
			sEDPbuiltinSubscriberWriter.terminate(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
		}
        // Wake up anything waiting on the History cache of SEDPbuiltinPublisherReader.
        if (sEDPbuiltinPublisherReader != null) {
            synchronized(sEDPbuiltinPublisherReader.reader_cache) {
                sEDPbuiltinPublisherReader.reader_cache.notifyAll();
            }
        }
	}

	public synchronized void addSubscriber(InstanceHandle subHandle, int subscriberId) {
		// Copy, modify and swap: a reader holding the old map is never affected, and an existing
		// handle simply gets its id replaced.
		Map<InstanceHandle, Integer> new_subscribers = new HashMap<InstanceHandle, Integer>(subscribers);
		new_subscribers.put(subHandle, subscriberId);
		subscribers = new_subscribers;
		if (LOG_E.isDebugEnabled()) {
	        LOG_E.debug("Created local Subscriber '{}': ", new GUID_t(participant.guid_t.getGuidPrefix(), subscriberId));
		}
	}

	public synchronized int removeSubscriber(InstanceHandle subscriberHandle) {
		Map<InstanceHandle, Integer> new_subscribers = new HashMap<InstanceHandle, Integer>(subscribers); 
		// The removed id is returned so delete_subscriber can build the GUID it must dispose.
		int subscriberId = new_subscribers.remove(subscriberHandle);
		subscribers = new_subscribers;
		if (LOG_E.isDebugEnabled()) {
			LOG_E.debug("Deleted local Subscriber '{}': ", new GUID_t(participant.guid_t.getGuidPrefix(), subscriberId));
		}
		return subscriberId;
	}

	public int getSubscriber(InstanceHandle subscriberHandle) {
		// Reads the current snapshot without locking.
		return subscribers.get(subscriberHandle);
	}

	public Collection<Integer> getSubscribers() {
		// Returns the values of the snapshot current at call time; later additions replace the map
		// and are not reflected in it.
		return subscribers.values();
	}

	public void create_subscriber(InstanceHandle subscriberHandle, Collection<QosPolicy.ForSubscriber> policies) {
		
		BuiltinTopicKey key = new BuiltinTopicKeyImpl(participant.guid_t.getGuidPrefix());
		// The subscriber is registered locally before its data is published.
		int subscriberId = participant.entityIdManager.getNewSubscriberEntityId();
		addSubscriber(subscriberHandle, subscriberId);
		EntityFactory entityFactory = null;
		// Null entries are skipped, and if several entity-factory policies are given, the last one
		// wins.
		for (QosPolicy.ForSubscriber policy : policies) {
			if ((policy != null) && (((QoSPolicyImpl) policy).PID() == PID.PID_QUAVIVEX_ENTITY_FACTORY)) {
				entityFactory = (EntityFactory) policy;
			}
		}
		CMSubscriberDataImpl cmSubData = new CMSubscriberDataImpl(key, subscriberId, "subscriber",entityFactory);

		CacheChange a_change = new CacheChange(participant.getConfig());
        a_change.writerGuid = sEDPbuiltinSubscriberWriter.guid_t;
        // Each new sample takes the next sequence number after the writer's current maximum, e.g.
        // a maximum of 5 gives 6.
        a_change.sequenceNumber = sEDPbuiltinSubscriberWriter.get_seq_num_max() + 1;
        // The instance handle is the participant prefix plus the subscriber id, the same GUID
        // delete_subscriber later disposes, so both samples address one instance.
        a_change.instanceHandle = new GUID_t(participant.guid_t.getGuidPrefix(), cmSubData.getId());
		a_change.setData_value(cmSubData);
		sEDPbuiltinSubscriberWriter.push_change(a_change);
        // Wakes any thread blocked on the reader's cache monitor.
        if (sEDPbuiltinPublisherReader!= null) {
            synchronized(sEDPbuiltinPublisherReader.getCache()) {
                sEDPbuiltinPublisherReader.getCache().notifyAll();
            }
        }
	}

	public void delete_subscriber(InstanceHandle subscriberHandle) {
		int subscriberId = removeSubscriber(subscriberHandle);

		// send disposed sample on the network
		GUID_t subscriberGuid = new GUID_t(participant.guid_t.getGuidPrefix(), subscriberId);
		// Same sequence-number and instance-handle scheme as create_subscriber, so the dispose
		// matches the earlier alive sample.
		CacheChange a_change = new CacheChange(participant.getConfig());
        a_change.writerGuid = sEDPbuiltinSubscriberWriter.guid_t;
        a_change.sequenceNumber = sEDPbuiltinSubscriberWriter.get_seq_num_max() + 1;
        a_change.instanceHandle = subscriberGuid;
		// Only keyHash and statusInfo are set; the remaining fields stay empty because a dispose
		// needs just the key.
		CMSubscriberDataImpl data = new CMSubscriberDataImpl(null, 0, null, null);
        data.keyHash = subscriberGuid;
        // disposed and unregistered
        data.statusInfo = 3;
		a_change.setData_value(data);
		sEDPbuiltinSubscriberWriter.push_change(a_change);
        if (sEDPbuiltinPublisherReader!= null) {
            synchronized(sEDPbuiltinPublisherReader.getCache()) {
                sEDPbuiltinPublisherReader.getCache().notifyAll();
            }
        }
	}

    public void removeAllRemotePublishers(byte[] guidPrefix) {
        // Matching GUIDs are gathered first and removed in a second pass, because removing from
        // the map while iterating its keySet would throw ConcurrentModificationException.
        Set<GUID_t> toRemove = new HashSet<GUID_t>();
        synchronized (remote_publishers) {
	        for (GUID_t guid : remote_publishers.keySet()) {
	            if (Arrays.equals(guid.getGuidPrefix(), guidPrefix))
	                toRemove.add(guid);
	        }
	        for (GUID_t guid : toRemove) {
	        	// Takes the remote_publishers monitor again (reentrant), and addDataToCache then
	        	// takes cacheLock inside it, giving the lock order remote_publishers then
	        	// cacheLock.
	        	CMPublisherDataImpl removedData = removeRemotePublisher(guid);
	            if (removedData != null) {
	                // Remote Publisher removed.
	                LOG_D.debug("Remove remote Publisher {}", guid);
            
	                // add disposed entry to the reader cache.
            		addDataToCache(removedData, ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
	            }
	        }
        }
        
    }

    @Override
	public void add_change(com.quavivex.cafe.ddsi.CacheChange change) {
        // Serializes decoding of received changes against each other and against the synchronized
        // subscriber updates.
        synchronized(this) {
            // Rewinds both buffers to the start so decoding works even if they were read before.
            if (change.getData_value().getSerializedPayload() != null)
                change.getData_value().getSerializedPayload().readerIndex(0);
            if (((InternalData)change.getData_value()).getSerializedInlineQoS() != null)
                ((InternalData)change.getData_value()).getSerializedInlineQoS().readerIndex(0);
            // Construct the received Built-in data-object. 
            ChannelBuffer buffer = change.getData_value().getSerializedPayload();
            CMPublisherDataImpl cmPublisher = new CMPublisherDataImpl(buffer);
            cmPublisher.readInlineQoS(((InternalData)change.getData_value()).getSerializedInlineQoS());
            
            // If we received a DISPOSED data => Remove the remote Publisher from the cache. 
    		if ((cmPublisher.keyHash != null) && StatusInfo_t.isDisposed(cmPublisher.statusInfo)) {
            	CMPublisherDataImpl removedData = removeRemotePublisher(cmPublisher.keyHash);
                if (removedData != null) {
                    // Remote Publisher removed.
                    LOG_D.debug("CMSubscribersManager; Discovered disposed remote CMPublisher " +
                            "with guid '{}'", cmPublisher.keyHash);
                    addDataToCache(removedData, ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
                }
            } else {
            	// The sample carries a participant key and publisher id, not a GUID, so the map
            	// key is rebuilt from them.
            	GUID_t pguid = builtinTopicKeyToPublisherGuid(cmPublisher.getParticipantId(), cmPublisher.getId());
            	// Add the new remote CMPublisher to the cache and deliver the sample via the reader cache.
            	addRemotePublisher(pguid, cmPublisher);
		        
                LOG_D.debug("CMSubscribersManager; Discovered a remote CMPublisher with guid '{}'", pguid);
                addDataToCache(cmPublisher, ChangeKind_t.ALIVE);
            }
        }
	}

	/**
	 * Intentionally empty: removal of remote publishers is driven by disposed samples and
	 * removeAllRemotePublishers.
	 */
	@Override
	public void unregister_writer(DDSIInstanceHandle writerHandle, boolean auto_dispose) {
	}
	
    public void setCMReaderCache(DDSIReaderHistoryCache cache) {
        synchronized(cacheLock) {
            // Rejects a null cache and refuses to replace one already set; removeCMReaderCache
            // must be called before a new cache can be attached.
            if (cache == null || cmReaderCache != null) {
                LOG_E.warn("CmSubscribersManager: Set cmReaderCache failed.");
                return;
            }
            cmReaderCache = cache;
        }
        
        // Deliver the already known remote Publishers to the newly set cache.
        synchronized (remote_publishers) {
            for (CMPublisherDataImpl cmPubData : remote_publishers.values()) {
            	addDataToCache(cmPubData, ChangeKind_t.ALIVE);
            }
        }
    }

    /**
     * Add the information to the generic cache
     */
    private void addDataToCache(CMPublisherDataImpl cmPublisher, ChangeKind_t kind) {
		// Without an attached cache the change is dropped. Publishers whose participant key equals
		// this participant's prefix key are filtered out, so the cache only sees remote data.
		synchronized (cacheLock) {
		    if (cmReaderCache != null) {
		        // Data of the local participant is not passed on.
		    	BuiltinTopicKey prefix = new BuiltinTopicKeyImpl(participant.guid_t.getGuidPrefix());
		    	if (!Arrays.equals(cmPublisher.getParticipantId().getValue(), prefix.getValue())) {
		            CacheChange change = new CacheChange(participant.getConfig());
		            change.setKind(kind);
		            change.setData_value(cmPublisher);
		            cmReaderCache.add_change(change);
		    	}
		    }
		}
	}

    public void removeCMReaderCache() {
        synchronized(cacheLock) {
            // From now on updates are dropped until a new cache is set.
            cmReaderCache = null;
        }
    }
    
    private void addRemotePublisher(GUID_t pguid, CMPublisherDataImpl cmPublisher) {
    	synchronized (remote_publishers) {
			this.remote_publishers.put(pguid, cmPublisher);
		}
	}
	
	private CMPublisherDataImpl removeRemotePublisher(GUID_t pubguid) {
		synchronized (remote_publishers) {
			// Returns null when the GUID is unknown, which callers use to skip notifying the
			// cache.
			return this.remote_publishers.remove(pubguid);
		}
	}
	
	 /* Builds the Publisher GUID from the participant key and the publisher id.*/
	private GUID_t builtinTopicKeyToPublisherGuid(BuiltinTopicKey participantId, int publisherId) {

		// The three ints of the participant key are written in ByteBuffer's default big-endian
		// order into a 12-byte prefix. For example, {1, 2, 3} becomes 00 00 00 01 00 00 00 02 00
		// 00 00 03, and the publisher id becomes the entity part of the GUID.
		int[] value = participantId.getValue();
		ByteBuffer bb = ByteBuffer.allocate(12);
		bb.putInt(value[0]);
		bb.putInt(value[1]);
		bb.putInt(value[2]);
		return new GUID_t(bb.array(), publisherId);

	}
}
