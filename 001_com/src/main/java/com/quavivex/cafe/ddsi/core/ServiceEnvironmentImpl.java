/*
 * Service environment whose single ServiceProviderImpl is held statically and returned by every
 * getSPI call.
 */
package com.quavivex.cafe.ddsi.core;

import org.omg.dds.core.ServiceEnvironment;

public class ServiceEnvironmentImpl extends ServiceEnvironment {

	private static final ServiceProviderInterface SPI = new ServiceProviderImpl();

	@Override
	public ServiceProviderInterface getSPI() {
		return SPI;
	}
}
