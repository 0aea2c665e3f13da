/*
 * Writes each submessage type into a Netty buffer and reads it back through
 * SubMessageImpl.readSubMessage, which must return the matching subclass. Every test also checks
 * that reading consumed exactly the bytes writing produced, leaving nothing readable. Buffers are
 * made in both byte orders because the endianness flag in the header follows the buffer order.
 * INFO_TS is written by hand to show that it yields no submessage and only changes the receiver
 * context.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.jupiter.api.Test;

class SubMessageImplTest {

    private static final int READER = EntityId_t.ENTITYID_SEDP_BUILTIN_PUBLICATIONS_READER;
    private static final int WRITER = EntityId_t.ENTITYID_SEDP_BUILTIN_PUBLICATIONS_WRITER;

    /**
     * Dynamic buffers grow past the initial 256 bytes, so a longer submessage still fits.
     */
    private static ChannelBuffer newBuffer(ByteOrder order) {
        return ChannelBuffers.dynamicBuffer(order, 256);
    }

    @Test
    void heartbeatWrittenThenReadGivesSameFields() {
        // After the two entity ids come first and last sequence number and count, as the getters
        // below confirm; liveliness stays off so only the final flag is expected set.
        HeartbeatSubMessageImpl hb = new HeartbeatSubMessageImpl(new ReceiverContextImpl(), READER, WRITER, 1, 5, 3);
        hb.setFinalFlag(true);
        ChannelBuffer buf = newBuffer(ByteOrder.BIG_ENDIAN);
        hb.write(buf);

        SubMessageImpl read = SubMessageImpl.readSubMessage(new ReceiverContextImpl(), buf, null);

        assertTrue(read instanceof HeartbeatSubMessageImpl);
        HeartbeatSubMessageImpl r = (HeartbeatSubMessageImpl) read;
        assertEquals(READER, r.getReaderId());
        assertEquals(WRITER, r.getWriterId());
        assertEquals(1, r.getFirstSN());
        assertEquals(5, r.getLastSN());
        assertEquals(3, r.getCount());
        assertTrue(r.getFinalFlag());
        assertFalse(r.getLivelinessFlag());
        // Nothing left readable means the submessage length in the header and the bytes the reader
        // consumed agree.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void ackNackWrittenThenReadGivesSameSequenceNumberSet() {
        // base 10, 8 bits: 10 and 12 are missing (bits 31 and 29 of the first map)
        SequenceNumberSet missing = new SequenceNumberSet(10, 8, new int[] {0xA0000000});
        // getSet lists base plus the offset of each set bit, counted from the most significant
        // bit: 0xA0000000 has offsets 0 and 2, giving 10 and 12.
        AckNackSubMessageImpl an = new AckNackSubMessageImpl(new ReceiverContextImpl(), READER, WRITER, missing, 7);
        ChannelBuffer buf = newBuffer(ByteOrder.LITTLE_ENDIAN);
        an.write(buf);

        SubMessageImpl read = SubMessageImpl.readSubMessage(new ReceiverContextImpl(), buf, null);

        assertTrue(read instanceof AckNackSubMessageImpl);
        AckNackSubMessageImpl r = (AckNackSubMessageImpl) read;
        assertTrue(r.getEndianFlag(), "little-endian flag follows the buffer order");
        assertEquals(READER, r.getReaderId());
        assertEquals(WRITER, r.getWriterId());
        assertEquals(10, r.getReaderSNState().getBase());
        assertArrayEquals(new long[] {10, 12}, r.getReaderSNState().getSet());
        assertEquals(7, r.getCount());
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void gapWrittenLittleEndianThenReadGivesSameGapStart() {
        SequenceNumberSet gapList = new SequenceNumberSet(10, 8, new int[] {0xA0000000});
        // Gap start 5 lies below the list base 10, so the start and the separate set must each
        // survive the little-endian round trip.
        GapSubMessageImpl gap = new GapSubMessageImpl(new ReceiverContextImpl(), READER, WRITER, 5, gapList);
        ChannelBuffer buf = newBuffer(ByteOrder.LITTLE_ENDIAN);
        gap.write(buf);

        SubMessageImpl read = SubMessageImpl.readSubMessage(new ReceiverContextImpl(), buf, null);

        assertTrue(read instanceof GapSubMessageImpl);
        GapSubMessageImpl r = (GapSubMessageImpl) read;
        assertEquals(5, r.getGapStart());
        assertEquals(10, r.getGapList().getBase());
        assertArrayEquals(new long[] {10, 12}, r.getGapList().getSet());
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void dataWrittenThenReadGivesSamePayloadAndInlineQos() {
        // A little-endian inline QoS list: a 4-byte header and a 4-byte value for status info,
        // then the 4-byte sentinel, filling the 12-byte buffer exactly.
        ChannelBuffer inlineQos = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, 12);
        inlineQos.writeShort(PID.PID_STATUS_INFO);
        inlineQos.writeShort(4);
        inlineQos.writeInt(0);
        inlineQos.writeShort(PID.PID_SENTINEL);
        inlineQos.writeShort(0);
        ChannelBuffer payload = ChannelBuffers.wrappedBuffer(new byte[] {0, 1, 0, 0, 42, 0, 0, 0});
        DataSubMessageImpl data = new DataSubMessageImpl(new ReceiverContextImpl(), READER, WRITER, inlineQos,
                (short) 0, 9L, payload, true);
        ChannelBuffer buf = newBuffer(ByteOrder.LITTLE_ENDIAN);
        data.write(buf);

        SubMessageImpl read = SubMessageImpl.readSubMessage(new ReceiverContextImpl(), buf, null);

        assertTrue(read instanceof DataSubMessageImpl);
        DataSubMessageImpl r = (DataSubMessageImpl) read;
        assertEquals(9L, r.getWriterSN());
        assertTrue(r.getDataFlag());
        assertFalse(r.getKeyFlag());
        assertTrue(r.getInlineQosFlag());
        assertEquals(ChannelBuffers.wrappedBuffer(new byte[] {0, 1, 0, 0, 42, 0, 0, 0}), r.getPayload());
        // Netty buffers compare only their readable bytes, so the reader index goes back to 0 to
        // compare all 12 bytes, whatever writing consumed.
        inlineQos.resetReaderIndex();
        assertEquals(inlineQos, r.getInlineQos());
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void infoTimestampOnlyUpdatesTheContext() {
        ChannelBuffer buf = newBuffer(ByteOrder.BIG_ENDIAN);
        buf.writeByte(MessageTypeHelper.INFO_TS);
        // Flags 0 leaves the endianness flag clear, meaning big-endian as this buffer is; 8 is the
        // length of the two ints that follow.
        buf.writeByte(0);
        buf.writeShort(8);
        buf.writeInt(100); // seconds
        buf.writeInt(0);   // fraction
        ReceiverContextImpl ctx = new ReceiverContextImpl();

        SubMessageImpl read = SubMessageImpl.readSubMessage(ctx, buf, null);

        // The effect of INFO_TS is only the 100-second timestamp left in the context passed in.
        assertNull(read);
        assertEquals(100L, ctx.timestamp.getTime(java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, buf.readableBytes());
    }
}
