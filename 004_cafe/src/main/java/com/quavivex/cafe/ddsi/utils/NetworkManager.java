package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.entities.struct.Locator;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;

/**
 * This class is responsible for finding the NetworkInterface used to send and/or receive DDSI data.
 *
 */
public class NetworkManager {

    private static final Logger LOG = Loggers.LOGGER_NETWORK;

    /**
     * An unbound socket address with port 0 carries the wildcard address.
     */
    public static final InetAddress WILDCARD_ADDRESS = new InetSocketAddress(0).getAddress();

    private NetworkInterface networkInterface = null;

    /**
     *
     * @param withMulticast not taken into account for the selection
     * @throws DDSIException
     */
    public NetworkManager(boolean withMulticast) throws DDSIException {
        this(null, withMulticast);
    }

    /**
     * @param interfaceName may be null or empty or 'auto'.
     *            <p>
     *            In that case:
     *            <ul>
     *            <li>the interface with an {@link Inet4Address} and the highest preference level is selected</li>
     *            <li>otherwise a {@link DDSIException} is thrown</li>
     *            </ul>
     *            <p>
     *            In all other cases, the value given by interfaceName can be either:
     *            <ul>
     *            <li>{@link NetworkInterface#getName()}</li>
     *            <li>{@link NetworkInterface#getDisplayName()}</li>
     *            <li>{@link InterfaceAddress#getAddress()}.{@link InetAddress#getHostAddress()}</li>
     *            </ul>
     *            A {@link DDSIException} is thrown if no NetworkInterface is found (interface does not exist or is inactive)
     *
     * @throws DDSIException if an error occurred
     */
    public NetworkManager(String interfaceName, boolean withMulticast) throws DDSIException {

        // Get the list of active interface on the host
        List<NetworkInterface> allInterfaces = null;
        try {
            Enumeration<NetworkInterface> intfEnum = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the host has no interfaces at all.
            if (intfEnum == null) {
                throw new DDSIException("Unable to find any NetworkInterface in this host.");
            }
            allInterfaces = Collections.list(intfEnum);
        } catch (SocketException e) {
            throw new DDSIException("Failed to find any NetworkInterface on this host.", e);
        }

        // User wants default interface
        if ((null == interfaceName) || interfaceName.isEmpty() || interfaceName.equalsIgnoreCase("auto")) {
            // We first select the interface that has an IP address...
            for (NetworkInterface iface : allInterfaces) {
                if (hasInet4Address(iface)) {
                    if (networkInterface == null) {
                        networkInterface = iface;
                    } else {
                        // If several interfaces have an IP address then we select the one that
                        // has a the higher preference level (exemple: WIFI vs VPN)
                        if (getInterfacePreferenceLevel(networkInterface) < getInterfacePreferenceLevel(iface)) {
                            networkInterface = iface;
                        }
                    }
                }
            }
            if (networkInterface == null) {
                throw new DDSIException("Unable to find any NetworkInterface with an IPV4 address.");
            }

            // User selects an interface name
        } else {
            // We check if the user has put the actual interface name, display name or IP address
            for (NetworkInterface iface : allInterfaces) {
                // The first match wins. A match without IPv4 stops the search instead of trying
                // other interfaces.
                if (!isMatching(iface, interfaceName)) {
                    continue;
                }

                if (!hasInet4Address(iface)) {
                    throw new DDSIException("NetworkInterface " + interfaceName + " has no IPV4 address.");
                }

                networkInterface = iface;
                break;
            }

            // Tried only when no enumerated interface matched by name, display name or address.
            if (networkInterface == null && SystemUtils.IS_WINDOWS) {
                networkInterface = SystemUtils.Instance().findInterfaceWithAliasName(interfaceName);
            }

            if (networkInterface == null) {
                LOG.error("Unable to find a networkInterface named '{}'", interfaceName);
                logDiscoveredInterfaces(allInterfaces);
                throw new DDSIException("Unable to find a networkInterface named '" + interfaceName + "'.");
            }

            // Level -1 means the interface is down or its state could not be read.
            if (getInterfacePreferenceLevel(networkInterface) < 0) {
                LOG.error("Network interface '{}' is down", interfaceName);
                throw new DDSIException("Network interface '" + interfaceName + "' is down.");
            }

        }

        LOG.debug("Will use network interface {} with address {}", networkInterface.getName(), getInterfaceAddress());
    }

    /**
     * @param iface the interface to check
     * @param interfaceName an interface name, display name or IP address
     * @return true if interfaceName matches the name, the display name or one of the addresses of iface
     */
    private boolean isMatching(NetworkInterface iface, String interfaceName) {

        // Names compare case-insensitively, while addresses must match the host address text
        // exactly.
        if (iface.getName().equalsIgnoreCase(interfaceName) || iface.getDisplayName().equalsIgnoreCase(interfaceName)) {
            return true;
        }
        for (InterfaceAddress addr : iface.getInterfaceAddresses()) {
            if (addr.getAddress().getHostAddress().equals(interfaceName)) return true;
        }
        return false;
    }

