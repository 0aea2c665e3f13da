/*
 * A concrete participant that adds its own writer, reader and topic managers to the discovery base
 * class and forwards the DDSIParticipant API to them. Every constructor ends in the one that takes
 * a DDSIConfiguration. That constructor runs the base constructor, then builds the managers, then
 * builds the CM managers, but only when a CM flag is set. Creating and deleting readers, writers
 * and topics are plain delegations. Publisher and subscriber calls, and builtin reader cache
 * registration, are gated by configuration flags and routed by topic name. The clientDurability
 * helper starts communication after the base class has done so.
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
import com.quavivex.cafe.ddsi.durability.ClientDurability;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredTopicData;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.ParticipantIdFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;

public class Participant extends DiscoveryParticipant<WritersManager, ReadersManager, TopicsManager> implements DDSIParticipant {

    /**
     * Created with this during construction. Java runs field initializers right after super()
     * returns, so this happens after the base constructor but before setManagers runs.
     */
    public ClientDurability clientDurability = new ClientDurability(this);

    /**
     * Shortcut with no properties; the null Properties is passed down the chain to new
     * DDSIConfiguration.
     */
    public Participant(int domain_ID) throws DDSIException {
        this(domain_ID, null);
    }

    public Participant(int domain_ID, Properties configValues) throws DDSIException {
        // Asks the shared factory for a participant id on every call instead of taking one from
        // the caller.
        this(domain_ID, ParticipantIdFactory.Instance().createParticipantId(), configValues);
    }

    /**
     * This private step lets the id obtained above be used twice: once as the participant id and
     * once to derive the GUID prefix from the same factory.
     */
    private Participant(int domain_ID, int participantId, Properties configValues) throws DDSIException {
        this(domain_ID, participantId, ParticipantIdFactory.Instance().createGUIDPrefix(participantId), configValues);
    }

    /**
     * The caller supplies both the id and the GUID prefix, so the factory is not used. The cast
     * selects the Properties overload, because a bare null would be ambiguous between it and the
     * DDSIConfiguration overload.
     */
    public Participant(int domain_ID, int participantId, byte[] guidPrefix) throws DDSIException {
        this(domain_ID, participantId, guidPrefix, (Properties) null);
    }
    

    public Participant(int domain_ID, int participantId, byte[] guidPrefix, Properties configValues) throws DDSIException {
        this(domain_ID, participantId, guidPrefix, new DDSIConfiguration(configValues));
    }
    
    /**
     * Every other constructor ends here. The three trailing nulls go to the base class. The
     * managers are created only after the base constructor has returned, and the CM managers are
     * created last.
     */
    public Participant(int domain_ID, int participantId, byte[] guidPrefix, DDSIConfiguration config) throws DDSIException {
        super(domain_ID, participantId, guidPrefix, config, null, null, null);
        setManagers();
        setCMManagers();
    }

    ClientDurability getClientDurability() {
        return this.clientDurability;
    }

    /**
     * Each manager receives this participant; the delegating methods below read these three
     * fields.
     */
    protected void setManagers() throws DDSIException {
        this.readersManager = new ReadersManager(this);
        this.writersManager = new WritersManager(this);
        this.topicsManager = new TopicsManager(this);
    }
    
    protected void setCMManagers() throws DDSIException {
        
        // The CM managers are created only when subscribing to or publishing CM topics is enabled.
        // The methods below check one of these flags before touching the CM managers.
        if (config.SUBSCRIBE_CM_TOPICS.value.booleanValue() || config.PUBLISH_CM_TOPICS.value.booleanValue()) {
            this.cmParticipantsManager = new CMParticipantsManager(this);
            this.cmPublishersManager = new CMPublishersManager(this);
            this.cmSubscribersManager = new CMSubscribersManager(this);
        }
    }    

    @Override
    protected void initCommunication() throws DDSIException {
        // The durability client starts only after the base class has set up communication.
        super.initCommunication();
        this.clientDurability.initCommunication();
    }

    @Override
    public DDSITopic find_topic(String name) {
        return this.topicsManager.findTopic(name);
    }

    @Override
    public DDSITopic create_topic(String topicName, String topicType, int withKey) throws DDSIException {
        // Short form that passes null for the type description, the subscription keys and the QoS
        // policies.
        return create_topic(topicName, topicType, null, null, withKey, null);
    }

    @Override
    public DDSITopic create_topic(String topicName, String topicType, String typeDescription, Collection<String> subscription_keys, int withKey, List<QosPolicy> policies)
            throws DDSIException {
        return this.topicsManager.create_topic(topicName, topicType, typeDescription, subscription_keys, withKey, policies);
    }

    @Override
    public void delete_topic(DDSITopic topic) {

    }

    public final Map<KeyHash_t, SEDPdiscoveredTopicData> getKnownTopics() {
        return this.topicsManager.getKnownTopics();
    }

    @Override
    public DDSIReader create_reader(DDSITopic topic, List<QosPolicy> policies) {
        // Each call builds a new DDSIQueueHistoryCache, so readers made here never share a cache.
        // No events manager, subscriber handle or name is given.
        return this.readersManager.create_reader(topic, policies, new DDSIQueueHistoryCache(), null, null, null);
    }

    @Override
    public DDSIReader create_reader(DDSITopic topic, List<QosPolicy> policies, String readerName) {
        return this.readersManager.create_reader(topic, policies, new DDSIQueueHistoryCache(), null, null, readerName);
    }

    @Override
    public DDSIReader create_reader(DDSITopic topic, List<QosPolicy> policies, DDSIReaderHistoryCache cache, DDSIReaderEventsManager eventsManager, InstanceHandle subscriberHandle, String readerName) {
        return this.readersManager.create_reader(topic, policies,cache, eventsManager, subscriberHandle, readerName);
    }

    @Override
    public DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> policies) {
        // Like the reader shortcuts: each writer gets its own new queue cache and no events
        // manager, handle or name.
        return this.writersManager.create_writer(topic, policies, new DDSIQueueHistoryCache(), null, null, null);
    }

    @Override
    public DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> policies, String writerName) {
        return this.writersManager.create_writer(topic, policies, new DDSIQueueHistoryCache(), null, null, writerName);
    }

    @Override
    public DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> policies, DDSIWriterHistoryCache cache, DDSIWriterEventsManager eventsManager, InstanceHandle publisherHandle, String writerName) {
        return this.writersManager.create_writer(topic, policies, cache, eventsManager, publisherHandle, writerName);
    }

    @Override
    public void create_publisher(InstanceHandle publisherHandle, Collection<QosPolicy.ForPublisher> policies) {
        // Publisher bookkeeping runs only when CM topic publishing is on; otherwise the call does
        // nothing.
        if (this.participant.config.PUBLISH_CM_TOPICS.value.booleanValue()) {
            this.cmPublishersManager.create_publisher(publisherHandle, policies);
        }
    }

    @Override
    public void create_subscriber(InstanceHandle subscriberHandle, Collection<QosPolicy.ForSubscriber> policies) {
        // Also gated by the publishing flag, not the subscribing one, the same as
        // create_publisher.
        if (this.participant.config.PUBLISH_CM_TOPICS.value.booleanValue()) {
            this.cmSubscribersManager.create_subscriber(subscriberHandle, policies);
        }
    }

    @Override
    public void delete_reader(DDSIReader ddsireader) {
        this.readersManager.delete_reader(ddsireader);

    }

    @Override
    public void delete_writer(DDSIWriter ddsiwriter) {
        this.writersManager.delete_writer(ddsiwriter);

    }

    @Override
    public void delete_publisher(InstanceHandle publisherHandle) {
        // With publishing off, deletion is skipped without error, matching create_publisher.
        if (this.participant.config.PUBLISH_CM_TOPICS.value.booleanValue()) {
            this.cmPublishersManager.delete_publisher(publisherHandle);
        }
    }

    @Override
    public void delete_subscriber(InstanceHandle subscriberHandle) {
        // Same publishing-flag gate as create_subscriber, so creation and deletion are skipped
        // under the same setting.
        if (this.participant.config.PUBLISH_CM_TOPICS.value.booleanValue()) {
            this.cmSubscribersManager.delete_subscriber(subscriberHandle);
        }
    }

    @Override
    public void addBuiltinReaderCache(DDSIReaderHistoryCache builtinReaderHistoryCache, String topicName) {
        // Standard builtin topic names are matched regardless of configuration. The cache for
        // DCPSPublication goes to the readers manager and the cache for DCPSSubscription goes to
        // the writers manager, crosswise to the topic names.
        if ("DCPSParticipant".equals(topicName)) {
            getSPDPbuiltinParticipantReader().setBuiltinReaderCache(builtinReaderHistoryCache);
        } else if ("DCPSPublication".equals(topicName)) {
            this.readersManager.setBuiltinReaderCache(builtinReaderHistoryCache);
        } else if ("DCPSSubscription".equals(topicName)) {
            this.writersManager.setBuiltinReaderCache(builtinReaderHistoryCache);
        } else if ("DCPSTopic".equals(topicName)) {
            this.topicsManager.setBuiltinReaderCache(builtinReaderHistoryCache);
        } else if (this.config.SUBSCRIBE_CM_TOPICS.value.booleanValue()) {
            if ("CMParticipant".equals(topicName)) {
                this.cmParticipantsManager.setCMReaderCache(builtinReaderHistoryCache);
            } else if ("CMPublisher".equals(topicName)) {
                // The same crosswise routing applies: CMPublisher goes to the subscribers manager,
                // CMSubscriber to publishers, CMDataWriter to readers and CMDataReader to writers.
                this.cmSubscribersManager.setCMReaderCache(builtinReaderHistoryCache);
            } else if ("CMSubscriber".equals(topicName)) {
                this.cmPublishersManager.setCMReaderCache(builtinReaderHistoryCache);
            } else if ("CMDataWriter".equals(topicName)) {
                this.readersManager.setCMReaderCache(builtinReaderHistoryCache);
            } else if ("CMDataReader".equals(topicName)) {
                this.writersManager.setCMReaderCache(builtinReaderHistoryCache);
            } else if ("CMTopic".equals(topicName)) {
                this.topicsManager.setCMReaderCache(builtinReaderHistoryCache);
            }
        }
    }
    
    @Override
    public void removeBuiltinReaderCache(String topicName) {
        // Mirrors addBuiltinReaderCache branch for branch, so a topic name handled there needs a
        // matching branch here.
        if ("DCPSParticipant".equals(topicName)) {
            getSPDPbuiltinParticipantReader().removeBuiltinReaderCache();
        } else if ("DCPSPublication".equals(topicName)) {
            this.readersManager.removeBuiltinReaderCache();
        } else if ("DCPSSubscription".equals(topicName)) {
            this.writersManager.removeBuiltinReaderCache();
        } else if ("DCPSTopic".equals(topicName)) {
            this.topicsManager.removeBuiltinReaderCache();
        } else if (this.config.SUBSCRIBE_CM_TOPICS.value.booleanValue()) {
            if ("CMParticipant".equals(topicName)) {
                this.cmParticipantsManager.removeCMReaderCache();
            } else if ("CMPublisher".equals(topicName)) {
                this.cmSubscribersManager.removeCMReaderCache();
            } else if ("CMSubscriber".equals(topicName)) {
                this.cmPublishersManager.removeCMReaderCache();
            } else if ("CMDataWriter".equals(topicName)) {
                this.readersManager.removeCMReaderCache();
            } else if ("CMDataReader".equals(topicName)) {
                this.writersManager.removeCMReaderCache();
            } else if ("CMTopic".equals(topicName)) {
                this.topicsManager.removeCMReaderCache();
            }
        }
    }


}
