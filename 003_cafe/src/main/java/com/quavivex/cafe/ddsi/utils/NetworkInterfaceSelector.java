/*
 * Picks the host network interface to use for IPv4 traffic and answers address questions about it.
 * The constructor enumerates all interfaces once, then either auto-selects the highest-ranked
 * interface that has an IPv4 address or matches a configured name, display name or address text,
 * with a Windows-only second lookup through BufferAllocator. The chosen interface is the only
 * instance state, and getLocalIpv4Address, isUsableAddress and selectLocator all derive the local
 * address and prefix length from it. selectLocator picks the first locator whose address is
 * routable or lies in the local subnet.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.entities.struct.Locator;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;

public final class NetworkInterfaceSelector {
	private static final Logger LOG = Loggers.NETWORK_LOGGER;
	
	/**
	 * Wildcard address, taken from a socket address built with port 0 and no host.
	 */
	public static final InetAddress anyAddress = new InetSocketAddress(0).getAddress();
	
	/**
	 * Set only by the constructor and non-null once it returns normally.
	 */
	private NetworkInterface networkInterface = null;
	
	/**
	 * A null name takes the automatic selection branch.
	 */
	@SuppressWarnings("unused")
	private NetworkInterfaceSelector() throws DDSIException {
		this(null);
	}
	
	public NetworkInterfaceSelector(String networkInterfaceName) throws DDSIException {
		List<NetworkInterface> networkInterfaces = null;
		
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			
			// getNetworkInterfaces returns null when the host has no interfaces; that case and a
			// SocketException both end as a DDSIException.
			if (interfaces == null) {
				throw new DDSIException("Unable to find any NetworkInterface in this host.");
			}
			
			networkInterfaces = Collections.list(interfaces);
		} catch (SocketException e) {
			throw new DDSIException("Failed to find any NetworkInterface on this host.", e);
		}
		
		
		// A null, empty or "auto" name (any case) selects automatically: among interfaces with any
		// IPv4 address, the highest rank wins and ties keep the earlier one because the comparison
		// is strict, e.g. loopback (rank 0) followed by an up multicast interface with a
		// non-link-local IPv4 address (rank 4) picks the second.
		if (networkInterfaceName == null || networkInterfaceName.isEmpty() || networkInterfaceName.equalsIgnoreCase("auto")) {
			for (NetworkInterface ni : networkInterfaces) {
				if (hasIpv4Address(ni)) {
					if (networkInterface == null) {
						networkInterface = ni;
					} else {
						if (rankInterface(networkInterface) < rankInterface(ni)) {
							networkInterface = ni;
						}
					}
				}
			}
			
			if (networkInterface == null) {
				throw new DDSIException("Unable to find any NetworkInterface with an IPV4 address.");
			}
		} else {
			// The first interface whose name, display name or address text matches wins; if that
			// first match has no IPv4 address the constructor fails without trying later matches.
			for (NetworkInterface ni : networkInterfaces) {
				if (matchesInterface(ni, networkInterfaceName)) {
					if (hasIpv4Address(ni)) {
						networkInterface = ni;
						break;
					} else {
						throw new DDSIException("NetworkInterface "+networkInterfaceName+" has no IPV4 address.");
					}
				}
			}
			
			if (networkInterface == null) {
				// On Windows, a name not found among the enumerated interfaces gets a second
				// lookup through BufferAllocator.
				if (BufferAllocator.IS_WINDOWS) {
					networkInterface = BufferAllocator.findNetworkInterfaceByName(networkInterfaceName);
				}
			}
			
			if (networkInterface == null) {
				LOG.error("Unable to find a networkInterface named '{}'", networkInterfaceName);
				logInterfaces(networkInterfaces);
				throw new DDSIException("Unable to find a networkInterface named '"+networkInterfaceName+"'.");
			} else if (rankInterface(networkInterface) < 0) {
				LOG.error("Network interface '{}' is down", networkInterfaceName);
				throw new DDSIException("Network interface '"+networkInterfaceName+"' is down.");
			}
		}
		
		// getLocalInterfaceAddress reads the chosen interface, so this must run after
		// networkInterface is set.
		LOG.debug("Will use network interface {} with address {}", networkInterface.getName(), getLocalInterfaceAddress());
	}
	
	private static boolean matchesInterface(NetworkInterface ni, String name) {
		// Names compare case-insensitively, while the address form needs the exact textual host
		// address, e.g. 10.0.0.5.
		if ((ni.getName().equalsIgnoreCase(name)) || (ni.getDisplayName().equalsIgnoreCase(name))) {
			return true;
		}
		
		for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
			InetAddress address = interfaceAddress.getAddress();
			if ((address.getHostAddress().equals(name))) {
				return true;
			}
		}
		
		return false;
	}
	
	private static void logInterfaces(List<NetworkInterface> networkInterfaces) {
		if (networkInterfaces == null) {
			LOG.info("No active network interface was discovered!");
			return;
		}
		boolean atLeastOneUpWithAddr = false;
		LOG.info("List of active network interfaces we discovered:");
		for (NetworkInterface ni : networkInterfaces) {
			try {
				// Lists only interfaces that are up and have a non-link-local IPv4 address, the
				// same address test that gives rankInterface its top rank.
				if (ni.isUp() && NetworkInterfaceSelector.findIpv4Address(ni) != null) {
					LOG.info("  - {} : \"{}\" with IP {}", ni.getName(), ni.getDisplayName(), NetworkInterfaceSelector.findIpv4Address(ni).getAddress().getHostAddress());
					atLeastOneUpWithAddr = true;
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		if(!atLeastOneUpWithAddr) {
			LOG.warn("   No active network interface was discovered!!");
		}
	}
	
	/**
	 * Any IPv4 address counts here, link-local included, unlike findIpv4Address.
	 */
	private static boolean hasIpv4Address(NetworkInterface ni) {
		for (InterfaceAddress addr : ni.getInterfaceAddresses()) {
			if (addr.getAddress() instanceof Inet4Address) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first non-link-local IPv4 address, or null when there is none.
	 */
	private static InterfaceAddress findIpv4Address(NetworkInterface ni) {
		for (InterfaceAddress addr : ni.getInterfaceAddresses()) {
			if (!addr.getAddress().isLinkLocalAddress()) {
				if (addr.getAddress() instanceof Inet4Address) {
					return addr;
				}
			}
			
		}
		return null;
	}
	
	// Higher rank means a better candidate; -1 when the interface is down or unreadable.
	private static byte rankInterface(NetworkInterface ni) {
		// The first matching property fixes the rank: down -1, loopback 0, point-to-point 1, no
		// multicast 2, multicast without a non-link-local IPv4 address 3, otherwise 4.
		try {
			if (!ni.isUp())	return -1;
			if (ni.isLoopback())	return 0;
			if (ni.isPointToPoint()) return 1;
			if (!ni.supportsMulticast()) return 2;
			if (NetworkInterfaceSelector.findIpv4Address(ni) != null) return 4;
			return 3;
		} catch (SocketException e) {
			LOG.warn("Error trying to access NetworkInterface {}: {}", ni.getName(), e);
		}
		
		return -1;
	}
	
	final public NetworkInterface getNetworkInterface() {
		return networkInterface;
	}

	private InterfaceAddress getLocalInterfaceAddress() {
		// Prefers a non-link-local IPv4 address, falls back to any IPv4 address including
		// link-local, and returns null if the interface has none.
		InterfaceAddress interfaceAddress = findIpv4Address(networkInterface);
		
		if (interfaceAddress == null) {
			for (InterfaceAddress interfaceAddress2 : networkInterface.getInterfaceAddresses()) {
				if(interfaceAddress2.getAddress() instanceof Inet4Address) {
					return interfaceAddress2;
				}
			}
		}
		
		return interfaceAddress;
	}
	
	final public Inet4Address getLocalIpv4Address() {
		// Relies on getLocalInterfaceAddress finding an IPv4 address on the chosen interface.
		return (Inet4Address) getLocalInterfaceAddress().getAddress();
	}

	/**
	 * Loopback, site-local, multicast and link-local addresses all count as not routable.
	 */
	private static boolean isRoutable(InetAddress addr) {
		return !(addr.isLoopbackAddress() || addr.isSiteLocalAddress()
				|| addr.isMulticastAddress() || addr.isLinkLocalAddress());
	}
	
	private boolean isUsableAddress(InetAddress addr) {
		if (isRoutable(addr)) {
			return true;
		}

		// a non-routable address is only accepted if it lies in the
		// subnet of the locally bound interface address.

		byte[] addr1 = addr.getAddress();
		byte[] addr2 = getLocalInterfaceAddress().getAddress().getAddress();
		short prefixlen = getLocalInterfaceAddress().getNetworkPrefixLength();
		// An IPv4 address and an IPv6 address have different byte lengths and so never match.
		if (addr1.length != addr2.length) {
			return false;
		}

		// Whole prefix bytes are compared first, then the leftover high bits of the next byte: for
		// prefix 20, bytes 0 and 1 must be equal and byte 2 is compared after shifting right by 4.
		int n = prefixlen / 8;
		for (int i = 0; i < n; i++) {
			if (addr1[i] != addr2[i]) {
				return false;
			}
		}

		if (prefixlen % 8 == 0) {
			return true;
		}

		return (addr1[n] >> (8 - (prefixlen % 8))) == (addr2[n] >> (8 - (prefixlen % 8)));
	}
	
	/**
	 * Returns the first locator in array order whose address isUsableAddress accepts; null for a
	 * null array or when none qualifies.
	 */
	final public Locator selectLocator(Locator[] locators) {
		if (locators != null) {
			for (Locator locator : locators) {
				InetAddress addr = locator.toInetAddress();
				if (isUsableAddress(addr)) {
					return locator;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same prefix test as isUsableAddress, with both addresses and the prefix length supplied by
	 * the caller.
	 */
	private static boolean prefixMatches(byte[] addr1, byte[] addr2, int prefixlen) {
		if (addr1.length != addr2.length) {
			return false;
		}

		int n = prefixlen / 8;
		for (int i = 0; i < n; i++) {
			if (addr1[i] != addr2[i]) {
				return false;
			}
		}
		if (prefixlen % 8 == 0) {
			return true;
		}
		return ((addr1[n] >> (8 - (prefixlen % 8))) == (addr2[n] >> (8 - (prefixlen % 8))));
	}
	
	/**
	 * Passes 4 for an IPv4 address and 8 for an IPv6 address as the first constructor argument,
	 * together with the port and raw address bytes; any other address subtype is rejected.
	 */
	private static Locator toLocator(InetAddress addr, int port) {
		if(addr instanceof Inet4Address) {
			return new Locator(4,
					port, 
					addr.getAddress()
			);
		} else if(addr instanceof Inet6Address) {
			return new Locator(8,
					port, 
					addr.getAddress()
			);
		} else {
			throw new IllegalArgumentException("InetAddress is neither Inet4Address neither Inet6Address");
		}
	}
}
