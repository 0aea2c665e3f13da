/*
 * startService picks six free loopback ports and starts a DurabilityService as participant 0.
 * Participants 1 and 2, the writer and reader sides, are made by participant, and all three list
 * each other's discovery ports as unicast peers. Fixed sleeps give discovery time to run, so the
 * order matters: the writer's samples must reach the service before the writer side closes, and
 * the reader side must see the service before its TRANSIENT reader is created. The third test
 * instead builds two participants on ports of their own that do not list the service. stopAll
 * closes the participants and then the service.
 */
package com.quavivex.cafe.ddsi.durability;

import static com.quavivex.cafe.ddsi.LoopbackSupport.udpConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavivex.agentv.core.types.NodeInfo;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.pub.Publisher;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.DataReaderQos;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.Subscriber;
import org.omg.dds.topic.Topic;

import standin.dds.durability.DurabilityService;

/**
 * TRANSIENT readers ask the durability service (the stand-in) for historical data through
 * ClientDurability. A late reader gets the samples of a writer that has left; a reader of a topic
 * the service does not hold gets an empty answer (a COMPLETE link with no bead); a reader that finds
 * no service gives the alignment up and still gets live samples.
 */
class ClientDurabilityTest {

    private static final int DOMAIN = 61;
    private static final String HOST = "127.0.0.1";

    private ServiceEnvironment env;
    private DomainParticipantFactoryImpl factory;
    private PolicyFactory pf;
    private DurabilityService service;
    private final List<DomainParticipant> participants = new ArrayList<DomainParticipant>();

    // discovery and data ports of the service, the writer side and the reader side
    private final int[] ports = new int[6];
    /**
     * Lists the discovery ports of all three participants, so each one can reach the other two.
     */
    private String peers;

    /** Loopback, multicast off, the three participants as unicast peers. */
    private Properties loopback(int n) {
        // n picks a pair of ports: 0 is the service, 1 the writer side and 2 the reader side. For
        // n = 2 that is ports[4] and ports[5].
        return udpConfig(HOST, ports[2 * n], ports[2 * n + 1], peers);
    }

    @BeforeEach
    void startService() throws Exception {
        // Set only when absent, so a value given on the command line is kept.
        if (System.getProperty("org.omg.dds.serviceClassName") == null) {
            System.setProperty("org.omg.dds.serviceClassName", "com.quavivex.cafe.core.ServiceEnvironmentImpl");
        }
        env = ServiceEnvironment.createInstance(ClientDurabilityTest.class.getClassLoader());
        factory = (DomainParticipantFactoryImpl) DomainParticipantFactory.getInstance(env);
        pf = env.getSPI().getPolicyFactory();

        InetAddress loopback = InetAddress.getByName(HOST);
        List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
        try {
            // All six sockets stay open together, so the ports handed out differ from one another.
            // They are closed afterwards so the participants can bind them.
            for (int i = 0; i < ports.length; i++) {
                DatagramSocket s = new DatagramSocket(0, loopback);
                sockets.add(s);
                ports[i] = s.getLocalPort();
            }
        } finally {
            for (DatagramSocket s : sockets) {
                s.close();
            }
        }
        peers = HOST + ":" + ports[0] + "," + HOST + ":" + ports[2] + "," + HOST + ":" + ports[4];
        // The service uses pair 0 and the same peer list.
        service = new DurabilityService(DOMAIN, loopback(0));
    }

    @AfterEach
    void stopAll() {
        for (DomainParticipant p : participants) {
            p.close();
        }
        participants.clear();
        service.close();
    }

    private DomainParticipant participant(int n) {
        DomainParticipant p = factory.createParticipant(DOMAIN, loopback(n));
        participants.add(p);
        return p;
    }

    /**
     * Durability, reliability and history match the writers' QoS in this class. With keep-last 1,
     * each key keeps only its newest sample.
     */
    private DataReaderQos transientReaderQos(Subscriber sub) {
        return sub.getDefaultDataReaderQos().withPolicies(
                pf.Durability().withTransient(), pf.Reliability().withReliable(), pf.History().withKeepLast(1));
    }

