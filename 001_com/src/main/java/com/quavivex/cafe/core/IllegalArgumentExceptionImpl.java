package com.quavivex.cafe.core;

import org.omg.dds.core.DDSObject;
import org.omg.dds.core.ServiceEnvironment;

/**
 * An implementation of {@code java.lang.IllegalArgumentException} augmented
 * with an association with a {@link ServiceEnvironment}.
 */
public class IllegalArgumentExceptionImpl extends IllegalArgumentException implements DDSObject {

    /**
     * Version id to satisfy Java serialization
     */
    private static final long serialVersionUID = 5351814729819703318L;

    /**
     * Kept exactly as passed, including null, and returned unchanged by getEnvironment().
     */
    private final ServiceEnvironment environment;

    /**
     * Instantiates this {@code IllegalArgumentExceptionImpl} object and records its environment.
     *  @param environment
     *            the environment in which the exceptional condition is occurring
     * @param s
     *            the detail message
     */
    public IllegalArgumentExceptionImpl(ServiceEnvironment environment, String s) {
        super(s);
        this.environment = environment;
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        return this.environment;
    }

    /* (non-Javadoc)
	 * @see java.lang.Throwable#printStackTrace()
	 */
    @Override
    public void printStackTrace() {
        // Only toString() is written to standard error, that is the class name and message. No
        // stack frames are printed.
        System.err.println(this.toString());
    }

}
