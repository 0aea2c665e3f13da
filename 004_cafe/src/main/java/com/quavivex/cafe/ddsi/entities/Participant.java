/*
 * Participant is the concrete DDSI participant: it builds the reader, writer and topic managers on
 * top of the discovery layer and forwards every create, find and delete request to the matching
 * manager. Three CM managers, for participants, publishers and subscribers, are built only when
 * the configuration subscribes to or publishes CM topics. Publisher and subscriber calls reach
 * them only under the publish flag, and CM cache routing only under the subscribe flag. Built-in
 * reader caches are routed to a manager by the DCPS or CM topic name they serve.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSIQueueHistoryCache;
import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredTopicData;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;

public class Participant extends DiscoveryParticipant<WritersManager, ReadersManager, TopicsManager> implements DDSIParticipant {
	/**
	 * Delegates to the Properties constructor with null config values, so the superclass builds
	 * whatever configuration it derives from null.
	 */
	public Participant(int domain_ID) throws DDSIException {
		this(domain_ID, (Properties)null);
	}

	public Participant(int domain_ID, DDSIConfiguration configuration) throws DDSIException {
		// The three managers are passed as null because a constructor cannot hand `this` to other
		// objects before super returns. They are created right after, and no manager is usable
		// until this constructor finishes.
		super(domain_ID, configuration, null, null, null);

		readersManager = new ReadersManager(this);
		writersManager = new WritersManager(this);
		topicsManager = new TopicsManager(this);
		// The CM managers are assigned only when at least one CM flag is set. Otherwise this
		// constructor does not assign them, so every use below is guarded by a flag.
		if ( configuration.SUBSCRIBE_CM_TOPICS.value || configuration.PUBLISH_CM_TOPICS.value) {
			cmParticipantsManager = new CMParticipantsManager(this);
			cmPublishersManager = new CMPublishersManager(this);
			cmSubscribersManager = new CMSubscribersManager(this);
		}
	}

	/**
	 * Same setup as the DDSIConfiguration constructor, except that the flags are read from the
	 * inherited config, which the superclass built from configValues.
	 */
	public Participant(int domain_ID, Properties configValues) throws DDSIException {
		super(domain_ID, configValues, null, null, null);

		readersManager = new ReadersManager(this);
		writersManager = new WritersManager(this);
		topicsManager = new TopicsManager(this);
		if ( config.SUBSCRIBE_CM_TOPICS.value|| config.PUBLISH_CM_TOPICS.value) {
			cmParticipantsManager = new CMParticipantsManager(this);
			cmPublishersManager = new CMPublishersManager(this);
			cmSubscribersManager = new CMSubscribersManager(this);
		}
	}

	@Override
	public DDSITopic find_topic(String name) {
		// Returns whatever TopicsManager.findTopic yields for the name; this method adds no lookup
		// or creation of its own.
		return topicsManager.findTopic(name);
	}

	@Override
	public DDSITopic create_topic(String topicName, String typeName, int topicKind) throws DDSIException {
		return create_topic(topicName, typeName, topicKind, null);
	}

	@Override
	public DDSITopic create_topic(String topicName, String typeName, int topicKind, List<QosPolicy> topicQos) throws DDSIException {
		return ((TopicsManager)topicsManager).create_topic(topicName, typeName, topicKind, topicQos);
	}

	@Override
	public void delete_topic(DDSITopic topic) {}

	/**
	 * Returns the TopicsManager's map of known topics, keyed by KeyHash_t. It is final, so
	 * subclasses cannot change where it comes from.
	 */
	public final Map<KeyHash_t, SEDPdiscoveredTopicData> getKnownTopics() {
		return ((TopicsManager)topicsManager).getKnownTopics();
	}
	
	/*
	 * Readers API
	 */

	@Override
	public DDSIReader create_reader(DDSITopic topic, List<QosPolicy> QoSs) {
		// Each convenience overload gives the new reader its own fresh DDSIQueueHistoryCache and
		// passes null for the events manager, subscriber handle and, here, the name.
		return ((ReadersManager)readersManager).create_reader(topic, QoSs, new DDSIQueueHistoryCache(), null, null, null);
	}

	@Override
	public DDSIReader create_reader(DDSITopic topic, List<QosPolicy> readerQos, String readerName) {
		return ((ReadersManager)readersManager).create_reader(topic, readerQos, new DDSIQueueHistoryCache(), null, null, readerName);
	}
	
	@Override
	public DDSIReader create_reader(DDSITopic topic, List<QosPolicy> readerQos, DDSIReaderHistoryCache cache, DDSIReaderEventsManager eventsManager, InstanceHandle subscriberHandle, String readerName) {
		return ((ReadersManager)readersManager).create_reader(topic, readerQos, cache, eventsManager, subscriberHandle, readerName);
	}

	/*
	 * Writers API
	 */

	@Override
	public DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> writerQos) {
		// Writers mirror readers: a fresh DDSIQueueHistoryCache per writer, with null events
		// manager and publisher handle.
		return ((WritersManager)writersManager).create_writer(topic, writerQos, new DDSIQueueHistoryCache(), null, null, null);
	}

	@Override
	public DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> writerQos, String writerName) {
		return ((WritersManager)writersManager).create_writer(topic, writerQos, new DDSIQueueHistoryCache(), null, null, writerName);
	}
	
	@Override
	public DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> writerQos, DDSIWriterHistoryCache cache, DDSIWriterEventsManager eventsManager, InstanceHandle publisherHandle, String writerName) {
		return ((WritersManager)writersManager).create_writer(topic, writerQos, cache, eventsManager, publisherHandle, writerName);
	}
	
	/*
	 * Publishers and Subscribers
	 */
	@Override
	public void create_publisher(InstanceHandle publisherHandle, Collection<QosPolicy.ForPublisher> publisherQos) {
		// Only forwards when PUBLISH_CM_TOPICS is set. The constructor built cmPublishersManager
		// in that case, so the call cannot reach an unassigned manager through this path.
		if (participant.config.PUBLISH_CM_TOPICS.value)
			cmPublishersManager.create_publisher(publisherHandle,publisherQos);
	}

	@Override
	public void create_subscriber(InstanceHandle subscriberHandle, Collection<QosPolicy.ForSubscriber> subscriberQos) {
		// Gated on PUBLISH_CM_TOPICS, the same flag as create_publisher, not on
		// SUBSCRIBE_CM_TOPICS.
		if (participant.config.PUBLISH_CM_TOPICS.value)
			cmSubscribersManager.create_subscriber(subscriberHandle,subscriberQos);
	}

	/*
	 * Deleting entities
	 */
	
	@Override
	public void delete_reader(DDSIReader reader) {
		// Deletion goes straight to the manager with no flag check. Reader and writer managers are
		// always built in both constructors.
		readersManager.delete_reader(reader);		
	}
	
	@Override
	public void delete_writer(DDSIWriter writer) {
		writersManager.delete_writer(writer);
	}
	
	@Override
	public void delete_publisher(InstanceHandle publisherHandle) {
		// Uses the same PUBLISH_CM_TOPICS guard as create_publisher, so creation and deletion
		// reach the CM manager under identical conditions.
		if (participant.config.PUBLISH_CM_TOPICS.value)
			cmPublishersManager.delete_publisher(publisherHandle);
		
	}

	@Override
	public void delete_subscriber(InstanceHandle subscriberHandle) {
		if (participant.config.PUBLISH_CM_TOPICS.value)
			cmSubscribersManager.delete_subscriber(subscriberHandle);
	}
	
	@Override
	public void addBuiltinReaderCache(DDSIReaderHistoryCache cache, String topicName) {
		// The DCPS names are checked first, and each cache goes to the manager of the opposite
		// side. For example, DCPSPublication goes to readersManager and DCPSSubscription goes to
		// writersManager. A null or unknown name matches no equals test and is silently ignored.
		if ("DCPSParticipant".equals(topicName))
			getSPDPbuiltinParticipantReader().setBuiltinReaderCache(cache);
		else if ("DCPSPublication".equals(topicName))
			readersManager.setBuiltinReaderCache(cache);
		else if ("DCPSSubscription".equals(topicName))
			writersManager.setBuiltinReaderCache(cache);
		else if ("DCPSTopic".equals(topicName))
			topicsManager.setBuiltinReaderCache(cache);
		else if (config.SUBSCRIBE_CM_TOPICS.value){
			// CM names are tested only when SUBSCRIBE_CM_TOPICS is set, and they are crossed the
			// same way, for instance CMPublisher goes to cmSubscribersManager. With the flag off,
			// a CM cache is dropped without error.
			if ("CMParticipant".equals(topicName))
				cmParticipantsManager.setCMReaderCache(cache);
			else if ("CMPublisher".equals(topicName))
				cmSubscribersManager.setCMReaderCache(cache);
			else if ("CMSubscriber".equals(topicName))
				cmPublishersManager.setCMReaderCache(cache);
			else if ("CMDataWriter".equals(topicName))
				readersManager.setCMReaderCache(cache);
			else if ("CMDataReader".equals(topicName))
				writersManager.setCMReaderCache(cache);
			else if ("CMTopic".equals(topicName))
				topicsManager.setCMReaderCache(cache);
				
		}
	}
	
	@Override
	public void removeBuiltinReaderCache(String topicName) {
		// Mirrors addBuiltinReaderCache name for name and flag for flag, so a cache must be
		// removed with the same topic name it was added under.
		if ("DCPSParticipant".equals(topicName))
			getSPDPbuiltinParticipantReader().removeBuiltinReaderCache();
		else if ("DCPSPublication".equals(topicName))
			readersManager.removeBuiltinReaderCache();
		else if ("DCPSSubscription".equals(topicName))
			writersManager.removeBuiltinReaderCache();
		else if ("DCPSTopic".equals(topicName))
			topicsManager.removeBuiltinReaderCache();
		else if (config.SUBSCRIBE_CM_TOPICS.value){
			if ("CMParticipant".equals(topicName))
				cmParticipantsManager.removeCMReaderCache();
			else if ("CMPublisher".equals(topicName))
				cmSubscribersManager.removeCMReaderCache();
			else if ("CMSubscriber".equals(topicName))
				cmPublishersManager.removeCMReaderCache();
			else if ("CMDataWriter".equals(topicName))
				readersManager.removeCMReaderCache();
			else if ("CMDataReader".equals(topicName))
				writersManager.removeCMReaderCache();
			else if ("CMTopic".equals(topicName))
				topicsManager.removeCMReaderCache();
				
		}	
	}
}
