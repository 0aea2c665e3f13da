/*
 * Models a locator as a kind, a port and address bytes, and converts it to and from a 24-byte wire
 * layout: a 4-byte kind, a 4-byte unsigned port and a 16-byte address field, where IPv4 kinds put
 * 12 padding bytes before their 4 address bytes. The padding is written as zeros and skipped on
 * read. readLocator builds a new instance from a buffer, readFrom refills an existing one, and
 * writeTo is their counterpart. equals, hashCode and toInetAddress go through getAddress, so
 * subclasses that resolve their address later, such as HostLocator, compare by the resolved bytes.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;

import com.quavivex.cafe.ddsi.messages.WireMessage;

/*
 * (dds_locator) This represents the location of a DDS communication
 * endpoint.
 * 
 * The length of the address field is determined by the kind. The kind
 * discriminates between address formats; locators with different kinds
 * have different but fixed-size address formats.
 */
public class Locator implements WireMessage {
	public static byte[] ZERO_IPV6 = { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 };
	public static byte[] ZERO_IPV4 = { 0x0, 0x0, 0x0, 0x0 };
	public static long defaultPort;
	public static final int KIND_INVALID = -1;
	public static final int KIND_RESERVED = 0;
	public static final int KIND_UDPV4 = 1;
	public static final int KIND_UDPV6 = 2;
	public static final int KIND_TCPV4 = 4;
	public static final int KIND_TCPV6 = 8;
	public static Locator INVALID_IPV4;
	public static Locator INVALID_IPV6;
	/**
	 * Indexed by log2 of the kind, so UDPv4, UDPv6, TCPv4 and TCPv6 (kinds 1, 2, 4, 8) map to
	 * entries 0 to 3, each holding the zero address of its size.
	 */
	public static final byte[][] ZERO_ADDRESSES_BY_KIND;

	static {
		// ZERO_IPV4 and ZERO_IPV6 are assigned before this block runs because their initializers
		// come earlier in the class, so the invalid locators get real zero arrays instead of null,
		// which the constructor would reject.
		INVALID_IPV4 = new Locator(Locator.KIND_INVALID, 0L, ZERO_IPV4);
		INVALID_IPV6 = new Locator(Locator.KIND_INVALID, 0L, ZERO_IPV6);
		ZERO_ADDRESSES_BY_KIND = new byte[][] {ZERO_IPV4, ZERO_IPV6, ZERO_IPV4, ZERO_IPV6};
	}

	private int kind;
	private long port;
	private byte[] address;

	/**
	 * Only the four IP kinds check the address length (4 or 16 bytes); invalid, reserved and
	 * unknown kinds accept any length, and the array is stored by reference.
	 */
	public Locator(final int kind, final long port, final byte[] address) {
		super();
		this.kind = kind;
		this.port = port;
		if (address == null) {
			throw new NullPointerException("null address");
		}
		if (kind == Locator.KIND_UDPV4 || kind == Locator.KIND_TCPV4) {
			if (address.length != 4) {
				throw new IllegalArgumentException("Locator kind is IPv4 but address has " + address.length + " bytes");
			}
		} else if (kind == Locator.KIND_UDPV6 || kind == Locator.KIND_TCPV6) {
			if (address.length != 16) {
				throw new IllegalArgumentException("Locator kind is IPv6 but address has " + address.length + " bytes");
			}
		}
		this.address = address;
	}

	public int getKind() {
		return this.kind;
	}

	public final void setKind(final int kind) {
		this.kind = kind;
	}

	public long getPort() {
		return this.port;
	}

	public final void setPort(final long port) {
		this.port = port;
	}


	public byte[] getAddress() {
		return this.address;
	}


	public static Locator readLocator(final ChannelBuffer bb) {
		final int kind = bb.readInt();
		// readUnsignedInt yields 0 to 4294967295, which is why the port is a long.
		final long port = bb.readUnsignedInt();
		// Every kind other than the two IPv4 kinds, including invalid and reserved, takes the
		// 16-byte branch, keeping each locator at 24 bytes.
		if (kind == Locator.KIND_UDPV4 || kind == Locator.KIND_TCPV4) {
			bb.readLong(); // 8
			bb.readInt(); // 4
			final byte[] address = new byte[4];
			bb.readBytes(address);
			return new Locator(kind, port, address);
		} else {
			final byte[] address = new byte[16];
			bb.readBytes(address);
			return new Locator(kind, port, address);
		}
	}

