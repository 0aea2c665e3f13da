/*
 * Keeps a writer's history per instance on top of HistoryCache, queues every change for a
 * consumer, and runs a periodic offered-deadline timer for each instance. add_change, under the
 * inherited lock, either cancels the timer and unregisters the instance or stores the sample and
 * restarts the timer; it then appends the change to newChanges and wakes any waiters. A consumer
 * blocks in wait_for_new_changes and drains the queue with take_new_changes, which swaps in a
 * fresh list, while terminate lets blocked waiters return. The history queries scan the
 * per-instance sample queues under the same lock.
 */
package com.quavivex.cafe.pub;

import com.quavivex.cafe.dcps.keys.KeyHashInstance;
import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.utils.history.HistoryCache;
import com.quavivex.cafe.utils.history.RingBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

import org.omg.dds.core.Duration;

/**
 * Writer-side history cache that also tracks the offered deadline of each instance.
 */
public final class WriterHistoryCacheImpl extends HistoryCache implements DDSIWriterHistoryCache {
	/**
	 * Supplies the deadline QoS, receives missed-deadline callbacks, and leads to the
	 * participant's timer through getParent().getParent().
	 */
	private final DataWriterImpl2<?> writer;

	/**
	 * Changes added since the last take_new_changes; the list is swapped out, never cleared.
	 */
	private Collection<CacheChange> newChanges;
	/**
	 * Once terminate sets it, nothing resets it, so every later wait returns without blocking.
	 */
	private boolean terminate;
	/**
	 * Bound to the inherited lock; add_change and terminate signal it.
	 */
	private final Condition condition;

	/**
	 * Instantiates a new writer history cache impl.
	 *
	 * @param writer the writer
	 */
	public WriterHistoryCacheImpl(DataWriterImpl2<?> writer) {
		this.newChanges = new ArrayList<CacheChange>(20);
		this.terminate = false;
		this.condition = lock.newCondition();
		this.writer = writer;
	}

	public WriterHistoryCacheImpl(DataWriterImpl2<?> writer, int historyDepth) {
		super(historyDepth);
		this.newChanges = new ArrayList<CacheChange>(20);
		this.terminate = false;
		this.condition = lock.newCondition();
		this.writer = writer;
	}

	
	private DeadlineTask createInstanceEntry(DDSIInstanceHandle handle) {
		Queue<CacheChange> samples;
		if (historyDepth == -1) {
			samples = new LinkedList<CacheChange>();
		} else if (historyDepth == 0) {
			samples = null;
		} else {
			samples = new RingBuffer<CacheChange>(historyDepth);
		}

		InstanceRecord<CacheChange> instance = new DeadlineTask(handle, samples);
		return (DeadlineTask) instance;
	}

