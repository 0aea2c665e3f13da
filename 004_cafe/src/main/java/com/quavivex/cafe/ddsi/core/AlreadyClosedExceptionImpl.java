/*
 * Concrete AlreadyClosedException that carries only a message; its getEnvironment reports the
 * service environment held by DDSIParticipantFactory.
 */
package com.quavivex.cafe.ddsi.core;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import org.omg.dds.core.AlreadyClosedException;
import org.omg.dds.core.ServiceEnvironment;

public class AlreadyClosedExceptionImpl extends AlreadyClosedException {

	private static final long serialVersionUID = 2552204818868482058L;

	public AlreadyClosedExceptionImpl(String message) {
		super(message);
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory.getServiceEnvironment();
	}

}
