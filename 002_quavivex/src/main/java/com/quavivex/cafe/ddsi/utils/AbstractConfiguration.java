package com.quavivex.cafe.ddsi.utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Handles configuration properties for this project
 * */
public abstract class AbstractConfiguration {

    /**
     * Logger
     */
    // CHECKSTYLE:OFF
    private static final Logger LOG = Loggers.LOGGER_CONFIG;
    // CHECKSTYLE:ON
    
    private boolean loadProperties;
    
    /**
     * Properties from files and system properties are read when init runs.
     */
    public AbstractConfiguration() {
        this(true);
    }
    
    /**
     * With false, loadProperties skips files and system properties and uses only the forced
     * properties.
     */
    public AbstractConfiguration(boolean loadProperties) {
        this.loadProperties = loadProperties;
    }
    
    protected abstract String getDefaultPropertiesFilename();
    protected abstract String getPropertiesPropertyKey();
    
    /**
     * Retrieve String Properties.
     * 
     * @return a Properties Object
     */
    public Properties getConfigProperties() {
        Properties configProperties = new Properties();

        // Rebuilt from the current field values on every call. A field that fails, such as one
        // holding null, is logged and left out, and the others are still collected.
        for (Field f : this.getConfigurationFields()) {
            try {
                // CHECKSTYLE:OFF
                ConfigurationProperty<?> c = (ConfigurationProperty<?>) f.get(this);
                // CHECKSTYLE:ON
                configProperties.put(c.key, c.stringValue());

            } catch (Exception e) {
                LOG.error("INTERNAL ERROR getting Configuration attribute {}", f.getName(), e);

            }
        }
        return configProperties;
    }

    /**
     * Return keys as Strings
     * 
     * @return List of String, never null, ascending ordered
     */
    public List<String> getConfigKeys() {
        // Reflection gives fields in no set order, so keys are sorted to make the result stable.
        List<String> result = new ArrayList<String>(this.getConfigProperties().stringPropertyNames());
        Collections.sort(result);
        return result;

    }

    /**
     * Check a Property exists
     * 
     * @param key : Key to find
     * @return true if this configurationProperties owns this configuration's key
     */
    public boolean containsProperty(String key) {
        // Builds the whole Properties set on each call.
        return this.getConfigProperties().containsKey(key);
    }

    /**
     * Set Property for this project
     * 
     * @param p : Properties containing the values. Null or empty is ignored.
     * 
     */
    public void applyProperties(Properties p) {
        // Fields whose key is absent from p keep their current value. Nothing is reset.
        if (p == null || p.isEmpty()) {
            return;
        }
        
        for (Field f : this.getConfigurationFields()) {
            try {
                ConfigurationProperty<?> c = (ConfigurationProperty<?>) f.get(this);
                // Unset fields are skipped here without logging.
                if (c == null) {
                	continue;
                }
            
                String propValue = p.getProperty(c.key);
            
                if (propValue != null){
                    try {
                        // A value that fails to parse only logs a warning. The loop goes on with
                        // the remaining fields.
                        c.readFromString(propValue);
                    } catch (Exception e) {
                        LOG.warn("Failed to read configuration {}", c.key, e);
                    }
                }
            } catch (Exception e) {
                LOG.error("INTERNAL ERROR setting Configuration attribute {}", f.getName(), e);
            }
        }
    }

    /**
     * reset all properties to default value
     */
    public void resetToDefault() {

        for (Field f : this.getConfigurationFields()) {
            try {
                // CHECKSTYLE:OFF
                ConfigurationProperty<?> c = (ConfigurationProperty<?>) f.get(this);
                // CHECKSTYLE:ON
                c.reset();

            } catch (Exception e) {
                LOG.error("INTERNAL ERROR resetting Configuration attribute {}", f.getName(), e);

            }
        }
    }

    /**
     * Return all Configuration attributes fields.
     * 
     * @return a Collection of fields (never null but may be empty).
     * */
    public Collection<Field> getConfigurationFields() {

        Collection<Field> result = new ArrayList<Field>();
        // getFields sees only public fields, inherited ones included. A configuration property
        // must therefore be a public field to be read, applied or reset.
        for (Field f : this.getClass().getFields()) {
            if (ConfigurationProperty.class.isAssignableFrom(f.getType())) {
                result.add(f);
            }
        }
        return result;

    }

