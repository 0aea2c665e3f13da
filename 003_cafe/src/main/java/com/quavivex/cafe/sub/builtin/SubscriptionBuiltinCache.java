/*
 * Turns discovered reader data into CMDataReaderData samples for the generic builtin cache.
 * toSample accepts ValidSample data and takes history, resource limits, reader data lifecycle,
 * partition, duration and named policies from its QoS parameters. It fills any that are absent
 * with default policy objects, then builds a SubscriptionData from a sequential builtin key, the
 * parent entity id and the name. removeInstance drops the GUID from the participant's CMDataReader
 * key map once the instance is disposed.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.CMDataReaderData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredData2;
import com.quavivex.cafe.ddsi.entities.data.SubscriptionData;
import com.quavivex.cafe.ddsi.entities.data.ValidSample;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.policy.DurationFlagPolicyImpl;
import com.quavivex.cafe.ddsi.policy.HistoryPolicy;
import com.quavivex.cafe.ddsi.policy.KeyListPolicyImpl;
import com.quavivex.cafe.ddsi.policy.NamedEnabledPolicy;
import com.quavivex.cafe.ddsi.policy.ReaderDataLifecyclePolicy;
import com.quavivex.cafe.ddsi.policy.ResourceLimitsPolicy;
import com.quavivex.cafe.ddsi.core.policy.DurationPolicy;
import com.quavivex.cafe.ddsi.core.policy.NamedPolicy;
import com.quavivex.cafe.ddsi.core.policy.PartitionPolicy;
import com.quavivex.cafe.domain.DomainParticipant2;
import com.quavivex.cafe.topic.builtin.TopicBuiltinKeyEncoder;
import com.quavivex.cafe.utils.CafeLogs;

import java.util.Iterator;

import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.ReaderDataLifecycle;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

public final class SubscriptionBuiltinCache extends BuiltinCache {

   private static final Logger LOG = CafeLogs.LOG;

   public SubscriptionBuiltinCache(BuiltinDataReader dr, int depth) {
      super(dr, new TopicBuiltinKeyEncoder(), depth);
      // Takes instanceKeys from the participant's CM key map registered as CMDataReader. It must
      // be assigned before any change arrives, because lookupKey and removeInstance synchronize on
      // it.
      DomainParticipant2 dp2 = (DomainParticipant2)dr.getParent().getParent();
      instanceKeys = dp2.getCmKeyMap("CMDataReader");
   }

   /**
    * Wraps the sample's key as the only cached key field.
    */
   private static Object[] extractKey(CMDataReaderData sdd)
   {
      Object[] result = new Object[1];
      result[0] = sdd.getKey();
      return result;
   }

   private CMDataReaderData toSubscriptionData(Data data)
   {
      // Data that is not a ValidSample yields null, which add_change logs as an internal error and
      // drops.
      if (data instanceof ValidSample) {
         ValidSample epd = (ValidSample)data;

         // Each policy stays null until its pid appears, so the defaults below apply only to the
         // ones missing from QoS.
         History history = null;
         ResourceLimits resourceLimits = null;
         ReaderDataLifecycle readerDataLifecycle = null;
         PartitionPolicy partitionPolicy = null;
         DurationPolicy durationPolicy = null;
         NamedPolicy namedPolicy = null;
         if (epd.QoS != null) {
            Iterator<PidValue> i = epd.QoS.valueCollection().iterator();
            while (i.hasNext()) {
               PidValue pv = i.next();
               final int p = pv.getPid();
               // The listed pids are accepted but not used for this sample. Each of the six mapped
               // pids has its value cast to the policy type it fills.
               switch (p) {
               case 4:
               case 26:
               case 27:
               case 29:
               case 31:
               case 33:
               case 35:
               case 37:
               case 39:
               case 41:
               case 44:
               case 45:
               case 46:
               case 32780:
                  // known parameters that are not mapped here
                  break;
               case 64:
                  history = (History)pv.getValue();
                  break;
               case 65:
                  resourceLimits = (ResourceLimits)pv.getValue();
                  break;
               case 32770:
                  readerDataLifecycle = (ReaderDataLifecycle)pv.getValue();
                  break;
               case 32783:
                  partitionPolicy = (PartitionPolicy)pv.getValue();
                  break;
               case 32784:
                  durationPolicy = (DurationPolicy)pv.getValue();
                  break;
               case 32785:
                  namedPolicy = (NamedPolicy)pv.getValue();
                  break;
               default:
                  LOG.debug(String.format(
                        "Unrecognized QosPolicy parameter %04x for CMReader data, skipping it !", p));
                  break;
               }
            }
         }
         // Defaults keep every policy passed to SubscriptionData non-null, even when QoS is null
         // or partial.
         if (history == null) {
            history = new HistoryPolicy();
         }
         if (resourceLimits == null) {
            resourceLimits = new ResourceLimitsPolicy();
         }
         if (readerDataLifecycle == null) {
            readerDataLifecycle = new ReaderDataLifecyclePolicy();
         }
         if (partitionPolicy == null) {
            partitionPolicy = new KeyListPolicyImpl();
         }
         if (durationPolicy == null) {
            durationPolicy = new DurationFlagPolicyImpl();
         }
         if (namedPolicy == null) {
            namedPolicy = new NamedEnabledPolicy();
         }
         Guid guid;
         // The remote GUID is preferred, and the key hash serves only when it is absent.
         if (epd.remoteGuid != null) {
            guid = epd.remoteGuid;
         } else {
            guid = epd.keyHash;
         }
         BuiltinTopicKey builtinTopicKey = lookupKey(guid);
         // -1 stands for a missing parent GUID; otherwise only the parent's entity id is kept.
         int parentId = -1;
         if (epd.parentGuid != null) {
            parentId = epd.parentGuid.getEntityId();
         }
         String name = epd.name;
         // Ensures SubscriptionData never receives a null name.
         if (name == null) {
            name = "";
         }

         return new SubscriptionData(
               builtinTopicKey,
               parentId,name,
               history,
               resourceLimits,
               readerDataLifecycle,
               partitionPolicy,
               durationPolicy,
               namedPolicy
               );
      }
      return null;
   }

   @Override
   protected final void removeInstance(Data nr)
   {
      // Only remoteGuid is removed, so the next lookupKey for that reader assigns a new sequential
      // key. This takes the same map monitor as lookupKey.
      DiscoveredData2 pn = (DiscoveredData2)nr;
      synchronized (instanceKeys) {
         instanceKeys.remove(pn.remoteGuid);
      }
   }

   @Override
   protected final Object toSample(Data data)
   {
      return toSubscriptionData(data);
   }

   @Override
   protected final Object[] keyFields(Object sample)
   {
      // The cast matches the type toSample produces for every non-null sample.
      return extractKey((CMDataReaderData)sample);
   }
}
