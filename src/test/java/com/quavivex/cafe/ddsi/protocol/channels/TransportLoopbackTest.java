/*
 * Runs an end-to-end exchange between two participants of one domain inside this process, once per
 * transport, and a TLS case in which the peers must not match. Each exchange creates a reliable
 * reader on the second participant and a reliable writer on the first, waits until the writer
 * matches the reader, then pushes one large sample and expects identical bytes at the reader. TCP
 * participants are created in pairs on ports the OS chooses, with retries, and every participant
 * created is recorded so that it is deleted after each test, whether the test passes or fails.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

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
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.KeyHash_t;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.QosPolicy;

/**
 * Two DDSI participants in one process over loopback, through the UDP channel manager (unicast
 * peers, multicast off), the TCP channel manager, and TCP with TLS. A sample larger than the
 * maximum message size is sent, so it travels as DATA_FRAG submessages and must come out whole.
 * Over TLS, a peer whose certificate the other's trust store does not hold is refused.
 */
public class TransportLoopbackTest {

    /**
     * Both participants of every test use this one domain id, which they need in order to discover
     * each other.
     */
    private static final int DOMAIN = 71;
    /**
     * Payload bytes after the 4-byte encapsulation header, so the whole sample is 150004 bytes.
     */
    private static final int SAMPLE_SIZE = 150000;

    /**
     * Filled by tcpPair and exchange as participants are created and emptied by deleteParticipants
     * after each test.
     */
    private final List<DDSIParticipant> participants = new ArrayList<>();

    @TempDir
    Path tmp;

