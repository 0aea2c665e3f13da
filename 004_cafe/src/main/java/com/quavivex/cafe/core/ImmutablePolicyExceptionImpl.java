/*
 * Concrete immutable-policy exception whose environment is the shared service environment from
 * DomainParticipantFactoryImpl. Each constructor forwards its message and cause unchanged to the
 * base class.
 */
package com.quavivex.cafe.core;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.ImmutablePolicyException;
import org.omg.dds.core.ServiceEnvironment;

public class ImmutablePolicyExceptionImpl extends ImmutablePolicyException {
	private static final long serialVersionUID = 6719263273294640276L;

	@Override
	public ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	public ImmutablePolicyExceptionImpl(final String message) {
		super(message);
	}

	public ImmutablePolicyExceptionImpl(final Throwable cause) {
		super(cause);
	}

	public ImmutablePolicyExceptionImpl(final String message, final Throwable cause) {
		super(message, cause);
	}
}
