/*
 * Encodes and decodes the RTPS submessage with ID 18. It names one writer sequence number, a
 * FragmentNumberSet and a count, read back through the SequenceRangeMessage accessors. parse
 * creates an empty instance and fills it with readFrom. writeTo emits the same fields in the same
 * order, derives the endianness bit from the output buffer and back-patches the length after the
 * body.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.dcps.keys.DataReader;
import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberSet;
import com.quavivex.cafe.ddsi.messages.SequenceRangeMessage;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class NackFragSubmessage extends RtpsSubmessage implements
        SequenceRangeMessage {
    private long writerSN;

    private FragmentNumberSet fragmentNumberState;
    /**
     * A long because it is read as an unsigned 32-bit value. writeTo casts it back to int, keeping
     * the low 32 bits.
     */
    private long count;

    /**
     * Used only by parse. Fields stay unset until readFrom runs.
     */
    private NackFragSubmessage(final RtpsHeader header) {
        super(header);
    }

    public NackFragSubmessage(final RtpsHeader header, final int startIdx,
                           final int submessageLength, final long writerSN,
                           final FragmentNumberSet fragmentNumberState, final long count) {
        super(header, startIdx, submessageLength);
        this.writerSN = writerSN;
        this.fragmentNumberState = fragmentNumberState;
        this.count = count;
    }

    public static NackFragSubmessage parse(final RtpsHeader header,
                                            final ChannelBuffer buffer) {
        final NackFragSubmessage sub = new NackFragSubmessage(header);
        sub.readFrom(buffer);
        return sub;
    }

    @Override
    public final byte getSubmessageId() {
        return 18;
    }

    @Override
    public final long getSequenceNumber() {
        return writerSN;
    }

    /**
     * Returns the stored set itself, without copying it.
     */
    @Override
    public final FragmentNumberSet getSequenceRange() {
        return fragmentNumberState;
    }
    
    @Override
    public final long getCount() {
    	return count;
    }

    private void setEndiannessFlag(boolean value) {
        flags = (byte) (value?(flags | 1):(flags & 0xfe));
    }

    @Override
    public final void readFrom(final ChannelBuffer buffer) {
        // complete the header...
        readHeader(buffer);
        // Field order must match writeTo: entity ids, writer sequence number, fragment set, count.
        readEntityIds(buffer);
        writerSN = DataReader.readLongPair(buffer);
        this.fragmentNumberState = FragmentNumberSet.readFrom(buffer);
        count = buffer.readUnsignedInt();
    }

    @Override
    public final void writeTo(final ChannelBuffer buffer) {

        final boolean octetOrder = (buffer.order() == ByteOrder.LITTLE_ENDIAN);
        // The endianness bit follows the output buffer's byte order so the multi-byte fields
        // decode the same way; other flag bits are kept.
        flags = (byte) (octetOrder?(flags | 1):(flags & 0xfe));

        buffer.writeByte(this.getSubmessageId());
        buffer.writeByte(flags);
        // Length placeholder, overwritten once the body size is known.
        buffer.writeShort(0);

        final int msgStartsAt = buffer.writerIndex();

        writeEntityIds(buffer);

        // The writer sequence number is written as high then low 32-bit words; for 0x200000007
        // that is 2 then 7.
        buffer.writeInt((int) (writerSN >>> 32));
        buffer.writeInt((int) writerSN);
        fragmentNumberState.writeTo(buffer);
        buffer.writeInt((int)this.count);
        // The length excludes the 4-byte header and lands in the placeholder at msgStartsAt - 2.
        submessageLength = buffer.writerIndex() - msgStartsAt;
        buffer.setShort(msgStartsAt - 2, submessageLength);
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append(" , writerSN: " + writerSN);
        builder.append(" , fragmentNumberState: " + fragmentNumberState);
        builder.append(" , Count: " + count);
        return builder.toString();
    }

}
