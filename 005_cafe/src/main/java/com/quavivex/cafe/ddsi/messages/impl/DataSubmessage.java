/*
 * Models the DATA submessage (id 21), which carries reader and writer ids, a writer sequence
 * number, optional inline QoS and an optional payload. The public constructor derives flag bits
 * from which buffers have content, and read() parses a received buffer into a fresh instance.
 * readFrom and writeTo both use the flags byte to choose which optional parts follow the fixed
 * fields. writeTo emits the header with a zero length and patches it once the body is written.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.dcps.keys.BasicKeyWriter;
import com.quavivex.cafe.ddsi.messages.Data2;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterList;
import com.quavivex.cafe.ddsi.messages.utilities.PayloadUtils;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 DATA submessage (id 21): sent from a Writer to a Reader and carries a writer
 sequence number, optional inline QoS and an optional serialized payload.
 */
public final class DataSubmessage extends ReaderWriterSubmessage implements Data2
{
    /*------------------------------------------------------------------------*/ 
    /*                            Local Fields                                */
    /*------------------------------------------------------------------------*/

    private ChannelBuffer inlineQos = null;
    private long writerSN;
    private ChannelBuffer serializedPayload;
    /**
     * writeTo overwrites this with the constant 16; after readFrom it holds the sender's value,
     * which is not used to skip bytes.
     */
    private int octetsToInlineQos;

    /**
     * The 16 bits after the header, read and written verbatim.
     */
    private short extraFlags;

    /*------------------------------------------------------------------------*/
    /*                              Instantiation                             */
    /*------------------------------------------------------------------------*/

    private DataSubmessage(RtpsHeader h) {
        super(h);
    }

    public DataSubmessage(final RtpsHeader h, final int readerId, final int writerId, final ChannelBuffer inlineQos,
			  final short extraFlags, final long writerSN, final ChannelBuffer serializedPayload) {
    	super(h, readerId, writerId);
        this.inlineQos = inlineQos;
        this.extraFlags = extraFlags;
        this.writerSN = writerSN;
        this.serializedPayload = serializedPayload;
        
        // Cleared here so that the only bits set are those derived from the buffers below.
        this.flags = 0;
        
        if (inlineQos != null) {
            // At least 2 readable bytes are needed to set bit value 2, which readFrom and writeTo
            // test through isKeyFlag.
            if (inlineQos.readableBytes() >= 2) {
                setInlineQosFlag(true);
            }
        }

        if (serializedPayload != null) {
            if (serializedPayload.readableBytes() >= 2) {
                // At least 2 readable bytes set bit 4, which makes hasPayload true when writing.
                setDataFlag();
            }
        }
    }

    public static DataSubmessage read(final RtpsHeader header, final ChannelBuffer buffer) {
        // The fields stay at their defaults until readFrom fills them from the buffer.
        DataSubmessage entity = new DataSubmessage(header);
        entity.readFrom(buffer);
        return entity;
    }

    private void setInlineQos(final ChannelBuffer inlineQos) {
        this.inlineQos = inlineQos;
        setInlineQosFlag(inlineQos != null);
    }
    /*------------------------------------------------------------------------*/
    /*                              Inherited                                 */
    /*------------------------------------------------------------------------*/

    @Override
    public final byte getSubmessageId() { return 21; }

    /*------------------------------------------------------------------------*/
    /*                           Packet Flags                                 */
    /*------------------------------------------------------------------------*/

    @Override
    public final boolean isInlineQosFlag() {
        if ((flags & 8) == 8)
            return true;
        else return false;
    }

    @Override
    public final boolean isDataFlag() {
        if ((flags & 4) == 4)
            return true;
        else return false;
    }

    @Override
    public final boolean isKeyFlag() {
        if ((flags & 2) == 2)
            return true;
        else return false;
    }

    @Override
    public final short getExtraFlags() {
        // Arithmetic shift of the signed flags byte: flags 0x35 gives 3, and flags 0xF0 (-16 as a
        // byte) gives -1 because the sign extends.
        return (short)(flags >> 4);        
    }

    private void setKeyFlag(final boolean isKey) {
        flags = (byte) (isKey ? flags |  8
                : flags & 0xf7);

    }

