/*
 * Singleton that plugs BinaryPropertySerializer into the generic SetSerializer: the set framing
 * comes from SetSerializer, and each element is read or written as a key string followed by a byte
 * sequence.
 */
package com.quavivex.cafe.dds.security;

import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.security.BinaryProperty;

public class BinaryPropertySetSerializer extends
		SetSerializer<BinaryProperty, BinaryPropertySerializer> {

	private static final BinaryPropertySetSerializer instance = new BinaryPropertySetSerializer();

	private BinaryPropertySetSerializer() {
	}

	public static BinaryPropertySetSerializer GetInstance() {
		return instance;
	}

	@Override
	public Set<BinaryProperty> readValue(ChannelBuffer buf) {
		return readValue(buf, BinaryPropertySerializer.GetInstance());
	}

	@Override
	public void writeValue(ChannelBuffer buf, Set<BinaryProperty> value) {
		writeValue(buf, value, BinaryPropertySerializer.GetInstance());
	}

}
