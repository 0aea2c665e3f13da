package com.quavivex.cafe.ddsi.utils;

public final class ThrowableUtils {
	// ///////////////////////////////////////////////////////////////////////
	// Methods
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Returns the root cause from an exception. If the exception has no cause,
	 * then itself is returned.
	 * 
	 * @param aError the error to get root cause
	 * @return the root cause
	 */
	public static Throwable getRootCause(final Throwable aError) {
		Throwable error = aError;

		// Walks getCause to the last link of the chain. A null aError throws NullPointerException,
		// and a cause chain that loops back never ends.
		while (error.getCause() != null) {
			error = error.getCause();
		}

		return error;
	}
}
