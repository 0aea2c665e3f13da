package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.core.IllegalOperationExceptionImpl;
import com.quavivex.cafe.ddsi.CMDataReaderData;
import com.quavivex.cafe.ddsi.CMDataWriterData;
import com.quavivex.cafe.ddsi.CMParticipantData;
import com.quavivex.cafe.ddsi.CMPublisherData;
import com.quavivex.cafe.ddsi.CMSubscriberData;
import com.quavivex.cafe.ddsi.CMTopicData;
import com.quavivex.cafe.ddsi.core.DurationImpl;
import com.quavivex.cafe.ddsi.policy.DeadlineImpl;
import com.quavivex.cafe.ddsi.policy.DestinationOrderImpl;
import com.quavivex.cafe.ddsi.policy.DurabilityImpl;
import com.quavivex.cafe.ddsi.policy.EntityFactoryImpl;
import com.quavivex.cafe.ddsi.policy.GroupDataImpl;
import com.quavivex.cafe.ddsi.policy.HistoryImpl;
import com.quavivex.cafe.ddsi.policy.LatencyBudgetImpl;
import com.quavivex.cafe.ddsi.policy.LivelinessImpl;
import com.quavivex.cafe.ddsi.policy.OwnershipImpl;
import com.quavivex.cafe.ddsi.policy.PartitionImpl;
import com.quavivex.cafe.ddsi.policy.PresentationImpl;
import com.quavivex.cafe.ddsi.policy.ReaderDataLifecycleImpl;
import com.quavivex.cafe.ddsi.policy.ReliabilityImpl;
import com.quavivex.cafe.ddsi.policy.ResourceLimitsImpl;
import com.quavivex.cafe.ddsi.policy.TimeBasedFilterPolicy;
import com.quavivex.cafe.ddsi.policy.UserDataPolicy;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.sub.DataReaderQoSImpl;
import com.quavivex.cafe.sub.SubscriberImpl;
import com.quavivex.cafe.sub.SubscriberQoSImpl;
import com.quavivex.cafe.topic.builtin.BuiltinTopicImpl;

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
 * Extends the concrete <code>SubscriberImpl</code> but alters the default
 * methods if functionality required for builtin DataReaders and DataWriters
 * differs
 * 
 * 
 */
public class BuiltinSubscriberImpl extends SubscriberImpl {
    /**
     * Constructor
     * 
     * @param parent
     */
    public BuiltinSubscriberImpl(DomainParticipantImpl parent) {
        // The superclass is built first; the two calls below then replace its subscriber QoS and
        // its default DataReaderQos.
        super(parent);
        // set the builtin Subscriber specific qos policies
        setSubscriberQosPolicies();
        // set the subscriber specific default qos policies
        setDefaultDataReaderQosPolicies();
    }
    
    /**
     * Sets the SubscriberQos policies
     */
    private void setSubscriberQosPolicies() {
        SubscriberQoSImpl qos = new SubscriberQoSImpl();
        
        // set the Partition
        Partition partition = new PartitionImpl();
        // Every builtin reader from this subscriber shares this fixed partition name.
        partition = ((PartitionImpl) partition).withName("__BUILT-IN PARTITION__");
        qos.put(Partition.class, partition);
        // set the Presentation
        Presentation presentation = new PresentationImpl();
        presentation = presentation.withTopic();
        presentation = presentation.withCoherentAccess(false);
        presentation = presentation.withOrderedAccess(false);
        qos.put(Presentation.class, presentation);
        // set the GroupData
        qos.put(GroupData.class, new GroupDataImpl());
        // set the EntityFactory
        EntityFactory entityFactory = new EntityFactoryImpl();
        // With auto-enable set, createBuiltinDataReader enables each new reader, provided this
        // subscriber is already enabled.
        entityFactory = entityFactory.withAutoEnableCreatedEntities(true);
        qos.put(EntityFactory.class, entityFactory);
        //assign the new qos to this Subscriber
        this.qos = qos;
    }
    
