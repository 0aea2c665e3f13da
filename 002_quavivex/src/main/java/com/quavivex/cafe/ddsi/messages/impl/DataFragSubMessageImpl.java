/*
 * Models a DATA_FRAG submessage: a run of fragments of one serialized sample, with the writer
 * sequence number, fragment numbering and sizes, and optional inline QoS. The header flag layout
 * depends on the configuration's PRE611_FRAGMENTATION_MODE. In that mode the key flag is bit 3
 * (value 8) and the data flag is bit 2 (value 4). Otherwise the key flag is bit 2 and shares that
 * bit with getDataFlag. The flags decide both which optional parts read parses and which parts
 * writeBody emits, so a message built in one mode and parsed in the other reads bit 2 differently.
 * Received messages come from readDataFragSubMessage, which stores the configuration in an empty
 * instance and calls read.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberHelper;
import com.quavivex.cafe.ddsi.messages.DataFragSubMessage;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;
import com.quavivex.cafe.ddsi.messages.utilities.SerializedPayloadHelper;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import org.jboss.netty.buffer.ChannelBuffer;

public class DataFragSubMessageImpl extends EntitySubMessageImpl implements
        DataFragSubMessage {

    /**
     * Stays null unless the inline QoS flag was set when read ran, or a buffer was passed to the
     * constructor or setInlineQoS.
     */
    private ChannelBuffer inLineQos = null;
    private short extraFlags;
    /**
     * Holds the value read from the wire, or the value writeBody last computed; the public
     * constructors leave it zero.
     */
    private int octetsToInlineQoS;
    private long writerSN;
    /**
     * fragmentStartingNum and sampleSize are longs because read takes them as unsigned 32-bit
     * values; writeBody narrows them back to int, which keeps the same four bytes.
     */
    private long fragmentStartingNum;
    private int fragmentsInSubMessage;
    private int fragmentSize;
    private long sampleSize;
    private ChannelBuffer serializedPayload;
    /**
     * When conf is null, getKeyFlag, read and writeBody all fall back to the layout used outside
     * PRE611 mode.
     */
    private DDSIConfiguration conf;

    /**
     * Used only by readDataFragSubMessage; every field apart from conf keeps its default until
     * read runs.
     */
    private DataFragSubMessageImpl(ReceiverContextImpl context,
            DDSIConfiguration config) {
        super(context);
        this.conf = config;
    }


    /**
     * Takes the configuration from the participant, so p must not be null.
     */
    public DataFragSubMessageImpl(ReceiverContextImpl context, int readerId,
            int writerId, ChannelBuffer inLineQos, short extraFlags,
            long writerSN, long fragmentStartingNum, int fragmentsInSubMessage,
            int fragmentSize, long sampleSize, ChannelBuffer serializedPayLoad,
            Participant p) {
        this(context, readerId, writerId, inLineQos, extraFlags, writerSN, fragmentStartingNum, fragmentsInSubMessage, fragmentSize, sampleSize, serializedPayLoad, p.getConfig());
    }
    
    public DataFragSubMessageImpl(ReceiverContextImpl context, int readerId,
            int writerId, ChannelBuffer inLineQos, short extraFlags,
            long writerSN, long fragmentStartingNum, int fragmentsInSubMessage,
            int fragmentSize, long sampleSize, ChannelBuffer serializedPayLoad,
            DDSIConfiguration conf) {
        super(context, readerId, writerId);
        this.inLineQos = inLineQos;
        this.extraFlags = extraFlags;
        this.writerSN = writerSN;
        this.fragmentStartingNum = fragmentStartingNum;
        this.fragmentsInSubMessage = fragmentsInSubMessage;
        this.fragmentSize = fragmentSize;
        this.sampleSize = sampleSize;
        this.serializedPayload = serializedPayLoad;
        this.conf = conf;
        // The inline QoS flag is set only when the buffer has at least two readable bytes; a
        // shorter buffer is kept in the field but not flagged, so writeBody skips it.
        if (null != inLineQos && inLineQos.readableBytes() >= 2) {
            setInlineQosFlag(true);
        }
        // conf is dereferenced here without a null check, so it must not be null when a payload of
        // two or more bytes is given. In PRE611 mode the data bit marks the payload; in the other
        // layout clearing the key bit is what makes read and writeBody treat the payload as
        // present.
        if (null != serializedPayLoad && serializedPayLoad.readableBytes() >= 2) {
        	if (conf.PRE611_FRAGMENTATION_MODE.value) {
        		setDataFlag(true);
        	} else {
        		setKeyFlag(false);
        	}
        }
    }

    public static DataFragSubMessageImpl readDataFragSubMessage(
    		ReceiverContextImpl context, ChannelBuffer buffer, DDSIConfiguration conf) {
        DataFragSubMessageImpl message = new DataFragSubMessageImpl(context, conf);
        message.read(buffer);
        return message;
    }
    
    /**
     * The flag follows the argument only: null clears bit 1 and any non-null buffer sets it, with
     * no two-byte threshold as in the constructor.
     */
    public void setInlineQoS(ChannelBuffer buffer) {
        this.inLineQos = buffer;
        setInlineQosFlag(buffer != null);
    }

    /**
     * @see com.quavivex.cafe.ddsi.messages.SubMessage#getSubMessageId()
     */
    @Override
    public byte getSubMessageId() {
        return MessageTypeHelper.DATA_FRAG;
    }

    /**
     * @see com.quavivex.cafe.ddsi.messages.KeyFlag#getKeyFlag()
     */
    @Override
    public boolean getKeyFlag() {
    	// Example: with flags 0x06, PRE611 mode reports false because bit 3 is clear, while the
    	// other layout reports true because bit 2 is set.
    	if (conf != null && conf.PRE611_FRAGMENTATION_MODE.value) {
    		return (headerFlags & 8) == 8;
    	} else {
    		return (headerFlags & 4) == 4;
    	}
    }
    
    /**
     * Always tests bit 2, so outside PRE611 mode it returns the same value as getKeyFlag.
     */
    public boolean getDataFlag() {
        return (headerFlags & 4) == 4;
    }

    @Override
    public boolean getInlineQosFlag() {
        return (headerFlags & 2) == 2;
    }

    /**
     * The same mode test as getKeyFlag picks the bit: 0xf7 clears bit 3 and 0xfb clears bit 2,
     * leaving all other bits as they were.
     */
    public void setKeyFlag(boolean flag) {
    	if (conf != null && conf.PRE611_FRAGMENTATION_MODE.value) {
    		headerFlags = (byte) (flag ? (headerFlags | 8) : (headerFlags & 0xf7));
    	} else {
    		headerFlags = (byte) (flag ? (headerFlags | 4) : (headerFlags & 0xfb));
    	}
    }
    
    public void setDataFlag(boolean flag) {
    	headerFlags = (byte) (flag ? (headerFlags | 4) : (headerFlags & 0xfb));
    }

    public void setInlineQosFlag(boolean flag) {
    	headerFlags = (byte) (flag ? (headerFlags | 2) : (headerFlags & 0xfd));
    	
    }
    
    /**
     * @return the extra flags
     */
    @Override
    public short getExtraFlags() {
        return extraFlags;
    }

    /**
     * @return the writerSN
     */
    @Override
    public long getWriterSN() {
        return writerSN;
    }

    /**
     * @return the fragmentStartingNum
     */
    @Override
    public long getFragmentStartingNum() {
        return this.fragmentStartingNum;
    }

    /**
     * @return the fragmentsInSubMessage
     */
    @Override
    public int getFragmentsInSubmessage() {
        return this.fragmentsInSubMessage;
    }

    /**
     * @return the fragmentSize
     */
    @Override
    public int getFragmentSize() {
        return this.fragmentSize;
    }

    /**
     * @return the sampleSize
     */
    @Override
    public long getDataSize() {
        return this.sampleSize;
    }

    /**
     * @return the serializedPayload
     */
    @Override
    public ChannelBuffer getPayload() {
        return this.serializedPayload;
    }

    /**
     * @return the inLineQos
     */
    @Override
    public ChannelBuffer getInlineQos() {
        return this.inLineQos;
    }

    /**
     * @return the octetsToInlineQos
     */
    @Override
    public int getOctetsToInlineQos() {
        return this.octetsToInlineQoS;
    }

    public void setOctetsToInlineQos(int octetsToInlineQos) {
        this.octetsToInlineQoS = octetsToInlineQos;
    }

    /**
     * Fields are consumed in the order writeBody writes them. Inline QoS is parsed only when its
     * flag is set. The payload takes every remaining readable byte, so any bytes that follow this
     * submessage in the same buffer would be absorbed into it.
     */
    @Override
    public void read(ChannelBuffer buffer) {
        readHeader(buffer);
        extraFlags = buffer.readShort();
        octetsToInlineQoS = buffer.readUnsignedShort();
        readIds(buffer);
        writerSN = SequenceNumberHelper.readSequenceNumber(buffer);
        // The unsigned reads turn 0xFFFFFFFF into 4294967295 rather than -1.
        fragmentStartingNum = buffer.readUnsignedInt();
        fragmentsInSubMessage = buffer.readUnsignedShort();
        fragmentSize = buffer.readUnsignedShort();
        sampleSize = buffer.readUnsignedInt();
        if (getInlineQosFlag()) {
            inLineQos = PID.readInlineQos(buffer);
        }
        // In PRE611 mode a payload follows when the data or key bit is set. Otherwise it follows
        // whenever bit 2 is clear, so a message with no flags at all is still parsed with a
        // payload.
        if (conf != null && conf.PRE611_FRAGMENTATION_MODE.value) {
        	if (getDataFlag() || getKeyFlag()) {
        		serializedPayload = SerializedPayloadHelper.readPayLoad(buffer, buffer.readableBytes());
        	}
        } else 
        if (!getKeyFlag()) {
            serializedPayload = SerializedPayloadHelper.readPayLoad(buffer, buffer.readableBytes());
        }
    }

    @Override
    protected void writeBody(ChannelBuffer buffer) {
        // Records where the body starts so the octetsToInlineQos field, written at bodystart + 2,
        // can be patched once its value is known.
        int bodystart=buffer.writerIndex();
        buffer.writeShort(extraFlags);
        // Placeholder that is overwritten below.
        buffer.writeShort(0);
        writeIds(buffer);
        SequenceNumberHelper.writeSequenceNumber(buffer, writerSN);
        buffer.writeInt((int) fragmentStartingNum);
        buffer.writeShort(fragmentsInSubMessage);
        buffer.writeShort(fragmentSize);
        buffer.writeInt((int) sampleSize);
        // offset counted from the end of the octetsToInlineQos field, patched in afterwards
        octetsToInlineQoS=buffer.writerIndex()-bodystart-4;
        // Example: with bodystart 20 and a writer index of 52 after sampleSize, the value is 52 -
        // 20 - 4 = 28, written at offset 22 just after the two extraFlags octets.
        buffer.setShort(bodystart+2,octetsToInlineQoS);
        if (getInlineQosFlag()) {
            // resetReaderIndex rewinds to the marked reader index (0 unless marked), so a QoS
            // buffer that has already been read from is still written from that point.
            inLineQos.resetReaderIndex();
            PID.writeInlineQos(buffer, inLineQos);
        }
        // The payload is emitted under the same flag conditions read uses to parse it in each
        // mode; only the path outside PRE611 mode also skips a null payload.
        if (conf != null && conf.PRE611_FRAGMENTATION_MODE.value) {
        	if (getDataFlag() || getKeyFlag()) {
        		serializedPayload.resetReaderIndex();
        		SerializedPayloadHelper.writePayLoad(buffer, serializedPayload);
        	}
        } else 
        if (!getKeyFlag() && serializedPayload != null) {
            serializedPayload.resetReaderIndex();
            SerializedPayloadHelper.writePayLoad(buffer, serializedPayload);
        }
    }
    
    @Override
    public String toString() {
        return super.toString() 
                + " , writerSN: " 
                + getWriterSN() 
                + " , Key Flag: "
                + getKeyFlag()
                + " , Extra Flags: "
                + getExtraFlags()
                + ", InLineQosFlag: "
                + getInlineQosFlag()
                + " , Octets To inLineQos: "
                + getOctetsToInlineQos()
                + " , fragmentStartingNum: "
                + getFragmentStartingNum()
                + " ,fragmentsInSubmessage: "
                + getFragmentsInSubmessage()
                + " , fragmentsSize: "
                + getFragmentSize() 
                + " , sampleSize: "
                + getDataSize() + "\n";
    }
}
