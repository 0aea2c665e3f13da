/*
 * Reads and writes the Heartbeat submessage, id 7: entity ids, the first and last available
 * sequence numbers as 64-bit pairs, and an unsigned 32-bit count. The flags carry endianness,
 * final and liveliness bits, which the two is...Set methods test. Parsing goes through parse and
 * readFrom on the view that AbstractSubMessage.parse builds. writeTo writes a fixed-length body in
 * the buffer's order.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.dcps.keys.BasicKeyEncoder;
import com.quavivex.cafe.ddsi.messages.HeartbeatMessage;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Heartbeat Submessage. It states the range of sequence numbers available
 * at the writer.
 *
 * flags: bit 0 endianness, bit 1 final flag, bit 2 liveliness flag.
 */
public final class HeartbeatMessageImpl extends
		RtpsSubmessage implements HeartbeatMessage{

	private long firstSN;
	private long lastSN;
	private long count;

	private HeartbeatMessageImpl(RtpsHeader context) {
		super(context);
	}
	
	public HeartbeatMessageImpl(RtpsHeader context, int octetsToNextHeader, long firstSN, long lastSN, long count) {
		// Passes endianness 0; writeTo sets bit 0 from the buffer in any case.
		super(context, 0 , octetsToNextHeader );
		this.firstSN  = firstSN;
		this.lastSN   = lastSN;
		this.count    = count;
	}
    public static HeartbeatMessageImpl parse(RtpsHeader context, ChannelBuffer cb) {
       HeartbeatMessageImpl toReturn = new HeartbeatMessageImpl(context);
       toReturn.readFrom(cb);
       return toReturn;
    }
    
    public final byte getSubmessageId(){
        return 7;
    }
	/**
	 * Allows the reader to know if the writer is alive
	 * 
	 * @return TRUE if the flags contains FLAG_L
	 */
	public final boolean isLivelinessFlagSet() {
		// Bit 2; for example, flags 0x05 gives true here and false from isFinalFlagSet.
		return ((((flags >> 2) & 0x01) == 1)? true : false);
	}

	/**
	 * @return the setFinalFlag
	 */
	public final boolean isFinalFlagSet() {
		return (((flags & 0x02) == 2)? true : false);
	}
	
	
	public final long getFirstSN() {
		return firstSN;
	}
	
	/**
	 * Allows the reader to know if the writer is alive
	 * 
	 * @param isAlive
	 *            TRUE if the flags contains FLAG_L
	 */
	@SuppressWarnings("unused")
	private void setLivelinessFlag(boolean isAlive) {
		flags = isAlive ? (byte)(flags | 0x04) : (byte)(flags & 0xFB);
	}

	/**
	 * @param setFinalFlag
	 */
	public final void setFinalFlag(boolean setFinalFlag) {
		flags = setFinalFlag ? (byte)(flags | 0x02) : (byte)(flags & 0xFD);
	}
	
	
	private void setLittleEndian (boolean isLittleEndian){
	    flags = isLittleEndian? (byte)(this.flags | 0x01) : (byte)(this.flags & 0xFE);
	}

	public final long getLastSN() {
		return lastSN;
	}

	public final long getCount() {
		return this.count;
	}

	public final void readFrom(ChannelBuffer buffy) {
	    readSubMessageHeader (buffy);
	    readEntityIds(buffy);
	    firstSN = BasicKeyEncoder.readLongPair(buffy);
	    lastSN = BasicKeyEncoder.readLongPair(buffy);
	    count = buffy.readUnsignedInt();
    }

    public final void writeTo(ChannelBuffer buffy) {
        flags = (byte)(((buffy.order()==ByteOrder.LITTLE_ENDIAN)? this.flags | 0x01 : this.flags & 0xFE));
        buffy.writeByte(getSubmessageId());
        buffy.writeByte(flags);
        // 12 + 8 + 8 = 28 must equal the body below: entity ids, two 8-byte sequence numbers and
        // the 4-byte count. It holds only if writeEntityIds writes 8 bytes, so change it together
        // with the writes.
        this.octetsToNextHeader = 12 + 8 + 8;
        buffy.writeShort(octetsToNextHeader);        
		writeEntityIds(buffy);
        BasicKeyEncoder.writeLongPair(buffy,firstSN);
        BasicKeyEncoder.writeLongPair(buffy,lastSN);
        // Narrows count to 32 bits; readFrom reads it back unsigned.
        buffy.writeInt((int)count);
    }
    
	public final String toString() {
		StringBuilder toReturn = new StringBuilder(super.toString());
    	// For example, firstSN 1, lastSN 5, final set, liveliness clear and count 3 append "
    	// (1)=>(5) [F][_]#3".
    	toReturn.append(" (")
    	        .append(firstSN)
    	        .append(")=>(")
    	        .append(lastSN)
    	        .append(") [")
    	        .append(this.isFinalFlagSet()? 'F' : '_')
    	        .append("][")
    	        .append(this.isLivelinessFlagSet()? 'L' : '_')
    	        .append("]#")
    			.append(count);
		return toReturn.toString();
	}
}
