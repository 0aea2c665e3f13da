/*
 * Encodes a String as a 32-bit length that counts a trailing zero, then the UTF-8 bytes, then the
 * zero. Decoding checks that length and drops the terminator.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.messages.utilities.TextUtils;

import org.jboss.netty.buffer.ChannelBuffer;

public final class StringParameter extends ParameterCodec
{
    private static final StringParameter instance = new StringParameter();

    private StringParameter() { }

    public static StringParameter getInstance() { return instance; }

    public static String readString(ChannelBuffer buffer)
    {
        int len = buffer.readInt();
        // A length below 1 or beyond the readable bytes throws IndexOutOfBoundsException before
        // allocation. An empty string is valid and is written as length 1 plus a single zero.
        if (len < 1 || len > buffer.readableBytes())
        {
            throw new IndexOutOfBoundsException("Invalid string length: " + len);
        }
        byte[] result = new byte[len-1];
        buffer.readBytes(result);
        // skip the trailing zero
        buffer.readByte();
        return new String(result, TextUtils.UTF8);
    }
    
    public static void writeString(ChannelBuffer buf, String val) 
    {
    	byte[] bytes = val.getBytes(TextUtils.UTF8);
    	// For example, "abc" is written as length 4, three bytes and a 0, which makes 8 bytes that
    	// are already 4-aligned, so the inherited write adds no padding.
    	buf.writeInt(bytes.length + 1);
	    buf.writeBytes(bytes);
	    buf.writeByte(0x00);
    }

    @Override
    public final void writeValue(ChannelBuffer buf, Object obj) {
    	writeString(buf, (String)obj);
    }
    
    @Override
    public final Object readValue(ChannelBuffer buf) {
       return readString(buf);
    }
}
