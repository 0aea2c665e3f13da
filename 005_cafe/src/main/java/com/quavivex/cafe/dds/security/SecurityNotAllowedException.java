/*
 * Exception for an operation refused by security. getEnvironment reads the service environment
 * from DDSIParticipantFactory when called, instead of keeping one in the exception.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.security.NotAllowedBySecException;

public final class SecurityNotAllowedException extends NotAllowedBySecException {

	private static final long serialVersionUID = -2650031910261522671L;

	public SecurityNotAllowedException() {
		super();
	}

	public SecurityNotAllowedException(String message) {
		super(message);
	}

	@Override
	public final ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory.getServiceEnvironment();
	}
}
