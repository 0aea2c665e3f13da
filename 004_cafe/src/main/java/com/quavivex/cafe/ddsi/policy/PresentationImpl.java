/*
 * Holds the presentation policy as an access scope plus coherent and ordered flags, defaulting to
 * INSTANCE, false and false. with* methods copy this object through a private copy constructor and
 * change one field, leaving the original untouched. The wire form is the scope, then one byte per
 * flag; read mutates this instance. The policy is its own requested/offered key, but its
 * comparison treats every pair as equal.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.EnumSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Presentation;
import org.omg.dds.core.policy.QosPolicy;

/**
 * PRESENTATION QoS policy implementation class
 * 
 *
 */
public class PresentationImpl extends QoSPolicyImpl implements Presentation {
	private static final long serialVersionUID = -1231488714529611058L;
	private AccessScopeKind accessScope;
	private boolean coherentAccess;
	private boolean orderedAccess;
	
	public PresentationImpl() {
		this.accessScope = AccessScopeKind.INSTANCE;
		this.coherentAccess = false;
		this.orderedAccess = false;
	}
	
	/**
	 * Copies all three fields from any Presentation so that each with* method changes only the
	 * field it names.
	 */
	private PresentationImpl(Presentation qos) {
		this.accessScope = qos.getAccessScope();
		this.coherentAccess = qos.isCoherentAccess();
		this.orderedAccess = qos.isOrderedAccess();
	}
	
	@Override
	public Comparable<Presentation> requestedOfferedContract() {
		return this;
	}

	@Override
	public int compareTo(Presentation o) {
		// Always 0, so no two presentation policies ever rank above or below each other.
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
		// The flags carry over from this policy; only the scope changes.
		PresentationImpl result = new PresentationImpl(this);
		result.accessScope = accessScope;
		return result;
	}

	@Override
	public Presentation withCoherentAccess(boolean coherentAccess) {
		PresentationImpl result = new PresentationImpl(this);
		result.coherentAccess = coherentAccess;
		return result;
	}

	@Override
	public Presentation withOrderedAccess(boolean orderedAccess) {
		PresentationImpl result = new PresentationImpl(this);
		result.orderedAccess = orderedAccess;
		return result;
	}


	@Override
	public Presentation withInstance() {
		// withTopic and withGroup below are the same shortcut for their scopes.
		return this.withAccessScope(AccessScopeKind.INSTANCE);
	}
	
	@Override
	public Presentation withTopic() {
		return this.withAccessScope(AccessScopeKind.TOPIC);
	}

	@Override
	public Presentation withGroup() {
		return this.withAccessScope(AccessScopeKind.GROUP);
	}

    @Override
    public int PID() {
        return PID.PID_PRESENTATION;
    }

    @Override
    public void read(ChannelBuffer buffer) {
        int kind = EnumSerializer.read(buffer);
        // 0 gives INSTANCE and 1 gives TOPIC; every other code, including unknown ones, becomes
        // GROUP.
        if(kind == 0)
        	this.accessScope = AccessScopeKind.INSTANCE;
        else if(kind == 1)
        	this.accessScope = AccessScopeKind.TOPIC;
        else
        	this.accessScope = AccessScopeKind.GROUP;

        // The two flag bytes come directly after the scope in this order: coherent, then ordered.
        int coherentByte = buffer.readByte();
        int orderedByte = buffer.readByte();
        // readByte is signed, so only bytes 0x01 to 0x7F give true, while 0 and bytes 0x80 to 0xFF
        // give false.
        this.coherentAccess = coherentByte >= 1;
        this.orderedAccess = orderedByte >= 1;
    }

    @Override
    public void write(ChannelBuffer buffer) {
        // The scope goes out as the raw ordinal in a 4-byte int, which read maps back by its
        // 0/1/other rule.
        buffer.writeInt(this.getAccessScope().ordinal());
        
        int coherentAccess = (this.isCoherentAccess()) ? 1 : 0 ;
        int orderedAccess = this.isOrderedAccess() ? 1 : 0;

        // Each flag takes exactly one byte, coherent first, matching the order read expects.
        buffer.writeByte(coherentAccess);
        buffer.writeByte(orderedAccess);

    }

    @Override
    public Class<? extends QosPolicy> getPolicyClass() {
        return Presentation.class;
    }
}
