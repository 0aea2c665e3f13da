/*
 * Picks one local network interface that has an IPv4 address, exposes its address, and tests
 * whether remote locators are reachable on that interface's subnet. The constructor lists the
 * host's interfaces, then either ranks them all or matches one by name, display name or address
 * text. The chosen interface is stored in a field that every later call reads through
 * selectInterfaceAddress. Subnet checks compare the first prefix-length bits of a locator's
 * address with the chosen interface address.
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

	private static final Logger LOG = Loggers.NET;

	/**
	 * The wildcard (any-local) address that InetSocketAddress gives for a bare port; it is public
	 * for callers, since nothing in this class reads it.
	 */
	public static final InetAddress wildcardAddress = new InetSocketAddress(0).getAddress();

	/**
	 * Set once by the constructor and never changed after it returns, so instances can be shared
	 * read-only.
	 */
	private NetworkInterface networkInterface = null;
	
	private NetworkInterfaceSelector() throws DDSIException {
		// A null name selects the automatic ranking path.
		this(null);
	}

	/**
	 * Selects the {@linkplain NetworkInterface} to use. Without a name (or with "auto") the interface with an IPv4
	 * address that ranks best is chosen: up, not loopback, not point-to-point, multicast capable and with a
	 * non link local IPv4 address, in that order. Otherwise the interface is looked up by name, display name or address.
	 *  
	 * @param interfaceName the interface name, display name or address; null, empty or "auto" for automatic selection
	 * @throws DDSIException if no suitable interface is found, or the named one has no IPv4 address or is down
	 */
	public NetworkInterfaceSelector(String interfaceName) throws DDSIException {

		List<NetworkInterface> networkInterfaces = null;
		
		try {
			Enumeration<NetworkInterface> interfaces;
			if((interfaces = NetworkInterface.getNetworkInterfaces()) == null) {
				throw new DDSIException("Unable to find any NetworkInterface in this host.");
			}
			networkInterfaces = Collections.list(interfaces);
		} catch (SocketException e) {
			throw new DDSIException("Failed to find any NetworkInterface on this host.", e);
		}
		
		// The text "auto" is compared case-insensitively, so "AUTO" also triggers ranking.
		if (interfaceName == null || interfaceName.isEmpty() || interfaceName.equalsIgnoreCase("auto")) {
			// find best available interface
			for (NetworkInterface ni : networkInterfaces) {
				if (hasIpv4Address(ni)) {
					if (networkInterface == null) {
						networkInterface = ni;
					} else {
						// Strict comparison keeps the earlier interface on a tie, so enumeration
						// order decides between equal ranks; e.g. loopback (0) loses to an up,
						// multicast-capable card with a routable IPv4 address (4).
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
			// iterate over all network interfaces and match name or displayname ignoring case, or an address
			for (NetworkInterface ni : networkInterfaces) {
				// The first match wins, and a matching interface without IPv4 fails at once
				// instead of letting a later interface match.
				if (matchesInterface(ni, interfaceName)) {
					if (hasIpv4Address(ni)) {
						networkInterface = ni;
						break;
					} else {
						throw new DDSIException("NetworkInterface " + interfaceName + " has no IPV4 address.");
					}
				}
			}
			if (networkInterface == null) {
				// Consulted only when no enumerated interface matched the given text.
				networkInterface = PlatformSupport.getInstance().findInterfaceByName(interfaceName);
			}
			if (networkInterface == null) {
				LOG.error("Unable to find a networkInterface named '{}'", interfaceName);
				logInterfaces(networkInterfaces);
				throw new DDSIException("Unable to find a networkInterface named '" + interfaceName + "'.");
			}
			// If we have a NI but it is down fail anyway
			if (rankInterface(networkInterface) < 0) {
				LOG.error("Network interface '{}' is down", interfaceName);
				throw new DDSIException("Network interface '" + interfaceName + "' is down.");
			}
		}
		LOG.debug("Will use network interface {} with address {}", networkInterface.getName(), selectInterfaceAddress());
	}

	private static boolean matchesInterface(NetworkInterface ni , String tofmatch) {
		if (ni.getName().equalsIgnoreCase(tofmatch) || ni.getDisplayName().equalsIgnoreCase(tofmatch)) {
			return true;
		}
		// also accept one of the interface's addresses
		for (InterfaceAddress address : ni.getInterfaceAddresses()) {
			if (address.getAddress().getHostAddress().equals(tofmatch)) {
				return true;
			}
		}
		return false;
	}

	private static void logInterfaces(List<NetworkInterface> interfaces) {
		if (interfaces == null) {
			LOG.info("No active network interface was discovered!");
			return;
		}
		boolean empty = true;
		LOG.info("List of active network interfaces we discovered:");
		for (NetworkInterface ni : interfaces) {
			try {
				// Only up interfaces with a non link local IPv4 address are listed, which makes
				// the list show real choices.
				if(ni.isUp()) {
					if (findIpv4InterfaceAddress(ni) != null) {
						LOG.info("  - {} : \"{}\" with IP {}",
								ni.getName(),
								ni.getDisplayName(),
								findIpv4InterfaceAddress(ni).getAddress().getHostAddress()
								);
						empty = false;
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		if (empty) {
			LOG.warn("   No active network interface was discovered!!");
		}
	}

	private static boolean hasIpv4Address(NetworkInterface ni) {
		for (InterfaceAddress address : ni.getInterfaceAddresses()) {
			if (address.getAddress() instanceof Inet4Address) {
				return true;
			}
		}
		return false;
	}

	private static InterfaceAddress findIpv4InterfaceAddress(NetworkInterface ni) {
		for (InterfaceAddress address : ni.getInterfaceAddresses()) {
			// should not use link local interface addresses
			InterfaceAddress iia = address;
			// Link local addresses such as 169.254.x.x are skipped here; selectInterfaceAddress
			// can still fall back to them.
			if (iia.getAddress().isLinkLocalAddress()) {
				continue;
			}
			if (iia.getAddress() instanceof Inet4Address) {
				return iia;
			}
		}
		return null;
	}

	// higher is better; -1 when the interface is down or cannot be queried
	private static byte rankInterface(NetworkInterface ni) {
		try {
			// Each test is reached only when the earlier ones pass, so 4 means every condition
			// holds.
			if(!ni.isUp()) {
				return -1;
			}
			if (ni.isLoopback()) {
				return 0;
			}
			if (ni.isPointToPoint()) {
				return 1;
			}
			if (!ni.supportsMulticast()) {
				return 2;
			}
			if (findIpv4InterfaceAddress(ni) == null) {
				return 3;
			}
			return 4;
		} catch (SocketException e) {
			LOG.warn("Error trying to access NetworkInterface {}: {}", ni.getName(), e);
		}
		return -1;
	}
	
	public final NetworkInterface getNetworkInterface() {
		return networkInterface;
	}

	/**
	 * Prefers a non link local IPv4 address, then any IPv4 address, and returns null only if the
	 * interface has none.
	 */
	private InterfaceAddress selectInterfaceAddress() {
		InterfaceAddress ia = findIpv4InterfaceAddress(networkInterface);
		if (ia == null) {
			for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
				// fall back to any IPv4 address, link local included
				if (address.getAddress() instanceof Inet4Address) {
					return address;
				}
			}
		}
		return ia;
	}
	
	public final Inet4Address getIpv4Address() {
		// Unboxes without a null check, so it depends on the interface having an IPv4 address.
		return (Inet4Address) selectInterfaceAddress().getAddress();
	}
	
	/**
	 * An address is global when it falls in none of the loopback, site-local, multicast or
	 * link-local categories.
	 */
	private static boolean isGlobalAddress(InetAddress addr) {
		return !(addr.isLoopbackAddress() ||
				addr.isSiteLocalAddress() ||
				addr.isMulticastAddress() ||
				addr.isLinkLocalAddress());
	}
	
	private boolean isOnLocalSubnet(InetAddress addr) {
		InetAddress inetAddress = addr;
		boolean global = !(inetAddress.isLoopbackAddress() ||
				inetAddress.isSiteLocalAddress() ||
				inetAddress.isMulticastAddress() ||
				inetAddress.isLinkLocalAddress());
		// Global addresses are treated as reachable without any prefix comparison.
		if (global) {
			return true;
		}
		
		byte[] newIp = addr.getAddress();
		
		byte[] ip = selectInterfaceAddress().getAddress().getAddress();
		// The prefix length belongs to the same interface address whose bytes are compared.
		short cidr = selectInterfaceAddress().getNetworkPrefixLength();
		
		boolean masksMatch = false;
		// An IPv6 address against the IPv4 interface address differs in length and therefore never
		// matches.
		if (newIp.length == ip.length) {
			int fullByteCount = cidr / 8;
			boolean fullBytesMatch = true;
			for (int i = 0; i < fullByteCount; i++) {
				if (newIp[i] != ip[i]) {
					fullBytesMatch = false;
					break;
				}
			}
			if (fullBytesMatch) {
				int leftoverBitCount = cidr % 8;
				if (leftoverBitCount == 0) {
					masksMatch = true;
				} else if ((newIp[fullByteCount] >> (8 - leftoverBitCount)) ==
						(ip[fullByteCount] >> (8 - leftoverBitCount))) {
					masksMatch = true;
				}
			}
		}
		
		return masksMatch;
	}
	

	/**
	 * Returns the first locator that passes the subnet test, or null when the array is null, empty
	 * or has none.
	 */
	public final Locator findAddressOnSubnet(Locator[] locators) {
		if (locators != null) {
			for (Locator locator : locators) {
				if (isOnLocalSubnet(locator.toInetAddress())) {
					return locator;
				}
			}
		}
		return null;
	}
	
	/**
	 * Applies the same prefix rule as isOnLocalSubnet, but returns as soon as a byte differs.
	 */
	private static boolean bytesMatchPrefix(byte[] newIp, byte[] ip, int cidr) {
		if (newIp.length != ip.length) {
			return false;
		}
		
		int fullByteCount = cidr / 8;
		for (int i = 0; i < fullByteCount; i++) {
			if (newIp[i] != ip[i]) {
				return false;
			}
		}
		int leftoverBitCount = cidr % 8;
		if (leftoverBitCount == 0) {
			return true;
		}
		if ((newIp[fullByteCount] >> (8 - leftoverBitCount)) !=
				(ip[fullByteCount] >> (8 - leftoverBitCount))) {
			return false;
		}
		return true;
	}
	
	private static Locator createLocator(InetAddress addr, int port) {
		// Passes 4 for IPv4 and 8 for IPv6 as the first Locator argument, together with the raw
		// address bytes.
		if (addr instanceof Inet4Address) { 
			return new Locator(4, port, addr.getAddress());
		} else if (addr instanceof Inet6Address) {
			return new Locator(8, port, addr.getAddress());
		} else {
			throw new IllegalArgumentException("InetAddress is neither Inet4Address neither Inet6Address");
		}
		
	}
}
