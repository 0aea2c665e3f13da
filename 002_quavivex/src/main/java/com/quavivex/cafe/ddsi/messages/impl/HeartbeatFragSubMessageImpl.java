/*
 * Models a HEARTBEAT_FRAG submessage carrying reader and writer ids, the writer sequence number,
 * the last fragment number and a count. Received messages come from readHeartbeatFragSubMessage,
 * which calls read on an instance made by the private constructor. writeBody emits the same fields
 * in the same order read takes them: ids, sequence number, last fragment number, count.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberHelper;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragSubMessage;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;

import org.jboss.netty.buffer.ChannelBuffer;

public class HeartbeatFragSubMessageImpl extends EntitySubMessageImpl implements HeartbeatFragSubMessage {

    private long writerSN;
    /**
     * lastFragmentNumber and count are longs so they can hold unsigned 32-bit wire values without
     * turning negative.
     */
    private long lastFragmentNumber;
    private long count;

    private HeartbeatFragSubMessageImpl(ReceiverContextImpl context) {
        super(context);
    }

    public HeartbeatFragSubMessageImpl(ReceiverContextImpl context,
            int readerId, int writerId, long writerSN,long lastFragmentNumber, long count) {
        super(context, readerId, writerId);
        this.writerSN = writerSN;
        this.lastFragmentNumber = lastFragmentNumber;
        this.count = count;
    }

    public static HeartbeatFragSubMessageImpl readHeartbeatFragSubMessage(
    		ReceiverContextImpl context, ChannelBuffer buffer) {
        HeartbeatFragSubMessageImpl message = new HeartbeatFragSubMessageImpl(context);
        message.read(buffer);
        return message;
    }

    @Override
    public byte getSubMessageId() {
        return MessageTypeHelper.HEARTBEAT_FRAG;
    }

     @Override
     public long getWriterSN() {
         return writerSN;
     }

     @Override
     public long getLastFragmentNum() {
         return lastFragmentNumber;
     }

     @Override
     public long getCount() {
         return count;
     }

    @Override
    public void read(ChannelBuffer buffer) {
        readHeader(buffer);
        readIds(buffer);
        writerSN = SequenceNumberHelper.readSequenceNumber(buffer);
        // Example: the bytes 0xFFFFFFFF give 4294967295 rather than -1.
        lastFragmentNumber = buffer.readUnsignedInt();
        count = buffer.readUnsignedInt();
    }
    
    @Override
    protected void writeBody(ChannelBuffer buffer) {
        writeIds(buffer);
        SequenceNumberHelper.writeSequenceNumber(buffer, writerSN);
        // Narrowing keeps the low 32 bits, so 4294967295 is written as int -1, the same four bytes
        // that read would turn back into 4294967295; any higher bits are dropped.
        buffer.writeInt((int) lastFragmentNumber);
        buffer.writeInt((int) count);
    }
    
    @Override
    public String toString() {
        return super.toString() 
             + " , writerSN: " + getWriterSN() 
             + " , lastFragmentNum: " + getLastFragmentNum()
             + " , Count: " + getCount();
    }

 }