    @Test
    void lateReaderGetsStoredSamples() throws Exception {
        DomainParticipant writerSide = participant(1);
        Topic<NodeInfo> wt = writerSide.createTopic("ClientDurabilityTest", NodeInfo.class);
        Publisher pub = writerSide.createPublisher();
        DataWriter<NodeInfo> writer = pub.createDataWriter(wt, pub.getDefaultDataWriterQos().withPolicies(
                pf.Durability().withTransient(), pf.Reliability().withReliable(), pf.History().withKeepLast(1)));
        Thread.sleep(3000); // the service discovers the writer and reads its topic
        // Two keys, with n1 written twice, so a late reader should see "new" for n1 and "only" for
        // n2.
        writer.write(new NodeInfo("n1", "old"));
        writer.write(new NodeInfo("n2", "only"));
        writer.write(new NodeInfo("n1", "new"));
        Thread.sleep(2000);
        // The writer side is gone before the reader exists, so any samples can only come from the
        // service. It is removed from the list so stopAll does not close it a second time.
        writerSide.close();
        participants.remove(writerSide);

        DomainParticipant readerSide = participant(2);
        Topic<NodeInfo> rt = readerSide.createTopic("ClientDurabilityTest", NodeInfo.class);
        Subscriber sub = readerSide.createSubscriber();
        Thread.sleep(3000); // the reader side discovers the service
        DataReader<NodeInfo> reader = sub.createDataReader(rt, transientReaderQos(sub));
        // Waits up to 10 s for the historical data to be aligned.
        reader.waitForHistoricalData(10, TimeUnit.SECONDS);

        Map<String, String> got = new HashMap<String, String>();
        // A bound one minute before now, so any source timestamp set by the writer in this run is
        // above it, while a zero or unset time is not.
        long startedMs = System.currentTimeMillis() - 60000;
        long oldestMs = Long.MAX_VALUE;
        // read leaves the samples in the reader; each key is put into the map at most once per
        // data sample.
        Sample.Iterator<NodeInfo> it = reader.read();
        while (it.hasNext()) {
            Sample<NodeInfo> sample = it.next();
            NodeInfo d = sample.getData();
            if (d != null) {
                got.put(d.uuid, d.info);
                // Keeps the earliest source timestamp across all samples that carry data.
                oldestMs = Math.min(oldestMs, sample.getSourceTimestamp().getTime(TimeUnit.MILLISECONDS));
            }
        }
        assertEquals("new", got.get("n1"));
        assertEquals("only", got.get("n2"));
        // the source timestamps are the writer's (the bead's seconds and nanoseconds)
        assertTrue(oldestMs > startedMs, "source timestamp " + oldestMs);
    }

    @Test
    void topicNotHeldGetsEmptyAnswer() throws Exception {
        DomainParticipant readerSide = participant(2);
        Topic<NodeInfo> rt = readerSide.createTopic("ClientDurabilityTestNotHeld", NodeInfo.class);
        Subscriber sub = readerSide.createSubscriber();
        Thread.sleep(3000); // the reader side discovers the service
        DataReader<NodeInfo> reader = sub.createDataReader(rt, transientReaderQos(sub));
        // alignment completes only on the service's COMPLETE link: without an answer this times out
        reader.waitForHistoricalData(10, TimeUnit.SECONDS);
        Sample.Iterator<NodeInfo> it = reader.read();
        // After the alignment completes, the reader holds nothing for this topic.
        assertFalse(it.hasNext(), "no sample for a topic the service does not hold");
    }

    @Test
    void liveSampleArrivesAfterAlignmentIsAbandoned() throws Exception {
        // two participants that only know each other: no durability service answers the reader
        int[] own = new int[4];
        List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
        try {
            // own[0] and own[1] go to the writer side, and own[2] and own[3] go to the reader
            // side.
            for (int i = 0; i < own.length; i++) {
                DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(HOST));
                sockets.add(s);
                own[i] = s.getLocalPort();
            }
        } finally {
            for (DatagramSocket s : sockets) {
                s.close();
            }
        }
        // Only these two discovery ports are listed, so the service started in startService is
        // never contacted even though it is running.
        String ownPeers = HOST + ":" + own[0] + "," + HOST + ":" + own[2];
        Properties readerProps = udpConfig(HOST, own[2], own[3], ownPeers);
        // The comment below the writer setup reads this value as 1 s.
        readerProps.setProperty("ddsi.durability.alignment.timeout", "1");
        DomainParticipant writerSide = factory.createParticipant(DOMAIN, udpConfig(HOST, own[0], own[1], ownPeers));
        participants.add(writerSide);
        DomainParticipant readerSide = factory.createParticipant(DOMAIN, readerProps);
        participants.add(readerSide);

        Topic<NodeInfo> wt = writerSide.createTopic("ClientDurabilityTestAbandoned", NodeInfo.class);
        Publisher pub = writerSide.createPublisher();
        DataWriter<NodeInfo> writer = pub.createDataWriter(wt, pub.getDefaultDataWriterQos().withPolicies(
                pf.Durability().withTransient(), pf.Reliability().withReliable(), pf.History().withKeepLast(1)));
        Topic<NodeInfo> rt = readerSide.createTopic("ClientDurabilityTestAbandoned", NodeInfo.class);
        Subscriber sub = readerSide.createSubscriber();
        DataReader<NodeInfo> reader = sub.createDataReader(rt, transientReaderQos(sub));
        Thread.sleep(3000); // the two sides match, and the alignment is given up after 1 s

        writer.write(new NodeInfo("n1", "live"));
        String got = null;
        // Polls at most 50 times, 200 ms apart, for about 10 s in all, and stops as soon as a
        // sample with data is read.
        for (int i = 0; i < 50 && got == null; i++) {
            Thread.sleep(200);
            Sample.Iterator<NodeInfo> it = reader.read();
            while (it.hasNext()) {
                NodeInfo d = it.next().getData();
                if (d != null) {
                    got = d.info;
                }
            }
        }
        // got stays null if no data sample arrived in the 10 s of polling.
        assertEquals("live", got, "a sample written after the alignment was abandoned");
    }
}
