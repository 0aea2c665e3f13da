/*
 * Base class for an RTPS reader endpoint. It keeps the writer proxies it is matched with and turns
 * each Data sub-message from a matched writer into a CacheChange, which it hands to subclass
 * hooks; subclasses handle heartbeats, gaps, fragments and storage policy. A reader whose
 * durability QoS is TRANSIENT or PERSISTENT starts in an IN_PROGRESS alignment state. During that
 * state pushChangeToCache drops repeated sequence numbers per writer, until setAlignmentComplete
 * or setAlignmentAbandoned ends the phase and discards the filters.
 * waitForTransientPersistentChanges blocks on the reader's monitor until setAlignmentComplete
 * wakes it or the deadline passes. Matching a writer notifies the events manager and, over TCP,
 * schedules an entity-id message to that writer.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.core.TimeImpl;
import com.quavivex.cafe.ddsi.entities.data.InternalData;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.mem.MemManager;
import com.quavivex.cafe.ddsi.messages.DataFragSubMessage;
import com.quavivex.cafe.ddsi.messages.DataSubMessage;
import com.quavivex.cafe.ddsi.messages.GapSubMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragSubMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatSubMessage;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.impl.EntityIdSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListSerializer;
import com.quavivex.cafe.ddsi.policy.DurabilityImpl;
import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.VendorIdHelper;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.OwnershipStrength;
import org.omg.dds.core.policy.QosPolicy;
import org.slf4j.Logger;

/**
 * Abstract class for a RTPS Reader.
 * 
 */
public abstract class Reader extends Endpoint implements DDSIReader {
	protected static final Logger LOG = Loggers.LOGGER_ENTITES;

	/**
	 * Wall-clock milliseconds taken once in the constructor.
	 */
	private long creationDate;
    private boolean expectsInLineQos;
    public DDSIReaderHistoryCache reader_cache;
    protected boolean terminate;
	protected DDSIReaderEventsManager eventsManager;
	/**
	 * Keyed by the writer's remote GUID. It is a concurrent map because treatDataSubMessage reads
	 * it under the reader's lock, while matched_writer_add and matched_writer_remove change it
	 * without that lock.
	 */
	protected Map<GUID_t, WriterProxy> matched_writers;	

	protected enum AlignmentStatus {IN_PROGRESS, COMPLETE, ABANDONED};
	/**
	 * Defaults to COMPLETE, so readers without TRANSIENT or PERSISTENT durability never filter
	 * duplicates, and waitForTransientPersistentChanges returns at once for them.
	 */
	protected AlignmentStatus alignmentStatus = AlignmentStatus.COMPLETE;
	
    public boolean isExpectsInLineQos() {
        return expectsInLineQos;
    }

