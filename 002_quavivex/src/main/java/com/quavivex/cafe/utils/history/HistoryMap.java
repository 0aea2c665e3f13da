/*
 * Keeps a bounded sample history per instance: a map from instance handles to Instance objects,
 * each holding a queue of samples, with a running samplesCount kept across all queues. A single
 * ReentrantLock guards the map and the count. add resolves the instance from the handle's cached
 * link, then from the map, and otherwise creates one through the subclass factory. It then hands
 * the sample to the current LimitManager. The default manager only counts what the queue accepts;
 * withLimits installs one that rejects samples when reliable, or drops old ones otherwise.
 */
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

public abstract class HistoryMap<TYPE, INSTANCE extends HistoryMap.Instance<TYPE>>
{
    /**
     * Pairs a handle with its sample queue; the queue may be null, in which case add creates the
     * instance but stores and counts no samples.
     */
    public static class Instance<TYPE>
    {
        public Instance(DDSIInstanceHandle handle, Queue<TYPE> queue)
        {
            this.handle = handle;
            this.queue = queue;
        }
        
        public Queue<TYPE> getQueue()
        {
            return queue;
        }
        
        public DDSIInstanceHandle getHandle()
        {
            return handle;
        }
        
        protected final DDSIInstanceHandle handle;
        
        protected final Queue<TYPE> queue;
    }

    public HistoryMap()
    {
        // A depth of -1 means no depth limit, and withLimits then accepts any per-instance limit
        // of -1 or above.
        this(-1);
    }
    
    public HistoryMap(int historyDepth)
    {
        this.historyDepth = historyDepth;
        // HashMap accepts a null key, so a null handle gets one shared instance of its own.
        map = new HashMap<InstanceHandleImpl, INSTANCE>();
        limitMgr = new NoLimitManager();
        lock = new ReentrantLock();
    }
    
    public HistoryMap<TYPE, INSTANCE> withLimits(int maxSamples, int maxInstances, int maxSamplesPerInstances, boolean reliable)
    {
        // -1 means unlimited; with historyDepth 5, a per-instance limit of 3 throws here while 5
        // or -1 passes, and the old manager stays in place.
        if (maxSamplesPerInstances != -1 && maxSamplesPerInstances < historyDepth)
        {
            throw new IllegalArgumentException("maxSamplesPerInstances (" + maxSamplesPerInstances + ") must be greater or equal than historyDepth (" + historyDepth + ")");
        }
        
        lock.lock();
        try
        {
            // Only the manager is replaced; samples and instances already stored are not trimmed
            // to the new limits.
            limitMgr = new AllLimitManager(maxSamples, maxInstances, maxSamplesPerInstances, reliable);
        }
        finally
        {
            lock.unlock();
        }
        
        return this;
    }
    
    public int getSamplesCount()
    {
        // Read without taking the lock, so it may lag a concurrent add or remove.
        return samplesCount;
    }
    
    public int getInstancesCount()
    {
        lock.lock();
        try
        {
            return map.size();
        }
        finally
        {
            lock.unlock();
        }
    }
    
    /**
     * Called with the lock held and possibly with a null handle; the returned object becomes the
     * map value and the handle's cached instance.
     */
    protected abstract INSTANCE createNewInstance(DDSIInstanceHandle handle);
    
