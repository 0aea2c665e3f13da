/*
 * Opens a named resource as an InputStream by trying sources in a fixed order and returning the
 * first that yields a stream: the thread context class loader, this class's loader, the system
 * class loader, System.class, a URL, a file path, then paths under the user's home and working
 * directories. Null or empty names and names found nowhere return null instead of throwing, while
 * I/O failures during opening propagate as IOException. The caller must close the returned stream.
 */
package com.quavivex.cafe.ddsi.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;

public class ResourceLoader {

	private final static Logger LOG = Loggers.RESOURCE_LOGGER;

	public static InputStream getResourceAsStream(String resourcePath)
			throws IOException {
		if ((resourcePath == null) || (resourcePath.isEmpty())) {
			LOG.trace("Resource name is null or empty. Nothing to load");
			return null;
		}
		ClassLoader classLoader;
		URL res;
		InputStream inStream;
		LOG.trace("0-Try to get ressource {} using the Thread Context Loader",
				resourcePath);
		// Each class loader step is skipped when the loader is null or does not know the resource.
		if (((classLoader = Thread.currentThread().getContextClassLoader()) != null)
				&& ((res = classLoader.getResource(resourcePath)) != null)) {
			inStream = res.openStream();
			LOG.debug("Load ressource {} from context ClassLoader",
					resourcePath);
			return inStream;
		}
		LOG.trace(
				"1-Try to get ressource {}"
						+ " using the classloader that loaded this ResourceHelper class",
				resourcePath);
		if (((classLoader = ResourceLoader.class.getClassLoader()) != null)
				&& ((res = classLoader.getResource(resourcePath)) != null)) {
			inStream = res.openStream();
			LOG.debug("Load ressource {} from ClassLoader", resourcePath);
			return inStream;
		}
		LOG.trace("2-Try to get ressource {} from the classpath {}",
				resourcePath, System.getProperty("java.class.path"));
		if ((res = ClassLoader.getSystemResource(resourcePath)) != null) {
			inStream = res.openStream();
			LOG.debug("Load ressource {} from classpath", resourcePath);
			return inStream;
		}
		File file;
		LOG.trace("3-Try to get ressource {} using System.class", resourcePath);
		// Class.getResourceAsStream resolves names without a leading slash relative to the
		// java.lang package, so this step mainly serves absolute names such as /config.xml.
		if ((inStream = System.class.getResourceAsStream(resourcePath)) != null) {
			LOG.debug("Load ressource {} from System.class", resourcePath);
			return inStream;
		}
		try {
			LOG.trace("4-Try to get ressource {} as an url", resourcePath);
			// Any text that parses as a URL is opened here, so an unreachable URL throws
			// IOException instead of falling through to the file steps; only a malformed URL
			// continues.
			inStream = new URL(resourcePath).openStream();
			LOG.debug("Load ressource {} as an url", resourcePath);
			return inStream;
		} catch (MalformedURLException mfE) {
			LOG.trace("Resource {} is not an url", resourcePath);
		}
		LOG.trace("5-Try to get ressource {} as a filesystem absolute path",
				resourcePath);
		// A relative name resolves here against the working directory, so this step also accepts
		// relative paths.
		if ((file = new File(resourcePath)).exists()) {
			LOG.debug("Load resource {} from filesystem", resourcePath);
			return new FileInputStream(file);
		}
		LOG.trace(
				"6-Try to get ressource {} using filesystem path relative to {}",
				resourcePath, System.getProperty("user.home"));
		if ((file = new File(System.getProperty("user.home") + "/"
				+ resourcePath)).exists()) {
			LOG.debug("Load resource {} from filesystem", System
					.getProperty("user.home") + "/" + resourcePath);
			return new FileInputStream(file);
		}
		LOG.trace(
				"7-Try to get ressource {} using filesystem path relative to {}",
				resourcePath, System.getProperty("user.dir"));
		if ((file = new File(System.getProperty("user.dir") + "/"
				+ resourcePath)).exists()) {
			LOG.debug("Load resource {} from filesystem", System
					.getProperty("user.dir") + "/" + resourcePath);
			return new FileInputStream(file);
		}
		LOG.warn("Resource {} not found", resourcePath);
		return null;
	}
}
