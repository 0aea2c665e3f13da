/*
 * A command-line program that runs one role per process, writer or reader, and decides that role's
 * exit code. Its five positional arguments set the role, this process's discovery and data ports,
 * the peer's discovery port and the sample count. Each process starts a domain-32 participant on
 * loopback and creates the same reliable topic. The writer sends only after its publicationMatch
 * callback opens a latch, and the reader polls a collector queue. Both sides rebuild each sample
 * with sample(i), so the reader checks content and order against its own copy instead of one sent
 * alongside.
 */
package com.quavivex.cafe.ddsi.entities;

import static com.quavivex.cafe.ddsi.LoopbackSupport.collector;
import static com.quavivex.cafe.ddsi.LoopbackSupport.udpConfig;
import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIQueueHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.KeyHash_t;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.jboss.netty.buffer.ChannelBuffers;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.QosPolicy;

/**
 * One side of a two-process demo over loopback (multicast off, unicast peers from configuration):
 * <pre>
 *   java ... LoopbackPeer reader &lt;myDiscoveryPort&gt; &lt;myDataPort&gt; &lt;peerDiscoveryPort&gt; &lt;count&gt;
 *   java ... LoopbackPeer writer &lt;myDiscoveryPort&gt; &lt;myDataPort&gt; &lt;peerDiscoveryPort&gt; &lt;count&gt;
 * </pre>
 * The writer waits for the reader to match, then sends count samples on a reliable topic; every
 * third one is 150000 bytes (sent as DATA_FRAG). Both sides print size and CRC32 of each sample;
 * the reader exits 0 once it has all of them, in order.
 */
public final class LoopbackPeer {

    /**
     * Used for every sample whose index i has i % 3 == 2 (i = 2, 5, 8, …); all other samples are 8
     * bytes.
     */
    private static final int BIG = 150000;

    /**
     * Deterministic in i, so both processes agree on every byte. Example: i = 0 gives 8 bytes, and
     * bytes 4..7 are (byte) 124, 155, 186, 217, that is 124, -101, -70, -39.
     */
    static byte[] sample(int i) {
        byte[] b = new byte[i % 3 == 2 ? BIG : 8];
        for (int k = 4; k < b.length; k++) {
            b[k] = (byte) (k * 31 + i);
        }
        // CDR big-endian encapsulation header, then the data
        b[0] = 0;
        b[1] = 0;
        b[2] = 0;
        b[3] = 0;
        return b;
    }

    /**
     * Returns the CRC32 of the whole array as an unsigned 32-bit value in a long, which both roles
     * print in hex.
     */
    static long crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        return c.getValue();
    }

    public static void main(String[] args) throws Exception {
        // Sets the service class only when none was given, so a -D value on the command line takes
        // precedence.
        if (System.getProperty("org.omg.dds.serviceClassName") == null) {
            System.setProperty("org.omg.dds.serviceClassName", "com.quavivex.cafe.core.ServiceEnvironmentImpl");
        }
        // Arguments are not checked: fewer than five, or a non-numeric port or count, throws here
        // before any participant exists.
        String role = args[0];
        int myDisc = Integer.parseInt(args[1]);
        int myData = Integer.parseInt(args[2]);
        int peerDisc = Integer.parseInt(args[3]);
        int count = Integer.parseInt(args[4]);
        String host = InetAddress.getLoopbackAddress().getHostAddress();

        // The unicast peer list holds this process's own discovery port as well as the peer's.
        DDSIParticipant p = DDSIParticipantFactory.create_participant(32,
                udpConfig(host, myDisc, myData, host + ":" + myDisc + "," + host + ":" + peerDisc));
        // Starts as failure. Only a complete intact run (reader) or a matched writer that finished
        // sending sets it to 0.
        int rc = 1;
        try {
            PolicyFactory pf = PolicyFactory.getPolicyFactory(DDSIParticipantFactory.getServiceEnvironment());
            List<QosPolicy> reliable = new ArrayList<>();
            reliable.add(pf.Reliability().withReliable());
            DDSITopic topic = p.create_topic("TwoProcess", "Sample", 1);

            if ("reader".equals(role)) {
                final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
                p.create_reader(topic, reliable, collector(received), null, null, "twoProcessReader");
                System.out.println("reader: waiting for " + count + " samples");
                int ok = 0;
                for (int i = 0; i < count; i++) {
                    // Each sample gets its own 60-second wait. A timeout breaks the loop, leaving
                    // ok below count.
                    byte[] got = received.poll(60, TimeUnit.SECONDS);
                    if (got == null) {
                        System.out.println("reader: sample " + i + " missing");
                        break;
                    }
                    // Comparing against sample(i) by arrival index also checks order, because a
                    // sample arriving out of place counts as DIFFERENT. The loop still continues
                    // after a mismatch.
                    boolean same = Arrays.equals(sample(i), got);
                    System.out.println("reader: sample " + i + " size " + got.length + " crc " + Long.toHexString(crc(got))
                            + (same ? " ok" : " DIFFERENT"));
                    if (same) {
                        ok++;
                    }
                }
                System.out.println("reader: " + ok + "/" + count + " samples intact and in order");
                rc = ok == count ? 0 : 1;
            } else {
                // Opened by publicationMatch, which runs on the participant's side; the main
                // thread waits on it below.
                final CountDownLatch matched = new CountDownLatch(1);
                DDSIWriter writer = p.create_writer(topic, new ArrayList<>(reliable), new DDSIQueueHistoryCache(),
                        new DDSIWriterEventsManager() {
                            @Override
                            public void publicationMatch(DDSIInstanceHandle ih) {
                                System.out.println("writer: matched remote reader " + ih);
                                matched.countDown();
                            }

                            @Override
                            public void publicationUnMatch(DDSIInstanceHandle ih) {
                                System.out.println("writer: remote reader gone " + ih);
                            }
                        }, null, "twoProcessWriter");
                writer.start();
                // If no reader matches within 60 seconds, nothing is sent and rc stays 1.
                if (matched.await(60, TimeUnit.SECONDS)) {
                    for (int i = 0; i < count; i++) {
                        byte[] b = sample(i);
                        CacheChange change = writer.createCacheChange(new Data(ChannelBuffers.wrappedBuffer(b)));
                        change.setKind(ChangeKind_t.ALIVE);
                        // Every sample carries the same 16-byte key hash.
                        change.setInstanceHandle(new KeyHash_t(new byte[16]));
                        writer.push_change(change);
                        System.out.println("writer: sample " + i + " size " + b.length + " crc " + Long.toHexString(crc(b)));
                    }
                    // stay until the reader has acknowledged and left
                    Thread.sleep(5000);
                    // Success here means every push was made and the sleep ended. Acknowledgements
                    // are not checked.
                    rc = 0;
                } else {
                    System.out.println("writer: no reader matched");
                }
            }
        } finally {
            // The participant is deleted even when setup or sending throws.
            DDSIParticipantFactory.delete_participant(p);
        }
        // The process status is rc. An exception thrown earlier skips this call and ends main with
        // that exception instead.
        System.exit(rc);
    }

    /**
     * The class has only static members, so no instances are made.
     */
    private LoopbackPeer() {
    }
}
