/*
 * Reads one builtin discovery topic. The constructor picks a cache implementation by the topic's
 * name and registers it with the owning domain participant. It then applies resource limits from
 * the default reader QoS and finally attaches the reader to its topic; close undoes the
 * participant registration. fillKeyValue writes key fields back into a sample by reflection. The
 * QoS stays the subscriber's default data reader QoS, and every attempt to change it throws.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.core.IllegalOperationExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.sub.AbstractDataReader;
import com.quavivex.cafe.sub.KeyedReaderCache;
import com.quavivex.cafe.topic.BaseTopic;
import com.quavivex.cafe.topic.builtin.BuiltinTopic;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;
import org.omg.dds.core.EntityQos;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.sub.DataReaderQos;

/**
 * Data reader for the builtin topics; its topic is a {@link BuiltinTopic}.
 */
public final class BuiltinDataReader<TYPE> extends AbstractDataReader {
    /**
     * The topic name must be one of the ten builtin names below; any other name throws
     * IllegalArgumentException before anything is registered with the participant or the topic.
     */
    public BuiltinDataReader(final SubscriberImpl subscriber,
            final BuiltinTopic<TYPE> topic) {
        super(subscriber, subscriber.getDefaultDataReaderQos(), topic);
        final History h = this.qos.getHistory();
        // A KEEP_ALL history maps to depth -1; otherwise the configured depth is used, so
        // KEEP_LAST with depth 1 gives 1.
        final int depth = h.getKind() == History.Kind.KEEP_ALL ? -1 : qos.getHistory()
                .getDepth();
        // Names are matched exactly and with case. The DCPS names and the CM names get distinct
        // cache classes; for example, "CMTopic" yields a BuiltinTopicCache.
        if ("DCPSParticipant".equals(topic.getName())) {
            readerCache = new BuiltinParticipantCache(this, depth);
        } else if ("DCPSPublication".equals(topic.getName())) {
            readerCache = new PublicationBuiltinReader(this, depth);
        } else if ("DCPSSubscription".equals(topic.getName())) {
            readerCache = new SubscriptionBuiltinReader(this, depth);
        } else if ("DCPSTopic".equals(topic.getName())) {
            readerCache = new TopicBuiltinReader(this, depth);
        } else if ("CMParticipant".equals(topic.getName())) {
            readerCache = new ParticipantBuiltinReader(this, depth);
        } else if ("CMPublisher".equals(topic.getName())) {
            readerCache = new BuiltinPublisherCache(this, depth);
        } else if ("CMSubscriber".equals(topic.getName())) {
            readerCache = new BuiltinSubscriberCache(this, depth);
        } else if ("CMDataWriter".equals(topic.getName())) {
            readerCache = new WriterBuiltinReader(this, depth);
        } else if ("CMDataReader".equals(topic.getName())) {
            readerCache = new CmDataReaderBuiltinReader(this, depth);
        } else if ("CMTopic".equals(topic.getName())) {
            readerCache = new BuiltinTopicCache(this, depth);
        } else {
            throw new IllegalArgumentException("Topic " + topic.getName()
                    + " is not recognized as a builtin topic");
        }
        
        // getParent() is the subscriber, and its parent is the domain participant. The cache is
        // filed there under the topic name, which close later uses to remove it.
        final DomainParticipantImpl domain = (DomainParticipantImpl)getParent().getParent();
        domain.getBuiltinCacheManager().addBuiltinReaderCache(readerCache, topic.getName());

        // Limits are pushed to the cache only when at least one of the three values differs from
        // -1; when all three are -1, the cache is left as it was constructed.
        final boolean setResourceLimits = this.qos.getResourceLimits()
                .getMaxInstances() != -1
                || this.qos.getResourceLimits().getMaxSamples() != -1
                || this.qos.getResourceLimits()
                        .getMaxSamplesPerInstance() != -1;

        if (setResourceLimits) {
            // The arguments are, in order: max samples, max instances, max samples per instance,
            // and whether the QoS reliability kind is RELIABLE.
            readerCache.setResourceLimits(
                    this.qos.getResourceLimits().getMaxSamples(),
                    this.qos.getResourceLimits().getMaxInstances(),
                    this.qos.getResourceLimits().getMaxSamplesPerInstance(),
                    ((Reliability) this.qos.get(Reliability.class)).getKind() == Reliability.Kind.RELIABLE);
        }

        final List<QosPolicy> policyList = new ArrayList<QosPolicy>();
        policyList.addAll(qos.values());
        policyList.addAll(subscriber.getQosPolicies().values());
        // Done last, so the topic receives this reader only after its cache exists and is
        // registered.
        topic.addReader(this);
    }

