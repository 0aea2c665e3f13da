/*
 * Represents a locator by hostname and port rather than raw bytes. The superclass gets a zero
 * address that matches the kind, and getAddress resolves the name on every call. Because Locator's
 * equals, hashCode and toInetAddress read getAddress, they use the resolved address, while
 * toString shows the hostname. This class cannot be read from or written to a buffer.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jboss.netty.buffer.ChannelBuffer;

public final class HostnameLocator extends Locator {
	
	public static String INVALID_HOSTNAME = "HOSTNAME_INVALID";
	public static HostnameLocator INVALID_LOCATOR;
	
	private int kind;
	private String hostname;

	static {
		// Kind -1 makes log2 take the log of a negative number. The NaN result casts to 0, which
		// selects ZERO_IPV4.
		INVALID_LOCATOR = new HostnameLocator(-1, 0, INVALID_HOSTNAME);
	}

	/**
	 * Maps kind 1 to 0, 2 to 1, 4 to 2 and 8 to 3, which are the ZERO_ADDRESS_BY_KIND slots for
	 * IPv4, IPv6, IPv4 and IPv6.
	 */
	private static int log2(int x) {
		return (int) ((float) Math.log(x) / Math.log(2));
	}

	public HostnameLocator(int kind, long port, String hostname) {
		super(kind, port, ZERO_ADDRESS_BY_KIND[log2(kind)]);
		this.kind = kind;
		if (hostname == null)
			throw new NullPointerException("null hostname");
		this.hostname = hostname;
	}
	
	@Override
	public final int getKind() {
		return kind;
	}

	@Override
	public final byte[] getAddress() {
		// Resolves afresh each time, so repeated calls can return different bytes. Kinds other
		// than the four IP kinds give null.
		InetAddress resolved = null;

		if (kind == KIND_UDPV4 || kind == KIND_TCPV4) {
			try {
				if (hostname.equals("localhost")) {
					resolved = (Inet4Address) Inet4Address.getByAddress(new byte[] { 127, 0, 0, 1 });
				} else {
					resolved = (Inet4Address) Inet4Address.getByName(hostname);
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		} else if (kind == KIND_UDPV6 || kind == KIND_TCPV6) {
			try {
				InetAddress[] allByName = Inet6Address.getAllByName(hostname);
				
				if (hostname.equals("ip6-localhost")) {
					resolved = (Inet6Address) allByName[0];
				}
					
				// Takes the first IPv6 entry of the lookup. A failed lookup returns null.
				for (int i = 0; i < allByName.length; i++) {
					if (allByName[i] instanceof Inet6Address) {
						resolved = (Inet6Address) allByName[i];
						break;
					}
				}
			} catch (UnknownHostException e) {
				return null;
			}
		}

		return resolved == null ? null : resolved.getAddress();
	}

	@Override
	public final void readFrom(ChannelBuffer buffer) {
		// Both wire methods throw, so a hostname locator cannot be serialized directly.
		throw new UnsupportedOperationException();
	}

	@Override
	public final void writeTo(ChannelBuffer buffer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final String toString() {
		switch (kind) {
		case KIND_INVALID:
			return "HOSTNAME_INVALID";
		case KIND_RESERVED:
			return "HOSTNAME_RESERVED";
		case KIND_UDPV4:
		case KIND_TCPV4:
			return hostname + ":" + getPort();
		case KIND_UDPV6:
		case KIND_TCPV6:
			return hostname + ":" + getPort();
		default:
			return "HOSTNAME_UNKNOWN";
		}
	}
}
