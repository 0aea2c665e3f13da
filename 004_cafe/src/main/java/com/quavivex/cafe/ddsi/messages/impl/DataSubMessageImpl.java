/*
 * Models a DATA submessage (id 21) that carries reader and writer ids, the writer sequence number,
 * optional inline QoS and an optional serialized payload. Header flag bits say what follows the
 * sequence number: 0x02 means inline QoS, 0x04 data, 0x08 key. read consults them to decide which
 * parts to parse, and write consults them to decide which parts to emit. write sets the endianness
 * bit from the buffer order and patches the length field once the body is complete.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberHelper;
import com.quavivex.cafe.ddsi.messages.DataSubMessage;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.utilities.SerializedPayloadHelper;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public class DataSubMessageImpl extends EntitySubMessageImpl implements DataSubMessage {
	private ChannelBuffer inLineQos = null;
	private short extraFlags;
	private long writerSN;
	private ChannelBuffer serializedPayload;
	
	private int octetsToInlineQos;
	
	private DataSubMessageImpl(ReceiverContextImpl ctx) { super(ctx); }
	
	
	public DataSubMessageImpl(ReceiverContextImpl ctx,int readerId,int writerId,ChannelBuffer inLineQos,
				                    short extraFlags,	long writerSN ,ChannelBuffer serializedPayLoad){
		super(ctx,readerId,writerId);		
		this.inLineQos = inLineQos;
		this.extraFlags = extraFlags;		
		this.writerSN = writerSN;
		this.serializedPayload = serializedPayLoad;
		// Clears any flags, so the flags depend only on the buffers given below. A buffer with
		// fewer than 2 readable bytes is treated as absent.
		this.headerFlags = 0;
		if (inLineQos != null && inLineQos.readableBytes() >= 2)
			setInlineQosFlag(true);
		if (serializedPayLoad != null && serializedPayLoad.readableBytes() >= 2)
			setDataFlag(true);
	}
	public static DataSubMessageImpl readDataSubMessage(ReceiverContextImpl ctx,ChannelBuffer buffer){
		DataSubMessageImpl dataMex = new DataSubMessageImpl(ctx);
		dataMex.read(buffer);
		return dataMex;
	}
	
	/**
	 * A null buffer also clears the flag, so write skips the inline QoS.
	 */
	public void setInlineQoS(ChannelBuffer buf) { 
		inLineQos = buf;
		setInlineQosFlag(buf != null);
	}
	@Override
	public byte getSubMessageId(){ return 21; }
	// Flags management 
	@Override
	public boolean getKeyFlag()	{ return ((headerFlags & 8) 		== 8) ;	}
	@Override
	public boolean getDataFlag(){ return ((headerFlags & 4) 		== 4) ;	}
	@Override
	public boolean getInlineQosFlag(){ return ((headerFlags & 2) 	== 2) ;	}
	
	/**
	 * Derived from headerFlags shifted right by four, so it reflects bits 4 to 7 of the flags
	 * byte; e.g. flags 0x35 gives 3.
	 */
	@Override
	public short getExtraFlags(){ return (short) (headerFlags >> 4); }
	
	public void setKeyFlag(boolean flag) 		{ headerFlags = (byte) (flag ? headerFlags | 8 : headerFlags & (~8)); }
	public void setDataFlag(boolean flag)		{ headerFlags = (byte) (flag ? headerFlags | 4 : headerFlags & (~4)); }
	public void setInlineQosFlag(boolean flag) 	{ headerFlags = (byte) (flag ? headerFlags | 2 : headerFlags & (~2)); }
	// Endianness
    public void setEndianFlag(boolean flag) {
        headerFlags = (byte) (flag ? headerFlags | 1 : headerFlags & (~1));
    }
    
	@Override
	public long getWriterSN() {return writerSN; }
	
	public int getOctetsToInlineQos() {	return octetsToInlineQos; }
	public void setOctetsToInlineQos(int octectsToInlineQos) { this.octetsToInlineQos = octectsToInlineQos; }
	
	/**
	 * A payload follows when either the key or the data flag is set. read and write both rely on
	 * this to stay in step.
	 */
	private boolean isSerilizedPayloadPresent(){
		return ( getKeyFlag() || getDataFlag());
	}
	
	@Override
	public ChannelBuffer getPayload() { return serializedPayload ; }
	@Override
	public ChannelBuffer getInlineQos() { return inLineQos; }
	
	@Override
	public void write(ChannelBuffer buffer) {
		setEndianFlag(buffer.order() == ByteOrder.LITTLE_ENDIAN );
		// write header 
		buffer.writeByte(getSubMessageId());
		buffer.writeByte(headerFlags);		
		buffer.writeShort(0); // Need to rewrite octectsToNextHeader
		int bodystart = buffer.writerIndex();
		buffer.writeShort(extraFlags);
		buffer.writeShort(16); // reader id, writer id and sequence number precede the inline QoS
		octetsToInlineQos = 16;
		
		// Body 
		
		writeIds(buffer);
		
		SequenceNumberHelper.writeSequenceNumber(buffer, writerSN);
		
		if (getInlineQosFlag()) {
			// Rewinds to the marked reader index, so the whole QoS buffer is written even if it
			// was read earlier, for example by a previous write.
			inLineQos.resetReaderIndex();
			PID.writeInlineQos(buffer, inLineQos);
		}

		if (isSerilizedPayloadPresent()){
			serializedPayload.resetReaderIndex();
			SerializedPayloadHelper.writePayLoad(buffer, serializedPayload);
		}
		
		// Measured from just after the 4-byte submessage header, so it includes the extraFlags and
		// octetsToInlineQos fields, the ids, the sequence number, the QoS and the payload.
		octetsToNextHeader = buffer.writerIndex() - bodystart;
		buffer.setShort(bodystart-2,octetsToNextHeader);		
	}
	
	@Override
	public void read(ChannelBuffer buffer) {

		readHeader(buffer);
		extraFlags = buffer.readShort();
		octetsToInlineQos = buffer.readUnsignedShort();

		// read reader and writer id. Take them from Entity Id class 
		readIds(buffer);

		writerSN = (SequenceNumberHelper.readSequenceNumber(buffer));

		// Flags come from readHeader, so the header must be read before these checks.
		if (getInlineQosFlag())
			inLineQos = PID.readInlineQos(buffer);

		if (isSerilizedPayloadPresent()) {
			// The payload takes every remaining readable byte, so the buffer must end where this
			// submessage ends.
			serializedPayload = SerializedPayloadHelper.readPayLoad(buffer,buffer.readableBytes());
		}		
	}
	
	@Override
	public String toString() {
		return super.toString() + " , DataFlag: "+getDataFlag() +" , KeyFlag: "+getKeyFlag() + " , Extra Flags: "+ getExtraFlags() +
				", InLineQosFlag: "+ getInlineQosFlag() + " , Octets To inLineQos: " + getOctetsToInlineQos()+
				" , WriterSN:  " + getWriterSN() + "\n";
	}

	
}
