/*
 * Keeps a history of samples for each instance, keyed by KeyHashInstance in a sorted map, and
 * enforces capacity through a swappable ResourceLimits2 policy. writeSample finds or creates the
 * instance record, caches it on the handle through setHistory, and passes the record's queue to
 * the current policy. The policy offers the sample and keeps the shared sampleCount in step.
 * Removal, clearing and the collect and take helpers also adjust sampleCount so it matches the
 * queues. Methods that touch the map take one ReentrantLock, and BoundedLimits takes it again from
 * inside them, which works because the lock is reentrant.
 */
package com.quavivex.cafe.utils.history;

import com.quavivex.cafe.dcps.keys.KeyHashInstance;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.core.OutOfResourcesExceptionImpl;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.impl.MessageHeader;

import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.OutOfResourcesException;

public abstract class HistoryCache<TYPE, INSTANCE extends HistoryCache.InstanceRecord<TYPE>>
{
    /**
     * Capacity policy called under the cache lock: checkCapacity before a new instance is created,
     * addSample to store a sample in an instance queue and update sampleCount.
     */
    public interface ResourceLimits2<TYPE>
    {
        public void checkCapacity() throws OutOfResourcesException;
        public void addSample(TYPE sample, Queue<TYPE> samples) throws OutOfResourcesException;
    }

    /**
     * Holds one instance's handle and its sample queue; a null queue means samples for this
     * instance are not stored, and every reader in the cache skips it.
     */
    public static class InstanceRecord<TYPE>
    {
        protected DDSIInstanceHandle instanceHandle;
        protected Queue<TYPE> samples;
        
        public InstanceRecord(DDSIInstanceHandle instanceHandle, Queue<TYPE> samples)
        {
            this.instanceHandle = instanceHandle;
            this.samples = samples;
        }

        public Queue<TYPE> getSamples()
        {
            return this.samples;
        }
        
        public final DDSIInstanceHandle getInstanceHandle()
        {
            return this.instanceHandle;
        }
        
        public InstanceRecord()
        {
        }
        
        /**
         * Skips the 4-byte submessage header, then reads the 12-byte GUID prefix into the header,
         * allocating the array only on first use so later reads reuse it.
         */
        private static void readGuidPrefix(final MessageHeader header, final ChannelBuffer chBuffer)
        {
            chBuffer.readerIndex(chBuffer.readerIndex() + 4);// skip submessage header
            
            if (header.remoteGuidPrefix == null)
                header.remoteGuidPrefix = new byte[12];
            
            chBuffer.readBytes(header.remoteGuidPrefix, 0, 12);
        }
        
        /**
         * Writes a 4-byte submessage header (id byte 14, a flags byte whose bit 0x01 marks a
         * little-endian buffer, and a length of 12), then 12 prefix bytes. A null prefix becomes
         * 12 zero bytes, written as one long (8 bytes) plus one int (4 bytes).
         */
        public static void writeGuidPrefix(final MessageHeader header, final ChannelBuffer chBuffer)
        {
            final boolean endianFlag = (chBuffer.order() == ByteOrder.LITTLE_ENDIAN);
            
            chBuffer.writeByte(14);
            chBuffer.writeByte((byte)(endianFlag ? 0x01 : 0x00));
            chBuffer.writeShort(12);
            
            if (header.remoteGuidPrefix != null)
                chBuffer.writeBytes(header.remoteGuidPrefix, 0, 12);
            else
            {
                chBuffer.writeLong(0);
                chBuffer.writeInt(0);
            }
        }
    }

    /**
     * Number of samples kept per instance; 0 makes every collect and take helper return nothing,
     * and -1 comes from the no-argument constructor.
     */
    protected final int historyDepth;
    protected ResourceLimits2<TYPE> limits;
    protected final Map<KeyHashInstance, INSTANCE> map;
    protected final Lock lock;
    /**
     * Total samples across all queues; the limit policies increment it on a successful offer, and
     * remove, take and clear paths decrement or reset it.
     */
    protected int sampleCount = 0;

    public HistoryCache()
    {
        this(-1);
    }

    public HistoryCache(int historyDepth)
    {
        this.historyDepth = historyDepth;
        this.map = new TreeMap<KeyHashInstance, INSTANCE>();
        this.limits = new UnboundedLimits();
        this.lock = new ReentrantLock();
    }

