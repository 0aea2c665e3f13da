/*
 * Keeps per-instance write history for a data writer and hands new changes to a consumer thread.
 * add_change updates or unregisters the instance under the inherited lock, restarts its deadline
 * timer, queues the change and wakes waiters. A consumer blocks in wait_for_new_changes, then
 * swaps out the batch with take_new_changes, and terminate releases it. The history and
 * sequence-number queries scan instance queues under the same lock.
 */
package com.quavivex.cafe.pub;

import com.quavivex.cafe.dcps.keys.InstanceHandleImpl;
import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.utils.history.CircularQueue;
import com.quavivex.cafe.utils.history.HistoryMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.omg.dds.core.Duration;

public class WriterHistoryCache extends HistoryMap<CacheChange, WriterHistoryCache.WriterInstance> implements DDSIWriterHistoryCache {
	
	/**
	 * Each instance is also its own deadline task: every timer firing reports a missed deadline
	 * for its handle to the writer.
	 */
	public class WriterInstance extends HistoryMap.Instance<CacheChange> implements Runnable {

		private ScheduledFuture<?> task = null;;
		
		public WriterInstance(
				DDSIInstanceHandle handle,
				Queue<CacheChange> queue) {
			super(handle, queue);
		}
		
		public Queue<CacheChange> getQueue() {
			return queue;
		}

		public void run() {
			writer.deadlineMissed(handle);
		}

		/**
		 * The cancelled future stays in task, and purging the participant's timer removes
		 * cancelled entries from its queue.
		 */
		public synchronized void cancelDeadline(boolean mayInterruptIfRunning) {
			if (task!=null) {
				task.cancel(false);
				((DomainParticipantImpl)writer.getParent().getParent()).timer.purge();
			}
		}

		/**
		 * The initial delay equals the period, so a 100 ms deadline fires at 100, 200, 300 ms
		 * until cancelled. add_change cancels first, so each instance keeps one live schedule.
		 */
		public synchronized void scheduleDeadline(Duration period) {
			task =	((DomainParticipantImpl)writer.getParent().getParent()).timer.scheduleAtFixedRate(
					this,
					period.getDuration(TimeUnit.NANOSECONDS),
					period.getDuration(TimeUnit.NANOSECONDS),
					TimeUnit.NANOSECONDS);
		}
		
	}

	private final DataWriterImpl<?> writer;
	/**
	 * Guarded by lock; take_new_changes replaces the whole list.
	 */
	private Collection<CacheChange> newChanges                    = new ArrayList<CacheChange>(20);
	private boolean terminate                                     = false;
	/**
	 * Signalled by add_change and terminate to wake threads blocked in wait_for_new_changes.
	 */
	private final Condition newChangesNotEmpty                    = lock.newCondition();

	public WriterHistoryCache(DataWriterImpl<?> writer) {
		super();
		this.writer = writer;
	}

	public WriterHistoryCache(DataWriterImpl<?> writer, int historyDepth) {
		super(historyDepth);
		this.writer = writer;
	}

	/**
	 * The queue type follows historyDepth: -1 gives an unbounded LinkedList, 0 gives no queue at
	 * all, and a positive depth gives a CircularQueue of that capacity.
	 */
	protected WriterInstance createNewInstance(DDSIInstanceHandle handle) {
		// -1 means keep all history
		if (historyDepth==-1) {
			return new WriterInstance(handle, new LinkedList<CacheChange>());
		} else	if (historyDepth==0) {
			return new WriterInstance(handle, null);
		} else {
			return new WriterInstance(handle, new CircularQueue<CacheChange>(historyDepth));
		}
	}

	@Override
	public void add_change(CacheChange change) {
		lock.lock();
		try {
			// For unregistrations, the deadline is cancelled before the instance is removed, so
			// the timer stops reporting a handle that no longer exists.
			if ((change.getKind() == ChangeKind_t.NOT_ALIVE_UNREGISTERED) ||
					(change.getKind() == ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED)) {
				WriterInstance instance = map.get((InstanceHandleImpl)change.getInstanceHandle());
				if (instance!=null) {
					instance.cancelDeadline(false);
				}
				super.unregisterInstance((InstanceHandleImpl)change.getInstanceHandle());
				
			} else {
				WriterInstance instance = super.add((InstanceHandleImpl)change.getInstanceHandle(), change);
				// Every write that is not a dispose restarts the deadline period from now. An
				// infinite period schedules nothing.
				if ((change.getKind()!=ChangeKind_t.NOT_ALIVE_DISPOSED)&&
						(!writer.getQos().getDeadline().getPeriod().isInfinite())) {
					instance.cancelDeadline(false);
					instance.scheduleDeadline(writer.getQos().getDeadline().getPeriod());
				}
			}
			// All changes, unregistrations included, are queued for the consumer.
			newChanges.add(change);
			newChangesNotEmpty.signalAll();
		} finally {
			lock.unlock();
		}
	}

