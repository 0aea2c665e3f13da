/*
 * Turns discovery changes into builtin-topic samples kept per instance, with subclasses supplying
 * the data conversion, the cached key fields and key-map cleanup. add_change runs under the
 * inherited lock. It converts the change, hashes the sample into an instance key, creates or
 * updates the InstanceCache, and then either dispatches an alive sample to the instance queue or
 * marks the instance disposed. lookupKey hands out sequential three-part BuiltinTopicKey values
 * per object and is guarded by the instanceKeys monitor, which each subclass constructor must
 * assign before any lookup.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinTopicKeyImpl;
import com.quavivex.cafe.dcps.keys.DcpsKeyHash;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.sub.SampleCache;
import com.quavivex.cafe.sub.SampleData;
import com.quavivex.cafe.utils.CafeLogs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;

import org.omg.dds.sub.InstanceState;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

public abstract class BuiltinCache<TYPE> extends SampleCache<TYPE> {

   private static final Logger LOG = CafeLogs.LOG;

   /**
    * Maps a discovered entity's GUID to its builtin key. It stays null here until a subclass
    * constructor fetches it from the domain participant; lookupKey and the subclass removeInstance
    * both synchronize on it.
    */
   protected HashMap<Object, BuiltinTopicKey> instanceKeys;

   /**
    * Next key to hand out, lowest part first; for example, after three lookups of new objects it
    * reads 1, 0, 0 in the first three lookups and then 3, 0, 0.
    */
   private int keySeq0 = 0, keySeq1 = 0, keySeq2 = 0;
   /**
    * Set once all three parts have wrapped; from then on lookupKey must skip sequences still held
    * in instanceKeys.
    */
   private boolean keySpaceWrapped = false;

   public BuiltinCache(BuiltinDataReader<TYPE> dr, KeyEncoder<TYPE> kf, int depth) {
      super(dr, null, kf, depth);
   }

   @Override
   public void add_change(CacheChange update)
   {
      Lock l = lock;
      l.lock();
      try {
         ChangeKind_t changeKind = update.getKind();
         Data crud = update.getData_value();
         TYPE sample = toSample(crud);
         // A null sample means the subclass could not convert this data type, so the change is
         // logged and dropped without signalling readers.
         if (sample == null) {
            LOG.error("INTERNAL ERROR: {} received an unexpected CacheChange data type: {}",
                  getClass(), crud.getClass());
            return;
         }
         DcpsKeyHash key = getKeyFactory().hash(sample);
         InstanceCache ic = map.get(key);
         // The handle is stamped on the change before branching, so a disposal for an unknown
         // instance carries it too.
         update.setInstanceHandle(key);
         if (changeKind != ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED)
         {
            if (ic == null) {
               /* We're gonna need an InstanceCache for this guy */
               dispatcher.onNewInstance();
               ic = newInstance(key);
               map.put(key, ic);

               // A null hash still becomes a map key, but its instance gets no history link.
               if (key != null) {
                  key.setHistory(ic);
               }

            }
            // Alive data revives a previously disposed instance and refreshes its cached key
            // fields.
            ic.instanceState = InstanceState.ALIVE;
            ic.cachedData = keyFields(sample);
            /* If we have no Queue then no-one's interested in this guy, so no point */
            Queue<SampleData<TYPE>> targetQueue = ic.getQueue();
            if (targetQueue != null) {
               SampleData<TYPE> edd = new SampleData<TYPE>(null, update, sample);
               dispatcher.dispatch(edd, targetQueue);
            }
         }
         /* Disposed and unregistered: mark the instance disposed and drop its key mapping */
         else if (ic != null){
            // Only instances already in the map reach this point; a disposal for an unknown key
            // changes nothing but still signals below. The InstanceCache stays in the map, and
            // only the subclass key mapping is dropped, so a later lookup for the same entity gets
            // a fresh builtin key.
            ic.instanceState = InstanceState.NOT_ALIVE_DISPOSED;
            ic.cachedData = keyFields(sample);
            removeInstance(crud);

            Queue<SampleData<TYPE>> targetQueue = ic.getQueue();
            if (targetQueue != null && targetQueue.size() == 0) {
               /* Nothing left queued on this instance, so keep the disposal as its terminal sample */
               ic.terminalSample = new SampleData<TYPE>(null, update, null);
            }
         }
         // Reached by every change that converted, whether alive or disposed.
         signalDataAvailable();
      } finally { l.unlock(); }
   }

   /**
    * Returns the fields cached on the instance; both subclasses here return a one-element array
    * holding the builtin key.
    */
   protected abstract Object[] keyFields(TYPE sample);

   /**
    * Returns null for unsupported data, which add_change treats as an internal error.
    */
   protected abstract TYPE toSample(Data data);

   /**
    * Called under the cache lock when an instance is disposed; implementations drop its entry from
    * instanceKeys.
    */
   protected abstract void removeInstance(Data nr);

   @Override
   public void unregister_writer(DDSIInstanceHandle wrHandle, boolean disposed)
   {
      throw new UnsupportedOperationException("Not implemented");
   }

   /**
    * Returns the stored key for o, or assigns the current counter value and advances it. Before
    * the wrap, counter values are unique by construction, so no search is needed. After it, the
    * scan restarts from the first entry each time the candidate collides, so the chosen sequence
    * matches no stored key.
    */
   protected final BuiltinTopicKey lookupKey(Object o)
   {
      synchronized (instanceKeys) {
         BuiltinTopicKey result = instanceKeys.get(o);
         if (result == null) {
            if (keySpaceWrapped) {
               Iterator<Map.Entry<Object, BuiltinTopicKey>> ki = instanceKeys.entrySet().iterator();
               while (ki.hasNext()) {
                  BuiltinTopicKey k = ki.next().getValue();
                  int[] rbK = k.getValue();
                  if (keySeq0 == rbK[0] &&
                      keySeq1 == rbK[1] &&
                      keySeq2 == rbK[2]) {
                     advanceKeySeq();
                     ki = instanceKeys.entrySet().iterator();
                  }
               }
            }
            int[] seq;
            seq = new int[]{keySeq0, keySeq1, keySeq2};
            result = new BuiltinTopicKeyImpl(seq);
            instanceKeys.put(o, result);
            advanceKeySeq();
         }
         return result;
      }
   }

   /**
    * Only a part at -1 rolls to 0 and carries into the next one. So 2147483647, 4, 0 becomes
    * -2147483648, 4, 0, while -1, 4, 0 becomes 0, 5, 0.
    */
   private void advanceKeySeq()
   {
      /* Three-part counter with carry; once all parts overflow the key
       * space has wrapped and new keys must be checked for reuse.
       */
      if ( ++keySeq0 == 0 &&
           ++keySeq1 == 0 &&
           ++keySeq2 == 0 ) {
         keySpaceWrapped = true;
      }
   }
}
