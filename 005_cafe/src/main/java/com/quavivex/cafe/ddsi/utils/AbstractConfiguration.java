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
 * Options are the public fields, inherited ones included, whose type is a ConfigOption. Each is
 * matched to properties by its key.
 */
public abstract class AbstractConfiguration {

    private static final Logger LOG = Loggers.configLogger;
    private boolean loadProperties;

    public AbstractConfiguration() {
        this(true);
    }

    public AbstractConfiguration(boolean loadProperties) {
        this.loadProperties = loadProperties;
    }

    /**
     * Provide the default file name (without path) where the configuration properties are stored.
     * The file is looked up at the root of the classpath.
     *
     * @return The default file name for the properties file.
     */
    protected abstract String getDefaultPropertiesFilename();

    /**
     * Provide the property key which can be used with -D to select the main properties file.
     * @return The property key for the main properties file.
     */
    protected abstract String getPropertiesPropertyKey();

    public Properties getConfigProperties() {
        Properties props = new Properties();

        for (Field f : getConfigurationFields()) {
            try {
                // A null field throws here; it is logged and that option is left out.
                ConfigOption cfOpt = (ConfigOption) f.get(this);
                props.put(cfOpt.key, cfOpt.stringValue());

            } catch (Exception e) {
                LOG.error("INTERNAL ERROR getting Configuration attribute {}", f.getName(), e);
            }
        }

        return props;
    }

    public List<String> getConfigKeys() {
        // The keys are returned sorted, so listings are stable whatever the hash order of the
        // Properties.
        List keys = Collections.list(getConfigProperties().keys());

        Collections.sort(keys);
        return keys;
    }

    public boolean containsProperty(String key) {
        return (getConfigProperties().containsKey(key));
    }

    /**
     * Applies the given properties to the matching configuration options.
     */
    public void applyProperties(Properties cfgProps) {
        // Options whose key is absent are left unchanged. A value that fails to parse is logged
        // and leaves that option as it was.
        if (cfgProps == null || cfgProps.isEmpty()) {
            return;
        }

        for (Field f : getConfigurationFields()) {
            try {
                ConfigOption cfgOption = (ConfigOption) f.get(this);
                if (cfgOption == null)
                    continue;

                String str = cfgProps.getProperty(cfgOption.key);
                if (str != null) {
                    try {
                        cfgOption.parseValue(str);
                    } catch (Exception ex) {
                        LOG.warn("Failed to read configuration {}", cfgOption.key, ex);
                    }
                }
            } catch (Exception e) {
                LOG.error("INTERNAL ERROR setting Configuration attribute {}", f.getName(), e);
            }
        }
    }

    public void resetToDefault() {
        for (Field f : getConfigurationFields()) {
            try {
                ConfigOption cfgOption = (ConfigOption) f.get(this);
                cfgOption.reset();


            } catch (Exception e) {
                LOG.error("INTERNAL ERROR resetting Configuration attribute {}", f.getName(), e);
            }
        }
    }

    public Collection<Field> getConfigurationFields() {
        Collection<Field> cfgFields = new ArrayList<Field>();

        // getFields only sees public fields, so non-public options are ignored by every method
        // here.
        for (Field f : this.getClass().getFields()) {
            if (ConfigOption.class.isAssignableFrom(f.getType())) {
                cfgFields.add(f);
            }
        }

        return cfgFields;
    }

    /**
     * Never throws: if loading fails it logs and returns what was read, possibly nothing. Values
     * are trimmed, so a trailing "\r" from a Windows-edited file does not reach parseValue.
     */
    public static Properties readConfigFile(String filename) {
        LOG.debug("Load config file: {}", filename);

        Properties config = new Properties();

        InputStream is = null;
        try {
            is = PlatformSupport.getInstance().openResource(filename);
            config.load(is);
        } catch (Exception e) {
            LOG.warn("Failed to load config file from {} : {}", filename, e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

        // Trim all values to remove possible carriage returns.
        for (String propName : config.stringPropertyNames()) {
            config.setProperty(propName, config.getProperty(propName).trim());
        }
        return config;
    }

    /**
     * Load the default configuration file from the root of the classpath.
     *
     * @return the loaded properties, empty if the file is not found
     */
    protected Properties readDefaultConfigFile() {
        // Looked up through DDSIConfiguration's class, whatever the subclass, and opened by its
        // URL string.
        URL url = DDSIConfiguration.class.getResource("/" + getDefaultPropertiesFilename());

        if (url != null) {
            LOG.debug("Found default config file: {}", url);

            return readConfigFile(url.toString());

        } else {
            return new Properties();
        }
    }



    /**
     * Configuration loading sequence is as follows
     *  - Config file located by the system property named by getPropertiesPropertyKey() if defined,
     *    otherwise the default config file in the classpath.
     *  - JVM system properties.
     *  - Runtime supplied properties.
     */
    protected Properties init(Properties properties) {
        Properties mergedProperties = loadProperties(properties);
        applyProperties(mergedProperties);
        return mergedProperties;
    }

    /**
     * Later putAll calls override earlier ones: file, then all JVM system properties, then the
     * given properties. Unrelated system properties ride along but are ignored by applyProperties.
     * With loadProperties false, only the given properties count.
     */
    protected Properties loadProperties(Properties properties) {
        Properties configProperties = new Properties();

        if (loadProperties) {
            if (System.getProperty(getPropertiesPropertyKey()) != null) {
                configProperties = readConfigFile(System.getProperty(getPropertiesPropertyKey()));
            } else {
                configProperties = readDefaultConfigFile();
            }
            configProperties.putAll(System.getProperties());
        }
        if (properties != null) {
            configProperties.putAll(properties);
        }
        return configProperties;
    }

    public void logConfigValues(org.slf4j.Logger variableLog, String logPrefix, boolean showDefaultVariables) {
        for (Field field : getConfigurationFields()) {
            try {
                ConfigOption configOption = (ConfigOption) field.get(this);
                // Default values go to trace. Non-default values go to info when
                // showDefaultVariables is true, and to debug otherwise.
                if (configOption.isDefault()) {
                    variableLog.trace("{} : {}", logPrefix, configOption);
                } else if (showDefaultVariables) {
                    variableLog.info("{} : {}", logPrefix, configOption);
                } else {
                    variableLog.debug("{} : {}", logPrefix, configOption);
                }
            } catch (Exception e) {
                variableLog.error("INTERNAL ERROR getting Configuration attribute {}", field.getName(), e);
            }
        }
    }

    @Override
    public String toString() {
        String buffer = "{";
        for (Field field : getConfigurationFields()) {
            try {
                ConfigOption configOption = (ConfigOption) field.get(this);
                buffer += configOption.toString() + "\t";
            } catch (Exception e) {
                LOG.error("INTERNAL ERROR initializing configuration class " + this.getClass(), e);
            }
        }
        buffer += "}";

        return buffer;
    }

    /**
     * Remove the system property for the properties file name and all configuration options.
     *
     * Unlike {@code resetToDefault()}, no fields are modified.
     */
    public void resetSystemConf() {
        // Clears these keys so a later loadProperties in the same JVM no longer picks up earlier
        // -D or programmatic values.
        System.clearProperty(getPropertiesPropertyKey());
        for (String key : getConfigKeys()) {
            System.clearProperty(key);
        }
    }
}
