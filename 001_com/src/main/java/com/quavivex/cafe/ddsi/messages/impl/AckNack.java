/*
 * Reads and writes the AckNack submessage, id 6: reader and writer ids, the reader's
 * SequenceNumberSet and a 32-bit count, in that order. readAckNack, called by
 * AbstractSubMessage.readSubMessage, builds an empty instance and fills it from the submessage
 * view, while the base write method frames what writeBody emits.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.messages.GapMessage;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * The AckNack submessage, sent by a Reader to report its sequence number state to a Writer.
 */
public final class AckNack extends ReaderWriterSubmessage implements GapMessage {

    /**
     * The sequence number state of the Reader.
     */
    private SequenceNumberSet readerSNState;
    private long count;

    private AckNack(MessageHeader header) {
        super(header);
    }

    public AckNack(MessageHeader header, int flags, int octetsToNextHeader, SequenceNumberSet readerSNState, long count) {
        super(header, flags, octetsToNextHeader);
        this.readerSNState = readerSNState;
        this.count = count;
    }

    public static final AckNack readAckNack(MessageHeader header, ChannelBuffer buffer) {
        AckNack ackNack = new AckNack(header);
        ackNack.read(buffer);
        return ackNack;
    }

    @Override
    public final byte getFlags() {
        return 6;
    }

    @Override
    public final boolean isFinal() {
        // Bit 1 (value 2) is the final flag; setFinal sets or clears only that bit.
        return (flags & 0b00000010) == 2;
    }

    public final void setFinal(boolean finalFlag){
           flags = (byte) (finalFlag ? flags | 0b00000010 : flags & 0b11111101);
       }

    @Override
    public final SequenceNumberSet getTimestamp() {
        return this.readerSNState;
    }

    @Override
    public final int getCount() {
        return (int) count;
    }

    @Override
    final public void read(ChannelBuffer buffer) {
        readSubMessageHeader(buffer);
        readReaderWriterIds(buffer);
        readerSNState = SequenceNumberSet.readSequenceNumberSet(buffer);
        // Read as a signed int and widened, so 0xFFFFFFFF becomes -1; getCount and writeBody cast
        // it back to int.
        count = buffer.readInt();
    }

    @Override
    final protected void writeBody(ChannelBuffer buffer) {
        writeReaderWriterIds(buffer);
        readerSNState.write(buffer);
        buffer.writeInt((int) count);
    }

    @Override
    public String toString() {
        return super.toString()
                + " , readerSNState: "
                + readerSNState
                + " , count: "
                + count;
    }
}
