/*
 * Holds and serializes the Data submessage, id 21. readData reads the fixed fields, then an inline
 * QoS parameter list when flag bit 1 is set and a payload slice when the key or data bit is set.
 * The public constructors instead derive those bits from the buffers they are given, and writeBody
 * emits the same layout, always stating octetsToInlineQos as 16. The flags therefore decide both
 * which fields read consumes and which fields write emits.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.struct.ContentFilterProperty;
import com.quavivex.cafe.ddsi.messages.DataFragMessage;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterIds;
import com.quavivex.cafe.ddsi.messages.utilities.BufferUtils;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * The Data Submessage carries the new value of a data object,
 * together with its optional in-line QoS.
 */
public final class DataMessage extends ReaderWriterSubmessage implements DataFragMessage {

    /**
     * Extra flags.
     */
    private short extraFlags;

    /**
     * Octets from the first octet following this field to the start of the inlineQos.
     * A value of 0x10 indicates the inlineQos immediately follows this field.
     */
    private int octetsToInlineQos;

    /**
     * 64b-- SequenceNumber of this change
     */
    private long writerSN;

    /**
     * The inline QoS parameter list
     */
    private ChannelBuffer inlineQos = null;

    private ChannelBuffer serializedPayload;

    private DataMessage(MessageHeader header) {
        super(header);
        
    }

    /**
     * @param header               The message header
     * @param flags
     * @param octetsToNextHeader   Field size
     * @param inLineQos            The inline QoS parameter list
     * @param writerSN             SequenceNumber of this change
     * @param serializedPayload    The data whose serialized payload is sent
     */
    public DataMessage(MessageHeader header, int flags, int octetsToNextHeader, ChannelBuffer inLineQos, long writerSN, Data serializedPayload) {
        // A null Data gives a null payload and isValid false, so neither the data nor the key bit
        // is set; extraFlags is always 0 here.
        this(header, flags, octetsToNextHeader, inLineQos, (short) 0, writerSN, serializedPayload != null? serializedPayload.getSerializedPayload() : null, serializedPayload!= null?serializedPayload.isValid():false);
    }

    public DataMessage(MessageHeader header, int flags, int octetsToNextHeader, ChannelBuffer inLineQos, short extraFlags, long writerSN, ChannelBuffer serializedPayload, boolean isValid) {
        super(header, flags, octetsToNextHeader);
        this.inlineQos = inLineQos;
        this.extraFlags = extraFlags;
        this.writerSN = writerSN;
        this.serializedPayload = serializedPayload;

        // The flags passed in are replaced by bits derived from content, so bit 0 stays clear
        // until write sets the endianness.
        this.flags = (byte) 0x0;
        // Only buffers with at least 2 readable bytes count; a non-null buffer with 0 or 1 byte
        // sets no flag and is then never written.
        if (inLineQos != null && inLineQos.readableBytes() >=2) {
            setInlineQosFlag(true);
        }

        if (serializedPayload != null && serializedPayload.readableBytes() >=2) {
            // isValid chooses the data bit (value 4) for a valid payload, otherwise the key bit
            // (value 8).
            if (isValid) {
                setDataFlag();
            } else
                setKeyFlag();
        }
    }

    public final static DataMessage readData(MessageHeader header, ChannelBuffer buffer) {
        DataMessage dataMsg = new DataMessage(header);
        dataMsg.read(buffer);
        return dataMsg;
    }

    private void setInlineQos(ChannelBuffer inLineQos) {
        this.inlineQos = inLineQos;
        setInlineQosFlag(inLineQos != null);
    }

    @Override
    public final byte getFlags() {
        return 21;
    }

    @Override
    final public void read(ChannelBuffer buffer) {
        readSubMessageHeader(buffer);
        extraFlags = buffer.readShort();
        octetsToInlineQos = buffer.readUnsignedShort();
        readReaderWriterIds(buffer);
        writerSN = ContentFilterProperty.readSequenceNumber(buffer);
        // isLastFragment tests bit 1, the same bit setInlineQosFlag sets, so this reads the inline
        // QoS parameter list; octetsToInlineQos is not used to position it.
        if (isLastFragment()) {
            inlineQos = ParameterIds.readParameterList(buffer);
        }
        if (hasPayload()) {
            // Takes everything left in the view; for views from AbstractSubMessage.readSubMessage
            // that ends at the submessage boundary, padding included.
            serializedPayload = BufferUtils.readSlice(buffer, buffer.readableBytes());
        }
    }

    @Override
    public final boolean hasKey() {
        return (flags & 0b00001000) == 8;
    }

    @Override
    public final boolean hasSerializedPayload() {
        return (flags & 0b00000100) == 4;
    }

    @Override
    public final boolean isLastFragment() {
        return (flags & 0b00000010) == 2;
    }

    @Override
    public final short getFragmentSize() {
        return (short) (flags >> 4); 
    }

    private void setKeyFlag() {
        flags = (byte) (flags | 0b00001000);
    }

    private void setDataFlag() {
        flags = (byte) (flags | 0b00000100);
    }

    private void setInlineQosFlag(boolean inLineQosFlag) {
        flags = (byte) (inLineQosFlag ? flags | 0b00000010 : flags & 0b11111101);
    }

    @Override
    public final long getSequenceNumber() {
        return this.writerSN;
    }

    /**
     * @return the octetsToInLineQos
     */
    private int getOctetsToInlineQos() {
        return octetsToInlineQos;
    }

    /**
     * @param octetsToInlineQos the octetsToInLineQos to set
     */
    private void setOctetsToInlineQos(int octetsToInlineQos) {
        this.octetsToInlineQos = octetsToInlineQos;
    }

    private boolean hasPayload() {
        // True when either the key bit or the data bit is set; read and writeBody both use it to
        // decide on the payload.
        return hasKey() || hasSerializedPayload();
    }

    @Override
    public final ChannelBuffer getInlineQos() {
        return inlineQos;
    }

    @Override
    public final ChannelBuffer getSerializedPayload() {
        return serializedPayload;
    }

    @Override
    final protected void writeBody(ChannelBuffer buffer) {
        buffer.writeShort(extraFlags);
        buffer.writeShort(0x10); //write the octetsToInLineQos size 16 -0x10
        // Keeps the field in step with what was just written, replacing any value read earlier.
        this.octetsToInlineQos = 16;
        writeReaderWriterIds(buffer);
        ContentFilterProperty.writeSequenceNumber(buffer, writerSN);
        if (isLastFragment()) {
            // Rewinds to the marked reader index (0 unless marked) because writeBytes advances the
            // source, so writing the same message twice copies the full QoS both times; inlineQos
            // must be non-null whenever bit 1 is set.
            inlineQos.resetReaderIndex();
            buffer.writeBytes(inlineQos);
        }
        if (hasPayload()) {
            // Same rewind for the payload, which must be non-null whenever the key or data bit is
            // set.
            serializedPayload.resetReaderIndex();
            buffer.writeBytes(serializedPayload);
        }
    }

    @Override
    public String toString() {
        return super.toString()
                + " , DataFlag: "
                + hasSerializedPayload()
                + " , KeyFlag: "
                + hasKey()
                + " , Extra Flags: "
                + ((short) (flags >> 4))
                + ", InLineQosFlag: "
                + isLastFragment()
                + " , Octets To inLineQos: "
                + octetsToInlineQos
                + " , WriterSN:  "
                + writerSN
                + "\n";
    }
}
