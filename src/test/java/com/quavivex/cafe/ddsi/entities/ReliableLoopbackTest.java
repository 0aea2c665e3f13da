package com.quavivex.cafe.ddsi.entities;

import static com.quavivex.cafe.ddsi.LoopbackSupport.collector;
import static com.quavivex.cafe.ddsi.LoopbackSupport.freePort;
import static com.quavivex.cafe.ddsi.LoopbackSupport.matchLatch;
import static com.quavivex.cafe.ddsi.LoopbackSupport.udpConfig;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIQueueHistoryCache;
import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.QosPolicy;

/**
 * Two DDSI participants in one process, discovering each other over loopback unicast only
 * (multicast off, unicast peers from configuration), with a writer on one and a matched reader on
 * the other. Reliable: every pushed sample must arrive, in order, and deleting the reader's
 * participant unmatches the writer. Best effort: samples arrive, and deleting the writer unmatches
 * the remote reader. A sample lost on the way is repaired (heartbeat / ACKNACK), a reliable
 * reader does not match a best-effort writer, and an SPDP relay introduces peers to each other.
 */
public class ReliableLoopbackTest {

    private static final int SAMPLES = 5;

    /** These tests use domains 30-39 so parallel runs of other test classes do not cross-talk. */
    private static final int DOMAIN = 30;

    private final List<DDSIParticipant> participants = new ArrayList<>();

    @BeforeAll
    static void serviceClass() {
        if (System.getProperty("org.omg.dds.serviceClassName") == null) {
            System.setProperty("org.omg.dds.serviceClassName", "com.quavivex.cafe.core.ServiceEnvironmentImpl");
        }
    }

    @AfterEach
    void deleteParticipants() {
        for (DDSIParticipant p : participants) {
            DDSIParticipantFactory.delete_participant(p);
        }
        participants.clear();
    }

    /** Two participants on loopback unicast, each the other's discovery peer; deleted after the test. */
    private DDSIParticipant[] pair() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        String host = loopback.getHostAddress();
        int disc1 = freePort(loopback), data1 = freePort(loopback);
        int disc2 = freePort(loopback), data2 = freePort(loopback);
        String peers = host + ":" + disc1 + "," + host + ":" + disc2;

