/*
 * Starts pairs of secured participants on one domain through DomainParticipantFactoryImpl. Each
 * participant is created by start, which puts its identity and pre-shared secret into JVM-wide
 * system properties just before createParticipant, so participants are started one at a time. Two
 * tests name Authentication subclasses through the ddsi.security.authClassName property and watch
 * static counters to see handshake retries and the end of an unanswered handshake. The other two
 * loop, writing and taking, until data or a dispose crosses the secured link or 30 s pass. cleanUp
 * closes every participant and clears both credential properties after each test.
 */
package com.quavivex.cafe.dds.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.pub.Publisher;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.HandshakeHandle;
import org.omg.dds.security.IdentityHandle;
import org.omg.dds.security.Pair;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.InstanceState;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.Subscriber;
import org.omg.dds.topic.BuiltinTopicKey;

import com.quavivex.agentv.core.types.NodeInfo;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import standin.dds.security.StandInAuthentication;
import standin.dds.security.StandInSettings;

/**
 * Through the DDS API: two participants whose configuration names the security plugins
 * authenticate each other, and samples written on one are read on the other (encrypted on the wire
 * by the stand-in Cryptography).
 */
public class SecureParticipantsDdsTest {

    /**
     * Every participant in every test joins this one domain id.
     */
    private static final int DOMAIN = 51;

