package com.quavivex.cafe.dds.security;

import static com.quavivex.cafe.ddsi.LoopbackSupport.collector;
import static com.quavivex.cafe.ddsi.LoopbackSupport.freePort;
import static com.quavivex.cafe.ddsi.LoopbackSupport.matchLatch;
import static com.quavivex.cafe.ddsi.LoopbackSupport.udpConfig;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIQueueHistoryCache;
import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.KeyHash_t;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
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
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;
import org.omg.dds.security.ParticipantCryptoHandle;
import org.omg.dds.security.SharedSecretHandle;

import standin.dds.security.StandInCryptography;
import standin.dds.security.StandInSettings;

/**
 * Two DDSI participants with the security plugins named in their configuration
 * (ddsi.security.authClassName / accessCtrlClassName / cryptoClassName), over loopback unicast.
 * DDSIParticipantFactory loads SecureDDSIParticipantFactory by name; the participants authenticate
 * each other by the stand-in handshake, exchange crypto tokens, and a reliable writer's samples
 * arrive decoded at the matched reader.
 */
public class SecureLoopbackTest {

    private static final int DOMAIN = 50;
    private static final int SAMPLES = 5;

    private final List<DDSIParticipant> participants = new ArrayList<>();

    @BeforeAll
    static void serviceClass() {
        // Set only when absent, so an explicitly chosen service class is kept.
        if (System.getProperty("org.omg.dds.serviceClassName") == null) {
            System.setProperty("org.omg.dds.serviceClassName", "com.quavivex.cafe.core.ServiceEnvironmentImpl");
        }
    }

    @AfterEach
    void cleanUp() {
        // Every participant created through participant is recorded, so it is deleted here even
        // when a test fails part way.
        for (DDSIParticipant p : participants) {
            DDSIParticipantFactory.delete_participant(p);
        }
        participants.clear();
        // Clearing these stops a test's identity, shared key, deny list or unauthenticated
        // permission from carrying into the next test.
        System.clearProperty(StandInSettings.AUTH_IDENTITY);
        System.clearProperty(StandInSettings.AUTH_PSK);
        System.clearProperty(StandInSettings.ACCESS_DENY);
        System.clearProperty(StandInSettings.ACCESS_ALLOW_UNAUTHENTICATED);
    }

    /** One loopback participant with the stand-in security plugins named in its configuration. */
    static Properties config(String host, int discoveryPort, int dataPort, String peers) {
        // The three class names are what makes DDSIParticipantFactory use the secure factory; a
        // configuration without them gives a plain participant.
        Properties props = udpConfig(host, discoveryPort, dataPort, peers);
        props.setProperty("ddsi.security.authClassName", "standin.dds.security.StandInAuthentication");
        props.setProperty("ddsi.security.accessCtrlClassName", "standin.dds.security.StandInAccessControl");
        props.setProperty("ddsi.security.cryptoClassName", "standin.dds.security.StandInCryptography");
        return props;
    }

    /** Creates a participant whose plugins read the given subject when it is created. */
    private DDSIParticipant participant(String subject, Properties config) throws Exception {
        // The subject has to be in place before create_participant, because the plugins read it at
        // creation. Each call overwrites the previous subject.
        System.setProperty(StandInSettings.AUTH_IDENTITY, subject);
        DDSIParticipant p = DDSIParticipantFactory.create_participant(DOMAIN, null, config);
        participants.add(p);
        return p;
    }

