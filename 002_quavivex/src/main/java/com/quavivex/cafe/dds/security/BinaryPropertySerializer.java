/*
 * Singleton serializer for a BinaryProperty: the key is written as a string and the value as a
 * 4-byte-aligned, length-prefixed byte sequence through BytesSerializer. readValue reads them back
 * in that same order, so the two methods must change together.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.Serializer;
import com.quavivex.cafe.ddsi.messages.parameters.StringSerializer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.security.BinaryProperty;

public class BinaryPropertySerializer extends Serializer<BinaryProperty> {

	private static final BinaryPropertySerializer instance = new BinaryPropertySerializer();

	private BinaryPropertySerializer() {
	}

	public static BinaryPropertySerializer GetInstance() {
		return instance;
	}

	@Override
	public BinaryProperty readValue(ChannelBuffer buf) {
		BinaryProperty property = new BinaryProperty();
		property.key = StringSerializer.GetInstance().readValue(buf);
		property.value = BytesSerializer.GetInstance().readValue(buf);
		return property;
	}

	@Override
	public void writeValue(ChannelBuffer buf, BinaryProperty value) {
		StringSerializer.GetInstance().writeValue(buf, value.key);
		BytesSerializer.GetInstance().writeValue(buf, value.value);
	}

}
