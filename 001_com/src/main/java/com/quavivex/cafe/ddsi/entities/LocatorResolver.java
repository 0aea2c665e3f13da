package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.Locator;

import java.util.Collection;

/**
 * Selector for locators based on endpoint info.
 * 
 */
public interface LocatorResolver {

    /* Selects the locators to reach the given remote readers. */

    public Collection<Locator> selectLocators(Collection<? extends RemoteEndpointInfo> readers, int reliabilityAttrib);

}
