/*
 * Exception type that reports failures in this DDS layer, carrying a message and optional cause,
 * and ties itself to the participant factory's shared service environment.
 */
package com.quavivex.cafe.ddsi.core;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import org.omg.dds.core.DDSException;
import org.omg.dds.core.ServiceEnvironment;

public class DDSExceptionImpl extends DDSException {
    
    private static final long serialVersionUID = 6080639777693465290L;
    
    public DDSExceptionImpl(String message) {
        super(message);
    }

    public DDSExceptionImpl(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
        public ServiceEnvironment getEnvironment() {
            // The environment comes from the factory, not from state held by the exception.
            return DDSIParticipantFactory.getServiceEnvironment();
        }

}
