/*
 * Acts as the local DDSI participant. On top of the base participant it builds a readers manager,
 * a writers manager and a topics manager, and passes topic, reader and writer creation and
 * deletion on to them. When either CM topics flag is set, it also builds three CM topic sets,
 * which keep publisher and subscriber records and CM reader caches. The durability client starts
 * in initialize unless the configuration asks for a lazy start. Built-in and CM reader caches are
 * routed by type name to the manager or set that owns the matching entities.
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
import com.quavivex.cafe.ddsi.entities.data.DiscoveredTopic;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.GuidPrefixGenerator;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;

/**
 * Implementation of the DDSIParticipant interface.
 *
 */
public class Participant
        extends
        DdsiParticipant<WritersManager, ReadersManager, TopicsManager>
        implements
        DDSIParticipant {

    /**
     * The durability service client.
     */
    public ClientDurability durability = new ClientDurability(this);

    private Participant(int domainId) throws DDSIException {
        // The byte argument selects the (int, byte) overload, since byte is more specific than
        // int; that overload draws a fresh participant index.
        this(domainId, (byte) 0);
    }

    private Participant(int domainId, byte dummy) throws DDSIException {
        // The next counter from the generator singleton becomes the participant index.
        this(domainId, GuidPrefixGenerator.getInstance().nextCounter());
    }

    private Participant(int domainId, int participantIndex) throws DDSIException {
        // The GUID prefix built from the index is passed in the address slot. The trailing byte
        // selects the overload that supplies a default configuration.
        this(domainId, participantIndex, GuidPrefixGenerator.getInstance().buildGuidPrefix(participantIndex), (byte) 0);
    }

    private Participant(int domainId, int participantIndex, byte[] ipAddr) throws DDSIException {
        this(domainId, participantIndex, ipAddr, (byte) 0);
    }

    private Participant(int domainId, int participantIndex, byte[] ipAddr,
                        byte dummy) throws DDSIException {
        // Every private constructor ends here, with a configuration built from null.
        this(domainId, participantIndex, ipAddr, new DDSIConfiguration(null));
    }

    /**
     * Constructor method for {@link Participant}.
     *
     * @param domainId
     *            The ID for the DDS domain this {@code Participant} should
     *            join.
     * @param participantIndex
     *            This index distinguishes DDSI participants running on the
     *            same machine.
     * @param ipAddr
     *            The internet address where this {@code Participant} is to run
     *            on.
     * @param configuration
     *            The user provided configuration.
     * @throws DDSIException
     *             in case the {@code Participant} could not be set-up
     *             successfully.
     */

    public Participant(int domainId, int participantIndex, byte[] ipAddr,
                       DDSIConfiguration configuration) throws DDSIException {
        // The managers take this participant as an argument, so their slots start as null and are
        // filled in by initEntities afterwards.
        super(domainId, participantIndex, ipAddr, configuration, null, null, null);
        // The CM topic sets are built after the managers. With both CM flags off they stay unset,
        // and the CM calls below are guarded by those flags.
        this.initEntities();
        if (this.configuration.SUBSCRIBE_CM_TOPICS.value || this.configuration.PUBLISH_CM_TOPICS.value) {
            this.cmTopicsOne = new CmTopicSet(this);
            this.cmTopicsTwo = new CmTopicSetTwo(this);
            this.cmTopicsThree = new CmTopicSetThree(this);
        }
    }

    /**
     * Gets this participants durability client.
     * 
     * @return the durability client
     */
    private ClientDurability getDurability() {
        return this.durability;
    }

    /**
     * Creates the readers, writers and topics managers for this
     * {@code Participant}.
     * 
     * @throws DDSIException
     */
    protected void initEntities() throws DDSIException {
        // The topics manager's constructor already reads the participant's GUID prefix and
        // configuration, builds its discovery reader and writer, and starts the writer thread. So
        // the base participant must be set up before this runs.
        this.subManager = new ReadersManager(this);
        this.pubManager = new WritersManager(this);
        this.topManager = new TopicsManager(this);
    }

    /**
     * Initialises the CM entities for this {@code Participant}.
     * 
     * @throws DDSIException
     */
    private void initCmEntities() throws DDSIException {
        // Builds the same three CM topic sets under the same condition as the public constructor.
        if (this.configuration.SUBSCRIBE_CM_TOPICS.value || this.configuration.PUBLISH_CM_TOPICS.value) {
            this.cmTopicsOne = new CmTopicSet(this);
            this.cmTopicsTwo = new CmTopicSetTwo(this);
            this.cmTopicsThree = new CmTopicSetThree(this);
        }
    }

    @Override
    protected final void initialize() throws DDSIException {
        // Base set-up runs first. The durability client is started here only when
        // DURABILITY_LAZY_START is off; otherwise this method leaves it unstarted.
        super.initialize();
        if (!this.configuration.DURABILITY_LAZY_START.value) {
            this.durability.initialize();
        }
    }

    @Override
    public DDSITopic find_topic(String topicName) {
        // The lookup uses the key hash of the name alone, so the type plays no part. An unknown
        // name gives null.
        return this.topManager.findTopic(topicName);
    }

    @Override
    public DDSITopic create_topic(String name, String typeName, int statusInfo)
            throws DDSIException {
        // Passes no type description, subscription keys or QoS, so a topic made here gets no QoS
        // map.
        return create_topic(name, typeName, null, null, statusInfo, null);
    }

    @Override
    public DDSITopic create_topic(String name, String typeName, String typeDescription,
                                  Collection<String> subscriptionKeys,
                                  int statusInfo, List<QosPolicy> qoses)
            throws DDSIException {
        // The manager throws a CreationException when the name or type is null. Otherwise it
        // returns the topic already known under that name, or registers a new one, and pushes an
        // announcement through its discovery writer. A known topic whose type name differs raises
        // a DDSIException.
        return ((TopicsManager) this.topManager).create_topic(name, typeName, typeDescription, subscriptionKeys,
                statusInfo, qoses);
    }

    @Override
    public void delete_topic(DDSITopic topic) {
        // Topics are not deleted.
    }

    /**
     * Gets the {@link Map} containing all registered topics.
     *
     * @return The map.
     */
    private Map<KeyHash_t, DiscoveredTopic> getTopics() {
        return ((TopicsManager) this.topManager).getTopics();
    }

    @Override
    public DDSIReader create_reader(DDSITopic topic, List<QosPolicy> qoses) {
        // A reader made without its own cache gets a fresh queue cache. It also gets no events
        // manager, no data repository id and no name.
        return ((ReadersManager) this.subManager).create_reader(topic, qoses,
                new DDSIQueueHistoryCache(), null, null, null);
    }

    @Override
    public DDSIReader create_reader(DDSITopic topic, List<QosPolicy> qoses,
                                    String name) {
        return ((ReadersManager) this.subManager).create_reader(topic, qoses,
                new DDSIQueueHistoryCache(), null, null, name);
    }

    @Override
    public DDSIReader create_reader(DDSITopic topic, List<QosPolicy> qoses,
                                    DDSIReaderHistoryCache historyCache, DDSIReaderEventsManager eventsManager,
                                    InstanceHandle dataRepositoryId, String name) {
        return ((ReadersManager) this.subManager).create_reader(topic, qoses,
                historyCache, eventsManager, dataRepositoryId, name);
    }

    @Override
    public DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> qoses) {
        // As with readers, a writer made without its own cache gets a fresh queue cache and null
        // for the remaining arguments.
        return ((WritersManager) this.pubManager).create_writer(topic, qoses,
                new DDSIQueueHistoryCache(), null, null, null);
    }

    @Override
    public DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> qoses,
                                    String name) {
        return ((WritersManager) this.pubManager).create_writer(topic, qoses,
                new DDSIQueueHistoryCache(), null, null, name);
    }

    @Override
    public DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> qoses,
                                    DDSIWriterHistoryCache historyCache,
                                    DDSIWriterEventsManager eventsManager,
                                    InstanceHandle dataRepositoryId, String name) {
        return ((WritersManager) this.pubManager).create_writer(topic, qoses,
                historyCache, eventsManager, dataRepositoryId, name);
    }

    @Override
    public void create_publisher(InstanceHandle dataRepositoryId,
                                 Collection<QosPolicy.ForPublisher> qos) {
        // Publisher records are kept by the second CM topic set, and only when publishing CM
        // topics is configured; otherwise the call does nothing. When that flag is set the
        // constructor has built the set, so it is not null here.
        if (this.participant.configuration.PUBLISH_CM_TOPICS.value) {
            this.cmTopicsTwo.create_publisher(dataRepositoryId, qos);
        }
    }

    @Override
    public void create_subscriber(InstanceHandle dataRepositoryId,
                                  Collection<QosPolicy.ForSubscriber> qos) {
        if (this.participant.configuration.PUBLISH_CM_TOPICS.value) {
            // Subscriber records go to the third set, under the same publish flag as publishers.
            this.cmTopicsThree.create_subscriber(dataRepositoryId, qos);
        }
    }

    @Override
    public void delete_reader(DDSIReader reader) {
        this.subManager.delete_reader(reader);
    }

    @Override
    public void delete_writer(DDSIWriter writer) {
        this.pubManager.delete_writer(writer);
    }

    @Override
    public void delete_publisher(InstanceHandle instanceHandle) {
        // Removal uses the same set and flag as creation.
        if (this.participant.configuration.PUBLISH_CM_TOPICS.value) {
            this.cmTopicsTwo.delete_publisher(instanceHandle);
        }
    }

    @Override
    public void delete_subscriber(InstanceHandle instanceHandle) {
        if (this.participant.configuration.PUBLISH_CM_TOPICS.value) {
            this.cmTopicsThree.delete_subscriber(instanceHandle);
        }
    }

    @Override
    public void addBuiltinReaderCache(DDSIReaderHistoryCache readerHistoryCache,
                                      String typeName) {
        // Routes the cache by type name. For example, DCPSPublication goes to the readers manager
        // and DCPSSubscription to the writers manager. Names that match nothing, including null,
        // are ignored. The topics manager refuses a null cache, or a second one while a cache is
        // set, with a warning. A cache it accepts at once receives an ALIVE change for every topic
        // already known.
        if ("DCPSParticipant".equals(typeName)) {
            this.participantsManager.setBuiltinReaderCache(readerHistoryCache);
        } else if ("DCPSPublication".equals(typeName)) {
            this.subManager.setBuiltinReaderCache(readerHistoryCache);
        } else if ("DCPSSubscription".equals(typeName)) {
            this.pubManager.setBuiltinReaderCache(readerHistoryCache);
        } else if ("DCPSTopic".equals(typeName)) {
            this.topManager.setBuiltinReaderCache(readerHistoryCache);
        } else if (this.configuration.SUBSCRIBE_CM_TOPICS.value) {
            if ("CMParticipant".equals(typeName)) {
                this.cmTopicsOne.setCmReaderCache(readerHistoryCache);
            } else if ("CMPublisher".equals(typeName)) {
                this.cmTopicsThree.setCmReaderCache(readerHistoryCache);
            } else if ("CMSubscriber".equals(typeName)) {
                this.cmTopicsTwo.setCmReaderCache(readerHistoryCache);
            } else if ("CMDataWriter".equals(typeName)) {
                this.subManager.setCmReaderCache(readerHistoryCache);
            } else if ("CMDataReader".equals(typeName)) {
                this.pubManager.setCmReaderCache(readerHistoryCache);
            } else if ("CMTopic".equals(typeName)) {
                this.topManager.setCmReaderCache(readerHistoryCache);
            }
        }
    }

    @Override
    public void removeBuiltinReaderCache(String typeName) {
        // Follows the same routing as addBuiltinReaderCache. In the topics manager, clearing sets
        // the cache to null, so a later add is accepted again.
        if ("DCPSParticipant".equals(typeName)) {
            this.participantsManager.clearBuiltinReaderCache();
        } else if ("DCPSPublication".equals(typeName)) {
            this.subManager.clearBuiltinReaderCache();
        } else if ("DCPSSubscription".equals(typeName)) {
            this.pubManager.clearBuiltinReaderCache();
        } else if ("DCPSTopic".equals(typeName)) {
            this.topManager.clearBuiltinReaderCache();
        } else if (this.configuration.SUBSCRIBE_CM_TOPICS.value) {
            if ("CMParticipant".equals(typeName)) {
                this.cmTopicsOne.clearCmReaderCache();
            } else if ("CMPublisher".equals(typeName)) {
                this.cmTopicsThree.clearCmReaderCache();
            } else if ("CMSubscriber".equals(typeName)) {
                this.cmTopicsTwo.clearCmReaderCache();
            } else if ("CMDataWriter".equals(typeName)) {
                this.subManager.clearCmReaderCache();
            } else if ("CMDataReader".equals(typeName)) {
                this.pubManager.clearCmReaderCache();
            } else if ("CMTopic".equals(typeName)) {
                this.topManager.clearCmReaderCache();
            }
        }
    }
}