    /**
     * Holds each participant that start created, so cleanUp can close them even when an assertion
     * fails partway through a test.
     */
    private final List<DomainParticipant> participants = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        for (DomainParticipant p : participants) {
            p.closeContainedEntities();
            p.close();
        }
        participants.clear();
        // The credentials are JVM-wide system properties, so they are cleared here to keep one
        // test's identity or secret out of the next.
        System.clearProperty(StandInSettings.AUTH_IDENTITY);
        System.clearProperty(StandInSettings.AUTH_PSK);
    }

    /** The service environment, with the implementation class named. */
    private static ServiceEnvironment environment() {
        // ServiceEnvironment.createInstance finds the implementation through this system property,
        // so the property must be set before the call below.
        System.setProperty(ServiceEnvironment.IMPLEMENTATION_CLASS_NAME_PROPERTY,
                "com.quavivex.cafe.core.ServiceEnvironmentImpl");
        return ServiceEnvironment.createInstance(SecureParticipantsDdsTest.class.getClassLoader());
    }

    private static DomainParticipantFactoryImpl factory(ServiceEnvironment env) {
        // The cast gives access to createParticipant(int, Properties), which the tests use to hand
        // each participant its own configuration.
        return (DomainParticipantFactoryImpl) org.omg.dds.domain.DomainParticipantFactory.getInstance(env);
    }


    /** Starts a participant that authenticates as identity with the pre-shared secret psk. */
    private DomainParticipant start(DomainParticipantFactoryImpl factory, Properties config, String identity, String psk) {
        // These properties are overwritten by the next start, so each participant must be fully
        // created before the next one is started.
        System.setProperty(StandInSettings.AUTH_IDENTITY, identity);
        System.setProperty(StandInSettings.AUTH_PSK, psk);
        DomainParticipant participant = factory.createParticipant(DOMAIN, config);
        participants.add(participant);
        return participant;
    }

    /**
     * Each call makes a new publisher and a new topic, and puts only the given reliability over
     * the publisher's default writer QoS.
     */
    private static DataWriter<NodeInfo> writer(DomainParticipant participant, String topic, Reliability reliability) {
        Publisher publisher = participant.createPublisher();
        return publisher.createDataWriter(participant.createTopic(topic, NodeInfo.class),
                publisher.getDefaultDataWriterQos().withPolicies(reliability));
    }

    /**
     * Mirrors writer on the subscriber side; the tests give writer and reader the same reliability
     * so the two match.
     */
    private static DataReader<NodeInfo> reader(DomainParticipant participant, String topic, Reliability reliability) {
        Subscriber subscriber = participant.createSubscriber();
        return subscriber.createDataReader(participant.createTopic(topic, NodeInfo.class),
                subscriber.getDefaultDataReaderQos().withPolicies(reliability));
    }

    /** The stand-in Authentication, counting the handshake messages it refuses. */
    public static class CountingAuthentication extends StandInAuthentication {
        /**
         * This counter is static because the test reads it directly while the participant builds
         * its own instance from the class name. It is never reset, so the test works with
         * differences taken after the first refusal.
         */
        static final AtomicInteger FAILED = new AtomicInteger();

        @Override
        public Pair<ValidationResult, DataHolder> processHandshake(DataHolder in, HandshakeHandle handle) {
            Pair<ValidationResult, DataHolder> result = super.processHandshake(in, handle);
            // Only VALIDATION_FAILED is counted; every result, counted or not, is returned
            // unchanged.
            if (result.getFirst() == ValidationResult.VALIDATION_FAILED) {
                FAILED.incrementAndGet();
            }
            return result;
        }
    }

    @Test
    void failedHandshakeIsRetriedAtTheRetryPeriod() throws Exception {
        DomainParticipantFactoryImpl factory = factory(environment());
        Properties[] configs = SecureLoopbackTest.peerConfigs();
        // Both sides get the counting class, so a refusal is counted on whichever side makes it.
        configs[0].setProperty("ddsi.security.authClassName", CountingAuthentication.class.getName());
        configs[1].setProperty("ddsi.security.authClassName", CountingAuthentication.class.getName());

        // the pre-shared secrets differ: every reply or final message is refused
        start(factory, configs[0], "left-node", "one secret");
        start(factory, configs[1], "right-node", "another secret");

        // Polls every 50 ms for up to 20 s until the first refusal shows up.
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
        while (CountingAuthentication.FAILED.get() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // first is the count when the first refusal was seen, and only the refusals in the next 2
        // s are measured. At one retry per 500 ms that is about four retries, or about eight
        // refusals if both sides refuse each one, which still fits under the limit of 10.
        int first = CountingAuthentication.FAILED.get();
        Thread.sleep(2000);
        int refused = CountingAuthentication.FAILED.get() - first;
        // RETRY_TIMEOUT_MS is 500 ms: a few retries in 2 s, not one per round trip
        assertTrue(first > 0 && refused >= 1 && refused <= 10, "handshakes refused in 2 s: " + refused);
    }

    /** Always starts the handshake, and counts the handshake handles it gets back. */
    public static class InitiatingAuthentication extends StandInAuthentication {
        /**
         * Static for the same reason as FAILED; only non-null handles are counted.
         */
        static final AtomicInteger RETURNED = new AtomicInteger();

        @Override
        public Pair<ValidationResult, IdentityHandle> validateRemoteIdentity(IdentityHandle local, DataHolder token,
                BuiltinTopicKey key) {
            Pair<ValidationResult, IdentityHandle> result = super.validateRemoteIdentity(local, token, key);
            // The superclass returns PENDING_HANDSHAKE_MESSAGE when the remote side is to start.
            // Rewriting it to PENDING_HANDSHAKE_REQUEST makes this side begin the handshake
            // whatever the order of the two keys.
            if (result.getFirst() == ValidationResult.VALIDATION_PENDING_HANDSHAKE_MESSAGE) {
                return new Pair<ValidationResult, IdentityHandle>(ValidationResult.VALIDATION_PENDING_HANDSHAKE_REQUEST,
                        result.getSecond());
            }
            return result;
        }

        @Override
        public boolean returnHandshakeHandle(HandshakeHandle handle) {
            // A null handle is still passed to the superclass, but it is not counted.
            if (handle != null) {
                RETURNED.incrementAndGet();
            }
            return super.returnHandshakeHandle(handle);
        }
    }

    /** Trusts no remote participant, so it never answers a handshake request. */
    public static class SilentAuthentication extends StandInAuthentication {
        @Override
        public Pair<ValidationResult, IdentityHandle> validateRemoteIdentity(IdentityHandle local, DataHolder token,
                BuiltinTopicKey key) {
            // Keeps the identity handle from the superclass but reports VALIDATION_FAILED, so this
            // side takes no part in any handshake.
            return new Pair<ValidationResult, IdentityHandle>(ValidationResult.VALIDATION_FAILED,
                    super.validateRemoteIdentity(local, token, key).getSecond());
        }
    }

    @Test
    void unansweredHandshakeEndsAtItsDeadline() throws Exception {
        DomainParticipantFactoryImpl factory = factory(environment());
        Properties[] configs = SecureLoopbackTest.peerConfigs();
        // The asking side always sends a request, and the silent side never replies to it.
        configs[0].setProperty("ddsi.security.authClassName", InitiatingAuthentication.class.getName());
        configs[1].setProperty("ddsi.security.authClassName", SilentAuthentication.class.getName());

        start(factory, configs[0], "asking-node", "dds secret");
        start(factory, configs[1], "silent-node", "dds secret");

        // the request is never answered: the state machine gives up after MAX_DURATION_MS (10 s)
        // and returns its handshake handle
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(25);
        // Polls every 100 ms for up to 25 s, which leaves 15 s past the 10 s limit before the test
        // gives up.
        while (InitiatingAuthentication.RETURNED.get() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(InitiatingAuthentication.RETURNED.get() > 0, "the unanswered handshake never ended");
    }

    @Test
    void securedParticipantsShareSamples() throws Exception {
        ServiceEnvironment env = environment();
        DomainParticipantFactoryImpl factory = factory(env);
        Properties[] configs = SecureLoopbackTest.peerConfigs();
        DomainParticipant p1 = start(factory, configs[0], "writer-node", "dds secret");
        DomainParticipant p2 = start(factory, configs[1], "reader-node", "dds secret");

        // Reliable on both ends, so the writer's and reader's QoS match.
        Reliability reliable = PolicyFactory.getPolicyFactory(env).Reliability().withReliable();
        DataWriter<NodeInfo> writer = writer(p1, "SecureNodeInfo", reliable);
        DataReader<NodeInfo> reader = reader(p2, "SecureNodeInfo", reliable);

        // authentication, matching and the key exchange take a few discovery rounds: write until the
        // reader gets the sample
        String info = null;
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        // Each pass writes a fresh sample, waits 300 ms, then takes everything queued. A sample
        // written once matching and the key exchange are done can then arrive.
        while (info == null && System.currentTimeMillis() < deadline) {
            writer.write(new NodeInfo("node-1", "secret state"));
            Thread.sleep(300);
            // take removes the samples, so a later pass only sees what arrived since this one.
            Sample.Iterator<NodeInfo> it = reader.take();
            try {
                while (it.hasNext()) {
                    Sample<NodeInfo> s = it.next();
                    // Samples that carry no data, such as pure state changes, are skipped.
                    if (s.getData() != null) {
                        info = s.getData().uuid + ": " + s.getData().info;
                    }
                }
            } finally {
                // The iterator is closed in finally so the samples are returned to the reader even
                // if reading them throws.
                it.close();
            }
        }
        // If nothing arrived before the 30 s deadline, info is still null and this assertion
        // fails.
        assertEquals("node-1: secret state", info);
    }

    @Test
    void disposeReachesASecureBestEffortReader() throws Exception {
        ServiceEnvironment env = environment();
        DomainParticipantFactoryImpl factory = factory(env);
        Properties[] configs = SecureLoopbackTest.peerConfigs();
        DomainParticipant p1 = start(factory, configs[0], "writer-node", "dds secret");
        DomainParticipant p2 = start(factory, configs[1], "reader-node", "dds secret");

        // Best effort on both ends, so nothing is resent and each write or dispose may be
        // delivered or lost.
        Reliability bestEffort = PolicyFactory.getPolicyFactory(env).Reliability().withBestEffort();
        DataWriter<NodeInfo> writer = writer(p1, "SecureBestEffortNodeInfo", bestEffort);
        DataReader<NodeInfo> reader = reader(p2, "SecureBestEffortNodeInfo", bestEffort);

        // write until the reader gets the sample, then dispose the instance by its handle alone
        boolean received = false, disposed = false;
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        // One loop with two phases: write until a sample with data is taken, then dispose on each
        // pass until a NOT_ALIVE_DISPOSED sample arrives. Both steps are repeated because
        // best-effort delivery may drop either one.
        while (!disposed && System.currentTimeMillis() < deadline) {
            if (received) {
                // The lookup sample fills in only "node-1" with a null info, so lookupInstance
                // must find the instance written earlier from that alone.
                writer.dispose(writer.lookupInstance(new NodeInfo("node-1", null)));
            } else {
                writer.write(new NodeInfo("node-1", "secret state"));
            }
            Thread.sleep(300);
            Sample.Iterator<NodeInfo> it = reader.take();
            try {
                while (it.hasNext()) {
                    Sample<NodeInfo> s = it.next();
                    // The |= keeps each flag once it is set, since later takes may hold only the
                    // dispose or nothing at all.
                    received |= s.getData() != null;
                    disposed |= s.getInstanceState() == InstanceState.NOT_ALIVE_DISPOSED;
                }
            } finally {
                it.close();
            }
        }
        // The message reports both flags, so a failure shows whether the sample or the dispose
        // never arrived.
        assertTrue(received && disposed, "received " + received + ", disposed " + disposed);
    }
}
