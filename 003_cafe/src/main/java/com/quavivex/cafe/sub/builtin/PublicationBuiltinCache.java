/*
 * Turns discovered writer data into PublicationBuiltinTopicData samples for the generic builtin
 * cache. toSample converts EntityData by sorting its QoS parameters into publisher QoS, writer QoS
 * and topic data. It then pairs a sequential builtin key from lookupKey with a handle built from
 * the writer's GUID. keyFields exposes that builtin key, and removeInstance drops the GUID from
 * the participant's DCPSPublication key map when the writer is disposed.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredData2;
import com.quavivex.cafe.ddsi.entities.data.EntityData;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinTopicKeyImpl;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.policy.TopicDataPolicy;
import com.quavivex.cafe.domain.DomainParticipant2;
import com.quavivex.cafe.pub.DataWriterQosImpl;
import com.quavivex.cafe.pub.PublisherQosImpl;
import com.quavivex.cafe.topic.builtin.PublicationBuiltinTopicDataImpl;
import com.quavivex.cafe.topic.builtin.TopicBuiltinKeyEncoder;
import com.quavivex.cafe.utils.CafeLogs;

import java.util.Iterator;

import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.DurabilityService;
import org.omg.dds.core.policy.GroupData;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Lifespan;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.OwnershipStrength;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.Presentation;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.TopicData;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.pub.DataWriterQos;
import org.omg.dds.pub.PublisherQos;
import org.omg.dds.topic.BuiltinTopicKey;
import org.omg.dds.topic.PublicationBuiltinTopicData;
import org.slf4j.Logger;

/**
 * Builtin cache holding DCPSPublication samples built from discovered writer data.
 */
public final class PublicationBuiltinCache extends BuiltinCache {

   private static final Logger LOG = CafeLogs.LOG;

   public PublicationBuiltinCache(BuiltinDataReader dr, int depth) {
      super(dr, new TopicBuiltinKeyEncoder(), depth);
      // The reader's grandparent is cast to DomainParticipant2, and its map becomes instanceKeys.
      // That map must be set here, before any change arrives, because lookupKey and removeInstance
      // synchronize on it.
      DomainParticipant2 dp2 = (DomainParticipant2)dr.getParent().getParent();
      instanceKeys = dp2.getKeyMap("DCPSPublication");
   }

   /**
    * Wraps the sample's builtin key as the only cached key field.
    */
   private static Object[] extractKey(PublicationBuiltinTopicData pbtd)
   {
      Object[] result = new Object[1];
      result[0] = pbtd.getKey();
      return result;
   }

   private PublicationBuiltinTopicData buildPublicationData(Data data)
   {
      // Any data other than EntityData yields null, which add_change logs as an internal error and
      // drops.
      if (data instanceof EntityData) {
         EntityData epd = (EntityData)data;
         // Policies start as freshly built objects, and only parameters present in QoS override
         // them; with no QoS map the sample carries these unchanged.
         PublisherQos pq = new PublisherQosImpl();
         DataWriterQos dwq = new DataWriterQosImpl();
         TopicData td = new TopicDataPolicy();
         if (epd.QoS != null) {
            Iterator<PidValue> i = epd.QoS.valueCollection().iterator();
            while (i.hasNext()) {
               PidValue pv = i.next();
               final int p = pv.getPid();
               // Writer-level pids go into dwq and the publisher-level ones, 33, 41 and 45, into
               // pq. Each value is cast to the policy class it is stored under.
               switch (p) {
               case 6:
                  dwq.put(OwnershipStrength.class, (OwnershipStrength)pv.getValue());
                  break;
               case 26:
                  dwq.put(Reliability.class, (Reliability)pv.getValue());
                  break;
               case 27:
                  dwq.put(Liveliness.class, (Liveliness)pv.getValue());
                  break;
               case 29:
                  dwq.put(Durability.class, (Durability)pv.getValue());
                  break;
               case 30:
                  dwq.put(DurabilityService.class, (DurabilityService)pv.getValue());
                  break;
               case 31:
                  dwq.put(Ownership.class, (Ownership)pv.getValue());
                  break;
               case 33:
                  pq.put(Presentation.class, (Presentation)pv.getValue());
                  break;
               case 35:
                  dwq.put(Deadline.class, (Deadline)pv.getValue());
                  break;
               case 37:
                  dwq.put(DestinationOrder.class, (DestinationOrder)pv.getValue());
                  break;
               case 39:
                  dwq.put(LatencyBudget.class, (LatencyBudget)pv.getValue());
                  break;
               case 41:
                  pq.put(Partition.class, (Partition)pv.getValue());
                  break;
               case 43:
                  dwq.put(Lifespan.class, (Lifespan)pv.getValue());
                  break;
               case 44:
                  dwq.put(UserData.class, (UserData)pv.getValue());
                  break;
               case 45:
                  pq.put(GroupData.class, (GroupData)pv.getValue());
                  break;
               case 46:
                  // Topic data replaces the default object outright rather than being put into a
                  // QoS container.
                  td = (TopicData)pv.getValue();
                  break;
               // These pids are consumed silently, without a debug message.
               case 64:
               case 65:
               case 73:
               case 32771:
               case 32780:
                  // known parameters that are not mapped here
                  break;
               default:
                  // The pid is printed as at least four hex digits; for example, 50 appears as
                  // 0032.
                  LOG.debug(String.format(
                        "Unrecognized PublisherQos or DataWriterQos parameter %04x, skipping it !", p));
                  break;
               }
            }
         }
         Guid guid;
         // The remote GUID is preferred, and the key hash serves only when it is absent.
         if (epd.remoteGuid != null) {
            guid = epd.remoteGuid;
         } else {
            guid = epd.keyHash;
         }
         // Two identifiers come out of this. One is a sequential key that stays stable while the
         // GUID remains mapped; the other is a handle copied from the GUID's int form.
         BuiltinTopicKey builtinTopicKey = lookupKey(guid);
         BuiltinTopicKeyImpl instanceHandle = new BuiltinTopicKeyImpl(guid.toIntArray());

         return new PublicationBuiltinTopicDataImpl(
               builtinTopicKey,
               instanceHandle,
               epd.topic_name,
               epd.type_name,
               td,
               pq,
               dwq
               );
      }
      return null;
   }

   @Override
   protected final void removeInstance(Data nr)
   {
      // Only remoteGuid is removed, so the next lookupKey for that writer assigns a new sequential
      // key. This runs under the cache lock from add_change and also takes the map monitor shared
      // with lookupKey.
      DiscoveredData2 pn = (DiscoveredData2)nr;
      synchronized (instanceKeys) {
         instanceKeys.remove(pn.remoteGuid);
      }
   }

   @Override
   protected final Object toSample(Data data)
   {
      return buildPublicationData(data);
   }

   @Override
   protected final Object[] keyFields(Object sample)
   {
      // The cast matches the type toSample produces, since add_change only calls this on non-null
      // converted samples.
      return extractKey((PublicationBuiltinTopicData)sample);
   }

}
