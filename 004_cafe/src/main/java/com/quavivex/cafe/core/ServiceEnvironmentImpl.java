/*
 * Service environment whose provider interface is a single static instance, so every call to
 * getSPI returns the same object.
 */
package com.quavivex.cafe.core;

import org.omg.dds.core.ServiceEnvironment;

public class ServiceEnvironmentImpl extends ServiceEnvironment {
	@SuppressWarnings("rawtypes")
	private final static ServiceProviderInterface SPI = new ServiceProviderInterfaceImpl();

	@Override
	@SuppressWarnings("rawtypes")
	public ServiceProviderInterface getSPI() {
		return SPI;
	}
}
