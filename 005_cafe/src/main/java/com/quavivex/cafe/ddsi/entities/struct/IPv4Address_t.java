/*
 * Wraps a byte array for a locator address; the array passed in is stored as is, without a length
 * check or copy, and getAddress returns that same array.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * IPv4Address_t
 * <br/><br/>
 * Description:
 * Holds the raw address bytes of a locator.
 */
public final class IPv4Address_t {

	private byte[] address;

 
	public IPv4Address_t(byte[] address) {
		super();
		this.address = new byte[16];
		this.address = address;
	}

	private void setAddress(byte[] address) {
		this.address = address;
	}

	public final byte[] getAddress() {
		return this.address;
	}
	private static int readWord(ChannelBuffer mb) {
		return mb.readInt();
	}
	private static void writeWord(ChannelBuffer mb, int word) {
		mb.writeInt(word);
	}

	public IPv4Address_t() {
		super();
	}
}
