/*
 * Reads and writes IPv4 addresses as exactly 4 raw bytes, through a singleton instance.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.struct.IPv4Address_t;

import org.jboss.netty.buffer.ChannelBuffer;

public class IPv4AddressSerializer extends Serializer<IPv4Address_t> {

	private static final IPv4AddressSerializer instance = new IPv4AddressSerializer();
	private static final int length = 4;

	private IPv4AddressSerializer() {
	}

	public static IPv4AddressSerializer GetInstance() {
		return instance;
	}

	@Override
	public IPv4Address_t readValue(ChannelBuffer buf) {
		byte[] address = new byte[length];
		buf.readBytes(address);
		return new IPv4Address_t( address );
	}

	@Override
	public void writeValue(ChannelBuffer buf, IPv4Address_t value) {
		// The address bytes are written as they are, and no length is checked against the 4 bytes
		// that readValue takes.
		buf.writeBytes(value.getAddress());
	}
}
