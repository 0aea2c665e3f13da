/*
 * Concrete security-denial exception. Its service environment is the one held by the participant
 * factory, and its constructors only pass an optional message to the base class.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.security.NotAllowedBySecException;

public class NotAllowedBySecExceptionImpl extends NotAllowedBySecException {

    private static final long serialVersionUID = -2650031910261522671L;

    public NotAllowedBySecExceptionImpl() {
        super();
    }

    public NotAllowedBySecExceptionImpl(String message) {
        super(message);
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        return DDSIParticipantFactory.getServiceEnvironment();
    }

}
