/*
 * Models a DATA_FRAG submessage (id 22) that carries one or more fragments of a serialized sample,
 * with the writer sequence number, the fragment numbering and sizes, optional inline QoS and the
 * payload. The PRE611 fragmentation setting from the configuration decides which header flag bit
 * means "key". In PRE611 mode, key is 0x08 and data is 0x04. Otherwise 0x04 is the key bit and
 * there is no data bit. read and write follow the same layout, and both reach the flag getters
 * through conf, so a message with null conf uses the non-PRE611 layout. write fills in the
 * octetsToInlineQos and octetsToNextHeader fields after the bytes they measure have been written.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberHelper;
import com.quavivex.cafe.ddsi.messages.DataFragSubMessage;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.utilities.SerializedPayloadHelper;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public class DataFragSubMessageImpl extends EntitySubMessageImpl implements DataFragSubMessage{
	private ChannelBuffer inLineQos = null;
	private short extraFlags;
	private int octetsToInlineQoS;
	private long writerSN;
	/**
	 * Kept as longs because they are read as unsigned 32-bit values. write casts them back to int,
	 * which keeps the low 32 bits, so values up to 2^32-1 come through unchanged.
	 */
	private long fragmentStartingNum;
	private int fragmentsInSubMessage;
	private int fragmentSize;
	private long sampleSize;
	private ChannelBuffer serializedPayload;
	
	// Selects the flag layout used for fragments (PRE611 fragmentation mode)
	private DDSIConfiguration conf = null;
	
	/**
	 * Used only for reading. conf may be null here, and the flag methods then fall back to the
	 * non-PRE611 layout.
	 */
	private DataFragSubMessageImpl(ReceiverContextImpl ctx,DDSIConfiguration conf) { super(ctx); this.conf = conf;}
	
	public DataFragSubMessageImpl(ReceiverContextImpl ctx,int readerId,int writerId,ChannelBuffer inLineQos,short extraFlags,
			long writerSN, long fragmentStartingNum,int fragmentsInSubMessage,
			int fragmentSize,long sampleSize ,ChannelBuffer serializedPayLoad,Participant p){
		super(ctx,readerId,writerId);
		this.inLineQos = inLineQos;
		this.extraFlags = extraFlags;		
		this.writerSN = writerSN;
		this.fragmentStartingNum = fragmentStartingNum;
		this.fragmentsInSubMessage = fragmentsInSubMessage;
		this.fragmentSize = fragmentSize;
		this.sampleSize = sampleSize;
		this.serializedPayload = serializedPayLoad;
		// p must not be null: its configuration is needed before the flags below are set.
		this.conf = p.getConfig();
		
		if (inLineQos != null && inLineQos.readableBytes() >= 2)
			setInlineQosFlag(true);
		
		if (serializedPayLoad != null && serializedPayLoad.readableBytes() >= 2)
		{ 
			// A payload of at least 2 readable bytes is marked as data. In PRE611 mode that sets
			// the data bit. Otherwise it clears the 0x04 key bit so the payload counts as a value
			// rather than a key.
			if (conf.PRE611_FRAGMENTATION_MODE.value.booleanValue()) {
				setDataFlag(true);
			} else {
				setKeyFlag(false);
			}
		}
		
		
	}
	
	public static DataFragSubMessageImpl readDataFragSubMessage(ReceiverContextImpl ctx,ChannelBuffer buffer,DDSIConfiguration conf){
		DataFragSubMessageImpl dataMex = new DataFragSubMessageImpl(ctx,conf);
		dataMex.read(buffer);
		return dataMex;
	}
	
	/**
	 * A null buffer also clears the inline QoS flag, so write will not try to serialize it.
	 */
	public void setInlineQoS(ChannelBuffer buf) { 
		inLineQos = buf;
		setInlineQosFlag(buf != null);
	}
	
	@Override
	public byte getSubMessageId(){ return 22; }
	
	
	// Flags management 
	@Override
	public boolean getKeyFlag(){ 
		 
		if ( (conf != null) && conf.PRE611_FRAGMENTATION_MODE.value.booleanValue()) {
			return ((headerFlags & 8) == 8) ;
			
		} else {										
			return ((headerFlags & 4) == 4) ;
		}
	}
	
	/**
	 * Fixed at bit 0x04, which only means "data" in PRE611 mode. Outside that mode the same bit is
	 * the key flag.
	 */
	public boolean getDataFlag(){ return ((headerFlags & 4) == 4) ;}
	
	@Override
	public boolean getInlineQosFlag(){ return ((headerFlags & 2) == 2) ;}
	
	public void setKeyFlag(boolean flag) 		{
		
		
		if ( (conf != null) && conf.PRE611_FRAGMENTATION_MODE.value.booleanValue()) {
			headerFlags = (byte) (flag ? headerFlags | 8 : headerFlags & (~8));
			
		} else {										
			headerFlags = (byte) (flag ? headerFlags | 4 : headerFlags & (~4));
		}
	
	}
	
	public void setDataFlag(boolean flag)		{ headerFlags = (byte) (flag ? headerFlags | 4 : headerFlags & (~4)); }
	public void setInlineQosFlag(boolean flag) 	{ headerFlags = (byte) (flag ? headerFlags | 2 : headerFlags & (~2)); }
	
	// Endianness
    public void setEndianFlag(boolean endianFlag) {
        headerFlags = (byte) (endianFlag ? headerFlags | 1 : headerFlags & (~1));
    }
	
	public short getExtraFlags(){ return extraFlags; }
	public long getWriterSN() { return writerSN;}
	public long getFragmentStartingNum() { return fragmentStartingNum; }
	public int getFragmentsInSubmessage(){ return fragmentsInSubMessage; }
	public int getFragmentSize() {return fragmentSize; }
	public long getDataSize() {return sampleSize;  }
	
	public ChannelBuffer getPayload(){ return serializedPayload ;}
	public ChannelBuffer getInlineQos(){ return inLineQos; }
	
	public int getOctetsToInlineQos() {	return octetsToInlineQoS;}
	public void setOctetsToInlineQos(int octectsToInlineQos) {octetsToInlineQoS = octectsToInlineQos; }
	
	@Override
	public void read(ChannelBuffer buffer) {
		readHeader(buffer);

		extraFlags = buffer.readShort();
		octetsToInlineQoS = buffer.readUnsignedShort();

		// read reader and writer id. Take them from Entity Id class 
		readIds(buffer);

		writerSN = (SequenceNumberHelper.readSequenceNumber(buffer));
		fragmentStartingNum = buffer.readUnsignedInt();
		fragmentsInSubMessage = buffer.readUnsignedShort();
		fragmentSize = buffer.readUnsignedShort();
		sampleSize = buffer.readUnsignedInt();

		// The inline QoS is read only when its flag is set, so the flag byte read by readHeader
		// must already be in headerFlags.
		if (getInlineQosFlag())
			inLineQos = PID.readInlineQos(buffer);

		// The payload takes every remaining readable byte, so the buffer passed in must end where
		// this submessage ends. Outside PRE611 mode, any fragment not flagged as key carries a
		// payload.
		if ( (conf != null) && conf.PRE611_FRAGMENTATION_MODE.value.booleanValue()) {
			if (getDataFlag() || getKeyFlag())
				serializedPayload = SerializedPayloadHelper.readPayLoad(buffer,buffer.readableBytes());		
		} else {			
			if (!getKeyFlag())
				serializedPayload = SerializedPayloadHelper.readPayLoad(buffer,buffer.readableBytes());
		}
	}
	
	@Override
	public void write(ChannelBuffer buffer) {
		
		setEndianFlag(buffer.order() == ByteOrder.LITTLE_ENDIAN );
		
		// write header 
		buffer.writeByte(getSubMessageId());
		buffer.writeByte(headerFlags);		
		buffer.writeShort(0); // Need to rewrite octectsToNextHeader
		
		int bodystart = buffer.writerIndex();
		
		buffer.writeShort(extraFlags);
		buffer.writeShort(0); //  Need to rewrite octects to inlineQoS
		
		writeIds(buffer);
		
		SequenceNumberHelper.writeSequenceNumber(buffer, writerSN);
		buffer.writeInt((int)fragmentStartingNum);
		buffer.writeShort(fragmentsInSubMessage);
		buffer.writeShort(fragmentSize);
		// The reader and writer ids plus the sequence number take 16 octets, as in the DATA
		// submessage, so the fields written so far add up to 28 octets.
		buffer.writeInt((int)sampleSize);
		
		// Counted from just after the extraFlags and octetsToInlineQos fields, hence the minus 4.
		// That value patches the placeholder at bodystart+2, e.g. 28 for the fields above.
		octetsToInlineQoS = buffer.writerIndex() - bodystart - 4;
		buffer.setShort(bodystart+2, octetsToInlineQoS );
		
		if (getInlineQosFlag())
			PID.writeInlineQos(buffer, inLineQos);
		
		
		if ((conf != null)  && conf.PRE611_FRAGMENTATION_MODE.value.booleanValue()) {			
			if (getDataFlag() || getKeyFlag())					
				SerializedPayloadHelper.writePayLoad(buffer, serializedPayload);
		} else {			
			// The null check lets a non-key fragment be written with no payload.
			if (!getKeyFlag() && serializedPayload != null)					
				SerializedPayloadHelper.writePayLoad(buffer, serializedPayload);
		}
		
		// Covers everything after the 4-byte submessage header, including the inline QoS and the
		// payload.
		octetsToNextHeader = buffer.writerIndex() - bodystart;		
		buffer.setShort(bodystart-2,octetsToNextHeader);			
	}

	@Override
	public String toString() {
		return super.toString() + " , writerSN: "+getWriterSN()+
				" , Key Flag: " + getKeyFlag() +
				" , Extra Flags: "+getExtraFlags() +
				", InLineQosFlag: "+ getInlineQosFlag() +
				" , Octets To inLineQos: " + getOctetsToInlineQos()+
				" , fragmentStartingNum: " + getFragmentStartingNum() +
				" ,fragmentsInSubmessage: " + getFragmentsInSubmessage() +
				" , fragmentsSize: " + getFragmentSize() +
				" , sampleSize: " + getDataSize() + "\n" ;
					
	}
}
