/*
 * Reports an illegal operation and ties it to the service environment held by
 * CafeParticipantFactory.
 */
package com.quavivex.cafe.core;

import com.quavivex.cafe.domain.CafeParticipantFactory;

import org.omg.dds.core.IllegalOperationException;
import org.omg.dds.core.ServiceEnvironment;

public class IllegalOperationExceptionImpl extends IllegalOperationException{
    
    /** Explicitly fixed serial version.*/
    private static final long serialVersionUID = 6719263273294640276L;

    /**
     * Looked up on each call rather than stored, so it follows whatever environment the factory
     * currently holds.
     */
    @Override
    public ServiceEnvironment getEnvironment() {
        return CafeParticipantFactory.getServiceEnvironment();
    }
    
    public IllegalOperationExceptionImpl(String message){
        super(message);
    }

    public IllegalOperationExceptionImpl(Throwable cause){
        super(cause);
    }

    public IllegalOperationExceptionImpl(String message, Throwable cause){
        super(message, cause);
    }

}
