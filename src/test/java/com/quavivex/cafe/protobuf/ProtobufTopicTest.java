/*
 * Tests protobuf topics against a single participant that createParticipant builds once on DOMAIN
 * and that closeParticipant closes together with its contained entities. Each test uses its own
 * topic name, creates a subscriber, keep-all readers and a writer, and waits in awaitMatch before
 * writing Reading messages. It then polls read or take, at most 50 times every 100 ms, until the
 * expected samples arrive. Together the tests check equal messages after a round trip, a content
 * filter given as a QoS policy and one given to a selector, read and take filling a caller's list,
 * and a wait set returning its attached read condition.
 */
package com.quavivex.cafe.protobuf;

import static com.quavivex.cafe.ddsi.LoopbackSupport.soloConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.dds.core.Condition;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.WaitSet;
import org.omg.dds.core.policy.ContentFilter;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.DataReaderQos;
import org.omg.dds.sub.Filter;
import org.omg.dds.sub.ReadCondition;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.Subscriber;
import org.omg.dds.topic.Topic;

import com.quavivex.cafe.ddsi.policy.PolicyFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.protobuf.TestMessages.Reading;
import com.quavivex.cafe.protobuf.sub.ProtobufDataReader;
import com.quavivex.cafe.protobuf.sub.ProtobufSelector;

/**
 * Protobuf topics: a topic created with a protoc-generated class carries each message's
 * protobuf encoding; readers give back equal messages, and a Filter on the message type (as a
 * ContentFilter policy or in a selector) picks the matching ones.
 */
public class ProtobufTopicTest {

    private static final int DOMAIN = 90;

    /**
     * Set once in createParticipant and shared by all tests; every topic, reader and writer below
     * belongs to it.
     */
    private static DomainParticipant participant;
    private static PolicyFactory policyFactory;

    @BeforeAll
    static void createParticipant() throws Exception {
        // Set unconditionally, so this test always runs on this implementation whatever the
        // command line gave.
        System.setProperty(ServiceEnvironment.IMPLEMENTATION_CLASS_NAME_PROPERTY,
                "com.quavivex.cafe.core.ServiceEnvironmentImpl");
        ServiceEnvironment env = ServiceEnvironment.createInstance(ProtobufTopicTest.class.getClassLoader());
        policyFactory = PolicyFactory.getPolicyFactory(env);
        Properties props = soloConfig();
        participant = ((DomainParticipantFactoryImpl) DomainParticipantFactory.getInstance(env)).createParticipant(DOMAIN, props);
    }

    @AfterAll
    static void closeParticipant() {
        if (participant != null) {
            // Closes the topics, publishers, subscribers, readers and writers that the tests leave
            // open before the participant itself closes.
            participant.closeContainedEntities();
            participant.close();
        }
    }

    /**
     * Sets all three fields; the round-trip test also builds one message with only id to cover
     * unset fields.
     */
    private static Reading reading(int id, String sensor, double value) {
        return Reading.newBuilder().setId(id).setSensor(sensor).setValue(value).build();
    }

    private static DataReaderQos keepAll(Subscriber subscriber) {
        // The type has no key, so every sample belongs to one instance; a history keeping only the
        // latest samples would drop earlier messages, while keep-all keeps every one.
        return subscriber.getDefaultDataReaderQos().withPolicy(policyFactory.History().withKeepAll());
    }