    /**
     * @param expectsInLineQos
     *            the expectsInLineQos to set
     */
    public void setExpectsInLineQos(boolean expectsInLineQos) {
        this.expectsInLineQos = expectsInLineQos;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setReader_cache(DDSIReaderHistoryCache reader_cache) {
        this.reader_cache = reader_cache;
    }

    @Override
	public DDSIReaderHistoryCache getCache() {
		return reader_cache;
	}
	
	/**
	 * Copies the endpoint attributes into inherited fields and reads only the durability entry of
	 * QoS. A null QoS, or one with no durability entry, leaves alignment COMPLETE and
	 * duplicateRemovers null.
	 */
	public Reader(GUID_t guid, Locator[] defaultUnicastLocatorList, Locator[] defaultMulticastLocatorList,
			int reliabilityLevel, int topicKind, boolean expectsInLineQos,
			TLongObjectMap<Parameter<?>> QoS, AbstractDiscoveryParticipant<?, ?, ?> parentParticipant,
			DDSIReaderHistoryCache cache, DDSIReaderEventsManager eventsManager) {
		super(guid, parentParticipant);
		unicastLocatorList = defaultUnicastLocatorList;
		multicastLocatorList = defaultMulticastLocatorList;
		this.reliabilityLevel = reliabilityLevel;
		this.topicKind = topicKind;
		this.expectsInLineQos = expectsInLineQos;
		this.QoS = QoS;
		this.reader_cache = cache;
		this.eventsManager = eventsManager;
		creationDate = System.currentTimeMillis();
		
		matched_writers = new ConcurrentHashMap<GUID_t, WriterProxy>();

		if(QoS != null) {
			@SuppressWarnings("unchecked")
			Parameter<DurabilityImpl> durability = (Parameter<DurabilityImpl>) QoS.get(PID.PID_DURABILITY);
			if(durability != null) {
				// Only TRANSIENT and PERSISTENT start alignment and create the per-writer filter
				// map; every other kind leaves the defaults.
				if(    durability.getValue().getKind() == Durability.Kind.PERSISTENT
					|| durability.getValue().getKind() == Durability.Kind.TRANSIENT) {
					this.alignmentStatus = AlignmentStatus.IN_PROGRESS;
					duplicateRemovers = new HashMap<GUID_t, DuplicatesRemover>();
				}
			}
		}
	}
	
	/**
	 * Runs under the reader's lock. The writer GUID is allocated through MemManager; it is kept by
	 * the change when the writer is matched and released otherwise. Any Throwable is caught and
	 * logged with both buffers, so one malformed sub-message does not propagate to the caller.
	 */
	public synchronized void treatDataSubMessage(DataSubMessage message)  {
        try {
            GUID_t writerGuid = MemManager.newGuid_t(message.getGuidPrefix(), message.getWriterId());
            WriterProxy writer_proxy = matched_writer_lookup(writerGuid);
            if (writer_proxy != null) {
                // Create a new change instance
                CacheChange a_change = new CacheChange(this.participant.getConfig());
                // Reader timestamp is local receive time; writer timestamp comes from the receiver
                // context of the enclosing message.
                a_change.reader_timestamp = TimeImpl.GetCurrentTime();
                a_change.writer_timestamp = message.getContext().timestamp;
                a_change.writerGuid = writerGuid;
                a_change.context = message.getContext();
                a_change.setKind(ChangeKind_t.ALIVE);
                
                // Process the optional QoS
                if (message.getInlineQosFlag()) {
                    // The inline QoS buffer is rewound before wrapping so the wrapped view covers
                    // the whole parameter list from its start; the same buffer is also given to
                    // InternalData below.
                    message.getInlineQos().resetReaderIndex();
                    ChannelBuffer inlineQosBuffer = ChannelBuffers.wrappedBuffer(message.getInlineQos());
                    // Each parsed parameter is applied to the change through
                    // CacheChange.paramSetters, and the parser is told whether the sender's vendor
                    // id counts as a friend vendor.
                    ParameterListSerializer.read(inlineQosBuffer, a_change, CacheChange.paramSetters,
                            VendorIdHelper.isFriendVendor(message.getContext().sourceVendorIdMajor,
                                    message.getContext().sourceVendorIdMinor));
                }
                
                // Set the strength from writer proxy if no strength is set
                if (a_change.strength == null && writer_proxy.getQoS() != null) {
                    @SuppressWarnings("unchecked")
                    Parameter<OwnershipStrength> ownershipStrengthParam = (Parameter<OwnershipStrength>) writer_proxy
                            .getQoS().get(PID.PID_OWNERSHIP_STRENGTH);
                    // A strength parsed from inline QoS takes precedence. Only when none was
                    // parsed is the writer proxy's QoS value used, and if neither has one the
                    // strength stays null.
                    if (ownershipStrengthParam != null) {
                        a_change.strength = ownershipStrengthParam.getValue();
                    }
                }

                a_change.sequenceNumber = message.getWriterSN();
                a_change.setData_value(new InternalData(message.getInlineQos(), message.getPayload(), message
                        .getDataFlag()));

                // decodeCacheChange runs before manageCacheChange so a subclass can transform the
                // change before it is stored; in this class it does nothing.
                decodeCacheChange(a_change, writer_proxy);
                manageCacheChange(a_change, writer_proxy);
                
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Reader {} : Data {} received from {}", guid_t, message.getWriterSN(), writerGuid);
                }
            } else {
                LOG.trace("Reader {} : Data      received from {} : writer_proxy not found", guid_t, writerGuid);
                // No matched writer, so the data is dropped and the GUID allocated above is handed
                // back to MemManager.
                MemManager.deleteGuid_t(writerGuid);
            }
        } catch (Throwable t) {
            LOG.error("Unexpected error treating a Data sub-message", t);
            LOG.error("Data sub-message @{}", System.identityHashCode(message));
            LOG.error("Inline Qos buffer was:\n{}", (message.getInlineQos() == null) ? "  NULL" : BufferHelper.BufferToReadableString(message.getInlineQos()));
            LOG.error("Payload buffer was:\n{}",    (message.getPayload()   == null) ? "  NULL" : BufferHelper.BufferToReadableString(message.getPayload()));
        }
    }

