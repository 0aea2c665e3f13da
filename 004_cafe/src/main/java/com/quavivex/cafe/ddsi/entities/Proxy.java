/*
 * Proxy holds what is known about one remote entity: its GUID, its unicast and multicast locator
 * lists, and a QoS parameter map keyed by long. It stores these by reference, and it picks the
 * locator to send to.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.utils.NetworkManager;

import gnu.trove.map.TLongObjectMap;

public class Proxy {
	protected TLongObjectMap<Parameter<?>> QoS;
	
	public GUID_t remoteGuid;
	public Locator[] unicastLocatorList;
	public Locator[] multicastLocatorList;
	
	
	public Proxy(GUID_t remoteGuid, Locator[] unicastLocatorList, Locator[] multicastLocatorList, TLongObjectMap<Parameter<?>> QoS) {
		this.remoteGuid = remoteGuid;
		this.unicastLocatorList = unicastLocatorList;
		this.multicastLocatorList = multicastLocatorList;
		this.QoS = QoS;
	}	
	
	public void setQoS (TLongObjectMap<Parameter<?>> QoS){
		this.QoS = QoS;
	}

	public TLongObjectMap<Parameter<?>> getQoS() {
		return QoS;
	}

	public Locator getReachableUnicastLocator(NetworkManager netMgr){
		
		// The network manager is asked first for a reachable entry in the unicast list.
		Locator locator = netMgr.getReachableLocator(unicastLocatorList);
		if (locator == null) {
			// Fallback order is the first multicast locator, then the first unicast locator. With
			// both lists null or empty, the result stays null.
			if (multicastLocatorList != null && multicastLocatorList.length > 0)
				locator = multicastLocatorList[0];
			else if (unicastLocatorList != null && unicastLocatorList.length > 0)
				locator = unicastLocatorList[0];
		}
		return locator;
	}
}