    /**
     * Sets the default <code>DataReaderQos</code>
     */
    private void setDefaultDataReaderQosPolicies() {
        // The same infinite duration is reused for deadline, latency budget, lease duration and
        // both auto-purge delays.
        Duration infinite = Duration.infiniteDuration(this.getEnvironment());
        
        DataReaderQoSImpl qos = new DataReaderQoSImpl();
        // set the Durability
        Durability durability = new DurabilityImpl();
        // Under DDS semantics, transient-local durability lets a reader created later still
        // receive the data the writers already hold.
        durability = durability.withTransientLocal();
        qos.put(Durability.class, durability);
        // set the Deadline
        Deadline deadline = new DeadlineImpl();
        deadline = deadline.withPeriod(infinite);
        qos.put(Deadline.class, deadline);
        // set the LatencyBudget
        LatencyBudget latencyBudget = new LatencyBudgetImpl()
                .withDuration(infinite);
        qos.put(LatencyBudget.class, latencyBudget);
        //set the Liveliness
        Liveliness liveliness = new LivelinessImpl();
        liveliness = liveliness.withLeaseDuration(infinite);
        liveliness = liveliness.withAutomatic();
        qos.put(Liveliness.class, liveliness);
        // set the Reliability
        Reliability reliability = new ReliabilityImpl();
        reliability = reliability.withReliable();
        // Reliable delivery, with a writer blocking for at most 100 ms.
        reliability = reliability
                .withMaxBlockingTime(Duration.newDuration(100, TimeUnit.MILLISECONDS, this.getEnvironment()));
        qos.put(Reliability.class, reliability);
        // set the DestinationOrder
        DestinationOrder destinationOrder = new DestinationOrderImpl();
        destinationOrder = destinationOrder.withReceptionTimestamp();
        qos.put(DestinationOrder.class, destinationOrder);
        // set the History
        History history = new HistoryImpl();
        // KEEP_LAST(1) becomes a cache depth of 1, so each builtin instance holds only its latest
        // sample.
        history = history.withKeepLast(1);
        qos.put(History.class, history);
        // set the resource limits
        ResourceLimits resourceLimits = new ResourceLimitsImpl();
        // All three limits are set to -1 (unlimited). BuiltinDataReaderImpl then skips withLimits.
        resourceLimits = resourceLimits.withMaxSamples(-1);
        resourceLimits = resourceLimits.withMaxInstances(-1);
        resourceLimits = resourceLimits.withMaxSamplesPerInstance(-1);
        qos.put(ResourceLimits.class, resourceLimits);
        // set the user data
        qos.put(UserData.class, new UserDataPolicy());
        // set the ownership
        Ownership ownership = new OwnershipImpl().withShared();
        qos.put(Ownership.class, ownership);
        // set the time based filter
        TimeBasedFilter timeBasedFilter = new TimeBasedFilterPolicy();
        timeBasedFilter = timeBasedFilter.withMinimumSeparation(DurationImpl.zero());
        qos.put(TimeBasedFilter.class, timeBasedFilter);
        // set the reader data lifecylce
        ReaderDataLifecycle readerDataLifecycle = new ReaderDataLifecycleImpl();
        readerDataLifecycle = readerDataLifecycle.withAutoPurgeNoWriterSamplesDelay(infinite);
        readerDataLifecycle = readerDataLifecycle.withAutoPurgeDisposedSamplesDelay(infinite);
        qos.put(ReaderDataLifecycle.class, readerDataLifecycle);
        //assign the new qos to this Subscriber
        this.defaultDataReaderQoS = qos;
    }
    
	/**
	 * Looks up the Builtin DataReader for the Topic, creating it if it does not exist yet
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <TYPE> BuiltinDataReaderImpl<TYPE> lookupDataReader(String topicName) {
		// Readers are created lazily on first lookup and reused afterwards. Returns null for CM
		// topics while SUBSCRIBE_CM_TOPICS is false. A name outside the ten builtin topics throws
		// IllegalArgumentException.
		DataReader<TYPE> dataReader = null;

		// if disabled, do not try and create the Builtin DataReaders
		if (parent.conf.SUBSCRIBE_CM_TOPICS.value == false
				&& ("CMParticipant".equals(topicName) || "CMPublisher".equals(topicName)
						|| "CMSubscriber".equals(topicName) || "CMDataWriter".equals(topicName)
						|| "CMDataReader".equals(topicName) || "CMTopic".equals(topicName))) {
			// dataReader stays null, and that is what the caller gets.
			; // do nothing and return null
		} else {
			// check to see if the DataReader has already been created
			dataReader = super.lookupDataReader(topicName);

			// if the DataReader has not been created, create it
			if (dataReader == null) {
				// create the builtin DataReader
				dataReader = createBuiltinDataReader(topicName);
			} // end if
		} // end else

		return (BuiltinDataReaderImpl<TYPE>) dataReader;
	} 
	
	/**
	 * Creates a Builtin DataReader with the specified Topic name
	 * 
	 * @param topicName
	 *            the Builtin Topic name
	 * 
	 * @return the Builtin DataReader
	 */
	@SuppressWarnings("unchecked")
	private <TYPE> BuiltinDataReaderImpl<TYPE> createBuiltinDataReader(String topicName) {
		// An existing topic description is reused. The cast below requires it to be a
		// BuiltinTopicImpl.
		TopicDescription<TYPE> topic = parent.lookupTopicDescription(topicName);
		if (topic == null)
			topic = createBuiltinTopic(topicName, (Class<TYPE>) getTopicClass(topicName));
		
		// The reader is stored only after construction, which is where its cache is registered
		// with the participant. Without auto-enable, or while this subscriber is disabled, it
		// stays disabled until enable() is called.
		BuiltinDataReaderImpl<TYPE> reader = new BuiltinDataReaderImpl<TYPE>(this, (BuiltinTopicImpl<TYPE> )topic);
		readers.add(reader);
		if (qos.getEntityFactory().isAutoEnableCreatedEntities() && enabled) {
			reader.enable();
		}
		return reader;
	} // end createBuiltinDataReader()

