package com.quavivex.cafe.monitor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;

import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.domain.DomainParticipantFactory;

/**
 * Job 19: the HTTP monitor serves its page, style sheet and script, and the participant's
 * entities, topics and discovery sections.
 */
class MonitorTest {

    private static final int DOMAIN = 62;

    private static String get(int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    void servesParticipantPages() throws Exception {
        if (System.getProperty("org.omg.dds.serviceClassName") == null) {
            System.setProperty("org.omg.dds.serviceClassName", "com.quavivex.cafe.core.ServiceEnvironmentImpl");
        }
        ServiceEnvironment env = ServiceEnvironment.createInstance(MonitorTest.class.getClassLoader());
        DomainParticipantFactoryImpl factory = (DomainParticipantFactoryImpl) DomainParticipantFactory.getInstance(env);
        // loopback, multicast off, itself as unicast peer
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int discoveryPort, dataPort;
        try (DatagramSocket s1 = new DatagramSocket(0, loopback); DatagramSocket s2 = new DatagramSocket(0, loopback)) {
            discoveryPort = s1.getLocalPort();
            dataPort = s2.getLocalPort();
        }
        Properties props = new Properties();
        props.setProperty("ddsi.network.interface", "127.0.0.1");
        props.setProperty("ddsi.discovery.udp.allowMulticast", "false");
        props.setProperty("ddsi.discovery.udp.peers", "127.0.0.1:" + discoveryPort);
        props.setProperty("ddsi.discovery.udp.unicast.port", Integer.toString(discoveryPort));
        props.setProperty("ddsi.data.udp.unicast.port", Integer.toString(dataPort));
        DomainParticipantImpl p = (DomainParticipantImpl) factory.createParticipant(DOMAIN, props);
        Monitor monitor = new Monitor();
        try {
            monitor.addParticipant(p);
            int port = monitor.server.getAddress().getPort();
            int id = p.getDDSIParticipant().get_Id();

            String root = get(port, "/");
            assertTrue(root.contains("DomainParticipant " + id), root);
            assertTrue(root.contains("id=\"rightpanel\""), root);
            assertTrue(get(port, "/css/style.css").contains(".treenode"));
            assertTrue(get(port, "/js/tree_functions.js").contains("function openCloseNode"));
            assertTrue(get(port, "/" + id + "/TO").contains("Topics"));
            assertTrue(get(port, "/" + id + "/DI").contains("Discovery"));
            assertTrue(get(port, "/" + id + "/LO/data").startsWith("<h2>DomainParticipant"));
        } finally {
            p.close();
            monitor.deleteParticipant(p);
        }
    }
}
