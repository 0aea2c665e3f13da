/*
 * Base for decoded submessages, and the entry point that splits a byte stream into them.
 * readSubmessage peeks at each 4-byte submessage header, wraps the submessage's bytes in a view
 * ordered by its endianness flag, and dispatches on the id. Some ids build message objects through
 * subclass factories; others only update the shared RtpsHeader context and yield null. Subclasses
 * call readSubmessageHeader at the start of readFrom to fill flags and octetsToNextHeader, which
 * isEndianFlag, getOctetsToNextHeader and toString then report.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.dcps.keys.EnumKeyWriter;
import com.quavivex.cafe.dds.security.SecurityPluginHolder;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.parameters.TimeParameter;
import com.quavivex.cafe.ddsi.messages.utilities.SubmessageKind;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;

public abstract class AbstractSubMessage implements SubMessage
{
    private static final Logger LOG = Loggers.msgsLogger;

    /*
     * Each submessage takes a RtpsHeader as context.
     * When a submessage carries a different value for any of the context items, it overwrites
     * this value, and subsequent submessages inherit it.
     */
    private RtpsHeader context;

    public long sequenceValue;

    // submessage flags; bit 0 is the endianness flag
    protected byte flags;

    // number of octets between the end of the submessage header and the next submessage
    protected int octetsToNextHeader;

    /**
     * Keeps the given RtpsHeader reference, so later changes made to it by info submessages are
     * seen through getContext and getGuidPrefix.
     */
    public AbstractSubMessage(final RtpsHeader context)
    {
        this.context = context;
    }

    @Override
    public final RtpsHeader getContext()
    {
        return context;
    }

    private void setContext(final RtpsHeader context)
    {
        this.context = context;
    }

    @Override
    public final byte[] getGuidPrefix()
    {
        // Reads the prefix from the shared context at call time, so it reflects whatever the
        // context holds then.
        return context.guidPrefix;
    }

    @Override
    public final boolean isEndianFlag()
    {
        if ((flags & 0x1) == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public final int getOctetsToNextHeader()
    {
        return octetsToNextHeader;
    }

    @Override
    public String toString()
    {
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append("SubMessageId: ").append(SubmessageKind.nameOf(getSubmessageId()));
        strBuilder.append(" , EndianFlag: ").append(isEndianFlag());
        strBuilder.append(" , OctetsToNextHeader: ").append(octetsToNextHeader);
        return strBuilder.toString();
    }

    /**
     * Peeks the byte at the reader index without consuming it and accepts only ids 14, 9, 15, 13
     * and 12; an empty buffer, or an index past the end, returns false.
     */
    public static boolean hasValidSubmessageId(final ChannelBuffer buf)
    {
        if (buf.readableBytes() > 0)
        {
            byte id;
            try
            {
                id = buf.getByte(buf.readerIndex());
            }
            catch (IndexOutOfBoundsException e)
            {
                return false;
            }
            switch (id)
            {
            case 14:
            case 9:
            case 15:
            case 13:
            case 12:
                return true;
            default:
                return false;
            }
        }
        else
            return false;
    }

    /**
     * Consumes the 4-byte submessage header; the id byte is discarded because each subclass fixes
     * its own id. The length is read in the buffer's byte order, which readSubmessage sets from
     * the endianness flag, so it decodes correctly.
     */
    protected final void readSubmessageHeader(final ChannelBuffer buf)
    {
        buf.readByte();
        this.flags = buf.readByte();
        this.octetsToNextHeader = buf.readUnsignedShort();
    }

    /**
     * Decodes one submessage starting at the reader index; on a normal return the original buffer
     * has advanced by 4 + fixedLength, however many bytes the factory consumed, so repeated calls
     * step through consecutive submessages. The buffer must be array-backed because the view wraps
     * buf.array().
     */
    public static AbstractSubMessage readSubmessage(final RtpsHeader ctx,
                                                    final ChannelBuffer buf,
                                                    final DDSIConfiguration config)
    {
        AbstractSubMessage subMessage = null;
        // Mark so the header can be peeked and the index restored before the view is built.
        buf.markReaderIndex();
        final byte subMessageId = buf.readByte();
        final byte flags = buf.readByte();

        // read octetsToNextHeader according to the endianness flag of the submessage
        final int octetsToNextHeaderU = EnumKeyWriter.isLittleEndian(flags) == (buf.order() == ByteOrder.LITTLE_ENDIAN)
                ? buf.readUnsignedShort() : buf.readUnsignedByte() + (buf.readUnsignedByte() << 8);
        // Rejects a length that runs past the readable bytes; when this throws, the index is still
        // 4 bytes past the mark because the reset comes after.
        if(buf.readableBytes() < octetsToNextHeaderU)
        {
            throw new IndexOutOfBoundsException();
        }
        // Back to the header, so readableBytes and readerIndex below count from its first byte.
        buf.resetReaderIndex();

        // now create a buffer with correct endianness and content (up to octetsToNextHeader)
        final int fixedLength;
        // Example: 40 readable bytes and a zero length give fixedLength 36, so the view covers all
        // 40 bytes; ids 9 and 1 keep zero as a real empty body.
        if (octetsToNextHeaderU == 0 && subMessageId != 9 && subMessageId != 1)
        {
            // a zero length means the submessage extends to the end of the buffer
            fixedLength = buf.readableBytes() - 4;
        }
        else
        {
            fixedLength = octetsToNextHeaderU;
        }

        // The view shares the backing array, starts at the header and spans fixedLength + 4 bytes,
        // with byte order taken from the flags; for example, length 24 gives a 28-byte view, and
        // reads beyond it fail instead of reaching the next submessage.
        final ChannelBuffer truncatedBuf = ChannelBuffers.wrappedBuffer(EnumKeyWriter.isLittleEndian(flags) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN,
                buf.array(), buf.arrayOffset() + buf.readerIndex(), (fixedLength + 4));

        // Ids that build a message return it; the other handled ids instead mutate ctx, which
        // later submessages share, and return null.
        switch (subMessageId)
        {
        case -127:
            // skip the submessage header and the following 4 bytes
            truncatedBuf.readerIndex(truncatedBuf.readerIndex() + 8);
            break;
        case -126:
            subMessage = VendorSubmessage.read(ctx, truncatedBuf);
            break;
        case 6:
            subMessage = AckNackMessage.fromBuffer(ctx, truncatedBuf);
            break;
        case 7:
            subMessage = GapMessage.fromBuffer(ctx, truncatedBuf);
            break;
        case 8:
            subMessage = GapSubmessage.read(ctx, truncatedBuf);
            break;
        case 9:
            // read the data header from the header buffer
            byte infoFlags = truncatedBuf.getByte(truncatedBuf.readerIndex() + 1);
            truncatedBuf.readerIndex(truncatedBuf.readerIndex() + 4);
            if ((infoFlags & 0x2) == 0)
            {
                // Flag bit 0x2 clear means a time follows; when it is set, the timestamp is
                // cleared rather than inherited from an earlier submessage.
                ctx.timestamp = TimeParameter.readTime(truncatedBuf);
            }
            else
            {
                ctx.timestamp = null;
            }
            break;
        case 12:
            // skip 8 bytes, then read the version, vendor id and guid prefix into the context
            truncatedBuf.readerIndex(truncatedBuf.readerIndex() + 8);
            ctx.protocolVersionMajor = truncatedBuf.readByte();
            ctx.protocolVersionMinor = truncatedBuf.readByte();
            ctx.vendorIdMajor = truncatedBuf.readByte();
            ctx.vendorIdMinor = truncatedBuf.readByte();
            truncatedBuf.readBytes(ctx.guidPrefix, 0, 12);
            break;
        case 13:
            LOG.debug(" [This SubMessage  type: INFO_REPLY_IP4 Is Not implemented\n");
            break;
        case 14:
            // read the data header from the header buffer
            truncatedBuf.readerIndex(truncatedBuf.readerIndex() + 4);
            // Allocated once and then overwritten in place by later submessages of this id.
            if (ctx.infoDstGuidPrefix == null)
            {
                ctx.infoDstGuidPrefix = new byte[12];
            }
            truncatedBuf.readBytes(ctx.infoDstGuidPrefix, 0, 12);
            break;
        case 15:
            // Hands ctx and the view to the security plugin holder; no message object is returned.
            SecurityPluginHolder.readEntries(ctx, truncatedBuf);
            break;
        case 0x12:
            subMessage = NackFragSubmessage.read(ctx, truncatedBuf);
            break;
        case 0x13:
            subMessage = HeartbeatMessage.fromBuffer(ctx, truncatedBuf);
            break;
        case 0x15:
            subMessage = DataSubmessage.read(ctx, truncatedBuf);
            break;
        case 0x16:
            subMessage = DataFragSubmessage.read(ctx, truncatedBuf, config);
            break;
        default:
            // Unknown ids are skipped through the length field rather than failing.
            LOG.trace(String.format("Received unknown SubMessage %02x", subMessageId));
            subMessage = null;
        }

        // update the original buffer reading position according to the submessage length
        buf.readerIndex(buf.readerIndex() + 4 + fixedLength);
        return subMessage;
    }

}
