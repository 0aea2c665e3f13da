/*
 * Base class for parsed RTPS submessages, holding the receiver context, the header flags and the
 * body length taken from a 4-byte submessage header. The static readSubMessage peeks at that
 * header, cuts one submessage out of the shared buffer into a slice whose byte order follows the
 * flags, passes the slice to a reader chosen by the submessage id, and then moves the outer buffer
 * past the whole submessage. For the info ids the reader's outcome is not kept, so readSubMessage
 * returns null for them. isNextSubMessageInfo lets a caller peek for those ids first without
 * consuming anything.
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
		// Returns the context's own array reference, so the value follows whatever context is
		// current when this is called.
		return context.sourceGuidPrefix;
	}


	@Override
	public boolean getEndianFlag() {
		// The endian flag is bit 0 of the header flags: flags 0x03 give true, 0x02 give false.
		return (this.headerFlags & 0x01) == 1;
	}

	@Override
	public int getOctetsToNextHeader() {
		return this.octetsToNextHeader;
	}

	@Override
	public String toString() {
		return "SubMessageId: " + MessageTypeHelper.getMessageType(this.getSubMessageId()) + " , EndianFlag: " + this.getEndianFlag()
			   + " , OctetsToNextHeader: " + this.getOctetsToNextHeader();
	}



	/**
	 * Checks if the next bytes start one of the info submessages (ids 9, 12, 13, 14 or 15).
	 *
	 * @param buffer The next bytes of a rtps message
	 * @return true if the next submessage id is one of the info submessage ids,
	 *         false otherwise.
	 */
	public static boolean isNextSubMessageInfo(ChannelBuffer buffer) {
		if(buffer.readableBytes() > 0) {
			try {
				// getByte peeks at the id without moving the reader index, so a later
				// readSubMessage still sees the full header.
				byte nextMessageId = buffer.getByte(buffer.readerIndex());
				return (nextMessageId == 14 ||
						nextMessageId == 9 ||
						nextMessageId == 15 ||
						nextMessageId == 13 ||
						nextMessageId == 12);
			} catch (IndexOutOfBoundsException ioobe) {
				//if we catch this here, it means that the next byte is not readable
				return false;
			}
		} else {
			return false;
		}
	}



	protected void readHeader(ChannelBuffer buffer) {
		// The id byte is skipped here. The 16-bit length is then read in the buffer's own byte
		// order, which the slice made in readSubMessage already set from the flags.
		buffer.readByte();
		this.headerFlags = buffer.readByte();
		this.octetsToNextHeader = buffer.readUnsignedShort();
	}



	public static SubMessageImpl readSubMessage(ReceiverContextImpl context, ChannelBuffer buffer, DDSIConfiguration conf) {

		// The mark lets the header be read again from its first byte once the length has been
		// checked.
		buffer.markReaderIndex();
		byte subMessageId = buffer.readByte();
		byte flags = buffer.readByte();
		int octetsToNextHeader = SubMessageHeader.readOctetsToNextHeader(buffer, flags);

		// This rejects a body longer than what is left. The throw comes before the reset, so the
		// outer buffer is left after the header fields read so far.
		if(buffer.readableBytes() < octetsToNextHeader) {
			throw new IndexOutOfBoundsException();
		}

		// Rewinds so the slice below starts at the submessage id, not after the header.
		buffer.resetReaderIndex();


		// A length of 0 means the submessage runs to the end of the message, except for ids 9 and
		// 1. Example: with 40 readable bytes the length becomes 36.
		if(octetsToNextHeader == 0 && (subMessageId != 9 && subMessageId != 1)) {
			octetsToNextHeader = buffer.readableBytes() - 4;// 4 = submessage header size
		}

		// The slice shares the outer buffer's backing array, which needs an array-backed buffer.
		// It covers header plus body, so a length of 20 gives 24 bytes. Reads through the slice
		// leave the outer index alone.
		ChannelBuffer subBuffer = ChannelBuffers.wrappedBuffer((SubMessageHeader.isLittleEndian(flags) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN), buffer.array(), buffer.arrayOffset() + buffer.readerIndex(), (octetsToNextHeader + 4));


		SubMessageImpl result = null;

		switch (subMessageId) {
		case -127:
			// For id -127 the slice index moves 8 bytes and the result stays null.
			subBuffer.readerIndex(subBuffer.readerIndex() + 8);
			break;
		case -126:
			result = EntityIdSubMessageImpl.readEntityIdSubMessage(context, subBuffer);
			break;
		case 6:
			result = AckNackSubMessageImpl.readAckNackSubMessage(context, subBuffer);
			break;
		case 7:
			result = HeartbeatSubMessageImpl.readHeartbeatSubMessage(context, subBuffer);
			break;
		case 8:
			result = GapSubMessageImpl.readGapSubMessage(context, subBuffer);
			break;
		// For ids 9, 12, 14 and 15 the reader is given the context and its return value is
		// dropped, so result stays null.
		case 9:
			InfoTimestampSubMessageImpl.readInfoTimestmapSubMessage(context, subBuffer);
			break;
		case 12:
			InfoSourceSubMessageImpl.readInfoSourceSubMessage(context, subBuffer);
			break;
		case 13:
			LOG.debug(" [This SubMessage  type: INFO_REPLY_IP4 Is Not implemented\n");
			break;
		case 14:
			InfoDstSubMessageImpl.readInfoDstSubMessage(context, subBuffer);
			break;
		case 15:
			InfoReplySubMessageImpl.readInfoReplySubMessage(context, subBuffer);
			break;
		case 18:
			result = NackFragSubMessageImpl.readNackFragSubMessage(context, subBuffer);
			break;
		case 19:
			result = HeartbeatFragSubMessageImpl.readHeartbeatFragSubMessage(context, subBuffer);
			break;
		case 21:
			result = DataSubMessageImpl.readDataSubMessage(context, subBuffer);
			break;
		case 22:
			result = DataFragSubMessageImpl.readDataFragSubMessage(context, subBuffer, conf);
			break;
		default:
			// Unknown ids yield null but are still skipped at the end, so parsing can go on with
			// the next submessage.
			LOG.trace(String.format("Received unknown SubMessage %02x", subMessageId));
			result = null;
		}

		// The outer buffer moves by 4 plus the length, however much the type reader used, so the
		// next call starts at the next header.
		buffer.readerIndex(buffer.readerIndex() + 4 + octetsToNextHeader);

		return result;
	}

}
