/*
 * DDS out-of-resources exception with four constructor forms: none, message, cause, or message
 * with cause. Its getEnvironment returns null, so code that reads the environment from this
 * exception must handle a null result.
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.omg.dds.core.DDSException#getEnvironment()
	 */
	@Override
	public ServiceEnvironment getEnvironment() {
		return null;
	}
}