	@Override
	public void readFrom(final ChannelBuffer bb) {
		// Unlike readLocator, this assigns the fields directly, so no constructor check runs; the
		// branch still sizes the address to 4 or 16 bytes.
		this.kind = bb.readInt();
		this.port = bb.readUnsignedInt();
		if (this.kind == Locator.KIND_UDPV4 || this.kind == Locator.KIND_TCPV4) {
			bb.readLong(); // 8
			bb.readInt(); // 4
			final byte[] byteArray4 = new byte[4];
			bb.readBytes(byteArray4, 0, 4);
			this.address = byteArray4;
		} else {
			final byte[] byteArray16 = new byte[16];
			bb.readBytes(byteArray16, 0, 16);
			this.address = byteArray16;
		}
	}


	@Override
	public void writeTo(final ChannelBuffer bb) {
		bb.writeInt(this.getKind());
		// The port is cut to its low 32 bits; readLocator's unsigned read brings back 0 to
		// 4294967295 unchanged, but a port of -1 comes back as 4294967295.
		bb.writeInt((int) this.getPort());
		if (this.getKind() == Locator.KIND_UDPV4 || this.getKind() == Locator.KIND_TCPV4) {
			bb.writeLong(0); // 8
			bb.writeInt(0); // 4
			bb.writeBytes(this.getAddress(), 0, 4);
		} else {
			bb.writeBytes(this.getAddress(), 0, 16);
		}
	}


	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof Locator) {
			final Locator o = (Locator) obj;
			if (this.getKind() == o.getKind() &&
					this.getPort() == o.getPort() &&
					Arrays.equals(this.getAddress(), o.getAddress())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the first four address bytes and the port feed the hash. IPv6 locators that differ
	 * later collide, and equals tells them apart. Reads getAddress and getPort as equals does, so
	 * a host locator hashes its resolved address; a name that does not resolve hashes by its port.
	 */
	@Override
	public int hashCode() {
		final byte[] address = this.getAddress();
		return (address == null ? 0 : (address[0] << 24) + (address[1] << 16) + (address[2] << 8) + address[3]) + (int) this.getPort();
	}

	@Override
	public String toString() {
		// IPv4 kinds print dotted decimal with each byte masked to 0 to 255, so byte -1 prints as
		// 255. IPv6 kinds print eight bracketed hex groups. A port of -1 is left off in both
		// cases.
		switch (this.kind) {
			case Locator.KIND_INVALID:
				return "INVALID";
			case Locator.KIND_RESERVED:
				return "RESERVED";
			case Locator.KIND_UDPV4:
			case Locator.KIND_TCPV4:
				return Integer.toString(this.address[0] & 255) + "." +
						Integer.toString(this.address[1] & 255) + "." +
						Integer.toString(this.address[2] & 255) + "." +
						Integer.toString(this.address[3] & 255) +
						(this.port != -1 ? ":" + Long.toString(this.port) : "");
			case Locator.KIND_UDPV6:
			case Locator.KIND_TCPV6:
				if (this.port == -1)
					return String.format(
							"[%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x]",
							this.address[0], this.address[1],
							this.address[2], this.address[3],
							this.address[4], this.address[5],
							this.address[6], this.address[7],
							this.address[8], this.address[9],
							this.address[10], this.address[11],
							this.address[12], this.address[13],
							this.address[14], this.address[15]);
				else
					return String.format(
							"[%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x]:%d",
							this.address[0], this.address[1],
							this.address[2], this.address[3],
							this.address[4], this.address[5],
							this.address[6], this.address[7],
							this.address[8], this.address[9],
							this.address[10], this.address[11],
							this.address[12], this.address[13],
							this.address[14], this.address[15],
							this.port);
			default:
				return "UNKNOWN";
		}
	}

	/**
	 * Names each kind constant; an unlisted kind, such as 3, gives UNKNOWN.
	 */
	public static String kindName(final int kind) {
		switch (kind) {
			case KIND_INVALID:
				return "INVALID";
			case KIND_RESERVED:
				return "RESERVED";
			case KIND_UDPV4:
				return "UDPv4";
			case KIND_UDPV6:
				return "UDPv6";
			case KIND_TCPV4:
				return "TCPv4";
			case KIND_TCPV6:
				return "TCPv6";
			default:
				return "UNKNOWN";
		}
	}

	/**
	 * Joins each locator's toString with spaces inside brackets; no locators gives "[ ]".
	 */
	public static String describeAll(final Locator... locators) {
		final StringBuffer buf = new StringBuffer("[");
		for (final Locator l : locators) {
			buf.append(" ");
			buf.append(l.toString());
		}
		buf.append(" ]");
		return buf.toString();
	}


	/**
	 * Converts getAddress, so a host locator gives its resolved address. Addresses of 4 or 16
	 * bytes always convert. Other lengths, or no address, raise UnknownHostException, which is
	 * rethrown unchecked.
	 */
	public final InetAddress toInetAddress() {
		try {
			return InetAddress.getByAddress(this.getAddress());
		} catch (final UnknownHostException e) {
			throw new RuntimeException("INTERNAL ERROR", e);
		}
	}

}
