/*
 * Starts two participants on domain 43 that talk over UDP on loopback, each listing both discovery
 * ports as unicast peers, so they find each other without multicast. The first participant's
 * builtin DCPSParticipant and DCPSPublication readers are looked up before the second one starts.
 * The test then polls them until the second participant and its writer on topic "Builtin" appear.
 * CM topics are switched on in each participant's config, so a CMParticipant reader must also
 * exist. Participants go into an instance list and are closed after each test.
 */
package com.quavivex.cafe.sub.builtin;

import static com.quavivex.cafe.ddsi.LoopbackSupport.udpConfig;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.Sample;
import org.omg.dds.topic.ParticipantBuiltinTopicData;
import org.omg.dds.topic.PublicationBuiltinTopicData;
import org.omg.dds.topic.Topic;

import com.quavivex.agentv.core.types.NodeInfo;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

/**
 * Two participants in one process on loopback (each other's unicast peers): the first one's builtin
 * readers see the second participant and its writer; CM topics are readable when subscribed.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class BuiltinTopicsTest {

    private static final int DOMAIN = 43;

    private final List<DomainParticipant> participants = new ArrayList<DomainParticipant>();

    @AfterEach
    void close() {
        for (DomainParticipant p : participants) {
            p.closeContainedEntities();
            p.close();
        }
        participants.clear();
    }

    /**
     * Adds ddsi.discovery.subscribeCMTopics=true to the UDP config; the CMParticipant lookup below
     * relies on it.
     */
    private static Properties loopback(int discoveryPort, int dataPort, String peers) {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        Properties props = udpConfig(host, discoveryPort, dataPort, peers);
        props.setProperty("ddsi.discovery.subscribeCMTopics", "true");
        return props;
    }

    /**
     * Samples whose getData() is null are skipped, so only samples carrying data are returned; the
     * iterator is closed in finally.
     */
    private static <T> List<T> read(DataReader<T> reader) throws Exception {
        List<T> result = new ArrayList<T>();
        Sample.Iterator<T> it = reader.read();
        try {
            while (it.hasNext()) {
                Sample<T> s = it.next();
                if (s.getData() != null) {
                    result.add(s.getData());
                }
            }
        } finally {
            it.close();
        }
        return result;
    }

    @Test
    void discoveredParticipantAndPublication() throws Exception {
        System.setProperty(ServiceEnvironment.IMPLEMENTATION_CLASS_NAME_PROPERTY,
                "com.quavivex.cafe.core.ServiceEnvironmentImpl");
        ServiceEnvironment env = ServiceEnvironment.createInstance(BuiltinTopicsTest.class.getClassLoader());
        DomainParticipantFactoryImpl factory = (DomainParticipantFactoryImpl) DomainParticipantFactory.getInstance(env);
        InetAddress lo = InetAddress.getLoopbackAddress();
        // Binds four sockets to ephemeral loopback ports before closing any, so the system hands
        // out four distinct ports. They are then closed to free them for the participants: ports 0
        // and 1 go to the first participant (discovery, data) and ports 2 and 3 to the second.
        int[] ports = new int[4];
        DatagramSocket[] sockets = new DatagramSocket[4];
        for (int i = 0; i < 4; i++) {
            sockets[i] = new DatagramSocket(0, lo);
            ports[i] = sockets[i].getLocalPort();
        }
        for (DatagramSocket s : sockets) {
            s.close();
        }
        String host = lo.getHostAddress();
        String peers = host + ":" + ports[0] + "," + host + ":" + ports[2];

        DomainParticipant first = factory.createParticipant(DOMAIN, loopback(ports[0], ports[1], peers));
        participants.add(first);
        // Builtin readers are found by builtin topic name on the builtin subscriber.
        DataReader<ParticipantBuiltinTopicData> participantsReader =
                first.getBuiltinSubscriber().lookupDataReader("DCPSParticipant");
        DataReader<PublicationBuiltinTopicData> publicationsReader =
                first.getBuiltinSubscriber().lookupDataReader("DCPSPublication");
        assertNotNull(participantsReader);
        assertNotNull(publicationsReader);
        assertNotNull(first.getBuiltinSubscriber().lookupDataReader("CMParticipant"));

        DomainParticipant second = factory.createParticipant(DOMAIN, loopback(ports[2], ports[3], peers));
        participants.add(second);
        Topic<NodeInfo> topic = second.createTopic("Builtin", NodeInfo.class);
        second.createPublisher().createDataWriter(topic);

        boolean participantSeen = false, publicationSeen = false;
        // Polls at most 50 times 200 ms, about 10 seconds. participantSeen is reassigned on every
        // pass, but read() leaves samples in the reader, so a participant sample seen once is seen
        // again.
        for (int i = 0; i < 50 && !(participantSeen && publicationSeen); i++) {
            Thread.sleep(200);
            participantSeen = !read(participantsReader).isEmpty();
            for (PublicationBuiltinTopicData p : read(publicationsReader)) {
                // The expected type name is the Java class name with "." turned into "::", so
                // com.quavivex.agentv.core.types.NodeInfo becomes
                // com::quavivex::agentv::core::types::NodeInfo.
                if ("Builtin".equals(p.getTopicName()) && NodeInfo.class.getName().replace(".", "::").equals(p.getTypeName())) {
                    publicationSeen = true;
                }
            }
        }
        assertTrue(participantSeen, "no DCPSParticipant sample");
        assertTrue(publicationSeen, "no DCPSPublication sample for Builtin");
    }
}
