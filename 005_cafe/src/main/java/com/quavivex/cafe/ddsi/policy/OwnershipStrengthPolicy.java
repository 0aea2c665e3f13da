/*
 * Holds a single int ownership strength, 0 by default, sent on the wire as one 4-byte int under
 * policy id 6.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.OwnershipStrength;
import org.omg.dds.core.policy.QosPolicy;

public class OwnershipStrengthPolicy extends QosPolicyBase implements OwnershipStrength
{
   private static final long serialVersionUID = -8965646129921421861L;
   
   private int value;
   
   public OwnershipStrengthPolicy()
   {
       this.value = 0;
   }
   
   @Override
   public int getValue()
   {
      return this.value;
   }

   /**
    * Builds a new instance so the receiver keeps its value.
    */
   @Override
   public OwnershipStrength withValue(int value)
   {
      OwnershipStrengthPolicy copy = new OwnershipStrengthPolicy();
      copy.value = value;
      return copy;
   }

   @Override
   public final int getPolicyId()
   {
      return 6;
   }

   /**
    * Consumes exactly 4 bytes, matching writeTo.
    */
   @Override
   public final void readFrom(ChannelBuffer buffer)
   {
      this.value = buffer.readInt();
   }

   @Override
   public final void writeTo(ChannelBuffer buffer)
   {
      buffer.writeInt(this.getValue());
   }
   
   @Override
   public final Class<? extends QosPolicy> getPolicyClass()
   {
      return OwnershipStrength.class;
   }
}