	@Override
	public void add_change(final CacheChange change) {
		lock.lock();
		try {
			DeadlineTask instance;
			if (change.getKind() == ChangeKind_t.NOT_ALIVE_UNREGISTERED
					|| change.getKind() == ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED) {
				instance = (DeadlineTask) map.get((KeyHashInstance) change.getInstanceHandle());
				if (instance != null) {
					// Cancelling first stops the timer from reporting missed deadlines for an
					// instance that is being unregistered.
					instance.cancelDeadline();
				}
				super.unregisterInstance((KeyHashInstance) change.getInstanceHandle());
			} else {
				// The cast assumes the returned record is a DeadlineTask, which
				// createInstanceRecord produces.
				instance = (DeadlineTask) super.writeSample((KeyHashInstance) change.getInstanceHandle(), change);
				// Disposed changes and an infinite deadline leave the timer alone; otherwise the
				// timer is cancelled and rescheduled so the period counts from the latest write.
				// With a 100 ms period, a write at 0 schedules checks at 100, 200 and so on; a
				// write at 60 moves them to 160, 260.
				if (change.getKind() != ChangeKind_t.NOT_ALIVE_DISPOSED && !((DataWriterImpl2<?>) writer).writerQos().getDeadline().getPeriod().isInfinite()) {
					instance.cancelDeadline();
					instance.startDeadline(((DataWriterImpl2<?>) writer).writerQos().getDeadline().getPeriod());
				}
			}

			// notify all waiting callers that the queue contains a new
			// unread change
			newChanges.add(change);
			condition.signalAll();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean wait_for_new_changes() {
		lock.lock();
		try {
			// The condition is re-checked after every wake-up, and an interrupt only restarts the
			// wait. The method returns true when changes are pending and false only when terminate
			// woke it with none queued.
			while (!terminate && newChanges.isEmpty()) {
				try {
					condition.await();
				} catch (InterruptedException e) {
				}
			}
			// true if we have _read and have _not_ been _terminated_
			return !newChanges.isEmpty();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean wait_for_new_changes(final Duration timeoutTime) {
		lock.lock();
		try {
			// Only the environment's infinite-duration instance itself, compared by reference,
			// takes the untimed path.
			if (timeoutTime == Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment())) {
				return this.wait_for_new_changes();
			}
			/* Calculate absolute timeout */
			final long timeout = System.currentTimeMillis() + timeoutTime.getDuration(TimeUnit.MILLISECONDS);

			// Example: a 500 ms timeout that starts at 1000 gives a limit of 1500, and the loop
			// waits until changes arrive, terminate is called or the clock reaches 1500. With a
			// zero duration the limit equals the start time and await is skipped, so the call
			// normally just reports whether changes are pending.
			while (!terminate && newChanges.isEmpty() && System.currentTimeMillis() < timeout) {
				final long timeLength = timeoutTime.getDuration(TimeUnit.MILLISECONDS);
				try {
					if (timeLength != 0 && !condition.await(timeLength, TimeUnit.MILLISECONDS)) {
						Loggers.entitiesLogger.debug("wait_for_new_changes returned too quickly");
					}
				} catch (InterruptedException e) {

				}
			}

			/* false if timed out or terminate'd */
			return !newChanges.isEmpty();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Collection<CacheChange> get_new_changes() {
		return newChanges;
	}

	@Override
	public Collection<CacheChange> take_new_changes() {
		lock.lock();
		try {
			// After the swap the caller owns the returned list, and later add_change calls fill
			// the new one.
			final Collection<CacheChange> result = this.newChanges;
			this.newChanges = new ArrayList<CacheChange>();
			return result;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void terminate() {
		lock.lock();
		try {
			this.terminate = true;
			condition.signalAll();
		} finally {
			lock.unlock();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void get_historical_changes(final com.quavivex.cafe.ddsi.Collection<CacheChange> changes) {
		// With depth 0 the records hold no sample queue, so nothing would be added.
		if (historyDepth == 0) {
			return;
		}
		lock.lock();
		try {
			// Appends every stored sample of every instance, in map iteration order and then in
			// queue order.
			for (InstanceRecord<CacheChange> instance : map.values()) {
				final InstanceRecord<CacheChange> deadline = instance;
				final Queue<CacheChange> samples = deadline.getSamples();
				if (samples != null) {
					for (CacheChange entry : samples) {
						changes.add(entry);
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public long get_seq_num_min() {
		if (historyDepth == 0) {
			return 0; /* means : no idea */
		}
		// When no samples exist, the sentinel is turned into 0. Example: queues holding 5 and 7 in
		// one instance and 3 in another give 3.
		long min = Long.MAX_VALUE;
		lock.lock();
		try {
			for (InstanceRecord<CacheChange> instance : map.values()) {
				final InstanceRecord<CacheChange> deadline = instance;
				final Queue<CacheChange> samples = deadline.getSamples();
				if (samples != null) {
					for (CacheChange sample : samples) {
						min = Math.min(min, sample.getSequenceNumber());
					}
				}
			}
		} finally {
			lock.unlock();
		}
		if (min == Long.MAX_VALUE) {
			min = 0;
		}
		return min;
	}

	@Override
	public long get_seq_num_max() {
		if (historyDepth == 0) {
			return 0; /* means : no idea */
		}

		// Mirror of get_seq_num_min: the largest stored sequence number, or 0 when nothing is
		// stored.
		long max = Long.MIN_VALUE;
		lock.lock();
		try {
			for (InstanceRecord<CacheChange> instance : map.values()) {
				final InstanceRecord<CacheChange> deadline = instance;
				final Queue<CacheChange> samples = deadline.getSamples();
				if (samples != null) {
					for (CacheChange sample : samples) {
						max = Math.max(max, sample.getSequenceNumber());
					}
				}
			}
		} finally {
			lock.unlock();
		}

		if (max == Long.MIN_VALUE) {
			max = 0;
		}
		return max;
	}

	// A depth of -1 keeps all samples, 0 keeps none, otherwise a bounded ring buffer is used.
	@Override
	protected final InstanceRecord createInstanceRecord(DDSIInstanceHandle handle) {
		// Every branch returns a DeadlineTask, which the casts in add_change depend on.
		if (historyDepth == -1) {
			return new DeadlineTask(handle, new LinkedList<CacheChange>());
		}
		if (historyDepth == 0) {
			return new DeadlineTask(handle, null);
		}
		return new DeadlineTask(handle, new RingBuffer<CacheChange>(historyDepth));
	}

	/**
	 * Per-instance record that is also the Runnable scheduled on the participant's timer; each run
	 * reports a missed offered deadline for its instance to the writer.
	 */
	public final class DeadlineTask extends InstanceRecord<CacheChange> implements Runnable {
		/**
		 * Null until the first startDeadline; the reference is kept after cancellation.
		 */
		private ScheduledFuture<?> deadlineFuture;

		public DeadlineTask(DDSIInstanceHandle instanceHandle, Queue<CacheChange> samples) {
			super(instanceHandle, samples);
			this.deadlineFuture = null;
		}

		@Override
		public Queue<CacheChange> getSamples() {
			return samples;
		}

		@Override
		public void run() {
			WriterHistoryCacheImpl.this.writer.onOfferedDeadlineMissed(instanceHandle);
		}

		/**
		 * Synchronized with startDeadline so that a cancel and a restart on one instance can't
		 * interleave; cancel(false) lets a run already in progress finish.
		 */
		public synchronized void cancelDeadline() {
			if (this.deadlineFuture != null) {
				this.deadlineFuture.cancel(false);
				((DomainParticipantImpl) WriterHistoryCacheImpl.this.writer.getParent().getParent()).timer.purge();
			}
		}

		/**
		 * The first run comes one period from now and then one every period, in nanoseconds.
		 * deadlineFuture is overwritten without cancelling the old task, so callers must cancel
		 * first, as add_change does.
		 */
		public synchronized void startDeadline(final org.omg.dds.core.Duration period) {
			this.deadlineFuture = ((DomainParticipantImpl) WriterHistoryCacheImpl.this.writer.getParent().getParent()).timer.scheduleAtFixedRate(this,period.getDuration(TimeUnit.NANOSECONDS),period.getDuration(TimeUnit.NANOSECONDS),TimeUnit.NANOSECONDS);
		}
	}

}
