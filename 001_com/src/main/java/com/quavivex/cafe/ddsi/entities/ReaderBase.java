/*
 * Common base for local readers: it holds the matched writer proxies, turns incoming data
 * sub-messages into cache changes, and routes changes into the reader history cache. A reader with
 * transient or persistent durability starts out waiting to become alive. Meanwhile its changes
 * pass through per-writer filters that drop repeated sequence numbers. enable makes it alive,
 * discards the filters and wakes threads in waitUntilAlive; disable discards them without waking
 * anyone. Adding a writer proxy fires liveliness and match events and submits one ack-nack task to
 * the participant timer executor.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.core.ClockImpl;
import com.quavivex.cafe.ddsi.entities.data.InlineQosData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.mem.GuidPool;
import com.quavivex.cafe.ddsi.messages.DataFragMessage;
import com.quavivex.cafe.ddsi.messages.DataMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatMessage;
import com.quavivex.cafe.ddsi.messages.InfoSourceMessage;
import com.quavivex.cafe.ddsi.messages.impl.EntitySubmessage;
import com.quavivex.cafe.ddsi.messages.impl.MessageHeader;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListCodec;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.policy.DurabilityPolicy;
import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.VendorIds;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.OwnershipStrength;
import org.omg.dds.core.policy.QosPolicy;
import org.slf4j.Logger;

public abstract class ReaderBase extends Endpoint implements DDSIReader {
	protected final static Logger LOG = Loggers.entitiesLogger;

	/** Indicates if it is a reliable reader */
	private boolean reliable;
	
	public DDSIReaderHistoryCache historyCache;

	private long createdAt;

	protected boolean terminate;

	protected DDSIReaderEventsManager eventsManager;


	/** Reader mode codes */
	public static final class ReaderMode {
		public static int PERIODIC;

		public static int ON_DEMAND;

		public static int DISABLED;

		private static final int VALUES[] = {
				1,
				2,
				3
				};
		private static int[] copyValues(){
			return VALUES.clone();
		}
	}
	
	/** Current lifecycle state: 2 when alive, 1 while waiting to become alive (transient or persistent durability), 3 when disabled */
	protected int lifecycleState = 2;
	
	/** Per writer filters dropping already received sequence numbers; only set while waiting to become alive */
	protected Map<GUID_t, ChangeFilter> instanceFilters = null;

	/**
	 * Only the first change seen with a given sequence number reaches the cache: if sequence 7
	 * arrives twice, the second copy is ignored. The set keeps growing until enable or disable
	 * discards all filters.
	 */
	public final class ChangeFilter {
		private TLongSet seenSequenceNumbers = new TLongHashSet();

		public static final int ORDER_FIRST = 1;
		public static final int ORDER_LAST = 3;
		

		public ChangeFilter() {}
		
		
		/**
		 * Synchronized so the contains check and the add happen as one step when two threads
		 * deliver the same change.
		 */
		public synchronized final void add_change(com.quavivex.cafe.ddsi.CacheChange change) {
			if (!seenSequenceNumbers.contains((change.getSequenceNumber()))) {
				seenSequenceNumbers.add((change.getSequenceNumber()));
				getCache().add_change(change);
			}
		}
	}

	/**
	 * Matched writer proxies keyed by remote GUID, created as a concurrent map in the constructor
	 * so getWriterProxy reads take no lock.
	 */
	protected Map<GUID_t, Writer> writerProxies;

	public final long getCreationTime() {
		return createdAt;
	}

	private void setReliable(boolean reliable) {
		this.reliable = reliable;
	}
	private boolean isReliable() {
		return reliable;
	}
	
	private void setHistoryCache(DDSIReaderHistoryCache htc) {
		historyCache = htc;
	}
	
	@Override
	public DDSIReaderHistoryCache getCache() {
		return historyCache;
	}

	public ReaderBase(
			GUID_t guid, 
			boolean reliable, 
			TLongObjectMap<TypedParameter<?>> props, 
			DdsiParticipant<?, ?, ?> p,
			DDSIReaderHistoryCache htc,
			DDSIReaderEventsManager eventsManager) {
		super(guid, p);
		this.reliable = reliable;
		this.QoS = props;
		this.historyCache = htc;
		this.eventsManager = eventsManager;
		createdAt = System.currentTimeMillis();
		writerProxies = new ConcurrentHashMap<GUID_t, Writer>();
		// Only a transient or persistent durability entry switches the reader to waiting state 1
		// with filters. The value stored under 29 must be a DurabilityPolicy or the cast fails. A
		// null props map leaves the reader alive from the start.
		TypedParameter<?> durability;
		// PID 29: durability
		if (props != null && (durability = (props.get(29L))) != null 
				&& (((DurabilityPolicy)durability.getValue()).getKind() == Durability.Kind.PERSISTENT 
				|| ((DurabilityPolicy)durability.getValue()).getKind() == Durability.Kind.TRANSIENT )) {
			this.lifecycleState = 1;
			this.instanceFilters = new ConcurrentHashMap<GUID_t, ChangeFilter>();
		}
		
	}

	public abstract void handleGap(DataMessage msg);

	public abstract void handleHeartbeat(InfoSourceMessage msg);

	public abstract void handleDataFrag(HeartbeatFragMessage msg);

	public abstract void handleNackFrag(HeartbeatMessage msg);

	/**
	 * Synchronized on the reader, so it is serialized with waitUntilAlive, enable and disable, and
	 * with handleDataFrag, which calls it while holding the same monitor. Any Throwable is caught
	 * and logged, so callers never see failures from one sample.
	 */
	public synchronized void handleData(DataFragMessage msg) {
		try {
			// The acquired GUID is released only when no proxy is found; on success it stays
			// referenced as the change's writerGuid.
			GUID_t wguid = GuidPool.acquire(msg.getGuidPrefix(), msg.getWriterId());
			Writer wp = getWriterProxy(wguid);

			if (wp == null) { // proxy not found
				LOG.trace("Reader {} : Data      received from {} : writer_proxy not found", guid, wguid);
				GuidPool.release(wguid);
				return;
			}
	
			CacheChange ce = new CacheChange(participant.configuration);
			ce.reader_timestamp = ClockImpl.now();
			ce.writer_timestamp = msg.getProtocolVersion().timestamp;
			ce.writerGuid = wguid;
			ce.context = msg.getProtocolVersion();
			ce.setKind(ChangeKind_t.ALIVE);
			// Only a last-fragment payload is parsed as a parameter list into the change. The
			// reader index is reset first so parsing starts at the buffer's beginning even if it
			// was read before.
			if (msg.isLastFragment()) {
				msg.getSerializedPayload().resetReaderIndex();
				ParameterListCodec.readParametersInto(
						ChannelBuffers.wrappedBuffer(msg.getSerializedPayload()), ce, CacheChange.paramSetters,
						VendorIds.matchesFriendVendorId(msg.getProtocolVersion().vendorIdMajor, msg.getProtocolVersion().vendorIdMinor));
			}
			
			
			// ownership strength taken from the writer proxy QoS (PID 6) when not set by the message
			if (ce.strength == null) {
				TypedParameter<?> to;
				if (wp.QoS != null && (to = wp.QoS.get(6L)) != null) {
					ce.strength = (OwnershipStrength) to.getValue();
				}
			}
			ce.sequenceNumber = (msg.getSequenceNumber());

			ce.setData_value(
					new InlineQosData(
						msg.getSerializedPayload(),
						msg.getInlineQos(),
						msg.hasSerializedPayload()));

			// The onChangeReceived hook runs before handleChange, so a subclass sees the fully
			// built change before it is delivered.
			onChangeReceived(ce, wp);
			handleChange(ce, wp);
			if (LOG.isTraceEnabled()) {
				LOG.trace("Reader {} : Data {} received from {}", guid, msg.getSequenceNumber(), wguid);
			}
		} catch (Throwable t) {
			LOG.error("Unexpected error treating a Data sub-message", t);
			LOG.error("Data sub-message @{}", System.identityHashCode(msg));
			LOG.error("Inline Qos buffer was:\n{}", msg.getSerializedPayload()==null? "  NULL" : BufferHelper.BufferToReadableString(msg.getSerializedPayload()));
			LOG.error("Payload buffer was:\n{}", msg.getInlineQos()==null? "  NULL" : BufferHelper.BufferToReadableString(msg.getInlineQos()));
		}
		
	}
	
	public abstract void handleChange(CacheChange change, Writer wp); 

	public void onChangeReceived(CacheChange c, Writer wp) {}


	//
	//  lifecycle management
	//
	@Override
	public void setQoS(Collection<? extends QosPolicy> qos) {}

	@Override
	public TLongObjectMap<TypedParameter<?>> getQoS() {
		return QoS;
	}
	
	public void terminate(){
	}
	
	
	
	public abstract void waitUntil(long time) throws TimeoutException ;

	/**
	 * Waits until the reader is alive.
	 * 
	 * @param time is an absolute deadline like it would be given by System.currentTimeMillis()
	 * @throws TimeoutException if the reader is not alive at the deadline
	 */
	protected final void waitUntilAlive(long time) throws TimeoutException {
		long realtime = System.currentTimeMillis();
		synchronized(this){
			// Loops because wait can return on notifyAll, on timeout or spuriously, and the
			// remaining time is recomputed each round. The condition realtime < time keeps the
			// wait argument at least 1, since wait(0) would block without limit. Example: with a
			// deadline 1000 ms ahead and enable arriving after 300 ms, the loop exits alive; after
			// any other wake-up it waits the remaining 700 ms.
			while(lifecycleState != 2 && realtime < time){
				// Interrupts are swallowed and the loop continues until the reader is alive or the
				// deadline has passed.
				try {
					wait(time - realtime);
				} catch (InterruptedException e) {
				}
				realtime = System.currentTimeMillis();
			}
			// disable sets state 3 without notifying, so a waiter then runs to its deadline and
			// gets a TimeoutException.
			if(lifecycleState != 2){
				throw new TimeoutException();
			}
		}
	}
	
	/**
	 * Clears the map and re-adds each proxy through addWriterProxy, so events fire and an ack-nack
	 * task is submitted for every one.
	 */
	private void setWriterProxies(Collection<Writer> writerProxies) {
		this.writerProxies.clear();
		for(Writer r: writerProxies){
			addWriterProxy(r);
		}
	}

	/**
	 * Returns the live values view of the concurrent map, not a copy.
	 */
	public final Collection<Writer> getWriterProxies() {
		return writerProxies.values();
	}

	public void addWriterProxy(Writer proxy) {
		LOG.trace("Reader {} : New writer proxy {}", guid, proxy.remoteGuid);
		// put replaces any proxy with the same remote GUID, and the alive and match events still
		// fire for the replacement.
		writerProxies.put(proxy.remoteGuid, proxy);
		if (eventsManager != null) {
			eventsManager.livelinessChangedAlive(proxy.remoteGuid);
			eventsManager.subscriptionMatch(proxy.remoteGuid);
		}
		startAckNack(proxy);
	}


	/**
	 * Sends one submessage to the writer proxy over the participant transport channel. The
	 * submessage is built from the participant vendor id, the local and remote GUID prefixes and
	 * kind byte 0. Each execute of a task sends it once.
	 */
	final class AckNackTask implements Runnable {
		Writer writerProxy;
		
		public AckNackTask(Writer g) {
			
			writerProxy = g;
		}

		@Override
		public final void run() {
			ArrayList<EntitySubmessage> list = new ArrayList<EntitySubmessage>(1);
			list.add(new EntitySubmessage(
					new MessageHeader(
							participant.vendorId,
							guid.getGuidPrefix(),
							writerProxy.remoteGuid.getGuidPrefix(),
							null),
					(byte)0));
			participant.transportChannel.send(list, writerProxy);
			

		}
		
	}
	
	public final void startAckNack(Writer g) {
		try {
			participant.timerExecutor.execute(new AckNackTask(g));
		} catch (RejectedExecutionException e) {
			// A rejected submission is ignored only when the executor is shut down, so adding
			// proxies during shutdown does not throw; any other rejection propagates to the
			// caller.
			if (!participant.timerExecutor.isShutdown()) {
				throw e;
			}
		}
	}

	public void removeWriterProxy(Writer proxy) {
		LOG.trace("Reader {} : writer proxy {} removed", guid, proxy.remoteGuid);
		Writer removed = writerProxies.remove(proxy.remoteGuid);
		// Events fire only when an entry was actually removed, so removing an unknown or already
		// removed proxy stays silent.
		if (eventsManager != null && removed != null)
		{
			eventsManager.livelinessChangedNotAlive(proxy.remoteGuid);
			eventsManager.subscriptionUnMatch(proxy.remoteGuid);
		}
	}

	public final Writer getWriterProxy(GUID_t writerGuid) {
		return writerProxies.get(writerGuid);
	}

	public final void routeChange(com.quavivex.cafe.ddsi.CacheChange ch){
		// Read once into a local because enable or disable may set the field to null between the
		// null check and the lookup.
		Map<GUID_t, ChangeFilter> filters = this.instanceFilters;
		ChangeFilter f;
		if (filters == null){
			getCache().add_change(ch);
		} else {
			// Filters are created lazily per writer handle, and that handle must be a GUID_t for
			// the cast in put.
			f = filters.get(ch.getWriterInstanceHandle());
			if (f == null){
				f = new ChangeFilter();
				filters.put((GUID_t) ch.getWriterInstanceHandle(), f);
			}
			f.add_change(ch);
		}
	}

	/**
	 * Synchronized because notifyAll needs this monitor; it wakes the threads blocked in
	 * waitUntilAlive.
	 */
	public final synchronized void enable(){
		lifecycleState = 2;
		this.instanceFilters = null;
		notifyAll();
		
	}

	public final synchronized void disable(){
		lifecycleState = 3;
		this.instanceFilters = null;
	}

	/**
	 * Reads the state without locking; only state 2 counts as alive, so both waiting (1) and
	 * disabled (3) report false.
	 */
	public final boolean isAlive(){
		if (lifecycleState == 2){
			return true;
		} else {
			return false;
		}
	}
}
