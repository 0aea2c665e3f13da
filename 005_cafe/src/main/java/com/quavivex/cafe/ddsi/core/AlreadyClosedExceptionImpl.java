/*
 * Exception for an operation on an already closed DDS entity. Its getEnvironment looks up the
 * participant factory's service environment on each call rather than storing one.
 */
package com.quavivex.cafe.ddsi.core;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import org.omg.dds.core.AlreadyClosedException;
import org.omg.dds.core.ServiceEnvironment;

public class AlreadyClosedExceptionImpl extends AlreadyClosedException {

	public AlreadyClosedExceptionImpl(String message) {
		super(message);
	}

	private static final long serialVersionUID = 2552204818868482058L;

	@Override
	public ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory.getServiceEnvironment();
	}
}
