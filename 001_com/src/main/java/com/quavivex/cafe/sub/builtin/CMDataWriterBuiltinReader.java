/*
 * Turns discovery data about remote writers into CMDataWriterData samples for a builtin topic
 * reader. The base class hands each incoming Data to toSample and keys the resulting sample
 * through getKeyValues. toWriterData reads the history, resource-limits and writer-lifecycle
 * policies out of the QoS parameter map, fills any missing one with a default, and keys the sample
 * by the remote GUID. Instance keys live in a cache that the constructor obtains from the owning
 * DomainParticipantImpl, and removeInstance deletes from that cache while holding its lock.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.CMDataWriterData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.CMDataWriterDataImpl;
import com.quavivex.cafe.ddsi.entities.data.DataCopy;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredEndpointData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.policy.HistoryPolicy;
import com.quavivex.cafe.ddsi.policy.WriterDataLifecycleImpl;
import com.quavivex.cafe.ddsi.policy.ResourceLimitsImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.builtin.BuiltinTopicKeyFactory;
import com.quavivex.cafe.utils.CafeLoggers;

import java.util.Iterator;

import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.WriterDataLifecycle;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

@SuppressWarnings("deprecation")
public final class CMDataWriterBuiltinReader extends BuiltinTopicReader {
   private final static Logger LOG = CafeLoggers.BUILTIN;
   
   /**
    * The reader's parent's parent must be a DomainParticipantImpl, or the cast throws
    * ClassCastException. The cache named "CMDataWriter" replaces whatever the super constructor
    * left in instanceKeys.
    */
   public CMDataWriterBuiltinReader(BuiltinDataReader dataReader, int transportHandle) {
      super(dataReader, new BuiltinTopicKeyFactory(), transportHandle);
      instanceKeys = ((DomainParticipantImpl)dataReader.getParent().getParent()).acquirePublicationCache("CMDataWriter");
   }

   private static Object[] keyOf(final CMDataWriterData data) {
      return new Object[] { data.getKey() };
   }
   
   /**
    * The sample is the CMDataWriterData built by toWriterData, so its single getKey() value is the
    * whole instance key.
    */
   @Override
   protected final Object[] getKeyValues(final Object sample) {
      final CMDataWriterData data = (CMDataWriterData)sample;
      return new Object[] { data.getKey() };
   }
   
   /**
    * Returns null for any Data that is not a DataCopy, and toSample passes that null on unchanged.
    */
   private CMDataWriterData toWriterData(Data data) {
      if (data instanceof DataCopy) {
         final DataCopy discoveredPublicationData = (DataCopy) data;
         
         @SuppressWarnings("rawtypes")
         TypedParameter param;
         History history = null;
         ResourceLimits limits = null;
         WriterDataLifecycle lcycle = null;
         BuiltinTopicKey key;
         // Stays -1 when no parent GUID is present; otherwise it becomes the parent's entity id.
         int alias = -1;
         String label;
         // fall back to the key hash when no remote GUID is given
         GUID_t remote = (discoveredPublicationData.remoteGuid==null)?
                           (discoveredPublicationData.keyHash):(discoveredPublicationData.remoteGuid);

         // When QoS is null the loop is skipped and all three policies come from the defaults
         // below.
         if (discoveredPublicationData.QoS != null) {
            Iterator<?> it = discoveredPublicationData.QoS.valueCollection().iterator();
            while (it.hasNext()) {
               param = (TypedParameter) it.next();
               // Each matching case assigns its variable, so a later parameter with the same pid
               // overwrites an earlier one. The pids in the long group are accepted silently,
               // while any other pid is only logged and skipped, so unknown parameters never abort
               // the conversion.
               switch (param.getPid()) {
               case 64:
                  history = (History) param.getValue();
                  break;
               case 65:
                  limits = (ResourceLimits) param.getValue();
                  break;
               case 32771:
                  lcycle = (WriterDataLifecycle) param.getValue();
                  break;
               case 6:
               case 26:
               case 27:
               case 29:
               case 30:
               case 31:
               case 33:
               case 35:
               case 37:
               case 39:
               case 41:
               case 43:
               case 44:
               case 45:
               case 46:
               case 73:
               case 32780:
                  // known, but not used here
                  break;
               default:
                  // %04x prints the pid as hexadecimal padded to at least four digits.
                  LOG.debug(String.format("Unrecognized QosPolicy parameter %04x for CMWriter data, skipping it !", param.getPid()));
               }
            }
         }
         
         // These defaults guarantee that the constructor below never receives a null policy.
         if (history == null) history = new HistoryPolicy();
         if (limits == null) limits = new ResourceLimitsImpl();
         if (lcycle == null) lcycle = new WriterDataLifecycleImpl();
         
         // Because remote falls back to keyHash, a sample without a remoteGuid is keyed by its key
         // hash.
         key = getOrCreateKey(remote);
         if (discoveredPublicationData.parentGuid != null) {
            alias = discoveredPublicationData.parentGuid.getEntityId();
         }
         
         // A null name becomes the empty string, so the sample's label is never null.
         if ((label = discoveredPublicationData.name) == null) {
            label = "";
         }
         
         return new CMDataWriterDataImpl(key, alias, label, history, limits, lcycle);
      }
      return null;
   }

   @Override
   protected final void removeInstance(Data data) {
      // Throws ClassCastException for data that is not a DiscoveredEndpointData; the entry is
      // removed by its remoteGuid.
      final DiscoveredEndpointData d = (DiscoveredEndpointData)data;
      synchronized(instanceKeys) {
         instanceKeys.remove(d.remoteGuid);
      }
   }

   @Override
   protected final Object toSample(Data data) {
      return toWriterData(data);
   }
}
