/*
 * Keeps the writer's outgoing changes in two forms: a pending list that a sending thread waits on
 * and drains, and per-instance queues from InstanceHistory that hold recent history for replay and
 * sequence-number bounds. add_change runs under the shared lock. It routes unregistrations to
 * unregisterInstance and every other kind to addSample, restarts the instance's deadline timer,
 * then appends to the pending list and wakes waiters. A consumer calls wait_for_new_changes and
 * then take_new_changes, which swaps in a fresh list; terminate releases any waiter. Each instance
 * entry is a DeadlineEntry whose periodic task reports a missed offered deadline to the writer.
 */
package com.quavivex.cafe.pub;

import com.quavivex.cafe.dcps.keys.ByteKeyHash;
import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.utils.history.InstanceHistory;
import com.quavivex.cafe.utils.history.RingBufferQueue;

import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

import org.omg.dds.core.Duration;

public final class WriterHistoryCache extends InstanceHistory implements DDSIWriterHistoryCache {

	private final DataWriterImpl<?> writer;
	/**
	 * Pending changes not yet taken by the consumer; take_new_changes replaces the list rather
	 * than clearing it, so a returned batch is no longer touched by add_change.
	 */
	private Collection<CacheChange> changes;
	/**
	 * Set by terminate and never reset; it ends both wait loops even when nothing is pending.
	 */
	private boolean terminate;
	private final Condition changesAvailable;


	/**
	 * Leaves the history depth to the superclass's no-argument constructor; lock must already
	 * exist here because the condition is made from it.
	 */
	public WriterHistoryCache(DataWriterImpl<?> writer) {
		this.changes = new java.util.ArrayList<CacheChange>(20);
		this.terminate = false;
		this.changesAvailable = lock.newCondition();
		this.writer = writer;
	}

	/**
	 * historyDepth selects the queue kind in createInstance: -1 unbounded, 0 no queue, a positive
	 * value a ring buffer of that capacity.
	 */
	public WriterHistoryCache(DataWriterImpl<?> writer, int historyDepth) {
		super(historyDepth);
		this.changes = new java.util.ArrayList<CacheChange>(20);
		this.terminate = false;
		this.changesAvailable = lock.newCondition();
		this.writer = writer;
	}

