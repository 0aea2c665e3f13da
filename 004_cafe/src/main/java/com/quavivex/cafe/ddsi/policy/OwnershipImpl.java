/*
 * Holds the ownership policy as a single kind, SHARED by default, encoded as an enum value.
 * withKind and its shortcuts return new objects, while read mutates this one. The policy is its
 * own requested/offered key and orders by kind.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.EnumSerializer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.QosPolicy;

/**
 * OWNERSHIP QoS policy implementation class
 * 
 *
 */
public class OwnershipImpl extends QoSPolicyImpl implements Ownership {
	private static final long serialVersionUID = -1274588782962969108L;
	private Kind kind = Kind.SHARED;
	
	@Override
	public Comparable<Ownership> requestedOfferedContract() {
		return this;
	}

	@Override
	public int compareTo(Ownership o) {
		// Orders by the kinds' enum positions only.
		return this.getKind().compareTo(o.getKind());
	}

	@Override
	public boolean equals(Object o)
	{
		if(o instanceof Ownership)
			return ((Ownership)o).getKind().equals(this.getKind());
		return false;
	}

	@Override
	public Kind getKind() {
		return this.kind;
	}
	
	@Override
	public Ownership withKind(Kind kind) {
		// A fresh instance is enough because kind is the only state.
		OwnershipImpl result = new OwnershipImpl();
		result.kind = kind;
		return result;
	}

	@Override
	public Ownership withShared() {
		return this.withKind(Kind.SHARED);
	}

	@Override
	public Ownership withExclusive() {
		return this.withKind(Kind.EXCLUSIVE);
	}

    @Override
    public int PID() {
        return 31;
    }

    @Override
    public void read(ChannelBuffer buffer) {
        int kind = EnumSerializer.read(buffer);
        // 0 gives SHARED and 1 gives EXCLUSIVE; any other code leaves the current kind unchanged,
        // with no exception.
        if(kind == 0)
            this.kind = Kind.SHARED;
        else if(kind == 1)
        	this.kind = Kind.EXCLUSIVE;
    }

    @Override
    public void write(ChannelBuffer buffer) {
        // Writes the ordinal, which read understands only for ordinals 0 and 1.
        EnumSerializer.write(buffer,this.getKind().ordinal());
    }

    @Override
    public Class<? extends QosPolicy> getPolicyClass() {
        return Ownership.class;
    }
}
