/*
 * Encodes a string as a 4-byte count equal to its UTF-8 byte length plus one, then the bytes, then
 * a zero byte; readString reverses this and checks the count first.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

import com.quavivex.cafe.ddsi.messages.utilities.TextUtils;

public final class StringCodec extends ParameterCodec {

	private static final StringCodec INSTANCE = new StringCodec();

	private StringCodec() {
		super();
	}

	public static StringCodec getInstance() {
		return INSTANCE;
	}
    
    public static String readString(ChannelBuffer cdata)
    {
    	int nbBytes = cdata.readInt() - 1;
    	// A count of zero gives -1 and is rejected; nbBytes must also be below readableBytes so
    	// the terminating byte is still there. Example: "hi" arrives as count 3, reads 2 bytes,
    	// then skips the zero.
    	if (nbBytes < 0 || nbBytes >= cdata.readableBytes())
    	{
    		throw new IndexOutOfBoundsException("Invalid string length: " + nbBytes);
    	}
    	byte[]bytes = new byte[nbBytes];
    	cdata.readBytes(bytes);
    	// Skip the terminating null character
    	cdata.readByte();
    	return new String(bytes,TextUtils.UTF8);
    }

    public static void writeString(ChannelBuffer cdata, String value)
    {
    	byte[] bytes = value.getBytes(TextUtils.UTF8);
    	cdata.writeInt(bytes.length + 1);
    	cdata.writeBytes(bytes);
    	cdata.writeByte(0);
    }

    @Override
    public final void writeValue(ChannelBuffer cdata, Object value) {
    	writeString(cdata, (String) value);
	}

    @Override
    public final Object readValue(ChannelBuffer cdata) {
    	return readString(cdata);
	}
}
