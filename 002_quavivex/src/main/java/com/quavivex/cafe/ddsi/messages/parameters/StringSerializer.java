/*
 * Reads and writes one string as a 4-byte-aligned int length followed by UTF-8 bytes and a
 * terminating zero byte, with the length counting that zero. Serializer.read and Serializer.write
 * wrap this with the parameter length and the trailing padding.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.messages.utilities.StringHelper;

import org.jboss.netty.buffer.ChannelBuffer;

public class StringSerializer extends Serializer<String> {
    private static final StringSerializer instance = new StringSerializer();
    
    private StringSerializer() {
    }
    
    public static StringSerializer GetInstance() {
        return instance;
    }

    @Override
    public String readValue(ChannelBuffer buf) {
        readAlignment(buf, 4);
        
        int length = buf.readInt();
        // Because the length includes the terminator, a value of 0 is rejected. For "ab" the
        // length is 3, so two bytes are read and the zero byte is skipped.
        if (length < 1 || length > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("Invalid string length: " + length
                    + " (readable bytes: " + buf.readableBytes() + ")");
        }
        byte[] stringBytes = new byte[length - 1];
        buf.readBytes(stringBytes);
        buf.readByte();     // Skip \0 string-terminator
        
        return new String(stringBytes, StringHelper.utf8);
    }

    @Override
    public void writeValue(ChannelBuffer buf, String value) {
        
        writeAlignment(buf, 4);
        if (value != null) {
            byte[] bytes = value.getBytes(StringHelper.utf8);
            buf.writeInt(bytes.length + 1); // +1 for the string terminator '\0'
            buf.writeBytes(bytes);
            buf.writeByte(0);   // Write string-terminator
        } else {
            // A null string is written exactly like "" (length 1 plus a single zero byte), so it
            // reads back as an empty string, not null.
            buf.writeInt(1);
            buf.writeByte(0);
        }
    }

}
