package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.entities.struct.ContentFilterProperty;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragMessage;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterIds;
import com.quavivex.cafe.ddsi.messages.utilities.BufferUtils;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * The DATA_FRAG submessage (0x16).
 * <p>
 * The handling of the key flag depends on the PRE611_FRAGMENTATION_MODE
 * setting of the DDSIConfiguration: when it is set, hasKey() checks bit 0x08,
 * otherwise bit 0x04.
 */
public final class DataFragSubmessage extends ReaderWriterSubmessage implements HeartbeatFragMessage {

    private ChannelBuffer inlineQos;

    /**
     * Extra flags of this submessage.
     */
    private short extraFlags;
    // specifies where the inline Qos starts from this position
    private int octetsToInlineQos;

    /**
     * Sequence Number for this sample.
     */
    private long writerSn;
    /**
     * First fragment number carried by this submessage.
     */
    private long fragmentStartingNum;

    /**
     * Number of fragments in this submessage.
     */
    private int fragmentsInSubmessage;
    /**
     * Size of the fragment.
     */
    private int fragmentSize;

    /**
     * Size of the whole sample.
     */
    private long sampleSize;
    // the serialized payload can contain the KeyHash for this sample, or the data..
    private ChannelBuffer serializedPayload;
    /**
     * Configuration
     */
    private DDSIConfiguration conf;

    /**
     * Used only by readFrom. Every field except the configuration keeps its default until read
     * fills it.
     */
    private DataFragSubmessage(MessageHeader header, DDSIConfiguration configuration) {
        super(header);
        this.conf = configuration;
    }

    /**
     * Constructs the DataFrag message.
     *
     * @param header             the message header
     * @param writerId           the writerId
     * @param inlineQos          the inline QoS of this submessage
     * @param writerSn           sequence number for this sample
     * @param fragmentStartingNum starting number for this fragmented sample
     * @param fragmentSize       size of the fragments
     * @param sampleSize         the size of this sample
     * @param serializedPayload  the serialized payload of this sample
     * @param participant        the participant whose configuration is used
     */
    public DataFragSubmessage(MessageHeader header, int writerId, ChannelBuffer inlineQos, long writerSn,
                              long fragmentStartingNum, int fragmentSize, long sampleSize,
                              ChannelBuffer serializedPayload, Participant participant) {

        // The participant's configuration decides which bit hasKey, clearKeyFlag, read and
        // writeBody treat as the key flag.
        this(header, writerId, inlineQos, writerSn, fragmentStartingNum, fragmentSize, sampleSize,
             serializedPayload, participant.configuration);
    }


    private DataFragSubmessage(MessageHeader header, int writerId, ChannelBuffer inlineQos, long writerSn,
                               long fragmentStartingNum, int fragmentSize, long sampleSize,
                               ChannelBuffer serializedPayload, DDSIConfiguration configuration) {

        // The reader id is always 0 for submessages built here; only the writer id is given.
        super(header, 0, writerId);

        this.inlineQos = inlineQos;
        this.extraFlags = 0;
        this.writerSn = writerSn;
        this.fragmentStartingNum = fragmentStartingNum;
        // A submessage built here always carries exactly one fragment.
        this.fragmentsInSubmessage = 1;
        this.fragmentSize = fragmentSize;
        this.sampleSize = sampleSize;
        this.serializedPayload = serializedPayload;
        this.conf = configuration;

        // A null inline QoS, or one with fewer than 2 readable bytes, leaves the inline QoS bit as
        // it is.
        if (inlineQos != null && inlineQos.readableBytes() >= 2)
            setInlineQosFlag(true);

        // Both branches set the flags so that writeBody writes the payload. In PRE611 mode the
        // payload is written when bit 0x04 or 0x08 is set, and otherwise when bit 0x04 is clear. A
        // payload that is null or has fewer than 2 readable bytes leaves the flags untouched.
        if (serializedPayload != null && serializedPayload.readableBytes() >= 2) {
            if (this.conf.PRE611_FRAGMENTATION_MODE.value) {
                this.flags |= 0x04;
            } else {
                clearKeyFlag();
            }

        }
    }

