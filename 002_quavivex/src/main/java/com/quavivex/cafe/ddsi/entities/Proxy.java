/*
 * Holds what is known about a remote endpoint: its GUID, its unicast and multicast locators, and
 * its QoS parameters keyed by long ids. It also has a helper that chooses the locator to send to.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.utils.NetworkManager;

import gnu.trove.map.TLongObjectMap;

/**
 * RemoteReaderProxy at the writer side or Remote Writer proxy at the reader side
 *
 */
public class Proxy {

    public GUID_t remoteGuid;
    public Locator[] unicastLocatorList;
    public Locator[] multicastLocatorList;
    /**
     * QoS parameters are stored in a Trove long-keyed map; setQoS replaces the whole map rather
     * than merging into it.
     */
    public TLongObjectMap<Parameter<?>> QoS;

    public Proxy(GUID_t remoteGuid, Locator[] unicastLocatorList, Locator[] multicastLocatorList, TLongObjectMap<Parameter<?>> QoS) {
        this.remoteGuid = remoteGuid;
        this.unicastLocatorList = unicastLocatorList;
        this.multicastLocatorList = multicastLocatorList;
        this.QoS = QoS;
    }

    public void setQoS(TLongObjectMap<Parameter<?>> QoS) {
        this.QoS = QoS;
    }

    public TLongObjectMap<Parameter<?>> getQoS() {
        return QoS;
    }
    
    public Locator getReachableUnicastLocator(NetworkManager netMgr) {
    	// Asks the network manager for a reachable locator in the unicast list.
    	Locator locator = netMgr.getReachableLocator(this.unicastLocatorList);
    	// If none is found, falls back to the first multicast locator, then to the first unicast
    	// one. Returns null when both lists are null or empty. So despite the method name, the
    	// result can be a multicast locator.
    	if (locator == null) {
			if (this.multicastLocatorList != null && this.multicastLocatorList.length > 0)
				locator = this.multicastLocatorList[0];
			else if (this.unicastLocatorList != null && this.unicastLocatorList.length > 0)
				locator = this.unicastLocatorList[0];
		}
    	return locator;
    }
}
