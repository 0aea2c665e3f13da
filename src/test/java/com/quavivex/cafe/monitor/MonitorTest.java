/*
 * Tests the HTTP monitor by creating participants through the DDS service environment, registering
 * one with a Monitor and fetching its pages over loopback with get, which stores each status in
 * the shared static code. One test uses a single solo participant and checks that a path naming
 * only the participant id answers 404. The other test creates two participants on freshly reserved
 * loopback ports. The first gets a topic with a writer and a reader, and the second publishes a
 * protobuf topic. After a discovery wait the test checks the root page, the static assets and the
 * topic, discovery and local sections. Each test closes its participants and removes the first
 * from the monitor in a finally block.
 */
package com.quavivex.cafe.monitor;

import static com.quavivex.cafe.ddsi.LoopbackSupport.soloConfig;
import static com.quavivex.cafe.ddsi.LoopbackSupport.udpConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavivex.agentv.core.types.NodeInfo;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.monitor.utils.Utils;
import com.quavivex.cafe.protobuf.TestMessages.Reading;

import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.topic.Topic;

/**
 * The HTTP monitor of a participant serves, on loopback, its page, style sheet and script,
 * its local entities, its topics and the entities it discovered (a second participant); an unknown
 * section answers 404.
 */
class MonitorTest {

    private static final int DOMAIN = 62;
    private static final String HOST = "127.0.0.1";

    /**
     * Status of the most recent get; tests read it right after the call, so it is shared by every
     * test and only valid until the next get.
     */
    private static int code;

    private static String get(int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + HOST + ":" + port + path).openConnection();
        code = c.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so the body
        // then comes from the error stream; ISO-8859-1 maps every byte to one char, so any body
        // decodes.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Loopback, multicast off, both participants as unicast peers. */
    private static Properties loopback(int[] ports, int n) {
        // Participant n uses ports[2n] and ports[2n+1], so n = 1 takes ports[2] and ports[3]; the
        // peer list names the first port of each participant, ports[0] and ports[2], and is the
        // same for both.
        return udpConfig(HOST, ports[2 * n], ports[2 * n + 1], HOST + ":" + ports[0] + "," + HOST + ":" + ports[2]);
    }

    @Test
    void participantPathWithoutSectionAnswers404() throws Exception {
        // Set only when absent, so a value given on the command line wins;
        // ServiceEnvironment.createInstance reads this property to choose the implementation.
        if (System.getProperty("org.omg.dds.serviceClassName") == null) {
            System.setProperty("org.omg.dds.serviceClassName", "com.quavivex.cafe.core.ServiceEnvironmentImpl");
        }
        ServiceEnvironment env = ServiceEnvironment.createInstance(MonitorTest.class.getClassLoader());
        DomainParticipantFactoryImpl factory = (DomainParticipantFactoryImpl) DomainParticipantFactory.getInstance(env);
        // DOMAIN + 1 keeps this participant apart from the two that the other test creates on
        // DOMAIN.
        DomainParticipantImpl p = (DomainParticipantImpl) factory.createParticipant(DOMAIN + 1, soloConfig());
        Monitor monitor = new Monitor();
        try {
            monitor.addParticipant(p);
            int port = monitor.server.getAddress().getPort();
            // The path holds only the participant id, with no section after it.
            assertEquals("404 (Page Not Found!)", get(port, "/" + p.getDDSIParticipant().get_Id()));
            assertEquals(404, code);
        } finally {
            p.close();
            monitor.deleteParticipant(p);
        }
    }

    @Test
    void servesParticipantPages() throws Exception {
        if (System.getProperty("org.omg.dds.serviceClassName") == null) {
            System.setProperty("org.omg.dds.serviceClassName", "com.quavivex.cafe.core.ServiceEnvironmentImpl");
        }
        ServiceEnvironment env = ServiceEnvironment.createInstance(MonitorTest.class.getClassLoader());
        DomainParticipantFactoryImpl factory = (DomainParticipantFactoryImpl) DomainParticipantFactory.getInstance(env);
        int[] ports = new int[4];
        InetAddress loopback = InetAddress.getByName(HOST);
        // Binding to port 0 lets the system pick four free loopback ports; the sockets close when
        // the try ends, which frees those ports for the participants created next.
        try (DatagramSocket s0 = new DatagramSocket(0, loopback); DatagramSocket s1 = new DatagramSocket(0, loopback);
                DatagramSocket s2 = new DatagramSocket(0, loopback); DatagramSocket s3 = new DatagramSocket(0, loopback)) {
            ports[0] = s0.getLocalPort();
            ports[1] = s1.getLocalPort();
            ports[2] = s2.getLocalPort();
            ports[3] = s3.getLocalPort();
        }
        DomainParticipantImpl p = (DomainParticipantImpl) factory.createParticipant(DOMAIN, loopback(ports, 0));
        DomainParticipantImpl other = (DomainParticipantImpl) factory.createParticipant(DOMAIN, loopback(ports, 1));
        Monitor monitor = new Monitor();
        try {
            Topic<NodeInfo> topic = p.createTopic("MonitorTestTopic", NodeInfo.class);
            p.createPublisher().createDataWriter(topic);
            p.createSubscriber().createDataReader(topic);
            // known to p only through discovery; its protobuf type name holds a '$'
            other.createPublisher().createDataWriter(other.createTopic("MonitorProtoTopic", Reading.class));
            monitor.addParticipant(p);
            int port = monitor.server.getAddress().getPort();
            int id = p.getDDSIParticipant().get_Id();
            // The GUID in the form the monitor uses in its URLs, looked for later in the discovery
            // page.
            String otherGuid = Utils.guidToURL(((Participant) other.getDDSIParticipant()).getGUID_t());
            // A fixed wait, not a poll; the discovery assertions below depend on it being long
            // enough.
            Thread.sleep(3000); // the two participants discover each other

            String root = get(port, "/");
            assertTrue(root.contains("DomainParticipant " + id), root);
            assertTrue(root.contains("id=\"rightpanel\""), root);
            assertTrue(root.contains("DataWriter [MonitorTestTopic"), root); // local entities
            assertTrue(root.contains("DataReader [MonitorTestTopic"), root);
            assertTrue(get(port, "/css/style.css").contains(".treenode"));
            assertTrue(get(port, "/js/tree_functions.js").contains("function openCloseNode"));
            String topics = get(port, "/" + id + "/" + Utils.MAGIC_TOPIC);
            // The remote topic's type name is the Java binary name of the nested protobuf class,
            // which contains '$'.
            assertTrue(topics.contains("MonitorTestTopic") && topics.contains("TestMessages$Reading"), topics);
            String remoteTopic = get(port, "/" + id + "/" + Utils.MAGIC_TOPIC + "/MonitorProtoTopic");
            assertTrue(remoteTopic.contains("<h2>Topic MonitorProtoTopic"), remoteTopic);
            String discovery = get(port, "/" + id + "/" + Utils.MAGIC_DISCOVERED);
            assertTrue(discovery.contains(otherGuid), discovery);
            assertTrue(get(port, "/" + id + "/" + Utils.MAGIC_LOCAL + "/data").startsWith("<h2>DomainParticipant"));

            // XX names no section, so it must give the same 404 body as the id-only path.
            String unknown = get(port, "/" + id + "/XX");
            assertEquals(404, code);
            assertEquals("404 (Page Not Found!)", unknown);
        } finally {
            p.close();
            other.close();
            monitor.deleteParticipant(p);
        }
    }
}