    private BuiltinTopic<TYPE> getBuiltinTopic() {
        return (BuiltinTopic<TYPE>) topic;
    }

    @SuppressWarnings("unchecked")
    private AbstractBuiltinReader<TYPE> createCache() {
        final History h = this.qos.getHistory();
        final int depth = h.getKind() == History.Kind.KEEP_ALL ? -1 : qos.getHistory()
                .getDepth();
        if ("DCPSParticipant".equals(topic.getName())) {
            return (AbstractBuiltinReader<TYPE>) new BuiltinParticipantCache(
                    this, depth);
        } else if ("DCPSPublication".equals(topic.getName())) {
            return (AbstractBuiltinReader<TYPE>) new PublicationBuiltinReader(
                    this, depth);
        } else if ("DCPSSubscription".equals(topic.getName())) {
            return (AbstractBuiltinReader<TYPE>) new SubscriptionBuiltinReader(
                    this, depth);
        } else if ("DCPSTopic".equals(topic.getName())) {
            return (AbstractBuiltinReader<TYPE>) new TopicBuiltinReader(this,
                    depth);
        } else if ("CMParticipant".equals(topic.getName())) {
            return (AbstractBuiltinReader<TYPE>) new ParticipantBuiltinReader(
                    this, depth);
        } else if ("CMPublisher".equals(topic.getName())) {
            return (AbstractBuiltinReader<TYPE>) new BuiltinPublisherCache(
                    this, depth);
        } else if ("CMSubscriber".equals(topic.getName())) {
            return (AbstractBuiltinReader<TYPE>) new BuiltinSubscriberCache(
                    this, depth);
        } else if ("CMDataWriter".equals(topic.getName())) {
            return (AbstractBuiltinReader<TYPE>) new WriterBuiltinReader(this,
                    depth);
        } else if ("CMDataReader".equals(topic.getName())) {
            return (AbstractBuiltinReader<TYPE>) new CmDataReaderBuiltinReader(
                    this, depth);
        } else if ("CMTopic".equals(topic.getName())) {
            return (AbstractBuiltinReader<TYPE>) new BuiltinTopicCache(this,
                    depth);
        } else {
            throw new IllegalArgumentException("Topic " + topic.getName()
                    + " is not recognized as a builtin topic");
        }
    }

    @Override
    public final boolean isFilterable() {
        // builtin topics are always filterable
        return true;
    }

