/*
 * Adds CafeDDS options to the DDSI configuration, each a typed option with a property key and a
 * default: four boolean switches for listeners, readers and key hashing, and an integer core pool
 * size for a thread pool executor. Both constructors end up in the Properties-based one.
 */
package com.quavivex.cafe.utils;

import com.quavivex.cafe.ddsi.utils.ConfigOption;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Properties;

public final class CafeConfiguration extends DDSIConfiguration {
	
	/** <code>dds.listeners.useTransportThread</code> (default is <code>false</code>) */
	public final ConfigOption.BooleanOption useTransportThread = new ConfigOption.BooleanOption("dds.listeners.useTransportThread", false);
	/** <code>dds.readers.ignoreReceivedKeyHash</code> (default is <code>false</code>) */
	public final ConfigOption.BooleanOption ignoreReceivedKeyHash = new ConfigOption.BooleanOption("dds.readers.ignoreReceivedKeyHash", false);
	/** <code>dds.readers.storeKeyValues</code> (default is <code>true</code>) */
	public final ConfigOption.BooleanOption storeKeyValues = new ConfigOption.BooleanOption("dds.readers.storeKeyValues", true);
	/** <code>dds.keyHash.alwaysApplyMD5</code> (default is <code>false</code>) */
	public final ConfigOption.BooleanOption alwaysApplyMd5KeyHash = new ConfigOption.BooleanOption("dds.keyHash.alwaysApplyMD5", false);
	
	/** <code>dds.threadpoolexecutor.corepoolsize</code> (default is 3) */
	public final ConfigOption.IntOption threadPoolCorePoolSize = new ConfigOption.IntOption("dds.threadpoolexecutor.corepoolsize", 3);
	
	/**
	 * Without Properties, null is passed on, so the superclass and init receive null.
	 */
	public CafeConfiguration() {
		this(null);
	}
	
	public CafeConfiguration(Properties props) {
		// Field initialisers run only after this super call returns, so the option fields above
		// are assigned by the time init(props) runs; any use of them from inside the superclass
		// constructor would find them still null.
		super(props, true);
		init(props);
	}
}
