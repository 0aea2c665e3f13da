/*
 * Implements the Ownership QoS policy as an immutable SHARED or EXCLUSIVE kind. withShared and
 * withExclusive funnel into withKind, which returns a fresh instance. Ordering through compareTo
 * and requestedOfferedContract follows the enum declaration order of Ownership.Kind. The wire form
 * is a single int.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.QosPolicy;

/**
 * Immutable Ownership QoS policy (SHARED or EXCLUSIVE).
 */
public class OwnershipImpl extends BaseQosPolicy implements Ownership {

	/* ******************* Class Attributes ******************** */
  private static final long serialVersionUID = -1274588782962969108L;
  private Kind kind;

	/* ******************* Constructor ******************** */
  public OwnershipImpl() {
	  kind = Kind.SHARED;
  }
  
  @Override
  public Comparable<Ownership> requestedOfferedContract() {
	  // The policy itself serves as the comparable used when requested and offered values are
	  // matched, so the match uses compareTo below.
	  return this; 
  }
  
  private int compareKind(Ownership other) {
	  return getKind().compareTo(other.getKind());
  }
  
	/* ******************* JAVA-DDS Standard Methods ******************** */  
  @Override
  public boolean equals(Object other) {
	  if (other instanceof Ownership) {
		  return ((Ownership) other).getKind().equals(this.getKind());
	  }
	  else
		  return false;
  }

  @Override
	public int hashCode() {
		// The hash is derived from the kind alone, which matches equals comparing only the kind.
		if (kind != null) return kind.hashCode();
		else return 0;
	}
  
	/* ******************* Getters ******************** */
   
  @Override
  public Kind getKind() {
	  return this.kind;
  }
  
  
	/* ******************* JAVA-DDS External Setters ******************** */
  @Override
  public Ownership withKind(Kind kind) {
	  // A default instance is enough to start from, because kind is the only field and it is
	  // overwritten straight away.
	  OwnershipImpl newOP = new OwnershipImpl();
	  newOP.kind = kind;
	  return newOP;
  }
  
  @Override
  public Ownership withShared() {
  	return this.withKind(Kind.SHARED);
  }
  
  @Override
  public Ownership withExclusive() {
      return this.withKind(Kind.EXCLUSIVE);
  }

  
	/* ******************* Serializer Bindings ******************** */
  @Override
  public final int getParameterId() {
	  return  31;
  }
  
  /**
   * Decodes the kind ordinal; unknown values leave the current kind unchanged.
   */
  @Override
  public void read(ChannelBuffer buffer) {
    int kindOrdinal = buffer.readInt();
    
    // Only 0 and 1 are recognised; any other int is consumed from the buffer, but the previous
    // kind stays in place.
    if (kindOrdinal == 0) {
      kind = Ownership.Kind.SHARED;
    } else if (kindOrdinal == 1) {
      kind = Ownership.Kind.EXCLUSIVE;
    }
  }
  
  @Override
  public void write(ChannelBuffer buffer) {
  	// Writes the enum ordinal, so whether read restores the same kind depends on SHARED and
  	// EXCLUSIVE being declared in that order.
  	buffer.writeInt(getKind().ordinal());
  }

  /* ******************* Utility Methods ******************** */
  @Override
  public final Class<? extends QosPolicy> getPolicyClass() {
	  return Ownership.class;
  }

  @Override
  public String toString() {
	  String retString = "\tOwnership: ";
	  retString += "Kind =  " + kind.toString();	 
	  return retString;
  }

	@Override
	public int compareTo(Object o) {
		// Any argument that is not an Ownership makes this cast throw ClassCastException.
		Ownership other = (Ownership) o;
        return this.getKind().compareTo(other.getKind());
	}

}
