/*
 * Encodes and decodes the RTPS submessage with ID 22, which carries one fragment of a larger
 * sample. Instances are built from arguments for sending, or by parse, which reads them from a
 * buffer. The meaning of flag bits 4 and 8 depends on the configuration's
 * PRE611_FRAGMENTATION_MODE. In that mode bit 4 marks data and bit 8 marks a key; otherwise bit 4
 * alone marks a key. readFrom and writeTo walk the same field order, and writeTo back-patches the
 * inline-QoS offset and the length once the body is written.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.dcps.keys.DataReader;
import com.quavivex.cafe.ddsi.entities.DdsiParticipantImpl;
import com.quavivex.cafe.ddsi.messages.DataFragMessage;
import com.quavivex.cafe.ddsi.messages.parameters.InlineQosParameters;
import com.quavivex.cafe.ddsi.messages.utilities.PayloadUtils;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class DataFragSubmessage extends RtpsSubmessage implements DataFragMessage {

	/**
	 * A non-null buffer with at least two readable bytes makes the constructor set the inline-QoS
	 * bit.
	 */
	private ChannelBuffer inlineQos = null;
    private short extraFlags ;
    private int octetsToInlineQos;
    private long writerSN;
    /**
     * fragmentStartingNum and sampleSize are longs so that the unsigned 32-bit wire values fit.
     * writeTo casts them back to int, which keeps the low 32 bits, so they round-trip.
     */
    private long fragmentStartingNum;
    private int fragmentsInSubmessage;
    private int fragmentSize;
    private long sampleSize;
    private ChannelBuffer serializedPayload;
    /**
     * Selects the flag layout. When it is null, every flag check falls back to the non-PRE611
     * layout.
     */
    private DDSIConfiguration conf;

    /**
     * Used only by parse. Every field stays at its default until readFrom fills it.
     */
    private DataFragSubmessage(final RtpsHeader header, final DDSIConfiguration conf) {
        super(header);
        this.conf=conf;
    }

    public DataFragSubmessage(final RtpsHeader header, final int submessageLength, ChannelBuffer inlineQos,
           final long writerSN, final long fragmentStartingNum, final int fragmentSize, final long sampleSize, ChannelBuffer serializedPayload, DdsiParticipantImpl participant) {

        // Start index is 0, and submessageLength is provisional because writeTo recomputes it.
        super(header, 0, submessageLength);

        this.inlineQos = inlineQos;
        this.extraFlags = 0;
        this.writerSN = writerSN;
        this.fragmentStartingNum = fragmentStartingNum;
        // Messages built locally always carry one fragment; parsed messages take the count from
        // the wire.
        this.fragmentsInSubmessage = 1;
        this.fragmentSize = fragmentSize;
        this.sampleSize = sampleSize;
        this.serializedPayload = serializedPayload;
        this.conf = participant.getConfiguration();
    // Buffers shorter than two bytes count as absent, so the bit stays clear and writeTo skips
    // them.
    if (inlineQos != null && inlineQos.readableBytes() >= 2 ) {
        setInlineQosFlag(true);
    }
        if (serializedPayload!=null && serializedPayload.readableBytes() >=2 ) {
            // In PRE611 mode, bit 4 means data is present. Otherwise bit 4 means key, so clearing
            // it marks the payload as data.
            if( conf.PRE611_FRAGMENTATION_MODE.value) {

                setDataFlag();

            } else {
                clearKeyFlag();
            }
        }
    }

    /**
     * The configuration is needed before reading, because readFrom decides from the selected flag
     * layout whether a payload follows.
     */
    public static DataFragSubmessage parse(final RtpsHeader header, final ChannelBuffer buffer, final DDSIConfiguration configuration) {
        final DataFragSubmessage sub = new DataFragSubmessage(header, configuration);
        sub.readFrom(buffer);
        return sub;
    }

    private void setInlineQos(ChannelBuffer inlineQos) {
        this.inlineQos = inlineQos;
        this.setInlineQosFlag( inlineQos!=null);
    }

    @Override
    public final byte getSubmessageId() {
        return 22;

    }

    @Override
    public final boolean hasKey() {
        // Example: flags 0x06 report a key in non-PRE611 mode (bit 4 set) but not in PRE611 mode
        // (bit 8 clear).
        if(conf!=null && conf.PRE611_FRAGMENTATION_MODE.value) {
            if ((flags & 8) == 8) {
                return true;
            } else {
                return false;
            }
        } else {
            if ((flags & 4) == 4) {
                return true;
            } else {
                return false;
            }
        } }
    /**
     * Tests bit 4 regardless of mode; readFrom and writeTo consult it only in PRE611 mode.
     */
    private boolean isDataFlagSet() {
        if ((flags & 4) == 4) {
            return true;
        } else {
            return false;
        }
    }
    @Override
    public final boolean hasInlineQos() {
        if ((flags & 2) == 2) {
            return true;
        } else {
            return false;
        }
    }

    private void clearKeyFlag() {
        if(conf!=null && conf.PRE611_FRAGMENTATION_MODE.value) {
            flags &= 0xf7;
        } else {
            flags &= 0xfb;
        }
    }

    private void setDataFlag() {
        flags |= 4;
    }

    private void setInlineQosFlag(boolean requestedValue) {
        flags = (byte) (requestedValue?(flags | 2):
                (flags & 0xfe));
    }

    private void setEndiannessFlag(boolean value) {
        flags = (byte) (value?(flags | 1):(flags & 0xfe));
    }

    @Override
    public final short getExtraFlags() {
        return this.extraFlags;
    }


    @Override
    public final long getWriterSN() {
        return writerSN;
    }


    @Override
    public final long getFragmentStartingNum() {
        return fragmentStartingNum;
    }

    @Override
    public final int getFragmentsInSubmessage() {
        return fragmentsInSubmessage;
    }

    @Override
    public final int getFragmentSize() {
        return fragmentSize;
    }

    @Override
    public final long getSampleSize() {
        return sampleSize;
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
	public final int getOctetsToInlineQos() {
		return octetsToInlineQos;
	}

	private void setOctetsToInlineQos(final int val) {
        this.octetsToInlineQos = val;
    }

    @Override
    public final void readFrom(final ChannelBuffer buffer) {
        // complete the header...
        readHeader(buffer);
        // Field order must match writeTo exactly: extra flags, offset to inline QoS, entity ids,
        // writer sequence number, starting fragment, fragment count, fragment size, sample size.
        extraFlags = buffer.readShort();
        // Stored only. Inline QoS is read directly after the sample size, not by skipping to this
        // offset.
        octetsToInlineQos = buffer.readUnsignedShort();

        readEntityIds(buffer);
        writerSN = DataReader.readLongPair(buffer);
        fragmentStartingNum = buffer.readUnsignedInt();
        fragmentsInSubmessage = buffer.readUnsignedShort();
        fragmentSize = buffer.readUnsignedShort();
        sampleSize = buffer.readUnsignedInt();


        // Inline QoS must be consumed before the payload, since both are taken from the same
        // reader position.
        if (hasInlineQos()) {
            inlineQos = InlineQosParameters.readParameters(buffer);
        }
        if(conf!=null && conf.PRE611_FRAGMENTATION_MODE.value) {
            if (isDataFlagSet() || hasKey() ) {
                // The slice takes every remaining readable byte, so the buffer must end where this
                // submessage ends.
                serializedPayload = PayloadUtils.sliceBuffer(buffer, buffer.readableBytes());
            }

        } else {
            if (!hasKey()) {
                serializedPayload = PayloadUtils.sliceBuffer(buffer, buffer.readableBytes());
            }
        }


    }

    @Override
    public final void writeTo(final ChannelBuffer buffer) {

        // The endianness bit is derived from the output buffer's byte order on every write, so it
        // matches how the multi-byte fields below are encoded.
        final boolean octetOrder = (buffer.order() == ByteOrder.LITTLE_ENDIAN);
        flags = (byte) (octetOrder?(flags | 1):(flags & 0xfe));

        buffer.writeByte(this.getSubmessageId());
        buffer.writeByte(flags);
        // Placeholder for the submessage length, patched at the end once the body size is known.
        buffer.writeShort(0);

        // Offsets below are measured from the first byte after the 4-byte submessage header.
        final int msgStartsAt = buffer.writerIndex();
        buffer.writeShort(extraFlags);
        // Placeholder for octetsToInlineQos, patched after the fixed fields are written.
        buffer.writeShort(0);
        writeEntityIds(buffer);

        DataReader.writeLongPair(buffer, writerSN);
        buffer.writeInt((int)fragmentStartingNum);
        buffer.writeShort(fragmentsInSubmessage);
        buffer.writeShort(fragmentSize);
        buffer.writeInt((int)sampleSize);

        // counted from the end of the octetsToInlineQos field
        octetsToInlineQos = buffer.writerIndex() - msgStartsAt - 4;
        // Example: if msgStartsAt is 100 and the writer index reaches 132 after sampleSize, the
        // offset is 28. It is stored two bytes after msgStartsAt.
        buffer.setShort(msgStartsAt + 2, octetsToInlineQos);

        if (hasInlineQos()) {
            // Rewinding to the marked reader index lets the message be written again, since
            // writeBytes advances the source's reader index.
            inlineQos.resetReaderIndex();
            buffer.writeBytes(inlineQos);
        }
        if(conf!=null && conf.PRE611_FRAGMENTATION_MODE.value) {
            if (isDataFlagSet() || hasKey() ) {
                serializedPayload.resetReaderIndex();
                buffer.writeBytes(serializedPayload);
            }

        } else {
            // Without PRE611 mode, the payload is written only when the key bit is clear and a
            // payload exists.
            if (!hasKey() && serializedPayload != null) {
                serializedPayload.resetReaderIndex();
                buffer.writeBytes(serializedPayload);
            }
        }
        // The length covers everything after the 4-byte submessage header, including inline QoS
        // and payload.
        submessageLength = buffer.writerIndex() - msgStartsAt;
        buffer.setShort(msgStartsAt - 2, submessageLength);
    }


    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append(" , writerSN: " + writerSN);
        builder.append(" , Key Flag: " + hasKey());
        builder.append(" , Extra Flags: " + extraFlags);
        builder.append(", InLineQosFlag: " + hasInlineQos());
        builder.append(" , Octets To inLineQos: " + octetsToInlineQos);
        builder.append(" , fragmentStartingNum: " + fragmentStartingNum);
        builder.append(" ,fragmentsInSubmessage: " + fragmentsInSubmessage);
        builder.append(" , fragmentsSize: " + fragmentSize);
        builder.append(" , sampleSize: " + sampleSize);
        builder.append("\n");
        return builder.toString();
    }


}