    /**
     * Always closes the iterator, even if getData or getId throws, and sorts so that results do
     * not depend on arrival order; ids arriving as 3, 1 give [1, 3].
     */
    private static List<Integer> ids(Sample.Iterator<Reading> it) throws Exception {
        List<Integer> result = new ArrayList<Integer>();
        try {
            while (it.hasNext()) {
                result.add(it.next().getData().getId());
            }
        } finally {
            it.close();
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Polls up to 50 times at 100 ms, about 5 s: matched once the writer's current publication
     * match count reaches readers and each given reader has at least one matched writer. On
     * timeout it returns without failing, so a missing match shows up in the later assertions
     * instead.
     */
    private static void awaitMatch(DataWriter<Reading> writer, int readers, DataReader<?>... rs) throws Exception {
        for (int i = 0; i < 50; i++) {
            boolean matched = writer.getPublicationMatchedStatus().getCurrentCount() >= readers;
            for (DataReader<?> r : rs) {
                // &= keeps matched false as soon as any reader has no match.
                matched &= r.getSubscriptionMatchedStatus().getCurrentCount() > 0;
            }
            if (matched) {
                return;
            }
            Thread.sleep(100); // best-effort: write only once the readers and the writer match
        }
    }

    @Test
    void messagesRoundTrip() throws Exception {
        Topic<Reading> topic = participant.createTopic("Readings", Reading.class);
        // The topic's type name is the binary name of the generated class.
        assertEquals(Reading.class.getName(), topic.getTypeName());
        // The payload type has no key: one instance, so keep all samples of it.
        Subscriber subscriber = participant.createSubscriber();
        DataReader<Reading> reader = subscriber.createDataReader(topic, keepAll(subscriber));
        // A protoc-generated type yields the protobuf reader implementation.
        assertTrue(reader instanceof ProtobufDataReader);
        DataWriter<Reading> writer = participant.createPublisher().createDataWriter(topic);
        awaitMatch(writer, 1, reader);

        List<Reading> sent = List.of(reading(1, "t1", 20.5), reading(2, "t2", -3.25),
                Reading.newBuilder().setId(3).build());
        for (Reading r : sent) {
            writer.write(r);
        }
        List<Reading> received = new ArrayList<Reading>();
        // Stops when all three messages have arrived or after 50 polls; take removes what it
        // returns, so each poll sees only new samples.
        for (int i = 0; i < 50 && received.size() < sent.size(); i++) {
            Thread.sleep(100);
            Sample.Iterator<Reading> it = reader.take();
            while (it.hasNext()) {
                Reading data = it.next().getData();
                // Samples without data give null and are skipped, so only real messages are
                // counted.
                if (data != null) {
                    received.add(data);
                }
            }
            it.close();
        }
        received.sort((a, b) -> Integer.compare(a.getId(), b.getId()));
        assertEquals(sent, received);
        // The unset sensor field stays unset after decoding, so field presence survives the
        // encoding.
        assertTrue(!received.get(2).hasSensor());
    }

    @Test
    void contentFilterAndSelectorFilter() throws Exception {
        Topic<Reading> topic = participant.createTopic("FilteredReadings", Reading.class);
        Subscriber subscriber = participant.createSubscriber();
        // ContentFilter is reached through PolicyFactoryImpl, hence the cast.
        ContentFilter warmOnly = ((PolicyFactoryImpl) policyFactory).ContentFilter()
                .withFilter(new Filter<Reading>() {
                    @Override
                    public boolean match(Reading sample, Object... parameters) {
                        // Of the four readings written, 21.0 and 30.0 pass and 8.5 and 9.0 do not,
                        // so only ids 1 and 3 should reach this reader.
                        return sample.getValue() > 10.0;
                    }
                });
        DataReader<Reading> filtered = subscriber.createDataReader(topic,
                keepAll(subscriber).withPolicy(warmOnly));
        DataReader<Reading> all = subscriber.createDataReader(topic, keepAll(subscriber));
        DataWriter<Reading> writer = participant.createPublisher().createDataWriter(topic);
        // Two readers share the topic, so the writer must count two matches.
        awaitMatch(writer, 2, filtered, all);

        writer.write(reading(1, "kitchen", 21.0));
        writer.write(reading(2, "cellar", 8.5));
        writer.write(reading(3, "attic", 30.0));
        writer.write(reading(4, "cellar", 9.0));
        // read leaves samples in place, so each poll sees all samples so far and the loop ends
        // once all four are there.
        for (int i = 0; i < 50 && ids(all.read()).size() < 4; i++) {
            Thread.sleep(100);
        }

        // The filtered reader holds only the samples that passed its filter.
        assertEquals(List.of(1, 3), ids(filtered.read()));

        DataReader.Selector<Reading> selector = all.select();
        ((ProtobufSelector<Reading, ?>) selector).Content(new Filter<Reading>() {
            @Override
            public boolean match(Reading sample, Object... parameters) {
                return sample.getSensor().equals(parameters[0]);
            }
        }, "cellar");
        assertEquals(List.of(2, 4), ids(selector.read()));
        // Neither the selector's read nor the earlier reads removed anything, so all four samples
        // remain.
        assertEquals(List.of(1, 2, 3, 4), ids(all.read()));
    }

    /**
     * read(List) and take(List) fill the caller's list, as the IDL reader does.
     */
    @Test
    void readAndTakeFillTheCallersList() throws Exception {
        Topic<Reading> topic = participant.createTopic("ListReadings", Reading.class);
        Subscriber subscriber = participant.createSubscriber();
        DataReader<Reading> reader = subscriber.createDataReader(topic, keepAll(subscriber));
        DataWriter<Reading> writer = participant.createPublisher().createDataWriter(topic);
        awaitMatch(writer, 1, reader);
        for (int i = 1; i <= 5; i++) {
            writer.write(reading(i, "s", i));
        }
        for (int i = 0; i < 50 && ids(reader.read()).size() < 5; i++) {
            Thread.sleep(100);
        }
        List<Sample<Reading>> read = new ArrayList<Sample<Reading>>();
        // The returned list is the very list passed in, now holding all five samples.
        assertSame(read, reader.read(read));
        assertEquals(5, read.size());
        List<Sample<Reading>> taken = new ArrayList<Sample<Reading>>();
        // take still finds five because the read before it removed nothing.
        assertSame(taken, reader.take(taken));
        assertEquals(5, taken.size());
    }

    /**
     * A wait set hands back the read condition that was attached, whether a sample arrives while
     * the wait blocks or the condition is already true when it starts.
     */
    @Test
    void waitSetReturnsTheAttachedReadCondition() throws Exception {
        Topic<Reading> topic = participant.createTopic("WaitReadings", Reading.class);
        Subscriber subscriber = participant.createSubscriber();
        DataReader<Reading> reader = subscriber.createDataReader(topic, keepAll(subscriber));
        DataWriter<Reading> writer = participant.createPublisher().createDataWriter(topic);
        awaitMatch(writer, 1, reader);
        // Any sample, view and instance state, so the condition holds whenever the reader has any
        // sample, read or not.
        ReadCondition<Reading> condition = reader.createReadCondition(
                subscriber.createDataState().withAnySampleState().withAnyViewState().withAnyInstanceState());
        WaitSet waitSet = WaitSet.newWaitSet(participant.getEnvironment());
        waitSet.attachCondition(condition);
        Thread writes = new Thread(() -> {
            try {
                Thread.sleep(300); // so that the wait below blocks first
                writer.write(reading(1, "s", 1));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            writes.start();
            List<Condition> active = new ArrayList<Condition>();
            // Waits up to 5 s and puts the triggered conditions into active.
            waitSet.waitForConditions(active, 5, TimeUnit.SECONDS);
            // Joining first makes sure the write has finished, and that the thread ended, before
            // the checks.
            writes.join();
            assertTrue(active.contains(condition), active.toString());
            // The sample was never taken, so the condition is already true and this wait should
            // return it at once.
            waitSet.waitForConditions(active, 5, TimeUnit.SECONDS);
            assertTrue(active.contains(condition), active.toString());
        } finally {
            // Detaching in finally leaves the wait set without the condition even when an
            // assertion fails.
            waitSet.detachCondition(condition);
        }
    }
}
