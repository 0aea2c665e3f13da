/*
 * Presentation QoS policy with id 33, made of an access scope plus coherent and ordered flags; the
 * default is INSTANCE scope with both flags off. The with methods copy this instance and change
 * one field, while readFrom changes it in place. The wire form is the scope ordinal as an int
 * followed by one byte per flag.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Presentation;
import org.omg.dds.core.policy.QosPolicy;

public class PresentationPolicy extends QosPolicyBase implements Presentation {

	private static final long serialVersionUID = -1231488714529611058L;
	
	private AccessScopeKind accessScope;
	
	private boolean coherentAccess;
	
	private boolean orderedAccess;

	public PresentationPolicy() {
		this.accessScope = AccessScopeKind.INSTANCE;
		this.coherentAccess = false;
		this.orderedAccess = false;
	}
	

	private PresentationPolicy(Presentation presentation) {
		this.accessScope = presentation.getAccessScope();
		this.coherentAccess = presentation.isCoherentAccess();
		this.orderedAccess = presentation.isOrderedAccess();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Comparable<Presentation> requestedOfferedContract() {
		// Returns this instance cast to Comparable. compareTo always returns 0, so every pair
		// compares equal under this contract.
		return (Comparable<Presentation>) this;
	}


	private static int defaultContractRank() {
		return 0;
	}
	
	
	@Override
	public AccessScopeKind getAccessScope() {
		return this.accessScope;
	}

	@Override
	public boolean isCoherentAccess() {
		return this.coherentAccess;
	}

	@Override
	public boolean isOrderedAccess() {
		return this.orderedAccess;
	}

	@Override
	public Presentation withAccessScope(AccessScopeKind accessScope) {
		PresentationPolicy policy;

		policy = new PresentationPolicy(this);
		policy.accessScope = accessScope;

		return policy;
	}

	@Override
	public Presentation withCoherentAccess(boolean coherentAccess) {
		PresentationPolicy policy;

        policy = new PresentationPolicy(this);
        policy.coherentAccess = coherentAccess;

        return policy;
	}

	@Override
	public Presentation withOrderedAccess(boolean orderedAccess) {
		PresentationPolicy policy;

        policy = new PresentationPolicy(this);
        policy.orderedAccess = orderedAccess;

        return policy;
	}

	@Override
	public Presentation withInstance() {
		// withInstance, withTopic and withGroup each delegate to withAccessScope, so each of them
		// returns a copy.
		return withAccessScope(AccessScopeKind.INSTANCE);
	}

	@Override
	public Presentation withTopic() {
		return withAccessScope(AccessScopeKind.TOPIC);
	}

	@Override
	public Presentation withGroup() {
		return withAccessScope(AccessScopeKind.GROUP);
	}
	
    @Override
	public final int getPolicyId() {
		return 33;
	}

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return Presentation.class;
    }
    
    @Override
    public final void readFrom(final ChannelBuffer buffer) {
        int access = buffer.readInt();
        // 0 maps to INSTANCE, 1 maps to TOPIC and every other value maps to GROUP. writeTo writes
        // the ordinal, so the round trip depends on the enum order INSTANCE, TOPIC, GROUP.
        if(access == 0) {
        	this.accessScope = AccessScopeKind.INSTANCE;
        } else if (access == 1) {
        	this.accessScope = AccessScopeKind.TOPIC;
        } else {
        	this.accessScope = AccessScopeKind.GROUP;
        }
        byte coherent = buffer.readByte();
    	byte ordered = buffer.readByte();
    	// Bytes are signed, so 1 to 127 read as true, while 0 and any byte from 0x80 to 0xFF,
    	// which is negative, read as false.
    	this.coherentAccess = coherent > 0;
    	this.orderedAccess = ordered > 0;
    }

    @Override
    public final void writeTo(final ChannelBuffer buffer) {
        buffer.writeInt(this.getAccessScope().ordinal());
        // Each flag is written as 1 or 0, which readFrom reads back through its greater-than-zero
        // test.
        int coherentAccessByte = isCoherentAccess()?1:0;
        int orderedAccessByte = isOrderedAccess()?1:0;
        buffer.writeByte(coherentAccessByte);
        buffer.writeByte(orderedAccessByte);
    }

	/**
	 * Returns 0 for any argument, including null.
	 */
	@Override
	public int compareTo(Object o) {
		return 0;
	}
}
