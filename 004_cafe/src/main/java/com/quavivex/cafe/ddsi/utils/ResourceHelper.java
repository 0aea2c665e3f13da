/*
 * Opens a resource named either as a URL or as a class-path path, trying the URL form first and
 * falling back to a system class lookup.
 */
package com.quavivex.cafe.ddsi.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;

public class ResourceHelper {

	private static final Logger LOG = Loggers.LOGGER_GENERAL;

	public static InputStream getResourceAsStream(String resource) throws IOException {
		InputStream ret = null;
		try {
			URL url = new URL(resource);
			ret = url.openStream();
		} catch (MalformedURLException e) {
			LOG.debug("Resource  {} is not a URL", resource);
			// Then it must be a System Resource
			ret = System.class.getResourceAsStream(resource);
		}
		return ret;	
	}
}
