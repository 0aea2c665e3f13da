/*
 * Encodes and decodes the RTPS submessage with ID 21, a single sample with a writer sequence
 * number, optional inline QoS and an optional data or key payload. Bits 2, 4 and 8 of the flags
 * byte mark inline QoS, data and key. The constructor derives the first two bits from the buffers
 * it is given, while readFrom trusts whatever bits arrived on the wire. writeTo sets the
 * endianness bit and back-patches the length after the body.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.dcps.keys.DataReader;
import com.quavivex.cafe.ddsi.messages.DataMessage;
import com.quavivex.cafe.ddsi.messages.parameters.InlineQosParameters;
import com.quavivex.cafe.ddsi.messages.utilities.PayloadUtils;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class DataSubmessage extends RtpsSubmessage implements
		DataMessage {

	private short extraFlags;

	private long writerSN;

	private ChannelBuffer inlineQos = null;
	private ChannelBuffer serializedPayload;

	private int octetsToInlineQos;

	/**
	 * Used only by parse. Fields stay at their defaults until readFrom runs.
	 */
	private DataSubmessage(final RtpsHeader header) {
		super(header);
	}

	public DataSubmessage(final RtpsHeader header, final int startIdx,
			final int submessageLength, ChannelBuffer inlineQos, 
			final short extraFlags, final long writerSN,
			ChannelBuffer serializedPayload) {
		super(header, startIdx, submessageLength);
		this.inlineQos = inlineQos;
		this.extraFlags = extraFlags;
		this.writerSN = writerSN;
		this.serializedPayload = serializedPayload;
		// Flags start clear so that only the bits derived below are set. This constructor never
		// sets the key bit.
		flags = 0;
		if (inlineQos!=null && inlineQos.readableBytes() >=2 ) {
			setInlineQosFlag(true);
		}
		// Buffers shorter than two bytes count as absent, leaving the data bit clear so no payload
		// is written.
		if (serializedPayload!=null && serializedPayload.readableBytes() >=2 ) {
			setDataFlag();
		}
	}

	public static DataSubmessage parse(final RtpsHeader header,
			final ChannelBuffer buffer) {
		final DataSubmessage sub = new DataSubmessage(header);
		sub.readFrom(buffer);
		return sub;
	}

	private void setInlineQos(ChannelBuffer inlineQos) {
		this.inlineQos = inlineQos; 
		this.setInlineQosFlag(inlineQos!=null);
	}

	@Override
	public final byte getSubmessageId() {
		return 21;
	}

	@Override
	public final boolean hasKey() {
		if((flags & 8) == 8) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final boolean hasDataPayload() {
		if((flags & 4) == 4) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final boolean hasInlineQos() {
		if((flags & 2) == 2) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final short getExtraFlags() {
		// Taken from the upper four bits of the flags byte, not from the extraFlags field; for
		// flags 0x36 this gives 3.
		return (short)(flags >> 4);
	}

	private void setKeyFlag(boolean value) {
		flags = (byte) (value?(flags | 8):(flags & 0xf7));
	}

	private void setDataFlag() {
		flags |= 4;
	}

	private void setInlineQosFlag(boolean value) {
		flags = (byte) (value?(flags | 2):(flags & 0xfd));
	}

	public final void setEndiannessFlag(boolean value) {
		flags = (byte) (value?(flags | 1):(flags & 0xfe));
	}

	@Override
	public final long getWriterSN() {
		return writerSN;
	}

	private int getOctetsToInlineQos() {
		return octetsToInlineQos;
	}

	private void setOctetsToInlineQos(final int val) {
		octetsToInlineQos = val;
	}

	/**
	 * Both key-only and data messages carry a serialized payload, so either bit causes it to be
	 * read or written.
	 */
	private boolean hasPayload(){
		return(hasKey() || hasDataPayload());
	}

	@Override
	public final ChannelBuffer getSerializedPayload() {
		return this.serializedPayload;
	}

	@Override
	public final ChannelBuffer getInlineQos() {
		return inlineQos;
	}


	@Override
	public final void writeTo(final ChannelBuffer buffer) {
		final boolean octetOrder = (buffer.order() == ByteOrder.LITTLE_ENDIAN);
		setEndiannessFlag(octetOrder);
		buffer.writeByte(getSubmessageId());
		buffer.writeByte(flags);
		buffer.writeShort(0);

		final int msgStartsAt = buffer.writerIndex();
		buffer.writeShort(extraFlags);
		// The offset is written as a fixed 16 rather than measured. The entity ids and writer
		// sequence number that follow must therefore total 16 bytes for it to land on the inline
		// QoS.
		buffer.writeShort(16);
		octetsToInlineQos = 16;
		writeEntityIds(buffer);

		DataReader.writeLongPair(buffer, writerSN);

		if (hasInlineQos()) {
			inlineQos.resetReaderIndex();
			buffer.writeBytes(inlineQos);
		}
		// Whenever the key or data bit is set, serializedPayload must be non-null.
		if (hasPayload()) {
			serializedPayload.resetReaderIndex();
			buffer.writeBytes(serializedPayload);
		}

		// The length excludes the 4-byte submessage header and is patched into the short two bytes
		// before msgStartsAt.
		submessageLength = buffer.writerIndex() - msgStartsAt;
		buffer.setShort(msgStartsAt - 2, submessageLength);
	}

	@Override
	public final void readFrom(final ChannelBuffer buffer) {
		// complete the header...
		readHeader(buffer);
		extraFlags = buffer.readShort();
		// Stored only. Inline QoS is read directly after the writer sequence number.
		octetsToInlineQos = buffer.readUnsignedShort();
		readEntityIds(buffer);

		writerSN = DataReader.readLongPair(buffer);
		if (hasInlineQos()) {
			inlineQos = InlineQosParameters.readParameters(buffer);
		} 
		if(hasPayload()) {
			// Consumes every remaining readable byte, so the buffer must be limited to this
			// submessage.
			serializedPayload = PayloadUtils.sliceBuffer(buffer, buffer.readableBytes());
		} 

	}

	@Override
	public final String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(super.toString());
		builder.append(" , DataFlag: " + hasDataPayload());
		builder.append(" , KeyFlag: " + hasKey());
		builder.append(" , Extra Flags: " + (flags >> 4));
		builder.append(", InLineQosFlag: " + hasInlineQos());
		builder.append(" , Octets To inLineQos: " + octetsToInlineQos);
		builder.append(" , WriterSN:  " + writerSN);
		builder.append("\n");
		return builder.toString();
	}

}
