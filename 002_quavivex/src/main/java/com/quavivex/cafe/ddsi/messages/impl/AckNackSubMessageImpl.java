/*
 * Models an ACKNACK submessage that carries reader and writer entity ids, a SequenceNumberSet for
 * the reader's state, and a count. Messages to send are built with the public constructor and
 * serialized by writeBody. Received ones come from readAckNackSubMessage, which creates an empty
 * instance through the private constructor and lets read fill every field. read consumes the
 * header first and then the same fields writeBody emits, in the same order: ids, sequence number
 * set, count.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.messages.AckNackSubMessage;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;

import org.jboss.netty.buffer.ChannelBuffer;

public class AckNackSubMessageImpl extends EntitySubMessageImpl implements AckNackSubMessage {

    private SequenceNumberSet readerSNState;
    private long count;

    /**
     * Leaves readerSNState null and count zero, so it is only usable when read is called on it
     * straight after, as readAckNackSubMessage does.
     */
    private AckNackSubMessageImpl(ReceiverContextImpl context) {
        super(context);
    }

    public AckNackSubMessageImpl(ReceiverContextImpl context, int readerId,
            int writerId, SequenceNumberSet readerSNState, long count) {
        super(context, readerId, writerId);
        this.readerSNState = readerSNState;
        this.count = count;
    }

    public static AckNackSubMessageImpl readAckNackSubMessage(
            ReceiverContextImpl context, ChannelBuffer buffer) {
        AckNackSubMessageImpl message = new AckNackSubMessageImpl(context);
        message.read(buffer);
        return message;
    }

    @Override
    public byte getSubMessageId() {
        return MessageTypeHelper.ACKNACK;
    }

    /**
     * The final flag is bit 1 (value 2) of the header flags byte.
     */
    @Override
    public boolean getFinalFlag() {
        return (headerFlags & 2) == 2;
    }

    /**
     * The mask 0xfd clears only bit 1: flags 0x07 become 0x05 when cleared, and 0x05 become 0x07
     * when set.
     */
    public void setFinalFlag(boolean finalFlag) {

        headerFlags = (byte) (finalFlag ? (headerFlags | 2)
                : (headerFlags & 0xfd));
    }

    @Override
    public SequenceNumberSet getReaderSNState() {
        return readerSNState;
    }

    /**
     * Values parsed by read came from readInt, so they always fit; a wider value given to the
     * constructor loses its high bits here and in writeBody.
     */
    @Override
    public int getCount() {
        return (int) count;
    }

    @Override
    public void read(ChannelBuffer buffer) {
        readHeader(buffer);
        readIds(buffer);
        readerSNState = SequenceNumberSet.readSequenceNumberSet(buffer);
        count = buffer.readInt();
    }
    
    @Override
    protected void writeBody(ChannelBuffer buffer) {
        writeIds(buffer);
        readerSNState.write(buffer);
        buffer.writeInt((int) count);

    }
    
    @Override
    public String toString() {
        return super.toString() 
             + " , readerSNState: " + readerSNState 
             + " , count: " + count ;
    }

 }
