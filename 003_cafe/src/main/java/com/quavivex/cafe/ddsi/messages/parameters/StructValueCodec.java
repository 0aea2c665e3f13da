/*
 * Passes a parameter value through to Locator, which defines its own byte layout: reading calls
 * Locator.readLocator and writing calls the locator's writeTo. The single instance is made in the
 * static initializer and returned by getInstance.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

import com.quavivex.cafe.ddsi.entities.struct.Locator;

public final class StructValueCodec extends ParameterCodec {
	
	private static final StructValueCodec INSTANCE;

	private StructValueCodec() {
		super();
	}
	
	static {
		INSTANCE = new StructValueCodec();
	}

	public static StructValueCodec getInstance() {
		return INSTANCE;
	}

    private static Locator readValueHolder(ChannelBuffer cdata)
    {
    	return Locator.readLocator(cdata);
    }

    private static void writeValueHolder(ChannelBuffer cdata, Locator value)
    {
    	value.writeTo(cdata);
    }
    
	@Override
	public final void writeValue(ChannelBuffer cdata, Object value) {
    	writeValueHolder(cdata, (Locator) value);
	}

	@Override
	public final Object readValue(ChannelBuffer cdata) {
    	return readValueHolder(cdata);
	}
}
