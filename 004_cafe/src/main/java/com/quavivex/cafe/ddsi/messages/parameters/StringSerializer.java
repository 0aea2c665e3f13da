/*
 * Singleton serializer for strings encoded as a 32-bit byte count that includes a trailing zero
 * byte, followed by the bytes in the StringHelper.utf8 charset and that zero.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.messages.utilities.StringHelper;

import org.jboss.netty.buffer.ChannelBuffer;

public class StringSerializer extends Serializer<String> {
    private final static StringSerializer instance = new StringSerializer();
    private StringSerializer(){};
    public static StringSerializer GetInstance() {
        return instance;
    }

    @Override
    public String readValue( ChannelBuffer buf) {       
        int length = buf.readInt();
        // A count of 0 would give a negative array size, hence the lower bound. The upper bound
        // stops a corrupt count from reading past the buffer.
        if (length < 1 || length > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("Invalid string length: " + length
                    + " (readable bytes: " + buf.readableBytes() + ")");
        }
        byte[] string=new byte[length-1];
        buf.readBytes(string);
        // The final byte is consumed but not checked.
        buf.readByte(); // skip 0
        String value = new String(string,StringHelper.utf8);
        return value;
    }

    @Override
    public void writeValue(ChannelBuffer buf, String value) {
        byte[] bytes = value.getBytes(StringHelper.utf8);
        // Example: "ab" writes count 3, then a, b and 0. With the 4-byte count that is 7 bytes,
        // which the base class pads to 8.
        buf.writeInt(bytes.length+1);
        buf.writeBytes(bytes);
        buf.writeByte(0); //writing 0 at the end the string
    }

}
