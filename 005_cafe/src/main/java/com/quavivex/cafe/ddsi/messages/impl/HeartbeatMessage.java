/*
 * Encodes and decodes a heartbeat submessage: reader and writer ids, a 64-bit writer sequence
 * number, a last fragment number and a count. Both constructors are private, so within this class
 * instances come from fromBuffer, which runs readFrom on a view starting at the submessage header.
 * writeTo sets the endianness bit from the target buffer's order and writes a fixed length.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.dcps.keys.BasicKeyWriter;
import com.quavivex.cafe.ddsi.messages.Heartbeat;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class HeartbeatMessage extends ReaderWriterSubmessage implements Heartbeat
{

    /**
     * lastFragmentNum and count hold 32-bit unsigned values from the wire, widened to long.
     */
    private long writerSn, lastFragmentNum, count;

    private HeartbeatMessage(final RtpsHeader ctx)
    {
        super(ctx);
    }

    private HeartbeatMessage(final RtpsHeader ctx,
                             final int readerId,
                             final int writerId,
                             final long writerSn,
                             final long lastFragmentNum,
                             final long count)
    {
        super(ctx, readerId, writerId);

        this.writerSn = writerSn;
        this.lastFragmentNum = lastFragmentNum;
        this.count = count;
    }

    public static HeartbeatMessage fromBuffer(final RtpsHeader ctx, final ChannelBuffer buf)
    {
        final HeartbeatMessage submessage = new HeartbeatMessage(ctx);
        submessage.readFrom(buf);
        return submessage;
    }

    @Override
    public final byte getSubmessageId()
    {
        return 19;
    }

    @Override
    public final long getWriterSn()
    {
        return writerSn;
    }

    @Override
    public final long getLastFragmentNum()
    {
        return lastFragmentNum;
    }

    @Override
    public final long getCount()
    {
        return count;
    }

    private void setEndianFlag(boolean flag)
    {
        // Mask 0xFE clears only bit 0, leaving the other flags intact.
        flags = (byte) (flag ? (flags | 0x1) : (flags & 0xFE));
    }

    @Override
    public final void readFrom(final ChannelBuffer buf)
    {
        // Order must match writeTo: header, ids, writer sequence number, then two 32-bit fields.
        readSubmessageHeader(buf);
        readIds(buf);
        writerSn = BasicKeyWriter.readLongLong(buf);
        lastFragmentNum = buf.readUnsignedInt();
        count = buf.readUnsignedInt();
    }

    @Override
    public final void writeTo(final ChannelBuffer buf)
    {
        final boolean littleEndian = (buf.order() == ByteOrder.LITTLE_ENDIAN);
        setEndianFlag(littleEndian);

        buf.writeByte(19);
        buf.writeByte(flags);
        // 24 covers 8 bytes of ids, the 8-byte sequence number and two 4-byte fields.
        octetsToNextHeader = 24;
        buf.writeShort(octetsToNextHeader);
        writeIds(buf);
        BasicKeyWriter.writeLongLong(buf, writerSn);
        // The casts keep the low 32 bits, matching the unsigned reads in readFrom.
        buf.writeInt((int)lastFragmentNum);
        buf.writeInt((int)count);
    }

    @Override
    public final String toString()
    {
        StringBuilder strBuilder = new StringBuilder(super.toString());
        strBuilder.append(" , writerSN: ").append(writerSn);
        strBuilder.append(" , lastFragmentNum: ").append(lastFragmentNum);
        strBuilder.append(" , Count: ").append(count);
        return strBuilder.toString();
    }

}
