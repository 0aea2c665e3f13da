/*
 * Encodes a string as a four-byte length, the UTF-8 bytes and a terminating zero byte, where the
 * length counts the terminator. HeaderCodec reuses it for its trailing field, and the parameter
 * list maps several ids to the shared instance.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.messages.utilities.EncodingUtils;

import org.jboss.netty.buffer.ChannelBuffer;

public final class StringCodec extends ParameterCodec {
    private static final StringCodec instance=new StringCodec();

    private StringCodec(){
    }

    public static StringCodec getInstance(){
        return instance;
    }

    public final String readString(ChannelBuffer buffer) {
        readAlignment(buffer,4);
        int length = buffer.readInt();
        if (length > buffer.readableBytes()) {
            throw new IndexOutOfBoundsException("String length " + length
                    + " exceeds readable bytes " + buffer.readableBytes());
        }
        // The array excludes the terminator: a length of 6 gives five text bytes, and the zero
        // byte is then consumed separately.
        byte[] strbytes = new byte[length - 1];
        buffer.readBytes(strbytes);
        buffer.readByte(); //discard the \0 character
        return new String(strbytes,EncodingUtils.UTF8);
    }
    
    public final void writeString(ChannelBuffer buffer, String value) {
        writeAlignment(buffer,4);
        if (value != null) {
            byte[] strbytes = value.getBytes(EncodingUtils.UTF8);
            buffer.writeInt(strbytes.length + 1);
            buffer.writeBytes(strbytes);
            buffer.writeByte((byte)0);// eos
        } else {
            // A null string is written as length 1 and a lone zero byte, which reads back as an
            // empty string, not as null.
            buffer.writeInt(1);
            buffer.writeByte((byte)0);// eos
        }

    }
    
    public final void writeValue(ChannelBuffer buffer, Object value) {
        writeString(buffer,(String)value);
    }

    public final Object readValue(ChannelBuffer buffer) {
        return readString(buffer);
    }
}
