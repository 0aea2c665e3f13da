package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Frames each value with a 2-byte value-length field in front of it and pads the value to a
 * multiple of 4 bytes.
 */
public abstract class ParameterCodec<T>
{
    public T read(ChannelBuffer buffer)
    {
        // Reading depends on the length field sitting directly before the value, because stopRead
        // finds it again at startIdx - 2.
        int startIdx = startRead(buffer);
        T val = readValue(buffer);
        stopRead(buffer, startIdx);
        return val;
    }

    public abstract T readValue(ChannelBuffer buffer);

    private int startRead(ChannelBuffer buffer)
    {
        int result = 0;
        // skip the value-length field; stopRead reads it back
        buffer.readShort();
        // put the buffer in the start of the object's members
        result = buffer.readerIndex();
        return result;
    }

    private void stopRead(ChannelBuffer buffer, int startIdx)
    {
        int currentIndex = buffer.readerIndex();
        // get the value-length of this parameter, received from the *value-length* field in the parameter list header
        int valueLength = buffer.getUnsignedShort(startIdx - 2);
        // in case there are parts of a parameter we could not read yet,
        // we need to skip them in order to be able to call the next read from the proper position
        int skipBytes = valueLength - (currentIndex - startIdx);
        // With a value-length of 12 and 8 bytes consumed by readValue, 4 bytes are skipped. If
        // readValue consumed more than the field says, skipBytes is negative and nothing is
        // skipped.
        for (int i = 0; i < skipBytes; i++)
        {
            buffer.readByte();
        }
    }

    public void write(ChannelBuffer buffer, T val)
    {
        int startIdx = startWrite(buffer);
        writeValue(buffer, val);
        stopWrite(buffer, startIdx);
    }

    public abstract void writeValue(ChannelBuffer buffer, T val);

    private int startWrite(ChannelBuffer buffer)
    {
        int result = 0;
        // reserve the value-length field; stopWrite fills it in
        buffer.writeShort(0);
        // mark the write index so we can later calculate the size of the object's members
        result = buffer.writerIndex();
        return result;
    }

    private void stopWrite(ChannelBuffer buffer, int startIdx)
    {
        int currentIndex = buffer.writerIndex();

        // before writing the length, pad the value to a multiple of 4 bytes
        int len = currentIndex - startIdx;
        int pad = 0;

        // Padding counts only the value, not the length field. A 5-byte value gets 3 zero bytes
        // and a length of 8, while a 4-byte value gets none.
        if ((len % 4) > 0) {
            pad = 4 - (len % 4);
        }
        for (int i = 0; i < pad; i++)
        {
            buffer.writeByte(0);
        }

        // store the padded value-length in the reserved field
        buffer.setShort(startIdx - 2, len+pad);
    }
}
