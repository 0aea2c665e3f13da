/*
 * Writes a byte array as a count, aligned to 4, followed by the raw bytes, and reads it back,
 * rejecting counts the buffer cannot supply.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.ParameterCodec;

import org.jboss.netty.buffer.ChannelBuffer;

public class BytesSerializer extends ParameterCodec<byte[]> {
	private static final BytesSerializer instance = new BytesSerializer();
	
	private BytesSerializer(){}

	public static BytesSerializer GetInstance(){
		return instance;
	}
	
	@Override
	public byte[] readValue(ChannelBuffer in) {
		super.readAlignment(in, 4);
		int nElem = in.readInt();
		// The check runs before allocation, so a count of 10 with 6 readable bytes, or any
		// negative count, throws instead of building an array the buffer cannot fill.
		if (nElem < 0 || nElem > in.readableBytes()) {
			throw new IndexOutOfBoundsException("Invalid byte sequence length: " + nElem
					+ " (readable bytes: " + in.readableBytes() + ")");
		}
		byte[] res = new byte[nElem];
		in.readBytes(res);
		return res;
	}

	@Override
	public void writeValue(ChannelBuffer out, byte[] value) {
		super.writeAlignment(out, 4);
		// A null array is written as count 0 and therefore decodes as an empty array.
		if(value == null){
			out.writeInt(0);
			return;
		}
		
		out.writeInt(value.length);
		out.writeBytes(value);
	}
}
