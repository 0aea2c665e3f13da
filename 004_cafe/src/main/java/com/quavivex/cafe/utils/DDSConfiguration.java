/*
 * Adds DDS-level settings on top of the DDSI configuration: each field is a typed property with a
 * key and a default, and the second constructor passes the forced properties to the parent.
 */
package com.quavivex.cafe.utils;

import com.quavivex.cafe.ddsi.utils.ConfigurationProperty;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Properties;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DDSConfiguration extends DDSIConfiguration {
    public final ConfigurationProperty.BooleanTyped LISTENERS_USE_TRANSPORT_THREAD = new ConfigurationProperty.BooleanTyped("dds.listeners.useTransportThread", false);
    public final ConfigurationProperty.BooleanTyped READERS_IGNORERECEIVEDKEYHASH = new ConfigurationProperty.BooleanTyped("dds.readers.ignoreReceivedKeyHash", false);
    // The only boolean here that defaults to true.
    public final ConfigurationProperty.BooleanTyped READERS_STOREKEYVALUES = new ConfigurationProperty.BooleanTyped("dds.readers.storeKeyValues", true);
    public final ConfigurationProperty.BooleanTyped KEY_HASH_ALWAYS_MD5 = new ConfigurationProperty.BooleanTyped("dds.keyHash.alwaysApplyMD5", false);
    // Thread pool core size, 3 unless configured.
    public final ConfigurationProperty.IntegerTyped CORE_POOL_SIZE = new ConfigurationProperty.IntegerTyped("dds.threadpoolexecutor.corepoolsize", 3);

    public DDSConfiguration() {
        super();
    }

    public DDSConfiguration(Properties forcedProperties) {
        super(forcedProperties);
    }
}