	/**
	 * Avoid generifying the Topic Class for building BuiltinDataReaders
	 * 
	 * @param topicName
	 *            Builtin Topic name
	 * @return Builtin Topic Class
	 */
	@SuppressWarnings("rawtypes")
	private Class<?> getTopicClass(String topicName) {
		// Maps a topic name to its data class. Any other name throws, and the names must match
		// those in createBuiltinReaderHistoryCache.
		if (topicName.equals("DCPSParticipant"))
			return ParticipantBuiltinTopicData.class;
		else if (topicName.equals("DCPSPublication"))
			return PublicationBuiltinTopicData.class;
		else if (topicName.equals("DCPSSubscription"))
			return SubscriptionBuiltinTopicData.class;
		else if (topicName.equals("DCPSTopic"))
			return TopicBuiltinTopicData.class;
		else if (topicName.equals("CMParticipant"))
			return CMParticipantData.class;
		else if (topicName.equals("CMPublisher"))
			return CMPublisherData.class;
		else if (topicName.equals("CMSubscriber"))
			return CMSubscriberData.class;
		else if (topicName.equals("CMDataWriter"))
			return CMDataWriterData.class;
		else if (topicName.equals("CMDataReader"))
			return CMDataReaderData.class;
		else if (topicName.equals("CMTopic"))
			return CMTopicData.class;
		else
			throw new IllegalArgumentException("Topic " + topicName
					+ " not recognized as a Builtin Topic");
	} // end getTopicClass()

	/**
	 * Creates a new Builtin Topic
	 * 
	 * @param topicName
	 *            the name of the Builtin Topic
	 * @param type
	 *            the data type class of the Builtin Topic
	 * 
	 * @return the Topic, or null if it could not be created
	 */
	private <TYPE> Topic<TYPE> createBuiltinTopic(String topicName, Class<TYPE> type) {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		TypeSupport<TYPE> typeSupport = TypeSupport.newTypeSupport(type, type.getName(),
				DomainParticipantFactoryImpl.getServiceEnvironment());

		try {
			// Adding the topic to the participant lets a later lookupTopicDescription find and
			// reuse it. Any exception here is discarded, and the method returns null.
			BuiltinTopicImpl<TYPE> topic = new BuiltinTopicImpl<TYPE>(parent, topicName, typeSupport);
			parent.getTopics().add(topic);
			return topic;
		} catch (Exception e) {	}
		return null;
	}

	/*
	 * Overridden Builtin "createDataReader()" methods
	 * 
	 * These methods will throw an exception - as all DataReaders for Builtin Topics are created by the middleware
	 */

	@Override
	public <TYPE> DataReader<TYPE> createDataReader(TopicDescription<TYPE> topic) {
		// Every createDataReader overload refuses. Builtin readers are obtained only through
		// lookupDataReader.
		throw new IllegalOperationExceptionImpl("Cannot directly create DataReaders");
	}

	@Override
	public <TYPE> DataReader<TYPE> createDataReader(TopicDescription<TYPE> topic, DataReaderQos qos,
			DataReaderListener<TYPE> listener, Collection<Class<? extends Status>> statuses) {
		throw new IllegalOperationExceptionImpl("Cannot directly create DataReaders");
	}

	@Override
	public <TYPE> DataReader<TYPE> createDataReader(TopicDescription<TYPE> topic, DataReaderQos qos) {
		throw new IllegalOperationExceptionImpl("Cannot directly create DataReaders");
	}

	@Override
	public <TYPE> DataReader<TYPE> createDataReader(TopicDescription<TYPE> topic, DataReaderQos qos,
			DataReaderListener<TYPE> listener, Class<? extends Status>... statuses) {
		throw new IllegalOperationExceptionImpl("Cannot directly create DataReaders");
	}
	
	/**
	 * @see com.quavivex.cafe.sub.SubscriberImpl#isBuiltinSubscriber()
	 */
	@Override
	public boolean isBuiltinSubscriber(){
	    return true;
	}

}
