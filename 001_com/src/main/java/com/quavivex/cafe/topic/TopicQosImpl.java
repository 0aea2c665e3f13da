/*
 * Topic QoS stored as a HashMap whose keys are policy interface classes and whose values are the
 * policies. The public constructor fills fifteen keys with defaults, leaving three of them mapped
 * to null. Each typed getter is a lookup by its interface class. withPolicy and withPolicies copy
 * the current map into a new instance through the private constructor and then store the given
 * policies, so the receiving object is never changed. The key of a new policy comes from its
 * getPolicyClass rather than from its runtime class.
 */
package com.quavivex.cafe.topic;

import com.quavivex.cafe.ddsi.policy.BaseQosPolicy;
import com.quavivex.cafe.ddsi.policy.DefaultPolicies;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import java.util.HashMap;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.DataRepresentation;
import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.DurabilityService;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Lifespan;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.QosPolicy.ForTopic;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.TopicData;
import org.omg.dds.core.policy.TransportPriority;
import org.omg.dds.core.policy.TypeConsistencyEnforcement;
import org.omg.dds.topic.TopicQos;

public final class TopicQosImpl extends HashMap<Class<? extends ForTopic>, ForTopic>
      implements TopicQos
{
   private static final long serialVersionUID = -5335108201132068142L;

   /**
    * Resolved once when the class loads, from the participant factory's environment, and shared by
    * every instance.
    */
   private static final PolicyFactory policyFactory =
         PolicyFactory.getPolicyFactory(
               DomainParticipantFactoryImpl.getServiceEnvironment()
         );

   /**
    * The default constructor for TopicQosImpl is used to set the default values
    * for the QosPolicies.
    */
   public TopicQosImpl(){
      // HashMap accepts null values, so the key is present but getTopicData returns null until a
      // policy is set.
      this.put(TopicData.class, null);
      this.put(Durability.class, DefaultPolicies.durability);
      this.put(DurabilityService.class, DefaultPolicies.durabilityService);
      this.put(Deadline.class, DefaultPolicies.deadline);
      this.put(LatencyBudget.class, DefaultPolicies.latencyBudget);
      this.put(Liveliness.class, DefaultPolicies.liveliness);
      this.put(Reliability.class, DefaultPolicies.reliability);
      this.put(DestinationOrder.class, DefaultPolicies.destinationOrder);
      this.put(History.class, DefaultPolicies.history);
      this.put(ResourceLimits.class, DefaultPolicies.resourceLimits);
      this.put(TransportPriority.class, DefaultPolicies.transportPriority);
      this.put(Lifespan.class, DefaultPolicies.lifespan);
      this.put(Ownership.class, DefaultPolicies.ownership);
      this.put(DataRepresentation.class, null);
      this.put(TypeConsistencyEnforcement.class, null);
   }
   
   /**
    * Copies through the fifteen getters rather than the map entries, so only those keys reach the
    * copy; any other key in the source is dropped.
    */
   private TopicQosImpl(TopicQos qos){
      this.put(TopicData.class, qos.getTopicData());
      this.put(Durability.class, qos.getDurability());
      this.put(DurabilityService.class, qos.getDurabilityService());
      this.put(Deadline.class, qos.getDeadline());
      this.put(LatencyBudget.class, qos.getLatencyBudget());
      this.put(Liveliness.class, qos.getLiveliness());
      this.put(Reliability.class, qos.getReliability());
      this.put(DestinationOrder.class, qos.getDestinationOrder());
      this.put(History.class, qos.getHistory());
      this.put(ResourceLimits.class, qos.getResourceLimits());
      this.put(TransportPriority.class, qos.getTransportPriority());
      this.put(Lifespan.class, qos.getLifespan());
      this.put(Ownership.class, qos.getOwnership());
      this.put(DataRepresentation.class, qos.getRepresentation());
      this.put(TypeConsistencyEnforcement.class, qos.getTypeConsistency());
   }

   @SuppressWarnings("unchecked")
   private final <POLICY extends ForTopic> POLICY getPolicy(Class<POLICY> policyClass) {
      // Unchecked cast, relying on each value being stored under its own policy class; a mismatch
      // would surface as ClassCastException where the caller uses the result.
      return (POLICY)super.get(policyClass);
   }

   @Override
   public final PolicyFactory getPolicyFactory() {
      // Returns the same shared factory for every instance.
      return policyFactory;
   }

   @Override
   public final ServiceEnvironment getEnvironment() {
      return DomainParticipantFactoryImpl.getServiceEnvironment();
   }

   @Override
   public final TopicData getTopicData(){
      return getPolicy(TopicData.class);
   }

   @Override
   public final Durability getDurability(){
      return getPolicy(Durability.class);
   }

   @Override
   public final DurabilityService getDurabilityService(){
      return getPolicy(DurabilityService.class);
   }

   @Override
   public final Deadline getDeadline(){
      return getPolicy(Deadline.class);
   }

   @Override
   public final LatencyBudget getLatencyBudget(){
      return getPolicy(LatencyBudget.class);
   }

   @Override
   public final Liveliness getLiveliness(){
      return getPolicy(Liveliness.class);
   }

   @Override
   public final Reliability getReliability(){
      return getPolicy(Reliability.class);
   }

   @Override
   public final DestinationOrder getDestinationOrder(){
      return getPolicy(DestinationOrder.class);
   }

   @Override
   public final History getHistory(){
      return getPolicy(History.class);
   }

   @Override
   public final ResourceLimits getResourceLimits(){
      return getPolicy(ResourceLimits.class);
   }

   @Override
   public final TransportPriority getTransportPriority(){
      return getPolicy(TransportPriority.class);
   }

   @Override
   public final Lifespan getLifespan(){
      return getPolicy(Lifespan.class);
   }

   @Override
   public final Ownership getOwnership(){
      return getPolicy(Ownership.class);
   }

   @Override
   public final DataRepresentation getRepresentation(){
      return getPolicy(DataRepresentation.class);
   }

   @Override
   public final TypeConsistencyEnforcement getTypeConsistency(){
      return getPolicy(TypeConsistencyEnforcement.class);
   }

   private void putPolicy(ForTopic policy) {
      // A null policy is ignored, so withPolicy(null) returns an unchanged copy.
      if(policy != null){
         if(policy instanceof BaseQosPolicy){
            // The getters look up interface keys such as Durability.class, so the class reported
            // here must match one of them for the policy to be found later.
            Class<?> policyClass = ((BaseQosPolicy) policy).getPolicyClass();
            try {
               // asSubclass throws ClassCastException when the reported class is not a ForTopic
               // subtype, and that is rethrown as a RuntimeException.
               Class<? extends ForTopic> topicPolicyClass =
                  policyClass.asSubclass(ForTopic.class);

               put(topicPolicyClass, policy);
            } catch(ClassCastException e) {
               throw new RuntimeException(
                     "Internal Error: unable to add policy " +
                           policy.getClass().getName(), e);
            }
        } else {
           // Only policies built on BaseQosPolicy are accepted, because only they report the class
           // used as the key.
           throw new RuntimeException("The specified policy (" + policy +
                 ") is not compatible (not implemented by Vortex Cafe).");
        }
      }
   }

   @Override
   public final TopicQos withPolicy(ForTopic policy) {
      // Copy first so this instance keeps its values; callers must use the returned object.
      TopicQosImpl result = new TopicQosImpl(this);

      result.putPolicy(policy);

      return result;
   }

   @Override
   public final TopicQos withPolicies(ForTopic... policies) {
      TopicQosImpl result = new TopicQosImpl(this);

      // Applied in order, so a later policy with the same key replaces an earlier one: passing two
      // Reliability policies r1 then r2 leaves r2.
      for (ForTopic policy : policies)
         result.putPolicy(policy);

      return result;
   }
}
