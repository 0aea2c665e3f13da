/*
 * End-to-end DDS tests that run writers and readers inside one participant that the whole class
 * shares. Setup creates the service environment and the participant once, and teardown closes
 * everything the participant contains. Each test uses its own topic name, so the samples and
 * instances of one test never reach another test's readers. Matching and delivery take time, so
 * tests wait with bounded sleep loops before writing and sleep after writing before they read or
 * take. Small helpers take, count or collect view states from a sample iterator and close it in a
 * finally block.
 */
package com.quavivex.cafe.domain;

import static com.quavivex.cafe.ddsi.LoopbackSupport.soloConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ModifiableInstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.WaitSet;
import org.omg.dds.core.event.DataAvailableEvent;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.pub.DataWriterQos;
import org.omg.dds.pub.Publisher;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.DataReaderAdapter;
import org.omg.dds.sub.DataReaderQos;
import org.omg.dds.sub.InstanceState;
import org.omg.dds.sub.ReadCondition;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.SampleState;
import org.omg.dds.sub.Subscriber;
import org.omg.dds.sub.ViewState;
import org.omg.dds.topic.PublicationBuiltinTopicData;
import org.omg.dds.topic.Topic;

import com.quavivex.agentv.core.types.NodeInfo;
import com.quavivex.cafe.dcps.keys.KeyList;

