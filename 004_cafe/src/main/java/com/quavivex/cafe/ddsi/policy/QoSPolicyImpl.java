/*
 * Base for the wire-serialisable QoS policies, each of which supplies a parameter id and its
 * policy interface.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.messages.Serializable;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.QosPolicy;

public abstract class QoSPolicyImpl implements Serializable, QosPolicy {
	private static final long serialVersionUID = -2611458067289896667L;

	/**
	 * Set before subclass constructor bodies run, so they may already call getEnvironment().
	 */
	private ServiceEnvironment env = DDSIParticipantFactory
			.getServiceEnvironment();

	abstract public int PID();

	public ServiceEnvironment getEnvironment() {
		return env;
	}

	abstract public Class<? extends QosPolicy> getPolicyClass();	
}