    @Test
    void authenticatedParticipantsExchangeEncryptedSamples() throws Exception {
        System.setProperty(StandInSettings.AUTH_PSK, "loopback secret");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        String host = loopback.getHostAddress();
        // Two ports per participant, one for discovery and one for data. peers lists both
        // discovery ports, so each participant names the other as a peer.
        int disc1 = freePort(loopback), data1 = freePort(loopback);
        int disc2 = freePort(loopback), data2 = freePort(loopback);
        String peers = host + ":" + disc1 + "," + host + ":" + disc2;

        DDSIParticipant p1 = participant("alice", config(host, disc1, data1, peers));
        DDSIParticipant p2 = participant("bob", config(host, disc2, data2, peers));
        // The class of each participant shows that the plugin names in the configuration selected
        // the secure factory.
        assertTrue(p1 instanceof SecureDDSIParticipant, "the secure factory was not used");
        assertTrue(p2 instanceof SecureDDSIParticipant, "the secure factory was not used");

        PolicyFactory pf = PolicyFactory.getPolicyFactory(DDSIParticipantFactory.getServiceEnvironment());
        List<QosPolicy> reliable = new ArrayList<>();
        reliable.add(pf.Reliability().withReliable());

        // The same topic name and type name on both participants lets the writer and reader match.
        DDSITopic writerTopic = p1.create_topic("SecureLoopback", "Sample", 1);
        DDSITopic readerTopic = p2.create_topic("SecureLoopback", "Sample", 1);

        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        // Samples that reach the reader are handed to the test through received.
        DDSIReaderHistoryCache readerCache = collector(received);
        DDSIReader reader = p2.create_reader(readerTopic, reliable, readerCache, null, null, "reader");
        assertNotNull(reader);

        final CountDownLatch matched = new CountDownLatch(1);
        DDSIWriter writer = p1.create_writer(writerTopic, new ArrayList<>(reliable), new DDSIQueueHistoryCache(),
                matchLatch(matched), null, "writer");
        writer.start();
        // Matching needs the handshake and access checks to pass first, which is why the wait
        // allows up to 30 s.
        assertTrue(matched.await(30, TimeUnit.SECONDS), "writer did not match the authenticated remote reader");
        // the reader's key material comes in a volatile secure message right after the match
        Thread.sleep(1000);

        List<byte[]> sent = new ArrayList<>();
        // Each sample is distinct text, so a sample that arrives out of order or altered fails the
        // byte comparison below.
        for (int i = 0; i < SAMPLES; i++) {
            byte[] sample = ("secret sample " + i).getBytes(StandardCharsets.UTF_8);
            sent.add(sample);
            CacheChange change = writer.createCacheChange(new Data(ChannelBuffers.wrappedBuffer(sample)));
            change.setKind(ChangeKind_t.ALIVE);
            change.setInstanceHandle(new KeyHash_t(new byte[16]));
            writer.push_change(change);
        }

        // Samples are expected in the order sent; the reliable QoS on both endpoints makes a lost
        // sample show as a null after a 20 s wait.
        for (int i = 0; i < SAMPLES; i++) {
            byte[] got = received.poll(20, TimeUnit.SECONDS);
            assertNotNull(got, "sample " + i + " did not arrive");
            assertArrayEquals(sent.get(i), got, "sample " + i);
        }
    }

    /**
     * The stand-in Cryptography, counting the participant crypto tokens it is given and the remote
     * endpoints it is asked to register for a participant that has no crypto handle.
     */
    public static class CountingCryptography extends StandInCryptography {
        /**
         * These counters are static and shared by every instance in the JVM, so each test resets
         * the one it reads before creating participants.
         */
        static final AtomicInteger PARTICIPANT_TOKENS = new AtomicInteger();
        static final AtomicInteger UNAUTHENTICATED_ENDPOINTS = new AtomicInteger();

        @Override
        public DatawriterCryptoHandle registerMatchedRemoteDataWriter(DatareaderCryptoHandle local,
                ParticipantCryptoHandle remoteParticipant, SharedSecretHandle secret) {
            // A null remote participant handle is how a remote endpoint with no authenticated
            // participant is recognised here.
            if (remoteParticipant == null) {
                UNAUTHENTICATED_ENDPOINTS.incrementAndGet();
            }
            return super.registerMatchedRemoteDataWriter(local, remoteParticipant, secret);
        }

        @Override
        public DatareaderCryptoHandle registerMatchedRemoteDataReader(DatawriterCryptoHandle local,
                ParticipantCryptoHandle remoteParticipant, SharedSecretHandle secret, boolean relayOnly) {
            if (remoteParticipant == null) {
                UNAUTHENTICATED_ENDPOINTS.incrementAndGet();
            }
            return super.registerMatchedRemoteDataReader(local, remoteParticipant, secret, relayOnly);
        }

        @Override
        public boolean setRemoteParticipantCryptoTokens(ParticipantCryptoHandle local, ParticipantCryptoHandle remote,
                List<DataHolder> tokens) {
            // Every call is counted, whatever the result of the call.
            PARTICIPANT_TOKENS.incrementAndGet();
            return super.setRemoteParticipantCryptoTokens(local, remote, tokens);
        }
    }

