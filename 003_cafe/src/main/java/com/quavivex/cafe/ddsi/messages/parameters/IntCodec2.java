/*
 * Reads and writes a parameter value as one 4-byte int, boxed as Integer on read; the single
 * instance is created in the static initializer and shared through getInstance.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class IntCodec2 extends ParameterCodec {
	
	private static final IntCodec2 INSTANCE;

	private IntCodec2() {
		super();
	}
	
	static {
		INSTANCE = new IntCodec2();
	}

	public static IntCodec2 getInstance() {
		return INSTANCE;
	}

    private static Integer readInteger(ChannelBuffer cdata)
    {
        return cdata.readInt();
    }

    private static void writeInteger(ChannelBuffer cdata, Integer value)
    {
        cdata.writeInt(value);
    }
    
	@Override
	public final void writeValue(ChannelBuffer cdata, Object value) {
    	// A value that is not an Integer fails the cast with ClassCastException, and a null fails
    	// when writeInteger unboxes it.
    	writeInteger(cdata, (Integer) value);
	}

	@Override
	public final Object readValue(ChannelBuffer cdata) {
    	return readInteger(cdata);
	}
}
