package com.quavivex.cafe.utils.history;

import com.quavivex.cafe.dcps.keys.InstanceHandleImpl;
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
 * To store history samples with instance handles for DataWriter and DataReader
 */
public abstract class HistoryMap<TYPE, INSTANCE extends HistoryMap.Instance<TYPE>> {

    /**
     * Pairs a handle with its sample queue. A null queue is allowed; that instance then stores no
     * samples and is skipped by all readers below.
     */
    public static class Instance<TYPE> {
        protected final DDSIInstanceHandle handle;
        protected final Queue<TYPE> queue;

        public Instance(DDSIInstanceHandle handle, Queue<TYPE> queue) {
            this.handle = handle;
            this.queue = queue;
        }

        public Queue<TYPE> getQueue() {
            return queue;
        }

        public DDSIInstanceHandle getHandle() {
            return handle;
        }
    }

    /**
     * -1 means no depth was given. 0 makes getAll and removeAll return nothing.
     */
    protected final int historyDepth;
    protected LimitManager<TYPE> limitMgr;
    protected final Map<InstanceHandleImpl, INSTANCE> map;
    /**
     * Total of samples across all queues. Changed only under the lock, but read without it in
     * getSamplesCount.
     */
    protected int samplesCount = 0;
    /**
     * One reentrant lock guards map, samplesCount and limitMgr. Reentrancy is needed because the
     * limit managers lock it again while add already holds it.
     */
    protected final Lock lock;

    // --- CONSTRUCTOR -----------------------

    /**
     * Constructor - Without history depth
     */
    public HistoryMap() {
        this(-1);
    }

    /**
     * Constructor - With history depth
     *
     * @param historyDepth
     */
    public HistoryMap(int historyDepth) {
        this.historyDepth = historyDepth;
        this.map = new HashMap<InstanceHandleImpl, INSTANCE>();
        // No limits apply until withLimits replaces this manager.
        this.limitMgr = new NoLimitManager();
        this.lock = new ReentrantLock();
    }

