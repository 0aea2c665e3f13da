/*
 * Provides the participant's built-in subscriber, which hands out readers for the discovery topics
 * (DCPSParticipant, DCPSPublication, DCPSSubscription, DCPSTopic) and for the CM topics, rather
 * than letting callers create readers. The constructor fills a fixed subscriber QoS and a fixed
 * reader policy map. On a lookup, the subscriber first checks for an existing reader. On a miss,
 * it finds or builds the built-in topic, wraps it in a BuiltinDataReader, adds it to the inherited
 * reader list, and enables it when auto-enable is set. topicDataClassFor maps each recognised
 * topic name to its sample class, which createBuiltinTopic turns into a registered topic.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.core.IllegalOperationExceptionImpl;
import com.quavivex.cafe.ddsi.CMDataReaderData;
import com.quavivex.cafe.ddsi.CMDataWriterData;
import com.quavivex.cafe.ddsi.CMParticipantData;
import com.quavivex.cafe.ddsi.CMPublisherData;
import com.quavivex.cafe.ddsi.CMSubscriberData;
import com.quavivex.cafe.ddsi.CMTopicData;
import com.quavivex.cafe.ddsi.core.DurationImpl;
import com.quavivex.cafe.ddsi.policy.DeadlinePolicy;
import com.quavivex.cafe.ddsi.policy.DestinationOrderPolicy;
import com.quavivex.cafe.ddsi.policy.DurabilityPolicy;
import com.quavivex.cafe.ddsi.policy.EntityFactoryPolicy;
import com.quavivex.cafe.ddsi.policy.GroupDataPolicy;
import com.quavivex.cafe.ddsi.policy.HistoryPolicy;
import com.quavivex.cafe.ddsi.policy.LatencyBudgetPolicy;
import com.quavivex.cafe.ddsi.policy.LivelinessPolicy;
import com.quavivex.cafe.ddsi.policy.OwnershipPolicy;
import com.quavivex.cafe.ddsi.policy.PartitionPolicy;
import com.quavivex.cafe.ddsi.policy.PresentationPolicy;
import com.quavivex.cafe.ddsi.policy.ReaderDataLifecyclePolicy;
import com.quavivex.cafe.ddsi.policy.TimeBasedFilterPolicy;
import com.quavivex.cafe.ddsi.policy.UserDataPolicy;
import com.quavivex.cafe.ddsi.policy.ReliabilityPolicy;
import com.quavivex.cafe.ddsi.policy.ResourceLimitsPolicy;
import com.quavivex.cafe.domain.DomainParticipant2;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.sub.BaseSubscriber;
import com.quavivex.cafe.sub.ReaderPolicyMap;
import com.quavivex.cafe.sub.SubscriberQosImpl;
import com.quavivex.cafe.topic.builtin.BuiltinTopic;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.GroupData;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.Presentation;
import org.omg.dds.core.policy.ReaderDataLifecycle;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.TimeBasedFilter;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.core.status.Status;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.DataReaderListener;
import org.omg.dds.sub.DataReaderQos;
import org.omg.dds.topic.ParticipantBuiltinTopicData;
import org.omg.dds.topic.PublicationBuiltinTopicData;
import org.omg.dds.topic.SubscriptionBuiltinTopicData;
import org.omg.dds.topic.Topic;
import org.omg.dds.topic.TopicBuiltinTopicData;
import org.omg.dds.topic.TopicDescription;
import org.omg.dds.type.TypeSupport;

/**
 * Final subclass of BaseSubscriber whose public createDataReader overloads all throw, so readers
 * come into existence only through the lookup paths below, each bound to a BuiltinTopic.
 */
