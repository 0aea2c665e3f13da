package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.dcps.keys.InstanceHandleImpl;
import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinTopicKeyImpl;
import com.quavivex.cafe.sub.ReaderHistoryCache;
import com.quavivex.cafe.sub.SampleData;
import com.quavivex.cafe.utils.Loggers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;

import org.omg.dds.sub.InstanceState;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

/**
 * The <code>HistoryCache</code> used by a <code>BuiltinDataReader</code>
 * 
 * @param <TYPE>
 * 
 */
public abstract class BuiltinReaderHistoryCache<TYPE> extends
		ReaderHistoryCache<TYPE> {
	private static final Logger LOG = Loggers.LOGGER_BUILTIN;
	protected HashMap<Object, BuiltinTopicKey> builtinKeyMappings;

	/*
	 * Creates unique BuiltinTopicKey values with base 2^32 ^3
	 */
	private int counter0 = 0;
	/**
	 * The three counters form one 96-bit value with counter0 as the lowest part. A carry happens
	 * when an int wraps back to 0, which takes 2^32 increments.
	 */
	private int counter1 = 0;
	private int counter2 = 0;
	/**
	 * This is set once counter2 wraps, meaning every triple has been issued once. From then on,
	 * generateKey has to skip triples still held in builtinKeyMappings.
	 */
	private boolean tickedOver = false;

	/**
	 * Constructor
	 * 
	 * @param reader
	 *            the <code>BuiltinDataReaderImpl</code> for this
	 *            <code>BuiltinReaderHistoryCache</code>
	 * @param keyHashEncoder
	 *            used to generate keys for instances
	 * @param depth
	 *            the depth allowed per instance in the <code>historyCache</code>
	 */
	public BuiltinReaderHistoryCache(BuiltinDataReaderImpl<TYPE> reader, KeyHashEncoder<TYPE> keyHashEncoder,
			int depth) {
		super(reader, null, keyHashEncoder, depth);
	}

	/**
	 * Adds a CacheChange to the historyCache
	 * 
	 * @param change
	 *            the DDSI CacheChange
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void add_change(CacheChange change) {
		// The whole change is applied under the cache lock, so the instance map, queues and reader
		// notification stay consistent with each other.
		Lock lock = this.lock;
		lock.lock();
		try {
			Data changeData = change.getData_value();

			// transform (e.g. to update BuiltinTopicKey)
			TYPE transformedData = transformCacheChangeData(changeData);
			
			//prevent unexpected CacheChange data type
			if(transformedData == null) {
				// A null transform means this subclass does not handle the Data type. The change
				// is dropped without notifying the reader, and the lock is still released by the
				// finally block.
				LOG.error("INTERNAL ERROR: {} received an unexpected CacheChange data type: {}", this.getClass(), changeData.getClass());
				return;
			}
			
			// get the key
			InstanceHandleImpl handle = getKeyHashEncoder().encode(transformedData);
			// the InstanceHandle is used when a sample is taken from the DataReader
			change.setInstanceHandle(handle);
			ReaderInstance<TYPE> instance = map.get(handle);
			
			// dispose is not considered a sample and should not be added to
			// the instance queue
			if (change.getKind() != ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED) {
				// first sample for this instance
				if (instance == null) {
					// The instance limit is checked before a new instance is created and put in
					// the map.
					limitMgr.checkMaxInstances();
					instance = createNewInstance(handle);
					map.put(handle, instance);
					if (handle != null)
						handle.setInstance(instance);
				}

				// cache the instance keys
				instance.instanceState = InstanceState.ALIVE;
				// Key values are refreshed on every alive change, not only when the instance is
				// first created.
				instance.keyValues = getKeyValues(transformedData);
				Queue<SampleData<TYPE>> queue = instance.getQueue();
				if (queue != null) {
					SampleData<TYPE> sample = new SampleData<TYPE>(null, change, transformedData);
					limitMgr.tryToAdd(sample, queue);
				} // end if

			} else {
				// we are disposing the instance
				if (instance != null) {
					// A dispose for an instance that was never seen is ignored.
					instance.instanceState = InstanceState.NOT_ALIVE_DISPOSED;
					instance.keyValues = getKeyValues(transformedData);
					removeBuiltinKeyMapping(changeData);
					Queue<SampleData<TYPE>> queue = instance.getQueue();
					// A data-less sample is kept only when no samples are queued. This lets the
					// disposed state still be reported when there is nothing else to read.
					if (queue != null && queue.size() == 0) {
						instance.instanceStateSample = new SampleData<TYPE>(null, change, null);
					} // end if
				} // end if
			}
			// notify the DataReader a sample is available
			this.notifyReaderOfDataAvailable();
		} finally {
			lock.unlock();
		}
	}
	
	/**
     * Used to unregister a DataWriter for an instance
     * 
     * @param writerHandle
     *            of the DataWriter that is unregistering
     * @param auto_dispose
     */
    @Override
    public void unregister_writer(DDSIInstanceHandle writerHandle, boolean auto_dispose) {
        throw new UnsupportedOperationException("Not implemented");
    }	

	/**
	 * Used to generate a <code>BuiltinTopicKey</code> for a sample object
	 * 
	 * @param mappingKey
	 *            the key object to map against a <code>BuiltinTopicKey</code> 
	 * 
	 * @return a <code>BuiltinTopicKey</code>
	 */
	protected BuiltinTopicKey generateKey(Object mappingKey){
		// Access is guarded by the mapping table itself, not the cache lock. The same mappingKey
		// keeps returning the same key until its mapping is removed.
		synchronized (builtinKeyMappings) {
			BuiltinTopicKey builtinKey = builtinKeyMappings.get(mappingKey);
			if (builtinKey == null) {
				// ensure uniqueness
				if (tickedOver) {
					// After wraparound, every collision advances the counters and restarts the
					// scan from the beginning. The loop ends only when the current triple matches
					// no key in use.
					Iterator<Map.Entry<Object, BuiltinTopicKey>> iter = builtinKeyMappings
							.entrySet().iterator();
					while (iter.hasNext()) {
						builtinKey = iter.next().getValue();
						if (counter0 == builtinKey.getValue()[0]
								&& counter1 == builtinKey.getValue()[1]
								&& counter2 == builtinKey.getValue()[2]) {
							incrementCounter();
							iter = builtinKeyMappings.entrySet().iterator();
						} // end if
					} // end while
				} // end if
				
				// The key takes the current counters and only then advances them. The first key is
				// {0,0,0}; the next is {1,0,0}.
				final int[] values = { counter0, counter1, counter2 };
				builtinKey = new BuiltinTopicKeyImpl(values);
				builtinKeyMappings.put(mappingKey, builtinKey);
				incrementCounter();
			} // end if
			
			return builtinKey;
		} // end synchronized block
	}
	
	/**
	 * Increments the counter used to generate <code>BuiltinTopicKey</code>s
	 */
	private void incrementCounter(){
		// increment values - initial capacity 2^32 ^3
		counter0++;
		// check overflow
		if (counter0 == 0) {
			// counter0 reaches 0 again only after passing Integer.MAX_VALUE and wrapping through
			// the negative range, so this carries once every 2^32 keys.
			counter1++;
			if (counter1 == 0) {
				counter2++;
				if (counter2 == 0)
					tickedOver = true;
			} // end if
		} // end if
	}
	
	/**
	 * Used to convert CacheChange data
	 * 
	 * @param changeData
	 *            the to-be-converted data
	 * 
	 * @return the transformed data
	 */
	protected abstract TYPE transformCacheChangeData(Data changeData);

	/**
	 * Gets the key values of a specific topic sample
	 * 
	 * @param data
	 *            the specific topic sample
	 * 
	 * @return the key values
	 */
	protected abstract Object[] getKeyValues(TYPE data);
	
	/**
	 * Removes a builtin key mapping for the specified CacheChange sample data
	 * 
	 * @param changeData
	 *            the CacheChange sample data
	 */
	protected abstract void removeBuiltinKeyMapping(Data changeData);
}