	@Override
	public final void add_change(CacheChange change) {
		lock.lock();

		try {
			// Unregistering kinds cancel the deadline timer before the instance is removed, so a
			// removed instance stops reporting missed deadlines.
			if (change.getKind() == ChangeKind_t.NOT_ALIVE_UNREGISTERED
					|| change.getKind() == ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED) {
				// see if we can find an instance
				DeadlineEntry existingInstance = map.get((ByteKeyHash) change.getInstanceHandle());

				if (existingInstance != null) {
					// let's stop the deadline task
					existingInstance.cancelDeadline();
				}

				// then we attempt to unregister the instance (if it exists)
				super.unregisterInstance((ByteKeyHash) change.getInstanceHandle());
			} else {
				// The cast holds because createInstance here builds every entry as a
				// DeadlineEntry.
				DeadlineEntry instance = (DeadlineEntry) super.addSample((ByteKeyHash) change.getInstanceHandle(), change);
				// A write that is not a dispose restarts the period from now when a finite
				// deadline is set; cancelling first keeps at most one periodic task per instance,
				// and a dispose leaves any running timer as is.
				if (
						change.getKind() != ChangeKind_t.NOT_ALIVE_DISPOSED &&
						!writer.getWriterQos().getDeadline().getPeriod().isInfinite()) {
					instance.cancelDeadline();
					instance.startDeadline(writer.getWriterQos().getDeadline().getPeriod());
				}
			}
			// Every kind, unregistrations included, is queued for sending.
			changes.add(change);
			changesAvailable.signalAll();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final boolean wait_for_new_changes() {
		lock.lock();
		try {
			// The loop re-checks after each wakeup; an interrupt is swallowed and the wait
			// resumes, and false comes back only when terminated with nothing pending.
			while (!terminate && changes.isEmpty()) {
				try {
					changesAvailable.await();
				} catch (InterruptedException e) {
					// interrupted, ignore
				}
			}
			return !changes.isEmpty();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final boolean wait_for_new_changes(Duration timeout) {
		lock.lock();
		try {
			// Compared by reference, so only the exact object returned by infiniteDuration takes
			// the unbounded path.
			if (timeout == Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment())) {
				return wait_for_new_changes();
			} else {
				// The end time is fixed once and each pass waits only what is left, e.g. a 500 ms
				// timeout woken after 200 ms waits at most 300 ms more.
				long endTime = System.currentTimeMillis() + timeout.getDuration(TimeUnit.MILLISECONDS);
				while (!terminate && changes.isEmpty() && System.currentTimeMillis() < endTime) {
					long timeLeft = endTime - System.currentTimeMillis();
					try {
						// The clock can pass endTime between the loop test and here, leaving zero
						// or a negative wait, which is skipped.
						if (timeLeft > 0L) {
							changesAvailable.await(timeLeft, TimeUnit.MILLISECONDS);
						}
					} catch (InterruptedException e) {
						// interrupted, ignore
					}
				}
			}
			return !changes.isEmpty();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final Collection<CacheChange> get_new_changes() {
		return changes;
	}

	@Override
	public final Collection<CacheChange> take_new_changes() {
		Collection<CacheChange> result;
		lock.lock();
		try {
			// Swapping the reference hands the whole batch to the caller in one step; later
			// add_change calls fill the new list.
			result = changes;
			changes = new java.util.ArrayList<CacheChange>();
		} finally {
			lock.unlock();
		}
		return result;
	}

	@Override
	public final void terminate() {
		lock.lock();
		try {
			terminate = true;
			changesAvailable.signalAll();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final void get_historical_changes(com.quavivex.cafe.ddsi.Collection<CacheChange> collection) {
		// With depth 0 createInstance gives no instance a queue, so there is nothing to replay.
		if (historyDepth != 0) {
			lock.lock();
			try {
				for (InstanceEntry pInstanceEntry : map.values()) {
					Queue<CacheChange> pQueue = pInstanceEntry.getQueue();

					if (pQueue != null) {
						for (CacheChange cacheChange : pQueue) {
							collection.add(cacheChange);
						}
					}
				}
			} finally {
				lock.unlock();
			}
		}
	}

	@Override
	public final long get_seq_num_min() {
		if (historyDepth == 0) {
			// if historyDepth is zero, return 0
			return 0L;
		}

		// Sentinel left unchanged when no queue holds a change and then mapped to 0; e.g. queues
		// holding 4, 7 and 5 give 4.
		long result = Long.MAX_VALUE;

		this.lock.lock();

		try {
			for (InstanceEntry pInstanceEntry : map.values()) {
				Queue<CacheChange> pQueue = pInstanceEntry.getQueue();

				if (pQueue != null) {
					for (CacheChange cacheChange : pQueue) {
						result = Math.min(result, cacheChange.getSequenceNumber());
					}
				}
			}
		} finally {
			lock.unlock();
		}

		return result == Long.MAX_VALUE ? 0L : result;
	}

	@Override
	public final long get_seq_num_max() {
		if (historyDepth == 0) {
			// if historyDepth is zero, return 0
			return 0L;
		}

		// Mirror of the minimum: queues holding 4, 7 and 5 give 7, none give 0.
		long result = Long.MIN_VALUE;

		this.lock.lock();

		try {
			for (InstanceEntry pInstanceEntry : map.values()) {
				Queue<CacheChange> pQueue = pInstanceEntry.getQueue();

				if (pQueue != null) {
					for (CacheChange cacheChange : pQueue) {
						result = Math.max(result, cacheChange.getSequenceNumber());
					}
				}
			}
		} finally {
			lock.unlock();
		}

		return result == Long.MIN_VALUE ? 0L : result;
	}

	@Override
	protected final InstanceEntry createInstance(DDSIInstanceHandle handle) {
		Queue<CacheChange> pQueue;
		// -1 stands for an unlimited history depth
		if (historyDepth == -1) {
			pQueue = new java.util.LinkedList<CacheChange>();
		} else if (historyDepth == 0) {
			pQueue = null;
		} else {
			// Capacity per instance is historyDepth.
			pQueue = new RingBufferQueue<CacheChange>(historyDepth);
		}

		return new DeadlineEntry(handle, pQueue);
	}

	/**
	 * Per-instance history entry that is also its own deadline task.
	 */
	public final class DeadlineEntry extends InstanceEntry<CacheChange> implements Runnable {

		private ScheduledFuture<?> deadlineTask = null;

		public DeadlineEntry(DDSIInstanceHandle handle, Queue<CacheChange> queue) {
			super(handle, queue);
		}

		@Override
		public final Queue<CacheChange> getQueue() {
			return queue;
		}

		@Override
		public final void run() {
			// Runs on the participant's scheduler once each period until cancelled.
			writer.onOfferedDeadlineMissed(handle);
		}

		/**
		 * Synchronized with startDeadline so cancel and start on one entry do not interleave;
		 * cancel(false) lets a report already running finish, then the scheduler is asked to
		 * purge.
		 */
		public final synchronized void cancelDeadline() {
			if (this.deadlineTask != null) {
				this.deadlineTask.cancel(false);
				((DomainParticipantImpl) writer.getParent().getParent()).scheduler.purge();
			}
		}

		public final synchronized void startDeadline(Duration period) {
			// Initial delay and period are both the deadline, e.g. a 2 s deadline reports at 2 s,
			// 4 s and so on until the next write restarts it.
			this.deadlineTask = ((DomainParticipantImpl) writer.getParent().getParent()).scheduler.scheduleAtFixedRate(this, period.getDuration(TimeUnit.NANOSECONDS), period.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
		}
	}
}
