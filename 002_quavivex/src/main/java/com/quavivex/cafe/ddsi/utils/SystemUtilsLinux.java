package com.quavivex.cafe.ddsi.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;

/******************************************************************************
 * 
 * SystemUtilsLinux - linux specific implementation for the SystemUtils class for linux based systems
 * 
 ***************************************************************************/
public final class SystemUtilsLinux extends SystemUtils {
	private final static Logger LOG = Loggers.LOGGER_GENERAL;

	/******************************************************************************
	 * get the process id of this java process on Linux
	 *
	 * @param fallback
	 *            - the fallback value to use when all methods for finding the
	 *            process ID fail
	 * @return - returns the process ID discovered or the fallback value set in
	 *         case of failure
	 ***************************************************************************/
	@Override
	public String getPidFallback(final String fallback) {
		// The first field of /proc/self/stat is the pid followed by a space, e.g. "1234 (java) S
		// ..." yields "1234". 256 bytes cover that field.
		final byte statBytes[] = new byte[256];
		InputStream is = null;
		try {
			is = new FileInputStream("/proc/self/stat");
			is.read(statBytes);
			for (int i = 0; i < statBytes.length; i++) {
				// A non-digit at index 0 gives an empty string. If all 256 bytes are digits, the
				// fallback is returned.
				if ((statBytes[i] < '0') || (statBytes[i] > '9')) {
					/* id ends at first non-digit */return new String(statBytes, 0, i);
				}
			}
		} catch (final FileNotFoundException ex) {
			LOG.error(ex.getMessage());
		} catch (final IOException ex) {
			LOG.error(ex.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (final IOException ex) {
				}
			}
		}
		return fallback;
	}
}
