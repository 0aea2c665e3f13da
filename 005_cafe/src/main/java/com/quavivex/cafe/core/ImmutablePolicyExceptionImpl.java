/*
 * Reports an attempt to change an immutable policy, tied to the service environment held by
 * CafeParticipantFactory.
 */
package com.quavivex.cafe.core;

import com.quavivex.cafe.domain.CafeParticipantFactory;

import org.omg.dds.core.ImmutablePolicyException;
import org.omg.dds.core.ServiceEnvironment;

public class ImmutablePolicyExceptionImpl extends ImmutablePolicyException {

    /** Explicitly fixed serial version.*/
    private static final long serialVersionUID = 6719263273294640276L;

    /**
     * Fetched from the factory on each call instead of being kept in the exception.
     */
    @Override
    public ServiceEnvironment getEnvironment() {
        return CafeParticipantFactory.getServiceEnvironment();
    }
    
    public ImmutablePolicyExceptionImpl(String message){
        super(message);
    }

    public ImmutablePolicyExceptionImpl(Throwable cause){
        super(cause);
    }

    public ImmutablePolicyExceptionImpl(String message, Throwable cause){
        super(message, cause);
    }

}
