/*
 * Describes a locator by hostname and port, and resolves the name to raw IPv4 or IPv6 bytes on
 * each getAddress call. It can't be read from or written to a buffer.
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

	// The invalid locator is constructed and stored in INVALID_LOCATOR.
	static {
		INVALID_LOCATOR = new HostnameLocator(-1, LOCATOR_PORT_INVALID, INVALID_HOSTNAME);
	}

	private static int log2(int val) {

		// Indexes the invalid-address table by kind: 1 gives 0, 2 gives 1, 4 gives 2, and -1 gives
		// NaN, which casts to 0.
		return (int) ((float) Math.log(val) / Math.log(2.0));
	}
	
	private String hostname;

	public HostnameLocator(int kind, long port, String hostname) {

		super(kind, port, Locator.LOCATOR_ADDRESS_INVALID[log2(kind)]);

		// Rejecting null lets toString and getAddress dereference hostname without
		// checks.
		if(hostname == null) {

			throw new NullPointerException("null hostname");
		}

		this.hostname = hostname;
	}

	/**
	 * Read the address that is associated with this locator
	 */
	@Override
	public final byte[] getAddress() {

		InetAddress a = null;

		if (getKind() == 1 || getKind() == 4) {

			try {

				if (hostname.equals("localhost")) {

					a = (Inet4Address) Inet4Address.getByAddress(new byte[]{127,0,0,1});
				}
				else {

					for (InetAddress addr : Inet4Address.getAllByName(hostname)) {
						if (addr instanceof Inet4Address) {
							a = (Inet4Address) addr;
							break;
						}
					}
				}
			} 
			catch (UnknownHostException e) {

				// The failure is printed and a stays null, so the method returns null.
				e.printStackTrace();
			}
		}
		else if (getKind() == 2 || getKind() == 8) {

			try {

				InetAddress[] addrs = Inet6Address.getAllByName(hostname);

				if (hostname.equals("ip6-localhost")) {
					a = (Inet6Address) addrs[0];
				}

				// The first IPv6 result among the resolved addresses is kept.
				for (int i = 0; i < addrs.length; i++){
					if (addrs[i] instanceof Inet6Address) {
						a = (Inet6Address) addrs[i];
						break;
					}
				}
			} 
			catch (UnknownHostException e) {

				return null;
			}
		}
		// Kinds other than 1, 2, 4 and 8, and names with no address of the matching family, give
		// null.
		if(a == null) {
			return null;
		}
		else {
			return a.getAddress();		
		}
	}

	/**
	 * Not supported for this locator
	 */
	@Override
	public final void read(ChannelBuffer input) {

		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported for this locator
	 */
	@Override
	public final void write(ChannelBuffer output) {			

		throw new UnsupportedOperationException();
	}

	@Override
	public final String toString() {

		// Kinds -1 and 0 return fixed labels without touching hostname; kinds 1, 4, 2 and 8 print
		// hostname:port.
		switch (getKind()) {

		case -1:

			return "HOSTNAME_INVALID";

		case 0:

			return "HOSTNAME_RESERVED";

		case 1:
		case 4:

			return hostname + ":" + getPort();

		case 2:
		case 8:

			return hostname + ":" + getPort();

		default:

			return "HOSTNAME_UNKNOWN";
		}
	}
}
