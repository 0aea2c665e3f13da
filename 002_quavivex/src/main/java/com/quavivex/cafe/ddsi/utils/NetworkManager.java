/*
 * Picks one local network interface for this process and answers address questions against it. The
 * constructor lists the system's interfaces. If a name is given, it finds that interface by name,
 * display name, address text or a platform alias lookup in SystemUtils. If the name is null, empty
 * or "auto", it ranks the interfaces that have an IPv4 address with getInterfacePreferenceLevel.
 * The chosen interface is the only shared state, and getInterfaceAddress, getIPV4Address and the
 * reachability checks all read it.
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

public class NetworkManager {
	private final static Logger LOG = Loggers.LOGGER_NETWORK;

	/**
	 * A socket address built from port 0 alone carries the wildcard (any-local) address.
	 */
	public final static InetAddress WILDCARD_ADDRESS = new InetSocketAddress(0).getAddress();

	private NetworkInterface networkInterface = null;

	public NetworkManager(boolean withMulticast) throws DDSIException {
		this(null, withMulticast);
	}

	public NetworkManager(String interfaceName, boolean withMulticast) throws DDSIException {
		
		List<NetworkInterface> allInterfaces = null;

		// retrieve all network interfaces from system
		try {
			Enumeration<NetworkInterface> intfEnum = NetworkInterface.getNetworkInterfaces();
			// A null enumeration is treated as a host without interfaces, which keeps
			// allInterfaces non-null below.
			if (intfEnum==null) {
				throw new DDSIException("Unable to find any NetworkInterface in this host.");
			}
			allInterfaces = Collections.list(intfEnum);
		} catch (SocketException e) {
			throw new DDSIException("Failed to find any NetworkInterface on this host.", e);
		}
		
		// Null, "" and "auto" in any case skip the lookup and take the automatic choice instead.
		if (null != interfaceName && !interfaceName.isEmpty() && !interfaceName.equalsIgnoreCase("auto")) {
			for (NetworkInterface iface : allInterfaces) {
				if (!isMatching(iface, interfaceName))
					continue;
				
				// The first matching interface decides the outcome: if it lacks an IPv4 address,
				// the constructor fails here and does not try later matches.
				if (!hasInet4Address(iface)) {
					throw new DDSIException("NetworkInterface " + interfaceName + " has no IPV4 address.");
				}
				networkInterface = iface;
				break;
			}
			// When nothing matches by name or address, the platform subclass of SystemUtils gets a
			// chance to resolve an alias; the base version returns null.
			if (networkInterface == null) {
				// use system-specific manner
				networkInterface = SystemUtils.Instance().findInterfaceWithAliasName(interfaceName);
			}
			if (networkInterface == null) {
				LOG.error("Unable to find a networkInterface named '{}'", interfaceName);
				logDiscoveredInterfaces(allInterfaces);
				throw new DDSIException("Unable to find a networkInterface named '" + interfaceName + "'.");
			}
			// A level of -1 means down or unreadable; this check covers interfaces found by both
			// lookups above.
			if (getInterfacePreferenceLevel(networkInterface) < 0) {
				LOG.error("Network interface '{}' is down", interfaceName);
				throw new DDSIException("Network interface '" + interfaceName + "' is down.");
			}
		} else {
			// automatically choose a (good) interface
			for (NetworkInterface iface : allInterfaces) {
				if (!hasInet4Address(iface)) {
					continue;
				}

				if (networkInterface == null) {
					networkInterface = iface;
				} else {
					// The strict comparison keeps the earlier interface on a tie. For example, a
					// loopback (level 0) followed by an up multicast interface with a routable
					// IPv4 address (level 4) ends on the second.
					if (getInterfacePreferenceLevel(networkInterface) < getInterfacePreferenceLevel(iface)) {
						networkInterface = iface;
					}
				}
			}
			if (networkInterface == null) {
				throw new DDSIException("Unable to find any NetworkInterface with an IPV4 address.");
			}
		}

		LOG.debug("Will use network interface {} with address {}", networkInterface.getName(),
				getInterfaceAddress());

	}
	

	private boolean isMatching(NetworkInterface iface, String interfaceName) {
		if (iface.getName().equalsIgnoreCase(interfaceName) || iface.getDisplayName().equalsIgnoreCase(interfaceName)) {
			return true;
		}
		// The interfaceName can also be an referenced using its IP Address (IPv4 or IPv6)
		for (InterfaceAddress addr : iface.getInterfaceAddresses()) {
			if (addr.getAddress().getHostAddress().equals(interfaceName)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Logs only interfaces that are up and have a non-link-local IPv4 address. A SocketException
	 * on one interface prints its stack and moves on to the next.
	 */
	private void logDiscoveredInterfaces(List<NetworkInterface> allInterfaces) {
		if (null == allInterfaces) {
			LOG.info("No active network interface was discovered!");
			return;
		}
		boolean noInterfaceFound = true;		
		LOG.info("List of active network interfaces we discovered:");
		for (NetworkInterface iface : allInterfaces) {
			try {
				if (iface.isUp() && getNonLinkLocalAddress(iface) != null) {
					LOG.info("  - {} : \"{}\" with IP {}", iface.getName(), iface.getDisplayName(),
							getNonLinkLocalAddress(iface).getAddress().getHostAddress());
					noInterfaceFound = false;
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		if (noInterfaceFound) {
			LOG.warn("   No active network interface was discovered!!");
		}
	}

	private static boolean hasInet4Address(NetworkInterface networkInterface) {
		for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
			if (address.getAddress() instanceof Inet4Address) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first IPv4 address that is not link-local (169.254.x.x), or null; IPv6 addresses
	 * are never returned.
	 */
	private static InterfaceAddress getNonLinkLocalAddress(NetworkInterface networkInterface) {
		for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
			if (!address.getAddress().isLinkLocalAddress() && address.getAddress() instanceof Inet4Address) {
				return address;
			}
		}
		return null;
	}

	// returns how suitable an interface is (higher is better),
	// -1 if it is down or cannot be accessed
	private static byte getInterfacePreferenceLevel(NetworkInterface networkInterface) {
		// The first check that applies sets the level: down -1, loopback 0, point-to-point 1, no
		// multicast 2, multicast with only a link-local IPv4 address 3, multicast with a routable
		// IPv4 address 4.
		try {
			if (!networkInterface.isUp()) {
				return -1;
			}
			if (networkInterface.isLoopback()) {
				return 0;
			}
			if (networkInterface.isPointToPoint()) {
				return 1;
			}
			if (!networkInterface.supportsMulticast()) {
				return 2;
			}
			if (getNonLinkLocalAddress(networkInterface) != null) {
				return 4;
			}
			return 3;

		} catch (SocketException e) {
			LOG.warn("Error trying to access NetworkInterface {}: {}", networkInterface.getName(), e);
			return -1;
		}
	}

	public NetworkInterface getInterface() {
		return networkInterface;
	}

	/**
	 * Prefers a non-link-local IPv4 address, then the first IPv4 address of any kind, and returns
	 * null if the interface has none.
	 */
	public InterfaceAddress getInterfaceAddress() {
		InterfaceAddress address = getNonLinkLocalAddress(networkInterface);
		if (address == null) {
			for (InterfaceAddress oneaddress : networkInterface.getInterfaceAddresses()) {
				if (oneaddress.getAddress() instanceof Inet4Address) {
					return oneaddress;
				}
			}
		}
		return address;
	}

	public Inet4Address getIPV4Address() {
		return (Inet4Address) getInterfaceAddress().getAddress();
	}
	
	public static boolean	isPublicIP(InetAddress addr) {
		return !addr.isLoopbackAddress() && !addr.isSiteLocalAddress() && 
		!addr.isMulticastAddress() && !addr.isLinkLocalAddress();
	}
	
	/**
	 * An address is reachable if it is public or lies in the chosen interface's subnet, using that
	 * address's prefix length.
	 */
	private boolean isReachableIP(InetAddress addr) {
		if (isPublicIP(addr))
			return true;
		if (areOnSameSubNetwork(addr.getAddress(), 
				getInterfaceAddress().getAddress().getAddress(), 
				getInterfaceAddress().getNetworkPrefixLength())) 
			return true;
		return false;
	}

	/**
	 * Returns the first reachable locator in array order, or null for a null array or when none
	 * matches.
	 */
	public Locator getReachableLocator(Locator[] locators) {
		if (locators != null)
			for (Locator loc : locators)
				if (isReachableIP(loc.toInetAddress()))
					return loc;
		return null;
	}

	/**
	 * Compares the first prefix bits of two addresses. With prefix 20, bytes 0 and 1 must be
	 * equal; the third bytes 0x35 and 0x3F both shift right by 4 to 3, so they match. Prefixes 24
	 * and 32 finish in the octet loop. IPv4 and IPv6 arrays never match.
	 */
	public static boolean areOnSameSubNetwork(byte[] remoteIP, byte[] localIP, int prefix) {
		if (remoteIP.length != localIP.length) {
			return false;
		}
		int nbOctets = prefix / 8;
		for (int i = 0; i < nbOctets; i++) {
			if (remoteIP[i] != localIP[i]) {
				return false;
			}
		}
		int nbBits = prefix % 8;
		if (nbBits == 0) {
			return true;
		}
		// The bytes are sign-extended, but the shift still compares exactly their top nbBits bits,
		// because the sign bit is itself the top bit.
		return remoteIP[nbOctets] >> (8 - nbBits) == localIP[nbOctets] >> (8 - nbBits);
	}

	/**
	 * The first Locator argument is chosen by address family: 4 for IPv4 and 8 for IPv6. Other
	 * InetAddress subtypes are rejected.
	 */
	public static Locator createTCPLocator(InetAddress address, int port) {

		if (address instanceof Inet4Address) {
			return new Locator(4, port, address.getAddress());
		}

		if (address instanceof Inet6Address) {
			return new Locator(8, port, address.getAddress());
		}
		
		throw new IllegalArgumentException("InetAddress is neither Inet4Address neither Inet6Address");
	}

}