    /**
     * Parse a DataFrag message from a ChannelBuffer.
     *
     * @param header messageHeader
     * @param buffer channelBuffer containing the data
     * @param DDSIConfiguration configuration of the current participant, used to know whether PRE611_FRAGMENTATION_MODE is set
     * @return a DataFrag message
     */
    public static DataFragSubmessage readFrom(MessageHeader header, ChannelBuffer buffer, DDSIConfiguration DDSIConfiguration) {
        // The configuration must be set before read runs, because read picks the payload rule from
        // it.
        DataFragSubmessage dataFrag = new DataFragSubmessage(header, DDSIConfiguration);
        dataFrag.read(buffer);
        return dataFrag;
    }

    private void setInlineQos(ChannelBuffer inlineQos) {
        this.inlineQos = inlineQos;
        setInlineQosFlag(inlineQos != null);
    }

    /**
     * @return the submessage kind of DATA_FRAG (0x16).
     */
    @Override
    public final byte getFlags() {
        // Returns the submessage id, not the bits held in flags.
        return 0x16;
    }

    /**
     * @return true if the key flag is set. With PRE611_FRAGMENTATION_MODE set
     * bit 0x08 is checked, otherwise bit 0x04.
     */
    @Override
    public final boolean hasKey() {
        // A null configuration falls back to the bit 0x04 rule.
        if (conf != null && this.conf.PRE611_FRAGMENTATION_MODE.value)
            return (((flags & 0x08) & 0xff) == 0x08);
        else
            return (((flags & 0x04) & 0xff) == 0x04);
    }

    /**
     * Unlike `hasKey()`, always checks bit 0x04.
     *
     * @return True if key bit is set, despite of the applied mode.
     */
    private boolean hasLegacyKeyFlag() {
        return (((flags & 0x04) & 0xff) == 0x04);
    }

    @Override
    public final boolean isFinalFlag() {
        // Tests bit 0x02, which setInlineQosFlag sets when inline QoS is present. read and
        // writeBody use it to decide whether an inline QoS parameter list follows the fixed
        // fields.
        return (((flags & 0x02) & 0xff) == 0x02);
    }

    /**
     * Cleanup the key flag field
     */
    private void clearKeyFlag() {
        // 0xF7 clears bit 0x08 and 0xFB clears bit 0x04; all other bits are kept. A null
        // configuration clears bit 0x04.
        if (conf != null && this.conf.PRE611_FRAGMENTATION_MODE.value)
            this.flags &= 0xF7;
        else
            this.flags &= 0xFB;
    }

    /**
     * Sets the key flag field<br/>
     */
    private void setKeyFlag() {
        this.flags |= 0x04;
    }

    private void setInlineQosFlag(boolean inlineQosPresent) {
        this.flags = (byte) (inlineQosPresent ? this.flags | 0x02 : this.flags & 0xFE);
    }

    /**
     * @return the extra flags
     */
    @Override
    public final short getCountValue() {
        return extraFlags;
    }

    @Override
    public final long getFirstSequenceNumber() {
        return writerSn;
    }

    @Override
    public final long getLastSequenceNumber() {
        return fragmentStartingNum;
    }

    @Override
    public final int getFragmentNumber() {
        return fragmentsInSubmessage;
    }

    @Override
    public final int getLastFragmentNumber() {
        return fragmentSize;
    }

    @Override
    public final long getWriterSequenceNumber() {
        return sampleSize;
    }

    @Override
    public final ChannelBuffer getInlineQos() {
        return serializedPayload;
    }

    @Override
    public final ChannelBuffer getSerializedPayload() {
        return inlineQos;
    }

    @Override
    public final int getFragmentsInSubmessage() {
        return octetsToInlineQos;
    }

    private void setOctetsToInlineQos(int octets) {
        this.octetsToInlineQos = octets;
    }


