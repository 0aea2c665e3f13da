/*
 * Encodes a BinaryProperty as its key string followed by its byte value, and decodes the two
 * fields back in that same order; GetInstance hands out one shared instance.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.ParameterCodec;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.security.BinaryProperty;

public class BinaryPropertySerializer extends ParameterCodec<BinaryProperty> {
	private static final BinaryPropertySerializer instance = new BinaryPropertySerializer();
	
	private BinaryPropertySerializer(){}


	public static BinaryPropertySerializer GetInstance(){
		return instance;
	}


	@Override
	public BinaryProperty readValue(ChannelBuffer in) {
		BinaryProperty bp = new BinaryProperty();
		bp.key = StringCodec.getInstance().readString(in);
		bp.value = BytesSerializer.GetInstance().readValue(in);
		return bp;
	}


	@Override
	public void writeValue(ChannelBuffer out, BinaryProperty value) {
		// BytesSerializer writes a null value as a zero count, so after a round trip the value
		// comes back as an empty array rather than null.
		StringCodec.getInstance().writeString(out, value.key);
		BytesSerializer.GetInstance().writeValue(out, value.value);
	}
	
	

}