    private void logDiscoveredInterfaces(List<NetworkInterface> allInterfaces) {
        if (null == allInterfaces) {
            LOG.info("No active network interface was discovered!");
            return;
        }

        boolean noInterfaceFound = true;
        LOG.info("List of active network interfaces we discovered:");
        for (NetworkInterface iface : allInterfaces) {
            try {
                // Lists only interfaces that are up and have a non-link-local IPv4 address. If
                // reading state fails, that interface is skipped.
                if (iface.isUp() && getNonLinkLocalAddress(iface) != null) {
                    LOG.info("  - {} : \"{}\" with IP {}", iface.getName(), iface.getDisplayName(), getNonLinkLocalAddress(iface).getAddress().getHostAddress());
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

    private static InterfaceAddress getNonLinkLocalAddress(NetworkInterface networkInterface) {
        for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
            // Returns the first IPv4 address that is not link-local
            if (!address.getAddress().isLinkLocalAddress() && (address.getAddress() instanceof Inet4Address)) {
                return address;
            }
        }
        return null;
    }

    /**
     * Scale from -1 to 4: -1 down or unreadable, 0 loopback, 1 point-to-point, 2 no multicast, 3
     * multicast with no routable IPv4, 4 multicast with a routable IPv4. The checks run in this
     * order, so a loopback that is also point-to-point rates 0.
     */
    private static byte getInterfacePreferenceLevel(NetworkInterface networkInterface) {

        try {

            if (!networkInterface.isUp()) {
                return -1;
            }

            if (networkInterface.isLoopback()) {
                return 0;
            }

            // Point-to-point interfaces (e.g. VPN) get a low preference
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
            return -1; // NetworkInterface is treated as down
        }
    }

    /**
     * @return the selected NetworkInterface
     */
    public NetworkInterface getInterface() {
        return networkInterface;
    }

    /**
     * @return the InterfaceAddress of the selected NetworkInterface
     */
    public InterfaceAddress getInterfaceAddress() {

        // Prefers a non-link-local IPv4 address, then any IPv4 address, and returns null when the
        // interface has none.
        InterfaceAddress address = getNonLinkLocalAddress(networkInterface);
        if (address == null) {
            for (InterfaceAddress oneaddress : networkInterface.getInterfaceAddresses()) {
                if (oneaddress.getAddress() instanceof Inet4Address)
                    return oneaddress;
            }
        }
        return address;
    }

    public Inet4Address getIPV4Address() {
        // The cast holds because getInterfaceAddress returns only IPv4 addresses or null.
        return (Inet4Address) getInterfaceAddress().getAddress();
    }

    public static boolean isPublicIP(InetAddress addr) {
        return !addr.isLoopbackAddress() && !addr.isSiteLocalAddress() && !addr.isMulticastAddress() && !addr.isLinkLocalAddress();
    }

    /**
     * Reachable means public, or inside the subnet of the selected interface address.
     */
    private boolean isReachableIP(InetAddress addr) {
        // returns true for public IPs
        if (NetworkManager.isPublicIP(addr))
            return true;

        // check if the remote locator IP and the current IP are on the same subnet
        // if yes then the IP is reachable
        if (NetworkManager.areOnSameSubNetwork(addr.getAddress(), getInterfaceAddress().getAddress().getAddress(), getInterfaceAddress().getNetworkPrefixLength()))
            return true;

        return false;
    }

    /**
     * @return a Reachable Locator from an array of Locator
     * null otherwise
     */
    public Locator getReachableLocator(Locator[] locators) {
        // Returns the first reachable locator in array order. A null array or no match gives null.
        if (locators != null) {
            for (Locator loc : locators) {
                if (isReachableIP(loc.toInetAddress()))
                    return loc;
            }
        }
        return null;
    }

    /**
     * Compare 2 IP addresses with a netmask defined with its prefix to see if they are on the same subnetwork.
     *
     * @param remoteIP   to compared with localIP
     * @param localIP    to compared with remoteIP
     * @param prefix     Prefix defined for the local IP
     * @return true if the IP addresses are on the same subnetwork
     */
    public static boolean areOnSameSubNetwork(byte[] remoteIP, byte[] localIP, int prefix) {
        // IPv4 and IPv6 addresses are never on the same subnet.
        if (remoteIP.length != localIP.length)
            return false;

        // Example: prefix 20 compares 2 whole bytes, then the top 4 bits of the third.
        int nbOctets = prefix / 8;
        for (int i = 0; i < nbOctets; i++) {
            if (remoteIP[i] != localIP[i])
                return false;
        }

        int nbBits = prefix % 8;
        if (nbBits == 0)
            return true;

        // Both bytes are sign-extended the same way, so shifting keeps exactly their top nbBits
        // for comparison. Example: 0xA5 and 0xAF with 4 bits both reduce to the same top nibble,
        // so they match.
        return (remoteIP[nbOctets] >> (8 - nbBits)) == (localIP[nbOctets] >> (8 - nbBits));
    }

}
