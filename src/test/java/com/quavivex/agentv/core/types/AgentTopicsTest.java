/*
 * Runs the agent types through real DDS topics on one participant, which is created once from
 * soloConfig before all tests and closed after them. Each test gets a matched reliable KEEP_ALL
 * writer and reader from pair, writes samples, and polls them back with take or read. Calls to
 * lookupInstance on the writer and reader then show which fields make up the instance key.
 */
package com.quavivex.agentv.core.types;

import static com.quavivex.cafe.ddsi.LoopbackSupport.soloConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.pub.Publisher;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.Subscriber;
import org.omg.dds.topic.Topic;

/**
 * The agent IDL types as topic types through the DDS API, on one participant on loopback
 * (multicast off, itself as unicast peer): keyed NodeInfo / MicrosvcRepoEntry samples (their
 * @KeyList keys make the instances) and the MicrosvcAction union in each of its cases.
 */
class AgentTopicsTest {

    private static final int DOMAIN = 63;

    private static ServiceEnvironment env;
    private static PolicyFactory pf;
    private static DomainParticipant participant;

    @BeforeAll
    static void createParticipant() throws Exception {
        // Set only when absent, so a service class chosen on the command line is kept.
        if (System.getProperty("org.omg.dds.serviceClassName") == null) {
            System.setProperty("org.omg.dds.serviceClassName", "com.quavivex.cafe.core.ServiceEnvironmentImpl");
        }
        env = ServiceEnvironment.createInstance(AgentTopicsTest.class.getClassLoader());
        pf = env.getSPI().getPolicyFactory();
        Properties props = soloConfig();
        // The cast reaches the implementation's createParticipant overload, which takes the
        // Properties built by soloConfig.
        participant = ((DomainParticipantFactoryImpl) DomainParticipantFactory.getInstance(env)).createParticipant(DOMAIN, props);
    }

    @AfterAll
    static void closeParticipant() {
        if (participant != null) {
            participant.close();
        }
    }

    /** A reliable KEEP_ALL writer and reader of the topic, matched. */
    private static <T> List<Object> pair(Topic<T> topic) throws Exception {
        // Each call makes its own subscriber and publisher. Both endpoints come back in an untyped
        // list, with the writer at index 0 and the reader at index 1, which callers cast back.
        Subscriber sub = participant.createSubscriber();
        DataReader<T> reader = sub.createDataReader(topic, sub.getDefaultDataReaderQos().withPolicies(
                pf.Reliability().withReliable(), pf.History().withKeepAll()));
        Publisher pub = participant.createPublisher();
        DataWriter<T> writer = pub.createDataWriter(topic, pub.getDefaultDataWriterQos().withPolicies(
                pf.Reliability().withReliable(), pf.History().withKeepAll()));
        // Waits at most 50 × 100 ms = 5 s for both sides to report a match. It does not fail on
        // timeout; a missing match shows up later as missing samples.
        for (int i = 0; i < 50 && (writer.getPublicationMatchedStatus().getCurrentCount() == 0
                || reader.getSubscriptionMatchedStatus().getCurrentCount() == 0); i++) {
            Thread.sleep(100);
        }
        List<Object> both = new ArrayList<Object>();
        both.add(writer);
        both.add(reader);
        return both;
    }

