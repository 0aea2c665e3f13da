/*
 * Reads and writes the HeartbeatFrag submessage, id 19: entity ids, a 64-bit writer sequence
 * number, then an unsigned 32-bit last fragment number and count. Incoming bytes reach it through
 * parse and readFrom, called by AbstractSubMessage.parse with a view already ordered by the flags.
 * writeTo emits a fixed-length submessage in the buffer's order.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.dcps.keys.BasicKeyEncoder;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragMessage;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * HeartbeatFrag Submessage. It states the availability of the fragments
 * of a particular sample produced by a specific writer.
 */
public final class HeartbeatFragMessageImpl extends
		RtpsSubmessage implements HeartbeatFragMessage{

	/**
	 * writerSN (64 bits)
	 * The sequence number of the sample whose fragments are announced.
	 */
	private long writerSN;

	/**
	 * lastFragmentNum (32 bits)
	 * The highest fragment number available for the sample.
	 */
	private long lastFragmentNum;
    
    /**
     * Count (32 bits)
     */
    private long count;

	private HeartbeatFragMessageImpl(RtpsHeader context) {
		super(context);
	}
	
	private HeartbeatFragMessageImpl(RtpsHeader context, int endianness, int octetsToNextHeader, long writerSN, long lastFragmentNum, long count){
		super(context,  endianness , octetsToNextHeader );
		this.writerSN     = writerSN;
		this.lastFragmentNum = lastFragmentNum;
		this.count        = count;
	}
    public static HeartbeatFragMessageImpl parse(RtpsHeader context, ChannelBuffer cb) {
    	HeartbeatFragMessageImpl toReturn = new HeartbeatFragMessageImpl(context);
    	toReturn.readFrom(cb);
        return toReturn;
    }
    
    public final byte getSubmessageId(){
        return 19;
    }
	/**
	 * @return the writerSN
	 */
	public final long getWriterSN() {
		return writerSN;
	}
	
	public final long getLastFragmentNum() {
		return lastFragmentNum;
	}
	
	@SuppressWarnings("unused")
	private void setFlagLittleEndian(boolean byteOrder) {
		flags = byteOrder ? (byte)(flags | 0x01) : (byte)(flags & 0xFE);
	}

	/**
	 * Returns the count.
	 * 
	 * @return the count.
	 */
	public final long getCount() {
		return this.count;
	}

	public final void readFrom(ChannelBuffer buffy) {
	    readSubMessageHeader (buffy);
	    readEntityIds(buffy);
	    writerSN = BasicKeyEncoder.readLongPair(buffy);
	    // Unsigned reads keep values up to 4294967295 positive in the long fields.
	    lastFragmentNum = buffy.readUnsignedInt();
	    count = buffy.readUnsignedInt();
    }

    public final void writeTo(ChannelBuffer buffy) {
        // Forces bit 0 to match the buffer order, so readers decode the fields below in the order
        // they were written.
        flags = (byte)(((buffy.order()==ByteOrder.LITTLE_ENDIAN)? this.flags | 0x01 : this.flags & 0xFE));
        buffy.writeByte(getSubmessageId());
        buffy.writeByte(flags);
		// This fixed length must equal the body bytes written below; nothing measures it, so
		// adding or removing a field needs this value changed too.
		this.octetsToNextHeader = 24;
        buffy.writeShort(octetsToNextHeader);       
        writeEntityIds(buffy);
        BasicKeyEncoder.writeLongPair(buffy,writerSN);
        // Narrows to 32 bits; for example, 4294967295 writes as FF FF FF FF and reads back as
        // 4294967295 through readUnsignedInt.
        buffy.writeInt((int)lastFragmentNum);
        buffy.writeInt((int)count);
    }
	public final String toString() {
		StringBuilder toReturn = new StringBuilder(super.toString());
    	toReturn.append(" , writerSN: ")
    	        .append(writerSN)
    	        .append(" , lastFragmentNum: ")
    	        .append(this.lastFragmentNum)
    			.append(" , Count: ")
    			.append(this.count);
		return toReturn.toString();
	}
}
