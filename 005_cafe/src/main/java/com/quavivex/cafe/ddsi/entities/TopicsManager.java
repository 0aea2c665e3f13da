package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.discovery.TopicDiscovery;
import com.quavivex.cafe.ddsi.entities.data.DataWithInlineQos;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredTopicData;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterIds;
import com.quavivex.cafe.ddsi.policy.DurabilityPolicy;
import com.quavivex.cafe.ddsi.policy.QosPolicyBase;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;
import org.slf4j.Logger;

/**
 * Keeps one DiscoveredTopicData per topic name, keyed by the name's key hash. It owns the builtin
 * topic reader and writer, and it pushes every newly registered or changed topic to the builtin
 * and cm reader caches once they are set.
 */
public final class TopicsManager
extends QosMatcher
implements DDSIReaderHistoryCache, TopicDiscovery
{
    private static final Logger LOG = Loggers.entitiesLogger;

    private final ReliableReader builtinReader;
    private final ReliableWriter builtinWriter;
    private DDSIReaderHistoryCache builtinReaderHistoryCache;
    private DDSIReaderHistoryCache cmReaderCache;
    private Map<KeyHash_t, DiscoveredTopicData> topics = new HashMap<KeyHash_t, DiscoveredTopicData>();
    private final Object lock = new Object();

    /**
     * The builtin reader and writer share the participant's GUID prefix and its default unicast
     * locators. The writer's thread is started here, so building this object starts a thread.
     */
    public TopicsManager(LocalParticipant localParticipant) {
        context = localParticipant;
        // build builtinReader
        TLongObjectMap<Parameter<?>> requestedQoS = new TLongObjectHashMap<Parameter<?>>();
        // entity id 711 (0x2c7): SEDP builtin topic reader
        EntityKey builtinTopicReaderGuid = new EntityKey(context.getGuid().getGuidPrefix(), 711);
        Locator[] uloc = context.defaultUnicastLocatorList;
        Locator[] mloc = context.defaultMulticastLocatorList;
        
        Duration responseDelay = context.getConfiguration().SEDP_READERS_HEARTBEATRESPONSEDELAY.value;
        Duration suppressionDuration = context.getConfiguration().READERS_HEARTBEATSUPPRESSIONDURATION.value;
        
        // Passing this as the reader's history cache routes every received topic change into
        // add_change.
        this.builtinReader = new ReliableReader(
                builtinTopicReaderGuid,
                uloc,
                true,
                responseDelay,
                requestedQoS,
                context,
                this,
                null);
        // Build builtinWriter
        TLongObjectMap<Parameter<?>> writerQoS = new TLongObjectHashMap<Parameter<?>>();
        // Add DURABILITY QoS (parameter id 29)
        writerQoS.put(
                29L,
                new Parameter<DurabilityPolicy>(
                        29,
                        new DurabilityPolicy().withTransientLocal())
        );
        // entity id 706 (0x2c2): SEDP builtin topic writer
        EntityKey builtinTopicWriterGuid = new EntityKey(context.getGuid().getGuidPrefix(), 706);
        Locator[] uloc1 = context.defaultUnicastLocatorList;
        Locator[] mloc1 = context.defaultMulticastLocatorList;
        
        responseDelay = context.getConfiguration().SEDP_WRITERS_NACKRESPONSEDELAY.value;
        suppressionDuration = context.getConfiguration().SEDP_WRITERS_NACKSUPPRESSIONDURATION.value;
        
        // The writer advertises TRANSIENT_LOCAL durability, and its nack delay and heartbeat
        // period come from the SEDP writer settings.
        this.builtinWriter = new ReliableWriter(
                builtinTopicWriterGuid,
                uloc1,
                responseDelay,
                context.getConfiguration().SEDP_WRITERS_HEARTBEATPERIOD.value,
                writerQoS,
                context,
                new ChangeCache(),
                null).startThread();
    }

    /**
     * When the participant is unregistered it terminates its internal threads
     */
    @Override
    public final void terminate() {
        // A zero heartbeat period is the stop signal given to the writer thread.
        builtinWriter.setHeartbeatPeriod(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
        // notifyAll requires holding the cache monitor, otherwise IllegalMonitorStateException is
        // thrown. It wakes threads waiting on the reader cache so they can see the shutdown.
        synchronized (this.builtinReader.cache) {
            this.builtinReader.cache.notifyAll();
        }
    }

    /**
     * This function is called from the ReliableReader history cache when a new change is received
     * @param change recvd change
     */
    @Override
    public final synchronized void add_change(com.quavivex.cafe.ddsi.CacheChange change) {
        DiscoveredTopicData discoveredTopic = new DiscoveredTopicData();
        // Both buffers are rewound to index 0 so parsing starts at the beginning even if they were
        // read before. Null buffers are left as they are.
        if (change.getData_value().getSerializedPayload() != null) {
            change.getData_value().getSerializedPayload().readerIndex(0);
        }
        if (((DataWithInlineQos) change.getData_value()).getSerializedInlineQoS() != null) {
            ((DataWithInlineQos) change.getData_value()).getSerializedInlineQoS().readerIndex(0);
        }
        discoveredTopic.readPayLoad(change.getData_value().getSerializedPayload());
        discoveredTopic.readInlineQoS(((DataWithInlineQos) change.getData_value()).getSerializedInlineQoS());
        // A topic without a name is never registered. A type or QoS conflict leaves the received
        // topic unregistered and the exception is not propagated.
        if (discoveredTopic.getTopicName() != null) {
            try {
                discoveredTopic = registerTopic(discoveredTopic);
            } catch (DDSIException e) {}
        }
        if (discoveredTopic.keyHash != null) {
            int statusInfo = discoveredTopic.statusInfo;
        }
    }

    @Override
    public final BaseWriter getWriters() {
        return builtinWriter;
    }

    @Override
    public final BaseReader getReaders() {
        return builtinReader;
    }

    /**
     * Lookup is by name only, via the key hash. The result is null when no topic with that name is
     * registered.
     */
    public final DDSITopic findTopic(String topicName) {
        DDSITopic topic;        
        KeyHash_t keyHash;
        synchronized (this.topics) {
            keyHash = DiscoveredTopicData.calculateKeyHash(topicName);
            topic = this.topics.get(keyHash);
        }
        return topic;
    }

    /**
     * Creates a topic with a key length of 2 and the given QoS.
     * 
     * @param topicName
     * @param typeName
     * @param qos
     * @return The newly created Topic
     * @throws DDSIException
     *             When topicName or typeName is null or the topic conflicts
     *             with a registered one
     */
    private synchronized DDSITopic createTopicWithQos(String topicName, String typeName, List<QosPolicy> qos)
            throws DDSIException {
        // The key length is always 2 on this path.
        return create_topic(topicName, typeName, 2, qos);
    }

    /**
     * Creates a new locally declared Topic with the specified type name and
     * topic name, registers it and pushes it to the builtin writer.
     * 
     * @param topicName
     *            the name of the topic to create
     * @param typeName
     *            the name of the type of the topic
     * @param keyLength
     * @param entityQos
     *            the QoS policies of the topic (may be null)
     * @throws CreationException
     *             When typeName or topicName is null.
     */
    public final DDSITopic create_topic(String topicName, String typeName, int keyLength,
            List<QosPolicy> entityQos) throws DDSIException {
        // A null name or type skips everything below and ends in CreationException.
        if (topicName != null && typeName != null) {
            DiscoveredTopicData topicData = new DiscoveredTopicData(topicName, typeName, keyLength, true);
            // Add the specific topic qos(s) to the topic (if any)
            if (entityQos != null) {
                TLongObjectMap<Parameter<?>> requestedQoS = new TLongObjectHashMap<Parameter<?>>();
                Iterator<QosPolicy> itQos = entityQos.iterator();
                while (itQos.hasNext()) {
                    QosPolicy policy = itQos.next();
                    if (policy != null) {
                        try {
                            int parId;
                            // Policies that are not QosPolicyBase fail the cast and are skipped.
                            // Policies with an id of 0 or less are also skipped.
                            if ((parId = ((QosPolicyBase) policy).getPolicyId()) > 0) {
                                // a later policy with the same id replaces an earlier one
                                requestedQoS.put(
                                        parId,
                                        new Parameter<QosPolicy>(
                                                parId,
                                                policy));
                            }
                        } catch (Throwable t) {
                        }
                    }
                }
                // An empty or all-skipped list still yields an empty, non-null map.
                // getOrCreateTopic treats that as specified QoS, not as "no QoS".
                topicData.QoS = requestedQoS;
            }
            // Get the topicData in the registered topic
            topicData = registerTopic(topicData);

            CacheChange change = new CacheChange(context.getConfiguration());
            change.writerGuid = builtinWriter.guid;
            // The change takes the next number after the writer's current maximum, e.g. max 5
            // gives 6.
            change.sequenceNumber = builtinWriter.get_seq_num_max() + 1L;
            change.instanceHandle = topicData.getKeyHash();
            change.setData_value(topicData);
            builtinWriter.push_change(change);
            synchronized (this.builtinReader.getCache()) {
                this.builtinReader.getCache().notifyAll();
            }
            // This runs only after the change has been pushed.
            if (context.getConfiguration().TWINOAKS_HACK.value) {
                resetCaches();
            }
            return topicData;
        }
        throw new CreationException("Topic name or type is null.");
    }

    /**
     * Returns the registered Topic with the given name, registering a new
     * discovered one if none exists yet.
     * 
     * @param topicName
     *            the topic name of the Topic to discover
     * @param typeName
     *            the type name of the Topic to discover
     * @return the registered topic
     * @throws DDSIException
     *             when the registered topic has a different type
     */
    public final DiscoveredTopicData discoverTopic(final String topicName, final String typeName)
            throws DDSIException {
        return getOrCreateTopic(topicName, typeName, null, false, null);
    }

    /**
     * @param topicName
     * @param typeName
     * @param qos
     * @return the registered topic
     * @throws DDSIException
     */
    private DiscoveredTopicData discoverTopicWithQos(final String topicName,
            final String typeName, final TLongObjectMap<Parameter<?>> qos) throws DDSIException {
        return getOrCreateTopic(topicName, typeName, qos, false, null);
    }

    /**
     * This is called by add_change or by create_topic to register a discovered
     * or locally declared topic
     * 
     * @param discoveredTopic
     *            Topic to register
     * @return the registered topic (i.e. TopicData) which can be either the
     *         provided (registered) or one that already existed (with the
     *         same name).
     */
    private synchronized DiscoveredTopicData registerTopic(DiscoveredTopicData discoveredTopic)
            throws DDSIException {
        // The topic's own name, type, QoS and origin are passed, and the object itself is stored
        // if the name is new.
        return getOrCreateTopic(discoveredTopic.topic_name, discoveredTopic.type_name, discoveredTopic.QoS,
                discoveredTopic.locallyDeclared, discoveredTopic);
    }

    /**
     * This function is called by createTopic or registerTopic to get the
     * corresponding existing topicData or create a new one
     * 
     * @param topicName
     * @param typeName
     * @param entityQos
     * @param locallyDeclared
     * @param discoveredTopic
     * @return the topicData matching topicName and with compatible type and
     *         qos. If not present a new topic will be created. Is the found
     *         topicData has incompatible qos or type it will throw an exception.
     * @throws DDSIException
     *             if found topicData is incompatible with type or qos
     */
    private synchronized DiscoveredTopicData getOrCreateTopic(String topicName, String typeName,
            TLongObjectMap<Parameter<?>> entityQos, boolean locallyDeclared,
            DiscoveredTopicData discoveredTopic) throws DDSIException {
        // Identity is the topic name alone. Type and QoS are only checked against an existing
        // entry.
        KeyHash_t keyHash = DiscoveredTopicData.calculateKeyHash(topicName);
        DiscoveredTopicData topicData;
        if ((topicData = this.topics.get(keyHash)) == null) { // Topic is not
                                                              // yet registered
            if (discoveredTopic == null) {
                discoveredTopic = new DiscoveredTopicData(topicName, typeName, locallyDeclared);
                discoveredTopic.QoS = entityQos;
            }
            // The caller's object itself becomes the registered entry, so later updates to the
            // entry are visible through it.
            synchronized (this.topics) {
                this.topics.put(keyHash, discoveredTopic);
            }
            publishToCache(this.builtinReaderHistoryCache, discoveredTopic, ChangeKind_t.ALIVE);
            publishToCache(this.cmReaderCache, discoveredTopic, ChangeKind_t.ALIVE);
            return discoveredTopic; // New inserted topicData
        }
        // Topic with same name has been already registered
        if (topicData.getTypeName() != null && !topicData.getTypeName().equals(typeName)) { // Not compatible type
            if (topicData.locallyDeclared) { // found topic has been
                                             // locally declared
                if (locallyDeclared) { // Both are locally declared
                    LOG.warn("Topic '{}' : type conflict! Topic created twice but with different types : {} vs {}!", topicData.topic_name, topicData.type_name, typeName);
                } else { // received topic has been discovered
                    LOG.warn("Topic '{}' : type conflict! Discoverd topic has different type ({}) than the locally created topic ({}) (Ignore it)!",topicData.topic_name, typeName, topicData.type_name);
                }
            } else { // found topic has been discovered
                if (locallyDeclared) {
                    // Specified Type for a locally created topic is
                    // mismatching with an existing discovered topic
                    LOG.warn("Topic '{}' : type conflict! Locally created topic has different type ({}) than the previously discovered topic ({}) (Overwrite it)!", topicData.topic_name, typeName, topicData.type_name);
                    throw new DDSIException("Topic " + topicData.topic_name + " : type conflict!");
                } else { // locallyDeclared == false
                    LOG.warn("Topic '{}' : type conflict! Discovered topic twice with different types : {} vs {}!", topicData.topic_name, topicData.type_name, typeName);
                }
            }
            throw new DDSIException("Topic " + topicData.topic_name + " : type conflict!");
        }
        // A discovered entry matched by a local declaration takes the key flag of the local one.
        if (!topicData.locallyDeclared && discoveredTopic != null && discoveredTopic.locallyDeclared) {
            // A locally declared topic takes the key info of the registered discovered one
            topicData.hasKey(discoveredTopic.hasKey());
        }
        // The first non-null QoS supplied for a topic becomes its QoS and is republished to both
        // caches.
        if (topicData.QoS == null && entityQos != null) { // Stored topicData has no QoS. Set the Qos.
            topicData.QoS = entityQos;
            publishToCache(this.builtinReaderHistoryCache, topicData, ChangeKind_t.ALIVE);
            publishToCache(this.cmReaderCache, topicData, ChangeKind_t.ALIVE);
        } else { // Check QoS
            if (entityQos != null) { // Specified QoS
                // The result holds the ids of the mismatching parameters. Each id's name is logged
                // with its first four characters dropped.
                Collection<Integer> QoSMismatches = topicData.mismatchingQoS(entityQos);
                if (!QoSMismatches.isEmpty()) { // Some QoSs are mismatching
                                                // with found topic
                    StringBuffer errMsg = new StringBuffer();
                    Iterator<Integer> iter = QoSMismatches.iterator();
                    while(iter.hasNext()) {
                        errMsg.append(ParameterIds.getParameterName(iter.next()).substring(4));
                        if(iter.hasNext()) {
                            errMsg.append(", ");
                        }
                    }
                    // Only one case overwrites: a stored discovered topic met by a local
                    // declaration. There the QoS is replaced, the topic becomes locally declared
                    // and it is republished. Every other QoS conflict throws.
                    if (topicData.locallyDeclared) { // Discovered/Specified
                        // topic with QoS conflicts a locally created topic
                        if (locallyDeclared) {
                            // Topic recreation with different qos shall fail!
                            LOG.warn("Topic '{}' : QoS conflict ({})! Topic created twice but with different QoS!", topicData.topic_name, errMsg.toString());
                            throw new DDSIException("Topic " + topicData.topic_name + " : QoS conflict !");
                        } else { // locallyDeclared == false
                            LOG.warn("Topic '{}' : QoS conflict ({})! Discoverd topic has different QoS than the locally created topic (Ignore it)!", topicData.topic_name, errMsg.toString());
                            throw new DDSIException("Topic " + topicData.topic_name + " : QoS conflict !");
                        }
                    } else { // found topic has been discovered. Overwrite QoSs with specified ones
                        if (locallyDeclared) {
                            LOG.warn("Topic '{}' : QoS conflict ({})! Locally created topic has different QoS than the previously discovered topic (Overwrite it)!", topicData.topic_name, errMsg.toString());
                            topicData.QoS = entityQos;
                            topicData.locallyDeclared = true;
                            publishToCache(this.builtinReaderHistoryCache, topicData, ChangeKind_t.ALIVE); // Update builtin cache.
                            publishToCache(this.cmReaderCache, topicData, ChangeKind_t.ALIVE); // Update specific user cache.
                        } else { // locallyDeclared == false
                            LOG.warn("Topic '{}' : QoS conflict ({})! Discovered topic twice with different QoS!", topicData.topic_name, errMsg.toString());
                            throw new DDSIException("Topic " + topicData.topic_name + " : QoS conflict !");
                        }
                    }
                }
            }
        }
        // A successful local declaration marks the stored topic as locally declared, even when it
        // was first discovered remotely.
        if (locallyDeclared) {
            topicData.locallyDeclared = true;
        }
        return topicData;
    }

    private static void unsupported() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * The cache can be set only once. A null argument, or a call while one is already set, is
     * ignored with a warning.
     */
    public final void setBuiltinReaderHistoryCache(DDSIReaderHistoryCache builtinReaderHistoryCache) {
        synchronized (this.lock) {
            if (builtinReaderHistoryCache != null && this.builtinReaderHistoryCache == null) {
                this.builtinReaderHistoryCache = builtinReaderHistoryCache;
            } else {
                LOG.warn("TopicsManager: Set builtinReaderHistoryCache failed.");
                return;
            }
        }
        // Topics registered before the cache was set are replayed into it as ALIVE changes. This
        // holds the topics monitor and then the lock monitor inside publishToCache.
        synchronized (this.topics) {
            Iterator<DiscoveredTopicData> iter = this.topics.values().iterator();
            while (iter.hasNext()) {
                DiscoveredTopicData discoveredTopic = iter.next();
                publishToCache(this.builtinReaderHistoryCache, discoveredTopic, ChangeKind_t.ALIVE); // Update builtin
                                                                                                     // cache.
            }
        }
    }

    /**
     * Same set-once and replay rules as setBuiltinReaderHistoryCache.
     */
    public final void setCmReaderCache(DDSIReaderHistoryCache cmReaderCache) {
        synchronized (this.lock) {
            if (cmReaderCache != null && this.cmReaderCache == null) {
                this.cmReaderCache = cmReaderCache;
            } else {
                LOG.warn("TopicsManager: Set cmReaderCache failed.");
                return;
            }
        }
        synchronized (this.topics) {
            Iterator<DiscoveredTopicData> iter = this.topics.values().iterator();
            while (iter.hasNext()) {
                DiscoveredTopicData discoveredTopic = iter.next();
                publishToCache(this.cmReaderCache, discoveredTopic, ChangeKind_t.ALIVE); // Update specific user
                                                                                         // cache.
            }
        }
    }

    /**
     * Does nothing for topics.
     */
    @Override
    public final void unregister_writer(final DDSIInstanceHandle topic, boolean sendAckRequest) {
    }

    /**
     * Returns the internal map itself, so changes made through it affect registration. Iteration
     * should hold the map's monitor, as the replay loops do.
     */
    public final Map<KeyHash_t, DiscoveredTopicData> getTopics() {
        return this.topics;
    }

    /**
     * @param discoveredTopicCache
     *            Cache where publish topicData
     * @param topicData
     *            TopicData to be published
     * @param changeKind
     */
    private void publishToCache(DDSIReaderHistoryCache discoveredTopicCache, DiscoveredTopicData topicData, ChangeKind_t changeKind) {
        // Nothing is published when the cache is null, that is, when it was never set or has been
        // cleared. The change carries only its kind and data, with no writer GUID or sequence
        // number.
        synchronized (this.lock) {
            if (discoveredTopicCache != null) {
                CacheChange change = new CacheChange(context.getConfiguration());
                change.setKind(changeKind);
                change.setData_value(topicData);
                discoveredTopicCache.add_change(change);
            }
        }
    }

    /**
     * After clearing, setBuiltinReaderHistoryCache accepts a new cache again and replays all
     * topics into it.
     */
    public final void clearBuiltinReaderHistoryCache() {
        synchronized (this.lock) {
            this.builtinReaderHistoryCache = null;
        }
    }

    /**
     * After clearing, setCmReaderCache accepts a new cache again and replays all topics into it.
     */
    public final void clearCmReaderCache() {
        synchronized (this.lock) {
            this.cmReaderCache = null;
        }
    }
}
