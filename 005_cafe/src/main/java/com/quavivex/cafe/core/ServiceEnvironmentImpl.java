/*
 * Service environment whose provider interface is a single ServiceProviderImpl shared by all
 * instances of this class.
 */
package com.quavivex.cafe.core;

import org.omg.dds.core.ServiceEnvironment;

public class ServiceEnvironmentImpl extends ServiceEnvironment {
    private static final ServiceProviderInterface SPI = new ServiceProviderImpl();
    
    @Override
    public ServiceProviderInterface getSPI() {
        return SPI;
    }
    
    public ServiceEnvironmentImpl() {
        super();
    }
    
}
