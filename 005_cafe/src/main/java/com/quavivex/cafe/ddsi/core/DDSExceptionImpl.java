/*
 * General DDS exception with a message and an optional cause. Its service environment is fetched
 * from the participant factory each time getEnvironment runs, so the exception holds no reference
 * to it.
 */
package com.quavivex.cafe.ddsi.core;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import org.omg.dds.core.DDSException;
import org.omg.dds.core.ServiceEnvironment;

public class DDSExceptionImpl extends DDSException {

	public DDSExceptionImpl(String message) {
		super(message);
	}

	public DDSExceptionImpl(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 6080639777693465290L;

	@Override
	public ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory.getServiceEnvironment();
	}
}