    private static <T> List<T> take(DataReader<T> reader, int count) throws Exception {
        List<T> data = new ArrayList<T>();
        // Polls at most 50 times, 100 ms apart, until count samples are held. take removes what it
        // returns, so no sample is counted twice. Samples with null data carry no value and are
        // skipped. The list can be shorter than count, and callers assert its size.
        for (int i = 0; i < 50 && data.size() < count; i++) {
            Thread.sleep(100);
            Sample.Iterator<T> it = reader.take();
            while (it.hasNext()) {
                T d = it.next().getData();
                if (d != null) {
                    data.add(d);
                }
            }
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    @Test
    void keyedSamplesRoundTrip() throws Exception {
        Topic<NodeInfo> nodes = participant.createTopic("AgentNodeInfo", NodeInfo.class);
        List<Object> n = pair(nodes);
        DataWriter<NodeInfo> nodeWriter = (DataWriter<NodeInfo>) n.get(0);
        nodeWriter.write(new NodeInfo("node-1", "up"));
        nodeWriter.write(new NodeInfo("node-2", "up"));
        nodeWriter.write(new NodeInfo("node-1", "busy"));
        List<NodeInfo> gotNodes = take((DataReader<NodeInfo>) n.get(1), 3);
        assertEquals(3, gotNodes.size());
        // Groups the info values by uuid, in arrival order within each key.
        Map<String, List<String>> byKey = new HashMap<String, List<String>>();
        for (NodeInfo d : gotNodes) {
            if (!byKey.containsKey(d.uuid)) {
                byKey.put(d.uuid, new ArrayList<String>());
            }
            byKey.get(d.uuid).add(d.info);
        }
        // KEEP_ALL keeps both node-1 samples, in the order written, even though they share one
        // instance.
        assertEquals(java.util.Arrays.asList("up", "busy"), byKey.get("node-1"));
        assertEquals(java.util.Arrays.asList("up"), byKey.get("node-2"));
        // the key is uuid alone: info does not change the instance
        assertEquals(nodeWriter.lookupInstance(new NodeInfo("node-1", "up")), nodeWriter.lookupInstance(new NodeInfo("node-1", "x")));
        // With info null, the handles still differ by uuid alone.
        assertNotEquals(nodeWriter.lookupInstance(new NodeInfo("node-1", null)), nodeWriter.lookupInstance(new NodeInfo("node-2", null)));

        Topic<MicrosvcRepoEntry> repo = participant.createTopic("AgentMicrosvcRepo", MicrosvcRepoEntry.class);
        List<Object> r = pair(repo);
        DataWriter<MicrosvcRepoEntry> repoWriter = (DataWriter<MicrosvcRepoEntry>) r.get(0);
        DataReader<MicrosvcRepoEntry> repoReader = (DataReader<MicrosvcRepoEntry>) r.get(1);
        repoWriter.write(new MicrosvcRepoEntry("node-1", "a.jar"));
        repoWriter.write(new MicrosvcRepoEntry("node-1", "b.jar"));
        Map<InstanceHandle, String> instances = new HashMap<InstanceHandle, String>();
        // read leaves samples in the reader, so the same sample returns on later polls. Keying the
        // map by instance handle folds those repeats. The loop stops once two distinct instances
        // have been seen, or after 5 s.
        for (int i = 0; i < 50 && instances.size() < 2; i++) {
            Thread.sleep(100);
            Sample.Iterator<MicrosvcRepoEntry> it = repoReader.read();
            while (it.hasNext()) {
                Sample<MicrosvcRepoEntry> s = it.next();
                if (s.getData() != null) {
                    instances.put(s.getInstanceHandle(), s.getData().nodeId + "/" + s.getData().microsvc);
                }
            }
        }
        // the key is (nodeId, microsvc): one instance per microservice of a node
        assertEquals(2, instances.size(), instances.toString());
        // The same key gives the same handle on the writer side and the reader side.
        assertEquals(repoWriter.lookupInstance(new MicrosvcRepoEntry("node-1", "a.jar")),
                repoReader.lookupInstance(new MicrosvcRepoEntry("node-1", "a.jar")));
    }

    @SuppressWarnings("unchecked")
    @Test
    void microsvcActionUnionCases() throws Exception {
        Topic<MicrosvcAction> actions = participant.createTopic("AgentMicrosvcAction", MicrosvcAction.class);
        List<Object> a = pair(actions);
        DataWriter<MicrosvcAction> writer = (DataWriter<MicrosvcAction>) a.get(0);
        MicrosvcActionCase start = new MicrosvcActionCase();
        start.start(new StartMicrosvc("a.jar"));
        MicrosvcActionCase stop = new MicrosvcActionCase();
        stop.stop(new StopMicrosvc("b.jar"));
        writer.write(new MicrosvcAction(start));
        writer.write(new MicrosvcAction(stop));
        // The assertions below rely on the samples arriving in write order.
        List<MicrosvcAction> got = take((DataReader<MicrosvcAction>) a.get(1), 2);
        assertEquals(2, got.size());
        // The discriminator selects the union branch; start() and stop() read the matching branch
        // value.
        assertEquals(MicrosvcActionKind.A_START, got.get(0).action.discriminator());
        assertEquals("a.jar", got.get(0).action.start().microsvc);
        assertEquals(MicrosvcActionKind.A_STOP, got.get(1).action.discriminator());
        assertEquals("b.jar", got.get(1).action.stop().microsvc);
    }
}