	/**
	 * Reliability-specific handling of heartbeat, gap and fragment sub-messages is left to
	 * subclasses.
	 */
	public abstract void treatHeartbeatSubMessage(HeartbeatSubMessage heartbeat);

    public abstract void treatGapSubMessage(GapSubMessage gap);
    
    public abstract void treatDataFragSubMessage(DataFragSubMessage dataFrag);

    public abstract void treatHeartbeatFragSubMessage(HeartbeatFragSubMessage heartbeatFrag);


	public abstract void waitForChanges(long timeout) throws TimeoutException;

	/**
	 * deadline is an absolute System.currentTimeMillis value, not a duration. For example,
	 * deadline = now + 500 waits up to 500 ms, checking again after each wake-up; an interrupt
	 * only causes another check. TimeoutException is thrown if alignment is still not COMPLETE,
	 * and that includes ABANDONED.
	 */
	protected void waitForTransientPersistentChanges(long deadline) throws TimeoutException {
		long now = System.currentTimeMillis();
		synchronized(this) {
			while(alignmentStatus != AlignmentStatus.COMPLETE && now < deadline) {
				try {
					// The loop condition guarantees now < deadline, so the argument is at least 1
					// and wait(0), which would block indefinitely, cannot happen.
					wait(deadline - now);
				} catch (InterruptedException e) {
					// Nothing
				}			
				now = System.currentTimeMillis();
			}

			if(alignmentStatus != AlignmentStatus.COMPLETE)
				throw new TimeoutException();
		}
	}

	@Override
	public void setQoS(Collection<? extends QosPolicy> policies) {


	}

	@Override
	public TLongObjectMap<Parameter<?>> getQoS() {
		return this.QoS;
	}

    /**
     * Terminate this reader.
     */
    public void terminate() {
        terminate = true;
    }

    /**
     * Clears first, so writers missing from the new collection are dropped without
     * livelinessChangedNotAlive or subscriptionUnMatch events. Each new writer goes through
     * matched_writer_add and its notifications.
     */
    public void setMatched_writers(Collection<WriterProxy> newMatchedWriters) {
    	matched_writers.clear();
        for (WriterProxy writer : newMatchedWriters) {
            matched_writer_add(writer);
        }
    }

    public Collection<WriterProxy> getMatched_writers() {
        return matched_writers.values();
    }

    /**
     * Adding a writer whose remote GUID is already present replaces the proxy and fires the alive
     * and match events again.
     */
    public void matched_writer_add(WriterProxy writer) {
        LOG.trace("Reader {} : New writer proxy {}", guid_t, writer.remoteGuid);

        matched_writers.put(writer.remoteGuid, writer);

        if (eventsManager != null) {
            eventsManager.livelinessChangedAlive(writer.remoteGuid);
            eventsManager.subscriptionMatch(writer.remoteGuid);
        }
        matched_writer_update(writer);
    }
    
    /**
     * Sends one entity-id sub-message to the participant entity of the writer's participant. It is
     * built from this participant's vendor id and GUID prefix and the writer's GUID prefix.
     */
    private class EntityIdMessageSender implements Runnable{
    	
    	WriterProxy writer;
    	
    	public EntityIdMessageSender(WriterProxy writer) {
			this.writer = writer;
		}

