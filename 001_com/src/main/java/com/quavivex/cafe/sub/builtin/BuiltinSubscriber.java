/*
 * Provides the participant's built-in subscriber. It serves readers for a fixed set of discovery
 * topic names: four DCPS names and six CM names. Ordinary reader creation is refused. The
 * constructor first lets the superclass set up the entity, then fills entityPolicies and
 * readerPolicies, which later reader creation reads. Readers appear on demand: a topic name is
 * mapped to its data class, a BuiltinTopic is created and registered with the participant when no
 * description exists, and a BuiltinDataReader is built, added to the inherited readers collection
 * and enabled when auto-enable is on and the subscriber is already enabled. CM names yield null
 * while the participant's SUBSCRIBE_CM_TOPICS setting is off.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.core.IllegalOperationExceptionImpl;
import com.quavivex.cafe.ddsi.CMDataReaderData;
import com.quavivex.cafe.ddsi.CMDataWriterData;
import com.quavivex.cafe.ddsi.CMParticipantData;
import com.quavivex.cafe.ddsi.CMPublisherData;
import com.quavivex.cafe.ddsi.CMSubscriberData;
import com.quavivex.cafe.ddsi.CMTopicData;
import com.quavivex.cafe.ddsi.core.NanoDuration;
import com.quavivex.cafe.ddsi.policy.DeadlinePolicy;
import com.quavivex.cafe.ddsi.policy.DestinationOrderPolicy;
import com.quavivex.cafe.ddsi.policy.DurabilityPolicy;
import com.quavivex.cafe.ddsi.policy.EntityFactoryPolicy;
import com.quavivex.cafe.ddsi.policy.GroupDataPolicy;
import com.quavivex.cafe.ddsi.policy.HistoryPolicy;
import com.quavivex.cafe.ddsi.policy.LatencyBudgetPolicy;
import com.quavivex.cafe.ddsi.policy.LivelinessPolicy;
import com.quavivex.cafe.ddsi.policy.OwnershipImpl;
import com.quavivex.cafe.ddsi.policy.PartitionPolicy;
import com.quavivex.cafe.ddsi.policy.PresentationPolicy;
import com.quavivex.cafe.ddsi.policy.ReaderDataLifecyclePolicy;
import com.quavivex.cafe.ddsi.policy.ReliabilityPolicy;
import com.quavivex.cafe.ddsi.policy.ResourceLimitsImpl;
import com.quavivex.cafe.ddsi.policy.TimeBasedFilterPolicy;
import com.quavivex.cafe.ddsi.policy.UserDataPolicy;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.sub.DataReaderQosImpl;
import com.quavivex.cafe.sub.SubscriberImpl;
import com.quavivex.cafe.sub.SubscriberPolicies;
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
 * Subscriber subclass for built-in topics; raw Class values and unchecked casts to BuiltinTopic
 * and BuiltinDataReader in the creation paths are why both warnings are suppressed.
 */
@SuppressWarnings({
        "rawtypes", "unchecked"
})
public final class BuiltinSubscriber extends SubscriberImpl {

    // Order matters: super(participant) runs first so that participant and getEnvironment are
    // usable, and entityPolicies must be set before any reader is created, since every creation
    // path queries its EntityFactory entry.
    public BuiltinSubscriber(final DomainParticipantImpl participant) {
        super(participant);

        this.initEntityPolicies();
        this.initReaderPolicies();
    }

    // Replaces the subscriber policies with a fresh SubscriberPolicies holding four entries; the
    // EntityFactory entry, set to auto-enable, is what the creation paths consult before enabling
    // a new reader.
    private void initEntityPolicies()
    {
        this.entityPolicies = new SubscriberPolicies();
        // Puts the subscriber into a single named partition; Presentation is topic-scoped with
        // neither coherent nor ordered access.
        this.entityPolicies.put(Partition.class, new PartitionPolicy().withName("__BUILT-IN PARTITION__"));
        this.entityPolicies.put(Presentation.class, new PresentationPolicy().withTopic()
                                                       .withCoherentAccess(false)
                                                       .withOrderedAccess(false));
        this.entityPolicies.put(GroupData.class, new GroupDataPolicy());
        this.entityPolicies.put(EntityFactory.class, new EntityFactoryPolicy().withAutoEnableCreatedEntities(true));
    }

