/*
 * Service environment whose getSPI returns one ServiceProviderInterfaceImpl, created once and
 * shared by every instance of this class.
 */
package com.quavivex.cafe.ddsi.core;

import org.omg.dds.core.ServiceEnvironment;

public class ServiceEnvironmentImpl extends ServiceEnvironment {

    private static final ServiceProviderInterface SPI =
            new ServiceProviderInterfaceImpl();

    public ServiceEnvironmentImpl() {
    }

    @Override
    public ServiceProviderInterface getSPI() {
        return SPI;
    }

}
