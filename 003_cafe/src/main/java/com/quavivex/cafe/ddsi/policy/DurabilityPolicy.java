/*
 * Holds one durability kind, VOLATILE by default, and moves it to and from a Netty ChannelBuffer
 * as a single four-byte int. The with methods never modify the receiver; each builds a fresh
 * policy holding just the requested kind, while readFrom overwrites this instance in place.
 * Ordering and equality look only at the kind, and requestedOfferedContract hands back the policy
 * itself as its comparable.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.QosPolicy;

public class DurabilityPolicy extends AbstractPolicy implements Durability {
	private static final long	serialVersionUID	= 7677418976186665470L;
	private Kind kind = Kind.VOLATILE;
	
	public DurabilityPolicy() {
	}

	@Override
	public Comparable<Durability> requestedOfferedContract() {
		return this;
	}
	
	private int compareDurability(Durability otherDurability) {
		return getKind().compareTo(otherDurability.getKind());
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof Durability) {
			return ((Durability)o).getKind().equals(getKind());
		} else {
			return false;
		}
	}

	@Override
	public Kind getKind() {
		return kind;
	}

	@Override
	public Durability withKind(Kind value) {
		DurabilityPolicy d = new DurabilityPolicy();
		d.kind = value;
		return d;
	}

	@Override
	public Durability withVolatile() {
		return withKind(Kind.VOLATILE);
	}

	@Override
	public Durability withTransientLocal() {
		return withKind(Kind.TRANSIENT_LOCAL);
	}

	@Override
	public Durability withTransient() {
		return withKind(Kind.TRANSIENT);
	}

	@Override
	public Durability withPersitent() {
		return withPersistent();
	}

	@Override
	public Durability withPersistent() {
		return withKind(Kind.PERSISTENT);
	}

	@Override
	public final int getPolicyId() {
		return 29;
	}

	@Override
	public final void readFrom(ChannelBuffer is) {
		int i = is.readInt();
		switch(i) {
			case 1 : kind = Kind.TRANSIENT_LOCAL; break;
			case 2 : kind = Kind.TRANSIENT; break;
			case 3 : kind = Kind.PERSISTENT; break;
			default: kind = Kind.VOLATILE; 
		}
	}

	@Override
	public final void writeTo(ChannelBuffer os) {
		// Writes the enum ordinal, so it round-trips through readFrom only while the ordinals line
		// up with the numbers that method maps.
		os.writeInt(getKind().ordinal());
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return Durability.class;
	}
	
	@Override
	public int compareTo(Object o) {
		Durability d = (Durability) o;
		return getKind().compareTo(d.getKind());
	}
}
