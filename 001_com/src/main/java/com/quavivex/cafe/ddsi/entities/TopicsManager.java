package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.discovery.DiscoveryObserver;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredTopic;
import com.quavivex.cafe.ddsi.entities.data.InlineQosData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterIds;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.policy.BaseQosPolicy;
import com.quavivex.cafe.ddsi.policy.DurabilityPolicy;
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
 * The SEDP discovered topics manager.
 *
 * @see DiscoveredTopic
 */
public final class TopicsManager
  extends QosMatcher
  implements DDSIReaderHistoryCache, DiscoveryObserver {

  /**
   * The logger.
   */
  private static final Logger LOG = Loggers.entitiesLogger;

  /**
   * A reader to read the discovery announcements from others.
   */
  private final ReaderWithHistory discoveryReader;

  /**
   * A reliable writer to announce local topics.
   */
  private final ReliableWriter discoveryWriter;

  /**
   * Cache for built-in historical data samples.
   */
  private DDSIReaderHistoryCache builtinReaderCache;

  /**
   * Cache for CM topic historical data samples.
   */
  private DDSIReaderHistoryCache cmReaderCache;

  /**
   * The TopicsManager constructor.
   *
   * @param participant
   *     The participant which the TopicsManager belongs to.
   */
  public TopicsManager(Participant participant) {
    // The map and lock are set first because this object is handed to the discovery reader below
    // as its history cache before the constructor finishes.
    this.topics = new HashMap<>();
    this.lock = new Object();

    /* store participant */
    super.state = participant;

    /* create a reader to read the discovery announcements from others */
    TLongObjectMap<TypedParameter<?>> reader_qos = new TLongObjectHashMap<>();

    // The reader's GUID shares the participant's GUID prefix, so it is identified as one of this
    // participant's entities.
    GUID_t guid = new GUID_t(
      participant.getGuid().getGuidPrefix(),
      711);

    Duration heartbeatTimeout = participant.configuration.SEDP_READERS_HEARTBEATRESPONSEDELAY.value;
    Duration heartbeatSuppression = participant.configuration.READERS_HEARTBEATSUPPRESSIONDURATION.value;

    this.discoveryReader = new ReaderWithHistory(
      guid, true,
      heartbeatTimeout,
      reader_qos, participant, this, null);

    /* create a reliable writer to announce local topics */
    TLongObjectMap<TypedParameter<?>> writer_qos = new TLongObjectHashMap<>();
    // parameter id 29 carries the durability policy
    writer_qos.put(29L, new TypedParameter<DurabilityPolicy>(
      29,
      new DurabilityPolicy().withTransientLocal()));

    guid = new GUID_t(
      participant.getGuid().getGuidPrefix(),
      706);

    Duration nackResponseDelay = participant.configuration.SEDP_WRITERS_NACKRESPONSEDELAY.value;
    Duration nackSuppressionDuration = participant.configuration.SEDP_WRITERS_NACKSUPPRESSIONDURATION.value;
    Duration heartbeatPeriod = participant.configuration.SEDP_WRITERS_HEARTBEATPERIOD.value;

    // The writer keeps a keyed history and its thread is started before assignment. Its QoS holds
    // transient-local durability, so readers that join later can still receive topics announced
    // earlier.
    this.discoveryWriter = new ReliableWriter(
      guid, nackResponseDelay, heartbeatPeriod,
      writer_qos, participant, new KeyedWriterHistoryCache(), null
    ).startThread();
  }

  /**
   * Terminate the TopicsManager. The heartbeat period of the discovery writer
   * is set to zero and threads waiting on the discovery reader's cache are woken.
   */
  @Override
  public final void terminate() {
    // A zero heartbeat period is set first. Then every thread waiting on the reader's cache
    // monitor is woken so none stays blocked after termination. notifyAll must be called while
    // holding that monitor.
    this.discoveryWriter.setHeartbeatPeriod(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
    synchronized (this.discoveryReader.historyCache) {
      this.discoveryReader.historyCache.notifyAll();
    }
  }

  /**
   * Handles a topic announcement received by the discovery reader. It stores the topic if its name
   * is not yet known, or matches it against the stored one. Conflicts raised while matching are
   * dropped here, so a conflicting announcement changes nothing.
   */
  @Override
  public final synchronized void add_change(com.quavivex.cafe.ddsi.CacheChange change) {
    // change is a new topic discovered
    DiscoveredTopic topic = new DiscoveredTopic();

    // Parse data - first payload then inline QOS
    if (change.getData_value().getSerializedPayload() != null)
      change.getData_value().getSerializedPayload().readerIndex(0);
    // Both buffers are rewound to the start so parsing works even if they were read before. The
    // data value is always cast to InlineQosData.
    if (((InlineQosData) change.getData_value()).getSerializedInlineQoS() != null)
      ((InlineQosData) change.getData_value()).getSerializedInlineQoS().readerIndex(0);
    topic.readPayLoad(change.getData_value().getSerializedPayload());
    topic.readInlineQoS(((InlineQosData) change.getData_value()).getSerializedInlineQoS());

    // An announcement without a topic name is parsed but never stored.
    if (topic.getTopicName() != null) {
      // check to see if the topic has already been discovered
      try {
        // On success the local variable refers to the stored instance, which may be an earlier
        // topic with the same name.
        topic = getOrCreateTopicFrom(topic);
      } catch (DDSIException e1) {
      }
    }

    // the status info is read but not acted upon
    if (topic.keyHash != null) {
      int statusInfo = topic.statusInfo;
    }
  }

  @Override
  public final WriterBase getParticipant() {
    return discoveryWriter;
  }

  @Override
  public final ReaderBase getEntity() {
    return discoveryReader;
  }

  /**
   * Find a topic in the discovered topics.
   *
   * @param topicName
   *     the name of the topic to be found.
   * @return the Topic if found, null otherwise.
   */
  public final DDSITopic findTopic(String topicName) {
    DDSITopic t;
    synchronized (this) {
      // The key hash is computed from the name alone, so at most one topic per name is kept. A
      // name that is not known returns null.
      KeyHash_t key = DiscoveredTopic.calculateKeyHash(topicName);
      t = this.topics.get(key);
    }
    return t;
  }

  /**
   * Creates a locally declared topic and announces it.
   *
   * @param topicName
   *     name of the topic to create
   * @param typeName
   *     name of the data type for the topic
   * @param typeDescription
   *     description of the type
   * @param subscriptionKeys
   *     subscription keys
   * @param statusInfo
   *     status information
   * @param qoses
   *     list of QoS policies
   * @return the created or existing topic.
   * @throws DDSIException
   *     if creation fails
   */
  public final DDSITopic create_topic(String topicName, String typeName,
                                      String typeDescription,
                                      Collection<String> subscriptionKeys,
                                      int statusInfo,
                                      List<QosPolicy> qoses)
    throws DDSIException {

    // A null name or a null type name always ends in CreationException, and nothing is stored or
    // announced.
    if ((topicName != null) && (typeName != null)) {

      DiscoveredTopic discoveredTopic = new DiscoveredTopic(topicName, typeName, statusInfo, true);
      discoveredTopic.setTypeDescription(typeDescription);
      discoveredTopic.setSubscriptionKeys(subscriptionKeys);

      if (qoses != null) {
        // map policies by their parameter id
        TLongObjectMap<TypedParameter<?>> qosMap = new TLongObjectHashMap<>();
        for (QosPolicy policy : qoses) {
          QosPolicy p = policy;
          if (p != null) {
            try {
              // A policy that is not a BaseQosPolicy fails the cast and is skipped, as is any
              // policy whose id is zero or negative. For a repeated id the later policy replaces
              // the earlier one.
              int pid = ((BaseQosPolicy)p).getParameterId();
              if (pid > 0) {
                TypedParameter parameter = new TypedParameter(pid, p);
                qosMap.put(pid, parameter);
              }
            } catch (Throwable t) {
              // invalid policies are skipped
            }
          }
        }
        // When qoses is null the topic keeps the QoS it was constructed with.
        discoveredTopic.QoS = qosMap;
      }
      // A type or QoS conflict throws here, before anything is written, so a rejected topic is
      // never announced.
      DiscoveredTopic t = getOrCreateTopicFrom(discoveredTopic);

      // announce the topic
      CacheChange discovery = new CacheChange(state.configuration);
      discovery.writerGuid = discoveryWriter.guid;
      // The announcement takes the sequence number one past the writer's current maximum. For
      // example, after 4 it is 5.
      discovery.sequenceNumber = discoveryWriter.get_seq_num_max() + 1L;
      // The instance handle is the name-based key hash, so re-announcing the same topic updates
      // one instance.
      discovery.instanceHandle = t.getKeyHash();
      discovery.setData_value(t);

      discoveryWriter.push_change(discovery);

      // notify reader
      synchronized (discoveryReader.getCache()) {
        discoveryReader.getCache().notifyAll();
      }

      if (this.state.configuration.TWINOAKS_HACK.value) {
        updateAllCaches();
      }
      return t;
    }
    throw new CreationException("Topic name or type is null.");
  }

  /**
   * Retrieves a topic from all known topics for given topic name and type.
   * When the topic is not yet pre-registered a new {@link DiscoveredTopic}
   * entity is created for it.
   *
   * @param topicName
   *     the topic name.
   * @param typeName
   *     the type name.
   * @return existing, pre-registered, or new topic
   * @throws DDSIException
   *     if retrieval fails.
   */
  public final DiscoveredTopic getOrCreateTopic(String topicName,
                                                String typeName)
    throws DDSIException {
    return createOrMatchTopic(topicName, typeName, null, false, null);
  }

  /**
   * Retrieves a topic from all known topics for given topic name and type.
   * When the topic is not yet pre-registered a new {@link DiscoveredTopic}
   * entity is created for it. For a newly created entity the provided QoS
   * policies are applied.
   *
   * @param topicName
   *     the topic name.
   * @param typeName
   *     the type name.
   * @param qos
   *     the QoS policies to be applied.
   * @return existing, pre-registered, or new topic
   * @throws DDSIException
   *     if retrieval fails.
   */
  private DiscoveredTopic getOrCreateTopicWithQos(String topicName,
                                          String typeName,
                                          TLongObjectMap<TypedParameter<?>> qos)
      throws DDSIException {
    return createOrMatchTopic(topicName, typeName, qos, false, null);
  }

  private synchronized DiscoveredTopic getOrCreateTopicFrom(DiscoveredTopic topic) throws DDSIException {
    return createOrMatchTopic(topic.topic_name, topic.type_name, topic.QoS, topic.locallyDeclared, topic);
  }

  /**
   * The internal operation to create a new discovered topic or retrieve an already existing one.
   * @param topicName the topic name
   * @param typeName the type name
   * @param qos the QoS policies of the topic
   * @param locallyDeclared whether the topic is declared locally
   * @param topic the topic to store when none is known yet, or null
   * @return the created or existing topic
   * @throws DDSIException if creation or matching fails.
   */
  private synchronized DiscoveredTopic createOrMatchTopic(String topicName, String typeName, TLongObjectMap<TypedParameter<?>> qos, boolean locallyDeclared, DiscoveredTopic topic) throws DDSIException {
    // Callers reach this through synchronized methods, so the lookup and the insert happen under
    // one monitor.
    KeyHash_t key = DiscoveredTopic.calculateKeyHash(topicName);

    // read existing
    DiscoveredTopic t = this.topics.get(key);
    // An unknown name is stored either as the given topic instance or as a new one built from the
    // arguments. It is then published ALIVE to both caches, and a cache that is not set is
    // skipped.
    if (t == null) {
      // did not exist, create new
      if (topic == null) {
        t = new DiscoveredTopic(topicName, typeName, locallyDeclared);
        t.QoS = qos;
      } else {
        t = topic;
      }

      // store
      this.topics.put(key, t);
      publishTopicChange(this.builtinReaderCache, t, ChangeKind_t.ALIVE);
      publishTopicChange(this.cmReaderCache, t, ChangeKind_t.ALIVE);

    } else {

      // Check for discrepancies

      // Type conflict test

      if (t.getTypeName() != null) {
        // When the stored topic has no type name, no type check is made. Any type mismatch always
        // throws; the branches only choose the warning text.
        if (!(t.getTypeName().equals(typeName))) {
          if (t.locallyDeclared && locallyDeclared) {
            LOG.warn("Topic '{}' : type conflict! Topic created twice but with different types : {} vs {}!",
                t.topic_name, t.type_name, typeName);
          } else if (t.locallyDeclared && !locallyDeclared) {
            LOG.warn("Topic '{}' : type conflict! Discoverd topic has different type ({}) than the locally created topic ({}) (Ignore it)!",
                t.topic_name, typeName, t.type_name);

          } else if (!t.locallyDeclared && locallyDeclared) {
            LOG.warn("Topic '{}' : type conflict! Locally created topic has different type ({}) than the previously discovered topic ({}) (Overwrite it)!",
                t.topic_name, typeName, t.type_name);
            throw new DDSIException("Topic " + t.topic_name + " : type conflict!");

          } else if (!t.locallyDeclared && !locallyDeclared) {
            LOG.warn("Topic '{}' : type conflict! Discovered topic twice with different types : {} vs {}!",
                t.topic_name, t.type_name, typeName);
          }
          throw new DDSIException("Topic " + t.topic_name + " : type conflict!");
        }
      }

      // If existing topic is discovered topic and new topic is
      // locally declared then take over its key flag.
      if (!t.locallyDeclared && topic != null && topic.locallyDeclared) {
        // A local declaration over a topic known only from discovery copies the declared key flag.
        t.hasKey(topic.hasKey());
      }

      // QoS conflict test
      if (t.QoS == null && qos != null) {
        // didn't exist yet, add QoSs
        t.QoS = qos;
        publishTopicChange(this.builtinReaderCache, t, ChangeKind_t.ALIVE);
        publishTopicChange(this.cmReaderCache, t, ChangeKind_t.ALIVE);

      } else if (qos != null) {

        // check for mismatching QoS parameters
        Collection<Integer> wrongParams = t.mismatchingQoS(qos);
        // The ids are joined with ", " and no trailing separator, each description with its first
        // four characters dropped. Two mismatching ids give two names joined by one separator.
        if (!wrongParams.isEmpty()) {
          StringBuffer parameters = new StringBuffer();
          Iterator<Integer> it = wrongParams.iterator();
          while (it.hasNext()) {
            parameters.append(ParameterIds.describeId(it.next().intValue()).substring(4));
            if (it.hasNext()) {
              parameters.append(", ");
            }
          }

          if (t.locallyDeclared && locallyDeclared) {
            LOG.warn("Topic '" + t.topic_name + "' : "
                + "QoS conflict (" + parameters.toString()
                + ")! Topic created twice but with different QoS!");
            throw new DDSIException("Topic " + t.topic_name + " : QoS conflict !");

          } else if (t.locallyDeclared && !locallyDeclared) {
            LOG.warn("Topic '" + t.topic_name + "' : "
                + "QoS conflict (" + parameters.toString()
                + ")! Discoverd topic has different QoS "
                + "than the locally created topic (Ignore it)!");
            throw new DDSIException("Topic " + t.topic_name + " : QoS conflict !");

          } else if (!t.locallyDeclared && locallyDeclared) {
            LOG.warn("Topic '" + t.topic_name + "' : "
                + "QoS conflict (" + parameters.toString()
                + ")! Locally created topic has different QoS "
                + "than the previously discovered topic (Overwrite it)!");
            t.QoS = qos;
            t.locallyDeclared = true;

            publishTopicChange(this.builtinReaderCache, t, ChangeKind_t.ALIVE);
            publishTopicChange(this.cmReaderCache, t, ChangeKind_t.ALIVE);


          } else if (!t.locallyDeclared && !locallyDeclared) {
            LOG.warn("Topic '" + t.topic_name + "' : "
                + "QoS conflict (" + parameters.toString()
                + ")! Discovered topic twice with different QoS!");
            throw new DDSIException("Topic " + t.topic_name + " : QoS conflict !");
          }
        }
      }

      // Once a topic is declared locally it stays marked local, even if it was first discovered.
      if (locallyDeclared) {
        // Signal we also know this topic locally.
        t.locallyDeclared = true;
      }
    }
    return t;
  }

  private static void notImplemented() {
    throw new UnsupportedOperationException("Not implemented");
  }

  /**
   * All known topics by key hash.
   */
  private Map<KeyHash_t, DiscoveredTopic> topics;

  /**
   * Only the first non-null cache is accepted. Later calls log a warning and return until
   * clearBuiltinReaderCache resets the field. Every topic already known is then replayed, so a
   * cache attached late still sees earlier topics.
   */
  public final void setBuiltinReaderCache(DDSIReaderHistoryCache cache) {
    synchronized (this.lock) {
      if (cache == null || this.builtinReaderCache != null) {
        LOG.warn("TopicsManager: Set builtinReaderHistoryCache failed.");
        return;
      }

      this.builtinReaderCache = cache;
    }
    synchronized (this) {
      // For all existing topics
      for (DiscoveredTopic topic : this.topics.values()) {
        // publish the topic to the built-in reader cache
        publishTopicChange(this.builtinReaderCache, topic, ChangeKind_t.ALIVE);
      }
    }
  }

  /*
  * keep all topics and publish them to the CM reader cache.
   */
  public final void setCmReaderCache(DDSIReaderHistoryCache cache) {
    // Same rules as the built-in cache: only one non-null cache at a time, and known topics are
    // replayed on attach.
    synchronized (this.lock) {
      if (cache == null || this.cmReaderCache != null) {
        LOG.warn("TopicsManager: Set cmReaderCache failed.");
        return;
      }
      this.cmReaderCache = cache;
    }

    synchronized (this) {
      // For all existing topics
      for (DiscoveredTopic topic : this.topics.values()) {
        // publish the topic to the CM cache
        publishTopicChange(this.cmReaderCache, topic, ChangeKind_t.ALIVE);
      }
    }

  }

  @Override
  public final void unregister_writer(DDSIInstanceHandle instanceHandle, boolean remove) {
  }

  /**
   * Returns the internal map itself, so changes made by callers change the manager's state.
   */
  public final Map<KeyHash_t, DiscoveredTopic> getTopics() {
    return topics;
  }

  /**
   * A null cache means nothing is published. The lock is held so a cache cannot be set or cleared
   * while a change is being added to it.
   */
  private void publishTopicChange(DDSIReaderHistoryCache cache, DiscoveredTopic topic, ChangeKind_t kind) {
    synchronized (this.lock) {
      if (cache != null) {
        CacheChange change = new CacheChange(state.configuration);
        change.setKind(kind);
        change.setData_value(topic);
        cache.add_change(change);
      }
    }
  }

  private final Object lock;

  /**
   * After clearing, publishes to this cache are skipped and a new cache can be set again.
   */
  public final void clearBuiltinReaderCache() {
    synchronized (this.lock) {
      this.builtinReaderCache = null;
    }
  }

  public final void clearCmReaderCache() {
    synchronized (this.lock) {
      this.cmReaderCache = null;
    }
  }
}
