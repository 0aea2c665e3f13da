/*
 * Implements the OwnershipStrength QoS policy as an immutable integer that starts at 0. withValue
 * returns a new instance carrying the new value. read and write move the value as a single int
 * under parameter id 6.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.OwnershipStrength;
import org.omg.dds.core.policy.QosPolicy;

/**
 * Immutable OwnershipStrength QoS policy holding a single integer strength.
 */
public class OwnershipStrengthImpl extends BaseQosPolicy implements OwnershipStrength {

  /* ******************* Class Attributes ******************** */
  private static final long serialVersionUID = -8965646129921421861L;
  private int value = 0;
    
  /* ******************* Constructor ******************** */
  public OwnershipStrengthImpl() {
  }    

  /* ******************* Getters ******************** */
   @Override
   public int getValue() {
	   return value;
   }
    
  /* ******************* JAVA-DDS External Setters ******************** */
  @Override
  public OwnershipStrength withValue(int value) {
	  // Starting from a fresh instance is enough, because value is the only state.
	  OwnershipStrengthImpl newOwnershipStrengthImpl = new OwnershipStrengthImpl();
	  newOwnershipStrengthImpl.value = value;
	  return newOwnershipStrengthImpl;
  }
   
  /* ******************* Serializer Bindings ******************** */
		@Override
		public final int getParameterId() {
			return 	6;
		}

		@Override
		public void read(ChannelBuffer buffer) {
			// Any int is accepted as it is, including negatives.
			value = buffer.readInt();
		}
		
		@Override
		public void write(ChannelBuffer buffer) {
			buffer.writeInt(getValue());
		}

		/* ******************* Utility Methods ******************** */
		 
		@Override
		public final Class<? extends QosPolicy> getPolicyClass() {
			return OwnershipStrength.class;
		}
		 
		@Override
		public String toString() {
			return "\tOwnershipStrength: " + value;
		}
}
