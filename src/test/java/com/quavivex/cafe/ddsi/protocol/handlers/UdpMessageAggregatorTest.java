/*
 * Checks that the UDP aggregator drops a submessage too large for the configured maximum message
 * size and still sends the rest. The aggregator sits in a Netty encoder embedder, so the list
 * offered to it is encoded, and whatever it writes downstream is queued in the embedder for the
 * test to poll. The single sent buffer is then walked submessage by submessage to collect the ids
 * it holds.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.impl.GapSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.HeartbeatSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.local.DefaultLocalClientChannelFactory;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.junit.jupiter.api.Test;

class UdpMessageAggregatorTest {

    private static final int READER = EntityId_t.ENTITYID_SEDP_BUILTIN_PUBLICATIONS_READER;
    private static final int WRITER = EntityId_t.ENTITYID_SEDP_BUILTIN_PUBLICATIONS_WRITER;

    @Test
    void submessageLargerThanMaxMessageSizeIsDroppedAndTheRestIsSent() {
        // One receiver context shared by both submessages, so they are built against the same
        // context.
        ReceiverContextImpl context = new ReceiverContextImpl();
        // GAP with a 256-bit set: 64 bytes, so with header and INFO_TS 88 bytes, over the 60 allowed;
        // HEARTBEAT: 32 bytes, 56 with header and INFO_TS
        GapSubMessageImpl bigGap = new GapSubMessageImpl(context, READER, WRITER, 5,
                new SequenceNumberSet(10, 256, new int[8]));
        HeartbeatSubMessageImpl heartbeat = new HeartbeatSubMessageImpl(context, READER, WRITER, 1, 5, 3);
        DDSIConfiguration conf = new DDSIConfiguration();
        // Placed between the two sizes given above, so the HEARTBEAT message fits and the GAP
        // message cannot fit in any message.
        conf.SENDER_MAXMESSAGESIZE.value = 60;

        // An unconnected local channel with an empty pipeline; the sent buffers are read back from
        // the embedder, not from this channel.
        Channel channel = new DefaultLocalClientChannelFactory().newChannel(Channels.pipeline());
        EncoderEmbedder<ChannelBuffer> embedder = new EncoderEmbedder<ChannelBuffer>(
                new UdpMessageAggregator(channel, new InetSocketAddress("127.0.0.1", 7400), null, conf));
        List<SubMessage> messages = Arrays.<SubMessage>asList(bigGap, heartbeat);
        // Run under a preemptive timeout so that an aggregator that keeps retrying a submessage
        // that never fits fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            embedder.offer(messages);
        }, "aggregating a submessage larger than the maximum message size does not end");

        // The embedder queues each buffer written downstream in order; exactly one is expected.
        ChannelBuffer sent = embedder.poll();
        assertNotNull(sent, "nothing was sent");
        assertNull(embedder.poll(), "more than one message was sent");
        // after the 20-byte RTPS header: INFO_TS (9) then HEARTBEAT (7), and no GAP
        List<Integer> ids = new ArrayList<Integer>();
        // Each submessage starts with an id byte, a flags byte and a 16-bit length at offset 2, so
        // the next one begins 4 + length bytes later; the & 0xFFFF reads that length as unsigned,
        // so lengths above 32767 do not turn negative and move the index backwards.
        for (int i = 20; i < sent.writerIndex(); i += 4 + (sent.getShort(i + 2) & 0xFFFF)) {
            ids.add((int) sent.getByte(i));
        }
        // List equality checks order as well as content, so the INFO_TS must come before the
        // HEARTBEAT.
        assertEquals(Arrays.asList(9, 7), ids);
        // Releases the local channel created at the start of the test.
        channel.close();
    }
}
