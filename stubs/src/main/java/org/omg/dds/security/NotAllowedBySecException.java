/*
 * Stand-in for the OMG DDS Security Java API (org.omg.dds.security), which no registry serves.
 * Only the types and members the project calls are declared here.
 */
package org.omg.dds.security;

import org.omg.dds.core.DDSException;

/** Thrown when the security plugins refuse an operation (unchecked). */
public abstract class NotAllowedBySecException extends DDSException {

    private static final long serialVersionUID = 1L;

    protected NotAllowedBySecException() {
        super();
    }

    protected NotAllowedBySecException(String message) {
        super(message);
    }
}
