/*
 * Feeds DATA_FRAG submessages into a DataFragHandler and checks how it tracks fragments: the
 * fragment total, whether the sample is ready, the set of missing fragments, and the reassembled
 * DATA submessage. Two helpers cut the shared 10-byte SAMPLE into 4-byte fragments and wrap each
 * byte range in a DATA_FRAG for writer sequence number 42. Each test then only chooses which
 * fragments arrive and in what order, including out of order, several fragments in one submessage,
 * and a fragment repeated.
 */
package com.quavivex.cafe.ddsi.protocol.handlers.datafragments;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberSet;
import com.quavivex.cafe.ddsi.messages.DataSubMessage;
import com.quavivex.cafe.ddsi.messages.impl.DataFragSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.jupiter.api.Test;

class DataFragHandlerTest {

    private static final int READER = EntityId_t.ENTITYID_SEDP_BUILTIN_PUBLICATIONS_READER;
    private static final int WRITER = EntityId_t.ENTITYID_SEDP_BUILTIN_PUBLICATIONS_WRITER;
    /**
     * With a 10-byte sample, 4-byte fragments give ceil(10 / 4) = 3 fragments.
     */
    private static final int FRAGMENT_SIZE = 4;

    /** Payload of 10 bytes: fragments 1 and 2 carry 4 bytes, fragment 3 carries the last 2. */
    private static final byte[] SAMPLE = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    /**
     * Shorthand for a DATA_FRAG that carries exactly one fragment.
     */
    private static DataFragSubMessageImpl fragment(DDSIConfiguration conf, int fragmentNumber) {
        return fragments(conf, fragmentNumber, 1);
    }

    /** One DATA_FRAG carrying count fragments of SAMPLE, from fragmentNumber on. */
    private static DataFragSubMessageImpl fragments(DDSIConfiguration conf, int fragmentNumber, int count) {
        // Fragment numbers start at 1, so fragment n starts at byte (n - 1) * 4: fragment 3 starts
        // at byte 8.
        int from = (fragmentNumber - 1) * FRAGMENT_SIZE;
        // Clamped to the end of the sample, so the last fragment is short: fragments(conf, 3, 1)
        // covers bytes 8 to 10 (two bytes) and fragments(conf, 1, 2) covers bytes 0 to 8.
        int to = Math.min(from + count * FRAGMENT_SIZE, SAMPLE.length);
        ChannelBuffer payload = ChannelBuffers.wrappedBuffer(Arrays.copyOfRange(SAMPLE, from, to));
        // Each DATA_FRAG states how many fragments it carries, the 4-byte fragment size and the
        // 10-byte total size; the handler later reports 3 fragments once fragment 1 is in.
        return new DataFragSubMessageImpl(new ReceiverContextImpl(), READER, WRITER, null, (short) 0,
                42L, fragmentNumber, count, FRAGMENT_SIZE, SAMPLE.length, payload, conf);
    }

    /**
     * Copies the readable bytes with an absolute get, so the payload's reader index does not move
     * and the payload stays readable afterwards.
     */
    private static byte[] payloadBytes(DataSubMessage data) {
        ChannelBuffer payload = data.getPayload();
        byte[] bytes = new byte[payload.readableBytes()];
        payload.getBytes(payload.readerIndex(), bytes);
        return bytes;
    }

    @Test
    void fragmentsArrivingOutOfOrderAreReassembledInOrder() {
        DDSIConfiguration conf = new DDSIConfiguration();
        DataFragHandler handler = new DataFragHandler();

        handler.addFragment(fragment(conf, 3));
        // -1 stands for an unknown total; fragment 3 on its own does not set it.
        assertEquals(-1, handler.getFragmentsNumber(), "total unknown until fragment 1 arrives");
        assertFalse(handler.isDataReady());

        handler.addFragment(fragment(conf, 1));
        assertEquals(3, handler.getFragmentsNumber());
        assertFalse(handler.isDataReady());
        // getData gives null as long as a fragment is still missing.
        assertNull(handler.getData());

        handler.addFragment(fragment(conf, 2));
        // Fragment 2 is the last one missing, so the handler turns ready on this call.
        assertTrue(handler.isDataReady());

        DataSubMessage data = handler.getData();
        assertNotNull(data);
        assertEquals(42L, data.getWriterSN());
        assertTrue(data.getDataFlag());
        // The bytes come out in SAMPLE order, although the fragments arrived as 3, 1, 2.
        assertArrayEquals(SAMPLE, payloadBytes(data));
    }

    @Test
    void aGapIsReportedAsMissingFragment() {
        DDSIConfiguration conf = new DDSIConfiguration();
        DataFragHandler handler = new DataFragHandler();
        handler.addFragment(fragment(conf, 3));
        handler.addFragment(fragment(conf, 1));

        FragmentNumberSet missing = handler.getMissingFragments();
        // Fragments 1 and 3 are held, so the set starts at 2 and holds only 2.
        assertEquals(2L, missing.getBase());
        assertArrayEquals(new long[] {2L}, missing.getFragmentNumbers());
        assertFalse(handler.isDataReady());
    }

    @Test
    void fragmentsCarriedInOneSubmessageAreNotReportedMissing() {
        DDSIConfiguration conf = new DDSIConfiguration();
        DataFragHandler handler = new DataFragHandler();
        // one DATA_FRAG carrying fragments 1 and 2 (8 bytes); fragment 3 has not arrived
        handler.addFragment(fragments(conf, 1, 2));

        FragmentNumberSet missing = handler.getMissingFragments();
        // The set starts after the two carried fragments, at 3.
        assertEquals(3L, missing.getBase());
        assertArrayEquals(new long[] {3L}, missing.getFragmentNumbers());
    }

    @Test
    void aFragmentAlsoCarriedInAnEarlierSubmessageDoesNotStopReassembly() {
        DDSIConfiguration conf = new DDSIConfiguration();
        DataFragHandler handler = new DataFragHandler();
        // one DATA_FRAG carrying fragments 1 and 2, then fragment 2 again on its own
        handler.addFragment(fragments(conf, 1, 2));
        // Fragment 2 arrives a second time on its own; this must not end or corrupt reassembly.
        handler.addFragment(fragment(conf, 2));
        assertFalse(handler.isDataReady(), "fragment 3 has not arrived");

        handler.addFragment(fragment(conf, 3));
        assertTrue(handler.isDataReady());
        // The payload still equals SAMPLE, so the repeated fragment neither doubled nor shifted
        // any bytes.
        assertArrayEquals(SAMPLE, payloadBytes(handler.getData()));
    }
}
