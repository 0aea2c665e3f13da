/*
 * Concrete PreconditionNotMetException with message and cause constructors; like
 * AlreadyClosedExceptionImpl, its getEnvironment reports the service environment kept by
 * DDSIParticipantFactory.
 */
package com.quavivex.cafe.ddsi.core;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import org.omg.dds.core.PreconditionNotMetException;
import org.omg.dds.core.ServiceEnvironment;

public class PreconditionNotMetExceptionImpl extends PreconditionNotMetException {

	private static final long serialVersionUID = -2211595288078331059L;

	public PreconditionNotMetExceptionImpl() {
	}

	public PreconditionNotMetExceptionImpl(String message) {
		super(message);
	}

	public PreconditionNotMetExceptionImpl(Throwable cause) {
		super(cause);

	}

	public PreconditionNotMetExceptionImpl(String message, Throwable cause) {
		super(message, cause);

	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory.getServiceEnvironment();
	}

}
