/*
 * Implements the Durability QoS policy as a single Kind that starts out VOLATILE. Each with method
 * delegates to withKind, which returns a new instance, while read replaces this instance's kind in
 * place. Kinds go on the wire as enum ordinals and come back through a fixed int mapping.
 * Equality, hashing and ordering look only at the kind.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.EnumSerializer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.QosPolicy;

public class DurabilityImpl extends QoSPolicyImpl implements Durability
{
	private static final long serialVersionUID = 7677418976186665470L;
	private Kind kind = Kind.VOLATILE;

	@Override
	public Comparable<Durability> requestedOfferedContract() {
		return this;
	}

	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return Durability.class;
	}

	@Override
	public int compareTo(Durability o) {
		// Ordering follows the enum declaration order of Kind.
		return getKind().compareTo(o.getKind());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Durability)
			return ((Durability)o).getKind().equals(getKind());
		else
			return false;
	}

	@Override
	public int hashCode() {
		// The null check covers a kind stored by withKind(null).
		if (this.kind != null)
			return this.kind.hashCode();
		else
			return 0;
	}

	@Override
	public Kind getKind() {
		return kind;
	}

	@Override
	public Durability withKind(Kind kind) {
		DurabilityImpl result = new DurabilityImpl();
		result.kind = kind;
		return result;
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
		// Forwards to withPersistent, so both spellings produce an identical PERSISTENT instance.
		return withPersistent();
	}

	@Override
	public Durability withPersistent() {
		return withKind(Kind.PERSISTENT);
	}


	@Override
	public int PID() {
		return 0x1d;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		// Reads the int kind before the switch maps it.
		int kind = EnumSerializer.read(buffer);
		switch (kind) {
		// Wire values 1, 2 and 3 select TRANSIENT_LOCAL, TRANSIENT and PERSISTENT.
		case 1: this.kind = Kind.TRANSIENT_LOCAL; break;
		case 2: this.kind = Kind.TRANSIENT; break;
		case 3: this.kind = Kind.PERSISTENT; break;
		// A 0 and any out-of-range value, such as 9 or -1, become VOLATILE.
		default: this.kind = Kind.VOLATILE; break;
		}
	}

	@Override
	public void write(ChannelBuffer buffer) {
		// Writes the enum ordinal, which read decodes with the mapping above.
		EnumSerializer.write(buffer, getKind().ordinal());
	}
}
