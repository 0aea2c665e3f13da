/*
 * Models a DATA submessage that holds one serialized payload together with the writer sequence
 * number, extra flags and optional inline QoS. Header bits 1, 2 and 3 (values 2, 4 and 8) mark
 * inline QoS, data and key. The public constructor derives these bits from the buffers it is
 * given. read uses them to decide which optional parts follow the sequence number, and writeBody
 * emits exactly the parts the same bits select. Received messages come from readDataSubMessage,
 * which calls read on an instance made by the private constructor.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberHelper;
import com.quavivex.cafe.ddsi.messages.DataSubMessage;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;
import com.quavivex.cafe.ddsi.messages.utilities.SerializedPayloadHelper;

import org.jboss.netty.buffer.ChannelBuffer;

public class DataSubMessageImpl extends EntitySubMessageImpl implements
        DataSubMessage {

    private ChannelBuffer inLineQos = null;
    private short extraFlags;
    private long writerSN;
    private ChannelBuffer serializedPayload;
    private int octetsToInlineQos;

    private DataSubMessageImpl(ReceiverContextImpl context) {
        super(context);
    }

    /**
     * A null data gives a null payload and validData false, so neither the data nor the key bit is
     * set.
     */
    public DataSubMessageImpl(ReceiverContextImpl context, int readerId,
            int writerId, ChannelBuffer inLineQos, short extraFlags,
            long writerSN, Data data) {
        this(context, readerId, writerId, inLineQos, extraFlags, writerSN,
                (data != null) ? data.getSerializedPayload() : null, (data != null) ? data.isValid() : false);
    }

    public DataSubMessageImpl(ReceiverContextImpl context, int readerId,
            int writerId, ChannelBuffer inLineQos, short extraFlags,
            long writerSN, ChannelBuffer serializedPayLoad,boolean validData) {
        super(context, readerId, writerId);
        this.inLineQos = inLineQos;
        this.extraFlags = extraFlags;
        this.writerSN = writerSN;
        this.serializedPayload = serializedPayLoad;
        // Starts from cleared flags so that only the bits derived below are set.
        this.headerFlags = 0;
        if (null != inLineQos && inLineQos.readableBytes() >= 2) {
            setInlineQosFlag(true);
        }
        if (null != serializedPayLoad && serializedPayLoad.readableBytes() >= 2) {
            // A payload of at least two readable bytes sets exactly one bit: the data bit for a
            // valid sample and the key bit otherwise; a shorter payload sets neither and is not
            // written.
            if(validData)
                setDataFlag(true);
            else 
                setKeyFlag(true);
        }
    }

    public static DataSubMessageImpl readDataSubMessage(
    		ReceiverContextImpl context, ChannelBuffer buffer) {
        DataSubMessageImpl message = new DataSubMessageImpl(context);
        message.read(buffer);
        return message;
    }

    /**
     * A null buffer clears bit 1; any non-null buffer sets it, whatever its size.
     */
    public void setInlineQoS(ChannelBuffer buffer) {
        this.inLineQos = buffer;
        setInlineQosFlag(buffer != null);
    }


    @Override
    public byte getSubMessageId() {
        return MessageTypeHelper.DATA;
    }

    /**
     * @see com.quavivex.cafe.ddsi.messages.KeyFlag#getKeyFlag()
     */
    @Override
    public boolean getKeyFlag() {
        return (headerFlags & 8) == 8;
    }
    
    @Override
    public boolean getDataFlag() {
        return (headerFlags & 4) == 4;
    }

    @Override
    public boolean getInlineQosFlag() {
        return (headerFlags & 2) == 2;
    }

    /**
     * Computed from the upper four bits of headerFlags, not from the extraFlags field; because
     * headerFlags is a signed byte, 0x26 gives 2 but 0x86 gives -8.
     */
    @Override
    public short getExtraFlags() {
        return (short)(headerFlags >> 4);
    }

    
    public void setKeyFlag(boolean flag) {
        headerFlags = (byte) (flag ? (headerFlags | 8) : (headerFlags & 0xf7));
    }
    
    public void setDataFlag(boolean flag) {
        headerFlags = (byte) (flag ? (headerFlags | 4) : (headerFlags & 0xfb));
    }
    
    public void setInlineQosFlag(boolean flag) {
        headerFlags = (byte) (flag ? (headerFlags | 2) : (headerFlags & 0xfd));
    }

    @Override
    public long getWriterSN() {
        return writerSN;
    }
    
    public int getOctetsToInlineQos() {
        return octetsToInlineQos;
    }

    public void setOctetsToInlineQos(int octetsToInlineQos) {
        this.octetsToInlineQos = octetsToInlineQos;
    }
    
    /**
     * The key or data bit marks that a payload is present; read and writeBody both use this test.
     */
    private boolean isSerilizedPayloadPresent() {
        return getKeyFlag() || getDataFlag();
    }

    @Override
    public ChannelBuffer getPayload() {
        return serializedPayload;
    }

    @Override
    public ChannelBuffer getInlineQos() {
        return inLineQos;
    }

    @Override
    protected void writeBody(ChannelBuffer buffer) {
        buffer.writeShort(extraFlags);
        // readerId, writerId and writerSN (16 octets) precede the inline QoS
        buffer.writeShort(16);
        // Keeps the field equal to the value just written, so toString reports it after a write.
        octetsToInlineQos=16;
        writeIds(buffer);
        SequenceNumberHelper.writeSequenceNumber(buffer, writerSN);
        // The constructor and setInlineQoS set this flag only for a non-null buffer.
        if (getInlineQosFlag()) {
            inLineQos.resetReaderIndex();
            PID.writeInlineQos(buffer, inLineQos);
        }
        if (isSerilizedPayloadPresent()) {
            serializedPayload.resetReaderIndex();
            SerializedPayloadHelper.writePayLoad(buffer, serializedPayload);
        }
    }

    /**
     * Mirrors the order of writeBody. The payload, when present, takes every remaining readable
     * byte of the buffer.
     */
    @Override
    public void read(ChannelBuffer buffer) {
        readHeader(buffer);
        extraFlags = buffer.readShort();
        octetsToInlineQos = buffer.readUnsignedShort();
        readIds(buffer);
        writerSN = SequenceNumberHelper.readSequenceNumber(buffer);
        if (getInlineQosFlag()) {
            inLineQos = PID.readInlineQos(buffer);
        }
        if (isSerilizedPayloadPresent()) {
            serializedPayload = SerializedPayloadHelper.readPayLoad(buffer,buffer.readableBytes());
        }
    }
    
    @Override
    public String toString() {
        return super.toString() 
                + " , DataFlag: " 
                + getDataFlag()
                + " , KeyFlag: "
                + getKeyFlag()
                + " , Extra Flags: "
                + getExtraFlags()
                + ", InLineQosFlag: "
                + getInlineQosFlag()
                + " , Octets To inLineQos: "
                + getOctetsToInlineQos()
                + " , WriterSN:  " + getWriterSN() 
                + "\n";
    }

}