    public void registerInstance(InstanceHandleImpl handle) 
    {
        lock.lock();
        try
        {
            INSTANCE instance = map.get(handle);
            if (instance == null)
            {
                // The instance limit is checked only when a new entry would be created, so
                // registering a known handle again never throws.
                limitMgr.checkMaxInstances();
                instance = createNewInstance(handle);
                map.put(handle, instance);
            }
            
            if (handle != null)
            {
                // Linking even an already known handle lets an equal but distinct handle object
                // find the instance directly in later add calls.
                handle.setInstance(instance);
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    public void unregisterInstance(InstanceHandle handle)
    {
        unregisterInstance(handle, null);
    }
    
    /**
     * Pass an iterator to remove while walking the map's key set. It must be positioned on the
     * entry for handle, because only the iterator's current entry is removed. The removed queue's
     * samples are subtracted from samplesCount.
     */
    public void unregisterInstance(InstanceHandle handle, Iterator<InstanceHandleImpl> iterator)
    {
        lock.lock();
        try
        {
            // The queue size is subtracted before the entry goes, so samplesCount stays equal to
            // the sum of the remaining queue sizes.
            INSTANCE removed = map.get(handle);
            if (removed != null && removed.getQueue() != null)
            {
                samplesCount -= removed.getQueue().size();
            }
            if (iterator != null)
            {
                // Removing through the iterator keeps the caller's key-set walk from failing with
                // ConcurrentModificationException.
                iterator.remove();
            }
            else
            {
                map.remove(handle);
            }
            if (handle != null && (handle instanceof InstanceHandleImpl))
            {
                ((InstanceHandleImpl)handle).setInstance(null);
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    public void clear()
    {
        lock.lock();
        try
        {
            // Every key handle is unlinked first, so that a later add with one of these handle
            // objects does not reuse a discarded instance through its cached link.
            for (InstanceHandleImpl handle : map.keySet())
            {
                if (handle != null)
                {
                    handle.setInstance(null);
                }
            }
            map.clear();
            samplesCount = 0;
        }
        finally
        {
            lock.unlock();
        }
    }
    
    public InstanceHandleImpl getRegisteredHandle(InstanceHandleImpl handle)
    {
        lock.lock();
        try
        {
            // The hash lookup skips the linear scan when the handle is absent; the scan returns
            // the map's own key object that equals the argument.
            if (!map.containsKey(handle))
            {
                return null;
            }
            for (InstanceHandleImpl h : map.keySet())
            {
                if (h != null && h.equals(handle))
                {
                    return h;
                }
            }
            return null;
        }
        finally
        {
            lock.unlock();
        }
    }
    
    public INSTANCE add(InstanceHandleImpl handle, TYPE sample) throws OutOfResourcesException
    {
        lock.lock();
        try
        {
            INSTANCE instance = null;
            try
            {
                // The cached instance on the handle is tried first to avoid a map lookup; a
                // ClassCastException here is reported as a bad parameter.
                if (handle != null)
                {
                    instance = (INSTANCE)handle.getInstance();
                }
            }
            catch (ClassCastException cae)
            {
                throw new IllegalArgumentException("BAD_PARAMETER: the InstanceHandle manage a wrong type.", cae);
            }
    
            if (instance == null)
            {
                // Falls back to the map for handle objects that are not linked yet, such as an
                // equal copy of a registered handle.
                instance = map.get(handle);
            }
            if (instance == null) // new instance
            {
                // Throws OutOfResourcesException before anything is created, leaving the map and
                // the handle unchanged.
                limitMgr.checkMaxInstances();
                instance = createNewInstance(handle);
                map.put(handle, instance);
                if (handle != null)
                {
                    handle.setInstance(instance);
                }
            }
    
            Queue<TYPE> queue = instance.getQueue();
            if (queue != null)
            {
                // The manager decides whether room is made or an exception is thrown; samplesCount
                // changes only inside it.
                limitMgr.tryToAdd(sample, queue);
            }
            
            // The instance is returned even when its queue declined the sample.
            return instance;
        }
        finally
        {
            lock.unlock();
        }
    }

    public void getAll(List<TYPE> result)
    {
        lock.lock();
        try
        {
            // A depth of 0 keeps no history, so nothing is reported; the default -1 and any
            // positive depth report every stored sample.
            if (historyDepth != 0)
            {
                // simply add all instances samples into the result sample list
                for (Instance<TYPE> instance : map.values())
                {
                    Queue<TYPE> queue = instance.getQueue();
                    if (queue != null)
                    {
                        // Samples keep their queue order within an instance, but the order across
                        // instances follows HashMap iteration and is unspecified.
                        Iterator<TYPE> it = queue.iterator();
                        while (it.hasNext())
                        {
                            TYPE sample = it.next();
                            result.add(sample);
                        }
                    }
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    public void getAll(InstanceHandleImpl handle, List<TYPE> result)
    {
        lock.lock();
        try
        {
            if (historyDepth != 0)
            {
                Instance<TYPE> instance = map.get(handle);
                if (instance != null)
                {
                    Queue<TYPE> queue = instance.getQueue();
                    if (queue != null)
                    {
                        Iterator<TYPE> it = queue.iterator();
                        while (it.hasNext())
                        {
                            TYPE sample = it.next();
                            result.add(sample);
                        }
                    }
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    public void removeAll(List<TYPE> result)
    {
        lock.lock();
        try
        {
            if (historyDepth != 0)
            {
                for (Instance<TYPE> instance : map.values())
                {
                    Queue<TYPE> queue = instance.getQueue();
                    if (queue != null)
                    {
                        TYPE sample;
                        // Drains the queue and decrements the count once per sample; the instance
                        // itself stays registered with an empty queue.
                        while ((sample = queue.poll()) != null)
                        {
                            samplesCount--;
                            result.add(sample);
                        }
                    }
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    public void removeAll(InstanceHandleImpl handle, List<TYPE> result)
    {
        lock.lock();
        try
        {
            if (historyDepth != 0)
            {
                Instance<TYPE> instance = map.get(handle);
                if (instance != null)
                {
                    Queue<TYPE> queue = instance.getQueue();
                    if (queue != null)
                    {
                        TYPE sample;
                        while ((sample = queue.poll()) != null)
                        {
                            samplesCount--;
                            result.add(sample);
                        }
                    }
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    
    /**
     * Enforces no instance limit; the count rises only when offer succeeds, so a queue with its
     * own capacity can still refuse a sample.
     */
    protected class NoLimitManager implements LimitManager<TYPE>
    {
        @Override
        public void checkMaxInstances()
        {
        }
        
        @Override
        public void tryToAdd(TYPE sample, Queue<TYPE> queue)
        {
            if (queue.offer(sample))
            {
                samplesCount++;
            }
        }
    }
    
    protected class AllLimitManager implements LimitManager<TYPE>
    {
        public AllLimitManager(int maxSamples, int maxInstances, int maxSamplesPerInstances, boolean reliable)
        {
            this.maxSamples = maxSamples;
            this.maxInstances = maxInstances;
            this.maxSamplesPerInstances = maxSamplesPerInstances;
            this.reliable = reliable;
        }
        
        @Override
        public void checkMaxInstances() throws OutOfResourcesException
        {
            lock.lock();
            try
            {
                // Re-locking is allowed because the lock is reentrant and add already holds it;
                // with maxInstances 2 and two entries, a third new handle throws.
                if (maxInstances != -1 && map.size() >= maxInstances)
                {
                    throw new OutOfResourcesExceptionImpl("max_instances limit (" + maxInstances + ") is reached");
                }
            }
            finally
            {
                lock.unlock();
            }
        }
        
        @Override
        public void tryToAdd(TYPE sample, Queue<TYPE> queue) throws OutOfResourcesException
        {
            // In reliable mode the message names max_samples if the total count is at its limit,
            // and names the per-instance limit otherwise.
            if (willSamplesLimitExceed(queue))
            {
                if (reliable)
                {
                    if (maxSamples != -1 && samplesCount >= maxSamples)
                    {
                        throw new OutOfResourcesExceptionImpl("max_samples limit (" + maxSamples + ") is reached");
                    }
                    else
                    {
                        throw new OutOfResourcesExceptionImpl("max_samples_per_instances limit (" + maxSamplesPerInstances + ") is reached");
                    }
                }
                else
                {
                    // must drop the oldest sample to make room
                    dropSample(queue);
                }
            }
            // After a possible drop the sample is offered; a refused offer leaves the count
            // unchanged.
            if (queue.offer(sample))
            {
                samplesCount++;
            }
        }
        
        protected boolean willSamplesLimitExceed(Queue<TYPE> queue)
        {
            // Reports no overflow for full bounded queues. A full LimitedConcurrentSkipListSet
            // evicts its first element during offer and returns false, so the count stays the
            // same, since one sample left and one arrived.
            if (queue instanceof CircularQueue)
            {
                if (((CircularQueue<TYPE>)queue).isFull())
                {
                    return false;
                }
            }
            if (queue instanceof LimitedConcurrentSkipListSet)
            {
                if (((LimitedConcurrentSkipListSet<TYPE>)queue).isFull())
                {
                    return false;
                }
            }
            
            // With maxSamples 10 and samplesCount 10, or with maxSamplesPerInstances 4 and a queue
            // holding 4 samples, this returns true.
            return (maxSamples != -1 && samplesCount >= maxSamples) || (maxSamplesPerInstances != -1 && queue.size() >= maxSamplesPerInstances);
        }
        
        protected void dropSample(Queue<TYPE> queue) throws OutOfResourcesException
        {
            // drop first sample from queue
            lock.lock();
            try
            {
                // The target queue's head is the oldest sample to drop. When the target queue is
                // empty, the total limit was reached through other instances, so a sample is taken
                // from another queue.
                if (!queue.isEmpty())
                {
                    queue.remove();
                    samplesCount--;
                }
                else
                {
                    // drop first sample from any queue with at least 2 samples
                    for (Instance<TYPE> instance : map.values())
                    {
                        Queue<TYPE> q = instance.getQueue();
                        // Only queues holding at least two samples give one up, so no instance
                        // loses its last sample.
                        if (q != null && q.size() > 1)
                        {
                            q.remove();
                            samplesCount--;
                            return;
                        }
                    }
                    // No queue could spare a sample, so the sample is refused with the same
                    // message choice as in reliable mode.
                    if (maxSamples != -1 && samplesCount >= maxSamples)
                    {
                        throw new OutOfResourcesExceptionImpl("max_samples limit (" + maxSamples + ") is reached");
                    }
                    else
                    {
                        throw new OutOfResourcesExceptionImpl("max_samples_per_instances limit (" + maxSamplesPerInstances + ") is reached");
                    }
                }
            }
            finally
            {
                lock.unlock();
            }
        }
        
        protected int        maxSamples;
        protected int        maxInstances;
        protected int        maxSamplesPerInstances;
        protected boolean    reliable;
    }
    
    /**
     * Strategy that add calls to check the instance limit before creating an instance, and to
     * store a sample while keeping samplesCount in step.
     */
    public static interface LimitManager<TYPE>
    {
        void checkMaxInstances() throws OutOfResourcesException;
        void tryToAdd(TYPE sample, Queue<TYPE> queue) throws OutOfResourcesException;
    }

    
    /**
     * Zero disables history reads and removals; -1 means unbounded.
     */
    protected final int historyDepth;
    protected final Map<InstanceHandleImpl, INSTANCE> map;
    /**
     * Replaced by withLimits under the lock and read by add and registerInstance under it.
     */
    protected LimitManager<TYPE> limitMgr;
    /**
     * Sum of all queue sizes, raised by the limit managers and lowered by removals, drops,
     * unregister and clear.
     */
    protected int samplesCount = 0;
    /**
     * Guards the map and samplesCount; the limit managers take it again, which works because it is
     * reentrant.
     */
    protected final Lock lock;


}