        DDSIParticipant p1 = DDSIParticipantFactory.create_participant(DOMAIN, udpConfig(host, disc1, data1, peers));
        participants.add(p1);
        DDSIParticipant p2 = DDSIParticipantFactory.create_participant(DOMAIN, udpConfig(host, disc2, data2, peers));
        participants.add(p2);
        return new DDSIParticipant[] { p1, p2 };
    }

    @Test
    void reliableSamplesArriveOverLoopback() throws Exception {
        DDSIParticipant[] pair = pair();
        DDSIParticipant p1 = pair[0], p2 = pair[1];

        PolicyFactory pf = PolicyFactory.getPolicyFactory(DDSIParticipantFactory.getServiceEnvironment());
        List<QosPolicy> reliable = new ArrayList<>();
        reliable.add(pf.Reliability().withReliable());

        // topic kind 1 = NO_KEY
        DDSITopic writerTopic = p1.create_topic("ReliableLoopback", "Sample", 1);
        DDSITopic readerTopic = p2.create_topic("ReliableLoopback", "Sample", 1);

        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        DDSIReaderHistoryCache readerCache = collector(received);
        DDSIReader reader = p2.create_reader(readerTopic, reliable, readerCache, null, null, "reader");
        assertNotNull(reader);

        final CountDownLatch matched = new CountDownLatch(1);
        final CountDownLatch unmatched = new CountDownLatch(1);
        DDSIWriter writer = p1.create_writer(writerTopic, new ArrayList<>(reliable), new DDSIQueueHistoryCache(),
                new DDSIWriterEventsManager() {
                    @Override
                    public void publicationMatch(DDSIInstanceHandle ih) {
                        matched.countDown();
                    }

                    @Override
                    public void publicationUnMatch(DDSIInstanceHandle ih) {
                        unmatched.countDown();
                    }
                }, null, "writer");
        writer.start();
        assertTrue(matched.await(30, TimeUnit.SECONDS), "writer did not match the remote reader");

        List<byte[]> sent = push(writer, SAMPLES, (byte) 0);

        for (int i = 0; i < SAMPLES; i++) {
            byte[] got = received.poll(20, TimeUnit.SECONDS);
            assertNotNull(got, "sample " + i + " did not arrive");
            assertArrayEquals(sent.get(i), got, "sample " + i);
        }

        // deleting the reader's participant disposes it, and the writer drops the remote reader
        participants.remove(p2);
        DDSIParticipantFactory.delete_participant(p2);
        assertTrue(unmatched.await(30, TimeUnit.SECONDS), "writer was not told that the remote participant went away");
    }
    /**
     * Best-effort writer and reader: the reader is told of the match, receives the samples, and is
     * told of the unmatch once the writer is deleted (the writer's SEDP dispose reaches it).
     */
    @Test
    void bestEffortSamplesArriveAndDeleteUnmatches() throws Exception {
        DDSIParticipant[] pair = pair();
        DDSIParticipant p1 = pair[0], p2 = pair[1];

        PolicyFactory pf = PolicyFactory.getPolicyFactory(DDSIParticipantFactory.getServiceEnvironment());
        List<QosPolicy> bestEffort = new ArrayList<>();
        bestEffort.add(pf.Reliability().withBestEffort());

        DDSITopic writerTopic = p1.create_topic("BestEffortLoopback", "Sample", 1);
        DDSITopic readerTopic = p2.create_topic("BestEffortLoopback", "Sample", 1);

        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        DDSIReaderHistoryCache readerCache = collector(received);
        final CountDownLatch readerMatched = new CountDownLatch(1);
        final CountDownLatch readerUnmatched = new CountDownLatch(1);
        DDSIReader reader = p2.create_reader(readerTopic, bestEffort, readerCache, new DDSIReaderEventsManager() {
            @Override
            public void subscriptionMatch(DDSIInstanceHandle ih) {
                readerMatched.countDown();
            }

            @Override
            public void subscriptionUnMatch(DDSIInstanceHandle ih) {
                readerUnmatched.countDown();
            }

            @Override
            public void livelinessChangedAlive(DDSIInstanceHandle ih) {
            }

            @Override
            public void livelinessChangedNotAlive(DDSIInstanceHandle ih) {
            }
        }, null, "beReader");
        assertNotNull(reader);

        final CountDownLatch writerMatched = new CountDownLatch(1);
        DDSIWriter writer = p1.create_writer(writerTopic, new ArrayList<>(bestEffort), new DDSIQueueHistoryCache(),
                matchLatch(writerMatched), null, "beWriter");
        writer.start();
        assertTrue(writerMatched.await(30, TimeUnit.SECONDS), "writer did not match the remote reader");
        assertTrue(readerMatched.await(30, TimeUnit.SECONDS), "reader did not match the remote writer");

        push(writer, SAMPLES, (byte) 1);
        // best effort over loopback: expect them, but only the content of what arrives is checked strictly
        byte[] first = received.poll(20, TimeUnit.SECONDS);
        assertNotNull(first, "no best-effort sample arrived");
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 1, first[7] }, first);

        p1.delete_writer(writer);
        assertTrue(readerUnmatched.await(30, TimeUnit.SECONDS), "reader was not told that the writer went away");
    }
    /**
     * Heartbeat / ACKNACK repair: the reader's participant announces a UDP relay as its data
     * locator; the relay drops the first datagram carrying user DATA (sample 0) and forwards the
     * rest. The reliable writer's heartbeat makes the reader ask for the lost sequence number, the
     * writer sends it again, and all samples reach the reader in order.
     */
    @Test
    void lostSampleIsRepaired() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        String host = loopback.getHostAddress();
        int disc1 = freePort(loopback), data1 = freePort(loopback);
        int disc2 = freePort(loopback), data2 = freePort(loopback);
        String peers = host + ":" + disc1 + "," + host + ":" + disc2;

        final DatagramSocket relay = new DatagramSocket(0, loopback);
        final AtomicInteger dropped = new AtomicInteger();
        Thread relayThread = new Thread(() -> {
            byte[] buf = new byte[65536];
            while (!relay.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    relay.receive(in);
                    if (dropped.get() == 0 && carriesUserData(in.getData(), in.getLength())) {
                        dropped.incrementAndGet();
                        continue;
                    }
                    relay.send(new DatagramPacket(in.getData(), in.getLength(), loopback, data2));
                } catch (Exception e) {
                    // closed at the end of the test
                }
            }
        }, "lossy-relay");
        relayThread.setDaemon(true);
        relayThread.start();
        try {
            DDSIParticipant p1 = DDSIParticipantFactory.create_participant(DOMAIN, udpConfig(host, disc1, data1, peers));
            participants.add(p1);
            Properties readerSide = udpConfig(host, disc2, data2, peers);
            readerSide.setProperty("ddsi.data.externalNetworkAddresses", host + ":" + relay.getLocalPort());
            DDSIParticipant p2 = DDSIParticipantFactory.create_participant(DOMAIN, readerSide);
            participants.add(p2);

            PolicyFactory pf = PolicyFactory.getPolicyFactory(DDSIParticipantFactory.getServiceEnvironment());
            List<QosPolicy> reliable = new ArrayList<>();
            reliable.add(pf.Reliability().withReliable());
            DDSITopic writerTopic = p1.create_topic("RepairLoopback", "Sample", 1);
            DDSITopic readerTopic = p2.create_topic("RepairLoopback", "Sample", 1);

            final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
            p2.create_reader(readerTopic, reliable, collector(received), null, null, "repairReader");
            final CountDownLatch matched = new CountDownLatch(1);
            DDSIWriter writer = p1.create_writer(writerTopic, new ArrayList<>(reliable), new DDSIQueueHistoryCache(),
                    matchLatch(matched), null, "repairWriter");
            writer.start();
            assertTrue(matched.await(30, TimeUnit.SECONDS), "writer did not match the remote reader");

            List<byte[]> sent = push(writer, SAMPLES, (byte) 2);
            for (int i = 0; i < SAMPLES; i++) {
                byte[] got = received.poll(20, TimeUnit.SECONDS);
                assertNotNull(got, "sample " + i + " did not arrive");
                assertArrayEquals(sent.get(i), got, "sample " + i);
            }
            assertEquals(1, dropped.get(), "the relay should have dropped one DATA datagram");
        } finally {
            relay.close();
        }
    }

    /**
     * Reliability request/offer: a reliable reader does not match a best-effort writer, while a
     * best-effort reader on another topic matches a reliable writer.
     */
    @Test
    void incompatibleReliabilityDoesNotMatch() throws Exception {
        DDSIParticipant[] pair = pair();
        DDSIParticipant p1 = pair[0], p2 = pair[1];

        PolicyFactory pf = PolicyFactory.getPolicyFactory(DDSIParticipantFactory.getServiceEnvironment());
        List<QosPolicy> reliable = new ArrayList<>();
        reliable.add(pf.Reliability().withReliable());
        List<QosPolicy> bestEffort = new ArrayList<>();
        bestEffort.add(pf.Reliability().withBestEffort());

        // offered best effort, requested reliable: no match
        p2.create_reader(p2.create_topic("Incompatible", "Sample", 1), reliable,
                collector(new LinkedBlockingQueue<byte[]>()), null, null, "strictReader");
        final CountDownLatch incompatibleMatched = new CountDownLatch(1);
        p1.create_writer(p1.create_topic("Incompatible", "Sample", 1), new ArrayList<>(bestEffort),
                new DDSIQueueHistoryCache(), matchLatch(incompatibleMatched), null, "laxWriter").start();

        // offered reliable, requested best effort: match
        p2.create_reader(p2.create_topic("Compatible", "Sample", 1), bestEffort,
                collector(new LinkedBlockingQueue<byte[]>()), null, null, "laxReader");
        final CountDownLatch compatibleMatched = new CountDownLatch(1);
        p1.create_writer(p1.create_topic("Compatible", "Sample", 1), new ArrayList<>(reliable),
                new DDSIQueueHistoryCache(), matchLatch(compatibleMatched), null, "strictWriter").start();

        assertTrue(compatibleMatched.await(30, TimeUnit.SECONDS), "reliable writer did not match the best-effort reader");
        // discovery of both pairs travels the same way: give the other one a little longer
        assertFalse(incompatibleMatched.await(3, TimeUnit.SECONDS), "best-effort writer matched a reliable reader");
    }

    /**
     * SPDP relay (ddsi.discovery.propagation): B and C only know the relay A as a peer; A forwards
     * what it knows to each newcomer, so B and C find each other and a writer on B matches a reader
     * on C and delivers to it.
     */
    @Test
    void spdpRelayIntroducesPeers() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        String host = loopback.getHostAddress();
        int discA = freePort(loopback), dataA = freePort(loopback);
        int discB = freePort(loopback), dataB = freePort(loopback);
        int discC = freePort(loopback), dataC = freePort(loopback);

        Properties relay = udpConfig(host, discA, dataA, host + ":" + discA);
        relay.setProperty("ddsi.discovery.propagation", "true");
        participants.add(DDSIParticipantFactory.create_participant(DOMAIN, relay));
        DDSIParticipant b = DDSIParticipantFactory.create_participant(DOMAIN, udpConfig(host, discB, dataB, host + ":" + discA));
        participants.add(b);
        DDSIParticipant c = DDSIParticipantFactory.create_participant(DOMAIN, udpConfig(host, discC, dataC, host + ":" + discA));
        participants.add(c);

        PolicyFactory pf = PolicyFactory.getPolicyFactory(DDSIParticipantFactory.getServiceEnvironment());
        List<QosPolicy> reliable = new ArrayList<>();
        reliable.add(pf.Reliability().withReliable());
        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        c.create_reader(c.create_topic("Relayed", "Sample", 1), reliable, collector(received), null, null, "relayedReader");
        final CountDownLatch matched = new CountDownLatch(1);
        DDSIWriter writer = b.create_writer(b.create_topic("Relayed", "Sample", 1), new ArrayList<>(reliable),
                new DDSIQueueHistoryCache(), matchLatch(matched), null, "relayedWriter");
        writer.start();
        assertTrue(matched.await(30, TimeUnit.SECONDS), "B's writer did not find C's reader through the relay");

        List<byte[]> sent = push(writer, 2, (byte) 3);
        for (int i = 0; i < sent.size(); i++) {
            byte[] got = received.poll(20, TimeUnit.SECONDS);
            assertNotNull(got, "sample " + i + " did not arrive");
            assertArrayEquals(sent.get(i), got, "sample " + i);
        }
    }

    /**
     * A reader whose out-of-order queue (ddsi.data.readers.orderQueue.size) is shorter than 256
     * samples still builds the set of missing samples that its ACKNACK asks for.
     */
    @Test
    void smallOrderQueueStillListsMissingSamples() {
        ReliableWriterProxy proxy = new ReliableWriterProxy(new GUID_t(new byte[12], 0x102), null, null, 64, null);
        proxy.missing_changes_update(3);
        assertArrayEquals(new long[] { 1, 2, 3 }, proxy.missing_changes_set().getSet());
    }

    /** True if the RTPS message holds a DATA submessage (id 0x15) from a user-defined writer. */
    private static boolean carriesUserData(byte[] msg, int length) {
        int pos = 20; // RTPS header
        while (pos + 4 <= length) {
            int id = msg[pos] & 0xff;
            boolean little = (msg[pos + 1] & 1) != 0;
            int size = little ? (msg[pos + 2] & 0xff) | (msg[pos + 3] & 0xff) << 8
                    : (msg[pos + 3] & 0xff) | (msg[pos + 2] & 0xff) << 8;
            int body = pos + 4;
            // writerId is at body + 8; its last octet is the entity kind (0x02/0x03: user writer)
            if (id == 0x15 && body + 12 <= length) {
                int kind = msg[body + 11] & 0xff;
                if (kind == 0x02 || kind == 0x03) {
                    return true;
                }
            }
            if (size == 0) {
                break; // last submessage extends to the end
            }
            pos = body + size;
        }
        return false;
    }

    /** Pushes count samples (CDR big-endian header, then an int tag.i) and returns them. */
    private static List<byte[]> push(DDSIWriter writer, int count, byte tag) {
        List<byte[]> sent = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] sample = { 0, 0, 0, 0, 0, 0, tag, (byte) i };
            sent.add(sample);
            CacheChange change = writer.createCacheChange(new Data(ChannelBuffers.wrappedBuffer(sample)));
            change.setKind(ChangeKind_t.ALIVE);
            change.setInstanceHandle(new KeyHash_t(new byte[16]));
            writer.push_change(change);
        }
        return sent;
    }
}
