/*
 * Locator that keeps a hostname instead of an address and resolves that name again on each
 * getAddress call. The base class gets the LOCATOR_ADDRESS_INVALID entry for the kind as its
 * address. This locator can't be read from or written to a buffer, since both methods throw.
 * toString prints hostname:port for the IPv4 and IPv6 kinds and fixed words for the other kinds.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jboss.netty.buffer.ChannelBuffer;

public class HostnameLocator extends Locator {

    public static String HOSTNAME_INVALID = "HOSTNAME_INVALID";
    public static HostnameLocator HOSTNAME_LOCATOR_INVALID = new HostnameLocator(Locator.LOCATOR_KIND_INVALID, Locator.LOCATOR_PORT_INVALID, HOSTNAME_INVALID);
    private String hostname;

    // Maps a power-of-two locator kind to its index (log2)
    private static int kind2index(final int kind) {
        return (int) ((float) Math.log(kind) / Math.log(2.0));
    }

    public HostnameLocator(final int kind, final long port, final String hostname) {
        super(kind, port, Locator.LOCATOR_ADDRESS_INVALID[kind2index(kind)]);
        // The check comes after super because the constructor call must come first; a null
        // hostname throws before the field is set.
        if (hostname == null) {
            throw new NullPointerException("null hostname");
        }
        this.hostname = hostname;
    }

    @Override
    public byte[] getAddress() {
        InetAddress addr = null;
        if (getKind() == LOCATOR_KIND_UDPv4 || getKind() == LOCATOR_KIND_TCPv4) {
            try {
                if (this.hostname.equals("localhost")) {
                    addr = Inet4Address.getByAddress(new byte[] { 0x7f, 0x00, 0x00, 0x01 });
                } else {
                    for (final InetAddress a : Inet4Address.getAllByName(this.hostname)) {
                        if (a instanceof Inet4Address) {
                            addr = a;
                            break;
                        }
                    }
                }
            } catch (final UnknownHostException e) {
                // After the trace is printed, addr is still null, so the method returns null.
                e.printStackTrace();
            }
        } else if (getKind() == LOCATOR_KIND_UDPv6 || getKind() == LOCATOR_KIND_TCPv6) {
            try {
                final InetAddress[] addresses = Inet6Address.getAllByName(this.hostname);
                if (this.hostname.equals("ip6-localhost")) {
                    // The loop below still runs, and it replaces this with the first Inet6Address
                    // in the results, if there is one.
                    addr = (Inet6Address) addresses[0];
                }
                for (int i = 0; i < addresses.length; i++) {
                    if (addresses[i] instanceof Inet6Address) {
                        addr = addresses[i];
                        break;
                    }
                }
            } catch (final UnknownHostException e) {
                // Unlike the IPv4 branch, a failed lookup here returns null at once without
                // printing.
                return null;
            }
        }
        // Any other kind, or a name with no address of the wanted family, also gives null.
        return (null == addr) ? null : addr.getAddress();
    }

    @Override
    public void read(final ChannelBuffer buffer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(final ChannelBuffer buffer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        switch (getKind()) {
            case LOCATOR_KIND_INVALID:
                return "HOSTNAME_INVALID";
            case LOCATOR_KIND_RESERVED:
                return "HOSTNAME_RESERVED";
            case LOCATOR_KIND_UDPv4:
            case LOCATOR_KIND_TCPv4:
                return this.hostname + ":" + getPort();
            case LOCATOR_KIND_UDPv6:
            case LOCATOR_KIND_TCPv6:
                return this.hostname + ":" + getPort();
            default:
                return "HOSTNAME_UNKNOWN";
        }
    }
}
