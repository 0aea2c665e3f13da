/*
 * Keeps the participant's topic table, keyed by a hash of the topic name, and serves as the
 * history cache of the built-in topic reader. Received topic data arrives in add_change, is
 * decoded, and is merged by registerTopicInternal. create_topic merges local topics the same way
 * and then publishes each one as a change on the built-in writer. Each new entry, and each QoS
 * change made by a merge, is forwarded as an ALIVE change to up to two attached reader caches.
 * This object's monitor guards the topic table, and a separate lock guards the cache references.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.discovery.DiscoveryControl;
import com.quavivex.cafe.ddsi.entities.data.DataValue;
import com.quavivex.cafe.ddsi.entities.data.TopicData2;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.InlineQosParameters;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.policy.AbstractPolicy;
import com.quavivex.cafe.ddsi.policy.DurabilityPolicy;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;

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

public final class TopicsManager extends EndpointMatcher implements
        DDSIReaderHistoryCache, DiscoveryControl {

    private static final Logger LOG =
            LoggerHolder.LOGGER;

    /**
     * The reader is built with this manager as its cache, so topic data it receives is delivered
     * to add_change.
     */
    private final NativeEndpoint readerEndpoint;
    /**
     * The writer has its own ConcurrentHistoryCache, transient-local durability, and is started
     * inside the constructor.
     */
    private final BuiltinWriter writerEndpoint;
    private DDSIReaderHistoryCache builtinReaderCache;
    private DDSIReaderHistoryCache cmReaderCache;

    /**
     * Keyed by the hash of the topic name alone, so one name maps to one entry whatever its type;
     * read and written under this object's monitor.
     */
    private Map<KeyHash_t, TopicData2> topicsByKey = new HashMap<KeyHash_t, TopicData2>();
    /**
     * Guards the two reader cache references and every add_change call into them, separately from
     * this object's monitor.
     */
    private final Object lock = new Object();

    public TopicsManager(DdsiParticipantImpl ddsiParticipant) {
        super();

        // Set before the endpoints are built; notifyCache and create_topic later read the
        // configuration through it.
        participant = ddsiParticipant;

        // Reader endpoint stuff
        TLongObjectHashMap<PidValue<?>> readerParams =
                new TLongObjectHashMap<PidValue<?>>();
        // 711: entity id of the built-in topic reader
        Guid readerGuid = new Guid(ddsiParticipant.getGuid().getPrefix(), 711);
        Locator[] readerUnicastLocators = ddsiParticipant.defaultUnicastLocatorList;
        Locator[] readerMulticastLocators =
                ddsiParticipant.defaultMulticastLocatorList;
        Duration readersDelay =
                ddsiParticipant.getConfiguration().SEDP_READERS_HEARTBEATRESPONSEDELAY.value;
        Duration readersSuppression =
                ddsiParticipant.getConfiguration().READERS_HEARTBEATSUPPRESSIONDURATION.value;
        // Passing this as the reader's cache routes incoming topic changes into this manager.
        this.readerEndpoint =
                new NativeEndpoint(readerGuid, readerUnicastLocators, true,
                        readersDelay, readerParams, ddsiParticipant, this, null);

        // 29: durability parameter id
        TLongObjectHashMap<PidValue<?>> writerParams =
                new TLongObjectHashMap<PidValue<?>>();
        writerParams.put(
                29L,
                new PidValue<>(
                        29,
                        new DurabilityPolicy().withTransientLocal()));

        // 706: entity id of the built-in topic writer
        Guid writerGuid = new Guid(ddsiParticipant.getGuid().getPrefix(), 706);
        Locator[] writerUnicastLocators = ddsiParticipant.defaultUnicastLocatorList;
        Locator[] writerMulticastLocators =
                ddsiParticipant.defaultMulticastLocatorList;
        Duration writersNackDelay =
                ddsiParticipant.getConfiguration().SEDP_WRITERS_NACKRESPONSEDELAY.value;
        Duration writersSuppression =
        ddsiParticipant.getConfiguration().SEDP_WRITERS_NACKSUPPRESSIONDURATION.value;
        this.writerEndpoint =
                new BuiltinWriter(writerGuid, writerUnicastLocators, writersNackDelay,
                        ddsiParticipant.getConfiguration().SEDP_WRITERS_HEARTBEATPERIOD.value, writerParams,
                        ddsiParticipant, new ConcurrentHistoryCache(), null).start();
    }

    @Override
    public final void terminate() {
        // A zero duration stops the writer without waiting; notifying the reader's monitor wakes
        // any thread blocked on it.
        writerEndpoint.shutdown(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
        synchronized (readerEndpoint.monitor) {
            readerEndpoint.monitor.notifyAll();
        }
    }

    @Override
    public final synchronized void add_change(com.quavivex.cafe.ddsi.CacheChange change) {
        TopicData2 data = new TopicData2();

        // Reader indexes are reset to 0 so decoding starts at the beginning even if the buffers
        // were read before; null buffers are skipped.
        if (change.getData_value().getSerializedPayload() != null) {
            change.getData_value().getSerializedPayload().readerIndex(0);
        }
        if (((DataValue)change.getData_value()).getSerializedInlineQoS() != null) {
            ((DataValue)change.getData_value()).getSerializedInlineQoS().readerIndex(0);
        }
        data.readPayLoad(change.getData_value().getSerializedPayload());
        data.readInlineQoS(((DataValue)change.getData_value()).getSerializedInlineQoS());

        /* Register the received topic; conflicts are ignored here */
        if (data.getTopicName() != null) {
            // Type and QoS conflicts make registerTopic throw DDSIException, which is dropped
            // here, so add_change returns normally; data with no topic name is decoded but never
            // stored.
            try {
                data = registerTopic(data);
            } catch (DDSIException ex) {
            }
        }

        if (data.keyHash != null) {
            int x = data.statusInfo;
        }
    }

    @Override
    public final Writer getPublisher() {
        return this.writerEndpoint;
    }

    @Override
    public final WriterProxyManager getSubscriber() {
        return this.readerEndpoint;
    }

    //Returns the topicdata when the topic is already registered or locally
    //declared. Returns null in other cases.
    public final DDSITopic findTopic(String topicName) {
        DDSITopic result = null;
        // Hashes the name the same way registration does and locks the same monitor, so it finds
        // both discovered and locally created entries.
        synchronized (this) {
            KeyHash_t keyHash = TopicData2.calculateKeyHash(topicName);
            result = topicsByKey.get(keyHash);
        }
        return result;
    }

    private synchronized DDSITopic createTopicWithQos(String topicName, String typeName,
            List<QosPolicy> policies) throws DDSIException {
        return create_topic(topicName, typeName, 2, policies);
    }

    /* Create the local Topic */
    public final DDSITopic create_topic(String topicName, String typeName,
            int keysNum, List<QosPolicy> policies) throws DDSIException {
        TopicData2 localTopicData;

        // A null name or type is rejected before any topic data is built or published.
        if(topicName == null || typeName == null) {
            throw new CreationException(
                    "Topic name or type is null.");
        }

        // Create localTopicData
        localTopicData = new TopicData2(topicName, typeName, keysNum, true);

        // With null policies no QoS map is assigned here.
        if (policies != null) {
            // Convert policies to Qos
            TLongObjectMap<PidValue<?>> QoS = new TLongObjectHashMap<PidValue<?>>();
            for (QosPolicy p : policies) {
                if (p != null) {
                    try {
                        // A policy that is not an AbstractPolicy throws, and the Throwable catch
                        // skips it; ids of zero or less are also skipped. A policy with id 29 is
                        // stored under key 29.
                        int id = ((AbstractPolicy)p).getPolicyId();
                        if (id > 0) {
                            QoS.put(id,new PidValue(id, p));
                        }
                    } catch (Throwable ex) {
                    }
                }
            }
            localTopicData.QoS = QoS;
        }

        // Returns the entry already registered under this name if there is one, not
        // localTopicData. A conflict throws here, before any change is built or published.
        TopicData2 assigned = registerTopic(localTopicData);

        // Create CacheChange
        CacheChange change = new CacheChange(participant.getConfiguration());
        change.writerGuid = writerEndpoint.guid;
        long sn;
        // One above the highest sequence number the writer reports; for example, a max of 7 gives
        // 8.
        sn = writerEndpoint.get_seq_num_max();
        sn++;
        change.sequenceNumber = sn;
        // Using the topic's key hash as instance handle makes every change for the same topic name
        // the same instance.
        change.instanceHandle = assigned.getKeyHash();
        change.setData_value(assigned);
        /* Add cache change to the writer */
        writerEndpoint.push_change(change);

        // Wakes threads waiting on the reader's cache so they can look at the newly published
        // topic.
        synchronized (readerEndpoint.getCache()) {
            readerEndpoint.getCache().notifyAll();
        }
        
        // notifyEntities runs only when this configuration flag is on.
        if(participant.getConfiguration().TWINOAKS_HACK.value){
            this.notifyEntities();
        }
        return assigned;
    }
    
    /**
     * Registers with no QoS as a discovered, not locally declared, topic; returns the existing
     * entry when types agree and throws on a type conflict.
     */
    public final TopicData2 getOrCreateTopic(String topicName, String typeName) throws DDSIException {
        return this
                .registerTopicInternal(topicName, typeName, null, false, null);
    }
    
    private TopicData2 getOrCreateTopicWithQos(String topicName, String typeName, TLongObjectMap<PidValue<?>> QoS) throws DDSIException {
        return this
                .registerTopicInternal(topicName, typeName, QoS, false, null);
    }
    
    private synchronized TopicData2 registerTopic(TopicData2 gotData) throws DDSIException {
        // Passing gotData lets a new entry store that exact object rather than a rebuilt one.
        return this.registerTopicInternal(gotData.topic_name, gotData.type_name, gotData.QoS, gotData.locallyDeclared, gotData);
    }

    private synchronized TopicData2 registerTopicInternal(String gotName, String gotType,
            TLongObjectMap<PidValue<?>> gotQos, boolean locallyDeclared,
            TopicData2 gotData) throws DDSIException {
        TopicData2 discoveredData = null;
        Collection mismatches = null;
        TopicData2 result = null;
        KeyHash_t keyHash;

        // The name alone selects the entry; type and QoS are checked only after a match.
        keyHash = TopicData2.calculateKeyHash(gotName);
        discoveredData = topicsByKey.get(keyHash);

        if (discoveredData == null) {
            // For an unknown name the given object, or a new one built from name, type and QoS, is
            // stored and announced ALIVE; notifyCache skips caches that are not attached.
            if (gotData != null) {
                result = gotData;
            } else {
                result = new TopicData2(gotName, gotType, locallyDeclared);
                result.QoS = gotQos;
            }
            topicsByKey.put(keyHash, result);
            notifyCache(this.builtinReaderCache, result, ChangeKind_t.ALIVE);
            notifyCache(this.cmReaderCache, result, ChangeKind_t.ALIVE);
            return result;
        } else if (discoveredData.getTypeName() != null
                && !discoveredData.getTypeName().equals(gotType)) {
            // Type conflict
            if (discoveredData.locallyDeclared && locallyDeclared) {
                // A type conflict exists only when the stored type is non-null and differs; every
                // branch leaves the entry unchanged and ends in DDSIException, and the branches
                // differ only in the logged message.
                LOG.warn(
                        "Topic '{}' : type conflict! Topic created twice but with different types : {} vs {}!",
                        discoveredData.topic_name, discoveredData.type_name,
                        gotType);
            } else if (discoveredData.locallyDeclared && !locallyDeclared) {
                LOG.warn(
                        "Topic '{}' : type conflict! Discoverd topic has different type ({}) than the locally created topic ({}) (Ignore it)!",
                        discoveredData.topic_name, gotType, discoveredData.type_name);
            } else if (!discoveredData.locallyDeclared && locallyDeclared) {
                LOG.warn(
                        "Topic '{}' : type conflict! Locally created topic has different type ({}) than the previously discovered topic ({}) (Overwrite it)!",
                        discoveredData.topic_name, gotType,
                        discoveredData.type_name);
                throw new DDSIException("Topic " + discoveredData.topic_name
                        + " : type conflict!");
            } else if (!discoveredData.locallyDeclared && !locallyDeclared) {
                LOG.warn(
                        "Topic '{}' : type conflict! Discovered topic twice with different types : {} vs {}!",
                        discoveredData.topic_name, discoveredData.type_name,
                        gotType);
            }
            throw new DDSIException("Topic " + discoveredData.topic_name
                    + " : type conflict!");
        }
        
        // When a local declaration meets an entry that was only discovered, the entry takes its
        // key flag from the local declaration.
        if(!discoveredData.locallyDeclared && gotData != null && gotData.locallyDeclared){
            discoveredData.hasKey(gotData.hasKey());
        }
        
        // An entry with no QoS adopts the incoming QoS without comparison and is announced again.
        if (discoveredData.QoS == null && gotQos != null) {
            discoveredData.QoS = gotQos;
            notifyCache(this.builtinReaderCache, discoveredData, ChangeKind_t.ALIVE);
            notifyCache(this.cmReaderCache, discoveredData, ChangeKind_t.ALIVE);
        } else if (gotQos != null
                && !(mismatches = discoveredData.mismatchingQoS(gotQos))
                        .isEmpty()) {
            /* Build mismatched qos string */
            StringBuffer buffer = new StringBuffer();
            // Mismatching parameter ids become names with their first four characters dropped,
            // joined by ", "; two mismatches give "X, Y".
            Iterator<Integer> it = mismatches.iterator();
            while (it.hasNext()) {
                int val = (int) it.next();
                buffer.append(InlineQosParameters.getParameterName(val)
                        .substring(4));
                if (it.hasNext()) {
                    buffer.append(", ");
                }
            }
            /* QoS mismatch */
            if (discoveredData.locallyDeclared && locallyDeclared) {
                LOG.warn(
                        "Topic '{}' : QoS conflict ({})! Topic created twice but with different QoS!",
                        discoveredData.topic_name, buffer.toString());
                throw new DDSIException("Topic " + discoveredData.topic_name
                        + " : QoS conflict !");
            } else if (discoveredData.locallyDeclared && !locallyDeclared) {
                LOG.warn(
                        "Topic '{}' : QoS conflict ({})! Discoverd topic has different QoS than the locally created topic (Ignore it)!",
                        discoveredData.topic_name, buffer.toString());
                throw new DDSIException("Topic " + discoveredData.topic_name
                        + " : QoS conflict !");
            } else if (!discoveredData.locallyDeclared && locallyDeclared) {
                LOG.warn(
                        "Topic '{}' : QoS conflict ({})! Locally created topic has different QoS than the previously discovered topic (Overwrite it)!",
                        discoveredData.topic_name, buffer.toString());
                discoveredData.QoS = gotQos;
                discoveredData.locallyDeclared = true;
                notifyCache(this.builtinReaderCache, discoveredData, ChangeKind_t.ALIVE);
                notifyCache(this.cmReaderCache, discoveredData, ChangeKind_t.ALIVE);
            } else if (!discoveredData.locallyDeclared && !locallyDeclared) {
                LOG.warn(
                        "Topic '{}' : QoS conflict ({})! Discovered topic twice with different QoS!",
                        discoveredData.topic_name, buffer.toString());
                throw new DDSIException("Topic " + discoveredData.topic_name
                        + " : QoS conflict !");
            }
        }
        // A local declaration marks the stored entry local, so later discovered data is judged
        // against it; the caller always gets the stored entry.
        if (locallyDeclared) {
            discoveredData.locallyDeclared = true;
        }
        return discoveredData;
    }

    private static void notImplemented() {
        throw new UnsupportedOperationException("Not implemented");
    }

    public final void setBuiltinReaderCache(DDSIReaderHistoryCache cache) {
        synchronized (lock) {
            // A cache can be attached only once; a null cache or an existing one just logs a
            // warning. Clear it first to replace it.
            if(cache == null || this.builtinReaderCache != null){
                LOG.warn("TopicsManager: Set builtinReaderHistoryCache failed.");
                return;
            }
            this.builtinReaderCache = cache;
        }
        // The lock is released before this monitor is taken, keeping the order this-then-lock that
        // registration uses through notifyCache. Every stored topic is then replayed as ALIVE, so
        // topics registered before attachment are not missed.
        synchronized(this){
            for (TopicData2 topic : this.topicsByKey.values()) {
                notifyCache(this.builtinReaderCache, topic, ChangeKind_t.ALIVE);
            }
        }
    }

    public final void setCmReaderCache(DDSIReaderHistoryCache cache) {
        synchronized (lock) {
            // Same once-only rule and replay as the built-in reader cache.
            if(cache == null || this.cmReaderCache != null){
                LOG.warn("TopicsManager: Set cmReaderCache failed.");
                return;
            }
            this.cmReaderCache = cache;
        }
        synchronized(this){
            for (TopicData2 topic : this.topicsByKey.values()) {
                notifyCache(this.cmReaderCache, topic, ChangeKind_t.ALIVE);
            }
        }
    }

    @Override
    public final void unregister_writer(DDSIInstanceHandle writer, boolean dispose) {
    }

    public final Map<KeyHash_t, TopicData2> getTopicsByKey() {
        // Returns the live HashMap itself, which this class otherwise touches only under this
        // object's monitor.
        return this.topicsByKey;
    }
    
    private void notifyCache(DDSIReaderHistoryCache cache, TopicData2 topic, ChangeKind_t changeKind){
        // Holding the lock stops the cache from being cleared during the call. A null cache is
        // skipped, and the change carries the stored topic object itself.
        synchronized (lock) {
            if (cache != null) {
                CacheChange change = new CacheChange(this.participant.getConfiguration());
                change.setKind(changeKind);
                change.setData_value(topic);
                cache.add_change(change);
            }
        }
    }
    
    public final void clearBuiltinReaderCache(){
        synchronized (lock) {
            // After clearing, a new cache can be attached; the setter's replay sends it every
            // topic registered in the meantime.
            this.builtinReaderCache = null;
        }
    }
    
    public final void clearCmReaderCache(){
        synchronized (lock) {
            this.cmReaderCache = null;
        }
    }

}
