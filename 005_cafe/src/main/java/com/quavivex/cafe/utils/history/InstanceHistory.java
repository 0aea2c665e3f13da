package com.quavivex.cafe.utils.history;

import com.quavivex.cafe.dcps.keys.ByteKeyHash;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.core.OutOfResourcesExceptionImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.OutOfResourcesException;

/**
 * Stores instances and creates the relevant queues for the samples.<br/>
 * 
 * Implementation is specialized according to <i>max_instances</i>, <i>max_samples</i> and
 * <i>max_samples_per_instance</i> QOS.<br/>
 * 
 * If a limit (other than unlimited) is reached, then either the oldest sample is evicted or
 * {@link OutOfResourcesException} is thrown.
 * 
 */
public abstract class InstanceHistory<TYPE , INSTANCE extends InstanceHistory.InstanceEntry<TYPE>>
{
	/** The history depth; samples are only copied or taken when it is not 0 */ 
	protected final int historyDepth;
	
	protected HistoryPolicy<TYPE> historyPolicy;

	/**
	 * The instances, keyed by instance handle.
	 */
	protected final Map<ByteKeyHash, INSTANCE> map;
	
	/**
	 * Total samples across all instances, compared against max_samples.
	 */
	protected int sampleCount = 0;
	
	/**
	 * Reentrant because BoundedPolicy methods lock again while the caller already holds this lock.
	 */
	protected final Lock lock;
	
