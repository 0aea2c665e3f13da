/*
 * Reads and writes a parameter value as one 4-byte int, explicitly boxed as Integer on read; one
 * shared instance is made in the static initializer and returned by getInstance.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class IntegerCodec2 extends ParameterCodec {
	
	/**
	 * Not final, but only the static initializer assigns it, so getInstance returns that one
	 * object.
	 */
	private static IntegerCodec2 INSTANCE;

	private IntegerCodec2() {
		super();
	}

	static 
	{
		INSTANCE = new IntegerCodec2();
	}

	public static IntegerCodec2 getInstance() {
		return INSTANCE;
	}

    private static Integer readInteger(ChannelBuffer cdata)
    {
        return new Integer(cdata.readInt());
    }

    private static void writeInteger(ChannelBuffer cdata, Integer value)
    {
        cdata.writeInt(value);
    }

	@Override
	public final void writeValue(ChannelBuffer cdata, Object value) {
   	writeInteger(cdata, (Integer) value);
	}

	@Override
	public final Object readValue(ChannelBuffer cdata) {
    	return readInteger(cdata);
	}

}