public final class BuiltinSubscriber extends BaseSubscriber
{

    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------
    public BuiltinSubscriber(final DomainParticipant2 participant) {
        // The qos and readerPolicies fields assigned below are inherited, and setting them here
        // after super(...) fixes the built-in settings for this subscriber.
        super(participant);

        // Subscriber QoS: the fixed built-in partition name, topic-scoped presentation without
        // coherent or ordered access, empty group data, and auto-enable of created readers, which
        // getOrCreateReader and lookupDataReader consult before calling enable.
        this.qos = new SubscriberQosImpl();
        final SubscriberQosImpl qos = this.qos;

        qos.put(Partition.class, new PartitionPolicy().withName("__BUILT-IN PARTITION__"));
        qos.put(Presentation.class, new PresentationPolicy().withTopic().
                withCoherentAccess(false).
                withOrderedAccess(false));
        qos.put(GroupData.class, new GroupDataPolicy());
        qos.put(EntityFactory.class, new EntityFactoryPolicy().
                withAutoEnableCreatedEntities(true));

        // One infinite duration shared by the deadline, latency budget, liveliness lease and both
        // auto-purge delays below.
        final Duration infinity = Duration.infiniteDuration(this.getEnvironment());

        // Policy map held in the inherited readerPolicies field, giving the QoS for readers under
        // this subscriber.
        this.readerPolicies = new ReaderPolicyMap();
        final ReaderPolicyMap policies = this.readerPolicies;

        // Transient-local durability, so a reader created after the discovery data was written can
        // still receive samples that the writers keep.
        policies.put(Durability.class, new DurabilityPolicy().withTransientLocal());
        policies.put(Deadline.class, new DeadlinePolicy().withPeriod(infinity));
        policies.put(LatencyBudget.class, new LatencyBudgetPolicy().withDuration(infinity));
        policies.put(Liveliness.class, new LivelinessPolicy().withLeaseDuration(infinity).withAutomatic());
        // Reliable delivery, with a maximum blocking time built from 100 and MILLISECONDS, that is
        // 100 ms.
        policies.put(Reliability.class, new ReliabilityPolicy().withReliable().
                withMaxBlockingTime(Duration.newDuration(100, TimeUnit.MILLISECONDS, this.getEnvironment())));
        policies.put(DestinationOrder.class, new DestinationOrderPolicy().withReceptionTimestamp());
        // Keep-last with depth 1: each instance holds only its latest sample, so a newer update
        // replaces the earlier one.
        policies.put(History.class, new HistoryPolicy().withKeepLast(1));
        // Each of the three resource limits is set to -1.
        policies.put(ResourceLimits.class, new ResourceLimitsPolicy().
                withMaxSamples(-1).
                withMaxInstances(-1).
                withMaxSamplesPerInstance(-1));
        policies.put(UserData.class, new UserDataPolicy());
        policies.put(Ownership.class, new OwnershipPolicy().withShared());
        // Zero minimum separation, so the time-based filter drops no samples because of their
        // spacing.
        policies.put(TimeBasedFilter.class, new TimeBasedFilterPolicy().
                withMinimumSeparation(DurationImpl.zero()));
        // Both auto-purge delays are infinite, so samples of instances without writers, or of
        // disposed instances, are not purged by these delays.
        policies.put(ReaderDataLifecycle.class, new ReaderDataLifecyclePolicy().
                withAutoPurgeNoWriterSamplesDelay(infinity).
                withAutoPurgeDisposedSamplesDelay(infinity));
    }

    // -----------------------------------------------------------------------
    // Private Methods
    // -----------------------------------------------------------------------
    private void initTopicPolicies() {
        // Replaces this.qos with a fresh SubscriberQosImpl holding the same four subscriber
        // policies the constructor sets; the earlier policy object in the field is dropped, not
        // modified.
        this.qos = new SubscriberQosImpl();
        final SubscriberQosImpl qos = this.qos;

        qos.put(Partition.class, new PartitionPolicy().withName("__BUILT-IN PARTITION__"));
        qos.put(Presentation.class, new PresentationPolicy().withTopic().
                withCoherentAccess(false).
                withOrderedAccess(false));
        qos.put(GroupData.class, new GroupDataPolicy());
        qos.put(EntityFactory.class, new EntityFactoryPolicy().
                withAutoEnableCreatedEntities(true));
    }

