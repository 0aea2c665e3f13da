/*
 * Runs one participant on domain 42, built from soloConfig, that the test reaches through static
 * fields set in @BeforeAll. The test gives one reader a ContentFilter policy holding a JavaScript
 * expression and another reader no filter, then publishes three samples from one writer. It
 * expects the filtered reader to hold only the two "keep" samples. Reading the unfiltered reader
 * through a selector with a Filter must return only the "drop" sample. A plain read of that reader
 * must still return all three, since read() leaves samples in place. infos turns a read iterator
 * into a sorted list of info strings.
 */
package com.quavivex.cafe.sub;

import static com.quavivex.cafe.ddsi.LoopbackSupport.soloConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.ContentFilter;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.Filter;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.Subscriber;
import org.omg.dds.topic.Topic;

import com.quavivex.agentv.core.types.NodeInfo;
import com.quavivex.cafe.ddsi.policy.PolicyFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.utils.JavaScriptFilter;

/**
 * Content filters: a ContentFilter policy holding a JavaScriptFilter (run on the "js" engine) drops
 * samples at reception; a selector with a Filter picks samples at read time.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ContentFilterTest {

    private static final int DOMAIN = 42;

    private static DomainParticipant participant;
    private static PolicyFactory policyFactory;

    @BeforeAll
    static void createParticipant() throws Exception {
        System.setProperty(ServiceEnvironment.IMPLEMENTATION_CLASS_NAME_PROPERTY,
                "com.quavivex.cafe.core.ServiceEnvironmentImpl");
        ServiceEnvironment env = ServiceEnvironment.createInstance(ContentFilterTest.class.getClassLoader());
        policyFactory = PolicyFactory.getPolicyFactory(env);
        Properties props = soloConfig();
        participant = ((DomainParticipantFactoryImpl) DomainParticipantFactory.getInstance(env)).createParticipant(DOMAIN, props);
    }

    @AfterAll
    static void closeParticipant() {
        if (participant != null) {
            participant.closeContainedEntities();
            participant.close();
        }
    }

    /**
     * Sorting makes the comparison independent of arrival order, so it yields ["drop-1", "keep-1",
     * "keep-2"] whatever order the three samples came in; the iterator is closed in finally.
     */
    private static List<String> infos(Sample.Iterator<NodeInfo> it) throws Exception {
        List<String> result = new ArrayList<String>();
        try {
            while (it.hasNext()) {
                result.add(it.next().getData().info);
            }
        } finally {
            it.close();
        }
        Collections.sort(result);
        return result;
    }

    @Test
    void javaScriptFilterPolicyAndSelectorFilter() throws Exception {
        Topic<NodeInfo> topic = participant.createTopic("Filtered", NodeInfo.class);
        Subscriber subscriber = participant.createSubscriber();
        // The cast is needed because ContentFilter() is called on PolicyFactoryImpl. The
        // expression is true only when info starts with "keep": "keep-1".indexOf('keep') is 0, so
        // the sample is kept, while "drop-1" gives -1 and is dropped on reception.
        ContentFilter keepOnly = ((PolicyFactoryImpl) policyFactory).ContentFilter()
                .withFilter(new JavaScriptFilter<NodeInfo>("data.info.indexOf('keep') == 0"));
        DataReader<NodeInfo> filtered = subscriber.createDataReader(topic,
                subscriber.getDefaultDataReaderQos().withPolicy(keepOnly));
        DataReader<NodeInfo> all = subscriber.createDataReader(topic);
        DataWriter<NodeInfo> writer = participant.createPublisher().createDataWriter(topic);
        // The writer must count 2 matches, one per reader, and each reader at least one, within
        // about 5 seconds (50 times 100 ms).
        for (int i = 0; i < 50 && (writer.getPublicationMatchedStatus().getCurrentCount() < 2
                || filtered.getSubscriptionMatchedStatus().getCurrentCount() == 0
                || all.getSubscriptionMatchedStatus().getCurrentCount() == 0); i++) {
            Thread.sleep(100); // best-effort: write only once the readers and the writer match
        }

        writer.write(new NodeInfo("a", "keep-1"));
        writer.write(new NodeInfo("b", "drop-1"));
        writer.write(new NodeInfo("c", "keep-2"));
        // Gives all three samples time to arrive before either reader is read.
        Thread.sleep(1000);

        // read() rather than take(), so the filtered reader keeps its samples.
        assertEquals(List.of("keep-1", "keep-2"), infos(filtered.read()));

        DataReader.Selector<NodeInfo> selector = all.select();
        ((SelectorImpl<NodeInfo>) selector).Content(new Filter<NodeInfo>() {
            @Override
            public boolean match(NodeInfo sample, Object... parameters) {
                return sample.info.startsWith((String) parameters[0]);
            }
        }, "drop");
        assertEquals(List.of("drop-1"), infos(selector.read()));
        // The unfiltered reader still holds all three samples, so neither the earlier read nor the
        // selector read removed any.
        assertEquals(List.of("drop-1", "keep-1", "keep-2"), infos(all.read()));
    }
}
