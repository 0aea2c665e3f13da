/*
 * Security exception whose environment comes from DDSIParticipantFactory and whose code and minor
 * code are both always 0. Only the no-argument and message constructors are public.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import org.omg.dds.core.ServiceEnvironment;

public final class SecureException extends org.omg.dds.security.SecurityException {
	private static final long serialVersionUID = -6706797354672617253L;

	public SecureException() {
		super();
	}

	public SecureException(String message) {
		super(message);
	}

	@SuppressWarnings("unused")
	private SecureException(Throwable cause) {
		super(cause);
	}

	@SuppressWarnings("unused")
	private SecureException(String message, Throwable cause) {
		super(message, cause);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public final ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory.getServiceEnvironment();
	}

	@Override
	public final int code() {
		return 0;
	}

	@Override
	public final int minor_code() {
		return 0;
	}

}
