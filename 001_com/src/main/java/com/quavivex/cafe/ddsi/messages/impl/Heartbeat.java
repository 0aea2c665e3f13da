package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.ContentFilterProperty;
import com.quavivex.cafe.ddsi.messages.HeartbeatSubMessage;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * The Heartbeat Submessage communicates the range of sequence numbers
 * available in a Writer to a Reader.
 */
public final class Heartbeat extends ReaderWriterSubmessage implements HeartbeatSubMessage {
    private long firstSN; //64b- The sequence number of the earliest change
    private long lastSN; //64b- The sequence number of the latest change
    private long count; //32b- The heartbeat count

    private Heartbeat(MessageHeader header) {
        super(header);
    }

    /**
     * @param header             the message header
     * @param octetsToNextHeader the submessage length
     * @param firstSN            64b- The sequence number of the earliest change.
     * @param lastSN             64b- The sequence number of the latest change.
     * @param count              32b- The heartbeat count.
     */
    public Heartbeat(MessageHeader header, int octetsToNextHeader, long firstSN, long lastSN, long count) {
        // The flags start at 0. Bit 0 is set by write from the buffer order, and the other bits
        // are set through setFinal.
        super(header, 0, octetsToNextHeader);
        this.firstSN = firstSN;
        this.lastSN = lastSN;
        this.count = count;
    }

    public static final Heartbeat readHeartbeat(MessageHeader header, ChannelBuffer buffer) {
        Heartbeat heartbeat = new Heartbeat(header);
        heartbeat.read(buffer);
        return heartbeat;
    }

    @Override
    public final byte getFlags() {
        return 7;
    }

    @Override
    public final boolean hasInlineQos() {
        // Tests bit 1 (0x2), the same bit setFinal sets; toString prints it as 'F'.
        return (flags & 0b00000010) == 2;
    }

    @Override
    public final boolean hasData() {
        // Tests bit 2 (0x4), the bit setLiveliness sets; toString prints it as 'L'.
        return (flags & 0b00000100) == 4;
    }

    @Override
    public final long getSequenceNumber() {
        return this.firstSN;
    }

    private void setLiveliness(boolean liveliness) {
        // Only bit 2 changes; the other flag bits are kept.
        flags = (byte) (liveliness ? flags | 0b00000100 : flags & 0b11111011);
    }

    public final void setFinal(boolean finalFlag){
           // Only bit 1 changes; the other flag bits are kept.
           flags = (byte) (finalFlag ? flags | 0b00000010 : flags & 0b11111101);
       }

    @Override
    public final long getWriterSequenceNumber() {
        return lastSN;
    }

    @Override
    public final long getCount() {
        return count;
    }

    @Override
    final public void read(ChannelBuffer buffer) {
        // The order must match writeBody: ids, firstSN, lastSN, then count.
        readSubMessageHeader(buffer);
        readReaderWriterIds(buffer);
        firstSN = ContentFilterProperty.readSequenceNumber(buffer);
        lastSN = ContentFilterProperty.readSequenceNumber(buffer);
        count = buffer.readUnsignedInt();
    }

    @Override
    final protected void writeBody(ChannelBuffer buffer) {
        writeReaderWriterIds(buffer);
        ContentFilterProperty.writeSequenceNumber(buffer, firstSN);
        ContentFilterProperty.writeSequenceNumber(buffer, lastSN);
        // Keeps the low 32 bits, so a count of 4294967295 is written as 0xFFFFFFFF and reads back
        // unchanged.
        buffer.writeInt((int) count);
    }

    @Override
    public String toString() {
        return super.toString() +
                " (" + firstSN + ")"
                + "=>(" + lastSN + ")"
                + " [" + (hasInlineQos() ? 'F' : '_') + "]"
                + "[" + (hasData() ? 'L' : '_') + "]"
                + "#" + count;
    }
}
