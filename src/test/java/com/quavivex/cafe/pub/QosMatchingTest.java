/*
 * Runs one participant on domain 44, built from soloConfig, that all tests share through static
 * fields set in @BeforeAll and closed in @AfterAll. Each test uses its own topic name ("Qos",
 * "EmptyPartition", "Deadline"), so endpoints from different tests do not match each other. Each
 * test builds writers and readers with QoS from the PolicyFactory pf and waits for matching,
 * either with a wait set or with polling loops. It then checks matched counts, delivered samples
 * or deadline statuses, and the count helper drains take() iterators.
 */
package com.quavivex.cafe.pub;

import static com.quavivex.cafe.ddsi.LoopbackSupport.soloConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.StatusCondition;
import org.omg.dds.core.WaitSet;
import org.omg.dds.core.event.OfferedDeadlineMissedEvent;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.pub.DataWriterAdapter;
import org.omg.dds.pub.Publisher;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.Subscriber;
import org.omg.dds.topic.Topic;

import com.quavivex.agentv.core.types.NodeInfo;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

/**
 * QoS through the DCPS layer: a status condition on publication-matched in a wait set, incompatible
 * reliability does not match, partitions (with a wildcard) decide who gets data, equal deadlines match
 * and requested and offered deadline misses are reported.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class QosMatchingTest {

    /**
     * Differs from domains 42 and 43 used by ContentFilterTest and BuiltinTopicsTest.
     */
    private static final int DOMAIN = 44;

    /**
     * Shared by all tests; created once in createParticipant, after env and pf, because it is
     * built from them.
     */
    private static DomainParticipant participant;
    private static ServiceEnvironment env;
    private static PolicyFactory pf;

    @BeforeAll
    static void createParticipant() throws Exception {
        // Must be set before ServiceEnvironment.createInstance, which reads this property to pick
        // the implementation class.
        System.setProperty(ServiceEnvironment.IMPLEMENTATION_CLASS_NAME_PROPERTY,
                "com.quavivex.cafe.core.ServiceEnvironmentImpl");
        env = ServiceEnvironment.createInstance(QosMatchingTest.class.getClassLoader());
        pf = PolicyFactory.getPolicyFactory(env);
        Properties props = soloConfig();
        // The cast reaches the implementation's createParticipant overload that takes the
        // soloConfig Properties.
        participant = ((DomainParticipantFactoryImpl) DomainParticipantFactory.getInstance(env)).createParticipant(DOMAIN, props);
    }

    @AfterAll
    static void closeParticipant() {
        // participant stays null if createParticipant threw, so cleanup is skipped rather than
        // failing with a NullPointerException.
        if (participant != null) {
            // Closes the topics, publishers, subscribers, writers and readers the tests created
            // before the participant itself.
            participant.closeContainedEntities();
            participant.close();
        }
    }

    /**
     * Walks the iterator only to count samples, for example 1 after one delivered write and 0 for
     * an empty take; the finally block closes the iterator even if next() throws.
     */
    private static int count(Sample.Iterator<NodeInfo> it) throws Exception {
        int n = 0;
        try {
            while (it.hasNext()) {
                it.next();
                n++;
            }
        } finally {
            it.close();
        }
        return n;
    }

    @Test
    void matchingReliabilityAndPartitions() throws Exception {
        Topic<NodeInfo> topic = participant.createTopic("Qos", NodeInfo.class);
        // Publisher in partition "AB"; the subscriber partitions below are compared against this
        // name.
        Publisher publisherA = participant.createPublisher(
                participant.getDefaultPublisherQos().withPolicy(pf.Partition().withName(Arrays.asList("AB"))));
        // Best-effort offer: a reader requesting reliable asks for more than is offered, so it
        // must not match.
        DataWriter<NodeInfo> writer = publisherA.createDataWriter(topic,
                publisherA.getDefaultDataWriterQos().withPolicy(pf.Reliability().withBestEffort()));

        // Only PublicationMatchedStatus is enabled, so the condition triggers on a match and not
        // on other writer statuses.
        StatusCondition<DataWriter<NodeInfo>> matched = writer.getStatusCondition();
        matched.setEnabledStatuses(Arrays.<Class<? extends Status>>asList(PublicationMatchedStatus.class));
        WaitSet waitSet = WaitSet.newWaitSet(env);
        waitSet.attachCondition(matched);

        // "A*" is a wildcard that matches "AB", so readers of this subscriber can match the
        // writer.
        Subscriber wildcard = participant.createSubscriber(
                participant.getDefaultSubscriberQos().withPolicy(pf.Partition().withName(Arrays.asList("A*"))));
        // "B" does not match "AB", so this subscriber's reader stays unmatched.
        Subscriber other = participant.createSubscriber(
                participant.getDefaultSubscriberQos().withPolicy(pf.Partition().withName(Arrays.asList("B"))));
        // Default reader QoS requests best-effort, which the writer offers, so this is the one
        // reader expected to match.
        DataReader<NodeInfo> inPartition = wildcard.createDataReader(topic);
        DataReader<NodeInfo> otherPartition = other.createDataReader(topic);
        // Same matching partition, but it requests reliable delivery from a best-effort writer, so
        // reliability alone keeps it from matching.
        DataReader<NodeInfo> reliable = wildcard.createDataReader(topic,
                wildcard.getDefaultDataReaderQos().withPolicy(pf.Reliability().withReliable()));

        // Returns once the first publication match triggers the condition, or after 5 seconds.
        waitSet.waitForConditions(5, TimeUnit.SECONDS);
        waitSet.detachCondition(matched);
        // Waiting after the first match gives any further, unwanted matches time to show up before
        // the counts are checked.
        Thread.sleep(1000);
        // only the best-effort reader in a matching partition: not the reliable one, not partition "B"
        assertEquals(1, writer.getPublicationMatchedStatus().getCurrentCount());
        // The writer-side count above does not show which reader matched, so this checks the
        // reliable reader's own side.
        assertEquals(0, reliable.getSubscriptionMatchedStatus().getCurrentCount());

        // One write; after the 500 ms pause, take() removes and counts what each reader got: 1 for
        // the matched reader, 0 for the other two.
        writer.write(new NodeInfo("n", "x"));
        Thread.sleep(500);
        assertEquals(1, count(inPartition.take()));
        assertEquals(0, count(otherPartition.take()));
        assertEquals(0, count(reliable.take()));
    }

    /** A partition policy with no names is the default partition, so it matches a default subscriber. */
    @Test
    void emptyPartitionListIsTheDefaultPartition() throws Exception {
        Topic<NodeInfo> topic = participant.createTopic("EmptyPartition", NodeInfo.class);
        // Partition() with no names gives an empty list, which must act as the default partition.
        Publisher publisher = participant.createPublisher(
                participant.getDefaultPublisherQos().withPolicy(pf.Partition()));
        DataWriter<NodeInfo> writer = publisher.createDataWriter(topic);
        // Default subscriber with no partition policy, so it is also in the default partition.
        DataReader<NodeInfo> reader = participant.createSubscriber().createDataReader(topic);
        // Polls at most 50 times 100 ms, about 5 seconds, and stops early once both the writer and
        // the reader report a match.
        for (int i = 0; i < 50 && (writer.getPublicationMatchedStatus().getCurrentCount() == 0
                || reader.getSubscriptionMatchedStatus().getCurrentCount() == 0); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, writer.getPublicationMatchedStatus().getCurrentCount());
        assertEquals(1, reader.getSubscriptionMatchedStatus().getCurrentCount());
    }

    @Test
    void deadlinesAreReported() throws Exception {
        Topic<NodeInfo> topic = participant.createTopic("Deadline", NodeInfo.class);
        Subscriber subscriber = participant.createSubscriber();
        // Reader requests a 400 ms deadline; the writer offers the same period, which is
        // compatible because offered may not exceed requested.
        DataReader<NodeInfo> reader = subscriber.createDataReader(topic,
                subscriber.getDefaultDataReaderQos().withPolicy(pf.Deadline().withPeriod(400, TimeUnit.MILLISECONDS)));
        final CountDownLatch offeredMissed = new CountDownLatch(1);
        Publisher publisher = participant.createPublisher();
        DataWriter<NodeInfo> writer = publisher.createDataWriter(topic,
                // equal periods on both sides must match (offered <= requested)
                publisher.getDefaultDataWriterQos().withPolicy(pf.Deadline().withPeriod(400, TimeUnit.MILLISECONDS)),
                new DataWriterAdapter<NodeInfo>() {
                    @Override
                    public void onOfferedDeadlineMissed(OfferedDeadlineMissedEvent<NodeInfo> event) {
                        // Called when the writer goes 400 ms without writing; the latch lets the
                        // test wait for the first call.
                        offeredMissed.countDown();
                    }
                }, Arrays.asList(OfferedDeadlineMissedStatus.class));
        for (int i = 0; i < 50 && (writer.getPublicationMatchedStatus().getCurrentCount() == 0
                || reader.getSubscriptionMatchedStatus().getCurrentCount() == 0); i++) {
            Thread.sleep(100);
        }
        // A single write with none after it, so each side misses its 400 ms deadline once that
        // period has passed.
        writer.write(new NodeInfo("d", "once"));
        // Checked after the polling loop, so a match that never happened within 5 seconds fails
        // here.
        assertEquals(1, writer.getPublicationMatchedStatus().getCurrentCount());
        assertTrue(offeredMissed.await(5, TimeUnit.SECONDS), "no offered-deadline-missed callback");
        // Lets the reader-side deadline also expire at least once before its total count is read.
        Thread.sleep(1000);
        assertTrue(reader.getRequestedDeadlineMissedStatus().getTotalCount() > 0, "no requested deadline missed");
        assertTrue(writer.getOfferedDeadlineMissedStatus().getTotalCount() > 0);
    }
}