	public boolean wait_for_new_changes() {
		lock.lock();
		try {
			// Loops to absorb spurious wakeups, and interrupts are swallowed. The result is false
			// only when terminated with nothing queued.
			while (!terminate && newChanges.isEmpty()) {
				try {
					newChangesNotEmpty.await();
				} catch (InterruptedException e) {
				}
			}
			return !newChanges.isEmpty();
		} finally {
			lock.unlock();
		}
	}

	public boolean wait_for_new_changes(Duration timeout) {
		lock.lock();
		try {
			if (timeout.isInfinite()) {
				return wait_for_new_changes();
			}

			// The absolute deadline bounds the loop, since each await may return early. A zero
			// timeout makes the deadline now, so the loop is skipped.
			long deadline = System.currentTimeMillis()+timeout.getDuration(TimeUnit.MILLISECONDS);
			while (!terminate && newChanges.isEmpty() && (System.currentTimeMillis()<deadline)) { 
				long millisecondsTimeout = timeout.getDuration(TimeUnit.MILLISECONDS);
				try {
					if ((millisecondsTimeout != 0) && (!newChangesNotEmpty.await(millisecondsTimeout, TimeUnit.MILLISECONDS))) {
						Loggers.LOGGER_ENTITES.debug("wait_for_new_changes returned too quickly");
					}
				} catch (InterruptedException e) {
				}
			}
			return !newChanges.isEmpty();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the live collection without taking the lock.
	 */
	public Collection<CacheChange> get_new_changes() {
		return newChanges;
	}

	public Collection<CacheChange> take_new_changes() {
		lock.lock();
		try {
			// The caller gets the whole batch, while later add_change calls append to the fresh
			// list.
			Collection<CacheChange> result = newChanges;
			newChanges = new ArrayList<CacheChange>();
			return result;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void terminate() {
		lock.lock();
		try {
			terminate = true;
			newChangesNotEmpty.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Get all currently cached data (e.g. for repair)
	 */
	public void get_historical_changes(com.quavivex.cafe.ddsi.Collection<CacheChange> relQueue) {
		// With depth 0 no instance holds a queue, so there is nothing to copy.
		if (historyDepth==0) return;
		lock.lock();
		try {
			for (Instance<CacheChange> instance : map.values()) {
				Queue<CacheChange> queue = instance.getQueue();
				if (queue!=null) {
					Iterator<CacheChange> it = queue.iterator();
					while (it.hasNext()) {
						CacheChange chg = it.next();
						relQueue.add(chg);
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}

	public long get_seq_num_min() {
		if (historyDepth==0) return 0;
		long result = Long.MAX_VALUE;
		lock.lock();
		try {
			for (Instance<CacheChange> instance : map.values()) {
				Queue<CacheChange> queue = instance.getQueue();
				if (queue!=null) {
					Iterator<CacheChange> it = queue.iterator();
					while (it.hasNext()) {
						CacheChange chg = it.next();
						result = Math.min(result, chg.getSequenceNumber());
					}
				}
			}
		} finally {
			lock.unlock();
		}
		// An empty history gives 0 instead of the sentinel. Queues holding 7, 3 and 9 give a min
		// of 3 and a max of 9.
		if (result==Long.MAX_VALUE) {
			result = 0; 
		}
		return result;
	}

	public long get_seq_num_max() {
		if (historyDepth==0) return 0;
		long result = Long.MIN_VALUE;
		lock.lock();
		try {
			for (Instance<CacheChange> instance : map.values()) {
				Queue<CacheChange> queue = instance.getQueue();
				if (queue!=null) {
					Iterator<CacheChange> it = queue.iterator();
					while (it.hasNext()) {
						CacheChange chg = it.next();
						result = Math.max(result, chg.getSequenceNumber());
					}
				}
			}
		} finally {
			lock.unlock();
		}
		if (result==Long.MIN_VALUE) {
			result = 0; 
		}
		return result;
	}

}
