/*
 * Encodes and decodes the gap submessage in the diagram below: reader and writer ids, the first
 * and last sequence numbers of the gap, and a count. Decoding goes through fromBuffer and
 * readFrom. Encoding goes through the public constructor and writeTo, which sets the endianness
 * bit from the buffer and writes a fixed length. Flag bits are 0 for endianness, 1 for final and 2
 * for liveliness.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.dcps.keys.BasicKeyWriter;
import com.quavivex.cafe.ddsi.messages.Gap;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class GapMessage extends ReaderWriterSubmessage implements Gap
{
//              0          4          8
//    0         +----------+----------+
//              | GAP      | X  L  F  E|
//              +----------+----------+
//              |   octetsToNextHeader|
//    4         +----------+----------+
//              |   readerId          |
//    8         +----------+----------+
//              |   writerId          |
//    12        |+----------+----------+
//              |                     |
//              +       gap_begin     +
//              |       sequence#     |
//    20        +----------|----------|
//              |                     |
//              +       gap_end       +
//              |                     |
//    28        +----------|----------|
//              |     Count           |
//              +----------+----------+

    private long gapStart, gapEnd, count;


    /**
     * Used by fromBuffer; fields are filled by readFrom.
     */
    private GapMessage(final RtpsHeader ctx)
    {
        super(ctx);
    }

    /**
     * Passes 0 as the reader id, so gaps built here carry reader id 0.
     */
    public GapMessage(final RtpsHeader ctx,
                      final int writerId,
                      final long gapStart,
                      final long gapEnd,
                      final long count)
    {
        super(ctx, 0, writerId);

        this.gapStart = gapStart;
        this.gapEnd = gapEnd;
        this.count = count;
    }

    public static GapMessage fromBuffer(final RtpsHeader ctx, final ChannelBuffer buf)
    {
        final GapMessage submessage = new GapMessage(ctx);
        submessage.readFrom(buf);
        return submessage;
    }

    @Override
    public final byte getSubmessageId()
    {
        return 7;
    }

    @Override
    public final boolean isFinalFlag()
    {
        if ((flags & 0x2) == 2)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public final boolean isLivelinessFlag()
    {
        if ((flags & 0x4) == 4)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public final long getGapStart()
    {
        return gapStart;
    }

    private void setLivelinessFlag(final boolean flag)
    {
        // Mask 0xFB clears only bit 2; for example, flags 0x07 with false gives 0x03.
        flags = (byte) (flag ? (flags | 0x4) : (flags & 0xFB));
    }

    public final void setFinalFlag(final boolean flag)
    {
        // Mask 0xFD clears only bit 1; for example, flags 0x07 with false gives 0x05.
        flags = (byte) (flag ? (flags | 0x2) : (flags & 0xFD));
    }

    private void setEndianFlag(final boolean flag)
    {
        // writeTo calls this before writing flags, so the bit always matches the target buffer.
        flags = (byte) (flag ? (flags | 0x1) : (flags & 0xFE));
    }

    @Override
    public final long getGapEnd()
    {
        return gapEnd;
    }

    @Override
    public final long getCount()
    {
        return count;
    }

    @Override
    public final void readFrom(final ChannelBuffer buf)
    {
        // Reads fields in the order writeTo writes them; sequence numbers go through
        // BasicKeyWriter's 64-bit helpers.
        readSubmessageHeader(buf);
        readIds(buf);

        gapStart = BasicKeyWriter.readLongLong(buf);
        gapEnd = BasicKeyWriter.readLongLong(buf);

        // Count is read unsigned into a long, so values up to 4294967295 stay non-negative;
        // writeTo truncates it back to 32 bits.
        count = buf.readUnsignedInt();
    }

    @Override
    public final void writeTo(final ChannelBuffer buf)
    {
        final boolean littleEndian = (buf.order() == ByteOrder.LITTLE_ENDIAN);
        setEndianFlag(littleEndian);
        buf.writeByte(7);
        buf.writeByte(flags);
        // Length is fixed at 28, covering 4 + 4 bytes of ids, 8 + 8 of gap bounds and 4 of count
        // as in the diagram, so any change to the body must update it.
        octetsToNextHeader = 28;
        buf.writeShort(octetsToNextHeader);
        writeIds(buf);
        BasicKeyWriter.writeLongLong(buf, gapStart);
        BasicKeyWriter.writeLongLong(buf, gapEnd);
        buf.writeInt((int)count);
    }

    @Override
    public final String toString()
    {
        // Produces for example "... (5)=>(9) [F][_]#3" for a final, non-liveliness gap from 5 to 9
        // with count 3.
        return new StringBuilder(super.toString())
                .append(" (").append(gapStart).append(")")
                .append("=>")
                .append("(").append(gapEnd).append(") ")
                .append("[")
                .append(isFinalFlag() ? 'F' : '_').append("]")
                .append("[")
                .append(isLivelinessFlag() ? 'L' : '_').append("]")
                .append("#")
                .append(count).toString();
    }
}