    /**
     * Inverse of getKeyValues in the caches. Samples of the single-key topics get keyValues[0] in
     * their public key field. CMPublisher and CMSubscriber samples get keyValues[0] in
     * participantId and keyValues[1] in id. Samples of any other class are left unchanged. A
     * reflection failure, or a keyValues array too short for the class, is printed and rethrown as
     * a RuntimeException that carries only a message.
     */
    @Override
    protected final void fillKeyValue(final Object sample,
            final Object[] keyValues) {
        try {
            final Class<? extends Object> sampleClass = sample.getClass();
            final String className = sampleClass.getName();
            if ("DCPSParticipant".equals(className)
                    || "DCPSPublication".equals(className)
                    || "DCPSSubscription".equals(className)
                    || "DCPSTopic".equals(className)
                    || "CMParticipant".equals(className)
                    || "CMDataWriter".equals(className)
                    || "CMDataReader".equals(className)
                    || "CMTopic".equals(className)) {
                final Field keyField = sampleClass.getField("key");
                if (keyField != null) {
                    keyField.set(sample, keyValues[0]);
                }
            } else if ("CMPublisher".equals(className)
                    || "CMSubscriber".equals(className)) {
                final Field participantIdField = sampleClass
                        .getField("participantId");
                final Field idField = sampleClass.getField("id");
                if (participantIdField != null) {
                    participantIdField.set(sample, keyValues[0]);
                }
                if (idField != null) {
                    idField.set(sample, keyValues[1]);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Problem filling key fields");
        }
    }

    @SuppressWarnings("unchecked")
    private AbstractBuiltinReader<TYPE> getCache() {
        return (AbstractBuiltinReader<TYPE>) readerCache;
    }

    /**
     * Returns at once and never throws TimeoutException, whatever maxWait is.
     */
    @Override
    public final void waitForHistoricalData(final Duration maxWait)
            throws TimeoutException {
        // NOOP
    }

    /**
     * Behaves like the Duration form: no wait and no timeout.
     */
    @Override
    public final void waitForHistoricalData(final long maxWait,
            final TimeUnit unit) throws TimeoutException {
        // NOOP
    }

    /**
     * Always throws, so the QoS set at construction stays in force for the reader's whole life.
     */
    @Override
    public final void applyQos(final DataReaderQos qos) {
        throw new IllegalOperationExceptionImpl(
                "QoS cannot be set on BuiltinDataReader");
    }

    @Override
    public final void setQos(String qosName, String qosValue) {
        throw new IllegalOperationExceptionImpl(
                "QoS cannot be set on BuiltinDataReader");
    }

    private static Object[] keyFieldsOf(Object sample) {
        try {
            final Class<? extends Object> sampleClass = sample.getClass();
            final String className = sampleClass.getName();
            if ("DCPSParticipant".equals(className)
                    || "DCPSPublication".equals(className)
                    || "DCPSSubscription".equals(className)
                    || "DCPSTopic".equals(className)
                    || "CMParticipant".equals(className)
                    || "CMDataWriter".equals(className)
                    || "CMDataReader".equals(className)
                    || "CMTopic".equals(className)) {
                final Object[] keyValues = new Object[1];
                final Field keyField = sampleClass.getField("key");
                keyValues[0] = keyField.get(sample);
                return keyValues;
            } else if ("CMPublisher".equals(className)
                    || "CMSubscriber".equals(className)) {
                final Object[] keyValues = new Object[2];
                final Field participantIdField = sampleClass
                        .getField("participantId");
                final Field idField = sampleClass.getField("id");
                keyValues[0] = participantIdField.get(sample);
                keyValues[1] = idField.get(sample);
                return keyValues;
            } else {
                return null;
            }
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Closes through the superclass first, then drops the cache that the constructor registered
     * under this topic name.
     */
    @Override
    public final void close() {
        super.close();
        final DomainParticipantImpl domain = (DomainParticipantImpl)getParent().getParent();
        domain.removeBuiltinReaderCache(topic.getName());
    }

    /**
     * Returns the cache the constructor chose for this topic's name.
     */
    @Override
    public final KeyedReaderCache getReaderCache() {
        return (AbstractBuiltinReader<TYPE>) readerCache;
    }

    /**
     * The constructor only accepts a BuiltinTopic, so this cast matches what was stored.
     */
    @Override
    public final BaseTopic getTopicImpl() {
        return (BuiltinTopic) topic;
    }

    /**
     * Delegates to applyQos and so always throws; an argument that is not a DataReaderQos fails
     * with ClassCastException first.
     */
    @Override
    public final void setQos(EntityQos q) {
        applyQos((DataReaderQos)q);
    }

}
