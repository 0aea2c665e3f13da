/*
 * Exposes the locator arrays a transport advertises: metatraffic and default traffic, each unicast
 * and multicast, plus the plain unicast locators.
 */
package com.quavivex.cafe.ddsi.discovery;

import com.quavivex.cafe.ddsi.entities.struct.Locator;

public interface LocatorProvider
{
    Locator[] getMetatrafficMulticastLocators();

    Locator[] getMetatrafficUnicastLocators();

    Locator[] getDefaultMulticastLocators();

    Locator[] getDefaultUnicastLocators();

    Locator[] getUnicastLocators();
}