    /**
     * maxSamplesPerInstance must be -1 or at least historyDepth; with historyDepth 5, a value of 3
     * throws before the lock is taken. The new policy replaces the old one under the lock and the
     * cache is returned so calls can be chained.
     */
    public final HistoryCache<TYPE, INSTANCE> setResourceLimits(int maxSamples, int maxInstances, int maxSamplesPerInstance, boolean removeOldestSample)
    {
        if ((maxSamplesPerInstance != -1) && (maxSamplesPerInstance < this.historyDepth))
        {
            throw new IllegalArgumentException("maxSamplesPerInstances (" + maxSamplesPerInstance + ") must be greater or equal than historyDepth (" + this.historyDepth + ")");
        }
        this.lock.lock();
        try
        {
            this.limits = new BoundedLimits(maxSamples, maxInstances, maxSamplesPerInstance, removeOldestSample);
        }
        finally
        {
            this.lock.unlock();
        }
        return this;
    }
    
    private int getSampleCount()
    {
        return this.sampleCount;
    }

    private int getInstanceCount()
    {
        this.lock.lock();
        try
        {
            return this.map.size();
        }
        finally
        {
            this.lock.unlock();
        }
    }

    protected abstract INSTANCE createInstance(DDSIInstanceHandle instanceHandle);

    /**
     * Creates the record only if the key is absent, asking the policy first so a bounded cache can
     * throw OutOfResourcesException before the map grows. The handle is linked to the record on
     * both paths.
     */
    public final void ensureInstance(KeyHashInstance instanceHandle)
    {
        this.lock.lock();
        try
        {
            INSTANCE instance = this.map.get(instanceHandle);
            if (instance == null)
            {
                this.limits.checkCapacity();
                instance = createInstance(instanceHandle);
                this.map.put(instanceHandle, instance);
            }
            if (instanceHandle != null)
                instanceHandle.setHistory(instance);
        }
        finally
        {
            this.lock.unlock();
        }
    }

    public final void unregisterInstance(InstanceHandle handle)
    {
        removeInstance(handle, null);
    }

    /**
     * When an iterator over the map's keys is passed, removal goes through it so a caller looping
     * over the keys can drop the current entry; otherwise the key is removed directly. The record
     * is looked up first so its queue size can be taken off sampleCount. The handle's cached
     * record is then cleared, so a later writeSample on it falls back to the map.
     */
    public final void removeInstance(InstanceHandle handle, Iterator<KeyHashInstance> it)
    {
        this.lock.lock();
        try
        {
            INSTANCE removed = (handle instanceof KeyHashInstance) ? this.map.get(handle) : null;
            if (it != null) it.remove();
            else this.map.remove(handle);
            if (removed != null && removed.getSamples() != null)
                this.sampleCount -= removed.getSamples().size();
            
            if (handle != null && handle instanceof KeyHashInstance)
                ((KeyHashInstance)handle).setHistory(null);
        }
        finally
        {
            this.lock.unlock();
        }
    }

    /**
     * Unlinks every handle from its record before emptying the map, then resets the count to zero.
     */
    private void clear()
    {
    	this.lock.lock();
        try
        {
        	for(KeyHashInstance hashInstance : this.map.keySet())
        	{
        		KeyHashInstance handle = hashInstance;
        		if (handle != null) 
        			handle.setHistory(null);
        	}
        	
            this.map.clear();
            this.sampleCount = 0;
        }
        finally
        {
            this.lock.unlock();
        }
    }

    /**
     * Returns the key object actually stored in the map that equals the argument, not the argument
     * itself; containsKey answers the absent case before the linear scan.
     */
    public final KeyHashInstance lookupHandle(KeyHashInstance keyhash)
    {
        this.lock.lock();
        try
        {
            if (!this.map.containsKey(keyhash))
                return null;
            for (KeyHashInstance handle : this.map.keySet())
            {
                if (handle != null && handle.equals(keyhash))
                    return handle;
            }
            return null;
        }
        finally
        {
            this.lock.unlock();
        }
    }

    /**
     * Looks for the record in three places in order: the handle's cached history, then the map,
     * then a new record checked by the policy and cached on the handle. A cached history of the
     * wrong record type raises ClassCastException, reported as IllegalArgumentException. The
     * record is returned even when its queue is null and nothing was stored.
     */
    public final INSTANCE writeSample(KeyHashInstance instanceHandle, TYPE sample) throws OutOfResourcesException
    {
        this.lock.lock();
        try
        {
            INSTANCE instance = null;
            try
            {
                if (instanceHandle != null)
                    instance = instanceHandle.getHistory();
            }
            catch (ClassCastException e)
            {
                throw new IllegalArgumentException("BAD_PARAMETER: the InstanceHandle manage a wrong type.", e);
            }
            if (instance == null)
            {
                instance = this.map.get(instanceHandle);
            }
            if (instance == null)
            {
                this.limits.checkCapacity();
                instance = createInstance(instanceHandle);
                this.map.put(instanceHandle, instance);
                if (instanceHandle != null) instanceHandle.setHistory(instance);
            }
            Queue<TYPE> samples = instance.getSamples();
            if (samples != null)
            {
            	this.limits.addSample(sample, samples);
            }
            return instance;
        }
        finally
        {
            this.lock.unlock();
        }
    }