    /**
     * Rebuilds the reader policy map with the same values the constructor puts in, creating a new
     * infinite duration and a new ReaderPolicyMap rather than editing the existing one.
     */
    private void initReaderPolicies() {
        final Duration infinity = Duration.infiniteDuration(this.getEnvironment());

        this.readerPolicies = new ReaderPolicyMap();
        final ReaderPolicyMap policies = this.readerPolicies;

        policies.put(Durability.class, new DurabilityPolicy().withTransientLocal());
        policies.put(Deadline.class, new DeadlinePolicy().withPeriod(infinity));
        policies.put(LatencyBudget.class, new LatencyBudgetPolicy().withDuration(infinity));
        policies.put(Liveliness.class, new LivelinessPolicy().withLeaseDuration(infinity).withAutomatic());
        policies.put(Reliability.class, new ReliabilityPolicy().withReliable().
                withMaxBlockingTime(Duration.newDuration(100, TimeUnit.MILLISECONDS, this.getEnvironment())));
        policies.put(DestinationOrder.class, new DestinationOrderPolicy().withReceptionTimestamp());
        policies.put(History.class, new HistoryPolicy().withKeepLast(1));
        policies.put(ResourceLimits.class, new ResourceLimitsPolicy().
                withMaxSamples(-1).
                withMaxInstances(-1).
                withMaxSamplesPerInstance(-1));
        policies.put(UserData.class, new UserDataPolicy());
        policies.put(Ownership.class, new OwnershipPolicy().withShared());
        policies.put(TimeBasedFilter.class, new TimeBasedFilterPolicy().
                withMinimumSeparation(DurationImpl.zero()));
        policies.put(ReaderDataLifecycle.class, new ReaderDataLifecyclePolicy().
                withAutoPurgeNoWriterSamplesDelay(infinity).
                withAutoPurgeDisposedSamplesDelay(infinity));
    }

    /**
     * Returns the reader for topicName, creating it on first use, or null for a CM topic when
     * SUBSCRIBE_CM_TOPICS is off. For example, with the flag false, "CMTopic" makes the negated OR
     * false, so the whole condition is false and null comes back. "DCPSTopic" matches none of the
     * six CM names, so it proceeds whatever the flag.
     */
    @SuppressWarnings("unchecked")
    private <TYPE> BuiltinDataReader<TYPE> getOrCreateReader(final String topicName) {
        BuiltinDataReader<TYPE> result = null;

        // CM topics are only served when SUBSCRIBE_CM_TOPICS is enabled
        if (this.participant.config.SUBSCRIBE_CM_TOPICS.value == true || !(
                "CMParticipant".equals(topicName) ||
                "CMPublisher".equals(topicName) ||
                "CMSubscriber".equals(topicName) ||
                "CMDataWriter".equals(topicName) ||
                "CMDataReader".equals(topicName) ||
                "CMTopic".equals(topicName))) {
            // An existing reader from the inherited lookup is reused, so repeated calls with the
            // same name return the same reader and add nothing to readers.
            result = (BuiltinDataReader<TYPE>)super.lookupDataReader(topicName);

            if (result == null) {
                // A topic description already known to the participant is reused; only when none
                // exists is a built-in topic built, and topicDataClassFor throws
                // IllegalArgumentException for names outside its list.
                TopicDescription<TYPE> description = this.participant.lookupTopicDescription(topicName);
                if (description == null) {
                    description = (Topic<TYPE>) this.createBuiltinTopic(topicName, topicDataClassFor(topicName));
                }
                final BuiltinTopic<TYPE> topic = (BuiltinTopic<TYPE>) description;

                result = new BuiltinDataReader<TYPE>(this, topic);
                // Adding the reader to the inherited readers list is what lets the inherited
                // lookup above find it on the next call.
                this.readers.add(result);

                // Enabled only when the EntityFactory auto-enable policy is true and the
                // subscriber itself is enabled; otherwise the reader is returned created but not
                // enabled.
                if (this.qos.getEntityFactory().isAutoEnableCreatedEntities() &&
                        this.enabled) {
                    result.enable();
                }
            }
        }
        return result;
    }

