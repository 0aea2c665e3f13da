/*
 * Turns each incoming change into a typed sample through the subclass hook `toSample`, then files
 * it under its encoded key in a per-instance queue. A change of kind
 * `NOT_ALIVE_DISPOSED_UNREGISTERED` instead marks an existing instance disposed and lets the
 * subclass drop its key mapping. `keyFor` hands out three-int `BuiltinTopicKey` values from a
 * counter and remembers them in `keyMap`, which subclasses must assign before any change arrives.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.struct.TopicKey;
import com.quavivex.cafe.dcps.keys.ByteKeyHash;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.sub.KeyedReaderCache;
import com.quavivex.cafe.sub.SampleRecord;
import com.quavivex.cafe.utils.CafeLoggers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

import org.omg.dds.sub.InstanceState;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

@SuppressWarnings("rawtypes")
public abstract class AbstractBuiltinReader<TYPE> extends KeyedReaderCache<TYPE>{
    private final static Logger LOG = CafeLoggers.builtinLogger;
    /**
     * The three parts form one counter with `keyPart0` as the lowest word, so the first key issued
     * is {0,0,0}.
     */
    private int keyPart0 = 0;
    private int keyPart1 = 0;
    private int keyPart2 = 0;
    /**
     * Set once the counter has run through every triple and returned to {0,0,0}; from then on
     * `keyFor` checks new triples against those already issued.
     */
    private boolean keyWrapped = false;
    
    
    /**
     * Maps an entity key to the `BuiltinTopicKey` issued for it; every access synchronizes on the
     * map itself.
     */
    protected HashMap<Object,BuiltinTopicKey> keyMap;

    public AbstractBuiltinReader(BuiltinDataReader<TYPE> topicReader, KeyEncoder<TYPE> keyFactory, int cacheSize) {
        super(topicReader, keyFactory, cacheSize);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void add_change(CacheChange data) {
        // The lock covers the whole update, so the instance map, history, instance state and the
        // data-available signal change together.
        lock.lock();
        try{
            Data dta = data.getData_value();
            TYPE sample = toSample(dta);
            // `toSample` yields null for a `Data` type the subclass does not handle; such a change
            // is logged and dropped without a signal.
            if(sample == null){
                LOG.error("INTERNAL ERROR: {} received an unexpected CacheChange data type: {}",this.getClass(),dta.getClass());
                return;
            }
            ByteKeyHash key = this.getKeyEncoder().encode(sample);
            // The change records the encoded key as its instance handle.
            data.setInstanceHandle(key);
            InstanceCache i = map.get(key);
            // Every kind other than `NOT_ALIVE_DISPOSED_UNREGISTERED` is treated as live data for
            // the instance.
            if((data.getKind() != ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED)){
                if(i == null){
                    // A history slot is reserved before the new instance is created and mapped.
                    this.history.reserveInstance();
                    i = createInstance2(key);
                    map.put(key,i);
                    if(key != null){
                        key.setHistory(i);
                    }
                }
                
                i.instanceState = InstanceState.ALIVE;
                // `filterData` is refreshed from the sample on every change, including repeats for
                // a known instance.
                i.filterData = getKeyValues(sample);
                Queue samples = i.getQueue();
                if(samples != null){
                    SampleRecord rec = new SampleRecord(null, data, sample);
                    this.history.addSample(rec, samples);
                   
                }
            } else { // mark instance as disposed
                // A dispose for an unknown instance changes nothing, though the signal below still
                // fires.
                if(i != null){
                    i.instanceState = InstanceState.NOT_ALIVE_DISPOSED;
                    i.filterData = getKeyValues(sample);
                    // Dropping the key mapping means `keyFor` issues a fresh key if the same
                    // entity is seen again.
                    removeInstance(dta);
                    Queue queue = i.getQueue();
                    // With no samples queued, the dispose change itself is kept as an invalid
                    // sample with no sample data.
                    if(queue != null && queue.size() == 0){
                        i.invalidSample = new SampleRecord(null,data,null);
                    }
                }
            }
            this.signalDataAvailable();
        }finally{
           lock.unlock();
        }
    }
    
    protected abstract TYPE toSample(Data dta);
    protected abstract Object[] getKeyValues(TYPE sample);
    protected abstract void removeInstance(Data dta);
    
    @Override
    public void unregister_writer(DDSIInstanceHandle handle, boolean cleanup) {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    /**
     * Returns the key already issued for this entity, or takes the counter's current triple.
     * Before the counter wraps, every triple is unused, so no scan is needed. After it wraps, the
     * scan restarts each time the current triple matches an issued key and the counter advances;
     * it ends on a triple no entry holds. Example: with {5,0,0} issued and the counter at {5,0,0},
     * the counter moves to {6,0,0} and the scan starts over.
     */
    protected final BuiltinTopicKey keyFor(Object key) {
        synchronized (this.keyMap) {
            BuiltinTopicKey ret = this.keyMap.get(key);
            if (ret == null) {

                if (this.keyWrapped) {
                    Iterator<Map.Entry<Object, BuiltinTopicKey>> iterator = this.keyMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        BuiltinTopicKey candidate = iterator.next().getValue();
                        if (this.keyPart0 == candidate.getValue()[0] &&
                            this.keyPart1 == candidate.getValue()[1] &&
                            this.keyPart2 == candidate.getValue()[2]) {

                            // Match! Generate new id
                            this.nextKeyPart();

                            // Reset iterator and start again
                            iterator = this.keyMap.entrySet().iterator();
                        }
                    }
                }
                ret = new TopicKey(new int[] {this.keyPart0, this.keyPart1, this.keyPart2});
                this.keyMap.put(key, ret);
                // Advancing after issuing leaves the counter on the next candidate for the
                // following call.
                this.nextKeyPart();
            }

            return ret;
        }
    }
    
    /**
     * Increments with ripple carry: a part carries only when it wraps to zero. Example: `keyPart0`
     * at -1 becomes 0 and `keyPart1` goes up by one. At 2147483647 it becomes -2147483648, which
     * is not zero, so nothing carries.
     */
    private void nextKeyPart() {
        this.keyPart0++;
        if (this.keyPart0 == 0) {
            this.keyPart1++;
            if (this.keyPart1 == 0) {
                this.keyPart2++;
                if (this.keyPart2 == 0) {
                    // Cycled around completely. From now on start verifying
                    // uniqueness
                    this.keyWrapped = true;
                }
            }
        }
    }
}