    /**
     * Copies every instance's samples into dest without removing them; queues are visited in the
     * map's key order.
     */
    private void collectAllSamples(List<TYPE> dest)
    {
        this.lock.lock();
        try
        {
            if (this.historyDepth != 0)
            {
                Iterator<INSTANCE> it = this.map.values().iterator();
                while (it.hasNext())
                {
                    INSTANCE record = it.next();
                    Queue<TYPE> samples = record.getSamples();
                    if (samples != null)
                    {
                        for (TYPE sample : samples)
                        {
                            dest.add(sample);
                        }
                    }
                }
            }
        }
        finally
        {
            this.lock.unlock();
        }
    }

    private void collectInstanceSamples(KeyHashInstance instanceHandle, List<TYPE> dest)
    {
        this.lock.lock();
        try
        {
            if (this.historyDepth != 0)
            {
                INSTANCE record = this.map.get(instanceHandle);
                if (record != null)
                {
                    Queue<TYPE> samples = record.getSamples();
                    if (samples != null)
                    {
                        for (TYPE sample : samples)
                        {
                            dest.add(sample);
                        }
                    }
                }
            }
        }
        finally
        {
            this.lock.unlock();
        }
    }

    /**
     * Drains each queue with poll, decrementing sampleCount once per sample moved, so the count
     * stays equal to what remains queued.
     */
    private void takeAllSamples(List<TYPE> dest)
    {
        this.lock.lock();
        try
        {
            if (this.historyDepth != 0)
            {
                Iterator<INSTANCE> it = this.map.values().iterator();
                while (it.hasNext())
                {
                    INSTANCE record = it.next();
                    Queue<TYPE> samples = record.getSamples();
                    if (samples != null)
                    {
                        TYPE sample;
                        while ((sample = samples.poll()) != null)
                        {
                            this.sampleCount--;
                            dest.add(sample);
                        }
                    }
                }
            }
        }
        finally
        {
            this.lock.unlock();
        }
    }

    /**
     * Same draining as takeAllSamples, limited to one instance; an unknown key leaves dest
     * untouched.
     */
    private void takeInstanceSamples(KeyHashInstance instanceHandle, List<TYPE> dest)
    {
        this.lock.lock();
        try
        {
            if (this.historyDepth == 0)
                return;
            INSTANCE record = this.map.get(instanceHandle);
            if (record != null)
            {
                Queue<TYPE> samples = record.getSamples();
                if (samples != null)
                {
                    TYPE sample;
                    while ((sample = samples.poll()) != null)
                    {
                        this.sampleCount--;
                        dest.add(sample);
                    }
                }
            }
        }
        finally
        {
            this.lock.unlock();
        }
    }
    
    /**
     * Policy with no limits: instances are always allowed and a sample is counted only when the
     * queue accepts it.
     */
    public final class UnboundedLimits implements ResourceLimits2<TYPE>
    {
        protected UnboundedLimits() {
		}
        
		@Override
        public final void checkCapacity()
        {
            // do nothing
        }

        @Override
        public final void addSample(TYPE sample, Queue<TYPE> samples)
        {
            if (samples.offer(sample))
                ++HistoryCache.this.sampleCount;
        }

