/*
 * Reads, writes, resets and logs the public fields of the concrete subclass whose type is a
 * ConfigOption, found by reflection, and treats them as one group. Loading goes through init,
 * which calls loadProperties and then applyProperties. The file named by a system property, or
 * else the classpath default, is read first. System properties and then the caller's overrides are
 * laid on top, so later sources win. Each per-field loop catches and logs its own errors, so one
 * failing field does not stop the others.
 */
package com.quavivex.cafe.ddsi.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.slf4j.Logger;

public abstract class AbstractConfiguration {
	private final static Logger LOG = LoggerHolder.LOG;
	
	/**
	 * Name of the classpath resource that is read when no custom config file is given.
	 */
	protected abstract String getDefaultPropertiesFilename();
	/**
	 * System property key whose value is the path or URL of a custom config file.
	 */
	protected abstract String getPropertiesPropertyKey();
	
	public Properties getConfigProperties()
	{
		Properties properties = new Properties();
		for (Field field:getConfigurationFields())
		{				
			try {
				// A null option field throws a NullPointerException on the next line, and the
				// catch below logs it as an internal error.
				ConfigOption option = (ConfigOption) field.get(this);
				properties.put(option.key, option.stringValue());
			} catch (Exception e) {
				LOG.error("INTERNAL ERROR getting Configuration attribute {}",field.getName(),e);
			} 

		}
		return properties;
	}

	public void applyProperties(Properties properties) {
		// A null or empty set leaves every option at its current value.
		if (properties!=null && !properties.isEmpty())
		{
			for (Field field:getConfigurationFields())
			{				
				try {
					ConfigOption option = (ConfigOption) field.get(this);
					if (option==null) continue;
					String value = properties.getProperty(option.key);
					// Keys that are absent leave the option unchanged rather than resetting it.
					if (value == null) continue;
					// The inner try turns a bad value into a warning for that key, kept apart from
					// the reflection errors caught outside.
					try {
						option.parseValue(value);
					} catch (Exception e) {
						LOG.warn("Failed to read configuration {}", option.key, e);
					}
				} catch (Exception e) {
					LOG.error("INTERNAL ERROR setting Configuration attribute {}",field.getName(),e);
				} 
			}
		}
	}

	public void resetToDefault() {
		for (Field field:getConfigurationFields())
		{				
			try {
				ConfigOption option = (ConfigOption) field.get(this);
				option.reset();
			} catch (Exception e) {
				LOG.error("INTERNAL ERROR resetting Configuration attribute {}",field.getName(),e);
			} 
		}
	}
	
	public Collection<Field> getConfigurationFields() {
		Collection<Field> fields = new ArrayList<Field>();
		// getFields returns only public fields, inherited ones included, so a non-public
		// ConfigOption field is never seen by any of the loops.
		for (Field field:getClass().getFields())
		{
			if (ConfigOption.class.isAssignableFrom(field.getType())) {
				fields.add(field);
			}
		}
		return fields;
	}
	public static Properties readConfigFile(String configFilePath)
	{
		LOG.debug("Load config file: {}",configFilePath);
		Properties properties = new Properties();
		try {
			// The path is tried as a URL first; a plain path such as "conf/x.properties" has no
			// protocol, so it throws MalformedURLException and is opened as a file instead.
			properties.load(new URL(configFilePath).openConnection().getInputStream());
		} catch (MalformedURLException e){
			FileInputStream inFile = null;
			try {
				inFile = new FileInputStream(configFilePath);
				properties.load(inFile);
			} catch (IOException e2) {
				LOG.warn("Failed to load config file from {}",configFilePath,e2);
			} finally {
				try { inFile.close(); } catch (Exception e3) {}
			}
		} catch (IOException e) {
			// On a failed load the method still returns what was read, possibly an empty set.
			LOG.warn("Failed to load config file from {}",configFilePath,e);
		}

		// Trim properties
		for (String key:properties.stringPropertyNames())
		{
			// Only values are trimmed, so "  5 " is parsed as "5"; keys are left as they are.
			properties.setProperty(key, properties.getProperty(key).trim());
		}
			
		return properties;
	}
	
	protected Properties readDefaultConfigFile()
	{
		URL resource;
		// The leading "/" makes the lookup absolute from the classpath root, and the resource URL
		// string then takes the URL branch of readConfigFile.
		if ((resource = DDSIConfiguration.class.getResource("/"+getDefaultPropertiesFilename()))!=null)
		{
			LOG.debug("Found default config file: {}",resource);
			return readConfigFile(resource.toString());
		} else {
			return new Properties();
		}
	}
	
	/**
	 * @see #init(Properties)
	 */
	protected Properties init() {
		return init(null);
	}
	
	/**
	 * Inits this configuration:<ul>
	 * <li/>loads the custom properties file if the property named by {@link #getPropertiesPropertyKey()} is defined,
	 * otherwise the default properties file,
	 * <li/>overrides entries with java system properties and parameters passed in <code>overiddenProperties</code>
	 * <li/>calls {@link #applyProperties(Properties)}
	 * </ul>
	 * 
	 * 
	 * @param overiddenProperties	 
	 * 			override current configuration.
	 * 			Can be null
	 */
	protected Properties init(Properties overiddenProperties) {
		Properties properties = loadProperties(overiddenProperties);
		applyProperties(properties);
		return properties;
	}

	
	protected Properties loadProperties(Properties overiddenProperties) {
		Properties properties = null;
		// Try to read properties from the file given in the appropriate JVM parameter
		String configFilePath;
		// A custom file replaces the default file entirely; the two are never merged.
		if ((configFilePath = System.getProperty(getPropertiesPropertyKey())) != null) {
			properties = readConfigFile(configFilePath);
		}
		else {
			properties = readDefaultConfigFile();
		}
		
		// Every JVM property is copied and overwrites file values with the same key;
		// applyProperties later reads only the option keys.
		properties.putAll(System.getProperties());
		
		if (overiddenProperties!=null) {
			// Caller overrides are applied last, so they win over both the file and the system
			// properties.
			properties.putAll(overiddenProperties);
		}
		return properties;
	}

	// -------------------------------------------------------------------------
	// --- toString() with values with default or loaded form property --------
	// -------------------------------------------------------------------------
	public void logConfigValues(Logger log, String header) {
		for (Field field:getConfigurationFields())
		{				
			try {
				ConfigOption option = (ConfigOption) field.get(this);
				// Options still at their default go to trace, so at info level only changed values
				// are printed.
				if (option.isDefault()) {
					log.trace("{} : {}",header, option);	
				} else {
					log.info("{} : {}",header,option);
				}
			} catch (Exception e) {
				log.error("INTERNAL ERROR getting Configuration attribute {}",field.getName(),e);
			} 
		}
	}

	@Override
	public String toString() {
		String optionString = "{";
		for (Field field:getConfigurationFields())
		{				
			try {
				ConfigOption option = (ConfigOption) field.get(this);
				optionString+=option.toString()+"\t";
			} catch (Exception e) {
				LOG.error("INTERNAL ERROR initializing configuration class "+this.getClass(), e);
			}
		}
		optionString += "}";
		return optionString;
	}

	public void resetSystemConf() {
		// Clears the config-file key and every option key from the system properties, so a later
		// init falls back to the default file and file values.
		System.clearProperty(getPropertiesPropertyKey());
		for (Field field:getClass().getFields())
		{
			Object o;
			try {
				// Unlike the other loops, this checks the field's value, so null fields are
				// skipped quietly.
				if ((o=field.get(this)) instanceof ConfigOption) {
					System.clearProperty(((ConfigOption)o).key);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}		
	}

}
