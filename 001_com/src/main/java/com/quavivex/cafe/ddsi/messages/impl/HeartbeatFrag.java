/*
 * Reads and writes the HeartbeatFrag submessage, id 19: reader and writer ids, a 64-bit writer
 * sequence number, then the last fragment number and a count as unsigned 32-bit values.
 * readHeartbeatFrag is the entry point used by AbstractSubMessage.readSubMessage, and the base
 * write method frames what writeBody emits.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.ContentFilterProperty;
import com.quavivex.cafe.ddsi.messages.HeartbeatMessage;

import org.jboss.netty.buffer.ChannelBuffer;

public final class HeartbeatFrag extends ReaderWriterSubmessage implements HeartbeatMessage {

    private long writerSN;
    private long lastFragmentNum;
    private long count;

    private HeartbeatFrag(MessageHeader header) {
        super(header);
    }

    private HeartbeatFrag(MessageHeader header, int flags, int octetsToNextHeader, long writerSN, long lastFragmentNum, long count) {
        super(header, flags, octetsToNextHeader);
        this.writerSN = writerSN;
        this.lastFragmentNum = lastFragmentNum;
        this.count = count;
    }

    public static HeartbeatFrag readHeartbeatFrag(MessageHeader header, ChannelBuffer buffer) {
        HeartbeatFrag heartbeatFrag = new HeartbeatFrag(header);
        heartbeatFrag.read(buffer);
        return heartbeatFrag;
    }

    @Override
    public final byte getFlags() {
        return 19;

    }

    /**
     * The interface's first and last sequence numbers map to the writer sequence number and the
     * last fragment number.
     */
    @Override
    public final long getFirstSequenceNumber() {
        return writerSN;
    }

    @Override
    public final long getLastSequenceNumber() {
        return lastFragmentNum;
    }

    @Override
    public final long getCount() {
        return count;
    }

    @Override
    final public void read(ChannelBuffer buffer) {
        readSubMessageHeader(buffer);
        readReaderWriterIds(buffer);
        writerSN = ContentFilterProperty.readSequenceNumber(buffer);
        lastFragmentNum = buffer.readUnsignedInt();
        count = buffer.readUnsignedInt();
    }

    @Override
    final protected void writeBody(ChannelBuffer buffer) {
        writeReaderWriterIds(buffer);
        ContentFilterProperty.writeSequenceNumber(buffer, writerSN);
        // The cast keeps the low 32 bits, so values up to 4294967295 survive a round trip: (int)
        // 4294967295 is -1, written as 0xFFFFFFFF and read back unsigned as 4294967295.
        buffer.writeInt((int) lastFragmentNum);
        buffer.writeInt((int) count);
    }

    @Override
    final public String toString() {
        return super.toString()
                + " , writerSN: "
                + writerSN
                + " , lastFragmentNum: "
                + lastFragmentNum
                + " , Count: "
                + count;
    }
}
