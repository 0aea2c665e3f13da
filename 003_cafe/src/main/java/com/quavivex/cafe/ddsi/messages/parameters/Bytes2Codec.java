/*
 * Reads and writes a fixed two-byte value with no length prefix, as a stateless singleton.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class Bytes2Codec extends ParameterCodec<byte []>
{
	private static final Bytes2Codec instance = new Bytes2Codec();
	private static final int LENGTH_2 = 2;

	private Bytes2Codec()
	{
	}

	public static Bytes2Codec getInstance()
	{
		return instance;
	}

	private static byte [] readBytes(ChannelBuffer buffer)
	{
		byte[] value = new byte[LENGTH_2];
		buffer.readBytes(value);
		return value;
	}

	private static void writeBytes(ChannelBuffer buffer, byte [] value) {
		for (int i = 0; i < LENGTH_2; i++) {
			buffer.writeByte(value[i]);
		}
	}

	@Override
	public void writeValue(ChannelBuffer buffer, Object value) {
		// Only the first two elements are written. A longer array is cut short, and an array
		// shorter than two throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < LENGTH_2; i++) {
			buffer.writeByte(((byte[]) value)[i]);
		}
	}

	@Override
	public Object readValue(ChannelBuffer buffer) {
		// Always consumes exactly two bytes, whatever the parameter's declared length is.
		final byte[] value = new byte[LENGTH_2];
		buffer.readBytes(value);
		return value;
	}
}