    // Fills readerPolicies with one entry per reader policy class, replacing whatever the
    // superclass held there.
    private void initReaderPolicies()
    {
        // One infinite Duration, built in this entity's environment, is shared by Deadline,
        // LatencyBudget, the Liveliness lease and both ReaderDataLifecycle purge delays.
        Duration infinity = Duration.infiniteDuration(this.getEnvironment());

        // READER QOS
        this.readerPolicies = new DataReaderQosImpl();
        // Transient-local durability, paired with the reliable delivery set below.
        this.readerPolicies.put(Durability.class, new DurabilityPolicy().withTransientLocal());
        this.readerPolicies.put(Deadline.class, new DeadlinePolicy().withPeriod(infinity));
        this.readerPolicies.put(LatencyBudget.class,
                       new LatencyBudgetPolicy().withDuration(infinity));
        this.readerPolicies.put(Liveliness.class,
                       new LivelinessPolicy().withLeaseDuration(infinity)
                                             .withAutomatic());
        // Reliable delivery with a maximum blocking time of 100 milliseconds, built in this
        // entity's environment.
        this.readerPolicies.put(Reliability.class,
                       new ReliabilityPolicy().withReliable()
                                              .withMaxBlockingTime(Duration.newDuration(100L,
                                                                                        TimeUnit.MILLISECONDS,
                                                                                        this.getEnvironment())));
        this.readerPolicies.put(DestinationOrder.class,
                       new DestinationOrderPolicy().withReceptionTimestamp());
        // KEEP_LAST with depth 1 keeps only the newest sample per instance, so an entity reported
        // twice shows only its latest state.
        this.readerPolicies.put(History.class,
                       new HistoryPolicy().withKeepLast(1));
        // All three resource limits get the same value, -1.
        this.readerPolicies.put(
                ResourceLimits.class,
                new ResourceLimitsImpl().withMaxSamples(-1)
                                    .withMaxInstances(-1)
                                    .withMaxSamplesPerInstance(-1));
        this.readerPolicies.put(UserData.class, new UserDataPolicy());
        this.readerPolicies.put(Ownership.class, new OwnershipImpl().withShared());
        // A zero minimum separation means no sample is dropped for arriving too soon after the
        // previous one.
        this.readerPolicies.put(TimeBasedFilter.class,
                       new TimeBasedFilterPolicy().withMinimumSeparation(NanoDuration.zero()));
        this.readerPolicies.put(ReaderDataLifecycle.class,
                       new ReaderDataLifecyclePolicy().withAutoPurgeNoWriterSamplesDelay(infinity)
                                                      .withAutoPurgeDisposedSamplesDelay(infinity));
    }

