/*
 * Reads and writes a byte array of exactly two bytes. The size comes from the length constant, not
 * from the data.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class FixedBytesParameter extends ParameterCodec<byte[]>
{
    private static final FixedBytesParameter instance = new FixedBytesParameter();
    /**
     * Both directions use this count. Writing an array shorter than 2 throws
     * ArrayIndexOutOfBoundsException, and any extra elements are ignored. The inherited write pads
     * the 2 bytes with 2 zeros, giving a value-length of 4, and the inherited read skips those 2
     * pad bytes.
     */
    private static final int length = 2;

    private FixedBytesParameter() { }

    public static FixedBytesParameter getInstance() { return instance; }

    private static byte[] readFixedBytes(ChannelBuffer buf)
    {
        byte[] result = new byte[length];
        buf.readBytes(result);
        return result;
    }

    private static void writeFixedBytes(ChannelBuffer buf, byte[] val) {
        for (int i = 0; i < length; i++) {
            buf.writeByte(val[i]);
        }
    }

    @Override
public final void writeValue(ChannelBuffer buf, byte[] val) {
        for (int i = 0; i < length; i++) {
            buf.writeByte(val[i]);
        }
    }

    @Override
    public final byte[] readValue(ChannelBuffer buf) {
        byte[] result = new byte[length];
        buf.readBytes(result);
        return result;
    }
}
