/*
 * Base type that both parses and emits submessages. readSubMessage peeks at the 4-octet header,
 * wraps exactly that submessage in the byte order its flags give, and either hands it to the
 * subclass factory for its id or applies info submessages straight to the shared MessageHeader,
 * returning null for those. write emits the header with a placeholder length, lets the subclass
 * fill the body through writeBody, pads to 4 octets and back-patches the length; the shown
 * subclasses return their submessage id from getFlags.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.messages.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.parameters.TimeSerializer;
import com.quavivex.cafe.ddsi.messages.utilities.SubmessageKind;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.utils.history.HistoryUtils;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;

/**
 * Base class of the DDSI submessages.
 */
public abstract class AbstractSubMessage implements RtpsHeader {

    private static final Logger LOG = Loggers.msgsLogger;

    /**
     * Submessage flags; bit 0 is the endianness flag, the meaning of the other bits depends on the submessage id.
     */
    protected byte flags;

    /**
     * Number of octets from the end of the submessage header to the start of the next submessage header.
     */
    protected int octetsToNextHeader;

    public long octetOffset;

    /**
     * Not copied: the INFO_SRC, INFO_DST, INFO_TS and INFO_REPLY handling in readSubMessage
     * mutates this same header object, and getGuidPrefix reads its current prefix.
     */
    private MessageHeader context;

    /**
     * @param context the header of the DDSI message where this SubMessage belongs
     */
    public AbstractSubMessage(MessageHeader context) {
        this.context = context;
    }

    @Override
    public final MessageHeader getProtocolVersion() {
        return context;
    }

    private void setContext(MessageHeader context) {
        this.context = context;
    }

    @Override
    public final byte[] getGuidPrefix() {
        return context.guidPrefix;
    }

    @Override
    public final boolean isLittleEndian(){
           return (flags & 1 ) == 1;
    }

    @Override
    public final int getVendorId() {
        return octetsToNextHeader;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("SubMessageId: ")
                .append(SubmessageKind.getSubmessageName(getFlags()))
                .append(" , EndianFlag: ")
                .append(isLittleEndian())
                .append(" , OctetsToNextHeader: ")
                .append(octetsToNextHeader)
                .toString();
    }

    /**
     * Peeks without moving the reader index and returns true only for the info ids handled in
     * readSubMessage (9, 12, 13, 14, 15); an empty buffer gives false.
     */
    public static boolean isSubMessageStart(ChannelBuffer buffer) {
        if (buffer.readableBytes() > 0) {
            byte firstByte;
            try {
                firstByte = buffer.getByte(buffer.readerIndex());
            } catch (IndexOutOfBoundsException e) {
                return false;
            }
            if(firstByte == 14 || firstByte == 9 || firstByte == 15
            || firstByte == 13 || firstByte == 12)
                return true;
        }
        return false;
    }

    /**
     * Consumes the 4-octet header and drops the id octet; the length is read in the buffer's own
     * order, which for views made by readSubMessage is the order named by the flags.
     */
    protected final void readSubMessageHeader(ChannelBuffer buffer) {
        buffer.readByte(); //submessageId
        flags = buffer.readByte();
        octetsToNextHeader = buffer.readUnsignedShort();
    }

