/*
 * Service environment whose provider interface is one ServiceProviderImpl, created when the class
 * loads and shared by every instance.
 */
package com.quavivex.cafe.ddsi.core;

import org.omg.dds.core.ServiceEnvironment;

public final class ServiceEnvironmentImpl2 extends ServiceEnvironment {
	private static final ServiceEnvironment.ServiceProviderInterface SPI =
			new ServiceProviderImpl();

	@Override
	public final ServiceEnvironment.ServiceProviderInterface getSPI() {
		return SPI;
	}
}
