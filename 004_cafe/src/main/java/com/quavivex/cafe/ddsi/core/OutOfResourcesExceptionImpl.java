/*
 * Concrete OutOfResourcesException offering the usual combinations of message and cause
 * constructors.
 */
package com.quavivex.cafe.ddsi.core;

import org.omg.dds.core.OutOfResourcesException;
import org.omg.dds.core.ServiceEnvironment;

public class OutOfResourcesExceptionImpl extends OutOfResourcesException {

	private static final long serialVersionUID = -2937983550712692347L;

	public OutOfResourcesExceptionImpl() {
	}

	public OutOfResourcesExceptionImpl(String message) {
		super(message);
	}

	public OutOfResourcesExceptionImpl(Throwable cause) {
		super(cause);
	}

	public OutOfResourcesExceptionImpl(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Returns null rather than the DDSIParticipantFactory environment that the sibling exceptions
	 * return, so callers reading it must allow for null.
	 */
	@Override
	public ServiceEnvironment getEnvironment() {
		return null;
	}
}
