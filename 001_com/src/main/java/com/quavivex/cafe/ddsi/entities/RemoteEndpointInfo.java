package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.utils.NetworkInterfaceUtils;

import gnu.trove.map.TLongObjectMap;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Information on a remote endpoint: its GUID, locators and QoS.
 */
public class RemoteEndpointInfo{
	/** GUID of the remote entity */
	public GUID_t remoteGuid;
	/** List of the unicast locators of the remote entity */
	public Locator[] unicastLocatorList = null;
	/** List of the multicast locators of the remote entity */
	public Locator[] multicastLocatorList = null;
	/** QoS values of the remote endpoint */
	public TLongObjectMap<TypedParameter<?>> QoS;

	/**
	 * Stores the given arrays and map by reference; any of them may be null, which the locator
	 * methods below accept.
	 */
	public RemoteEndpointInfo(GUID_t remoteGuid,
						Locator[] unicastLocatorList,
						Locator[] multicastLocatorList,
						TLongObjectMap<TypedParameter<?>> qos) {
		this.remoteGuid = remoteGuid;
		this.unicastLocatorList = unicastLocatorList;
		this.multicastLocatorList = multicastLocatorList;
		QoS = qos;
	}
	/**
	 * Returns the next four bytes as an unsigned value in 0..4294967295 held in a long.
	 */
	private static long readUnsignedInt(ChannelBuffer cb) {
		long swap = cb.readUnsignedInt();
		return swap;
	}
	/**
	 * Keeps only the low 32 bits, so 4294967295 is written as int -1, which is the same four bytes
	 * on the wire.
	 */
	private static void writeUnsignedInt(ChannelBuffer cb, long uint) {
		int swap = (int)uint;
		cb.writeInt(swap);
	}
	
	public RemoteEndpointInfo() {
	}
	
	private void setQoS(TLongObjectMap<TypedParameter<?>> qos) {
		QoS = qos;
	}
	private TLongObjectMap<TypedParameter<?>> getQoS() {
		return QoS;
	}

	/** Select a locator of this endpoint among the allowed transport kinds,
	 * preferring the one found reachable by the network utilities
	 * 
	 * @param netUtils network utilities, may be null
	 * @param kinds bit mask of the allowed locator kinds
	 * @return the selected Locator, or null if none matches
	 */
	public final Locator selectLocator(NetworkInterfaceUtils netUtils, int kinds) {
		// Only the unicast list is offered to the network utilities; when they are absent or find
		// nothing, the plain kind match below decides.
		Locator result = null;
		if (netUtils != null) {
			result = netUtils.findReachableLocator(this.unicastLocatorList, kinds);
		}
		if (result == null) {
			result = defaultLocator(kinds);
		}
		return result;
	}
	
	/** Provide the first unicast locator, else the first multicast locator, whose kind matches the given kinds
	 * 
	 * @param kinds bit mask of the allowed locator kinds
	 * @return the matching Locator, or null if none matches
	 */
	public final  Locator defaultLocator(int kinds) {
		// Unicast locators are tried before multicast. A locator matches when its kind shares any
		// bit with the mask, e.g. kind 2 matches kinds 3.
		if (unicastLocatorList != null && unicastLocatorList.length > 0) {
			for (Locator tl : unicastLocatorList) {
				if ((tl.getKind() & kinds) != 0) {
					return tl;
				}
			}
		}
		if (multicastLocatorList != null && multicastLocatorList.length > 0) {
			for (Locator tl : multicastLocatorList) {
				if ((tl.getKind() & kinds) != 0) {
					return tl;
				}
			}
		}
		return null;
	}

	/** Provide the preferred locator kind to connect to this endpoint: kinds 1 and 2 first,
	 * then (unicast only) kinds 4 and 8, else the kind of the first locator
	*
	* @return the preferred kind, or -1 if the endpoint has no locator
	*/
	public final int preferredKind() {
		// Within the unicast list the first locator of kind 1, 2, 4 or 8 wins in list order, so a
		// kind 4 listed before a kind 2 is returned.
		if (unicastLocatorList != null && unicastLocatorList.length > 0) {
			for (Locator tl : unicastLocatorList) {
				if (tl.getKind() == 1 || tl.getKind() == 2) {
					return tl.getKind();
				} else {
					if (tl.getKind() == 4 || tl.getKind() == 8) {
						return tl.getKind();
					}
				}
			}
			return unicastLocatorList[0].getKind();
		} else {
			// The multicast list is consulted only when the unicast list is null or empty, and
			// there only kinds 1 and 2 are preferred.
			if (multicastLocatorList != null && multicastLocatorList.length > 0) {
				for (Locator tl : multicastLocatorList) {
					if (tl.getKind() == 1 || tl.getKind() == 2) {
						return tl.getKind();
					}
				}
				return multicastLocatorList[0].getKind();
			}
			// Neither list has an entry.
			return -1;
		}
	}
}