		/**
		 * Reads the flags byte at offset 1 before moving past the 4-byte header. It then reads an
		 * unsigned unicast locator count, rejects counts larger than the readable bytes, and reads
		 * that many locators. A multicast list follows only when flag bit 0x02 is set.
		 */
		public static void readLocators(final MessageHeader header, final ChannelBuffer chBuffer)
		{
			// The flags byte is read relative to readerIndex, which must be at the submessage
			// header.
			final byte flags = chBuffer.getByte(chBuffer.readerIndex() + 1);
			chBuffer.readerIndex(chBuffer.readerIndex() + 4); //skip submessage header and lenght
			
			final long unicastLocatorsNo = chBuffer.readUnsignedInt();
			
			if (unicastLocatorsNo > chBuffer.readableBytes())
				throw new IndexOutOfBoundsException("unicast locator count (" + unicastLocatorsNo + ") exceeds readable bytes (" + chBuffer.readableBytes() + ")");
			
			header.unicastLocators = new Locator[(int)unicastLocatorsNo];    //TODO: consider auto-convert considering endian 
			
			for (int locatorNo = 0; locatorNo < unicastLocatorsNo; ++locatorNo)
			{
				header.unicastLocators[locatorNo] = Locator.readLocator(chBuffer);
			}
			
			if ((flags & 0x02) == 0x02)
			{
				final long multicastLocatorsNo = chBuffer.readUnsignedInt();
				
				if (multicastLocatorsNo > chBuffer.readableBytes())
					throw new IndexOutOfBoundsException("multicast locator count (" + multicastLocatorsNo + ") exceeds readable bytes (" + chBuffer.readableBytes() + ")");
				
				header.multicastLocators = new Locator[(int)multicastLocatorsNo];    //TODO: consider auto-convert considering endian 
				
				for (int locatorNo = 0; locatorNo < multicastLocatorsNo; ++locatorNo)
				{
					header.multicastLocators[locatorNo] = Locator.readLocator(chBuffer);
				}
			}
		}
		
		/**
		 * Writes id byte 15 with a flags byte (0x01 for a little-endian buffer, 0x02 when
		 * multicast locators exist) and a zero length placeholder. After the unicast count and
		 * locators, and any multicast count and locators, the body is padded to a multiple of 4;
		 * for example 10 body bytes gives 10 % 4 = 2, so 2 zero bytes are added. The final body
		 * length is then written into the placeholder at startPosition - 2.
		 */
		private static void writeLocators(final MessageHeader header, final ChannelBuffer chBuffer)
		{
			byte flags = (byte)((chBuffer.order() == ByteOrder.LITTLE_ENDIAN) ? 0x01 : 0x00);
			
			if (header.multicastLocators != null && header.multicastLocators.length > 0)
				flags |= 0x02;
			
			chBuffer.writeByte(15);
			chBuffer.writeByte(flags);
			chBuffer.writeShort(0);  //placeholder for lenght
			
			final int startPosition = chBuffer.writerIndex();
			
			if (header.unicastLocators != null)
			{
				chBuffer.writeInt(header.unicastLocators.length);
				
				for (Locator loc : header.unicastLocators)
					loc.write(chBuffer);
			}
			else
				chBuffer.writeInt(0);
			
			if (header.multicastLocators != null && header.multicastLocators.length > 0)
			{
				chBuffer.writeInt(header.multicastLocators.length);
				
				for (Locator loc : header.multicastLocators)
					loc.write(chBuffer);
			}
			
			int diffToFit4;
			
			if ((diffToFit4 = (chBuffer.writerIndex() - startPosition) % 4) != 0)
			{
				for (int index = 0; index < 4 - diffToFit4; ++index)
					chBuffer.writeByte(0x00);
			}
			
			chBuffer.setShort(startPosition - 2, chBuffer.writerIndex() - startPosition);	
		}
	}

    /**
     * Limits where -1 disables the matching check; rejectWhenFull chooses between throwing and
     * evicting an old sample once a sample limit is hit.
     */
    public final class BoundedLimits implements ResourceLimits2<TYPE>
    {
        protected int maxSamples;
        protected int maxInstances;
        protected int maxSamplesPerInstance;
        protected boolean rejectWhenFull;

        public BoundedLimits(int maxSamples, int maxInstances, int maxSamplesPerInstance, boolean rejectWhenFull) 
        {
            this.maxSamples = maxSamples;
            this.maxInstances = maxInstances;
            this.maxSamplesPerInstance = maxSamplesPerInstance;
            this.rejectWhenFull = rejectWhenFull;
        }

        /**
         * Throws once the map already holds maxInstances records; for example, with maxInstances 3
         * the fourth new instance is refused.
         */
        @Override
        public final void checkCapacity() throws OutOfResourcesException
        {
            HistoryCache.this.lock.lock();
            try
            {
                if ((this.maxInstances != -1) && (HistoryCache.this.map.size() >= this.maxInstances))
                {
                    throw new OutOfResourcesExceptionImpl("max_instances limit (" + this.maxInstances + ") is reached");
                }
            }
            finally
            {
                HistoryCache.this.lock.unlock();
            }
        }