    // Returns the reader for a built-in topic name, creating topic and reader on first use.
    // Example: "DCPSPublication" with no reader and no topic description maps to
    // PublicationBuiltinTopicData, gets a new BuiltinTopic, and a new reader is added to readers
    // and returned.
    private <TYPE> BuiltinDataReader<TYPE> getOrCreateBuiltinReader(final String name)
    {
        final String topicName = name;
        DataReader<TYPE> reader = null;

        // CM topics are only served when subscribing to them is enabled
        if (!participant.settings.SUBSCRIBE_CM_TOPICS.value &&
                ("CMParticipant".equals(topicName) ||
                 "CMPublisher".equals(topicName) ||
                 "CMSubscriber".equals(topicName) ||
                 "CMDataWriter".equals(topicName) ||
                 "CMDataReader".equals(topicName) ||
                 "CMTopic".equals(topicName)))
        {
            //Do NOT return a builtin data reader here!
            return null;
        }

        // Only a null from the inherited lookup leads to creation; otherwise the found reader is
        // cast and returned.
        reader = super.lookupDataReader(topicName);

        if (reader == null)
        {
            // An existing topic description is reused as is; the cast to BuiltinTopic at the
            // reader constructor requires it to be one, otherwise a ClassCastException is thrown.
            TopicDescription<TYPE> topic = participant.lookupTopicDescription(topicName);
            if (topic == null)
            {
                Class topicClass = null;
                // Unknown names throw IllegalArgumentException here, but only when neither a
                // reader nor a topic description exists under that name.
                if      (topicName.equals("DCPSParticipant")) {  topicClass = ParticipantBuiltinTopicData.class; }
                else if (topicName.equals("DCPSPublication")) {  topicClass = PublicationBuiltinTopicData.class; }
                else if (topicName.equals("DCPSSubscription")){ topicClass = SubscriptionBuiltinTopicData.class; }
                else if (topicName.equals("DCPSTopic")) {        topicClass = TopicBuiltinTopicData.class; }
                else if (topicName.equals("CMParticipant")) {    topicClass = CMParticipantData.class; }
                else if (topicName.equals("CMPublisher")) {      topicClass = CMPublisherData.class; }
                else if (topicName.equals("CMSubscriber")) {     topicClass = CMSubscriberData.class; }
                else if (topicName.equals("CMDataWriter")) {     topicClass = CMDataWriterData.class; }
                else if (topicName.equals("CMDataReader")) {     topicClass = CMDataReaderData.class; }
                else if (topicName.equals("CMTopic")) {          topicClass = CMTopicData.class; }
                else { throw new IllegalArgumentException("Topic " + topicName + " not recognized as a Builtin Topic"); }

                // createBuiltinTopic returns null when construction or registration throws, and
                // that null is what reaches the reader constructor.
                topic = this.createBuiltinTopic(topicName, topicClass);
            }
            reader = new BuiltinDataReader<TYPE>(this, (BuiltinTopic<TYPE>) topic);
            this.readers.add(reader);
            // Enabling needs both the EntityFactory auto-enable flag and this subscriber's enabled
            // flag; a reader created while the subscriber is still disabled is left disabled by
            // this step.
            if( this.entityPolicies.getEntityFactory().isAutoEnableCreatedEntities() && enabled )
                ((BuiltinDataReader)reader).enable();
        }
        return (BuiltinDataReader<TYPE>) reader;
    }


    // Same topic resolution as getOrCreateBuiltinReader, but with no CM gate and no lookup of an
    // existing reader, so each call constructs and adds another BuiltinDataReader.
    private <TYPE> BuiltinDataReader<TYPE> createBuiltinReader(final String name)
    {
        final String topicName = name;

        TopicDescription<TYPE> topic = participant.lookupTopicDescription(topicName);
        if (topic == null) {
            Class topicClass = null;
            if      (topicName.equals("DCPSParticipant")) {  topicClass = ParticipantBuiltinTopicData.class; }
            else if (topicName.equals("DCPSPublication")) {  topicClass = PublicationBuiltinTopicData.class; }
            else if (topicName.equals("DCPSSubscription")){ topicClass = SubscriptionBuiltinTopicData.class; }
            else if (topicName.equals("DCPSTopic")) {        topicClass = TopicBuiltinTopicData.class; }
            else if (topicName.equals("CMParticipant")) {    topicClass = CMParticipantData.class; }
            else if (topicName.equals("CMPublisher")) {      topicClass = CMPublisherData.class; }
            else if (topicName.equals("CMSubscriber")) {     topicClass = CMSubscriberData.class; }
            else if (topicName.equals("CMDataWriter")) {     topicClass = CMDataWriterData.class; }
            else if (topicName.equals("CMDataReader")) {     topicClass = CMDataReaderData.class; }
            else if (topicName.equals("CMTopic")) {          topicClass = CMTopicData.class; }
            else { throw new IllegalArgumentException("Topic " + topicName + " not recognized as a Builtin Topic"); }

            topic = this.createBuiltinTopic(topicName, topicClass);
        }
        final BuiltinDataReader<TYPE> reader = new BuiltinDataReader<TYPE>(this, (BuiltinTopic<TYPE>) topic);
        this.readers.add(reader);
        if( this.entityPolicies.getEntityFactory().isAutoEnableCreatedEntities() && enabled )
            reader.enable();

        return reader;
    }





