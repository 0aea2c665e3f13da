/*
 * Extends the DDSI configuration with DDS-level settings. Each setting is a typed property with a
 * key and a default: using the transport thread for listeners, ignoring received key hashes,
 * storing key values in readers, always applying MD5 to key hashes, and a core pool size of 3.
 */
package com.quavivex.cafe.utils;

import com.quavivex.cafe.ddsi.utils.ConfigurationProperty;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Properties;

public class DDSConfiguration extends DDSIConfiguration
{
    public DDSConfiguration()
    {
        this(null);
    }

    public DDSConfiguration(Properties forcedProperties)
    {
        this(forcedProperties, true);
    }

    public DDSConfiguration(Properties forcedProperties, boolean loadProperties)
    {
        super(forcedProperties, loadProperties);
        // Field initializers run after the superclass constructor and before this call, so the
        // properties declared below already exist when init runs.
        init(forcedProperties);
    }

    public final ConfigurationProperty.BooleanTyped LISTENERS_USE_TRANSPORT_THREAD = new ConfigurationProperty.BooleanTyped("dds.listeners.useTransportThread", false);
    
    public final ConfigurationProperty.BooleanTyped READERS_IGNORERECEIVEDKEYHASH = new ConfigurationProperty.BooleanTyped("dds.readers.ignoreReceivedKeyHash", false);
    
    public final ConfigurationProperty.BooleanTyped READERS_STOREKEYVALUES = new ConfigurationProperty.BooleanTyped("dds.readers.storeKeyValues", true);
    
    public final ConfigurationProperty.BooleanTyped KEY_HASH_ALWAYS_MD5 = new ConfigurationProperty.BooleanTyped("dds.keyHash.alwaysApplyMD5", false);
    
    public final ConfigurationProperty.IntegerTyped CORE_POOL_SIZE = new ConfigurationProperty.IntegerTyped("dds.threadpoolexecutor.corepoolsize", 3);
}