    private void setDataFlag() {
        flags |= 4;
    }

    private void setInlineQosFlag(final boolean hasInlineQos) {
        // True sets bit 2 and false clears it through the mask 0xfd.
        flags = (byte) (hasInlineQos ? flags |  2
                : flags & 0xfd);
    }

    /**
     * writeTo passes true for a little-endian buffer, so bit 1 set means little-endian output.
     */
    public final void setEndianFlag(final boolean isBigEndian) {
        flags = (byte) (isBigEndian ? flags |  1
                : flags & 0xfe);
    }
    /*------------------------------------------------------------------------*/
    /*                             properties                                 */
    /*------------------------------------------------------------------------*/

    @Override
    public final long getWriterSn() { return this.writerSN; }

    private int getOctetsToInlineQos() {
        return octetsToInlineQos;
    }

    private void setOctetsToInlineQos(final int value) {
        octetsToInlineQos = value;
    }

    /**
     * Either bit 8 or bit 4 is enough. For messages built by the constructor, only bit 4 can be
     * set, and only when a payload of 2 or more bytes was given.
     */
    private boolean hasPayload()
    {
        if (isInlineQosFlag()) {
            return true;
        } else if (isDataFlag()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final ChannelBuffer getSerializedPayload() { return serializedPayload; }

    @Override
    public final ChannelBuffer getInlineQos() { return inlineQos; }

    /*------------------------------------------------------------------------*/
    /*                               I/O Methods                              */
    /*------------------------------------------------------------------------*/

    @Override
    public final void readFrom(final ChannelBuffer socket)
    {
        // The header must be read first because isKeyFlag and hasPayload below depend on the flags
        // it loads.
        this.readSubmessageHeader(socket);

        this.extraFlags = socket.readShort();
        this.octetsToInlineQos = socket.readUnsignedShort();

        this.readIds(socket);

        this.writerSN = BasicKeyWriter.readLongLong(socket);

        if (this.isKeyFlag()) {
            this.inlineQos = ParameterList.readFrom(socket);
        }

        // Takes all remaining readable bytes, so the buffer must be bounded to this submessage.
        if (this.hasPayload()) {
            this.serializedPayload = PayloadUtils.readSlice(socket, socket.readableBytes());
        }
    }

    @Override
    public final void writeTo(final ChannelBuffer socket)
    {
        // Must come before the flags byte is written; the zero short that follows is the length
        // placeholder.
        setEndianFlag(socket.order() == ByteOrder.LITTLE_ENDIAN);
        socket.writeByte(21);
        socket.writeByte(flags);
        socket.writeShort(0);

        int startIndex = socket.writerIndex();

        socket.writeShort(this.extraFlags);
        // The constant 16 is written as is, not computed from what writeIds and writeLongLong
        // emit, so changing those fields would not update this value.
        this.octetsToInlineQos = 2 * 8;
        socket.writeShort(this.octetsToInlineQos);
        this.writeIds(socket);

        BasicKeyWriter.writeLongLong(socket, this.writerSN);

        if (this.isKeyFlag()) {
            // Rewinds the reader index so the whole parameter list is written even if it was
            // consumed earlier.
            this.inlineQos.resetReaderIndex();
            socket.writeBytes(this.inlineQos);
        }

        // When bit 8 or bit 4 is set, serializedPayload must be non-null or the reset below fails.
        if (this.hasPayload()) {
            // reset the reader index so that the whole payload is written
            this.serializedPayload.resetReaderIndex();
            socket.writeBytes(this.serializedPayload);
        }

        // Body length after the 4-byte header, written over the placeholder at startIndex-2.
        octetsToNextHeader = socket.writerIndex() - startIndex;
        socket.setShort(startIndex-2, octetsToNextHeader);
    }

    @Override
    public final String toString() {
        return super.toString() +
                " , DataFlag: " + isDataFlag() + 
                " , KeyFlag: " + isInlineQosFlag() +
                " , Extra Flags: " + (short) (flags >> 4) +
                ", InLineQosFlag: " + isKeyFlag() +
                " , Octets To inLineQos: " + octetsToInlineQos +
                " , WriterSN:  " + writerSN + "\n";
    }
}