		@Override
		public void run() {
            List<SubMessage> messages = new ArrayList<SubMessage>(1);
            messages.add(new EntityIdSubMessageImpl(new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(),
                    writer.remoteGuid.getGuidPrefix(), null), EntityId_t.ENTITYID_PARTICIPANT));
            participant.channelsManager.sendToEntity(messages, writer, true);			
		}
    	
    }

    /**
     * Only TCP participants send anything, and the send runs on the participant timer. A
     * RejectedExecutionException is ignored once that timer is shut down and rethrown otherwise.
     */
    public void matched_writer_update(WriterProxy writer) {
        if (participant.tcp) {
            try {
            participant.timer.execute(new EntityIdMessageSender(writer));
            } catch (RejectedExecutionException ree) {
                if (! participant.timer.isShutdown()) {
                    throw ree;
                }
            }
        }
    }

    public void matched_writer_remove(WriterProxy writer) {
        LOG.trace("Reader {} : writer proxy {} removed", guid_t, writer.remoteGuid);
        // Events fire only if a proxy was actually present, so removing an unknown or already
        // removed writer emits nothing.
        WriterProxy removed = matched_writers.remove(writer.remoteGuid);
        // If the writer has been removed indeed
        if (eventsManager != null && removed != null) {
            eventsManager.livelinessChangedNotAlive(writer.remoteGuid);
            eventsManager.subscriptionUnMatch(writer.remoteGuid);
        }
    }

    public WriterProxy matched_writer_lookup(com.quavivex.cafe.ddsi.entities.struct.GUID_t writerGUID) {
        return matched_writers.get(writerGUID);
    }

    public abstract void manageCacheChange(CacheChange change, WriterProxy writerProxy);
    public void decodeCacheChange(CacheChange change, WriterProxy writerProxy) {
    	;
    }

	/**
	 * While alignment is IN_PROGRESS, changes go through a filter per writer GUID, so a sequence
	 * number seen twice reaches the cache once.
	 */
	public void pushChangeToCache(com.quavivex.cafe.ddsi.CacheChange change) {
		// Outside IN_PROGRESS, whether COMPLETE or ABANDONED, changes go straight to the cache.
		if(alignmentStatus != AlignmentStatus.IN_PROGRESS) {
			getCache().add_change(change);
		} else {
			// The writer instance handle is the map key and is cast to GUID_t on insertion, so it
			// must be a GUID_t. The first change from a writer creates its filter.
			DuplicatesRemover dupRemover = duplicateRemovers.get(change.getWriterInstanceHandle());
			if(dupRemover == null) {
				dupRemover = new DuplicatesRemover();
				duplicateRemovers.put((GUID_t) change.getWriterInstanceHandle(), dupRemover);
			}
			dupRemover.add_change(change);
		}
	}

	/**
	 * notifyAll wakes threads blocked in waitForTransientPersistentChanges; both sides use the
	 * reader's monitor.
	 */
	public synchronized void setAlignmentComplete() {
		alignmentStatus = AlignmentStatus.COMPLETE;
		// Remove all temporary objects
		duplicateRemovers = null;
		notifyAll();
	}

	/**
	 * Unlike setAlignmentComplete this does not notify, so waiters keep waiting until their
	 * deadline and then get TimeoutException.
	 */
	public synchronized void setAlignmentAbandoned() {
		alignmentStatus = AlignmentStatus.ABANDONED;
		// Remove all temporary objects
		duplicateRemovers = null;
	}

	public boolean isAlignmentComplete() {
		return alignmentStatus == AlignmentStatus.COMPLETE;
	}

	/**
	 * Non-null only while alignment is IN_PROGRESS; maps each writer GUID to its sequence-number
	 * filter.
	 */
	protected Map<GUID_t, DuplicatesRemover> duplicateRemovers = null;

	protected class DuplicatesRemover {
		private TLongSet receivedSeqNums = new TLongHashSet();

		/**
		 * Example: sequence numbers 5, 6, 5 arrive from one writer; the second 5 is found in the
		 * set and never reaches the cache. The set only grows until alignment ends and the whole
		 * map is dropped.
		 */
		public synchronized void add_change(com.quavivex.cafe.ddsi.CacheChange change) {
			if(!receivedSeqNums.contains(change.getSequenceNumber())) {
				receivedSeqNums.add(change.getSequenceNumber());
				getCache().add_change(change);
			}
		}
	}
}
