/*
 * Models an ACKNACK submessage (id 6) that carries the reader and writer entity ids, a sequence
 * number set for the reader state, and a count. A received one is built by readAckNackSubMessage,
 * which reads it in place from the buffer. The public constructor builds one for sending, and
 * write serializes it. Writing puts the endianness bit into the shared headerFlags and fills in
 * the length field after the body is written.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.messages.AckNackSubMessage;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public class AckNackSubMessageImpl extends EntitySubMessageImpl implements AckNackSubMessage {
	
	private SequenceNumberSet readerSNState;
	private long count;
	
	/**
	 * Leaves every field unset until read fills it.
	 */
	private AckNackSubMessageImpl(ReceiverContextImpl ctx){
		super(ctx);
	}
	
	public AckNackSubMessageImpl(ReceiverContextImpl ctx,int readerId,int writerId,
            SequenceNumberSet readerSNState,long count) {
        super(ctx,readerId,writerId);
        this.readerSNState = readerSNState;
        this.count = count;
    }
	
	public static AckNackSubMessageImpl readAckNackSubMessage(ReceiverContextImpl ctx,ChannelBuffer buffer){
		AckNackSubMessageImpl ackNackMex = new AckNackSubMessageImpl(ctx);
		ackNackMex.read(buffer);
		return ackNackMex;
	}
	
	@Override
	public byte getSubMessageId() {		
		return 6;
	}
	
	@Override
	public boolean getFinalFlag() { 
		// The final flag is bit 1 (0x02) of the header flags.
		return (headerFlags & 2) == 2;
	}
	
	public void setFinalFlag(boolean finalFlag){
		headerFlags = (byte) (finalFlag ? headerFlags | 2 : headerFlags & (~2));
	}
	
	// Endianness
    private void setEndianFlag(boolean endianFlag) {
        headerFlags = (byte) (endianFlag ? headerFlags | 1 : headerFlags & (~1));
    }

	@Override
	public SequenceNumberSet getReaderSNState() {
		return readerSNState;
	}

	@Override
	public int getCount() {
		// count is kept as a long but is read and written as a 32-bit int, so this cast only
		// narrows a value that already came from an int.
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
	public void write(ChannelBuffer buffer) {
		
		setEndianFlag(buffer.order() == ByteOrder.LITTLE_ENDIAN );
		
		buffer.writeByte(getSubMessageId());
		buffer.writeByte(headerFlags);		
		// bodystart is the index just past this placeholder. After the body is written,
		// setShort(bodystart-2) overwrites it with the body length; e.g. body from 24 to 56 writes
		// 32 at index 22.
		buffer.writeShort(0); // Need to rewrite octectsToNextHeader
		int bodystart = buffer.writerIndex();
		
		writeIds(buffer);
		readerSNState.write(buffer);
		buffer.writeInt((int)count);
		octetsToNextHeader = buffer.writerIndex() - bodystart ;
		buffer.setShort(bodystart-2,octetsToNextHeader);
	}
	
	@Override
	public String toString() {
		return super.toString () + " , readerSNState: " + readerSNState+ " , count: " +count;
	}
}
