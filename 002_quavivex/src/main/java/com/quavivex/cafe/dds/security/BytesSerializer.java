/*
 * Singleton serializer for byte arrays, encoded as a 4-byte-aligned int length followed by the raw
 * bytes.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.Serializer;

import org.jboss.netty.buffer.ChannelBuffer;

public class BytesSerializer extends Serializer<byte[]> {

	private static final BytesSerializer instance = new BytesSerializer();

	private BytesSerializer() {
	}

	public static BytesSerializer GetInstance() {
		return instance;
	}

	@Override
	public byte[] readValue(ChannelBuffer buf) {
		readAlignment(buf, 4);
		int size = buf.readInt();
		// A bad length is rejected before allocation; e.g. size 100 with 8 readable bytes throws.
		if (size < 0 || size > buf.readableBytes()) {
			throw new IndexOutOfBoundsException("Invalid byte sequence length: " + size
					+ " (readable bytes: " + buf.readableBytes() + ")");
		}
		byte[] array = new byte[size];
		buf.readBytes(array);	
		return array;
	}

	@Override
	public void writeValue(ChannelBuffer buf, byte[] value) {
		writeAlignment(buf, 4);
		// null is written as length 0, so it reads back as an empty array.
		if (value == null) {
			buf.writeInt(0);
		} else {
			buf.writeInt(value.length);
			buf.writeBytes(value);
		}
	}

}
