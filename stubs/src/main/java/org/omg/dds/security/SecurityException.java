/*
 * Stand-in for the OMG DDS Security Java API (org.omg.dds.security), which no registry serves.
 * Only the types and members the project calls are declared here.
 */
package org.omg.dds.security;

import org.omg.dds.core.DDSException;

/** Unchecked security exception; implementations give the environment and the codes. */
public abstract class SecurityException extends DDSException {

    private static final long serialVersionUID = 1L;

    protected SecurityException() {
        super();
    }

    protected SecurityException(String message) {
        super(message);
    }

    protected SecurityException(Throwable cause) {
        super(cause);
    }

    protected SecurityException(String message, Throwable cause) {
        super(message, cause);
    }

    public abstract int code();

    public abstract int minor_code();
}
