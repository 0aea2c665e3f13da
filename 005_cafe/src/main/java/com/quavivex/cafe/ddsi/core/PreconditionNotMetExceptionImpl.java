/*
 * DDS exception for a call whose precondition is not met, with constructors taking nothing, a
 * message, a cause, or both. The environment is not stored: each getEnvironment call asks the
 * participant factory and returns whatever it supplies at that moment.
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

	
	/* (non-Javadoc)
	 * @see org.omg.dds.core.DDSException#getEnvironment()
	 */
	@Override
	public ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory.getServiceEnvironment();
	}
}
