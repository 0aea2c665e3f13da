package com.quavivex.cafe.ddsi.entities.struct;

/**
 * IPv4 address as sent in the PID_*_IPADDRESS parameters: 4 bytes in network order.
 */
public class IPv4Address_t {

	private byte[] address;

	public IPv4Address_t(byte[] address) {
		this.address = address;
	}

	/**
	 * The int is taken in network order, e.g. 0x7f000001 gives {127, 0, 0, 1}.
	 */
	public IPv4Address_t(int address) {
		this.address = new byte[] { (byte) (address >>> 24), (byte) (address >>> 16),
				(byte) (address >>> 8), (byte) address };
	}

	public byte[] getAddress() {
		return address;
	}

	@Override
	public String toString() {
		return (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "."
				+ (address[3] & 0xff);
	}
}
