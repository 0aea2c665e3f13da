/*
 * Represents a network endpoint as kind, port and raw address bytes. The constructor checks the
 * address length for IPv4 and IPv6 kinds. The wire form is a 4-byte kind, a 4-byte port and a
 * 16-byte address area. IPv4 kinds fill that area with 12 zero bytes and then their 4 address
 * bytes; all other kinds use all 16 bytes. readLocator, readFrom and writeTo follow this same
 * 24-byte layout. Equality and hashing go through the getters, so subclasses that override them
 * take part.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.messages.WireSerializable;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;

public class Locator implements WireSerializable {
	
	public static byte[] ZERO_IPV6 = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static byte[] ZERO_IPV4 = new byte[] { 0, 0, 0, 0 };
	public static long ZERO_PORT = 0;

	public static final int KIND_INVALID = -1;
	public static final int KIND_RESERVED = 0;
	public static final int KIND_UDPV4 = 1;
	public static final int KIND_UDPV6 = 2;
	public static final int KIND_TCPV4 = 4;
	public static final int KIND_TCPV6 = 8;

	public static Locator INVALID_IPV4_LOCATOR;
	public static Locator INVALID_IPV6_LOCATOR;

	/**
	 * Indexed by log2 of an IP kind: UDPv4, UDPv6, TCPv4, TCPv6 in that order.
	 */
	public static final byte[][] ZERO_ADDRESS_BY_KIND;

	private int kind;
	private long port;
	private byte[] address;

	static {
		INVALID_IPV4_LOCATOR = new Locator(KIND_INVALID, 0, ZERO_IPV4);
		INVALID_IPV6_LOCATOR = new Locator(KIND_INVALID, 0, ZERO_IPV6);
		ZERO_ADDRESS_BY_KIND = new byte[][] { ZERO_IPV4, ZERO_IPV6, ZERO_IPV4, ZERO_IPV6 };
	}

	/**
	 * Keeps the array without copying. Kinds other than the four IP kinds, such as INVALID or
	 * RESERVED, accept an address of any length.
	 */
	public Locator(final int kind, final long port, final byte[] address) {
		super();
		this.kind = kind;
		this.port = port;
		if (address == null)
			throw new NullPointerException("null address");
		if ((kind == KIND_UDPV4 || kind == KIND_TCPV4) && address.length != 4)
			throw new IllegalArgumentException("Locator kind is IPv4 but address has " + address.length + " bytes");
		if ((kind == KIND_UDPV6 || kind == KIND_TCPV6) && address.length != 16)
			throw new IllegalArgumentException("Locator kind is IPv6 but address has " + address.length + " bytes");
		this.address = address;
	}

	public int getKind() {
		return kind;
	}

	public long getPort() {
		return port;
	}

	public final void setPort(long port) {
		this.port = port;
	}

	public byte[] getAddress() {
		return address;
	}

	/**
	 * Builds a new validated locator. The 12 bytes before an IPv4 address are read and discarded,
	 * so each call consumes 24 bytes.
	 */
	public static Locator readLocator(ChannelBuffer buff) {
		int aKind = buff.readInt();
		long aPort= buff.readUnsignedInt();
		byte[] address;
		
		if(aKind == Locator.KIND_TCPV4 || aKind == Locator.KIND_UDPV4) {
			long LOW = buff.readLong();
			int HIGH = buff.readInt();
			address = new byte[4];
			buff.readBytes(address);
		} else {
			address = new byte[16];
			buff.readBytes(address);
		}
		
		return new Locator(aKind,aPort, address);
	}
	
	@Override
	public void readFrom(ChannelBuffer buff) {
		// Fills this object in place with the same layout as readLocator, but skips the
		// constructor's length checks.
		kind = buff.readInt();
		port = buff.readUnsignedInt();
		byte[] addr;
		if(kind == KIND_TCPV4 || kind == KIND_UDPV4) {
			// 12 bytes of padding precede the IPv4 address
			buff.readLong();
			buff.readInt();
			addr = new byte[4];
			buff.readBytes(addr, 0, 4);
		} else {
			addr = new byte[16];
			buff.readBytes(addr, 0, 16);
		}
		address = addr;
	}

	@Override
	public void writeTo(ChannelBuffer buff) {
		buff.writeInt(getKind());
		// The port goes out as its low 32 bits, and readFrom's unsigned read restores it. For
		// example, 4294967295 is written as -1 and read back as 4294967295.
		buff.writeInt((int)getPort());
		
		/*
	      TCPv4 is serialized in exactly the same format as UDPv4: 12 zero bytes
	      followed by the 4-byte address. Every other kind writes a 16-byte address.
		 */
		if(getKind() == KIND_TCPV4 || getKind() == KIND_UDPV4){
			buff.writeLong(0L); 
			buff.writeInt(0);
			buff.writeBytes(getAddress(), 0, 4);
		} else {
			buff.writeBytes(getAddress(), 0, 16);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Locator) {
			Locator other = (Locator) obj;
			return getKind() == other.getKind() && getPort() == other.getPort() && Arrays.equals(getAddress(), other.getAddress());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// FIXME does not distinguish between IPv4 and IPv6
		// Reads getAddress and getPort as equals does, so a hostname locator hashes its resolved
		// address; a name that does not resolve hashes by its port.
		final byte[] address = getAddress();
		return (address == null ? 0 : (address[0] << 24) + (address[1] << 16) + (address[2] << 8) + address[3]) + (int) getPort();
	}

	@Override
	public String toString() {
		switch (kind) {
		case KIND_INVALID:
			return "INVALID";
		case KIND_RESERVED:
			return "RESERVED";
		case KIND_UDPV4:
		case KIND_TCPV4:
			return Integer.toString(address[0]&0xff) + "." + Integer.toString(address[1]&0xff) + "." + Integer.toString(address[2]&0xff) + "."
					+ Integer.toString(address[3]&0xff) + ":" + Long.toString(port);
		case KIND_UDPV6:
		case KIND_TCPV6:
			// Prints two bytes per group in hex. For example, the loopback address ::1 on port
			// 7400 prints seven "0000" groups, then "0001", then ":7400".
			return String.format("[%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x]:%d", 
			        address[0],  address[1],  address[2],  address[3],
			        address[4],  address[5],  address[6],  address[7],
			        address[8],  address[9],  address[10], address[11],
			        address[12], address[13], address[14], address[15],
			        port);
		default:
			return "UNKNOWN";
		}
	}

	public static String kindName(int k) {
		switch (k) {
		case KIND_INVALID:
			return "INVALID";
		case KIND_RESERVED:
			return "RESERVED";
		case KIND_UDPV4:
			return "UDPv4";
		case KIND_TCPV4:
			return "TCPv4";
		case KIND_UDPV6:
			return "UDPv6";
		case KIND_TCPV6:
			return "TCPv6";
		default:
			return "UNKNOWN";
		}
	}

	/**
	 * Prints each locator after a space inside brackets, so no locators give "[ ]".
	 */
	public static String toStringArray(Locator... locators) {
		StringBuffer s = new StringBuffer("[");
		for (Locator l : locators)
			s.append(" ").append(l.toString());
		s.append(" ]");
		return s.toString();
	}

	public final InetAddress toInetAddress()  {
		try {
			// Reads getAddress, so a hostname locator gives its resolved address. getByAddress only
			// fails on an illegal or missing address. That failure becomes an unchecked exception.
			return InetAddress.getByAddress(getAddress());
		} catch (UnknownHostException e) {
			throw new RuntimeException("INTERNAL ERROR", e);
		}
	}
}
