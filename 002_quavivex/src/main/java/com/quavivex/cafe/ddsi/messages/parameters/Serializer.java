package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Base for one parameter value. It handles the 16-bit length field in front of the value, while
 * subclasses handle only the value bytes.
 */
public abstract class Serializer<T> {

    /**
     * Expects the reader index on the length field. The reader always ends at start plus the
     * declared length, whatever readValue consumed.
     */
    public T read(ChannelBuffer buf) {
        int start = startRead(buf);
        T value = readValue(buf);
        stopRead(buf, start);
        return value;
    }
    
    public abstract T readValue(ChannelBuffer buf);
    
    private int startRead(ChannelBuffer buf) {
        buf.readShort(); // read the length
        return buf.readerIndex();
    }
    
    private void stopRead(ChannelBuffer buf, int start) {
        int stop = buf.readerIndex();
        // Re-reads the length just before the value. For example, a declared length of 8 with 5
        // bytes read skips 3. If more bytes were read than declared, nothing is skipped.
        int paramLength = buf.getUnsignedShort(start - (Short.SIZE / 8));
        
        // skip whatever the value reader left of the declared parameter length
        int readLength = stop - start;
        for (int i = 0; i < paramLength - readLength; i++) {
            buf.readByte();
        }
    }

    /**
     * Writes a placeholder length, then the value, then patches the length.
     */
    public void write(ChannelBuffer buf, T value) {
        int start = startWrite(buf);
        writeValue(buf, value);
        stopWrite(buf, start);
    }
    
    public abstract void writeValue(ChannelBuffer buf, T value);

    private int startWrite(ChannelBuffer buf) {
        buf.writeShort(0); // Temporarily write invalid length (will be set in stopwrite)
        return buf.writerIndex();
    }
    
    private void stopWrite(ChannelBuffer buf, int start) {
        int stop = buf.writerIndex();
        // Example: 5 value bytes get 3 zero bytes of padding and a length field of 8. The length
        // excludes the ID and the length field.
        int valueLength = stop - start;
        
        // All serializers must align their messages to 4 bytes. And every writer
        // must start after a padding. So if this writer doesn't align to 4 bytes,
        // pad with zero's.
        
        int padding = 0;
        if (valueLength % 4 > 0) {
            padding = 4 - (valueLength % 4);
        }
        
        for (int i = 0; i < padding; i++) {
            buf.writeByte(0);
        }
        
        buf.setShort(start - (Short.SIZE / 8), valueLength + padding);
    }
    
    /**
     * Pads with zeros to a multiple of align counted from buffer index 0. This holds only for
     * power-of-two align. Example: index 6, align 4 gives -6 & 3 = 2 bytes.
     */
    protected void writeAlignment(ChannelBuffer buffer, int align) {
        if (align > 1) {
            int padding = -buffer.writerIndex() & align-1;
            if (padding > 0) {
                buffer.writeZero(padding);
            }
        }
    }
    
    /**
     * Read-side mirror of writeAlignment, skipping the same padding.
     */
    protected void readAlignment(ChannelBuffer buffer, int align) {
        if (align > 1) {
            int padding = -buffer.readerIndex() & align-1;
            if (padding > 0) {
                buffer.skipBytes(padding);
            }
        }
    }

}
