/*
 * Turns discovery data about remote readers into SubscriptionBuiltinTopicData samples for a
 * builtin topic reader. The base class calls toSample for each incoming Data and getKeyValues on
 * the resulting sample. toSubscriptionData sorts each QoS parameter into subscriber-level,
 * reader-level or topic-data policy, keys the sample by the remote GUID, and ties it to its
 * participant through the GUID prefix. Instance keys live in a cache obtained from the owning
 * DomainParticipantImpl, and removeInstance deletes from that cache while holding its lock.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.ValidData;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredEndpointData;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinParticipantKey;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.policy.TopicDataPolicy;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.sub.DataReaderQosImpl;
import com.quavivex.cafe.sub.SubscriberPolicies;
import com.quavivex.cafe.topic.builtin.BuiltinTopicKeyFactory;
import com.quavivex.cafe.topic.builtin.SubscriptionBuiltinTopicDataImpl;
import com.quavivex.cafe.utils.CafeLoggers;

import java.util.Iterator;

import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.GroupData;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.Presentation;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.TimeBasedFilter;
import org.omg.dds.core.policy.TopicData;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.sub.DataReaderQos;
import org.omg.dds.sub.SubscriberQos;
import org.omg.dds.topic.BuiltinTopicKey;
import org.omg.dds.topic.SubscriptionBuiltinTopicData;
import org.slf4j.Logger;

@SuppressWarnings("deprecation")
public final class SubscriptionBuiltinReader extends BuiltinTopicReader {
   private final static Logger LOG = CafeLoggers.BUILTIN;
   
   /**
    * The reader's parent's parent must be a DomainParticipantImpl, or the cast fails. The cache
    * named "DCPSSubscription" replaces whatever the super constructor left in instanceKeys.
    */
   public SubscriptionBuiltinReader(BuiltinDataReader dataReader, int transportHandle) {
      super(dataReader, new BuiltinTopicKeyFactory(), transportHandle);
      instanceKeys = ((DomainParticipantImpl)dataReader.getParent().getParent()).acquireSubscriptionCache("DCPSSubscription");
   }

   private static Object[] keyOf(final SubscriptionBuiltinTopicData data) {
      return new Object[] { data.getKey() };
   }
   
   /**
    * The sample is the SubscriptionBuiltinTopicData built by toSubscriptionData, so its getKey()
    * is the whole instance key.
    */
   @Override
   protected final Object[] getKeyValues(final Object sample) {
      final SubscriptionBuiltinTopicData data = (SubscriptionBuiltinTopicData)sample;
      return new Object[] { data.getKey() };
   }
   
   /**
    * Returns null for any Data that is not a ValidData.
    */
   private SubscriptionBuiltinTopicData toSubscriptionData(Data data) {
      if (data instanceof ValidData) {
         final ValidData discoveredSubscriptionData = (ValidData) data;
         
         @SuppressWarnings("rawtypes")
         TypedParameter param;
         // Each call starts from fresh default policy objects, so a policy absent from the QoS map
         // keeps its default value.
         SubscriberQos subscriberQos = new SubscriberPolicies();
         DataReaderQos dataReaderQos = new DataReaderQosImpl();
         TopicData topicQos = new TopicDataPolicy();
         BuiltinTopicKey key;
         BuiltinParticipantKey partKey;
         // fall back to the key hash when no remote GUID is given
         GUID_t remote = (discoveredSubscriptionData.remoteGuid==null)?
                           (discoveredSubscriptionData.keyHash):(discoveredSubscriptionData.remoteGuid);

         if (discoveredSubscriptionData.QoS != null) {
            Iterator<?> it = discoveredSubscriptionData.QoS.valueCollection().iterator();
            while (it.hasNext()) {
               param = (TypedParameter) it.next();
               // Partition, presentation and group data go into subscriberQos; topic data replaces
               // topicQos; every other recognised pid goes into dataReaderQos. A later parameter
               // of the same policy class overwrites an earlier one through put.
               switch (param.getPid()) {
               case 35:
                  dataReaderQos.put(Deadline.class, (Deadline) param.getValue());
                  break;
               case 37:
                  dataReaderQos.put(DestinationOrder.class, (DestinationOrder) param.getValue());
                  break;
                case 29:
                  dataReaderQos.put(Durability.class, (Durability) param.getValue());
                  break;
               case 45:
                  subscriberQos.put(GroupData.class, (GroupData) param.getValue());
                  break;
               case 39:
                  dataReaderQos.put(LatencyBudget.class, (LatencyBudget) param.getValue());
                   break;
               case 27:
                  dataReaderQos.put(Liveliness.class, (Liveliness) param.getValue());
                  break;
               case 31:
                  dataReaderQos.put(Ownership.class, (Ownership) param.getValue());
                  break;
               case 41:
                  subscriberQos.put(Partition.class, (Partition) param.getValue());
                  break;
               case 33:
                  subscriberQos.put(Presentation.class, (Presentation) param.getValue());
                  break;
               case 26:
                  dataReaderQos.put(Reliability.class, (Reliability) param.getValue());
                  break;
               case 4:
                  dataReaderQos.put(TimeBasedFilter.class, (TimeBasedFilter) param.getValue());
                  break;
               case 46:
                  // This replaces the default TopicDataPolicy object outright instead of storing
                  // it in a policy map.
                  topicQos = (TopicData) param.getValue();
                  break;
               case 44:
                  dataReaderQos.put(UserData.class, (UserData) param.getValue());
                  break;
                  
               // These pids are accepted and dropped without logging; any pid not listed anywhere
               // reaches the debug log below.
               case 64:
               case 65:
               case 32770:
               case 32780:
               case 32783:
               case 32784:
               case 32785:
                  // known, but not used here
                  break;
               default:
                  LOG.debug(String.format("Unrecognized SubscriberQos or DataReaderQos parameter %04x, skipping it !", param.getPid())); 
               }
            }
         }
         
         // If both remoteGuid and keyHash are null, remote is null and remote.getGuidPrefix()
         // throws NullPointerException.
         key = getOrCreateKey(remote);
         // The participant key is built from the GUID prefix alone, so every endpoint that shares
         // a prefix maps to the same participant key.
         partKey = new BuiltinParticipantKey(remote.getGuidPrefix());
         // The topic and type names are passed through as received, without null checks.
         return new SubscriptionBuiltinTopicDataImpl(
                 key, partKey,
                 discoveredSubscriptionData.topic_name,
                 discoveredSubscriptionData.type_name,
                 topicQos, subscriberQos, dataReaderQos);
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
      return toSubscriptionData(data);
   }
}
