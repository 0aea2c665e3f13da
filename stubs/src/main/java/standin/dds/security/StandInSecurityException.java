/*
 * Stand-in for the DDS Security plugins (Authentication, AccessControl, Cryptography), which no
 * registry serves. See StandInSettings for the settings.
 */
package standin.dds.security;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.security.SecurityException;

/** Failure reported by the stand-in plugins. */
public class StandInSecurityException extends SecurityException {

    private static final long serialVersionUID = 1L;

    public StandInSecurityException(String message) {
        super(message);
    }

    public StandInSecurityException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The plugins are built without a service environment. */
    @Override
    public ServiceEnvironment getEnvironment() {
        return null;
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