    /** The configurations of two loopback participants that name each other as discovery peers. */
    static Properties[] peerConfigs() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        String host = loopback.getHostAddress();
        int disc1 = freePort(loopback), data1 = freePort(loopback);
        int disc2 = freePort(loopback), data2 = freePort(loopback);
        String peers = host + ":" + disc1 + "," + host + ":" + disc2;
        return new Properties[] { config(host, disc1, data1, peers), config(host, disc2, data2, peers) };
    }

    @Test
    void eachPeerGetsTheOtherParticipantsCryptoTokens() throws Exception {
        System.setProperty(StandInSettings.AUTH_PSK, "loopback secret");
        Properties[] configs = peerConfigs();
        for (Properties config : configs) {
            // Both participants use the counting cryptography, so the counter totals the token
            // sets received by both sides; 2 is one set per side.
            config.setProperty("ddsi.security.cryptoClassName", CountingCryptography.class.getName());
        }
        CountingCryptography.PARTICIPANT_TOKENS.set(0);
        participant("alice", configs[0]);
        participant("bob", configs[1]);

        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        // Polls for up to 10 s, then asserts exactly 2, so a late third delivery within the
        // polling window would not be caught but an early one would fail.
        while (CountingCryptography.PARTICIPANT_TOKENS.get() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(2, CountingCryptography.PARTICIPANT_TOKENS.get(), "participant crypto tokens received");
    }

    @Test
    void endpointsOfAnUnauthenticatedParticipantGetNoKeyMaterial() throws Exception {
        System.setProperty(StandInSettings.AUTH_PSK, "loopback secret");
        // Lets the secure participant accept the plain one, which has no identity to authenticate.
        System.setProperty(StandInSettings.ACCESS_ALLOW_UNAUTHENTICATED, "true");
        Properties[] configs = peerConfigs();
        configs[0].setProperty("ddsi.security.cryptoClassName", CountingCryptography.class.getName());
        // Removing all three plugin names turns the second configuration into a plain participant;
        // only the first counts registrations.
        for (String key : new String[] { "authClassName", "accessCtrlClassName", "cryptoClassName" }) {
            configs[1].remove("ddsi.security." + key);
        }
        CountingCryptography.UNAUTHENTICATED_ENDPOINTS.set(0);
        DDSIParticipant secure = participant("alice", configs[0]);
        DDSIParticipant plain = participant("nobody", configs[1]);

        List<QosPolicy> reliable = new ArrayList<>();
        reliable.add(PolicyFactory.getPolicyFactory(DDSIParticipantFactory.getServiceEnvironment()).Reliability()
                .withReliable());
        // The endpoints are crossed: the secure reader on Unauthenticated is matched by the plain
        // writer, and the secure writer on ToUnauthenticated by the plain reader. Both
        // registration methods thus see a remote endpoint from the plain participant.
        secure.create_reader(secure.create_topic("Unauthenticated", "Sample", 1), reliable,
                collector(new LinkedBlockingQueue<byte[]>()), null, null, "reader");
        secure.create_writer(secure.create_topic("ToUnauthenticated", "Sample", 1), new ArrayList<>(reliable),
                new DDSIQueueHistoryCache(), null, null, "writer").start();
        plain.create_reader(plain.create_topic("ToUnauthenticated", "Sample", 1), reliable,
                collector(new LinkedBlockingQueue<byte[]>()), null, null, "reader");
        // Only the plain writer's match is awaited; the one-second sleep after it gives the secure
        // side time to register its matches before the count is read.
        CountDownLatch matched = new CountDownLatch(1);
        plain.create_writer(plain.create_topic("Unauthenticated", "Sample", 1), new ArrayList<>(reliable),
                new DDSIQueueHistoryCache(), matchLatch(matched), null, "writer").start();
        assertTrue(matched.await(30, TimeUnit.SECONDS), "the plain participant did not discover the secure one");
        Thread.sleep(1000);
        assertEquals(0, CountingCryptography.UNAUTHENTICATED_ENDPOINTS.get(),
                "endpoints of the unauthenticated participant registered with crypto");
    }

    @Test
    void refusedIdentityCannotCreateAParticipant() throws Exception {
        System.setProperty(StandInSettings.AUTH_PSK, "loopback secret");
        System.setProperty(StandInSettings.ACCESS_DENY, "mallory");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        String host = loopback.getHostAddress();
        int disc = freePort(loopback), data = freePort(loopback);
        // Only this participant's own discovery port is listed as a peer, since no second
        // participant is created.
        Properties config = config(host, disc, data, host + ":" + disc);
        assertThrows(Exception.class, () -> participant("mallory", config));
        // no identity at all: the authentication plugin refuses it
        System.clearProperty(StandInSettings.AUTH_PSK);
        assertThrows(Exception.class, () -> participant("alice", config));
    }
}
