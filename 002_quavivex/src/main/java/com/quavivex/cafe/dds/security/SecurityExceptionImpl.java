/*
 * Security exception whose four constructors pass straight to the superclass. It reports the
 * participant factory's service environment and returns zero for both code and minor code.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import org.omg.dds.core.ServiceEnvironment;

/**
 * A Security-related exception.
 *
 */
public class SecurityExceptionImpl extends org.omg.dds.security.SecurityException {
	
	private static final long serialVersionUID = -6706797354672617253L;

	public SecurityExceptionImpl() {
        super();
    }

    public SecurityExceptionImpl(String message) {
        super(message);
    }

    public SecurityExceptionImpl(Throwable cause) {
        super(cause);
    }

    public SecurityExceptionImpl(String message, Throwable cause) {
        super(message, cause);
    }
    
    @Override
    public ServiceEnvironment getEnvironment() {
    	// The environment is fetched from the factory on every call instead of being stored in the
    	// exception.
    	return DDSIParticipantFactory.getServiceEnvironment();
    }

    @Override
    public int code() {
    	return 0;
    }

    @Override
    public int minor_code() {
    	return 0;
    }
}
