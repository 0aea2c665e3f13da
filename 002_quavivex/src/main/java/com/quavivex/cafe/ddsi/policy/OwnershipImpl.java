/*
 * Holds the ownership QoS policy kind, SHARED by default, and converts it to and from the wire as
 * an enum value. withKind and its two shortcuts return a new object and leave this one untouched,
 * while read overwrites the kind in place during decoding. Equality, hashing and ordering all use
 * only the kind.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.EnumSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.QosPolicy;

@SuppressWarnings("rawtypes")
public class OwnershipImpl extends QoSPolicyImpl implements Ownership {
	private static final long	serialVersionUID	= -1274588782962969108L;
	private Kind				kind;

	public OwnershipImpl() {
		this.kind = Kind.SHARED;
	}

	@Override
	public Comparable<Ownership> requestedOfferedContract() {
		return this;
	}

	@Override
	public int compareTo(Ownership o) {
		return getKind().compareTo(o.getKind());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Ownership)
			return ((Ownership) o).getKind().equals(getKind());
		return false;
	}

	@Override
	public int hashCode() {
		if (kind != null)
			return kind.hashCode();
		return 0;
	}

	@Override
	public Kind getKind() {
		return kind;
	}

	@Override
	public Ownership withKind(Kind kind) {
		OwnershipImpl result;
		result = new OwnershipImpl();
		result.kind = kind;
		return result;
	}

	@Override
	public Ownership withShared() {
		return withKind(Kind.SHARED);
	}

	@Override
	public Ownership withExclusive() {
		return withKind(Kind.EXCLUSIVE);
	}

	@Override
	public int PID() {
		return PID.PID_OWNERSHIP;
	}

	@Override
	public void read(ChannelBuffer cb) {
		// Wire value 0 decodes to SHARED and 1 to EXCLUSIVE; any other value keeps the previous
		// kind instead of failing.
		int kind = EnumSerializer.read(cb);
		if (kind == 0)
			this.kind = Kind.SHARED;
		else if (kind == 1)
			this.kind = Kind.EXCLUSIVE;
	}

	@Override
	public void write(ChannelBuffer cb) {
		// Sends the enum ordinal, so it round-trips through read only while SHARED and EXCLUSIVE
		// have ordinals 0 and 1.
		EnumSerializer.write(cb, this.getKind().ordinal());
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return (Class<? extends QosPolicy>) Ownership.class;
	}
}
