/*
 * Implements the participant as a front that hands reader, writer and topic requests to three
 * managers built around it, plus optional CM helpers. Each constructor first lets the superclass
 * set up the domain and configuration. It then creates the readers, writers and topics managers
 * with this participant as their owner. The CM helpers (sequenceCounter, qosDefaults, environment)
 * are created only when subscribing to or publishing CM topics is enabled. Publisher and
 * subscriber calls reach those helpers only under the publish flag, and builtin reader caches are
 * routed by type name to the manager that handles that type.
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
import com.quavivex.cafe.ddsi.entities.data.TopicData2;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;

public final class DdsiParticipantImpl extends AbstractParticipant<WritersManager, ReadersManager, TopicsManager> implements DDSIParticipant {
    /**
     * Builds the participant from no properties; the Properties cast only chooses the overload,
     * since a bare null would match both the DDSIConfiguration and the Properties constructor.
     */
    private DdsiParticipantImpl(int domainId) throws DDSIException {
        this(domainId, (Properties) null);
    }

    /**
     * The CM flags are read from the argument itself, so the configuration must not be null.
     */
    public DdsiParticipantImpl(int domainId, DDSIConfiguration configuration) throws DDSIException {
        super(domainId, configuration, null, null, null);
        // The managers are created after super() because they take this participant, which Java
        // does not let a super() argument use; that is why nulls go to the superclass in their
        // place.
        super.subscriberManager = new ReadersManager(this);
        super.publisherManager  = new WritersManager(this);
        super.topicManager      = new TopicsManager(this);
        // Either CM flag builds all three CM helpers; with both flags off these fields keep
        // whatever the superclass constructor left in them.
        if(configuration.SUBSCRIBE_CM_TOPICS.value || configuration.PUBLISH_CM_TOPICS.value) {
            super.sequenceCounter        = new CmParticipantEntities(this);
            super.qosDefaults = new PublisherManager(this);
            super.environment            = new Environment(this);
        }
    }

    public DdsiParticipantImpl(int domainId, Properties props) throws DDSIException {
        super(domainId, props, null, null, null);
        super.subscriberManager      = new ReadersManager(this);
        super.publisherManager       = new WritersManager(this);
        super.topicManager           = new TopicsManager(this);
        // Here the flags come from the inherited configuration field rather than from an argument.
        if( this.configuration.SUBSCRIBE_CM_TOPICS.value ||
                this.configuration.PUBLISH_CM_TOPICS.value ) {
            super.sequenceCounter    = new CmParticipantEntities(this);
            super.qosDefaults = new PublisherManager(this);
            super.environment        = new Environment(this);
        }
    }

    @Override
    public final DDSITopic find_topic(String name) {
        return topicManager.lookupTopic(name);
    }

    @Override
    public final DDSITopic create_topic(String name, String type, int max_instances) throws DDSIException {
        return create_topic(name, type, max_instances, null);
    }

    @Override
    public final DDSITopic create_topic(String name, String type, int max_instances, List<QosPolicy> qos) throws DDSIException {
        return ((TopicsManager) topicManager).create_topic(name, type, max_instances, qos);
    }

    @Override
    public final void delete_topic(DDSITopic topic) {

    }

    private Map<KeyHash_t, TopicData2> getRemoteEntities() {
        return ((TopicsManager) topicManager).getTopicsByKey();
    }

    //*********************************************** DDSIReader ***********************************************//

    @Override
    public final DDSIReader create_reader(DDSITopic topic, List<QosPolicy> qos) {
        // Each call gets its own new queue history cache, with a null listener, handle and
        // partition, so readers made this way never share a cache.
        return ((ReadersManager) subscriberManager).create_reader(topic, qos, new DDSIQueueHistoryCache(), null, null, null);
    }

    @Override
    public final DDSIReader create_reader(DDSITopic topic, List<QosPolicy> qos, String partition) {
        return ((ReadersManager) subscriberManager).create_reader(topic, qos, new DDSIQueueHistoryCache(), null, null, partition);
    }

    @Override
    public final DDSIReader create_reader(DDSITopic topic, List<QosPolicy> qos, DDSIReaderHistoryCache rcache, DDSIReaderEventsManager listener, InstanceHandle handle, String partition) {
        return ((ReadersManager) subscriberManager).create_reader(topic, qos, rcache, listener, handle, partition);
    }

    @Override
    public final DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> qos) {
        // Mirrors the reader overloads: a fresh queue history cache per writer, and a null
        // listener, handle and partition.
        return ((WritersManager) publisherManager).create_writer(topic, qos, new DDSIQueueHistoryCache(), null, null, null);
    }

    @Override
    public final DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> qos, String partition) {
        return ((WritersManager) publisherManager).create_writer(topic, qos, new DDSIQueueHistoryCache(), null, null, partition);
    }

    @Override
    public final DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> qos, DDSIWriterHistoryCache wcache, DDSIWriterEventsManager listener, InstanceHandle handle, String partition) {
        return ((WritersManager) publisherManager).create_writer(topic, qos, wcache, listener, handle, partition);
    }

    @Override
    public final void create_publisher(InstanceHandle partition, Collection<QosPolicy.ForPublisher> qos) {
        // With publishing of CM topics off, the call does nothing; qosDefaults exists only when a
        // CM flag was set.
        if(configSource.configuration.PUBLISH_CM_TOPICS.value)
            qosDefaults.create_publisher(partition, qos);
    }

    @Override
    public final void create_subscriber(InstanceHandle partition, Collection<QosPolicy.ForSubscriber> qos) {
        // Gated by the same publish flag as create_publisher.
        if(configSource.configuration.PUBLISH_CM_TOPICS.value)
            environment.create_subscriber(partition, qos);
    }

    @Override
    public final void delete_reader(DDSIReader reader) {
        subscriberManager.delete_reader(reader);
    }

    @Override
    public final void delete_writer(DDSIWriter writer) {
        publisherManager.delete_writer(writer);
    }

    @Override
    public final void delete_publisher(InstanceHandle partition) {
        // Kept under the same flag as create_publisher so that deletion never reaches a helper
        // this class did not create.
        if(this.configSource.configuration.PUBLISH_CM_TOPICS.value)
            this.qosDefaults.delete_publisher(partition);
    }

    @Override
    public final void delete_subscriber(InstanceHandle partition) {
        if(this.configSource.configuration.PUBLISH_CM_TOPICS.value)
            this.environment.delete_subscriber(partition);
    }

    @Override
    public final void addBuiltinReaderCache(DDSIReaderHistoryCache rcache, String type) {
        // The four DCPS types are always attached, with DCPSPublication going to the readers
        // manager and DCPSSubscription to the writers manager. A null or unknown type matches no
        // equals call, because the literal is the receiver, and is ignored.
        if("DCPSParticipant".equals(type))
            participantManager.setDcpsReaderCache(rcache);
        else if("DCPSPublication".equals(type))
            subscriberManager.attachDcpsReaderCache(rcache);
        else if("DCPSSubscription".equals(type))
            publisherManager.setDcpsReaderCache(rcache);
        else if("DCPSTopic".equals(type))
            topicManager.attachDcpsReaderCache(rcache);
        else if(configuration.SUBSCRIBE_CM_TOPICS.value) {
            // CM types are tested only when subscribing to CM topics is on; with it off a CMTopic
            // cache is dropped.
            if("CMParticipant".equals(type))
                sequenceCounter.setCmReaderCache(rcache);
            else if("CMPublisher".equals(type))
                environment.setCmReaderCache(rcache);
            else if("CMSubscriber".equals(type))
                qosDefaults.setCmSubscriberCache(rcache);
            else if("CMDataWriter".equals(type))
                subscriberManager.setCmDataWriterCache(rcache);
            else if("CMDataReader".equals(type))
                publisherManager.setCmDataReaderCache(rcache);
            else if("CMTopic".equals(type))
                topicManager.setCmTopicCache(rcache);
        }
    }

    @Override
    public final void removeBuiltinReaderCache(String type) {
        // Uses the same routing and the same subscribe-flag gate as addBuiltinReaderCache, so each
        // cache is cleared through the manager that received it.
        if("DCPSParticipant".equals(type))
            participantManager.clearDcpsReaderCache();
        else if("DCPSPublication".equals(type))
            subscriberManager.clearDcpsReaderCache();
        else if("DCPSSubscription".equals(type))
            publisherManager.clearDcpsReaderCache();
        else if("DCPSTopic".equals(type))
            topicManager.clearDcpsReaderCache();
        else if(configuration.SUBSCRIBE_CM_TOPICS.value) {
            if("CMParticipant".equals(type))
                sequenceCounter.clearCmReaderCache();
            else if("CMPublisher".equals(type))
                environment.clearCmReaderCache();
            else if("CMSubscriber".equals(type))
                qosDefaults.clearCmReaderCache();
            else if("CMDataWriter".equals(type))
                subscriberManager.clearCmReaderCache();
            else if("CMDataReader".equals(type))
                publisherManager.clearCmReaderCache();
            else if("CMTopic".equals(type))
                topicManager.clearCmReaderCache();
        }
    }
}
