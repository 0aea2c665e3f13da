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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Picks one interface for TCP and one for UDP when constructed; both stay fixed for the life of
 * this object and may be the same interface.
 */
public final class NetworkInterfaceUtils {
	private static final Logger LOG = Loggers.netLogger;

	/**
	 * A socket address with port 0 and no host yields the wildcard (any-local) address.
	 */
	public final static InetAddress wildcardAddress = new InetSocketAddress(0).getAddress();

	private NetworkInterface tcpInterface = null;
	private NetworkInterface udpInterface = null;

	public NetworkInterfaceUtils(DDSIConfiguration configuration) throws DDSIException {
		// Build the list of all UP network interfaces
		List<NetworkInterface> interfaces;
		try {
			interfaces = listActiveInterfaces();
			// Check that at least one network interface is active
			if (interfaces.isEmpty()) {
				throw new DDSIException("Unable to find any active NetworkInterface in this host.");
			}
		} catch (SocketException e) {
			throw new DDSIException("Failed to find any NetworkInterface on this host.", e);
		}

		// The per-transport name wins. A null or empty name falls back to NETWORK_INTERFACE, where
		// "auto" means choosing by rank.
		this.tcpInterface = selectInterface(configuration.TCP_NETWORK_INTERFACE.value, configuration.NETWORK_INTERFACE.value, interfaces);
		this.udpInterface = selectInterface(configuration.UDP_NETWORK_INTERFACE.value, configuration.NETWORK_INTERFACE.value, interfaces);
	}

	/**
	 * Select the {@link NetworkInterface} matching the specified interface name
	 * @param interfaceName the interface name we're looking for.
	 * @param defaultInterfaceName name used when no interface name is specified ("auto" chooses the best interface).
	 * @param interfaces the active network interfaces.
	 * @return NetworkInterface object corresponding to the specified interface name.
	 * @throws DDSIException if no matching interface is found, if the matching interface has no IPv4 address or if it is down.
	 */
	private NetworkInterface selectInterface(String interfaceName, String defaultInterfaceName, List<NetworkInterface> interfaces) throws DDSIException {
		NetworkInterface networkInterface = null;

		// - check the specified interface
		if ((interfaceName != null) && !interfaceName.isEmpty()) {
			for (NetworkInterface ni : interfaces) {
				if (matchesInterface(ni, interfaceName)) {
					// A matching interface without IPv4 fails at once; later entries and the alias
					// lookup are not tried.
					if (!hasIpv4Address(ni)) {
						throw new DDSIException("NetworkInterface "+interfaceName+" has no IPV4 address.");
					}
					networkInterface = ni;
					break;
				}
			}
			if (networkInterface == null) {
				// Alias lookup runs only when no active interface matched by name, display name or
				// address. Its result is not checked for IPv4.
				networkInterface = SystemUtils.Instance().findInterfaceWithAliasName(interfaceName);
			}
			if (networkInterface == null) {
				LOG.error("Unable to find a networkInterface named '{}'", interfaceName);
				logActiveInterfaces(interfaces);
				throw new DDSIException("Unable to find a networkInterface named '"+interfaceName+"'.");
			} else {
				// The alias lookup may return an interface outside the active list, so the up
				// state is checked again here.
				if (interfaceRank(networkInterface) < 0) {
					LOG.error("Network interface '{}' is down", interfaceName);
					throw new DDSIException("Network interface '"+interfaceName+"' is down.");
				}
			}
		} else {
			// no interface name specified -> use the default interface name
			if (defaultInterfaceName.equalsIgnoreCase("auto")) {
				networkInterface = chooseBestInterface(interfaces);
			} else {
				// Passes null as the default, so a named default is resolved once with no further
				// fallback.
				networkInterface = selectInterface(defaultInterfaceName, null, interfaces);
			}

		}
		return networkInterface;
	}

