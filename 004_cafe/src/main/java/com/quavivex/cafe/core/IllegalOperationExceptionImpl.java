/*
 * Concrete illegal-operation exception whose environment is the shared service environment from
 * DomainParticipantFactoryImpl. Each constructor hands its message and cause straight to the base
 * class.
 */
package com.quavivex.cafe.core;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.IllegalOperationException;
import org.omg.dds.core.ServiceEnvironment;

public class IllegalOperationExceptionImpl extends IllegalOperationException {
	/**
	 * Same value as in ImmutablePolicyExceptionImpl.
	 */
	private static final long serialVersionUID = 6719263273294640276L;

	@Override
	public ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	public IllegalOperationExceptionImpl(final String message) {
		super(message);
	}

	public IllegalOperationExceptionImpl(final Throwable cause) {
		super(cause);
	}

	public IllegalOperationExceptionImpl(final String message, final Throwable cause) {
		super(message, cause);
	}
}
