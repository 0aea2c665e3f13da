/*
 * Holds one fragment of a serialized sample (submessage id 22) exchanged between writer and reader
 * endpoints. The public constructor builds an instance for sending, and read() builds one from a
 * received buffer. Bits in the inherited flags byte decide whether inline QoS and payload are read
 * or written. Their meaning depends on PRE611_FRAGMENTATION_MODE in the held configuration, so
 * conf is set in both constructors before any flag is tested. writeTo emits the header with a zero
 * length, then the fixed fields, then inline QoS and payload, and finally patches
 * octetsToInlineQos and octetsToNextHeader in place.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.dcps.keys.BasicKeyWriter;
import com.quavivex.cafe.ddsi.entities.LocalParticipant;
import com.quavivex.cafe.ddsi.messages.DataFrag;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterList;
import com.quavivex.cafe.ddsi.messages.utilities.PayloadUtils;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Used to send the data of a DDS sample between Writer/Reader endpoints, the _Frag version
 * is used to return a subsection of a DDS sample.
 * 
 */
public final class DataFragSubmessage extends ReaderWriterSubmessage implements DataFrag
{
    /*------------------------------------------------------------------------*/ 
    /*                             Local Fields                               */
    /*------------------------------------------------------------------------*/
    private ChannelBuffer inlineQos = null;
    /**
     * Sequence number of the sample being fragmented, carried as an 8-byte field through
     * BasicKeyWriter.
     */
    private long writerSN;
    /**
     * Read as an unsigned 32-bit value into a long; writeTo casts it back to int, keeping only the
     * low 32 bits.
     */
    private long fragmentStartingNum;
    /**
     * Unsigned 16-bit on the wire; the sending constructor always sets it to 1.
     */
    private int fragmentsInSubmessage;
    private int fragmentsSize;
    /**
     * Read as unsigned 32-bit, so 0xFFFFFFFF becomes 4294967295 rather than -1; written back as
     * the low 32 bits.
     */
    private long sampleSize;
    private ChannelBuffer serializedPayload;
    
    /**
     * Holds the sender's value after readFrom; writeTo recomputes it each time and stores the
     * result here.
     */
    private int octetsToInlineQos;

    /**
     * The 16 bits that follow the submessage header, copied verbatim in both directions; the
     * sending constructor sets 0.
     */
    private short extraFlags;
    /**
     * A null value makes every flag test fall back to the non-PRE611 bit layout.
     */
    private DDSIConfiguration conf;

    /*------------------------------------------------------------------------*/
    /*                              Instantiation                             */
    /*------------------------------------------------------------------------*/

    private DataFragSubmessage(final RtpsHeader h, final DDSIConfiguration conf) {
        // Leaves every field at its default so that readFrom can fill them in; used only by
        // read().
        super(h);
        this.conf = conf;
    }

    /**
     * Reader id is fixed at 0. Participant must be non-null because its configuration is read
     * here. Inline QoS is flagged only when it has at least 2 readable bytes, so a 0- or 1-byte
     * buffer is stored but not written.
     */
    public DataFragSubmessage(final RtpsHeader h,
                              final int writerId,
                              final ChannelBuffer inlineQos,
                              final long writerSN,
                              final long fragmentStartingNum,
                              final int fragmentsSize,
                              final long sampleSize,
                              final ChannelBuffer serializedPayload,
                              final LocalParticipant participant) {
        super(h, 0, writerId);

        this.inlineQos = inlineQos;
        this.extraFlags = 0;
        this.writerSN = writerSN;
        this.fragmentStartingNum = fragmentStartingNum;
        this.fragmentsInSubmessage = 1;
        this.fragmentsSize = fragmentsSize;
        this.sampleSize = sampleSize;
        this.serializedPayload = serializedPayload;
        this.conf = participant.getConfiguration();

        if (inlineQos != null) {
            if (inlineQos.readableBytes() >= 2) {
                // Sets bit value 2, which readFrom and writeTo test through isKeyFlag to decide
                // whether inline QoS follows the fixed fields.
                setInlineQosFlag(true);
            }
        }

        if (serializedPayload != null) {
            if (serializedPayload.readableBytes() >= 2) {
                // In PRE611 mode, setting bit 4 makes writeTo emit the payload. Otherwise
                // clearKeyFlag clears bit 4, and writeTo emits the payload only while that bit is
                // clear.
                if (this.conf.PRE611_FRAGMENTATION_MODE.value) {
                    flags = (byte)(flags | 4);
                } else {
                    clearKeyFlag();
                }
            }
        }
    }

