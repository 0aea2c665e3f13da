/*
 * Reads and writes the AckNack submessage, id 6. After the submessage header and entity ids come
 * the reader's sequence-number set and a 32-bit count. AbstractSubMessage.parse creates it through
 * the static parse, which fills a blank instance via readFrom. Senders use the public constructor
 * and writeTo, which back-patches the length once the variable-size set has been written.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.messages.AckNackMessage;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * AckNack Submessage. It contains information on which sequence numbers
 * the reader has received.
 */
public final class AckNackMessageImpl extends
		RtpsSubmessage implements AckNackMessage {

	/**
	 * readerSNState
	 * The state of the sequence numbers of the reader.
	 */
	private SequenceNumberSet readerSNState;
		
	/**
	 * count
	 */
    private long count;

	
    private AckNackMessageImpl(RtpsHeader context) {
		super(context);
	}
    
	public AckNackMessageImpl(final RtpsHeader context, final int endianness , final int octetsToNextHeader,final SequenceNumberSet readerSNState,final long count){
		super(context,  endianness, octetsToNextHeader);
		this.readerSNState = readerSNState;
		this.count         = count;
	}
	
    public static AckNackMessageImpl parse(final RtpsHeader context, final ChannelBuffer cb) {
    	AckNackMessageImpl toReturn = new AckNackMessageImpl(context);
    	toReturn.readFrom(cb);
        return toReturn;
    }
	public final byte getSubmessageId(){
	    return 6;
	}
	
	public final boolean isFinalFlagSet() {
		// The final flag is bit 1; for example, flags 0x03 gives true.
		return (((flags & 0x02) == 2)? true : false);
	}
	
	public final void setFinalFlag(final boolean fin) {
		// 0xFD clears only bit 1, leaving the endianness and other bits as they were.
		flags = fin ? (byte)(flags | 0x02) : (byte)(flags & 0xFD);
	}
	
	private void setLittleEndian (final boolean isLittleEndian){
	    flags = isLittleEndian? (byte)(this.flags | 0x01) : (byte)(this.flags & 0xFE);
	}

	/**
	 * @return the readerSNState
	 */
	public final SequenceNumberSet getReaderSNState() {
		return readerSNState;
	}
	
	/**
	 * Returns the count.
	 * 
	 * @return the count
	 */
	public final int getCount() {
		// Narrows to int; readFrom stores a signed 32-bit read, so parsed values lose nothing
		// here.
		return (int)count;
	}
	

	public final void readFrom(final ChannelBuffer buffy) {
	    readSubMessageHeader (buffy);
	    readEntityIds(buffy);
	    readerSNState = SequenceNumberSet.fromBuffer(buffy);
	    count = buffy.readInt();
    }
    
    public final void writeTo(final ChannelBuffer buffy) {
        // Bit 0 follows the buffer's order rather than any earlier value, so the flag matches the
        // byte order of the fields written below.
        flags = (byte)(((buffy.order()==ByteOrder.LITTLE_ENDIAN)? this.flags | 0x01 : this.flags & 0xFE));
        buffy.writeByte(getSubmessageId());
        buffy.writeByte(flags);
        // Placeholder length, patched below once the body size is known, because the
        // sequence-number set varies in size.
        buffy.writeShort(0);
        int offset = buffy.writerIndex();
        writeEntityIds(buffy);        
        readerSNState.writeTo(buffy);
        buffy.writeInt((int)count);
        octetsToNextHeader = buffy.writerIndex() - offset;
        // offset - 2 is the length field; for example, a 28-byte body writes 28 there.
        buffy.setShort(offset - 2, octetsToNextHeader);
    }
	public final String toString() {
		StringBuilder toReturn = new StringBuilder(super.toString());
    	toReturn.append(" , readerSNState: ")
    	        .append(readerSNState)
    	        .append(" , count: ")
    			.append(count);
		return toReturn.toString();
	}
}
