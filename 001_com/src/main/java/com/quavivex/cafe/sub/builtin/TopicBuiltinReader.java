/*
 * Turns discovered topic announcements into TopicBuiltinTopicData samples for a builtin topic
 * reader. The base class calls toSample for each incoming Data and getKeyValues on the resulting
 * sample. toTopicData copies each recognised QoS parameter into one TopicQos keyed by policy class
 * and keys the sample by topic name rather than by a GUID. Instance keys live in a "DCPSTopic"
 * cache obtained from the owning DomainParticipantImpl, and removeInstance deletes from it by the
 * same topic name while holding the cache's lock.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredTopic;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.TopicQosImpl;
import com.quavivex.cafe.topic.builtin.BuiltinTopicKeyFactory;
import com.quavivex.cafe.topic.builtin.TopicBuiltinTopicDataImpl;
import com.quavivex.cafe.utils.CafeLoggers;

import java.util.Iterator;

import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.DurabilityService;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Lifespan;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.TopicData;
import org.omg.dds.core.policy.TransportPriority;
import org.omg.dds.topic.BuiltinTopicKey;
import org.omg.dds.topic.TopicBuiltinTopicData;
import org.omg.dds.topic.TopicQos;
import org.slf4j.Logger;

@SuppressWarnings("deprecation")
public final class TopicBuiltinReader extends BuiltinTopicReader {
   private final static Logger LOG = CafeLoggers.BUILTIN;
   
   /**
    * The reader's parent's parent must be a DomainParticipantImpl, or the cast fails. The cache
    * replaces whatever the super constructor left in instanceKeys.
    */
   public TopicBuiltinReader(BuiltinDataReader dataReader, int transportHandle) {
      super(dataReader, new BuiltinTopicKeyFactory(), transportHandle);
      instanceKeys = ((DomainParticipantImpl)dataReader.getParent().getParent()).acquireTopicCache("DCPSTopic");
   }

   private static Object[] keyOf(final TopicBuiltinTopicData data) {
      return new Object[] { data.getKey() };
   }
   
   /**
    * The sample is the TopicBuiltinTopicData built by toTopicData, so its getKey() is the whole
    * instance key.
    */
   @Override
   protected final Object[] getKeyValues(final Object sample) {
      final TopicBuiltinTopicData data = (TopicBuiltinTopicData)sample;
      return new Object[] { data.getKey() };
   }
   
   /**
    * Returns null for any Data that is not a DiscoveredTopic.
    */
   private TopicBuiltinTopicData toTopicData(Data data) {
      if (data instanceof DiscoveredTopic) {
         final DiscoveredTopic discoveredTopicData = (DiscoveredTopic) data;
         
         TypedParameter<?> param;
         // A fresh TopicQosImpl per call means policies missing from the QoS map keep their
         // defaults.
         TopicQos qos = new TopicQosImpl();
         BuiltinTopicKey key;

         if (discoveredTopicData.QoS != null) {
            Iterator<?> it = discoveredTopicData.QoS.valueCollection().iterator();
            while (it.hasNext()) {
               param = (TypedParameter<?>) it.next();
               // Every recognised pid is stored in the same qos map under its policy class, so a
               // repeated policy keeps the last value seen. There is no silent "known but unused"
               // group here: any other pid is logged at debug level and skipped.
               switch (param.getPid()) {
               case 35:
                  qos.put(Deadline.class, (Deadline) param.getValue());
                  break;
               case 37:
                  qos.put(DestinationOrder.class, (DestinationOrder) param.getValue());
                  break;
               case 29:
                  qos.put(Durability.class, (Durability) param.getValue());
                  break;
               case 30:
                  qos.put(DurabilityService.class, (DurabilityService) param.getValue());
                  break;
               case 64:
                  qos.put(History.class, (History) param.getValue());
                  break;
               case 39:
                  qos.put(LatencyBudget.class, (LatencyBudget) param.getValue());
                   break;
               case 43:
                  qos.put(Lifespan.class, (Lifespan) param.getValue());
                  break;
               case 27:
                  qos.put(Liveliness.class, (Liveliness) param.getValue());
                  break;
               case 31:
                  qos.put(Ownership.class, (Ownership) param.getValue());
                  break;
               case 65:
                  qos.put(ResourceLimits.class, (ResourceLimits) param.getValue());
                  break;
               case 26:
                  qos.put(Reliability.class, (Reliability) param.getValue());
                  break;
               case 46:
                  qos.put(TopicData.class, (TopicData) param.getValue());
                  break;
               case 73:
                  qos.put(TransportPriority.class, (TransportPriority) param.getValue());
                  break;
               default:
                  LOG.debug(String.format("Unrecognized TopicQos parameter %04x, skipping it !", param.getPid())); 
               }
            }
         }
         
         // The key comes from topic_name, which is also what removeInstance uses to delete the
         // cache entry, so announcements with the same name share one key.
         key = getOrCreateKey(discoveredTopicData.topic_name);
         
         return new TopicBuiltinTopicDataImpl(
                 key,
                 discoveredTopicData.topic_name,
                 discoveredTopicData.type_name,
                 qos);
      }
      return null;
   }

   @Override
   protected final void removeInstance(Data data) {
      // The lock is taken before the cast, so a ClassCastException for data that is not a
      // DiscoveredTopic is thrown from inside the synchronized block and releases the lock.
      synchronized(instanceKeys) {
         final DiscoveredTopic d = (DiscoveredTopic)data;
         instanceKeys.remove(d.topic_name);
      }
   }

   @Override
   protected final Object toSample(Data data) {
      return toTopicData(data);
   }
}