    public static DataFragSubmessage read(final RtpsHeader header, final ChannelBuffer buffer, DDSIConfiguration conf) {
        // conf is passed to the constructor before readFrom runs, so flag tests during parsing use
        // the right mode.
        DataFragSubmessage entity = new DataFragSubmessage(header,conf);
        entity.readFrom(buffer);
        return entity;
    }

    private void setInlineQos(final ChannelBuffer inlineQos) {
        // Unlike the constructor, this ties the inline QoS bit to non-null alone, with no 2-byte
        // minimum.
        this.inlineQos = inlineQos;
        setInlineQosFlag(inlineQos != null);
    }

    /*------------------------------------------------------------------------*/
    /*                              Inherited                                 */
    /*------------------------------------------------------------------------*/

    @Override
    public final byte getSubmessageId() { return 22; }

    /*------------------------------------------------------------------------*/ 
    /*                             Packet Flags                               */
    /*------------------------------------------------------------------------*/
    
    @Override
    public final boolean isDataFlag() {
        // PRE611 mode tests bit 8 and any other mode tests bit 4; with flags 0x0C, both modes
        // return true.
        if (conf != null && conf.PRE611_FRAGMENTATION_MODE.value) {
            if ((flags & 8) == 8)
                return true;
            else return false;
        } else {
            if ((flags & 4) == 4)
                return true;
            else return false;
        }
    }
    
