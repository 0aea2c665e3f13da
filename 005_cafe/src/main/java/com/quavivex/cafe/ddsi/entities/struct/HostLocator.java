/*
 * Extends Locator with a host name that is resolved to an address on each getAddress call, instead
 * of storing fixed address bytes. The superclass receives an all-zero placeholder address chosen
 * by kind, while equals, hashCode and toInetAddress in Locator see the resolved bytes through
 * getAddress. Wire reading and writing are refused.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jboss.netty.buffer.ChannelBuffer;

/*
 * Locator whose address is resolved from a host name. It cannot be read
 * from or written to a message buffer.
 */
public final class HostLocator extends Locator {

	public static String INVALID_HOSTNAME = "HOSTNAME_INVALID";
	public static HostLocator INVALID_LOCATOR;

	static {
		INVALID_LOCATOR = new HostLocator(Locator.KIND_INVALID, 0, INVALID_HOSTNAME);
	}

	/**
	 * Indexes ZERO_ADDRESSES_BY_KIND: kinds 1, 2, 4 and 8 give 0, 1, 2 and 3. For KIND_INVALID,
	 * Math.log(-1) is NaN, which casts to 0, so INVALID_LOCATOR gets the IPv4 zero address.
	 */
	private static int floorLog2(final int x) {
		return (int) ((float) Math.log(x) / Math.log(2.0));
	}


	private String hostname;



	public HostLocator(final int kind, final long port, final String hostname) {
		super(kind, port, ZERO_ADDRESSES_BY_KIND[floorLog2(kind)]);
		if (hostname == null) {
			throw new NullPointerException("null hostname");
		}
		this.hostname = hostname;
	}


	@Override
	public final byte[] getAddress() {
		Inet4Address ipv4 = null;
		Inet6Address ipv6 = null;

		if ((this.getKind() == Locator.KIND_UDPV4) || (this.getKind() == Locator.KIND_TCPV4)) {
			try {
				if (this.hostname.equals("localhost")) {
					final byte[] loopback = new byte[] { (byte) 127, (byte) 0, (byte) 0, (byte) 1 };
					ipv4 = (Inet4Address) Inet4Address.getByAddress(loopback);
				} else {
					ipv4 = (Inet4Address) Inet4Address.getByName(this.hostname);
				}
			} catch (final UnknownHostException e1) {
				e1.printStackTrace();
			}
		}
		if ((this.getKind() == Locator.KIND_UDPV6) || (this.getKind() == Locator.KIND_TCPV6)) {
			try {
				final InetAddress[] ipv6array = Inet6Address.getAllByName(this.hostname);
				if (this.hostname.equals("ip6-localhost")) {
					ipv6 = (Inet6Address) ipv6array[0];
				}
				for (int i = 0; i < ipv6array.length; i++) {
					if (ipv6array[i] instanceof Inet6Address) {
						ipv6 = (Inet6Address) ipv6array[i];
						break;
					}
				}

			} catch (final UnknownHostException e) {
				// There is no valid address for ipv6.
				return null;
			}
		}


		InetAddress inetAddress = null;
		if (ipv4 != null) {
			inetAddress = ipv4;
		}
		if (ipv6 != null) {
			inetAddress = ipv6;
		}
		if (inetAddress == null) {
			return null;
		} else {
			return inetAddress.getAddress();
		}
	}

	@Override
	public final void readFrom(final ChannelBuffer message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void writeTo(final ChannelBuffer message) {
		throw new UnsupportedOperationException();
	}


	@Override
	public final String toString() {
		switch (this.getKind()) {
			case Locator.KIND_INVALID:
				return "HOSTNAME_INVALID";
			case Locator.KIND_RESERVED:
				return "HOSTNAME_RESERVED";
			case Locator.KIND_UDPV4:
			case Locator.KIND_TCPV4:
				return this.hostname + ":" + this.getPort();
			case Locator.KIND_UDPV6:
			case Locator.KIND_TCPV6:
				return this.hostname + ":" + this.getPort();
			default:
				return "HOSTNAME_UNKNOWN";
		}
	}


}
