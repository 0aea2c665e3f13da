/*
 * Caches builtin discovery samples and gives each discovered entity a compact key. add_change runs
 * under the cache lock. It asks a subclass to convert the incoming data through toSample, files
 * the sample under the instance its key extractor derives, and on a dispose asks the subclass to
 * forget the entity through removeInstance. Subclasses call getOrCreateKey from toSample to map a
 * source key to a three-part key drawn from a rolling counter. The map it uses, instanceKeys, must
 * be set by the subclass constructor and is locked on its own monitor.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinParticipantKey;
import com.quavivex.cafe.dcps.keys.KeyHashInstance;
import com.quavivex.cafe.dcps.keys.KeyExtractor;
import com.quavivex.cafe.sub.CachedSample;
import com.quavivex.cafe.sub.DataReaderCache;
import com.quavivex.cafe.sub.ReaderInstance;
import com.quavivex.cafe.utils.CafeLoggers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

import org.omg.dds.sub.InstanceState;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

public abstract class BuiltinTopicReader<TYPE> extends DataReaderCache<TYPE> {
	
	private static final Logger LOG = CafeLoggers.BUILTIN;
	
	/**
	 * Maps each source key to its allocated key. It is never assigned here, so each subclass must
	 * set it before the first getOrCreateKey call.
	 */
	protected HashMap<Object, BuiltinTopicKey> instanceKeys;
	
	/**
	 * keyPart0 is the lowest part of the counter; each part runs through all 2^32 int values
	 * before it carries into the next.
	 */
	private int keyPart0 = 0;
	private int keyPart1 = 0;
	private int keyPart2 = 0;
	/**
	 * Set once the whole counter has wrapped; from then on, allocation checks each new value
	 * against the keys still held in the map.
	 */
	private boolean keySpaceWrapped = false;

	public BuiltinTopicReader( BuiltinDataReader<TYPE> parent, KeyExtractor<TYPE> keyExtractor, int depth) {
		super(parent, keyExtractor, depth);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void add_change(CacheChange change) {
		this.lock.lock();
		try {
			Data data_value = change.getData_value();
			Object sample = this.toSample(data_value);
			ReaderInstance readerInstance;
			if (sample != null) {
				KeyHashInstance instanceHandle = this.getKeyBuilder().extractKey((TYPE) sample);
				change.setInstanceHandle(instanceHandle);
				readerInstance = this.map.get(instanceHandle);
				// Any kind other than a dispose-and-unregister creates or revives the instance. A
				// dispose for an instance that is not in the map changes nothing, but listeners
				// are still notified below.
				if (change.getKind() != ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED) {
					if (readerInstance == null) {
						this.limits.onNewInstance();
						readerInstance = this.createInstance2(instanceHandle);
						this.map.put(instanceHandle, readerInstance);
						if (instanceHandle != null) {
							instanceHandle.setHistory(readerInstance);
						}
					}
					readerInstance.instanceState = InstanceState.ALIVE;
					readerInstance.data = this.extractKeys((TYPE) sample);
					Queue samples = readerInstance.getSamples();
					if ( samples != null) {
						CachedSample<TYPE, ? extends Object> cachedSample = new CachedSample<TYPE, Object>( null , change , (TYPE) sample);
						limits.addSample(cachedSample, samples);
					}
				} else if (readerInstance != null)  {
					readerInstance.instanceState = InstanceState.NOT_ALIVE_DISPOSED;
					readerInstance.data = this.extractKeys((TYPE) sample);
					// Dropping the key mapping means a later rediscovery of the same entity is
					// allocated a new key.
					this.removeInstance(data_value);
					Queue samples = readerInstance.getSamples();
					if ( samples != null) {
						// The change is kept as lastChange, with no sample value, only when no
						// sample is queued.
						if (samples.size() == 0) {
							readerInstance.lastChange = new CachedSample<TYPE, Object>( null , change , null);
						}
					}
				}
			} else {
				// Returns before notifying; the finally block still releases the lock.
				LOG.error("INTERNAL ERROR: {} received an unexpected CacheChange data type: {}", this.getClass() , data_value.getClass());
				return;
			}
			this.notifyDataAvailable();
		} finally {
			this.lock.unlock();
		}
	}

	protected abstract Object[] extractKeys(TYPE sample);
	protected abstract TYPE toSample(Data data);
	protected abstract void removeInstance(Data data);

	@Override
	public void unregister_writer(DDSIInstanceHandle writerInstanceHandle, boolean notifyListener) {
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * Returns the key assigned to sourceKey, allocating the next unused value of a rolling three-part counter if none exists yet.
	 */
	protected final BuiltinTopicKey getOrCreateKey(Object sourceKey) {
		BuiltinTopicKey myKey;
		synchronized (this.instanceKeys) {
			myKey = this.instanceKeys.get(sourceKey);
			if (myKey == null) {
				// After wrap-around, the scan restarts from the first entry whenever the counter
				// equals an existing key, so it ends only after a full pass finds no match. For
				// example, a counter at {5,0,0} that is held by an entry moves to {6,0,0}, and the
				// scan begins again.
				if (this.keySpaceWrapped) {
					Iterator<Map.Entry<Object, BuiltinTopicKey>> iter = this.instanceKeys.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<Object, BuiltinTopicKey> actual = iter.next();
						BuiltinTopicKey temp = actual.getValue();
						if (this.keyPart0 == temp.getValue()[0] && this.keyPart1 == temp.getValue()[1] && this.keyPart2 == temp.getValue()[2]) {
							this.advanceKeyCounter();
							iter = this.instanceKeys.entrySet().iterator();
						}
					}
				}
				int[] keyArray = { this.keyPart0, this.keyPart1, this.keyPart2 };
				myKey = new BuiltinParticipantKey(keyArray);
				this.instanceKeys.put(sourceKey, myKey);
				// Advancing after use keeps the next caller from receiving the same value.
				this.advanceKeyCounter();
			}
		}
		return myKey;
	}

	private void advanceKeyCounter() {
		this.keyPart0++;
		// Carry example: keyPart0 at -1 increments to 0, so keyPart1 goes up by one.
		if (this.keyPart0 == 0) {
			this.keyPart1++;
			if (this.keyPart1 == 0) {
				this.keyPart2++;
				if (this.keyPart2 == 0) {
					this.keySpaceWrapped = true;
				}
			}
		}
	}

}