/**
 * One participant on loopback (multicast off, itself as unicast peer): a topic of the keyed IDL type
 * NodeInfo, writers and readers, a wait set on a read condition, dispose, history depth, selection by
 * instance and state, unregister with and without auto-dispose, a listener, a transient-local late
 * joiner and the DCPSPublication builtin reader.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ParticipantPubSubTest {

    /**
     * Also the domain of the second participant in closeEndsTimerThreads, which joins the same
     * domain.
     */
    private static final int DOMAIN = 41;

    /**
     * Shared by all tests: env is needed to build wait sets, instance handles and policy
     * factories.
     */
    private static ServiceEnvironment env;
    private static DomainParticipant participant;

    @BeforeAll
    static void createParticipant() throws Exception {
        // Names the class that ServiceEnvironment.createInstance instantiates, so it has to be set
        // before that call.
        System.setProperty(ServiceEnvironment.IMPLEMENTATION_CLASS_NAME_PROPERTY,
                "com.quavivex.cafe.core.ServiceEnvironmentImpl");
        env = ServiceEnvironment.createInstance(ParticipantPubSubTest.class.getClassLoader());
        Properties props = soloConfig();
        DomainParticipantFactory factory = DomainParticipantFactory.getInstance(env);
        // The cast below needs the implementation factory, whose createParticipant takes a domain
        // and Properties.
        assertInstanceOf(DomainParticipantFactoryImpl.class, factory);
        participant = ((DomainParticipantFactoryImpl) factory).createParticipant(DOMAIN, props);
        assertEquals(DOMAIN, participant.getDomainId());
    }

    @AfterAll
    static void closeParticipant() {
        // Null when setup failed before the participant was created.
        if (participant != null) {
            // Closes the entities that all tests created before closing the participant itself.
            participant.closeContainedEntities();
            participant.close();
        }
    }

    /**
     * Takes every sample and keys it as uuid/instance state, for example node-1/ALIVE. Samples
     * without data all share the key "(no data)", so a later one overwrites an earlier one, as
     * does a second sample of the same instance and state.
     */
    private static Map<String, Sample<NodeInfo>> takeByKey(DataReader<NodeInfo> reader) throws Exception {
        Map<String, Sample<NodeInfo>> result = new HashMap<String, Sample<NodeInfo>>();
        Sample.Iterator<NodeInfo> it = reader.take();
        try {
            while (it.hasNext()) {
                Sample<NodeInfo> s = it.next();
                result.put(s.getData() == null ? "(no data)" : s.getData().uuid + "/" + s.getInstanceState(), s);
            }
        } finally {
            // The iterator is closed even when hasNext or next throws.
            it.close();
        }
        return result;
    }

    @Test
    void writeWaitTakeDispose() throws Exception {
        Topic<NodeInfo> topic = participant.createTopic("NodeInfo", NodeInfo.class);
        assertEquals(NodeInfo.class.getName(), topic.getTypeName());
        Subscriber subscriber = participant.createSubscriber();
        DataReader<NodeInfo> reader = subscriber.createDataReader(topic);
        DataWriter<NodeInfo> writer = participant.createPublisher().createDataWriter(topic);

        WaitSet waitSet = WaitSet.newWaitSet(env);
        ReadCondition<NodeInfo> condition = reader.createReadCondition(
                subscriber.createDataState().withAnySampleState().withAnyViewState().withAnyInstanceState());
        waitSet.attachCondition(condition);
        try {
            // Waits at most 50 × 100 ms = 5 s and stops early once both sides report a match; the
            // writes go ahead even if no match is ever reported.
            for (int i = 0; i < 50 && (writer.getPublicationMatchedStatus().getCurrentCount() == 0
                    || reader.getSubscriptionMatchedStatus().getCurrentCount() == 0); i++) {
                Thread.sleep(100); // best-effort: write only once the reader and the writer match
            }
            writer.write(new NodeInfo("node-1", "up"));
            writer.write(new NodeInfo("node-2", "up"));
            // Same key as the first write, so two samples are sent for the node-1 instance.
            writer.write(new NodeInfo("node-1", "busy"));
            // Throws TimeoutException, and so fails the test, if nothing arrives within 5 s; the
            // sleep that follows gives the remaining writes time to arrive.
            waitSet.waitForConditions(5, TimeUnit.SECONDS);
            Thread.sleep(300);

            // Lookup needs only the key, so info is left null.
            InstanceHandle handle = writer.lookupInstance(new NodeInfo("node-2", null));
            assertFalse(handle.isNil());
            assertEquals(handle, reader.lookupInstance(new NodeInfo("node-2", null)));
            // The overload fills a fresh modifiable handle, and it is compared with the writer's
            // handle through its immutable copy.
            assertEquals(handle, reader.lookupInstance(InstanceHandle.newInstanceHandle(env), new NodeInfo("node-2", null)).immutableCopy());

            Map<String, Sample<NodeInfo>> taken = takeByKey(reader);
            assertTrue(taken.containsKey("node-1/ALIVE"), taken.keySet().toString());
            assertTrue(taken.containsKey("node-2/ALIVE"), taken.keySet().toString());
            assertEquals("busy", taken.get("node-1/ALIVE").getData().info); // KEEP_LAST 1: the latest value per key
            // Exactly two keys, so no "(no data)" entry or second node-1 entry came with the
            // samples.
            assertEquals(2, taken.size());

            // Disposes node-2 after everything was taken, so the next take can only return what
            // the dispose produced.
            writer.dispose(handle);
            Thread.sleep(500);
            List<InstanceState> states = new ArrayList<InstanceState>();
            Sample.Iterator<NodeInfo> it = reader.take();
            while (it.hasNext()) {
                states.add(it.next().getInstanceState());
            }
            // Exactly one sample comes back, and it reports the disposed state.
            assertEquals(Arrays.asList(InstanceState.NOT_ALIVE_DISPOSED), states);
        } finally {
            // Detached before it is closed, so the wait set no longer holds a closed condition.
            waitSet.detachCondition(condition);
            condition.close();
        }
    }

    @Test
    void listenerAndTransientLocalLateJoiner() throws Exception {
        PolicyFactory pf = PolicyFactory.getPolicyFactory(env);
        Topic<NodeInfo> topic = participant.createTopic("LateJoiner", NodeInfo.class);
        Publisher publisher = participant.createPublisher();
        DataWriterQos wqos = publisher.getDefaultDataWriterQos()
                .withPolicies(pf.Reliability().withReliable(), pf.Durability().withTransientLocal());
        DataWriter<NodeInfo> writer = publisher.createDataWriter(topic, wqos);
        // Written before any reader exists, so this sample can reach the reader only from the
        // writer's kept history.
        writer.write(new NodeInfo("early", "written before the reader exists"));

        Subscriber subscriber = participant.createSubscriber();
        DataReaderQos rqos = subscriber.getDefaultDataReaderQos()
                .withPolicies(pf.Reliability().withReliable(), pf.Durability().withTransientLocal());
        final CountDownLatch available = new CountDownLatch(1);
        // The status list holds only DataAvailableStatus, so onDataAvailable is the one callback
        // enabled on this listener.
        DataReader<NodeInfo> reader = subscriber.createDataReader(topic, rqos, new DataReaderAdapter<NodeInfo>() {
            @Override
            public void onDataAvailable(DataAvailableEvent<NodeInfo> event) {
                available.countDown();
            }
        }, Arrays.asList(DataAvailableStatus.class));
        assertTrue(available.await(5, TimeUnit.SECONDS), "no data-available callback for the late joiner");
        // A short pause after the first callback before the take.
        Thread.sleep(200);
        assertTrue(takeByKey(reader).containsKey("early/ALIVE"));

        // Looked up by the builtin topic name; the test only checks that such a reader exists.
        DataReader<PublicationBuiltinTopicData> publications =
                participant.getBuiltinSubscriber().lookupDataReader("DCPSPublication");
        assertNotNull(publications);
    }

    /**
     * A best-effort or reliable transient-local writer holds a sample larger than one message; a
     * late joiner still gets it, sent in fragments.
     */
    @Test
    void lateJoinerGetsLargeSample() throws Exception {
        PolicyFactory pf = PolicyFactory.getPolicyFactory(env);
        // Runs the same check for a best-effort writer and then for a reliable one, on separate
        // topic names so the two runs do not share history.
        assertLateJoinerGetsLargeSample("LargeLateJoiner", pf.Reliability().withBestEffort());
        assertLateJoinerGetsLargeSample("LargeReliableLateJoiner", pf.Reliability().withReliable());
    }

    private void assertLateJoinerGetsLargeSample(String topicName, Reliability reliability) throws Exception {
        PolicyFactory pf = PolicyFactory.getPolicyFactory(env);
        Topic<NodeInfo> topic = participant.createTopic(topicName, NodeInfo.class);
        Publisher publisher = participant.createPublisher();
        DataWriter<NodeInfo> writer = publisher.createDataWriter(topic, publisher.getDefaultDataWriterQos()
                .withPolicies(reliability, pf.Durability().withTransientLocal()));
        // The 100000-character info string makes the serialized sample at least 100000 bytes.
        char[] large = new char[100000];
        Arrays.fill(large, 'x');
        writer.write(new NodeInfo("large", new String(large)));

        Subscriber subscriber = participant.createSubscriber();
        DataReader<NodeInfo> reader = subscriber.createDataReader(topic, subscriber.getDefaultDataReaderQos()
                .withPolicies(reliability, pf.Durability().withTransientLocal()));
        Map<String, Sample<NodeInfo>> taken = new HashMap<String, Sample<NodeInfo>>();
        // Polls every 100 ms for up to 5 s; each take replaces the map, so the loop stops at, and
        // keeps, the first take that returns anything.
        for (int i = 0; i < 50 && taken.isEmpty(); i++) {
            Thread.sleep(100);
            taken = takeByKey(reader);
        }
        assertTrue(taken.containsKey("large/ALIVE"), topicName + " " + taken.keySet());
        // The full length shows that the whole string was reassembled from its fragments.
        assertEquals(large.length, taken.get("large/ALIVE").getData().info.length());
    }

    @Test
    void historyDepthSelectAndUnregister() throws Exception {
        PolicyFactory pf = PolicyFactory.getPolicyFactory(env);
        Topic<NodeInfo> topic = participant.createTopic("Instances", NodeInfo.class);
        Subscriber subscriber = participant.createSubscriber();
        DataReader<NodeInfo> reader = subscriber.createDataReader(topic, subscriber.getDefaultDataReaderQos()
                .withPolicies(pf.Reliability().withReliable(), pf.History().withKeepLast(2)));
        Publisher publisher = participant.createPublisher();
        DataWriter<NodeInfo> keeps = publisher.createDataWriter(topic, publisher.getDefaultDataWriterQos()
                .withPolicies(pf.Reliability().withReliable(), pf.WriterDataLifecycle().withAutDisposeUnregisteredInstances(false)));
        DataWriter<NodeInfo> disposes = publisher.createDataWriter(topic, publisher.getDefaultDataWriterQos()
                .withPolicy(pf.Reliability().withReliable()));
        // Waits until the reader has matched both writers (a count of 2).
        for (int i = 0; i < 50 && reader.getSubscriptionMatchedStatus().getCurrentCount() < 2; i++) {
            Thread.sleep(100);
        }

        // Registered first so that the writes can pass the handle.
        InstanceHandle a = keeps.registerInstance(new NodeInfo("a", null));
        keeps.write(new NodeInfo("a", "1"), a);
        keeps.write(new NodeInfo("a", "2"), a);
        keeps.write(new NodeInfo("a", "3"), a);
        disposes.write(new NodeInfo("b", "1"));
        Thread.sleep(500);

        // KEEP_LAST 2: instance a holds its last two samples, b its only one
        DataReader.Selector<NodeInfo> onlyA = reader.select().instance(reader.lookupInstance(new NodeInfo("a", null)));
        List<String> values = new ArrayList<String>();
        Sample.Iterator<NodeInfo> it = onlyA.read();
        while (it.hasNext()) {
            values.add(it.next().getData().info);
        }
        // Oldest first; "1" was pushed out by the two later samples.
        assertEquals(Arrays.asList("2", "3"), values);
        // 3 = two samples of a plus one of b; this read also marks all of them READ.
        assertEquals(3, count(reader.read()));
        // everything was read: nothing is NOT_READ any more
        assertEquals(0, count(reader.select().dataState(subscriber.createDataState()
                .with(SampleState.NOT_READ).withAnyViewState().withAnyInstanceState()).read()));

        // unregister without auto-dispose: no writers left; with auto-dispose (the default): disposed
        keeps.unregisterInstance(a);
        // b was written without registering it first, so its handle is looked up on the writer
        // that wrote it.
        disposes.unregisterInstance(disposes.lookupInstance(new NodeInfo("b", null)));
        Thread.sleep(500);
        Map<String, InstanceState> states = new HashMap<String, InstanceState>();
        // Takes everything left; samples without data are skipped, and the data samples still held
        // report their instance's state after the unregister.
        it = reader.take();
        while (it.hasNext()) {
            Sample<NodeInfo> sample = it.next();
            if (sample.getData() != null) {
                states.put(sample.getData().uuid, sample.getInstanceState());
            }
        }
        assertEquals(InstanceState.NOT_ALIVE_NO_WRITERS, states.get("a"));
        assertEquals(InstanceState.NOT_ALIVE_DISPOSED, states.get("b"));
    }

    /**
     * A wait set on a read condition while samples keep arriving: the receive thread triggers the
     * condition holding the reader's cache lock, while the waiting thread polls the condition (which
     * reads the cache). Neither may wait for the other (bounded by the class timeout).
     */
    @Test
    void waitSetOnReadConditionUnderLoad() throws Exception {
        Topic<NodeInfo> topic = participant.createTopic("Load", NodeInfo.class);
        Subscriber subscriber = participant.createSubscriber();
        final DataReader<NodeInfo> reader = subscriber.createDataReader(topic);
        final DataWriter<NodeInfo> writer = participant.createPublisher().createDataWriter(topic);
        for (int i = 0; i < 50 && (writer.getPublicationMatchedStatus().getCurrentCount() == 0
                || reader.getSubscriptionMatchedStatus().getCurrentCount() == 0); i++) {
            Thread.sleep(100);
        }
        WaitSet waitSet = WaitSet.newWaitSet(env);
        // A NOT_READ condition: once the loop takes the samples it goes false again until new ones
        // arrive.
        ReadCondition<NodeInfo> notRead = reader.createReadCondition(subscriber.createDataState()
                .with(SampleState.NOT_READ).withAnyViewState().withAnyInstanceState());
        waitSet.attachCondition(notRead);
        Thread producer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 3000 writes spread over 20 keys (i % 20), so instances are written to again
                    // and again while the main thread waits.
                    for (int i = 0; i < 3000; i++) {
                        writer.write(new NodeInfo("load-" + (i % 20), Integer.toString(i)));
                    }
                } catch (Exception e) {
                    // Wraps the checked exception because Runnable.run cannot throw it.
                    throw new RuntimeException(e);
                }
            }
        });
        int wakeups = 0;
        try {
            producer.start();
            // A 5 s window; the loop goes on while the producer runs, or until the first wakeup if
            // it has already finished.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end && (producer.isAlive() || wakeups == 0)) {
                try {
                    waitSet.waitForConditions(200, TimeUnit.MILLISECONDS);
                    wakeups++;
                    // Taking removes the NOT_READ samples, so the next wait blocks until new ones
                    // arrive.
                    count(reader.take());
                } catch (java.util.concurrent.TimeoutException e) {
                    // nothing new within 200 ms
                }
            }
            // A bounded join, then a check that the producer really ended.
            producer.join(5000);
            assertFalse(producer.isAlive());
            assertTrue(wakeups > 0);
        } finally {
            waitSet.detachCondition(notRead);
            notRead.close();
        }
    }

    /**
     * A wait set on a read condition blocks until a sample the condition selects is there: a NOT_READ
     * sample arriving does not end a wait for READ samples, and checking the condition leaves the
     * reader's DATA_AVAILABLE status set.
     */
    @Test
    void waitSetBlocksUntilReadConditionHolds() throws Exception {
        Topic<NodeInfo> topic = participant.createTopic("Blocks", NodeInfo.class);
        Subscriber subscriber = participant.createSubscriber();
        DataReader<NodeInfo> reader = subscriber.createDataReader(topic);
        final DataWriter<NodeInfo> writer = participant.createPublisher().createDataWriter(topic);
        awaitMatch(writer, reader);
        final WaitSet waitSet = WaitSet.newWaitSet(env);
        // A READ condition holds only once some sample has been read.
        ReadCondition<NodeInfo> alreadyRead = reader.createReadCondition(subscriber.createDataState()
                .with(SampleState.READ).withAnyViewState().withAnyInstanceState());
        waitSet.attachCondition(alreadyRead);
        // Enables DATA_AVAILABLE on the reader's status condition so its trigger value can be
        // checked below; that condition is not attached to the wait set.
        reader.getStatusCondition().setEnabledStatuses(Arrays.asList(DataAvailableStatus.class));
        Thread writes = new Thread(() -> {
            try {
                // The delay lets the write land while the main thread is already blocked in the
                // wait.
                Thread.sleep(200);
                writer.write(new NodeInfo("n", "up"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            writes.start();
            // The new sample is NOT_READ, so the READ condition stays false and the wait runs out
            // after 1 s, although the sample arrived after about 200 ms.
            assertThrows(TimeoutException.class, () -> waitSet.waitForConditions(1, TimeUnit.SECONDS));
            writes.join();
            // Checked after the writer thread has finished, so the sample is certainly there.
            assertFalse(alreadyRead.getTriggerValue());
            assertTrue(reader.getStatusCondition().getTriggerValue());
            // This read marks the sample READ, which makes the condition hold.
            assertEquals(1, count(reader.read()));
            // Now returns without a timeout, because the sample just read matches READ.
            waitSet.waitForConditions(1, TimeUnit.SECONDS);
        } finally {
            waitSet.detachCondition(alreadyRead);
            alreadyRead.close();
        }
    }

    /**
     * A handle filled by lookupInstance(ModifiableInstanceHandle, key) is taken wherever the immutable
     * one is: write, select().instance(...) with a sample's handle, dispose and unregister.
     */
    @Test
    void modifiableInstanceHandles() throws Exception {
        Topic<NodeInfo> topic = participant.createTopic("Handles", NodeInfo.class);
        Subscriber subscriber = participant.createSubscriber();
        DataReader<NodeInfo> reader = subscriber.createDataReader(topic);
        DataWriter<NodeInfo> writer = participant.createPublisher().createDataWriter(topic);
        awaitMatch(writer, reader);
        // The modifiable handle is filled by lookup before the instance was ever written, and it
        // is then passed to write.
        ModifiableInstanceHandle handle = writer.lookupInstance(InstanceHandle.newInstanceHandle(env), new NodeInfo("m", null));
        writer.write(new NodeInfo("m", "up"), handle);
        Thread.sleep(300);
        Sample<NodeInfo> sample = reader.read().next();
        // Selects by the handle taken from the received sample.
        assertEquals(1, count(reader.select().instance(sample.getInstanceHandle()).read()));
        writer.dispose(handle);
        writer.unregisterInstance(handle);
        Thread.sleep(300);
        // The dispose comes before the unregister, so the expected state is NOT_ALIVE_DISPOSED
        // rather than NOT_ALIVE_NO_WRITERS.
        assertEquals(InstanceState.NOT_ALIVE_DISPOSED, reader.take().next().getInstanceState());
    }

    /**
     * All samples of one instance returned by one read or take carry the view state the instance had
     * before that call.
     */
    @Test
    void viewStateOfOneReadOrTake() throws Exception {
        PolicyFactory pf = PolicyFactory.getPolicyFactory(env);
        Topic<NodeInfo> topic = participant.createTopic("Views", NodeInfo.class);
        Subscriber subscriber = participant.createSubscriber();
        DataReader<NodeInfo> reader = subscriber.createDataReader(topic,
                subscriber.getDefaultDataReaderQos().withPolicy(pf.History().withKeepAll()));
        DataWriter<NodeInfo> writer = participant.createPublisher().createDataWriter(topic);
        awaitMatch(writer, reader);
        for (int i = 0; i < 6; i++) {
            // Samples 0 to 2 go to instance r and samples 3 to 5 go to instance t.
            writer.write(new NodeInfo(i < 3 ? "r" : "t", Integer.toString(i)));
        }
        Thread.sleep(500);
        List<ViewState> fresh = Arrays.asList(ViewState.NEW, ViewState.NEW, ViewState.NEW);
        // The first read of r returns its three samples, all NEW.
        assertEquals(fresh, views(reader.select().instance(reader.lookupInstance(new NodeInfo("r", null))).read()));
        // Taking t returns its three NEW samples and removes them.
        assertEquals(fresh, views(reader.select().instance(reader.lookupInstance(new NodeInfo("t", null))).take()));
        // Only r's three samples are left, and they are now NOT_NEW because r was already read.
        assertEquals(Arrays.asList(ViewState.NOT_NEW, ViewState.NOT_NEW, ViewState.NOT_NEW), views(reader.read()));
    }

    /**
     * A purged instance frees its samples for max_samples: after an unread instance is disposed and
     * purged, a reliable reader limited to two samples still accepts a sample of another instance.
     */
    @Test
    void purgedInstanceFreesMaxSamples() throws Exception {
        PolicyFactory pf = PolicyFactory.getPolicyFactory(env);
        Topic<NodeInfo> topic = participant.createTopic("Purge", NodeInfo.class);
        Subscriber subscriber = participant.createSubscriber();
        // At most two samples in the reader, and a purge delay of zero so disposed instances are
        // purged right away.
        DataReader<NodeInfo> reader = subscriber.createDataReader(topic, subscriber.getDefaultDataReaderQos()
                .withPolicies(pf.Reliability().withReliable(), pf.History().withKeepAll(),
                        pf.ResourceLimits().withMaxSamples(2),
                        pf.ReaderDataLifecycle().withAutoPurgeDisposedSamplesDelay(0, TimeUnit.SECONDS)));
        Publisher publisher = participant.createPublisher();
        DataWriter<NodeInfo> writer = publisher.createDataWriter(topic, publisher.getDefaultDataWriterQos()
                .withPolicies(pf.Reliability().withReliable(), pf.History().withKeepAll()));
        awaitMatch(writer, reader);
        writer.write(new NodeInfo("p", "1"));
        // The two unread p samples fill the reader's limit of two.
        writer.write(new NodeInfo("p", "2"));
        Thread.sleep(300);
        // With a zero purge delay, disposing p lets its samples be purged.
        writer.dispose(writer.lookupInstance(new NodeInfo("p", null)));
        Thread.sleep(300);
        // q's sample fits under max_samples 2 only if p's two samples were freed.
        writer.write(new NodeInfo("q", "1"));
        Thread.sleep(500);
        assertTrue(takeByKey(reader).containsKey("q/ALIVE"));
    }

    /**
     * Attaching and detaching a reader's conditions while a reliable keep-all writer sends: the receive
     * thread, which triggers those conditions' wait sets, still hands every sample over exactly once.
     */
    @Test
    void attachDetachWhileSamplesArrive() throws Exception {
        PolicyFactory pf = PolicyFactory.getPolicyFactory(env);
        Topic<NodeInfo> topic = participant.createTopic("Attach", NodeInfo.class);
        Subscriber subscriber = participant.createSubscriber();
        DataReader<NodeInfo> reader = subscriber.createDataReader(topic, subscriber.getDefaultDataReaderQos()
                .withPolicies(pf.Reliability().withReliable(), pf.History().withKeepAll()));
        Publisher publisher = participant.createPublisher();
        DataWriter<NodeInfo> writer = publisher.createDataWriter(topic, publisher.getDefaultDataWriterQos()
                .withPolicies(pf.Reliability().withReliable(), pf.History().withKeepAll()));
        awaitMatch(writer, reader);
        // Enables DATA_AVAILABLE so that the status condition triggers the wait sets it is
        // attached to.
        reader.getStatusCondition().setEnabledStatuses(Arrays.asList(DataAvailableStatus.class));
        ReadCondition<NodeInfo> condition = reader.createReadCondition(
                subscriber.createDataState().withAnySampleState().withAnyViewState().withAnyInstanceState());
        Thread writes = new Thread(() -> {
            try {
                for (int i = 0; i < 2000; i++) {
                    // 2000 distinct info strings over 10 keys; keep-all history means none of them
                    // is replaced.
                    writer.write(new NodeInfo("k" + (i % 10), Integer.toString(i)));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // This wait set stays attached for the whole run, so the receive thread always has live
        // wait sets to trigger.
        WaitSet kept = WaitSet.newWaitSet(env);
        kept.attachCondition(reader.getStatusCondition());
        kept.attachCondition(condition);
        writes.start();
        List<String> taken = new ArrayList<String>();
        // Runs until all 2000 samples have been taken or 10 s have passed.
        for (long end = System.currentTimeMillis() + 10000; taken.size() < 2000 && System.currentTimeMillis() < end; ) {
            for (int i = 0; i < 100; i++) { // not taking in between: take() waits for the lock trigger() runs under
                WaitSet waitSet = WaitSet.newWaitSet(env);
                waitSet.attachCondition(reader.getStatusCondition());
                waitSet.attachCondition(condition);
                waitSet.detachCondition(reader.getStatusCondition());
                waitSet.detachCondition(condition);
            }
            // Each take drains whatever has arrived since the last round.
            for (Sample.Iterator<NodeInfo> it = reader.take(); it.hasNext(); ) {
                taken.add(it.next().getData().info);
            }
        }
        kept.detachCondition(reader.getStatusCondition());
        kept.detachCondition(condition);
        assertEquals(2000, taken.size());
        // The same count of distinct values shows there are no duplicates, so each sample was
        // handed over exactly once.
        assertEquals(2000, new HashSet<String>(taken).size());
    }

    /**
     * Take with a sample-state selection on a source-timestamp ordered instance whose oldest sample
     * does not match: the later, matching sample is still taken.
     */
    @Test
    void takeNotReadBySourceTimestamp() throws Exception {
        PolicyFactory pf = PolicyFactory.getPolicyFactory(env);
        Topic<NodeInfo> topic = participant.createTopic("SourceOrder", NodeInfo.class);
        Subscriber subscriber = participant.createSubscriber();
        DataReader<NodeInfo> reader = subscriber.createDataReader(topic, subscriber.getDefaultDataReaderQos()
                .withPolicies(pf.DestinationOrder().withSourceTimestamp(), pf.History().withKeepAll()));
        Publisher publisher = participant.createPublisher();
        DataWriter<NodeInfo> writer = publisher.createDataWriter(topic, publisher.getDefaultDataWriterQos()
                .withPolicy(pf.DestinationOrder().withSourceTimestamp()));
        awaitMatch(writer, reader);
        writer.write(new NodeInfo("s", "1"));
        Thread.sleep(300);
        // Reading marks sample "1" READ.
        assertEquals(1, count(reader.read()));
        writer.write(new NodeInfo("s", "2"));
        Thread.sleep(300);
        // "1" is the oldest sample and is already READ, so it has to be skipped while "2" is still
        // taken.
        Sample.Iterator<NodeInfo> it = reader.select().dataState(subscriber.createDataState()
                .with(SampleState.NOT_READ).withAnyViewState().withAnyInstanceState()).take();
        List<String> values = new ArrayList<String>();
        while (it.hasNext()) {
            values.add(it.next().getData().info);
        }
        assertEquals(Arrays.asList("2"), values);
    }

    /** A time-based filter set through setQos holds back samples that come too soon. */
    @Test
    void setQosTimeBasedFilter() throws Exception {
        PolicyFactory pf = PolicyFactory.getPolicyFactory(env);
        Topic<NodeInfo> topic = participant.createTopic("Separation", NodeInfo.class);
        Subscriber subscriber = participant.createSubscriber();
        DataReader<NodeInfo> reader = subscriber.createDataReader(topic,
                subscriber.getDefaultDataReaderQos().withPolicy(pf.History().withKeepAll()));
        DataWriter<NodeInfo> writer = participant.createPublisher().createDataWriter(topic);
        awaitMatch(writer, reader);
        // The filter is set after matching, so it is the QoS change alone that holds samples back.
        reader.setQos(reader.getQos().withPolicy(pf.TimeBasedFilter().withMinimumSeparation(10, TimeUnit.SECONDS)));
        for (int i = 0; i < 3; i++) {
            writer.write(new NodeInfo("f", Integer.toString(i)));
        }
        Thread.sleep(300);
        // All three writes land within 300 ms, so only the first passes the 10 s minimum
        // separation.
        assertEquals(1, count(reader.read()));
    }

    /** The participant contains the subscribers it created and their readers. */
    @Test
    void containsSubscriberAndReader() throws Exception {
        Topic<NodeInfo> topic = participant.createTopic("Contains", NodeInfo.class);
        Subscriber subscriber = participant.createSubscriber();
        DataReader<NodeInfo> reader = subscriber.createDataReader(topic);
        // Both checks use the entities' instance handles.
        assertTrue(participant.containsEntity(subscriber.getInstanceHandle()));
        assertTrue(participant.containsEntity(reader.getInstanceHandle()));
    }

    /** A keyed type whose key field (a boxed Integer) no key encoder handles. */
    @KeyList(topicType = "BoxedKey", keys = "id")
    public static final class BoxedKey {
        /**
         * The boxed Integer field named as the key in the KeyList annotation.
         */
        public Integer id;
        public String info;

        BoxedKey(Integer id, String info) {
            this.id = id;
            this.info = info;
        }
    }

    /**
     * Serializes a BoxedKey as a CDR long followed by a string, writing an empty string when info
     * is null; the id is unboxed, so a null id throws NullPointerException.
     */
    public static final class BoxedKeyHelper {
        public static void write(org.omg.CORBA.portable.OutputStream out, BoxedKey value) {
            out.write_long(value.id);
            out.write_string(value.info == null ? "" : value.info);
        }
    }

    /** registerInstance on a type without a key encoder works as write does: with an empty key. */
    @Test
    void registerInstanceWithoutKeyEncoder() throws Exception {
        Topic<BoxedKey> topic = participant.createTopic("BoxedKey", BoxedKey.class);
        DataWriter<BoxedKey> writer = participant.createPublisher().createDataWriter(topic);
        // There are no assertions: the test passes when register, write with the handle and
        // unregister all return without throwing.
        InstanceHandle handle = writer.registerInstance(new BoxedKey(1, null));
        writer.write(new BoxedKey(1, "up"), handle);
        writer.unregisterInstance(handle);
    }

    /** Closing a participant ends the threads of its timer. */
    @Test
    void closeEndsTimerThreads() throws Exception {
        PolicyFactory pf = PolicyFactory.getPolicyFactory(env);
        // A second participant on the same domain, so closing it leaves the shared one open.
        DomainParticipant other = ((DomainParticipantFactoryImpl) DomainParticipantFactory.getInstance(env))
                .createParticipant(DOMAIN, soloConfig());
        // Timer threads are found by this name prefix: the participant's toString followed by "
        // DomainTimer".
        String timerName = other.toString() + " DomainTimer";
        Topic<NodeInfo> topic = other.createTopic("Timer", NodeInfo.class);
        Publisher publisher = other.createPublisher();
        DataWriter<NodeInfo> writer = publisher.createDataWriter(topic, publisher.getDefaultDataWriterQos()
                .withPolicy(pf.Deadline().withPeriod(1, TimeUnit.SECONDS)));
        writer.write(new NodeInfo("t", "up")); // the deadline runs on the participant's timer
        // At least one timer thread exists before the close, so a count of zero afterwards means
        // the close ended it and does not just show that none existed.
        assertTrue(timerThreads(timerName) > 0);
        other.closeContainedEntities();
        other.close();
        // Polls for up to 5 s, since the threads may end only after close returns.
        for (int i = 0; i < 50 && timerThreads(timerName) > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, timerThreads(timerName));
    }

    /**
     * Counts the live threads whose names start with the prefix, taken from
     * Thread.getAllStackTraces.
     */
    private static int timerThreads(String prefix) {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Waits up to 50 × 100 ms for both sides to report a match, and returns without failing if no
     * match comes.
     */
    private static void awaitMatch(DataWriter<NodeInfo> writer, DataReader<NodeInfo> reader) throws Exception {
        for (int i = 0; i < 50 && (writer.getPublicationMatchedStatus().getCurrentCount() == 0
                || reader.getSubscriptionMatchedStatus().getCurrentCount() == 0); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Collects the view state of each sample in iteration order and always closes the iterator.
     */
    private static List<ViewState> views(Sample.Iterator<NodeInfo> it) throws Exception {
        List<ViewState> result = new ArrayList<ViewState>();
        try {
            while (it.hasNext()) {
                result.add(it.next().getViewState());
            }
        } finally {
            it.close();
        }
        return result;
    }

    /**
     * Counts the samples, which marks them READ when the iterator comes from read(), and always
     * closes the iterator.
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
}