    /**
     * Configures all QoS limits
     *
     * @param maxSamples
     * @param maxInstances
     * @param maxSamplesPerInstances
     * @param reliable whether exceeding a limit throws instead of dropping old samples
     * @return the {@link HistoryMap} with applied changes
     */
    public HistoryMap<TYPE, INSTANCE> withLimits(int maxSamples, int maxInstances, int maxSamplesPerInstances,boolean reliable) {
        // -1 disables the per-instance limit; any other value must be at least historyDepth. For
        // example, depth 5 with a limit of 3 is rejected.
        if (maxSamplesPerInstances != -1 && maxSamplesPerInstances < this.historyDepth) {
            throw new IllegalArgumentException("maxSamplesPerInstances (" + maxSamplesPerInstances + ") must be greater or " +
                    "equal than historyDepth (" + this.historyDepth + ")");
        } else {
            Lock lock = this.lock;
            lock.lock();
            try {
                // Samples already stored are not checked against the new limits.
                this.limitMgr = new AllLimitManager(maxSamples, maxInstances, maxSamplesPerInstances,reliable);
                return this;
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * @return the samples count
     */
    public int getSamplesCount() {
        return this.samplesCount;
    }

    /**
     * @return the instances count
     */
    public int getInstancesCount() {
        Lock lock = this.lock;
        lock.lock();
        try {
            return this.map.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * @param handle
     * @return the Instance corresponding to the given instance handle
     */
    protected abstract INSTANCE createNewInstance(DDSIInstanceHandle handle);

    /**
     * Reserves an entry for the given instance handle
     *
     * @param handle
     */
    public void registerInstance(InstanceHandleImpl handle) {
        Lock lock = this.lock;
        lock.lock();
        try {
            // An existing entry for an equal handle is reused without a limit check.
            INSTANCE instance = map.get(handle);
            if (instance == null) {
                // Throws before the map changes when max_instances is reached.
                this.limitMgr.checkMaxInstances();
                instance = createNewInstance(handle);
                map.put(handle, instance);
            }
            // A null key is stored in the HashMap; only the back-reference is skipped.
            if (handle != null) {
                handle.setInstance(instance);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the entry of the given instance
     *
     * @param handle
     */
    public void unregisterInstance(InstanceHandle handle) {
        unregisterInstance(handle, null);
    }

    /**
     * Removes the entry of the given instance
     *
     * @param handle
     * @param iterator  when used to unregister inside an iteration over the instances set, this is the corresponding iterator to use to modify the instances set.
     */
    public void unregisterInstance(InstanceHandle handle, Iterator<InstanceHandleImpl> iterator) {
        Lock lock = this.lock;
        lock.lock();
        try {
            // The samples of the removed instance no longer count toward the total.
            INSTANCE removed = map.get(handle);
            if (removed != null && removed.getQueue() != null) {
                this.samplesCount -= removed.getQueue().size();
            }
            if (iterator != null) {    // When called inside an iteration over the instances set, use the appropriate iterator to modify the instances set.
                // The iterator must come from this map's keySet. The handle is then used only to
                // clear its back-reference.
                iterator.remove();
            } else {
                map.remove(handle);
            }
            // Only InstanceHandleImpl carries the back-reference to an instance.
            if ((handle != null) && (handle instanceof InstanceHandleImpl)) {
                ((InstanceHandleImpl) handle).setInstance(null);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes all samples for all instances
     */
    public void clear() {
        Lock lock = this.lock;
        lock.lock();
        try {
            // Clears the back-references before the entries go, so no handle keeps pointing at a
            // discarded instance.
            for (InstanceHandleImpl handle : this.map.keySet()) {
                if (handle != null) {
                    handle.setInstance(null);
                }
            }
            this.map.clear();
            this.samplesCount = 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the internal representation of the given handle
     *
     * @param handle
     * @return the registered key equal to the given handle, or null
     */
    public InstanceHandleImpl getRegisteredHandle(InstanceHandleImpl handle) {
        Lock lock = this.lock;
        lock.lock();
        try {
            if (!this.map.containsKey(handle)) {
                return null;
            } else {
                // Returns the stored key object, which carries the instance reference, rather than
                // the caller's equal copy.
                for (InstanceHandleImpl key : this.map.keySet()) {
                    if (key != null && key.equals(handle)) {
                        return key;
                    }
                }
                return null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Add the given sample to {@link HistoryMap} & return the instance
     *
     * @param handle
     * @param sample
     * @return the corresponding instance
     * @throws OutOfResourcesException
     */
    public INSTANCE add(InstanceHandleImpl handle, TYPE sample) throws OutOfResourcesException {
        Lock lock = this.lock;
        lock.lock();
        try {
            INSTANCE instance = null;
            try {
                // The handle's cached instance saves a map lookup. Because of erasure the cast
                // only checks for Instance, not the concrete subclass.
                if (handle != null)
                    instance = (INSTANCE) handle.getInstance();
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("BAD_PARAMETER: the InstanceHandle manage a wrong type.", e);
            }
            if (instance == null) {
                // An equal handle that was never linked to an instance is resolved through the
                // map.
                instance = map.get(handle);
            }
            if (instance == null) {
                // The limit check runs before creation, so an OutOfResourcesException leaves the
                // map unchanged.
                this.limitMgr.checkMaxInstances();
                instance = createNewInstance(handle);
                map.put(handle, instance);
                if (handle != null)
                    handle.setInstance(instance);
            }
            Queue<TYPE> queue = instance.getQueue();
            // With a null queue the instance is still registered, but the sample is neither stored
            // nor counted.
            if (queue != null) {
                this.limitMgr.tryToAdd(sample, queue);
            }
            return instance;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Get all samples on the given result list
     *
     * @param result the list on which all samples will be added
     */
    public void getAll(List<TYPE> result) {
        Lock lock = this.lock;
        lock.lock();
        try {
            // Returns nothing even if queues hold samples.
            if (historyDepth == 0) {
                return;
            }
            for (INSTANCE instance : map.values()) {
                Queue<TYPE> queue = instance.getQueue();
                if (queue != null) {
                    Iterator<TYPE> it = queue.iterator();
                    while (it.hasNext()) {
                        result.add(it.next());
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Get all samples of given instance key on the result list
     *
     * @param handle
     * @param result the list on which the samples will be added
     */
    public void getAll(InstanceHandleImpl handle, List<TYPE> result) {
        Lock lock = this.lock;
        lock.lock();
        try {
            if (historyDepth == 0) {
                return;
            }
            INSTANCE instance = map.get(handle);
            if (instance != null) {
                Queue<TYPE> queue = instance.getQueue();
                if (queue != null) {
                    Iterator<TYPE> it = queue.iterator();
                    while (it.hasNext()) {
                        result.add(it.next());
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Remove all samples on the given result list & modify samples count
     *
     * @param result the list on which the samples will be added
     */
    public void removeAll(List<TYPE> result) {
        Lock lock = this.lock;
        lock.lock();
        try {
            if (historyDepth == 0) {
                return;
            }
            for (INSTANCE instance : map.values()) {
                Queue<TYPE> queue = instance.getQueue();
                TYPE sample;
                if (queue != null) {
                    // Stops at the first null from poll, so the queues must hold no nulls. The
                    // count drops by one per sample moved.
                    while ((sample = queue.poll()) != null) {
                        this.samplesCount--;
                        result.add(sample);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Remove all samples for the given instance on the result list & modify samples count
     *
     * @param handle
     * @param result list on which the samples will be added
     */
    public void removeAll(InstanceHandleImpl handle, List<TYPE> result) {
        Lock lock = this.lock;
        lock.lock();
        try {
            if (historyDepth == 0) {
                return;
            }
            INSTANCE instance = map.get(handle);
            if (instance != null) {
                Queue<TYPE> queue = instance.getQueue();
                TYPE sample;
                if (queue != null) {
                    while ((sample = queue.poll()) != null) {
                        this.samplesCount--;
                        result.add(sample);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    // --- INNER CLASS ------------------

    /**
     * Applies resource limits when adding samples and instances
     */
    protected interface LimitManager<TYPE> {
        /**
         * Checks if maximum instances limit is not reached.
         *
         * @throw OutOfResourcesException
         */
        void checkMaxInstances() throws OutOfResourcesException;

        /**
         * Add the sample to the queue dropping samples if limits are reached and QoS is not reliable
         *
         * @param sample
         * @param queue
         * @throws OutOfResourcesException if maximum samples limit is reached
         */
        void tryToAdd(TYPE sample, Queue<TYPE> queue) throws OutOfResourcesException;
    }

    /**
     * Just add the sample to the queue
     */
    protected class NoLimitManager implements LimitManager<TYPE> {
        @Override
        public void checkMaxInstances() {
            // Do nothing
        }

        @Override
        public void tryToAdd(TYPE sample, Queue<TYPE> queue) {
            // A false from a CircularQueue means it evicted its head to insert, so the total is
            // unchanged and is not incremented.
            if (queue.offer(sample))
                samplesCount++;
        }
    }

    /**
     * Use QoS limits to test if the sample can be added
     */
    protected class AllLimitManager implements LimitManager<TYPE> {
        /**
         * A value of -1 disables the corresponding limit.
         */
        protected int maxSamples;
        protected int maxInstances;
        protected int maxSamplesPerInstances;
        protected boolean reliable;

        public AllLimitManager(int maxSamples, int maxInstances, int maxSamplesPerInstances, boolean reliable) {
            this.maxSamples = maxSamples;
            this.maxInstances = maxInstances;
            this.maxSamplesPerInstances = maxSamplesPerInstances;
            this.reliable = reliable;
        }

        @Override
        public void checkMaxInstances() throws OutOfResourcesException {
            // Callers shown here already hold this lock; the ReentrantLock allows taking it again.
            Lock parentlock = HistoryMap.this.lock;
            parentlock.lock();
            try {
                // With maxInstances 2 and two entries registered, the next new instance throws.
                if ((this.maxInstances != -1) && (map.size() >= this.maxInstances)) {

                    throw new OutOfResourcesExceptionImpl("max_instances limit (" + this.maxInstances + ") is reached");
                }
            } finally {
                parentlock.unlock();
            }
        }

        @Override
        public void tryToAdd(TYPE sample, Queue<TYPE> queue) throws OutOfResourcesException {
            if (willSamplesLimitExceed(queue)) {
                // Reliable mode throws and leaves the queue untouched. Otherwise room is made
                // first and the sample is then offered.
                if (this.reliable) {
                    // The message names max_samples when the overall total is reached, otherwise
                    // the per-instance limit.
                    if (maxSamples != -1 && samplesCount >= maxSamples) {
                        throw new OutOfResourcesExceptionImpl("max_samples limit " + "(" + maxSamples + ") is reached");
                    } else {
                        throw new OutOfResourcesExceptionImpl("max_samples_per_instances limit (" + this.maxSamplesPerInstances + ") is reached");
                    }
                } else {

                    this.dropSample(queue);
                }
            }
            if (queue.offer(sample))
                samplesCount++;
        }

        protected boolean willSamplesLimitExceed(Queue<TYPE> queue) {
            // A full CircularQueue evicts its own head on offer, so no limit is reported and the
            // total stays the same. This holds even in reliable mode.
            if (queue instanceof CircularQueue) {
                if (((CircularQueue<TYPE>) queue).isFull()) {
                    return false;
                }
            }
            // With maxSamples 10 and 10 samples stored, this is true regardless of this queue's
            // size.
            return (this.maxSamples != -1 && samplesCount >= maxSamples) || (this.maxSamplesPerInstances != -1 && queue.size() >= maxSamplesPerInstances);

        }

        protected void dropSample(Queue<TYPE> queue) throws OutOfResourcesException {
            Lock parentlock = HistoryMap.this.lock;
            parentlock.lock();
            try {
                // The oldest sample of the target queue is dropped first.
                if (!queue.isEmpty()) {
                    queue.remove();
                    samplesCount--;
                } else {
                    Queue<TYPE> candidateQueue;
                    for (INSTANCE instance : map.values()) {
                        candidateQueue = instance.getQueue();
                        // Otherwise the oldest sample of the first instance holding more than one
                        // is dropped, so no other instance is emptied. HashMap order decides which
                        // instance that is.
                        if ((candidateQueue != null) && (candidateQueue.size() > 1)) {
                            candidateQueue.remove();
                            samplesCount--;
                            return;
                        }
                    }
                    // no sample to drop
                    if (this.maxSamples != -1 && samplesCount >= maxSamples) {
                        throw new OutOfResourcesExceptionImpl("max_samples limit " + "(" + maxSamples + ") is reached");
                    } else {
                        throw new OutOfResourcesExceptionImpl("max_samples_per_instances limit (" + this.maxSamplesPerInstances + ") is reached");
                    }
                }
            } finally {
                parentlock.unlock();
            }
        }
    }
}
