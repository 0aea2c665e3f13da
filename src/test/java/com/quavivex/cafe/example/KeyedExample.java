package com.quavivex.cafe.example;

import java.util.concurrent.TimeUnit;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.Sample;
import org.omg.dds.topic.Topic;

import com.quavivex.agentv.core.types.NodeInfo;

/**
 * The README's example: one process, one participant, a topic of the keyed IDL type NodeInfo (key: uuid),
 * a writer and a reader. Writes a few samples, disposes one instance and prints what the reader takes.
 * Start it with -Dorg.omg.dds.serviceClassName=com.quavivex.cafe.core.ServiceEnvironmentImpl.
 */
public final class KeyedExample {

    public static void main(String[] args) throws Exception {
        ServiceEnvironment env = ServiceEnvironment.createInstance(KeyedExample.class.getClassLoader());
        DomainParticipant participant = DomainParticipantFactory.getInstance(env).createParticipant(0);
        try {
            Topic<NodeInfo> topic = participant.createTopic("NodeInfo", NodeInfo.class);
            DataWriter<NodeInfo> writer = participant.createPublisher().createDataWriter(topic);
            DataReader<NodeInfo> reader = participant.createSubscriber().createDataReader(topic);
            Thread.sleep(500); // let the reader and the writer match

            writer.write(new NodeInfo("node-1", "up"));
            writer.write(new NodeInfo("node-2", "up"));
            writer.write(new NodeInfo("node-1", "busy"));
            writer.dispose(writer.lookupInstance(new NodeInfo("node-2", null)));
            Thread.sleep(500);

            Sample.Iterator<NodeInfo> samples = reader.take();
            try {
                while (samples.hasNext()) {
                    Sample<NodeInfo> sample = samples.next();
                    NodeInfo node = sample.getData();
                    System.out.println(sample.getInstanceState() + " "
                            + (node == null ? "(no data)" : node.uuid + ": " + node.info));
                }
            } finally {
                samples.close();
            }
        } finally {
            participant.close();
        }
        System.exit(0);
    }

    private KeyedExample() {
    }
}
