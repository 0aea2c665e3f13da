/*
 * Encodes and decodes the acknowledgement submessage laid out in the diagram below: reader and
 * writer ids, a SequenceNumberSet of reader state, and a count. Incoming messages are built by
 * fromBuffer, which runs readFrom on a view positioned at the submessage header. Outgoing ones use
 * the public constructor and writeTo, which sets the endianness bit from the target buffer's order
 * and back-patches the length. Flag bit 1 is the final flag.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.messages.AckNack;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class AckNackMessage extends ReaderWriterSubmessage implements AckNack
{
//              0          4          8
//    0         +----------+----------+
//              | ACKNACK  | X  X  F  E|
//              +----------+----------+
//              |   octetsToNextHeader|
//    4         +----------+----------+
//              |   readerId          |
//    8         +----------+----------+
//              |   writerId          |
//    12        +----------|+----------|
//              |                     |
//              +       BitmapBase    +
//              |                     |
//              +----------+----------+
//              |      numBits        |
//    20        +----------|----------|
//              |                     |
//              .       bitmap[ ]     .
//              .                     .
//              |                     |
//              +----------+----------+
//              |     Count           |
//              +----------+----------+

    private SequenceNumberSet readerSNState;
    /**
     * Held as a long, but read as a signed int and written truncated to int, so only 32 bits
     * travel on the wire.
     */
    private long count;

    /**
     * Used by fromBuffer; fields stay unset until readFrom runs.
     */
    private AckNackMessage(final RtpsHeader ctx)
    {
        super(ctx);
    }

    public AckNackMessage(final RtpsHeader ctx,
                          final int readerId,
                          final int writerId,
                          final SequenceNumberSet snSet,
                          final long count)
    {
        super(ctx, readerId, writerId);
        this.readerSNState = snSet;
        this.count = count;
    }

    public static AckNackMessage fromBuffer(final RtpsHeader ctx, final ChannelBuffer buf)
    {
        final AckNackMessage submessage = new AckNackMessage(ctx);
        submessage.readFrom(buf);
        return submessage;
    }

    @Override
    public final byte getSubmessageId()
    {
        return 6;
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

    public final void setFinalFlag(final boolean flag)
    {
        // Masking with 0xFD clears only bit 1; for example, flags 0x03 with false becomes 0x01,
        // and with true stays 0x03.
        flags = (byte) (flag ? (flags | 0x2) : (flags & 0xFD));
    }

    private void setEndianFlag(final boolean flag)
    {
        flags = (byte) (flag ? (flags | 0x1) : (flags & 0xFE));
    }

    @Override
    public final SequenceNumberSet getReaderSNState()
    {
        return readerSNState;
    }

    @Override
    public final int getCount()
    {
        // Returns the low 32 bits of count.
        return (int)count;
    }

    @Override
    public final void readFrom(final ChannelBuffer buf)
    {
        // Field order must mirror writeTo: header, ids, sequence-number set, count.
        readSubmessageHeader(buf);
        readIds(buf);

        readerSNState = SequenceNumberSet.read(buf);

        count = buf.readInt();
    }

    @Override
    public final void writeTo(final ChannelBuffer buf)
    {
        final boolean littleEndian = (buf.order() == ByteOrder.LITTLE_ENDIAN);
        // The endianness bit must be set before the flags byte is written below.
        setEndianFlag(littleEndian);

        buf.writeByte(6);
        buf.writeByte(flags);
        buf.writeShort(0); // placeholder, set once the length is known
        // index points just past the length field, so the length covers everything written after
        // it, and index - 2 addresses the field itself.
        int index = buf.writerIndex();
        writeIds(buf);
        readerSNState.writeTo(buf);
        buf.writeInt((int)count);
        // Example: if 24 bytes follow the length field, octetsToNextHeader becomes 24 and is
        // patched into the placeholder.
        octetsToNextHeader = buf.writerIndex() - index;
        buf.setShort(index - 2, octetsToNextHeader);

    }

    @Override
    public final String toString()
    {
        StringBuilder strBuilder = new StringBuilder(super.toString());
        strBuilder.append(" , readerSNState: ").append(readerSNState);
        strBuilder.append(" , count: ").append(count);
        return strBuilder.toString();
    }
}
