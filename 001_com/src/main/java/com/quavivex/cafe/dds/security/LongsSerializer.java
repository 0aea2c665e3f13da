/*
 * Serializes a long array as a count aligned to 4, then, only when the array is non-empty, an
 * 8-byte alignment and the values; decoding mirrors each step.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.ParameterCodec;

import org.jboss.netty.buffer.ChannelBuffer;

public class LongsSerializer extends ParameterCodec<long[]> {
	private static final LongsSerializer instance = new LongsSerializer();
	
	private LongsSerializer(){}

	public static LongsSerializer GetInstance(){
		return instance;
	}
		
	@Override
	public long[] readValue(ChannelBuffer in) {
		long[]  res = null;  
		super.readAlignment(in, 4);
		int nElem = in.readInt();
		// Integer division bounds the count by the whole longs available: with 20 readable bytes
		// at most 2 are accepted, and a count of 3 throws.
		if (nElem < 0 || nElem > in.readableBytes() / 8) {
			throw new IndexOutOfBoundsException("Invalid long sequence length: " + nElem
					+ " (readable bytes: " + in.readableBytes() + ")");
		}
		res = new long[nElem];
		// This must match writeValue: an empty array carries no 8-byte alignment, so aligning here
		// for zero elements would misread whatever field follows.
		if(nElem > 0){
			super.readAlignment(in, 8);
		}
		for (int i = 0; i < nElem; i++) {
			res[i] = in.readLong();
		}
		return res;
	}

	@Override
	public void writeValue(ChannelBuffer out, long[] value) {
		super.writeAlignment(out, 4);
		
		if(value == null){
			out.writeInt(0);
			return ;
		}
		
		out.writeInt(value.length);
		if(value.length > 0){
			super.writeAlignment(out, 8);
		}
		
		for (int i = 0; i < value.length; i++) {
			out.writeLong(value[i]);
		}
	}
}