    // Maps a built-in topic name to its data class using the same ten names the other paths test
    // inline; any other name, including a difference in case, throws IllegalArgumentException, and
    // a null name fails with NullPointerException on the first equals.
    private static Class<?> builtinTopicType(String name){
        if (name.equals("DCPSParticipant"))
            return ParticipantBuiltinTopicData.class;
        else
            if (name.equals("DCPSPublication"))
                return PublicationBuiltinTopicData.class;
            else
                if (name.equals("DCPSSubscription"))
                    return SubscriptionBuiltinTopicData.class;
                else
                    if (name.equals("DCPSTopic"))
                        return TopicBuiltinTopicData.class;
                    else
                        if (name.equals("CMParticipant"))
                            return CMParticipantData.class;
                        else
                            if (name.equals("CMPublisher"))
                                return CMPublisherData.class;
                            else
                                if (name.equals("CMSubscriber"))
                                    return CMSubscriberData.class;
                                else
                                    if (name.equals("CMDataWriter"))
                                        return CMDataWriterData.class;
                                    else
                                        if (name.equals("CMDataReader"))
                                            return CMDataReaderData.class;
                                        else
                                            if (name.equals("CMTopic"))
                                                return CMTopicData.class;
                                            else
                                                throw new IllegalArgumentException(
                                                        "Topic " + name
                                                                + " not recognized as a Builtin Topic");
    }

    // Builds the TypeSupport from the factory's service environment rather than this entity's
    // getEnvironment, then creates the BuiltinTopic and adds it to the participant's topic
    // collection.
    private <TYPE> Topic<TYPE> createBuiltinTopic(final String name, final Class<TYPE> clazz)
    {
        final TypeSupport<TYPE> type
            = TypeSupport.newTypeSupport(clazz, DomainParticipantFactoryImpl.getServiceEnvironment());
        Topic<TYPE> topic = null;

        // Construction and registration share one try, so an exception from either yields null
        // instead of propagating; if the add throws, the already-built topic is discarded.
        try {
            topic = new BuiltinTopic<TYPE>(this.participant, name, type);
            this.participant.getTopics().add(topic);
        } catch (final Exception e) {
            topic = null;
        }

        return topic;
    }

    // Every createDataReader overload throws IllegalOperationExceptionImpl; readers on this
    // subscriber arise only from the lookup and creation paths.
    @Override
    public final <TYPE> DataReader<TYPE> createDataReader(TopicDescription<TYPE> topic)
    {
        throw new IllegalOperationExceptionImpl("Cannot directly create DataReaders");
    }

    @Override
    public final <TYPE> DataReader<TYPE> createDataReader(final TopicDescription<TYPE> topic,
                                                          final DataReaderQos qos,
                                                          final DataReaderListener<TYPE> l,
                                                          final Collection<Class<? extends Status>> s)
    {
        throw new IllegalOperationExceptionImpl("Cannot directly create DataReaders");
    }

    @Override
    public final <TYPE> DataReader<TYPE> createDataReader(final TopicDescription<TYPE> topic,
                                                          final DataReaderQos qos)
    {
        throw new IllegalOperationExceptionImpl("Cannot directly create DataReaders");
    }