    // only used in PRE611 fragmentation mode
    private boolean isDataFlag2() {
        // Tests bit 4 in every mode. This lets PRE611 parsing and writing also accept the bit that
        // the constructor sets.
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

    private void clearKeyFlag() {
        // Clears the same bit that isDataFlag reads in the current mode: 0xf7 removes bit 8 and
        // 0xfb removes bit 4.
        if (conf != null && conf.PRE611_FRAGMENTATION_MODE.value) {
            flags = (byte)(flags & 0xf7);
        } else {
            flags = (byte) (flags & 0xfb);
        }
    }

    private void setKeyFlag() {
        flags = (byte)(flags | 4);
    }

    private void setInlineQosFlag(final boolean hasInlineQos) {
        flags = (byte) (hasInlineQos ? flags |  2
                : flags & 0xfe);
    }

    /**
     * writeTo passes true for a little-endian buffer, so bit 1 is set for little-endian output and
     * cleared for big-endian output.
     */
    private void setEndianFlag(final boolean isBigEndian) {
        flags = (byte) (isBigEndian ? flags |  1
                : flags & 0xfe);
    }

    @Override
    public final short getExtraFlags() {
        return extraFlags;
    }

    /*------------------------------------------------------------------------*/
    /*                             Properties                                 */
    /*------------------------------------------------------------------------*/

    @Override
    public final long getWriterSn() { return writerSN; }
    
    @Override
    public final long getSequenceNumber() { return fragmentStartingNum; }
    
    @Override
    public final int getFragmentStartingNum() { return fragmentsInSubmessage; } 
    
    @Override
    public final int getFragmentsInSubmessage() { return fragmentsSize; }
    
    @Override
    public final long getSampleSize() { return sampleSize; }
    
    @Override
    public final ChannelBuffer getSerializedPayload() { return serializedPayload; }
    
    @Override
    public final ChannelBuffer getInlineQos() { return inlineQos; }

    @Override
    public final int getFragmentSize() {
        return fragmentsSize;
    }

    private void setOctetsToInlineQos(final int value) {
        octetsToInlineQos = value;
    }

    /*------------------------------------------------------------------------*/
    /*                               I/O Methods                              */
    /*------------------------------------------------------------------------*/

    @Override
    public final void readFrom(final ChannelBuffer socket) {
        // The header read sets flags, and every later flag test in this method depends on it.
        this.readSubmessageHeader(socket);

        this.extraFlags = socket.readShort();
        // Only stored; parsing then continues at the fixed field layout instead of skipping ahead
        // by this count.
        this.octetsToInlineQos = socket.readUnsignedShort();

        this.readIds(socket);

        this.writerSN = BasicKeyWriter.readLongLong(socket);
        this.fragmentStartingNum = socket.readUnsignedInt();
        this.fragmentsInSubmessage = socket.readUnsignedShort();
        this.fragmentsSize = socket.readUnsignedShort();
        this.sampleSize = socket.readUnsignedInt();

        // A set bit value 2 means an inline QoS parameter list sits between the fixed fields and
        // the payload.
        if (this.isKeyFlag()) {
            this.inlineQos= ParameterList.readFrom(socket);
        }

        // Either branch takes every remaining readable byte as payload, so the buffer must end
        // where this submessage ends.
        if (conf != null && conf.PRE611_FRAGMENTATION_MODE.value) {
            if (isDataFlag2() || isDataFlag())
                this.serializedPayload = PayloadUtils.readSlice(socket, socket.readableBytes());
        } else {
            if (!isDataFlag()) {
                this.serializedPayload = PayloadUtils.readSlice(socket, socket.readableBytes());
            }
        }
    }

    @Override
    public final void writeTo(final ChannelBuffer socket)
    {
        // This must run before the flags byte is written so that the emitted flags match the
        // buffer's byte order.
        this.setEndianFlag(socket.order() == ByteOrder.LITTLE_ENDIAN);

        socket.writeByte(22);
        socket.writeByte(flags);
        // Zero placeholder for octetsToNextHeader, overwritten at the end once the body size is
        // known.
        socket.writeShort(0);

        // Marks the first byte after the 4-byte header; both length fields are measured from here.
        int startIndex = socket.writerIndex();

        socket.writeShort(this.extraFlags);
        // Written as zero first, then patched below once the fixed fields have been emitted.
        this.octetsToInlineQos = 0;
        socket.writeShort(this.octetsToInlineQos);
        this.writeIds(socket);

        BasicKeyWriter.writeLongLong(socket,this.writerSN);
        socket.writeInt((int) this.fragmentStartingNum);
        socket.writeShort(this.fragmentsInSubmessage);
        socket.writeShort(this.fragmentsSize);
        socket.writeInt((int) this.sampleSize);

        // octetsToInlineQos: bytes after that field up to the inline QoS
        this.octetsToInlineQos = socket.writerIndex() - startIndex - 4;
        // extraFlags takes the first 2 bytes after startIndex, so the octetsToInlineQos field lies
        // at startIndex+2.
        socket.setShort(startIndex+2, octetsToInlineQos);

        if (this.isKeyFlag()) {
            // Rewinding lets the full parameter list be written again even if it was read or
            // written before.
            this.inlineQos.resetReaderIndex();
            socket.writeBytes(this.inlineQos);
        }

        // These conditions mirror readFrom so that a peer in the same mode parses the payload
        // back.
        if (conf != null && conf.PRE611_FRAGMENTATION_MODE.value) {
            if (isDataFlag2() || isDataFlag()) {
                serializedPayload.resetReaderIndex();
                socket.writeBytes(this.serializedPayload);
            }
        } else {
            if (!isDataFlag() && serializedPayload != null) {
                serializedPayload.resetReaderIndex();
                socket.writeBytes(this.serializedPayload);
            }
        }
        
        // Counts every byte after the 4-byte header; setShort at startIndex-2 overwrites the zero
        // placeholder.
        octetsToNextHeader = socket.writerIndex()-startIndex;
        socket.setShort(startIndex-2,octetsToNextHeader);
    }

    @Override
    public final String toString() {
        return super.toString() + " , writerSN: " + writerSN + " , Key Flag: " + isDataFlag()
                + " , Extra Flags: " + extraFlags + ", InLineQosFlag: " + isKeyFlag()
                + " , Octets To inLineQos: " + octetsToInlineQos + " , fragmentStartingNum: "
                + fragmentStartingNum + " ,fragmentsInSubmessage: " + fragmentsInSubmessage
                + " , fragmentsSize: " + fragmentsSize + " , sampleSize: " + sampleSize + "\n";
    }
}
