/*
 * Base class for a writer endpoint. It numbers outgoing changes, stores them in the writer history
 * cache, and keeps a concurrent map of reader proxies. push_change advances nextSequenceNumber and
 * calls addCacheChange. That method runs the onChangeAdded hook, sets the sequence number and any
 * missing writer timestamp, then adds the change while holding the cache's monitor and wakes its
 * waiters. Matching, ack-nack and heartbeat handling are left to subclasses. sendToReaderAsync
 * queues a send to one reader on the participant's timer executor when TCP is in use.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.core.DdsiTime;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.AckNack;
import com.quavivex.cafe.ddsi.messages.InfoTimestamp;
import com.quavivex.cafe.ddsi.messages.impl.EntitySubmessage;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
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

public abstract class BaseWriter extends Entity2 implements DDSIWriter {

	// STATIC DATA
	private static final Logger LOG = Loggers.entitiesLogger;

	// INSTANCE DATA
	protected DDSIWriterHistoryCache historyCache;
	protected Map<EntityKey, ReaderProxy> readerProxies;
	protected boolean enabled;
	/**
	 * Starts at 0 and is incremented before each use, so the first pushed change gets 1, the
	 * second 2, and so on.
	 */
	protected long nextSequenceNumber;
	/**
	 * Infinite duration used by the one-argument push_change as its blocking time.
	 */
	private static Duration defaultTimeout = Duration.infiniteDuration(DDSIParticipantFactory
			.getServiceEnvironment());

	DDSIWriterEventsManager eventsManager;

	/**
	 * Sends one EntitySubmessage, headed with the participant's vendor id and the guid prefixes of
	 * this writer and of the reader, with a zero flag byte, to that reader proxy over the
	 * participant's channels.
	 */
	final class SendToReaderTask implements Runnable {
		ReaderProxy readerProxy;

		public SendToReaderTask(ReaderProxy proxy) {
			readerProxy = proxy;
		}

		@Override
		public final void run() {
			ArrayList<EntitySubmessage> submessages;
			submessages = new ArrayList<EntitySubmessage>(1);
			submessages
					.add(new EntitySubmessage(new RtpsHeader(participant.vendorId, guid.getGuidPrefix(),
							readerProxy.remoteGuid.getGuidPrefix(), null), (byte) 0));
			participant.channels.send(submessages, readerProxy);
		}
	}

	// CONSTRUCTORS
	public BaseWriter(final EntityKey entityKey, final Locator[] locatorList, TLongObjectMap<Parameter<?>> qosList,
			ManagedParticipant<?, ?, ?> world, DDSIWriterHistoryCache histCache, DDSIWriterEventsManager eManager) {
		super(entityKey, world);
		readerProxies = new ConcurrentHashMap<EntityKey, ReaderProxy>();
		unicastLocatorList = locatorList;
		enabled = true;
		nextSequenceNumber = 0;
		QoS = qosList;
		historyCache = histCache;
		eventsManager = eManager;
	}

	@Override
	public DDSIWriterHistoryCache getCache() {
		return historyCache;
	}

	@Override
	public void setQoS(
			Collection<? extends QosPolicy> qos,
			InstanceHandle publicationHandle, String topicName) {
		// The policies are copied into this writer's own QoS map before the publication manager is
		// told to update, so the manager sees the new values.
		QosHelper.copyPolicies(qos, QoS);
		participant.publicationManager.updateQos(this, publicationHandle, topicName);
	}

	public abstract void setHeartbeatPeriod(Duration duration);

	@Override
	public synchronized com.quavivex.cafe.ddsi.CacheChange createCacheChange() {
		return new CacheChange(participant.getConfiguration());
	}

	@Override
	public synchronized com.quavivex.cafe.ddsi.CacheChange createCacheChange(Data data) {
		CacheChange chg = new CacheChange(participant.getConfiguration());
		chg.setData_value(data);
		return chg;
	}

	/**
	 * Delegates with the infinite default timeout. A TimeoutException is only logged, so callers
	 * of this overload never see it.
	 */
	@Override
	public synchronized void push_change(com.quavivex.cafe.ddsi.CacheChange change) {
		try {
			this.push_change(change, BaseWriter.defaultTimeout);
		} catch (TimeoutException e) {
			LOG.error("INTERNAL ERROR: local Writer {} get an unexpected Timeout exception: {}", guid, e.toString());
		}
		return;
	}

	/**
	 * add a CacheChange to the writer history cache with the next sequence
	 * number.
	 *
	 * @param _change
	 * @param _maxBlockingTime
	 *            not used.
	 * @throws TimeoutException
	 */
	@Override
	public synchronized void push_change(com.quavivex.cafe.ddsi.CacheChange _change, Duration _maxBlockingTime)
			throws TimeoutException {
		// Increment then use: with nextSequenceNumber at 4, this change is stored with 5 and the
		// field stays at 5.
		this.nextSequenceNumber++;
		this.addCacheChange(_change, this.nextSequenceNumber);
		return;
	}

	private synchronized void pushChangeInternal(com.quavivex.cafe.ddsi.CacheChange _change, long _nextSequenceNumber)
			throws TimeoutException {
		try {
			Duration timeout = BaseWriter.defaultTimeout;
			this.addCacheChange(_change, _nextSequenceNumber);
		} catch (TimeoutException e) {
			LOG.error("INTERNAL ERROR: local Writer {} get an unexpected Timeout exception: {}", guid, e.toString());
		}
		return;
	}

	/**
	 * The change must be this package's CacheChange, since it is cast without a check.
	 */
	private synchronized void addCacheChange(com.quavivex.cafe.ddsi.CacheChange chg, long _sequenceNumber)
			throws TimeoutException {
		CacheChange localChange = (CacheChange) chg;
		// Marks the payload's current read position so a later reset can rewind to it. The mark is
		// skipped when there is no data value or no payload.
		if ((chg.getData_value() != null) && (chg.getData_value().getSerializedPayload() != null)) {
			chg.getData_value().getSerializedPayload().markReaderIndex();
		}
		// Hook for subclasses, called before the change is stored.
		this.onChangeAdded(localChange);
		synchronized (this) {
			localChange.sequenceNumber = _sequenceNumber;
		}
		// A timestamp supplied by the caller is kept; only a missing one is filled with the
		// current time.
		if (localChange.getWriterTimestamp() == null) {
			localChange.setWriterTimestamp(DdsiTime.now());
		}
		// notifyAll must be called while holding the cache's monitor, so the add and the wake-up
		// share one block and any thread waiting on the cache sees the new change.
		synchronized (historyCache) {
			historyCache.add_change(localChange);
			historyCache.notifyAll();
		}
	}

	public final ReaderProxy getReaderProxy(EntityKey entityKey) {
		return readerProxies.get(entityKey);
	}

	public abstract void onReaderMatched(ReaderProxy readerProxy);

	/**
	 * Queues nothing unless the participant uses TCP. A rejected task is ignored only when the
	 * executor is already shut down; otherwise the exception is rethrown.
	 */
	public final void sendToReaderAsync(ReaderProxy readerProxy) {
		try {

			if (participant.tcp) {
				participant.timerExecutor.execute(new SendToReaderTask(readerProxy));
			}
		} catch (RejectedExecutionException e) {
			if (!participant.timerExecutor.isShutdown()) {
				throw e;
			}
		}
	}

	public abstract void onReaderUnmatched(ReaderProxy readerProxy);

	private Collection<ReaderProxy> getReaderProxies() {
		return readerProxies.values();
	}

	public abstract void handleAckNack(AckNack acknack);

	public abstract void handleHeartbeat(InfoTimestamp heartbeat);

	/**
	 * Empty hook by default; addCacheChange calls it before the sequence number is set and before
	 * the change is stored.
	 */
	public void onChangeAdded(CacheChange cacheChange) {
	}

}
