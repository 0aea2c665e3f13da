/*
 * Models a network locator made of a kind, a port and an address, and moves it to and from a Netty
 * ChannelBuffer in a fixed 24-byte layout: a 4-byte kind, a 4-byte port, then 16 address bytes.
 * IPv4 kinds keep their 4 address bytes at the end, after 12 zero bytes. The constructor checks
 * the address length against the kind, while read fills an existing instance without that check.
 * equals and hashCode work on the port and the address contents, and toString, locatorKindToString
 * and locatorGroupToString give printable forms.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.messages.Serializable;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;

public class Locator implements Serializable {

	/**
	 * All-zero addresses: 16 bytes for the IPv6 kinds and 4 for the IPv4 kinds. The invalid
	 * locators below share these very arrays, because the constructor keeps the array it is given.
	 */
	public static byte[] LOCATOR_ADDRESS_INVALID_V6 = {00,00,00,00,00,00,00,00,00,00,00,00,00,00,00,00};    
	public static byte[] LOCATOR_ADDRESS_INVALID_V4 = {00,00,00,00};
    public static long LOCATOR_PORT_INVALID = 0;

    public static final int LOCATOR_KIND_INVALID = -1;
    public static final int LOCATOR_KIND_RESERVED = 0;
    public static final int LOCATOR_KIND_UDPv4 = 0x1;
    public static final int LOCATOR_KIND_UDPv6 = 0x2;
    public static final int LOCATOR_KIND_TCPv4 = 0x4;
    public static final int LOCATOR_KIND_TCPv6 = 0x8;
    
    /**
     * These must stay below the address arrays, because static fields initialise in order. Moved
     * above them, they would pass a null address and the constructor would throw
     * NullPointerException while the class loads. Kind INVALID skips the length check, so either
     * address size is accepted.
     */
    public static Locator LOCATOR_INVALID_V4 = new Locator(LOCATOR_KIND_INVALID,Locator.LOCATOR_PORT_INVALID,LOCATOR_ADDRESS_INVALID_V4);
    public static Locator LOCATOR_INVALID_V6 = new Locator(LOCATOR_KIND_INVALID,Locator.LOCATOR_PORT_INVALID,LOCATOR_ADDRESS_INVALID_V6);

    private int kind;
    private long port;
    private byte[] address; // Should be byte[] or long ?
    public static final byte[][] LOCATOR_ADDRESS_INVALID={LOCATOR_ADDRESS_INVALID_V4,LOCATOR_ADDRESS_INVALID_V6,LOCATOR_ADDRESS_INVALID_V4,LOCATOR_ADDRESS_INVALID_V6};

    /**
     * Only UDPv4 and TCPv4 require exactly 4 bytes, and only UDPv6 and TCPv6 require exactly 16;
     * INVALID, RESERVED and unknown kinds accept any length. The array is stored as given, so
     * later changes to it show through getAddress, equals and hashCode.
     */
    public Locator(int kind, long port, byte[] address) {
    	this.kind=kind;
    	this.port=port;
    	if (address != null) {
			if ((kind == LOCATOR_KIND_UDPv4 || kind == LOCATOR_KIND_TCPv4) &&
					address.length != 4) {
				throw new IllegalArgumentException
				("Locator kind is IPv4 but address has " + address.length + " bytes");
			}
			else if ((kind == LOCATOR_KIND_UDPv6 || kind == LOCATOR_KIND_TCPv6) &&
					address.length != 16) {
				throw new IllegalArgumentException
				("Locator kind is IPv6 but address has " + address.length + " bytes");
			}
			this.address=address;
		}
		else throw new NullPointerException("null address");
	}
	public int getKind() {
		return this.kind;
	}

	/**
	 * No length check runs here, so write and toString follow the new kind whatever the stored
	 * address length is.
	 */
	public void setKind(int kind) {
		this.kind=kind;
	}
	public long getPort() {
		return this.port;
	}
    
	public void setPort(long port) {
		this.port=port;
	}
	public byte[] getAddress() {
		return this.address;
	}
	
	/**
	 * Always consumes 24 bytes, and the port is read unsigned, so it stays between 0 and
	 * 4294967295. For an IPv4 kind the first 12 address bytes are skipped and the last 4 kept;
	 * every other kind keeps all 16, which always passes the constructor's check.
	 */
	public static Locator readLocator(ChannelBuffer buf) {
        int kind = buf.readInt();
        long port = buf.readUnsignedInt();
        if (kind == LOCATOR_KIND_UDPv4 || kind == LOCATOR_KIND_TCPv4) {
            // IPv4 addresses occupy the last 4 of the 16 address bytes
            buf.readLong();
            buf.readInt();
            byte[] address = new byte[4];
            buf.readBytes(address);
            return new Locator(kind, port, address);
        }
        byte[] address = new byte[16];
        buf.readBytes(address);
        return new Locator(kind, port, address);
    }

	@Override
	public void read(ChannelBuffer buf) {
        // Same layout as readLocator, but it overwrites this instance's fields in place and
        // bypasses the constructor's length check.
        kind = buf.readInt();
        port = buf.readUnsignedInt();
        if (kind == LOCATOR_KIND_UDPv4 || kind == LOCATOR_KIND_TCPv4) {
            buf.readLong();
            buf.readInt();
            address = new byte[4];
            buf.readBytes(address, 0, 4);
        }
        else {
            address = new byte[16];
            buf.readBytes(address, 0, 16);
        }
	}
	
	@Override
	public void write(ChannelBuffer buf) {
		buf.writeInt(getKind());
		// The port is cast to int; because readers take it back as unsigned, any port up to
		// 4294967295 round-trips unchanged.
		buf.writeInt((int)getPort());
        if (getKind() == LOCATOR_KIND_UDPv4 || getKind() == LOCATOR_KIND_TCPv4) {
            buf.writeLong(0);
            buf.writeInt(0);
            buf.writeBytes(getAddress(), 0, 4);
		}
        else {
            // Any kind other than UDPv4 and TCPv4 needs an address of at least 16 bytes here, or
            // writeBytes throws.
            buf.writeBytes(getAddress(), 0, 16);
		}

	}
    
	public boolean equals(Object obj)
	{
		if(obj instanceof Locator)
		{
			Locator l=(Locator)obj;
			// Address contents are compared rather than array identity, so locators read
			// separately with the same bytes are equal.
			if(this.getKind()==l.getKind() && this.getPort()==l.getPort() && Arrays.equals(this.getAddress(), l.getAddress())  )
				return true;
		}
		return false;
	}
	
	@Override 
	public int hashCode() {
		// Needs at least 4 address bytes. Kind is left out, so equal locators still hash equally.
		// Reads getAddress and getPort as equals does, so a hostname locator hashes its resolved
		// address; a name that does not resolve hashes by its port.
		final byte[] address = getAddress();
		return (address == null ? 0 : (address[0] << 24) + (address[1] << 16) + (address[2] << 8) + address[3]) + (int)getPort();
	}

	public String toString() {
		switch(kind){
			case LOCATOR_KIND_UDPv4:
			case LOCATOR_KIND_TCPv4:
				return Integer.toString(this.address[0] & 0xFF)+"."+
					   Integer.toString(this.address[1] & 0xFF)+"."+
					   Integer.toString(this.address[2] & 0xFF)+"."+
					   Integer.toString(this.address[3] & 0xFF)+":"+
					   Long.toString(this.port);
			case LOCATOR_KIND_RESERVED:
				return "RESERVED";
			case LOCATOR_KIND_INVALID:
				return "INVALID";
			case LOCATOR_KIND_UDPv6:
			case LOCATOR_KIND_TCPv6:
				// All 16 bytes print as two hex digits each, with no zero compression; %x prints a
				// negative Byte as its unsigned value, so -1 becomes ff.
				return String.format( "[%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x]:%d" , address[0], address[1], address[2], address[3], address[4], address[5], address[6], address[7], address[8], address[9], address[10], address[11], address[12], address[13], address[14], address[15], port);
			default:
				return "UNKNOWN";
		}
	}
	
	public static String locatorKindToString(int kind) {
		switch(kind) {
			case LOCATOR_KIND_UDPv4:
				return "UDPv4";
			case LOCATOR_KIND_UDPv6:
				return "UDPv6";
			case LOCATOR_KIND_TCPv4:
				return "TCPv4";
			case LOCATOR_KIND_TCPv6:
				return "TCPv6";
			case LOCATOR_KIND_RESERVED:
				return "RESERVED";
			case LOCATOR_KIND_INVALID:
				return "INVALID";
			default:
				return "UNKNOWN";
		}
	}
	
	/**
	 * For example, a RESERVED and an INVALID locator give "[ RESERVED INVALID ]", and no arguments
	 * give "[ ]". A null element throws NullPointerException.
	 */
	public static String locatorGroupToString(Locator ... locs) {
		StringBuffer buf = new StringBuffer("[");
		for ( Locator loc : locs ) {
			buf.append(" ");
			buf.append(loc.toString());
		}
		buf.append(" ]");
		return buf.toString();
	}
	public InetAddress toInetAddress() {
		try {
			// Reads getAddress, so a hostname locator gives its resolved address. Only 4 or 16 bytes are
			// accepted. Any other length, or no address, is rethrown as a RuntimeException.
			return InetAddress.getByAddress(getAddress());
		}
		catch (UnknownHostException ex) {
			throw new RuntimeException("INTERNAL ERROR", ex);
		}
	}
}