	public InstanceHistory() {
		this(-1);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param historyDepth
	 */
	public InstanceHistory(int historyDepth) {
		this.historyDepth = historyDepth;
		map = new HashMap<ByteKeyHash, INSTANCE>();
		historyPolicy = new UnboundedPolicy();
		lock = new ReentrantLock();
	}
	
	/**
	 * Sets the resource limits.<br/>
	 * <code>maxSamplesPerInstance (msi)</code> must be greater or equal to <code>historyDepth (hd)</code>
	 * 
	 * @throws IllegalArgumentException if maxSamplesPerInstance lower than historyDepth
	 */
	public final InstanceHistory<TYPE, INSTANCE> setResourceLimits(int maxSamples, int maxInstances, int maxSamplesPerInstance, boolean rejectOnFull) {
		// -1 means unlimited for every limit. Checked before locking; e.g. historyDepth 5 with
		// maxSamplesPerInstance 3 throws.
		if (maxSamplesPerInstance != -1 && maxSamplesPerInstance < historyDepth) {
			throw new IllegalArgumentException("maxSamplesPerInstances (" + maxSamplesPerInstance + ") must be greater or equal than historyDepth (" + historyDepth + ")");
		}

		lock.lock();
		try {
			// Swapped under the lock so the change waits for any addSample in progress to finish.
			this.historyPolicy = new BoundedPolicy(maxSamples, maxInstances, maxSamplesPerInstance, rejectOnFull);
		} finally {
			lock.unlock();
		}
		
		return this;
	}
	
	private int getSampleCount() {
		return sampleCount;
	}
	
	private int getInstanceCount() {
		lock.lock();
		try {
			return map.size();
		} finally {
			lock.unlock();
		}
	}
	
	protected abstract INSTANCE createInstance(DDSIInstanceHandle handle);
	
	/**
	 * Creates a new instance, respecting the {@link #historyPolicy}.<br/>
	 * If an instance already exists with the given key, no new one is created.
	 * 
	 * Sets the instance handle history.
	 * 
	 * @param handle
	 */
	public final void registerInstance(ByteKeyHash handle) {
		lock.lock();
		try {
			// check existence
			INSTANCE entry;
			// A null handle is accepted as a HashMap key. The limit is checked only when a new
			// instance would be created.
			if ((entry = map.get(handle)) == null) {
				historyPolicy.checkResources();
				entry = createInstance(handle);
				map.put(handle, entry);
			}
			if (handle != null) {
				// Caches the entry on the handle so addSample can skip the map lookup.
				handle.setHistory(entry);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Calls {@link #removeInstance(InstanceHandle, Iterator)} with null iterator
	 * 
	 * @param handle
	 */
	public final void unregisterInstance(InstanceHandle handle) {
		removeInstance(handle, null);
	}
	
	/**
	 * Removes an instance.
	 * Unsets the instance handle history.
	 * 
	 * @param handle the instance to remove
	 * @param it optional, should be used if this method is called while iterating over the instances
	 */
	public final void removeInstance(InstanceHandle handle, Iterator<ByteKeyHash> it) {
		lock.lock();
		try {
			// The samples of the removed instance no longer count toward the total.
			INSTANCE removed = map.get(handle);
			if (removed != null && removed.getQueue() != null) {
				sampleCount -= removed.getQueue().size();
			}
			// Removing through the caller's iterator avoids a ConcurrentModificationException when
			// this is called while iterating over the key set.
			if (it != null) {
				it.remove();
			} else {
				map.remove(handle);
			}
			if (handle != null && handle instanceof ByteKeyHash) {
				ByteKeyHash byteKeyHandle = (ByteKeyHash) handle;
				byteKeyHandle.setHistory(null);
			}
		} finally {
			lock.unlock();
		}
	}
	
	private void clear() {
		lock.lock();
		try {
			// unset instance handle history
			for (ByteKeyHash handle : map.keySet()) {
				if (handle != null) {
					handle.setHistory(null);
				}
			}
			
			map.clear();
			sampleCount = 0;
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * Looking for an instance and returns the <b>unique instance</b>
	 * 
	 * @return null if instance is not found
	 */
	public final ByteKeyHash lookupInstance(ByteKeyHash handle) {
		lock.lock();
		try {
			// Returns the stored key object rather than the argument, which may be an equal but
			// distinct handle.
			if (!map.containsKey(handle)) {
				return null;
			} else {
				Iterator<ByteKeyHash> it = map.keySet().iterator();
				while (it.hasNext()) {
					ByteKeyHash h = it.next();
					if (h != null && h.equals(handle)) {
						return h;
					}
				}
				return null;
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Gets the existing queue and adds a new instance if necessary.
	 * 
	 * @param handle
	 * @param data
	 * @return the instance the sample was stored in
	 * @throws OutOfResourcesException
	 */
	public final INSTANCE addSample(ByteKeyHash handle, TYPE data) throws OutOfResourcesException {
		lock.lock();
		try {
			INSTANCE entry = null;
			try {
				if (handle != null) {
					entry = (INSTANCE) handle.getHistory();
				}
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("BAD_PARAMETER: the InstanceHandle manage a wrong type.", e);
			}

			// handle has no history set: look it up in the map
			if (entry == null) {
				entry = map.get(handle);
			}
			
			// if not yet stored
			if (entry == null) {
				// check resource limits if new entry
				historyPolicy.checkResources();
				entry = createInstance(handle);
				map.put(handle, entry);

				if (handle != null) {
					handle.setHistory(entry);
				}
			}
			Queue<TYPE> queue;
			// An entry without a queue stores nothing, yet the instance is still created and
			// counts against max_instances.
			if ((queue = entry.getQueue()) != null) {
				historyPolicy.storeSample(data, queue);
			}
			
			return (INSTANCE) entry;
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * Copies all samples to the given {@link List}
	 * 
	 * @param toFill
	 */
	private void copyAllSamples(List<TYPE> toFill) {
		lock.lock();
		try {
			// A depth of 0 keeps no readable history, so toFill is left unchanged.
			if (historyDepth == 0) return;
			for (InstanceEntry<TYPE> entry : map.values()) {
				Queue<TYPE> queue;
				if ((queue = entry.getQueue()) != null) {
					for (TYPE data : queue) {
						toFill.add(data);
					}
				}
			}
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * Copies all samples of an instance to the given {@link List}
	 * 
	 * @param instanceHandle
	 * @param toFill
	 */
	private void copyInstanceSamples(ByteKeyHash instanceHandle, List<TYPE> toFill) {
		lock.lock();
		try {
			if (historyDepth == 0) return;
			InstanceEntry<TYPE> entry;
			if ((entry = map.get(instanceHandle)) == null) return;
			Queue<TYPE> queue;
			if ((queue = entry.getQueue()) != null) {
				for (TYPE data : queue) {
					toFill.add(data);
				}
			}
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Polls all entries of all the map
	 * 
	 * @param toFill
	 */
	private void takeAllSamples(List<TYPE> toFill) {
		lock.lock();
		try {
			if (historyDepth == 0) return;
			for (InstanceEntry<TYPE> entry : map.values()) {
				Queue<TYPE> queue;
				if ((queue = entry.getQueue()) != null) {
					Object obj;
					while ((obj = queue.poll()) != null) {
						// Each taken sample frees one unit of the max_samples budget.
						sampleCount--;
						toFill.add((TYPE) obj);
					}
				}
			}
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Polls all entries of an instance
	 * 
	 * @param instanceHandle
	 * @param toFill
	 */
	private void takeInstanceSamples(ByteKeyHash instanceHandle, List<TYPE> toFill) {
		lock.lock();
		try {
			if (historyDepth == 0) return;
			InstanceEntry<TYPE> entry;
			if ((entry = map.get(instanceHandle)) == null) return;
			Queue<TYPE> queue;
			if ((queue = entry.getQueue()) != null) {
				Object obj;
				while ((obj = queue.poll()) != null) {
					sampleCount--;
					toFill.add((TYPE) obj);
				}
			}
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * Applies history policy when sample is going to be stored.
	 */
	public static interface HistoryPolicy<TYPE> {
		void checkResources() throws OutOfResourcesException;
		void storeSample(TYPE sample, Queue<TYPE> sampleQueue) throws OutOfResourcesException;
	}

	/**
	 * Policy used when resources are unlimited.
	 */
	public final class UnboundedPolicy implements HistoryPolicy<TYPE> {
		
		public UnboundedPolicy() {
		}
		
		@Override
		public final void checkResources() {
			// unlimited => nothing to check
		}

		@Override
		public final void storeSample(TYPE sample, Queue<TYPE> sampleQueue) {
			// Counts only when offer reports no eviction: a full RingBufferQueue or
			// BoundedSkipListQueue drops one sample for the new one, so the total is unchanged.
			if (sampleQueue.offer(sample)) {
				sampleCount++;
			}
		}
		
		public static String commaListToPath(String s) {
			StringBuffer buf = new StringBuffer();
			String[] parts = s.split(",");
			for (int i = parts.length - 1; i >= 0; i--) {
				// Reverses the order, e.g. "a,b,c" becomes "/c/b/a"; an empty string gives "/".
				buf.append('/').append(parts[i]);
			}
			return buf.toString();
		}
	}
	
	/**
	 * Policy enforcing the <i>max_samples</i>, <i>max_instances</i> and
	 * <i>max_samples_per_instance</i> limits.
	 */
	public final class BoundedPolicy implements HistoryPolicy<TYPE> {

		protected int maxSamples, maxInstances, maxSamplesPerInstance;
		protected boolean rejectOnFull;
		
		public BoundedPolicy(int maxSamples, int maxInstances, int maxSamplesPerInstance, boolean rejectOnFull)
		{
			this.maxSamples = maxSamples;
			this.maxInstances = maxInstances;
			this.maxSamplesPerInstance = maxSamplesPerInstance;
			this.rejectOnFull = rejectOnFull;
		}
		
		@Override
		public final void checkResources() throws OutOfResourcesException {
			lock.lock();
			try {
				// Uses >= because creating one more must stay within the limit; e.g. maxInstances
				// 2 with 2 stored throws.
				if (maxInstances != -1 && map.size() >= maxInstances) {
					throw new OutOfResourcesExceptionImpl("max_instances limit (" + maxInstances + ") is reached");
				}
			}
			finally {
				lock.unlock();
			}
		}

		@Override
		public final void storeSample(TYPE sample, Queue<TYPE> sampleQueue) throws OutOfResourcesException {

			// Runs before offer, so the limits count samples already stored, not the incoming one.
			if (limitReached(sampleQueue)) {
				if (rejectOnFull) {
					// reject new sample
					if (maxSamples != -1 && sampleCount >= maxSamples) {
						throw new OutOfResourcesExceptionImpl("max_samples limit (" + maxSamples + ") is reached");
					} else {
						throw new OutOfResourcesExceptionImpl("max_samples_per_instances limit (" + maxSamplesPerInstance + ") is reached");
					}
				} else {
					evictOldest(sampleQueue);
				}
			}
			if (sampleQueue.offer(sample)) {
				sampleCount++;
			}
		}
		
		/**
		 * Whether maxSamples or maxSamplesPerInstance are reached or not.
		 * 
		 * @param sampleQueue
		 */
		private boolean limitReached(Queue<TYPE> sampleQueue) {
			// A full self-evicting queue drops its own oldest sample on offer, so the sample count
			// does not grow and no policy eviction is needed.
			if (sampleQueue instanceof RingBufferQueue && ((RingBufferQueue<TYPE>) sampleQueue).isFull()) {
				return false;
			}
			if (sampleQueue instanceof BoundedSkipListQueue && ((BoundedSkipListQueue<TYPE>) sampleQueue).isFull()) {
				return false;
			}
			if ((maxSamples != -1 && sampleCount >= maxSamples) ||
				(maxSamplesPerInstance != -1 && sampleQueue.size() >= maxSamplesPerInstance)) {
				return true;
			}
			return false;
		}
		
		/**
		 * Removes oldest sample present in history.
		 * 
		 * @param sampleQueue
		 * @throws OutOfResourcesException if the queue is empty and no instance holds more than one sample
		 */
		private void evictOldest(Queue<TYPE> sampleQueue) throws OutOfResourcesException {
			lock.lock();
			try {
				// Normally the instance gives up its own oldest sample.
				if (!sampleQueue.isEmpty()) {
					sampleQueue.remove();
					sampleCount--;
				} else {
					// An empty queue here means max_samples was hit for a new or drained instance.
					// One sample is taken from the first instance in map order that holds more
					// than one, so no instance loses its last sample.
					boolean evicted = false;
					for (InstanceEntry<TYPE> i: map.values()) {
						Queue<TYPE> oldest;
						if ((oldest = i.getQueue()) != null && oldest.size() > 1) {
							oldest.remove();
							sampleCount--;
							evicted = true;
							break;
						}
					}
					if (!evicted) {
						if (maxSamples != -1 && sampleCount >= maxSamples) {
							throw new OutOfResourcesExceptionImpl("max_samples limit (" + maxSamples + ") is reached");
						} else {
							throw new OutOfResourcesExceptionImpl("max_samples_per_instances limit (" + maxSamplesPerInstance + ") is reached");
						}
					}
				}
			} finally {
				lock.unlock();
			}
		}

		public BoundedPolicy()
		{
		}

		public static boolean hasCompleteFragments(com.quavivex.cafe.ddsi.messages.DataFrag dataFrag) {
			if (dataFrag.getWriterSn() <= 0 ||
					dataFrag.getFragmentsInSubmessage() <= 0 ||
					dataFrag.getSampleSize() < dataFrag.getFragmentsInSubmessage())
				return false;
			
			dataFrag.getOctetsToNextHeader();
			dataFrag.getExtraFlags();
			int size = dataFrag.getFragmentsInSubmessage() * dataFrag.getFragmentStartingNum();
			
			if (dataFrag.getBuffer().readableBytes() > size)
				return false;
			
			return true;
		}
		
		private static boolean hasValidHeader(com.quavivex.cafe.ddsi.messages.Heartbeat heart) {
			if (heart.getWriterSn() <= 0 ||
					heart.getLastFragmentNum() <= 0)
				return false;
			else
				return true;
		}
	}

	public static class InstanceEntry<TYPE>
	{
		/**
		 * May be null; such an entry holds no samples.
		 */
		protected Queue<TYPE> queue;
		protected DDSIInstanceHandle handle;

		public InstanceEntry(DDSIInstanceHandle handle, Queue<TYPE> queue)
		{
			this.handle = handle;
			this.queue = queue;
		}

		public Queue<TYPE> getQueue()
		{
			return queue;
		}
		
		public final DDSIInstanceHandle getHandle()
		{
			return handle;
		}

		public InstanceEntry()
		{
		}
		
		public static Throwable getRootCause(Throwable e) {
			// Returns e itself when it has no cause.
			while (e.getCause() != null) {
				e = e.getCause();
			}
			return e;
		}
	}
}