    /**
     * Internal message parsing code that reads the message payload
     *
     * @param buffer the buffer to read from
     */
    @Override
    public final void read(ChannelBuffer buffer) {
        // Works on a copy of the readable bytes. The slices kept in inlineQos and
        // serializedPayload do not depend on the caller's buffer, and the caller's reader index
        // does not move.
        buffer = buffer.copy();
        readSubMessageHeader(buffer);
        // Field order must match writeBody: extra flags, octetsToInlineQos, reader and writer ids,
        // sequence number, fragment start, fragment count, fragment size, sample size.
        this.extraFlags = buffer.readShort();
        // Stored as read and not used to skip ahead, so the inline QoS is taken right after the
        // sample size.
        this.octetsToInlineQos = buffer.readUnsignedShort();

        readReaderWriterIds(buffer);

        writerSn = ContentFilterProperty.readSequenceNumber(buffer);
        // Read as unsigned 32-bit into a long, so values up to 4294967295 stay positive.
        fragmentStartingNum = buffer.readUnsignedInt();
        fragmentsInSubmessage = buffer.readUnsignedShort();
        fragmentSize = buffer.readUnsignedShort();
        sampleSize = buffer.readUnsignedInt();
        // read the inline Qos first
        if (isFinalFlag()) {
            inlineQos = ParameterIds.readParameterList(buffer);
        }

        if (conf != null && this.conf.PRE611_FRAGMENTATION_MODE.value) {
            // in PRE611 mode the payload is read when either key bit is set
            if (this.hasLegacyKeyFlag() || this.hasKey())
            {
                // Everything left in the copy becomes the payload, so the buffer passed in should
                // end where this submessage ends.
                serializedPayload = BufferUtils.readSlice(buffer, buffer.readableBytes());
            }
        } else {
            // otherwise the payload is read only when the key flag is clear
            if (!this.hasKey())
            {
                serializedPayload = BufferUtils.readSlice(buffer, buffer.readableBytes());
            }
        }
    }

    /**
     * Inner code to write the message basing on the payload.
     *
     * @param buf the buffer where the message should be written
     */
    @Override
    protected final void writeBody(final ChannelBuffer buf) {
        // store now the initial writerIndex
        int initialWriterOffset = buf.writerIndex();
        buf.writeShort(extraFlags);

        // placeholder for octetsToInlineQos, filled in below
        buf.writeShort(0);
        writeReaderWriterIds(buf);

        ContentFilterProperty.writeSequenceNumber(buf, writerSn);
        // The casts keep the low 32 bits. readUnsignedInt gives back the same number for 0 to
        // 4294967295.
        buf.writeInt((int) fragmentStartingNum);
        buf.writeShort(fragmentsInSubmessage);
        buf.writeShort(fragmentSize);
        buf.writeInt((int) sampleSize);

        // set the octetsToInlineQos
        octetsToInlineQos = buf.writerIndex() - initialWriterOffset - 4;
        // Fills the placeholder two bytes after the start. The count leaves out the extra flags
        // and this field itself (the 4 subtracted). With an 8-byte sequence number it is
        // 4+4+8+4+2+2+4 = 28.
        buf.setShort(initialWriterOffset + 2, octetsToInlineQos);

        // put (on the fly) also the inline binary Quality of Service (if present)
        if (isFinalFlag()) {
            // Rewinds to the marked reader index (0 unless marked), so the whole list is written
            // even if it was read before. inlineQos must be non-null whenever bit 0x02 is set.
            inlineQos.resetReaderIndex();
            buf.writeBytes(inlineQos);
        }

        // Uses the same mode test as read, so a submessage written and read back under one
        // configuration carries its payload the same way.
        if (conf != null && this.conf.PRE611_FRAGMENTATION_MODE.value) {
            // in PRE611 mode the payload is written when either key bit is set
            if (this.hasLegacyKeyFlag() || this.hasKey())
            {
                serializedPayload.resetReaderIndex();
                buf.writeBytes(serializedPayload);
            }
        } else {
            // otherwise the payload is written only when the key flag is clear
            if (!this.hasKey() && serializedPayload != null)
            {
                serializedPayload.resetReaderIndex();
                buf.writeBytes(serializedPayload);
            }
        }
    }

    @Override
    public final String toString() {
        return super.toString()
                + " , writerSN: " + writerSn
                + " , Key Flag: " + hasKey()
                + " , Extra Flags: " + extraFlags
                + ", InLineQosFlag: " + isFinalFlag()
                + " , Octets To inLineQos: " + octetsToInlineQos
                + " , fragmentStartingNum: " + fragmentStartingNum
                + " ,fragmentsInSubmessage: " + fragmentsInSubmessage
                + " , fragmentsSize: " + fragmentSize
                + " , sampleSize: " + sampleSize
                + "\n";
    }

}
