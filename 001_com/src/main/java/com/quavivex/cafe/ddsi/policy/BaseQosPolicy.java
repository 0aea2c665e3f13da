/*
 * Common base for the wire-encodable QoS policies: each instance captures the service environment
 * from DDSIParticipantFactory at construction, and subclasses supply the parameter id and the
 * policy interface they implement.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.messages.WireMessage;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.QosPolicy;

public abstract class BaseQosPolicy implements WireMessage, QosPolicy {
	
	private static final long serialVersionUID = -2611458067289896667L;
	private ServiceEnvironment env;
	
	public BaseQosPolicy() {
		this.env = DDSIParticipantFactory.getServiceEnvironment();
	}
	
	public abstract int getParameterId();
	
	@Override
	public ServiceEnvironment getEnvironment() {
		return this.env;
	}
	
	public abstract Class<? extends QosPolicy> getPolicyClass();
}
