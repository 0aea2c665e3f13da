/*
 * Reads a 4-byte word as an unsigned value in a Long, 0 to 4294967295, and writes a Long back as 4
 * bytes; the single instance comes from getInstance.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class UnsignedIntCodec extends ParameterCodec {
	
	private static final UnsignedIntCodec INSTANCE = new UnsignedIntCodec();

	private UnsignedIntCodec() {
		super();
	}

	public static UnsignedIntCodec getInstance() {
		return INSTANCE;
	}

    private static Long readUnsignedInt(ChannelBuffer cdata)
    {
        long value = cdata.readUnsignedInt();
        return new Long(value);
    }

    private static void writeUnsignedInt(ChannelBuffer cdata, Long value)
    {
        // Only the low 32 bits are kept, so 4294967295 goes out as 0xFFFFFFFF and reads back as
        // 4294967295.
        cdata.writeInt((int) (long) value);
    }
    
    @Override
    public final void writeValue(ChannelBuffer cdata, Object value) {
    	writeUnsignedInt(cdata, (Long)value);
	}

    @Override
    public final Object readValue(ChannelBuffer cdata) {
    	return readUnsignedInt(cdata);
	}
}
