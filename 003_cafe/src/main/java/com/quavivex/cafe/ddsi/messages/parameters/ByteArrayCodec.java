/*
 * Copies raw byte arrays to and from a buffer as a stateless singleton. On read, the array size
 * comes from the 16-bit length field just before the value; on write, only the bytes are emitted,
 * with no length.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class ByteArrayCodec extends ParameterCodec<byte[]> {
	private static final ByteArrayCodec instance = new ByteArrayCodec();

	private ByteArrayCodec() {
	}

	public static ByteArrayCodec getInstance() {
		return instance;
	}

	// read
	private static byte[] readBytes(ChannelBuffer buffer) {
		// Same length rule as readValue below.
		final byte[] ret = new byte[buffer.getUnsignedShort(buffer.readerIndex() - 2)];
		buffer.readBytes(ret);
		return ret;
	}

	// write
	private static void writeBytes(ChannelBuffer buffer, byte[] byteArray) {
		for (int i = 0; i < byteArray.length; i++) {
			buffer.writeByte(byteArray[i]);
		}
	}

	@Override
	public void writeValue(ChannelBuffer buffer, Object value) {
		// Writes every byte and no length prefix, so any length field must be written elsewhere.
		for (int i = 0; i < ((byte[]) value).length; i++) {
			buffer.writeByte(((byte[]) value)[i]);
		}
	}

	@Override
	public Object readValue(ChannelBuffer buffer) {
		// Assumes the caller has just consumed the unsigned 16-bit length field, so readerIndex()
		// - 2 points at it. A field of 0x0006 yields a 6-byte array.
		final byte[] ret = new byte[buffer.getUnsignedShort(buffer
				.readerIndex() - 2)];
		buffer.readBytes(ret);
		return ret;
	}
}
