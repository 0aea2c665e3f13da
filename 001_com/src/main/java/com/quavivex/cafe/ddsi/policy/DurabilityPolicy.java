/*
 * Holds the durability QoS as a single Kind, which starts as VOLATILE. withKind and its shortcuts
 * return a new policy and leave this one unchanged, while read overwrites this instance from the
 * buffer. Equality, hashing and ordering all look only at the kind, and on the wire the kind is
 * one four-byte integer.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.QosPolicy;

public class DurabilityPolicy extends BaseQosPolicy implements Durability {
	private static final long serialVersionUID = 7677418976186665470L;
	private Kind kind;

	public DurabilityPolicy() {
		this.kind = Durability.Kind.VOLATILE;
	}

	@Override
	public Comparable<Durability> requestedOfferedContract() {
		return this;
	}

	
	/**
	 * Orders by the Kind enum's declaration order, so the policy with the later-declared kind
	 * compares greater.
	 */
	private int compareKind(Durability other) {
		return getKind().compareTo(other.getKind());
	}

	
	@Override
	public boolean equals(Object other) {
		if (other instanceof Durability) {
			return ((Durability) other).getKind().equals(this.getKind());
		}
		return false;
	}

	
	@Override
	public int hashCode() {
		if (kind != null) {
			return kind.hashCode();
		}
		return 0;
	}

	
	@Override
	public Kind getKind() {
		return this.kind;
	}
	
	
	/**
	 * Starts from a fresh default instance, which is enough because kind is the only field.
	 */
	@Override
	public Durability withKind(Kind kind) {
		final DurabilityPolicy qos = new DurabilityPolicy();
		qos.kind = kind;
		return qos;
	}

	public Durability withVolatile(){
		return withKind(Kind.VOLATILE);
	}
	
	public Durability withTransientLocal(){
		return withKind(Kind.TRANSIENT_LOCAL);
	}

	public Durability withTransient(){
		return withKind(Kind.TRANSIENT);
	}
	
	/**
	 * Delegates to withPersistent, so both spellings give the same result.
	 */
	public Durability withPersitent(){
		return withPersistent();
	}
	
	public Durability withPersistent(){
		return withKind(Kind.PERSISTENT);
	}
	
	@Override
	public final int getParameterId() {
		return 0x001d;
	}

	@Override
	public void read(ChannelBuffer ccb) {
		// Values 1 to 3 map to the three non-volatile kinds. Zero and any unrecognised value fall
		// back to VOLATILE.
		int kindOrdinal = ccb.readInt();
		switch (kindOrdinal){
			case 1:
				this.kind = Durability.Kind.TRANSIENT_LOCAL;
				break;
			case 2:
				this.kind = Durability.Kind.TRANSIENT;
				break;
			case 3:
				this.kind = Durability.Kind.PERSISTENT;
				break;
			default:
				this.kind = Durability.Kind.VOLATILE;
		}
	}

	@Override
	public void write(ChannelBuffer ccb) {
		// Writes the enum ordinal, which the switch in read maps back to the same kind.
		ccb.writeInt(getKind().ordinal());
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return Durability.class;
	}
	
	public String toString(){
		return "\tDurability: " + "Kind = " + kind.toString();
	}

	/**
	 * Casts without checking, so passing anything that is not a Durability throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object arg0) {
		Durability other = (Durability) arg0;
		return compareKind(other);
	}

}
