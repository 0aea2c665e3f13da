/*
 * Configuration holder that extends the DDSI configuration with options for listeners, readers,
 * key hashing and thread pool size. Each option is a named ConfigOption with a default value, and
 * the values are filled in from an optional Properties object.
 */
package com.quavivex.cafe.utils;

import com.quavivex.cafe.ddsi.utils.ConfigOption;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Properties;

public final class CafeConfiguration extends DDSIConfiguration {

	public final ConfigOption.BooleanOption useTransportThread = new ConfigOption.BooleanOption(
			"dds.listeners.useTransportThread", false);

	public final ConfigOption.BooleanOption ignoreReceivedKeyHash = new ConfigOption.BooleanOption(
			"dds.readers.ignoreReceivedKeyHash", false);

	public final ConfigOption.BooleanOption storeKeyValues = new ConfigOption.BooleanOption(
			"dds.readers.storeKeyValues", true);

	public final ConfigOption.BooleanOption alwaysApplyMD5 = new ConfigOption.BooleanOption(
			"dds.keyHash.alwaysApplyMD5", false);
	public final ConfigOption.IntegerOption threadPoolCorePoolSize = new ConfigOption.IntegerOption(
			"dds.threadpoolexecutor.corepoolsize", 3);

	public CafeConfiguration() {
		// With no properties, the options keep the defaults declared above unless init supplies
		// other values.
		this(null);
	}
	public CafeConfiguration(final Properties properties) {
		super(properties, true);
		// init runs after the field initializers above, which Java only executes once super(...)
		// has returned, so the options declared here already exist when init is called.
		init(properties);
	}
}
