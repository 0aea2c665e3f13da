/*
 * Maps Java properties onto the public ConfigurationProperty fields of a subclass, found by
 * reflection, and back again. init calls loadProperties, which starts from either the config file
 * named by the system property under getPropertiesPropertyKey or the classpath default named by
 * getDefaultPropertiesFilename. It then layers system properties and forced properties on top, and
 * applyProperties writes each matching key into its field. The same reflective field list drives
 * export, reset, logging and toString. A failure on one field is logged without stopping the loop
 * over the rest.
 */
package com.quavivex.cafe.ddsi.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.slf4j.Logger;

public abstract class AbstractConfiguration {

	private static final Logger LOG = Loggers.LOGGER_CONFIG;

	protected abstract String getDefaultPropertiesFilename();

	protected abstract String getPropertiesPropertyKey();

	/**
	 * Builds a new Properties that maps each field's key to its string form, so the result can be
	 * passed back into applyProperties.
	 */
	public Properties getConfigProperties() {
		Properties configProperties = new Properties();
		for (Field f : getConfigurationFields()) {
			try {
				ConfigurationProperty<?> c = (ConfigurationProperty<?>) f
						.get(this);
				configProperties.put(c.key, c.stringValue());
			} catch (Exception e) {
				LOG.error("INTERNAL ERROR getting Configuration attribute {}",
						f.getName(), e);
			}
		}
		return configProperties;
	}

	/**
	 * Null or empty input leaves every field unchanged. A field whose key is absent keeps its
	 * current value. A value that fails to parse is logged, and the loop moves on to the next
	 * field.
	 */
	public void applyProperties(Properties p) {
		if (p == null || p.isEmpty())
			return;
		for (Field f : getConfigurationFields()) {
			try {
				ConfigurationProperty<?> c = (ConfigurationProperty<?>) f
						.get(this);
				if (c == null)
					continue;
				String propValue = p.getProperty(c.key);
				if (propValue != null) {
					try {
						c.readFromString(propValue);
					} catch (Exception e) {
						LOG.warn("Failed to read configuration {}", c.key, e);
					}
				}
			} catch (Exception e) {
				LOG.error("INTERNAL ERROR setting Configuration attribute {}",
						f.getName(), e);
			}
		}
	}

	public void resetToDefault() {
		for (Field f : getConfigurationFields()) {
			try {
				ConfigurationProperty<?> c = (ConfigurationProperty<?>) f
						.get(this);
				c.reset();
			} catch (Exception e) {
				LOG.error("INTERNAL ERROR resetting Configuration attribute {}",
						f.getName(), e);
			}
		}
	}

	/**
	 * Class.getFields returns only public fields, inherited ones included. A configuration field
	 * must therefore be public and declared as ConfigurationProperty or a subtype for any method
	 * here to see it.
	 */
	public Collection<Field> getConfigurationFields() {
		Collection<Field> result = new ArrayList<Field>();
		for (Field f : getClass().getFields()) {
			if (ConfigurationProperty.class.isAssignableFrom(f.getType()))
				result.add(f);
		}
		return result;
	}

	/**
	 * Tries the string as a URL first and falls back to a file path only on MalformedURLException.
	 * A read failure is logged, and the method returns whatever was loaded, possibly nothing.
	 * Every value is trimmed afterwards, so a trailing space after a value is dropped.
	 */
	public static Properties readConfigFile(final String file) {

		LOG.debug("Load config file: {}", file);
		final Properties p = new Properties();
		try {
			final URL url = new URL(file);
			final URLConnection yc = url.openConnection();
			p.load(yc.getInputStream());
		} catch (MalformedURLException ex) {
			// not a URL: read it as a local file path
			FileInputStream stream = null;
			try {
				stream = new FileInputStream(file);
				p.load(stream);
			} catch (final IOException e) {
				LOG.warn("Failed to load config file from {}", file, e);
			} finally {
				try {
					stream.close();
				} catch (final Exception e1) {
					// ignore
				}
			}
		} catch (final IOException e) {
			LOG.warn("Failed to load config file from {}", file, e);
		}
		// do trim
		for (final String key : p.stringPropertyNames()) {
			p.setProperty(key, p.getProperty(key).trim());
		}
		return p;
	}

	/**
	 * Looks up the default filename at the classpath root. If no such resource exists, an empty
	 * Properties is returned, and init then relies only on system and forced properties.
	 */
	protected Properties readDefaultConfigFile() {
		// Loading default FW properties as defaults
		final URL url = DDSIConfiguration.class.getResource("/"
				+ getDefaultPropertiesFilename());
		final Properties props;
		if (url != null) {
			LOG.debug("Found default config file: {}", url);
			props = readConfigFile(url.toString());
		} else {
			props = new Properties();
		}
		return props;
	}

	protected Properties init() {
		return init(null);
	}

	protected Properties init(Properties forcedProperties) {
		Properties props = loadProperties(forcedProperties);
		applyProperties(props);
		return props;
	}

	/**
	 * Later putAll calls win. If the file sets a key to 1, a system property sets it to 2 and
	 * forcedProperties sets it to 3, the result holds 3.
	 */
	protected Properties loadProperties(Properties forcedProperties) {
		Properties properties;
		if (System.getProperty(getPropertiesPropertyKey()) != null) {
			properties = readConfigFile(System
					.getProperty(getPropertiesPropertyKey()));
		} else {
			properties = readDefaultConfigFile();
		}
		properties.putAll(System.getProperties());
		if (forcedProperties != null)
			properties.putAll(forcedProperties);
		return properties;
	}

	/**
	 * Values still at their default go to trace and overridden ones go to info, so only changed
	 * settings appear at the usual log level.
	 */
	public void logConfigValues(Logger log, String entityName) {
		for (Field f : getConfigurationFields()) {
			try {
				ConfigurationProperty<?> c = (ConfigurationProperty<?>) f
						.get(this);
				if (c.isDefault())
					log.trace("{} : {}", entityName, c);
				else
					log.info("{} : {}", entityName, c);
			} catch (Exception e) {
				log.error("INTERNAL ERROR getting Configuration attribute {}",
						f.getName(), e);
			}
		}
	}

	@Override
	public String toString() {
		String s = "{";
		for (Field f : getConfigurationFields()) {
			try {
				ConfigurationProperty<?> c = (ConfigurationProperty<?>) f
						.get(this);
				s = s + c.toString() + "\t";
			} catch (Exception e) {
				LOG.error(
						"INTERNAL ERROR initializing configuration class "
								+ getClass(), e);
			}
		}
		s = s + "}";
		return s;
	}

	/**
	 * Removes the file-location property and each field's key from the system properties, so a
	 * later loadProperties no longer sees them as overrides.
	 */
	public void resetSystemConf() {
		System.clearProperty(getPropertiesPropertyKey());
		for (Field f : getClass().getFields()) {
			try {
				Object o = f.get(this);
				if (o instanceof ConfigurationProperty<?>) {
					String key = ((ConfigurationProperty<?>) o).key;
					System.clearProperty(key);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

}
