/*
 * Maps a Boolean to a single byte on the wire and back. ParameterListCodec uses the shared
 * instance through readValue and writeValue.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Provides convenient read/write operations for the Boolean DDSI data type.
 * 
 */
public final class BooleanCodec extends ParameterCodec {
	
	private static final BooleanCodec instance = new BooleanCodec();
	
	private BooleanCodec(){}
	
	public static BooleanCodec getInstance(){
		return instance;
	}
	
	public static Boolean readBoolean(ChannelBuffer buffer) {
	    // Any nonzero byte decodes as true, so a byte 0x02 reads back as true and is later written
	    // out as 1.
	    byte b = buffer.readByte();
	    return new Boolean( b != 0 );
	}

	public static void writeBoolean(ChannelBuffer buffer, Boolean value ) {
		buffer.writeByte( (value)?1:0 );
	}

	public final void writeValue(ChannelBuffer buffer, Object value) {
		writeBoolean(buffer, (Boolean)value);
	}

	public final Object readValue(ChannelBuffer buffer) {
		return readBoolean(buffer);
	}
	
}
