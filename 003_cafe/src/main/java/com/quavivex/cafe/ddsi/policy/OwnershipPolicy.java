/*
 * Holds an ownership kind, SHARED by default, encoded as one four-byte int. withShared and
 * withExclusive go through withKind, which returns a new policy and leaves this one as is, while
 * readFrom updates this instance. Equality and ordering look only at the kind.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.QosPolicy;

public class OwnershipPolicy extends AbstractPolicy implements Ownership {
	private static final long	serialVersionUID	= -1274588782962969108L;
	private Kind kind = Kind.SHARED;
	
	public OwnershipPolicy() {
	}

	@Override
	public Comparable<Ownership> requestedOfferedContract() {
		return this;
	}
	
	private int compareOwnership(Ownership otherOwnership) {
		return getKind().compareTo(otherOwnership.getKind());
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof Ownership) {
			return ((Ownership)o).getKind().equals(getKind());
		} else {
			return false;
		}
	}

	@Override
	public Kind getKind() {
		return kind;
	}

	@Override
	public Ownership withKind(Kind value) {
		OwnershipPolicy o = new OwnershipPolicy();
		o.kind = value;
		return o;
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
	public final int getPolicyId() {
		return 31;
	}

	@Override
	public final void readFrom(ChannelBuffer is) {
		int i = is.readInt();
		if(i == 0) {
			kind = Kind.SHARED;
		} else if (i == 1) {
			kind = Kind.EXCLUSIVE;			
		}
	}

	@Override
	public final void writeTo(ChannelBuffer os) {
		// Writes the ordinal, which readFrom decodes only while SHARED and EXCLUSIVE keep ordinals
		// 0 and 1.
		os.writeInt(getKind().ordinal());
	}
	
	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return Ownership.class;
	}
	
	@Override
	public int compareTo(Object o) {
		Ownership ownership = (Ownership) o;
		return getKind().compareTo(ownership.getKind());
	}

}
