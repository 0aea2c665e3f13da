/*
 * Base for sub-messages that become objects, and home of readSubMessage, which parses one
 * sub-message from a message buffer. readSubMessage peeks the header and wraps exactly that
 * sub-message's bytes in a buffer whose byte order comes from its endian flag. It then dispatches
 * by id and advances the parent buffer past the sub-message. Info sub-messages only update the
 * shared ReceiverContextImpl and yield null, while the others yield a subclass instance. On
 * output, write frames the subclass body from writeBody with the header, padding and length.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.header.SubMessageHeader;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;

public abstract class SubMessageImpl implements SubMessage {
	private static final Logger LOG = Loggers.LOGGER_MESSAGES;

	private ReceiverContextImpl context;
	public long latency_budget = 0;
	/**
	 * Bit 0x1 is the endian flag; subclasses keep their own flag bits in the same byte.
	 */
	protected byte headerFlags;
	protected int octetsToNextHeader;

	public SubMessageImpl(ReceiverContextImpl context) {
		this.context = context;
	}

	@Override
	public ReceiverContextImpl getContext() {
		return context;
	}

	public void setContext(ReceiverContextImpl context) {
		this.context = context;
	}

	@Override
	public byte[] getGuidPrefix() {
		return context.sourceGuidPrefix;
	}

	@Override
	public boolean getEndianFlag() {
		return (this.headerFlags & 0x1) == 0x1;
	}

	@Override
	public int getOctetsToNextHeader() {
		return octetsToNextHeader;
	}

	@Override
	public String toString() {
		return "SubMessageId: "
				+ MessageTypeHelper.getMessageType(getSubMessageId())
				+ " , EndianFlag: " + getEndianFlag()
				+ " , OctetsToNextHeader: " + getOctetsToNextHeader();
	}

	/**
	 * Peeks the id at the reader index without moving it. Returns true only for the five info
	 * sub-message ids.
	 */
	public static boolean isNextSubMessageInfo(ChannelBuffer buffer) {
		
		if (buffer.readableBytes() > 0) {
			try{
			byte nextMessageId = buffer.getByte(buffer.readerIndex());
			return  (nextMessageId == MessageTypeHelper.INFO_DST
					|| nextMessageId == MessageTypeHelper.INFO_TS || nextMessageId == MessageTypeHelper.INFO_REPLY
					|| nextMessageId == MessageTypeHelper.INFO_REPLY_IP4 || nextMessageId == MessageTypeHelper.INFO_SRC );
			} catch (IndexOutOfBoundsException ioobe){
				return false;
			}
		}
		
		return false;

	}

	/**
	 * Skips the id byte, which subclasses report through getSubMessageId, and reads the length in
	 * the buffer's byte order.
	 */
	protected void readHeader(ChannelBuffer buffer) {
		buffer.readByte();
		headerFlags = buffer.readByte();
		octetsToNextHeader = buffer.readUnsignedShort();
	}

	public static SubMessageImpl readSubMessage(ReceiverContextImpl context,
			ChannelBuffer buffer, DDSIConfiguration conf) {

		/*
		 * The sub-message buffer wraps the parent buffer's array at an offset
		 * instead of copying the data, so keeping a reference to it keeps the
		 * whole parent array alive.
		 */

		buffer.markReaderIndex();

		byte subMessageId = buffer.readByte();
		byte flags = buffer.readByte();
		int octetsToNextHeader = SubMessageHeader.readOctetsToNextHeader(
				buffer, flags);
		// A declared length beyond the bytes left after the header throws before any parsing
		// starts.
		if(buffer.readableBytes()  < octetsToNextHeader )
			throw new IndexOutOfBoundsException();
		// Rewinding to the mark makes the slice below start at the sub-message's id byte.
		buffer.resetReaderIndex();

		// a zero length (other than for INFO_TS and PAD) extends to the end of the message
		if( octetsToNextHeader == 0 && subMessageId != MessageTypeHelper.INFO_TS && subMessageId != MessageTypeHelper.PAD )
			octetsToNextHeader = buffer.readableBytes() - 4;
			
		// The slice spans the header plus the body, and buffer.array() means the parent must be
		// array-backed. For example, with 40 bytes readable at the header and a zero DATA length,
		// octetsToNextHeader becomes 36 and the slice covers all 40.
		ChannelBuffer subBuffer = ChannelBuffers.wrappedBuffer(SubMessageHeader
				.isLittleEndian(flags) ? ByteOrder.LITTLE_ENDIAN
				: ByteOrder.BIG_ENDIAN, buffer.array(), buffer.arrayOffset()
				+ buffer.readerIndex(), octetsToNextHeader + 4);

		// Parsers read only from the slice, so how much they consume never affects where the
		// parent resumes. The parent is advanced by the header plus the declared length after the
		// switch.
		SubMessageImpl result = null;
		switch (subMessageId) {
		case MessageTypeHelper.MSG_LEN:

			// This id is skipped without producing a result; only the slice's index moves.
			subBuffer.readerIndex(subBuffer.readerIndex() + 8);
			break;
		case MessageTypeHelper.MSG_ENTITY_ID:
			result = EntityIdSubMessageImpl.readEntityIdSubMessage(context,
					subBuffer);
			break;
		case MessageTypeHelper.ACKNACK:
			result = AckNackSubMessageImpl.readAckNackSubMessage(context,
					subBuffer);

			break;
		case MessageTypeHelper.HEARTBEAT:

			result = HeartbeatSubMessageImpl.readHeartbeatSubMessage(context,
					subBuffer);
			break;
		case MessageTypeHelper.GAP:

			result = GapSubMessageImpl.readGapSubMessage(context, subBuffer);
			break;
		case MessageTypeHelper.INFO_TS:
			InfoTimestampSubMessageImpl.readInfoTimestmapSubMessage(context,
					subBuffer);
			break;
		case MessageTypeHelper.INFO_DST:

			InfoDstSubMessageImpl.readInfoDstSubMessage(context, subBuffer);
			break;
		case MessageTypeHelper.INFO_REPLY:
			InfoReplySubMessageImpl.readInfoReplySubMessage(context, subBuffer);
			break;
		case MessageTypeHelper.INFO_REPLY_IP4:
			LOG.debug(" [This SubMessage  type: INFO_REPLY_IP4 Is Not implemented\n");
			break;
		case MessageTypeHelper.INFO_SRC:
			InfoSourceSubMessageImpl.readInfoSourceSubMessage(context,
					subBuffer);
			break;

		case MessageTypeHelper.NACK_FRAG:
			result = NackFragSubMessageImpl.readNackFragSubMessage(context,
					subBuffer);
			break;

		case MessageTypeHelper.HEARTBEAT_FRAG:
			result = HeartbeatFragSubMessageImpl.readHeartbeatFragSubMessage(
					context, subBuffer);
			break;
		case MessageTypeHelper.DATA_FRAG:
			result = DataFragSubMessageImpl.readDataFragSubMessage(context,
					subBuffer, conf);
			break;

		case MessageTypeHelper.DATA:
			result = DataSubMessageImpl.readDataSubMessage(context, subBuffer);
			break;
		default:
			LOG.trace(String.format("Received unknown SubMessage %02x",
					subMessageId));
			result = null;
			break;
		}
		/*
		 * we move ahead in ReadableArea
		 */
		buffer.readerIndex(buffer.readerIndex() + 4 + octetsToNextHeader);
		return result;
	}

	@Override
	public void write(ChannelBuffer buffer) {
		setEndianFlag(buffer.order() == ByteOrder.LITTLE_ENDIAN);
		buffer.writeByte(getSubMessageId());
		buffer.writeByte(headerFlags);
		buffer.writeShort(0);
		int bodystart = buffer.writerIndex();
		writeBody(buffer);
		// Pads the body to a multiple of 4 and patches the length placeholder. For example, a
		// 22-byte body gets 2 zero bytes and a length of 24.
		int mod = (buffer.writerIndex() - bodystart) % 4;
		if (mod != 0) {
			for (int i = 0; i < 4 - mod; i++)
				buffer.writeByte(0);
		}
		octetsToNextHeader = buffer.writerIndex() - bodystart;
		buffer.setShort(bodystart - 2, octetsToNextHeader);

	}

	/**
	 * write calls this first, so the written flag matches the output buffer's byte order.
	 */
	public void setEndianFlag(boolean flag) {
		this.headerFlags = (byte) (flag ? this.headerFlags | 0x1
				: this.headerFlags & 0xFE);
	}

	protected abstract void writeBody(ChannelBuffer channelBuffer);

}
