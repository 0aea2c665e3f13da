/*
 * Converts between exactly four buffer bytes and an InfoTimestamp, as a stateless singleton.
 * Reading wraps the four bytes in a new InfoTimestamp; writing emits the bytes returned by
 * getAddress().
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.struct.InfoTimestamp;

import org.jboss.netty.buffer.ChannelBuffer;

public final class Bytes4Codec extends ParameterCodec
{
	private static final Bytes4Codec instance = new Bytes4Codec();
	private static final int length = 4;

	private Bytes4Codec()
	{
	}

	public static Bytes4Codec getInstance()
	{
		return instance;
	}

	private static InfoTimestamp readStruct(ChannelBuffer buffer)
	{
		byte[] value = new byte[length];
		buffer.readBytes(value);
		InfoTimestamp tmp = new InfoTimestamp(value);
		return tmp;
	}

	private static void writeStruct(ChannelBuffer buffer, InfoTimestamp value)
	{
		buffer.writeBytes(value.getAddress());
	}

	@Override
	public void writeValue(ChannelBuffer buffer, Object value) {
		// Writes whatever getAddress() returns, so the output is four bytes only if that array has
		// four bytes.
		buffer.writeBytes(((InfoTimestamp) value).getAddress());
	}

	@Override
	public Object readValue(ChannelBuffer buffer) {
		// Always reads four bytes, regardless of the parameter's declared length.
		byte[] value = new byte[length];
		buffer.readBytes(value);
		InfoTimestamp tmp = new InfoTimestamp(value);
		return tmp;
	}
}
