package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.utils.Loggers;

import org.slf4j.Logger;

/**
 * The LicenseMgr checks the license of the software. The license is
 * unlimited, so the check only logs it.
 */
public class LicenseMgr
{
	/**
	 * The general logger.
	 */
	private final static transient Logger LOG = Loggers.LOGGER_GENERAL;

	/**
	 * Only logs and never throws, so participant creation cannot fail here.
	 */
	public static synchronized void checkLicense()
	{
		LOG.debug("Unlimited license software.");
	}

}
