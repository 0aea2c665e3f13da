/*
 * Describes a participant read-only: its GUID, cluster ID, vendor and protocol-version bytes,
 * lease duration, service level and user data, plus default and metatraffic locator arrays.
 */
package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;

import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.UserData;

public interface ParticipantData {
    String getClusterID();

    Locator[] getDefaultMulticastLocatorList();

    Locator[] getDefaultUnicastLocatorList();

    Locator[] getMetatrafficMulticastLocatorList();

    Locator[] getMetatrafficUnicastLocatorList();

    /**
     * The locator getters come in primary and secondary sets, each split into multicast and
     * unicast.
     */
    Locator[] getSecondaryDefaultMulticastLocatorList();

    Locator[] getSecondaryDefaultUnicastLocatorList();

    Locator[] getSecondaryMetatrafficMulticastLocatorList();

    Locator[] getSecondaryMetatrafficUnicastLocatorList();

    GUID_t getGUID();

    int getServiceLevel();

    byte[] getVendorId();

    Duration getLeaseDuration();

    byte[] getProtocolVersion();

    UserData getUserData();
}