        /**
         * A RingBuffer that reports full, or a BoundedSkipListQueue at its capacity, skips the
         * limit checks and goes straight to offer. Otherwise a limit is hit when the total count
         * reaches maxSamples or this queue reaches maxSamplesPerInstance. For example, with
         * maxSamples 10 and sampleCount 10, rejectWhenFull throws the max_samples error; without
         * it, one old sample is evicted and the new one offered, leaving the count at 10.
         */
        @Override
        public final void addSample(TYPE sample, Queue<TYPE> samples) throws OutOfResourcesException
        {
        	boolean limitReached = false;
        	
        	Queue<TYPE> rb;
        	rb = samples;
        	
            if (((rb instanceof RingBuffer) && ((RingBuffer<?>)rb).isFull()) ||
            	((rb instanceof BoundedSkipListQueue) && ((BoundedSkipListQueue<TYPE>)rb).size() == ((BoundedSkipListQueue<TYPE>)rb).capacity))
            {
            	limitReached = false;
            }
            else
            {
            	if ((this.maxSamples != -1) && (HistoryCache.this.sampleCount >= this.maxSamples))
            		limitReached = true;
            	else if ((this.maxSamplesPerInstance != -1) && (samples.size() >= this.maxSamplesPerInstance))
            		limitReached = true;
            }

            if (limitReached)
            {
                if (this.rejectWhenFull)
                {
                    // The total-count limit is tested first, so when both limits are hit the
                    // max_samples message wins.
                    if ((this.maxSamples != -1) && (HistoryCache.this.sampleCount >= this.maxSamples))
                    {
                        throw new OutOfResourcesExceptionImpl("max_samples limit (" + this.maxSamples + ") is reached");
                    }
                    throw new OutOfResourcesExceptionImpl("max_samples_per_instances limit (" + this.maxSamplesPerInstance + ") is reached");
                }
                removeOldest(samples);
            }
            if (samples.offer(sample))
                ++HistoryCache.this.sampleCount;
        }

        /**
         * Applies the same tests as addSample in the same order and returns whether a limit is
         * hit.
         */
        private boolean isLimitReached(Queue<TYPE> samples)
        {
            if ((samples instanceof RingBuffer) && ((RingBuffer<?>)samples).isFull()) return false;
            if ((samples instanceof BoundedSkipListQueue) && ((BoundedSkipListQueue<?>)samples).size() == ((BoundedSkipListQueue<?>)samples).capacity) return false;
            if (this.maxSamples != -1 && HistoryCache.this.sampleCount >= this.maxSamples) return true;
            if (this.maxSamplesPerInstance != -1 && samples.size() >= this.maxSamplesPerInstance) return true;
            return false;
        }

        /**
         * Drops the head of the given queue when it has one. An empty queue instead takes one
         * sample from the first instance in key order that holds more than one, so no instance is
         * emptied by another's write. If none qualifies it throws, with the message chosen as in
         * addSample.
         */
        private void removeOldest(Queue<TYPE> samples) throws OutOfResourcesException
        {
            HistoryCache.this.lock.lock();
            try
            {
                if (!samples.isEmpty())
                {
                    samples.remove();
                    --HistoryCache.this.sampleCount;
                }
                else
                {
                    // take the oldest sample from another instance that keeps more than one
                    for (INSTANCE v : HistoryCache.this.map.values())
                    {
                        Queue<TYPE> ts = v.getSamples();
                        if ((ts != null) && (ts.size() > 1))
                        {
                            ts.remove();
                            --HistoryCache.this.sampleCount;
                            return;
                        }
                    }
                    if ((this.maxSamples != -1) && (HistoryCache.this.sampleCount >= this.maxSamples))
                    {
                        throw new OutOfResourcesExceptionImpl("max_samples limit (" + this.maxSamples + ") is reached");
                    }
                    throw new OutOfResourcesExceptionImpl("max_samples_per_instances limit (" + this.maxSamplesPerInstance + ") is reached");
                }
            }
            finally
            {
                HistoryCache.this.lock.unlock();
            }
        }
        
        public BoundedLimits() {
			
		}
        
        /**
         * When the endianness in the flags matches the buffer's order, the buffer reads the short
         * directly. Otherwise the first byte is taken as the low byte, so bytes 0x34, 0x12 give
         * 0x34 + (0x12 << 8) = 0x1234.
         */
        private static int readShortByEndian(final ChannelBuffer chBuffer, final byte flags)
    	{
    		if (isLittleEndian(flags) == (chBuffer.order() == ByteOrder.LITTLE_ENDIAN))
    			return chBuffer.readUnsignedShort();
    		else
    			return (chBuffer.readUnsignedByte() + (chBuffer.readUnsignedByte() << 8));
    	}
    	
    	/**
    	 * Bit 0x01 of a submessage flags byte marks little-endian data.
    	 */
    	public static boolean isLittleEndian(final byte flags)
    	{
    		return (flags & 0x01) == 0x01 ? true : false;
    	}
    	
    }
}