	/**
	 * Choose the best interface depending on the interface type/priority/...
	 */
	private static NetworkInterface chooseBestInterface(List<NetworkInterface> interfaces) throws DDSIException {
		NetworkInterface bestInterface = null;

		// --- "Best" is determined by its ranking. Note that only interfaces that have an IPv4 are considered at
		// all. For matching rank, the first one wins.
		for (NetworkInterface ni : interfaces) {
			if (hasIpv4Address(ni)) {
				if (bestInterface == null) {
					bestInterface = ni;
				} else {
					// Rank is recomputed for every comparison and queries the interface state each
					// time.
					if (interfaceRank(bestInterface) < interfaceRank(ni)) {
						bestInterface = ni;
					}
				}
			}
		}

		if (bestInterface == null) {
			throw new DDSIException("Unable to find any NetworkInterface with an IPV4 address.");
		}
		return bestInterface;
	}

	/**
	 * Find whether the {@link NetworkInterface} matches the specified interface name
	 * @param ni NetworkInterface we are checking
	 * @param interfaceName Interface name we are looking for.
	 * @return boolean true if the NetworkInterface corresponds to the specified interface name
	 */
	private static boolean matchesInterface(NetworkInterface ni, String interfaceName) {
		if (ni.getName().equalsIgnoreCase(interfaceName) || ni.getDisplayName().equalsIgnoreCase(interfaceName)) {
			return true;
		} else {
			// Check interface address
			for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
				if (ia.getAddress().getHostAddress().equals(interfaceName)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void logActiveInterfaces(List<NetworkInterface> networkInterfaces) {
		if (networkInterfaces == null) {
			LOG.info("No active network interface was discovered!");
			return;
		}
		boolean allNull = true;
		LOG.info("List of active network interfaces we discovered:");
		for (NetworkInterface ni: networkInterfaces) {
			try {
				// Only up interfaces with a non-link-local IPv4 address are listed. If none
				// qualify, the warning below is logged.
				if (ni.isUp() && (findNonLinkLocalIpv4Address(ni) != null)) {
					LOG.info("  - {} : \"{}\" with IP {}", ni.getName(), ni.getDisplayName(), findNonLinkLocalIpv4Address(ni).getAddress().getHostAddress());
					allNull = false;
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		if (allNull) {
			LOG.warn("   No active network interface was discovered!!");
		}
	}

	/**
	 * Return true if the specified NetworkInterface has an Ipv4 address.
	 */
	private static boolean hasIpv4Address(NetworkInterface ni) {
		for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
			if (ia.getAddress() instanceof Inet4Address) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param ni
	 * @return the first non link-local IPv4 InterfaceAddress of the specified NetworkInterface, or null
	 */
	private static InterfaceAddress findNonLinkLocalIpv4Address(NetworkInterface ni) {
		for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
			if (!ia.getAddress().isLinkLocalAddress() && (ia.getAddress() instanceof Inet4Address)) {
				return ia;
			}
		}
		return null;
	}

	/**
	 * Ranks an interface: -1 down or inaccessible, 0 loopback, 1 point-to-point, 2 no multicast,
	 * 3 no non link-local IPv4 address, 4 otherwise.
	 */
	private static byte interfaceRank(NetworkInterface ni) {
		try {
			if (!ni.isUp()) {
				return -1;
			} else if (ni.isLoopback()) {
				return 0;
			} else if (ni.isPointToPoint()) {
				return 1;
			} else if (!ni.supportsMulticast()) {
				return 2;
			} else if (findNonLinkLocalIpv4Address(ni) == null) {
				// Also reached when the only IPv4 addresses are link-local, such as 169.254.x.x.
				return 3;
			} else {
				return 4;
			}
		} catch (SocketException e) {
			LOG.warn("Error trying to access NetworkInterface {}: {}", ni.getName(), e);
			return -1;
		}
	}

	/**
	 * @return the selected {@link NetworkInterface} for TCP messages
	 */
	public final NetworkInterface getTcpInterface() {
		return tcpInterface;
	}

	/**
	 * @return the selected {@link NetworkInterface} for UDP messages
	 */
	public final NetworkInterface getUdpInterface() {
		return udpInterface;
	}

	/**
	 * Flags are locator kind bits. When both TCP and UDP bits are set, TCP wins. Null means none
	 * of the four bits is set.
	 */
	private NetworkInterface interfaceForFlags(int flags) {
		// Kinds 4 and 8 use the TCP interface, kinds 1 and 2 the UDP interface
		if ((flags & 4) != 0 
				|| (flags & 8) != 0) {
			return tcpInterface;
		} else if ((flags & 1) != 0 
				|| (flags & 2) != 0) {
			return udpInterface;
		} else {
			return null;
		}
	}

	/**
	 * Return the IPv4 address of the specified NetworkInterface
	 * @param ni NetworkInterface
	 * @return the IPV4 network address
	 */
	public static InterfaceAddress getIpv4InterfaceAddress(NetworkInterface ni) {
		// Prefers a non-link-local address. Otherwise it falls back to any IPv4 address, including
		// link-local, and returns null if there is none.
		InterfaceAddress ipv4Address = findNonLinkLocalIpv4Address(ni); // address or null
		if (ipv4Address == null) {
			for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
				if (ia.getAddress() instanceof Inet4Address) {
					ipv4Address = ia;
					break;
				}
			}
		}
		return ipv4Address;
	}

	public static Inet4Address getIpv4Address(NetworkInterface ni) {
		if(getIpv4InterfaceAddress(ni)!=null)
			return (Inet4Address) getIpv4InterfaceAddress(ni).getAddress();
		return null;
	}


	/**
	 * Returns a list of all network interfaces that are up
	 * @return list of active network interfaces
	 */
	private static List<NetworkInterface> listActiveInterfaces() throws SocketException {
		// Build the list of all UP network interfaces
		Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
		List<NetworkInterface> interfaces = new ArrayList<NetworkInterface>();

		// getNetworkInterfaces may return null when the host has no interfaces; that is treated as
		// an empty list.
		while ((allNetInterfaces != null) && (allNetInterfaces.hasMoreElements())) {
			NetworkInterface networkInterface = allNetInterfaces.nextElement();

			if (networkInterface.isUp()) {
				interfaces.add(networkInterface);
			}
		}
		return interfaces;
	}

	/**
	 * @param address
	 * @return true if the specified address is public (ie not site-local, loopback, multicast or link-local) 
	 */
	private static boolean isPublicAddress(InetAddress address) {
		return (!address.isLoopbackAddress() && !address.isSiteLocalAddress() && !address.isMulticastAddress() && !address.isLinkLocalAddress());
	}

	/**
	 * Returns true if the specified address is reachable from the specified network interface 
	 * @param address The address to check.
	 * @param ni The interface on which we want to check for reachability of the specified address.
	 * @return True if the specified address is reachable from the specified network interface.
	 */
	private static boolean isReachableFrom(InetAddress address, NetworkInterface ni) {
		// Public addresses count as reachable without a subnet test. Other addresses must share
		// the interface's IPv4 prefix.
		boolean result = isPublicAddress(address);
		if (!result) {
			// Address is private, let's check if it has the same prefix as the local address.
			result = sameSubnet(address.getAddress(),
					getIpv4InterfaceAddress(ni).getAddress().getAddress(),
					getIpv4InterfaceAddress(ni).getNetworkPrefixLength());
		}
		return result;
	}

	/**
	 * Returns the first locator of the given kind that is reachable from the interface selected for that kind, or null. 
	 */
	public final Locator findReachableLocator(Locator[] locators, int kind) {
		if(locators!=null) {
			for (Locator loc : locators) {
				// Any overlap between the locator kind and the requested bits matches, so kind may
				// combine several bits.
				if ((loc.getKind() & kind) > 0) {
					// Check if the locator address belongs to the selected interface for this kind of locator.
					NetworkInterface selectedInterface = interfaceForFlags(kind);
					if (selectedInterface != null) {
						// Accept this address if it is reachable from the selected network interface for this kind of locator.
						if (isReachableFrom(loc.toInetAddress(), selectedInterface)) {
							return loc;
						}
					}
				}
			}
		}
		return null;
	}


	/**
	 * Check that two address has the same prefix 
	 * @param address1 first address to compare
	 * @param address2 second address to compare
	 * @param prefixVal number of bits for the prefix
	 * @return true if both addresses have common prefix of prefixVal bits
	 */
	private static boolean sameSubnet(byte[] address1, byte[] address2, int prefixVal ) {
		// Arrays of different lengths, such as IPv4 against IPv6, never match. A prefix of 0
		// matches any two arrays of equal length.
		boolean result = true;
		// If not the same size, it doesn't work -> return false
		if (address1.length != address2.length) {
			result = false;
		} else{
			
			// Check for all bytes that has not to be truncated 
			for (int i=0; i<prefixVal/8; i++) {
				if (address1[i] != address2[i]) {
					result =  false;
					break;
				}
			}	
			int remain = prefixVal % 8;
			if ((result) && (remain != 0))   {
				// Check for last non-truncated byte.
				if ((address1[prefixVal/8] >>(8 - remain)) != (address2[prefixVal/8] >>(8 - remain)))
					result =  false;
			}
		}
		return result;
	}

	/**
	 * @param address Address we're looking for.
	 * @param interfaceAddress {@link InterfaceAddress} to be searched.
	 * @return true if the specified {@link InetAddress} is in the subnet of the given {@link InterfaceAddress}.
	 */
	private static boolean isInSubnet(InetAddress address, InterfaceAddress interfaceAddress) {
		return sameSubnet(address.getAddress(), interfaceAddress.getAddress().getAddress(), interfaceAddress.getNetworkPrefixLength());
	}

	/**
	 * Returns the {@link NetworkInterface} with the IP address located in the subnet of the specified address.
	 * 
	 * @param interfaceAddress the {@link InterfaceAddress} specifying the subnet to look into
	 * @return the list of {@link NetworkInterface} with an {@link InetAddress} in the same subnet as the specified {@link InterfaceAddress}
	 */
	public static Set<NetworkInterface> getInterfacesOnSubnet(InterfaceAddress interfaceAddress) {
		Set<NetworkInterface> interfaces = new HashSet<NetworkInterface>();
		try {
			List<NetworkInterface> allInterfaces = listActiveInterfaces();
			for (NetworkInterface networkInterface : allInterfaces) {
				Enumeration<InetAddress> ipAddresses = networkInterface.getInetAddresses();
				while (ipAddresses.hasMoreElements()) {
					if (isInSubnet(ipAddresses.nextElement(), interfaceAddress)) {
						// The set keeps each interface once, even when several of its addresses
						// fall in the subnet.
						interfaces.add(networkInterface);
					}
				}	
			}
		} catch (SocketException e) {
			LOG.warn("Error getting the list of local NetworkInterfaces",e);
		}
		return interfaces;
	}

	private static Locator toLocator(InetAddress address, int port)  {
		if (address instanceof Inet4Address) {
			// Kind 4 carries the 4-byte IPv4 form and kind 8 the 16-byte IPv6 form.
			return new Locator(4, port, address.getAddress());
		} else if (address instanceof Inet6Address) {
			return new Locator(8, port, address.getAddress());
		} else {
			throw new IllegalArgumentException("InetAddress is neither Inet4Address neither Inet6Address");
		}		
	}

	/**
	 * @return the first broadcast address of the specified NetworkInterface, or null
	 */
	private static InetAddress getBroadcastAddress(NetworkInterface ni) {
		InetAddress broadcast=null;
		for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
			// Check if the interface has a broadcast address. If yes, we'll take it ! 
			if (ia.getBroadcast() != null) {
				broadcast=ia.getBroadcast();
				break;
			}
		}
		return broadcast;		
	}


}
