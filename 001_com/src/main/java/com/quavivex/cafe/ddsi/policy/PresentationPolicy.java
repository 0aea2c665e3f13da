/*
 * Presentation QoS policy with an access scope and coherent and ordered flags, defaulting to
 * INSTANCE, false, false. Each with method clones this policy and changes one field; withInstance,
 * withTopic and withGroup go through withAccessScope. On the wire it is a four-byte scope value
 * followed by one byte for each flag.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Presentation;
import org.omg.dds.core.policy.QosPolicy;

public class PresentationPolicy extends BaseQosPolicy implements Presentation {

	private static final long serialVersionUID = -1231488714529611058L;

	private AccessScopeKind accessScope;
	private boolean coherentAccess;
	private boolean orderedAccess;

	public PresentationPolicy() {
		this.accessScope = AccessScopeKind.INSTANCE;
		this.coherentAccess = false;
		this.orderedAccess = false;
	}

	private PresentationPolicy(Presentation other) {
		this.accessScope = other.getAccessScope();
		this.coherentAccess = other.isCoherentAccess();
		this.orderedAccess = other.isOrderedAccess();
	}

	/**
	 * The policy is its own contract object, and compareTo returns 0 for any argument, so every
	 * pair of presentation policies compares as equal.
	 */
	@Override
	public Comparable<Presentation> requestedOfferedContract() {
		return this;
	}

	private static int returnZero() {
		return 0;
	}

	@Override
	public int compareTo(Object arg0) {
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
		PresentationPolicy newPolicy = new PresentationPolicy(this);
		newPolicy.accessScope = accessScope;
		return newPolicy;
	}

	@Override
	public Presentation withCoherentAccess(boolean coherentAccess) {
		PresentationPolicy newPolicy = new PresentationPolicy(this);
		newPolicy.coherentAccess = coherentAccess;
		return newPolicy;

	}

	@Override
	public Presentation withOrderedAccess(boolean orderedAccess) {
		PresentationPolicy newPolicy = new PresentationPolicy(this);
		newPolicy.orderedAccess = orderedAccess;
		return newPolicy;
	}

	@Override
	public Presentation withInstance() {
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
	public final int getParameterId() {
		return 0x0021;
	}

	@Override
	public void read(ChannelBuffer buffer) {	
	   int accessScopeValue;
		
	   // 0 gives INSTANCE, 1 gives TOPIC, and every other value, negatives included, gives GROUP.
	   if ((accessScopeValue = buffer.readInt()) == 0)  
			this.accessScope = AccessScopeKind.INSTANCE;
	   else if (accessScopeValue == 1) 
			this.accessScope = AccessScopeKind.TOPIC;
		else
			this.accessScope = AccessScopeKind.GROUP;
		
		byte coherentValue = buffer.readByte();
		byte orderedValue = buffer.readByte();
		
		// Only a positive byte counts as true. Bytes are signed, so 0x80 to 0xFF read as negative
		// and give false, as 0 does.
		this.coherentAccess = (coherentValue > 0) ? true : false;
		this.orderedAccess = (orderedValue > 0) ? true : false;
	}

	@Override
	public void write(ChannelBuffer buffer) {
		// Writes the ordinal, which read decodes correctly only while INSTANCE, TOPIC and GROUP
		// hold ordinals 0, 1 and 2.
		buffer.writeInt(this.getAccessScope().ordinal());

		int coherentValue = (this.isCoherentAccess()) ? 1 : 0;
		int orderedValue = (this.isOrderedAccess()) ? 1 : 0;

		// No padding follows the two flag bytes, so the policy ends after six bytes.
		buffer.writeByte(coherentValue);
		buffer.writeByte(orderedValue);
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return Presentation.class;
	}

	@Override
	public String toString() {
		return "\tPresentation: " + "AccessScope = " + this.accessScope;
	}
}