    public static AbstractSubMessage readSubMessage(MessageHeader header, ChannelBuffer buffer, DDSIConfiguration configuration) {
        AbstractSubMessage subMessage = null;
        // The mark lets the header octets read next be peeked and then rewound at the reset below.
        buffer.markReaderIndex();
        byte submessageId = buffer.readByte();
        byte flags = buffer.readByte();
        // Reads the length directly when the endianness reported for the flags agrees with the
        // buffer's order, otherwise octet by octet with the first as the low byte.
        int octetsTo = HistoryUtils.BoundedLimits.isLittleEndian(flags) == (buffer.order() == ByteOrder.LITTLE_ENDIAN) ?
                buffer.readUnsignedShort() :
                buffer.readUnsignedByte() + (buffer.readUnsignedByte() << 8);
        if (buffer.readableBytes() < octetsTo) { //The whole submessage is not yet available
            // Thrown with the reader index 4 octets past the mark; e.g. octetsTo 24 with 20
            // readable octets throws.
            throw new IndexOutOfBoundsException();
        }
        buffer.resetReaderIndex(); //each submessage is parsed from its own start
        //a zero length means the submessage extends to the end of the message, except for INFO_TS and PAD
        if (octetsTo == 0 && (submessageId != 9 && submessageId != 1)) {
            // After the reset the readable count includes the 4 header octets, hence the
            // subtraction: 100 readable octets give octetsTo 96.
            octetsTo = (buffer.readableBytes() - 4);
        }
        // Shares the backing array instead of copying, so buffer must be array-backed; the view is
        // bounded to header plus body, which keeps subclass readers such as DataMessage's payload
        // slice inside this submessage.
        ChannelBuffer subBuffer = ChannelBuffers.wrappedBuffer(HistoryUtils.BoundedLimits.isLittleEndian(flags) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN, buffer.array(), buffer.arrayOffset() + buffer.readerIndex(), octetsTo + 4); //+4 for the submessage header

        switch (submessageId) {
            case -127:
                subBuffer.readerIndex(subBuffer.readerIndex() + 8);
                break;
            case -126:
                subMessage = VendorSubmessage.readFrom(header, subBuffer);
                break;
            case 6:
                subMessage = AckNack.readAckNack(header, subBuffer);
                break;
            case 7:
                subMessage = Heartbeat.readHeartbeat(header, subBuffer);
                break;
            case 8:
                subMessage = GapSubmessage.readFrom(header, subBuffer);
                break;
            case 9: //INFO_TS
                // Flag bit 1 (value 2) marks an invalidating INFO_TS, which clears
                // header.timestamp instead of reading a time value after the 4 header octets.
                boolean invalidate = (flags & 2) != 0;
                subBuffer.readerIndex(subBuffer.readerIndex() + 4);
                if (!invalidate) {
                    header.timestamp = TimeSerializer.readTimeValue(subBuffer);
                } else {
                    header.timestamp = null;
                }
                break;
            case 12: //INFO_SRC
                subBuffer.readerIndex(subBuffer.readerIndex() + 8); //skip the INFO_SRC header and the unused field
                header.versionMajor = subBuffer.readByte();
                header.versionMinor = subBuffer.readByte();
                header.vendorIdMajor = subBuffer.readByte();
                header.vendorIdMinor = subBuffer.readByte();
                subBuffer.readBytes(header.guidPrefix, 0, 12);
                break;
            case 14: //INFO_DST
                subBuffer.readerIndex(subBuffer.readerIndex() + 4);
                // Allocated once and then overwritten in place by later INFO_DST submessages.
                if (header.remoteGuidPrefix == null) {
                    header.remoteGuidPrefix = new byte[12];
                }
                subBuffer.readBytes(header.remoteGuidPrefix, 0, 12);
                break;
            case 13:
                LOG.debug(" [This SubMessage  type: INFO_REPLY_IP4 Is Not implemented\n");
                break;
            case 15: //INFO_REPLY
                HistoryUtils.InfoReplyReader.readInfoReply(header, subBuffer);
                break;
            case 18:
                subMessage = NackFragSubmessage.readFrom(header, subBuffer);
                break;
            case 19:
                subMessage = HeartbeatFrag.readHeartbeatFrag(header, subBuffer);
                break;
            case 21:
                subMessage = DataMessage.readData(header, subBuffer);
                break;
            case 22:
                subMessage = DataFragSubmessage.readFrom(header, subBuffer, configuration);
                break;
            default:
                LOG.trace(String.format("Received unknown SubMessage %02x", submessageId));
        }
        // Advances past header and body whatever the switch did with subBuffer, e.g. 4 + 24 = 28
        // octets; unknown ids are skipped the same way.
        buffer.readerIndex(buffer.readerIndex() + 4 + octetsTo);

        return subMessage;
    }

    @Override
    public void write(ChannelBuffer buffer) {
        // Must come before the flags octet is written so that bit 0 matches the order the body is
        // written in.
        setLittleEndian(buffer.order() == ByteOrder.LITTLE_ENDIAN);
        buffer.writeByte(getFlags()); //submessage id
        buffer.writeByte(this.flags); //flags
        buffer.writeShort(0);
        final int beforeBody = buffer.writerIndex();
        writeBody(buffer);
        int contentLength = buffer.writerIndex() - beforeBody;
        /*
            Padding
             The submessage is padded to the next 4-byte boundary; octetsToNextHeader includes the padding.
         */
        int padding;
        // A 13-octet body gives padding 1, so 3 zero octets follow and octetsToNextHeader becomes
        // 16; a body already a multiple of 4 gets none.
        if ((padding = contentLength % 4) != 0) {
            for (int i = 0; i < 4 - padding; i++) {
                buffer.writeByte(0);
            }
        }
        //update actual content value because of the padding
        octetsToNextHeader = buffer.writerIndex() - beforeBody;
        //update the octets length
        buffer.setShort(beforeBody - 2, octetsToNextHeader);
    }

    protected abstract void writeBody(ChannelBuffer buffer);

	public final void setLittleEndian(boolean littleEndian){
           flags = (byte) (littleEndian ? flags | 1 : flags & 0b11111110);
       }

}