    /**
     * Load properties from a file
     * 
     * @param file Path to configuration file
     * @return Properties Object
     */
    public static Properties readConfigFile(String file) {
        // Never returns null. If reading fails, the result may be empty or hold only the entries
        // read before the failure.
        LOG.debug("Load config file: {}", file);
        Properties p = new Properties();
        InputStream inStream = null;
        try {
            inStream = SystemUtils.Instance().openInputStream(file);
            p.load(inStream);
        } catch (Exception e) {
            LOG.warn("Failed to load config file from {} : {}", file, e.toString());
        } finally {
        	if (inStream != null) {
        		try {
					inStream.close();
				} catch (IOException e) {
					// Ignore
				}
        	}
        }

         
        // remove leading and trailing whitespaces from values. As default whitespaces are
        // not removed by Java. Otherwise value might have leading and / or trailing 
        // whitespaces, which is not expected and might results in errors.
        for (String key : p.stringPropertyNames()) {
            // A line "port=7400  " yields "7400".
            p.setProperty(key, p.getProperty(key).trim());
        }
        return p;
    }

    /**
     * Default config file will be searched in this project jar.
     * 
     * @return Properties Object
     */
    protected Properties readDefaultConfigFile() {
        // The leading "/" makes the name absolute from the classpath root. A missing resource
        // gives empty Properties, not an error.
        URL url = DDSIConfiguration.class.getResource("/" + this.getDefaultPropertiesFilename());
        if (url != null) {
            LOG.debug("Found default config file: {}", url);
            return AbstractConfiguration.readConfigFile(url.toString());
        } else {
            // CHECKSTYLE:OFF
            return new Properties();
            // CHECKSTYLE:ON
        }
    }

    /**
     * Print values
     * 
     * @param log logger
     * @param entityName used in logs
     * @param atInfoLevel true to log non-default values at info level instead of debug
     */
    public void logConfigValues(Logger log, String entityName, boolean atInfoLevel)
    {
        // Values still at their default go to trace only, so the debug and info output shows just
        // what differs.
        for (Field f : this.getConfigurationFields()) {
            try {
                // CHECKSTYLE:OFF
                ConfigurationProperty<?> c = (ConfigurationProperty<?>) f.get(this);
                // CHECKSTYLE:ON
                if (c.isDefault()) {
                    log.trace("{} : {}", entityName, c);
                } else if (atInfoLevel) {
                    log.info("{} : {}", entityName, c);
                } else {
                    log.debug("{} : {}", entityName, c);
                }
            } catch (Exception e) {
                log.error("INTERNAL ERROR getting Configuration attribute {}", f.getName(), e);
            }
        }
    }

    /** for debug */
    @Override
    public String toString() {
        String s = "{";
        for (Field f : this.getConfigurationFields()) {
            try {
                // CHECKSTYLE:OFF
                ConfigurationProperty<?> c = (ConfigurationProperty<?>) f.get(this);
                // CHECKSTYLE:ON
                s += c.toString() + "\t";
            } catch (Exception e) {
                LOG.error("INTERNAL ERROR initializing configuration class " + this.getClass(), e);
            }
        }
        s += '}';
        return s;
    }

    /**
     * Reset system properties
     */
    public void resetSystemConf() {
        // Also clears the file-location key, so a later loadProperties falls back to the default
        // file.
        System.clearProperty(getPropertiesPropertyKey());
        for (String key : getConfigKeys()) {
            System.clearProperty(key);
        }
    }
    
    /**
     * Precedence from low to high is config file, system properties, then forcedProperties. A key
     * set to 1 in the file, 2 with -D and 3 in forcedProperties ends as 3. All system properties
     * are copied, not only configuration keys, but applyProperties reads only known keys.
     */
    protected Properties loadProperties(Properties forcedProperties) {
        
        Properties properties = new Properties();

        if (loadProperties) {
            // get properties.
            if (System.getProperty(getPropertiesPropertyKey()) != null) {
                // A file named by this system property replaces the jar default file entirely; the
                // two are not merged.
                properties = readConfigFile(System.getProperty(getPropertiesPropertyKey()));
            } else {
                properties = readDefaultConfigFile();
            }

            // System properties have priority over jar default file.
            properties.putAll(System.getProperties());
        }
        
        if (forcedProperties != null) {
            properties.putAll(forcedProperties);
        }
        
        return properties;
    }
    
    /**
     * Returns the merged set that was applied, including keys that no field uses.
     */
    protected Properties init(Properties forcedProperties) {
        
        // get properties.
        Properties props = loadProperties(forcedProperties);

        // Apply them to all objects.
        this.applyProperties(props);
        
        return props;
    }
}