    // The varargs form throws as well, whatever statuses are passed.
    @Override
    public final <TYPE> DataReader<TYPE> createDataReader(final TopicDescription<TYPE> topic,
                                                          final DataReaderQos qos,
                                                          final DataReaderListener<TYPE> l,
                                                          final Class<? extends Status>...s)
    {
        throw new IllegalOperationExceptionImpl("Cannot directly create DataReaders");
    }

    // Fixed true for this subclass.
    @Override
    public final boolean isBuiltin() {
        return true;
    }

    // Public entry point that overrides the inherited lookup to create on demand. Example: a first
    // call with "DCPSTopic" and no reader or description resolves TopicBuiltinTopicData, creates
    // and registers the topic, and adds a new reader. With the CM setting off, "CMTopic" returns
    // null before any lookup, even if a reader already exists.
    @SuppressWarnings("unchecked")
    @Override
    public final DataReader lookupDataReader(final String topicName)
    {
        DataReader<?> reader = null;
        // CM topics are only served when subscribing to them is enabled
        if (!participant.settings.SUBSCRIBE_CM_TOPICS.value &&
                ("CMParticipant".equals(topicName) ||
                        "CMPublisher".equals(topicName) ||
                        "CMSubscriber".equals(topicName) ||
                        "CMDataWriter".equals(topicName) ||
                        "CMDataReader".equals(topicName) ||
                        "CMTopic".equals(topicName)))
        {
            //Do NOT return a builtin data reader here!
            return null;
        }

        reader = super.lookupDataReader(topicName);
        if (reader == null)
        {
            // Any pre-existing description under this name must be a BuiltinTopic for the cast at
            // the reader constructor to succeed.
            TopicDescription<?> topic = participant.lookupTopicDescription(topicName);
            if (topic == null)
            {
                Class<?> topicClass = null;
                if (topicName.equals("DCPSParticipant"))
                    topicClass = ParticipantBuiltinTopicData.class;
                else
                    if (topicName.equals("DCPSPublication"))
                        topicClass = PublicationBuiltinTopicData.class;
                    else
                        if (topicName.equals("DCPSSubscription"))
                            topicClass = SubscriptionBuiltinTopicData.class;
                        else
                            if (topicName.equals("DCPSTopic"))
                                topicClass = TopicBuiltinTopicData.class;
                            else
                                if (topicName.equals("CMParticipant"))
                                    topicClass = CMParticipantData.class;
                                else
                                    if (topicName.equals("CMPublisher"))
                                        topicClass = CMPublisherData.class;
                                    else
                                        if (topicName.equals("CMSubscriber"))
                                            topicClass = CMSubscriberData.class;
                                        else
                                            if (topicName.equals("CMDataWriter"))
                                                topicClass = CMDataWriterData.class;
                                            else
                                                if (topicName.equals("CMDataReader"))
                                                    topicClass = CMDataReaderData.class;
                                                else
                                                    if (topicName.equals("CMTopic"))
                                                        topicClass = CMTopicData.class;
                                                    else
                                                        throw new IllegalArgumentException(
                                                                "Topic " + topicName
                                                                        + " not recognized as a Builtin Topic");
                // A null from createBuiltinTopic is passed straight on to the BuiltinDataReader
                // constructor.
                topic = createBuiltinTopic(topicName, topicClass);
            }
            reader = new BuiltinDataReader(this, ((BuiltinTopic<?>) topic));
            readers.add(reader);
            // Same enable rule as the private creation paths: auto-enable on and this subscriber
            // already enabled.
            if (entityPolicies.getEntityFactory().isAutoEnableCreatedEntities() && enabled)
                ((BuiltinDataReader) reader).enable();
        }
        // Covers both found and created readers; a found reader that is not a BuiltinDataReader
        // would fail this cast.
        return (BuiltinDataReader) reader;
    }
}
