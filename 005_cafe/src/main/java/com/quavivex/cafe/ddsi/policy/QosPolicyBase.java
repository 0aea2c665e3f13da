/*
 * Shared base for the wire-encoded QoS policies: each subclass supplies a policy id and an
 * interface class, and each instance records the participant factory's service environment when it
 * is constructed.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.messages.WireMessage;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.QosPolicy;

public abstract class QosPolicyBase implements WireMessage, QosPolicy
{
   private static final long serialVersionUID = -2611458067289896667L;

   private ServiceEnvironment env = DDSIParticipantFactory.getServiceEnvironment();


   public abstract int getPolicyId();

   @Override
   public ServiceEnvironment getEnvironment() {
      return env;
   }

   public abstract Class<? extends QosPolicy> getPolicyClass();
}