    @BeforeAll
    static void serviceClass() {
        // Set only when absent, so a service class given on the command line is kept; the service
        // environment used by the tests is found through it.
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

    /** A TCP port free on the wildcard address right now (the TCP channel manager binds the wildcard address). */
    private static int freeTcpPort() throws Exception {
        // Port 0 lets the OS choose; closing the socket at the end of the try releases the port
        // for the participant to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Gives the TCP configuration of one side, from its own port and its peer's port. */
    private interface TcpSide {
        /**
         * Called with the side's own listening port first and the peer's second; tcpPair swaps the
         * two for the second side.
         */
        Properties config(int ownPort, int peerPort) throws Exception;
    }

    /**
     * Creates the two TCP participants on ports chosen by the OS. A port found free can be taken by
     * another socket before the participant binds it; creation then fails and is retried on new ports.
     */
    private DDSIParticipant[] tcpPair(TcpSide side1, TcpSide side2) throws Exception {
        Exception last = null;
        // At most five attempts; equal ports, a null participant or an exception each move on to
        // fresh ports.
        for (int attempt = 0; attempt < 5; attempt++) {
            int port1 = freeTcpPort(), port2 = freeTcpPort();
            // The first socket is closed before the second opens, so the OS may hand out the same
            // port twice, and two participants cannot both listen on it.
            if (port1 == port2) {
                continue;
            }
            // Declared outside the try so that a p1 created before p2 failed is deleted below and
            // does not hold its port into the next attempt.
            DDSIParticipant p1 = null;
            try {
                p1 = DDSIParticipantFactory.create_participant(DOMAIN, side1.config(port1, port2));
                DDSIParticipant p2 = DDSIParticipantFactory.create_participant(DOMAIN, side2.config(port2, port1));
                // create_participant may return null instead of throwing; only when both exist are
                // they recorded for cleanup and returned.
                if (p1 != null && p2 != null) {
                    participants.add(p1);
                    participants.add(p2);
                    return new DDSIParticipant[] {p1, p2};
                }
                if (p2 != null) {
                    DDSIParticipantFactory.delete_participant(p2);
                }
            } catch (Exception e) {
                last = e;
            }
            if (p1 != null) {
                DDSIParticipantFactory.delete_participant(p1);
            }
        }
        // last is the latest exception, or null when the attempts failed only through equal ports
        // or null participants.
        throw new AssertionError("could not create the two TCP participants", last);
    }

    private static Properties tcp(String host, int port, String peer) {
        // Multicast discovery is off and the peer is given as host:port, so each side finds the
        // other through the listed TCP peer.
        Properties props = new Properties();
        props.setProperty("ddsi.network.interface", host);
        props.setProperty("ddsi.network.transport", "tcp");
        props.setProperty("ddsi.discovery.udp.allowMulticast", "false");
        props.setProperty("ddsi.discovery.tcp.port", Integer.toString(port));
        props.setProperty("ddsi.discovery.tcp.peers", peer);
        return props;
    }

    /** A JKS store with one self-signed key pair, made by the JDK's keytool; used as key- and truststore. */
    private File keystore() throws Exception {
        return keystore("peer");
    }

    private File keystore(String name) throws Exception {
        File store = tmp.resolve(name + ".jks").toFile();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        // keytool from the running JDK makes an RSA 2048 key pair with a self-signed certificate
        // valid for 2 days in a JKS store in the per-test temporary directory; the alias and CN
        // come from name, so each store holds its own certificate.
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=" + name + ",O=test", "-validity", "2", "-storetype", "JKS", "-keystore", store.getPath(),
                "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
        // The merged output is read to the end before waiting, so keytool cannot block on a full
        // pipe.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor(), "keytool failed");
        return store;
    }

    private static void ssl(Properties props, File store) {
        // One file serves as key store and trust store, so a participant trusts only the single
        // certificate that it presents itself.
        props.setProperty("ddsi.security.ssl", "true");
        props.setProperty("ddsi.security.ssl.keystore.file", store.getPath());
        props.setProperty("ddsi.security.ssl.keystore.password", "secret");
        props.setProperty("ddsi.security.ssl.truststore.file", store.getPath());
        props.setProperty("ddsi.security.ssl.truststore.password", "secret");
    }

    @Test
    void largeSampleOverUdpUnicast() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        String host = loopback.getHostAddress();
        int disc1 = freePort(loopback), data1 = freePort(loopback);
        int disc2 = freePort(loopback), data2 = freePort(loopback);
        // Both sides get the same peer list naming both discovery ports, so each side's list also
        // names itself.
        String peers = host + ":" + disc1 + "," + host + ":" + disc2;
        exchange(udpConfig(host, disc1, data1, peers), udpConfig(host, disc2, data2, peers), "Udp");
    }

    @Test
    void largeSampleOverTcp() throws Exception {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        DDSIParticipant[] pair = tcpPair((own, peer) -> tcp(host, own, host + ":" + peer),
                (own, peer) -> tcp(host, own, host + ":" + peer));
        exchange(pair[0], pair[1], "Tcp");
    }

    @Test
    void largeSampleOverTcpWithTls() throws Exception {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        File store = keystore();
        // Both sides share one store, so each trusts the other's certificate and the handshake can
        // complete.
        TcpSide side = (own, peer) -> {
            Properties c = tcp(host, own, host + ":" + peer);
            ssl(c, store);
            return c;
        };
        DDSIParticipant[] pair = tcpPair(side, side);
        exchange(pair[0], pair[1], "Tls");
    }

    @Test
    void peerWithUntrustedCertificateIsRefused() throws Exception {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        // each side trusts only its own certificate, so neither accepts the other's
        File alice = keystore("alice");
        File mallory = keystore("mallory");
        // The test needs both participants to be created; the refusal is observed afterwards as
        // the absence of a match.
        DDSIParticipant[] pair = tcpPair((own, peer) -> {
            Properties c = tcp(host, own, host + ":" + peer);
            ssl(c, alice);
            return c;
        }, (own, peer) -> {
            Properties c = tcp(host, own, host + ":" + peer);
            ssl(c, mallory);
            return c;
        });
        DDSIParticipant p1 = pair[0];
        DDSIParticipant p2 = pair[1];

        PolicyFactory pf = PolicyFactory.getPolicyFactory(DDSIParticipantFactory.getServiceEnvironment());
        List<QosPolicy> reliable = new ArrayList<>();
        reliable.add(pf.Reliability().withReliable());
        // The reader cache ignores every change, because here only whether a match occurs matters.
        DDSIReader reader = p2.create_reader(p2.create_topic("Refused", "Sample", 1), reliable,
                new DDSIReaderHistoryCache() {
                    @Override
                    public void add_change(CacheChange change) {
                    }

                    @Override
                    public void unregister_writer(DDSIInstanceHandle writerHandle, boolean autoDispose) {
                    }
                }, null, null, "reader");
        assertNotNull(reader);
        final CountDownLatch matched = new CountDownLatch(1);
        DDSIWriter writer = p1.create_writer(p1.create_topic("Refused", "Sample", 1), new ArrayList<>(reliable),
                new DDSIQueueHistoryCache(), matchLatch(matched), null, "writer");
        writer.start();
        // The test passes when the latch has still not been counted down after 8 seconds, that is,
        // when the writer has not matched the remote reader.
        assertFalse(matched.await(8, TimeUnit.SECONDS), "a peer with an untrusted certificate was matched");
    }

    private void exchange(Properties writerSide, Properties readerSide, String topicName) throws Exception {
        // Each participant is recorded right after it is created, so if creating the second one
        // throws, the first is still deleted after the test.
        DDSIParticipant p1 = DDSIParticipantFactory.create_participant(DOMAIN, writerSide);
        participants.add(p1);
        DDSIParticipant p2 = DDSIParticipantFactory.create_participant(DOMAIN, readerSide);
        participants.add(p2);
        exchange(p1, p2, topicName);
    }

    private void exchange(DDSIParticipant p1, DDSIParticipant p2, String topicName) throws Exception {

        PolicyFactory pf = PolicyFactory.getPolicyFactory(DDSIParticipantFactory.getServiceEnvironment());
        List<QosPolicy> reliable = new ArrayList<>();
        reliable.add(pf.Reliability().withReliable());

        // topic kind 1 = NO_KEY
        DDSITopic writerTopic = p1.create_topic(topicName, "Sample", 1);
        DDSITopic readerTopic = p2.create_topic(topicName, "Sample", 1);

        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        DDSIReaderHistoryCache readerCache = collector(received);
        // The reader exists before the writer starts, and collector is given the queue that the
        // test polls below for the received bytes.
        DDSIReader reader = p2.create_reader(readerTopic, reliable, readerCache, null, null, "reader");
        assertNotNull(reader);

        final CountDownLatch matched = new CountDownLatch(1);
        DDSIWriter writer = p1.create_writer(writerTopic, new ArrayList<>(reliable), new DDSIQueueHistoryCache(),
                matchLatch(matched), null, "writer");
        // The sample is pushed only after the match, so the reliable writer already knows the
        // remote reader when the change goes out.
        writer.start();
        assertTrue(matched.await(30, TimeUnit.SECONDS), "writer did not match the remote reader");

        // CDR big-endian encapsulation header, then SAMPLE_SIZE bytes: well above ddsi.network.sender.maxMessageSize
        byte[] sample = new byte[4 + SAMPLE_SIZE];
        // Bytes from index 4 on get the low 8 bits of i * 31: i = 4 gives 124, and i = 5 gives
        // 155, stored as -101, so a lost or misplaced fragment changes the content.
        for (int i = 4; i < sample.length; i++) {
            sample[i] = (byte) (i * 31);
        }
        CacheChange change = writer.createCacheChange(new Data(ChannelBuffers.wrappedBuffer(sample)));
        change.setKind(ChangeKind_t.ALIVE);
        change.setInstanceHandle(new KeyHash_t(new byte[16]));
        writer.push_change(change);

        // poll returns null on timeout, which the next assertion reports; an incomplete or
        // misordered reassembly fails the byte-by-byte comparison.
        byte[] got = received.poll(30, TimeUnit.SECONDS);
        assertNotNull(got, "the large sample did not arrive");
        assertArrayEquals(sample, got);
    }
}