    /**
     * Same creation steps as getOrCreateReader, but with no CM-topic gate and no search for an
     * existing reader, so each call adds another reader to readers for the same topic.
     */
    @SuppressWarnings("unchecked")
    private <TYPE> BuiltinDataReader<TYPE> createReader(final String topicName) {
        BuiltinDataReader<TYPE> result = null;

        TopicDescription<TYPE> description = this.participant.lookupTopicDescription(topicName);
        if (description == null) {
            description = (Topic<TYPE>) this.createBuiltinTopic(topicName, topicDataClassFor(topicName));
        }
        final BuiltinTopic<TYPE> topic = (BuiltinTopic<TYPE>) description;

        result = new BuiltinDataReader<TYPE>(this, topic);
        this.readers.add(result);

        if (this.qos.getEntityFactory().isAutoEnableCreatedEntities() &&
                this.enabled) {
            result.enable();
        }
        return result;
    }

    /**
     * Maps a built-in topic name to its sample class by exact, case-sensitive comparison; four
     * DCPS names and six CM names are recognised, e.g. "DCPSTopic" gives
     * TopicBuiltinTopicData.class.
     */
    private static Class<?> topicDataClassFor(final String topicName) {
        Class<?> topicDataClass = null;

        if (topicName.equals("DCPSParticipant")) {
            topicDataClass = ParticipantBuiltinTopicData.class;
        } else if (topicName.equals("DCPSPublication")) {
            topicDataClass = PublicationBuiltinTopicData.class;
        } else if (topicName.equals("DCPSSubscription")) {
            topicDataClass = SubscriptionBuiltinTopicData.class;
        } else if (topicName.equals("DCPSTopic")) {
            topicDataClass = TopicBuiltinTopicData.class;
        } else if (topicName.equals("CMParticipant")) {
            topicDataClass = CMParticipantData.class;
        } else if (topicName.equals("CMPublisher")) {
            topicDataClass = CMPublisherData.class;
        } else if (topicName.equals("CMSubscriber")) {
            topicDataClass = CMSubscriberData.class;
        } else if (topicName.equals("CMDataWriter")) {
            topicDataClass = CMDataWriterData.class;
        } else if (topicName.equals("CMDataReader")) {
            topicDataClass = CMDataReaderData.class;
        } else if (topicName.equals("CMTopic")) {
            topicDataClass = CMTopicData.class;
        } else {
            // Any other name, including one differing only in case, ends here; a null name throws
            // NullPointerException at the first equals call instead.
            throw new IllegalArgumentException(
                    "Topic " + topicName +
                    " not recognized as a Builtin Topic");
        }
        return topicDataClass;
    }

    /**
     * Builds a BuiltinTopic for the name, using a TypeSupport created from the service environment
     * of DomainParticipantFactoryImpl, and records it in the participant's built-in topic
     * collection.
     */
    @SuppressWarnings("unchecked")
    private <TYPE> Topic<TYPE> createBuiltinTopic(final String topicName, final Class<TYPE> topicDataClass) {
        Topic<TYPE> topic = null;

        final TypeSupport<TYPE> topicDataTypeSupport =
            TypeSupport.newTypeSupport(topicDataClass, DomainParticipantFactoryImpl.getServiceEnvironment());
        try {
            topic = new BuiltinTopic<TYPE>(this.participant, topicName, topicDataTypeSupport);
            // Registration happens only after the constructor succeeds, so a failed construction
            // leaves the participant's built-in topics unchanged.
            this.participant.getBuiltinTopics().add(topic);
        } catch (final Exception ex) {
            // Any exception from construction or registration is swallowed here, and null is
            // returned to the caller.
            topic = null;
        }
        return topic;
    }

