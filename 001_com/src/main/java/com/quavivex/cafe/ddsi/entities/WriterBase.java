/*
 * Common base for local writers. It stamps each pushed change with the next sequence number, and
 * with a writer timestamp if it has none. It then adds the change to the writer history cache and
 * wakes threads waiting on that cache. Matched reader proxies are held in a concurrent map keyed
 * by remote GUID. Each startHeartbeat call submits one heartbeat task for a proxy to the
 * participant timer executor.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.core.ClockImpl;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.AckNackMessage;
import com.quavivex.cafe.ddsi.messages.GapMessage;
import com.quavivex.cafe.ddsi.messages.impl.EntitySubmessage;
import com.quavivex.cafe.ddsi.messages.impl.MessageHeader;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;
import org.slf4j.Logger;

/**
 * Base of the local writers, holding the proxies of the matched remote readers
 */
public abstract class WriterBase extends Endpoint implements DDSIWriter {
	private static final Logger LOG = Loggers.entitiesLogger;

	protected DDSIWriterHistoryCache historyCache;
	protected Map<GUID_t, Reader> readerProxies = new ConcurrentHashMap<GUID_t, Reader>();

	protected boolean active = true;
	/**
	 * Last sequence number used. It is pre-incremented in push_change, so the first change gets 1,
	 * and a counter at 4 gives the next change 5.
	 */
	public long sequenceCounter = 0;

	/**
	 * Infinite duration passed by the one-argument push_change.
	 */
	private static Duration defaultTimeout = Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment());


	DDSIWriterEventsManager eventsManager;

	public WriterBase(
			GUID_t guid,
			TLongObjectMap<TypedParameter<?>> qos,
			DdsiParticipant<?, ?, ?> p,
			DDSIWriterHistoryCache htc, 
			DDSIWriterEventsManager eventsManager) {
		super(guid, p);
		QoS = qos;
		this.historyCache = htc;
		this.eventsManager = eventsManager;

	}

	@Override
	public DDSIWriterHistoryCache getCache() {
		return historyCache;
	}

	@Override
	public void setQoS(Collection<? extends QosPolicy> qos, InstanceHandle handle, String index ) {
		// The policies are written into the existing QoS map before the writer is registered with
		// the participant's publication manager under the given handle and index.
		WritersManager.toParameterMap(qos, QoS);
		participant.pubManager.register(this, handle, index);
	}
	
	public abstract void setHeartbeatPeriod(Duration period);
	
	
	@Override
	public synchronized com.quavivex.cafe.ddsi.CacheChange createCacheChange() {
		return new CacheChange(this.participant.configuration);
	}

	@Override
	public synchronized com.quavivex.cafe.ddsi.CacheChange createCacheChange(Data cvalue) {
		CacheChange change = new CacheChange(this.participant.configuration);
		change.setData_value(cvalue);
		return change;
	}


	/**
	 * Pushes a change without blocking limit; an unexpected timeout is logged
	 */
	@Override
	public synchronized void push_change(com.quavivex.cafe.ddsi.CacheChange ch) {
		try {
			// A TimeoutException here is only logged, so the caller never sees one.
			push_change(ch, defaultTimeout);
		} catch (TimeoutException e) {
			LOG.error("INTERNAL ERROR: local Writer {} get an unexpected Timeout exception: {}", guid, e.toString()); 
		}
	}

	@Override
	public synchronized void push_change(com.quavivex.cafe.ddsi.CacheChange ch, Duration max_blocking_time) throws TimeoutException {
		// max_blocking_time is not consulted. The counter is incremented under the writer monitor,
		// so concurrent pushes get distinct numbers.
		addChangeInternal(ch,++this.sequenceCounter);
	}

	/**
	 * Uses the caller-supplied sequence number and leaves sequenceCounter unchanged; timeouts are
	 * logged instead of thrown.
	 */
	private synchronized void pushChangeQuietly(com.quavivex.cafe.ddsi.CacheChange ch, long seq) throws TimeoutException {
		try {
			addChangeInternal(ch, seq);
		} catch (TimeoutException e) {
			LOG.error("INTERNAL ERROR: local Writer {} get an unexpected Timeout exception: {}", guid, e.toString()); 
		}
	}

	private synchronized void addChangeInternal(com.quavivex.cafe.ddsi.CacheChange ch, long seq) throws TimeoutException {
		CacheChange ccimpl = (CacheChange) ch;
		
		
		if(ch.getData_value()!=null && ch.getData_value().getSerializedPayload()!=null) {
			// Marks the payload's reader index so later consumers can reset to this position.
			ch.getData_value().getSerializedPayload().markReaderIndex();
		} 


		// The hook runs before the sequence number is assigned, so it still sees the change's
		// previous number.
		onChangeAdded(ccimpl);
		synchronized(this){
			ccimpl.sequenceNumber = seq;
		}
		// An existing writer timestamp is kept; only a missing one is set to the current clock.
		if (ccimpl.getWriterTimestamp() == null) {
			ccimpl.setWriterTimestamp(ClockImpl.now());
		}
		// notifyAll needs the cache's monitor; threads waiting on the history cache are woken
		// right after the add.
		synchronized (historyCache) {
			historyCache.add_change(ccimpl);
			historyCache.notifyAll();
		}
		
	}

	/**
	 * Sends one submessage to the reader proxy, built from the vendor id, the local and remote
	 * GUID prefixes and kind byte 0. Each execute of a task sends it once.
	 */
	final class HeartbeatTask implements Runnable {
		
		Reader readerProxy;
		
		public HeartbeatTask(Reader g) {
			readerProxy = g;
		}

		@Override
		public final void run() {
			EntitySubmessage h;
			
			h = new EntitySubmessage(
					new MessageHeader(
							participant.vendorId,
							guid.getGuidPrefix(),
							readerProxy.remoteGuid.getGuidPrefix(),
							null),
					(byte)0);
			ArrayList<EntitySubmessage> shortlist = new ArrayList<EntitySubmessage>(1); 
			shortlist.add(h);
			participant.transportChannel.send(shortlist, readerProxy);
			
		}
	}

	public final Reader getReaderProxy(GUID_t guid) {
		return readerProxies.get(guid);
	}

	public abstract void matchReader(Reader p);

	public final void startHeartbeat(Reader g) {
		try {
			participant.timerExecutor.execute(new HeartbeatTask(g));
		} catch (RejectedExecutionException e) {
			// A rejection is swallowed only when the executor is shut down; otherwise it
			// propagates to the caller.
			if (!participant.timerExecutor.isShutdown()) {
				throw e;
			}
		}
	}

	public abstract void unmatchReader(Reader p);

	private Collection<Reader> getReaderProxies() {
		return readerProxies.values();
	}

	public abstract void handleAckNack(GapMessage msg);

	public abstract void handleHeartbeatFrag(AckNackMessage msg);

	public void onChangeAdded(CacheChange cc) {}
	
}
