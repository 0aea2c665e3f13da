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
 * This abstract class should be extended to provide configuration properties for a specific service.
 */
public abstract class AbstractConfiguration {

    /**
     * Subclasses expose options as public ConfigOption fields, found by reflection. Each option's
     * key doubles as its property name.
     */
    private static final Logger LOG = Loggers.configLogger;
    /**
     * When false, neither a properties file nor the system properties are read. Only the map
     * passed to init is applied.
     */
    private boolean loadProperties;

    public AbstractConfiguration() {
        this(true);
    }

    public AbstractConfiguration(boolean loadProperties) {
        this.loadProperties = loadProperties;
    }

    /**
     * Return the name of the default properties file, looked up as a classpath resource.
     */
    protected abstract String getDefaultPropertiesFilename();

    /**
     * Return the name of the property to inspect to detect a properties file (or URI).
     *
     * @return the key as a string
     */
    protected abstract String getPropertiesPropertyKey();

    public Properties getConfigProperties() {
        Properties properties = new Properties();
        for (Field field : getConfigurationFields()) {
            try {
                // A null or non-ConfigOption field value fails here. It is logged, and that key is
                // left out.
                ConfigOption str = (ConfigOption) field.get(this);
                properties.put(str.key, str.stringValue());
            } catch (Exception e) {
                LOG.error("INTERNAL ERROR getting Configuration attribute {}", field.getName(), e);
            }
        }
        return properties;
    }

    public List<String> getConfigKeys() {
        // Sorted so the key order does not depend on Hashtable order.
        ArrayList list = Collections.list(getConfigProperties().keys());
        Collections.sort(list);
        return list;
    }

    public boolean containsProperty(String key) {
        return getConfigProperties ().containsKey (key);
    }

    public void applyProperties(Properties propMap) {
        // A null or empty map leaves every option unchanged.
        if (propMap == null || propMap.isEmpty()) {
            return;
        }

        for (Field field : getConfigurationFields()) {
            try {
                ConfigOption conf = (ConfigOption) field.get(this);
                // Fields still null are skipped. A parse failure is logged for its key only, so
                // the other options are still applied.
                if (conf != null) {
                    String valStr = propMap.getProperty(conf.key);
                    if (valStr != null) {
                        try {
                            conf.parseValue(valStr);
                        } catch (Exception ex) {
                            LOG.warn("Failed to read configuration {}", conf.key, ex);
                        }
                    }
                }
            } catch (Exception e) {
                LOG.error("INTERNAL ERROR setting Configuration attribute {}", field.getName(), e);
            }
        }
    }

    public void resetToDefault() {
        for (Field field : getConfigurationFields()) {
            try {
                ConfigOption conf = (ConfigOption) field.get(this);
                // Assigns the default directly, without going through parseValue.
                conf.value = conf.defaultValue;
            } catch (Exception e) {
                LOG.error("INTERNAL ERROR resetting Configuration attribute {}", field.getName(), e);
            }
        }
    }

    public Collection<Field> getConfigurationFields() {
        Collection<Field> fields = new ArrayList<Field>();
        // getFields returns public fields only, inherited ones included, in no specified order.
        for (Field field : getClass().getFields()) {
            if (ConfigOption.class.isAssignableFrom(field.getType())) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Never throws on a missing or unreadable source. Whatever was loaded is returned, possibly
     * empty.
     */
    public static Properties readConfigFile(String propertiesUri) {
        LOG.debug("Load config file: {}", propertiesUri);
        Properties properties = new Properties();
        InputStream propStream = null;
        try {
            propStream = SystemUtils.Instance().openInputStream(propertiesUri);
            properties.load(propStream);
        } catch (Exception e) {
            LOG.warn("Failed to load config file from {} : {}", propertiesUri, e.toString());
        } finally {
            try {
                if (propStream != null) {
                    propStream.close();
                }
            } catch (IOException ioe) {
            }
        }

        // Properties.load keeps trailing whitespace in values, so values are trimmed here.
        for (String name : properties.stringPropertyNames()) {
            properties.setProperty(name, properties.getProperty(name).trim());
        }

        return properties;
    }

    /**
     * Reads the default properties.
     *
     * @return loaded properties, or empty properties if no default file was found.
     */
    protected Properties readDefaultConfigFile() {
        // The leading slash makes the path absolute from the classpath root, whichever subclass is
        // running.
        URL defaultProperties = DDSIConfiguration.class.getResource(new StringBuilder("/").append(getDefaultPropertiesFilename()).toString());
        if (defaultProperties != null) {
            LOG.debug("Found default config file: {}", defaultProperties);
            return readConfigFile(defaultProperties.toString());
        }
        return new Properties();
    }

    /**
     * Loads the configuration properties and applies them to this configuration.
     *
     * @param cmdPropMap properties that override the loaded ones, may be null
     * @return the properties that were applied
     */
    protected Properties init(Properties cmdPropMap) {
        Properties properties = loadProperties(cmdPropMap);
        applyProperties(properties);
        return properties;
    }

    /**
     * Collects the configuration properties from the properties file and the system
     * properties (if enabled), overridden by the given properties.
     *
     * @param cmdPropMap properties that override the loaded ones, may be null
     * @return the collected properties
     */
    protected Properties loadProperties(Properties cmdPropMap) {
        Properties p = new Properties();

        // Precedence, lowest first: properties file, then system properties, then cmdPropMap. A
        // file named by the system property replaces the default file entirely.
        if (loadProperties) {
            if (System.getProperty(getPropertiesPropertyKey()) != null) {
                p = readConfigFile(System.getProperty(getPropertiesPropertyKey()));
            } else {
                p = readDefaultConfigFile();
            }

            // Load default properties first, and then override by system properties
            p.putAll(System.getProperties());
        }

        if (cmdPropMap != null) {
            // override by provided properties
            p.putAll(cmdPropMap);
        }

        return p;
    }

    public void logConfigValues(Logger logger, String comment, boolean highlight) {
        for (Field field : getConfigurationFields()) {
            try {
                ConfigOption str = (ConfigOption) field.get(this);
                // Values equal to their default are logged only at trace. Changed ones go to info
                // or debug.
                if ((str.defaultValue == null) ? str.value == null : (str.defaultValue.equals(str.value))) {
                    logger.trace("{} : {}", comment, str);
                } else {
                    if (highlight) {
                        logger.info("{} : {}", comment, str);
                    } else {
                        logger.debug("{} : {}", comment, str);
                    }
                }
            } catch (Exception e) {
                logger.error("INTERNAL ERROR getting Configuration attribute {}", field.getName(), e);
            }
        }
    }

    @Override
    public String toString() {
        String ret = "{";
        for (Field field : getConfigurationFields()) {
            try {
                ConfigOption str = (ConfigOption) field.get(this);
                ret += str.toString() + "\t";
            } catch (Exception e) {
                LOG.error("INTERNAL ERROR initializing configuration class " + getClass(), e);
            }
        }
        ret += "}";
        return ret;
    }

    /**
     * Will clear the system properties used to configure this.
     */
    public void resetSystemConf() {
        // Also clears every option key, so the next loadProperties no longer sees earlier system
        // property overrides.
        System.clearProperty(getPropertiesPropertyKey());
        for (String key : getConfigKeys()) {
            System.clearProperty(key);
        }
    }
}