    // -----------------------------------------------------------------------
    // Public Methods
    // -----------------------------------------------------------------------

    // -----------------------------------------------------------------------
    // From Subscriber
    // -----------------------------------------------------------------------
    @Override
    public final <TYPE> DataReader<TYPE> createDataReader(final TopicDescription<TYPE> topic) {
        // All four createDataReader overloads throw IllegalOperationExceptionImpl, whatever QoS,
        // listener or statuses are passed.
        throw new IllegalOperationExceptionImpl("Cannot directly create DataReaders");
    }

    @Override
    public final <TYPE> DataReader<TYPE> createDataReader(
            final TopicDescription<TYPE> topic,
            final DataReaderQos qos,
            final DataReaderListener<TYPE> listener,
            final Collection<Class<? extends Status>> statuses) {
        throw new IllegalOperationExceptionImpl("Cannot directly create DataReaders");
    }

    @Override
    public final <TYPE> DataReader<TYPE> createDataReader(
            final TopicDescription<TYPE> topic,
            final DataReaderQos qos) {
        throw new IllegalOperationExceptionImpl("Cannot directly create DataReaders");
    }

    @Override
    public final <TYPE> DataReader<TYPE> createDataReader(
            final TopicDescription<TYPE> topic,
            final DataReaderQos qos,
            final DataReaderListener<TYPE> listener,
            final Class<? extends Status>... statuses) {
        throw new IllegalOperationExceptionImpl("Cannot directly create DataReaders");
    }

    // -----------------------------------------------------------------------
    // From Entity
    // -----------------------------------------------------------------------
    @Override
    public final boolean isBuiltIn() {
        // Always true for this subscriber, marking it as the built-in one.
        return true;
    }

    // -----------------------------------------------------------------------
    // From Builtin Subscriber
    // -----------------------------------------------------------------------

    @Override
    @SuppressWarnings("unchecked")
    public final DataReader lookupDataReader(final String topicName) {
        // Public counterpart of getOrCreateReader using raw types. It applies the same CM gate,
        // reuses an existing reader, creates the topic and reader lazily, registers the reader and
        // enables it conditionally, then returns it as a raw DataReader.
        DataReader result = null;

        // CM topics are only served when SUBSCRIBE_CM_TOPICS is enabled
        if (this.participant.config.SUBSCRIBE_CM_TOPICS.value == true || !(
                "CMParticipant".equals(topicName) ||
                "CMPublisher".equals(topicName) ||
                "CMSubscriber".equals(topicName) ||
                "CMDataWriter".equals(topicName) ||
                "CMDataReader".equals(topicName) ||
                "CMTopic".equals(topicName))) {
            // Delegating to the base lookup first means a reader already in readers is returned
            // unchanged.
            result = super.lookupDataReader(topicName);

            if (result == null) {
                TopicDescription description = this.participant.lookupTopicDescription(topicName);
                if (description == null) {
                    // Falls back to a new built-in topic only when the participant knows no
                    // description for this name.
                    description = this.createBuiltinTopic(topicName, topicDataClassFor(topicName));
                }
                final BuiltinTopic topic = (BuiltinTopic) description;

                result = new BuiltinDataReader(this, topic);
                this.readers.add(result);

                // Same auto-enable rule as in getOrCreateReader: both the policy flag and this
                // subscriber's enabled state must be true.
                if (this.qos.getEntityFactory().isAutoEnableCreatedEntities() &&
                        this.enabled) {
                    result.enable();
                }
            }
        }
        // Null passes through this cast, so a gated CM name yields null rather than an exception.
        return (BuiltinDataReader) result;
    }
}
