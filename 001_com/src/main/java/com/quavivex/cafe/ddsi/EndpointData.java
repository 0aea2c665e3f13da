/*
 * Gives a read-only view of an endpoint: its topic and type names, its own and parent GUIDs, its
 * multicast and unicast locators, the inline-QoS flag, cluster and certificate names, vendor id
 * and QoS policies.
 */
package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;

import java.util.List;

import org.omg.dds.core.policy.QosPolicy;

public interface EndpointData {

    String getType_name();

    Locator[] getMulticastLocatorList();

    Locator[] getUnicastLocatorList();

    String getTopic_name();

    GUID_t getParentGuid();

    GUID_t getGuid();

    String getName();

    boolean isExpectsInlineQoS();

    /**
     * Unlike ParticipantData, the cluster ID here is a list of strings.
     */
    List<String> getClusterID();

    String getPartCertName();

    String getClusterCertName();

    byte[] getVendorId();

    List<QosPolicy> getQoS();

}
