/*
 * A domain participant that owns the publishers, subscribers and topics created through it, and
 * forwards their creation and deletion to a DDSI participant supplied at construction. A non-null
 * participant field marks the participant as open. Most operations check it and throw
 * AlreadyClosedExceptionImpl once close() has cleared it. Created entities are recorded in this
 * object's collections, and closeContainedEntities() drains those collections before close()
 * deletes the DDSI participant. Builtin readers share three lazily created key caches, one each
 * for topic, subscription and publication data. Each cache is reference-flagged per reader kind
 * and dropped once neither kind holds it.
 */
package com.quavivex.cafe.domain;

import com.quavivex.cafe.dcps.keys.EntityInstanceHandle;
import com.quavivex.cafe.dcps.keys.KeyList;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.ClockImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.ddsi.core.TimeImpl;
import com.quavivex.cafe.ddsi.utils.NamedThreadFactory;
import com.quavivex.cafe.ddsi.utils.TraceCategory;
import com.quavivex.cafe.pub.PublisherImpl;
import com.quavivex.cafe.pub.PublisherQosImpl;
import com.quavivex.cafe.sub.SubscriberImpl;
import com.quavivex.cafe.sub.SubscriberPolicies;
import com.quavivex.cafe.sub.builtin.BuiltinSubscriber;
import com.quavivex.cafe.topic.AbstractTopic;
import com.quavivex.cafe.topic.DdsiTopicImpl;
import com.quavivex.cafe.topic.TopicQosImpl;
import com.quavivex.cafe.type.AbstractTypeSupport;
import com.quavivex.cafe.utils.CafeConfiguration;
import com.quavivex.cafe.utils.CafeLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.DDSException;
import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ModifiableTime;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.StatusCondition;
import org.omg.dds.core.Time;
import org.omg.dds.core.status.Status;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.domain.DomainParticipantListener;
import org.omg.dds.domain.DomainParticipantQos;
import org.omg.dds.pub.Publisher;
import org.omg.dds.pub.PublisherListener;
import org.omg.dds.pub.PublisherQos;
import org.omg.dds.sub.Subscriber;
import org.omg.dds.sub.SubscriberListener;
import org.omg.dds.sub.SubscriberQos;
import org.omg.dds.topic.BuiltinTopicKey;
import org.omg.dds.topic.ContentFilteredTopic;
import org.omg.dds.topic.MultiTopic;
import org.omg.dds.topic.ParticipantBuiltinTopicData;
import org.omg.dds.topic.Topic;
import org.omg.dds.topic.TopicBuiltinTopicData;
import org.omg.dds.topic.TopicDescription;
import org.omg.dds.topic.TopicListener;
import org.omg.dds.topic.TopicQos;
import org.omg.dds.type.TypeSupport;
import org.omg.dds.type.dynamic.DynamicType;
import org.slf4j.Logger;

/**
 * Many overloads delegate to a single Collection-based variant, so any change in behaviour belongs
 * in that variant.
 */
public class DomainParticipantImpl implements DomainParticipant {
    protected int domainId;
    /**
     * Set only by enable(); createPublisher, createSubscriber and getBuiltinSubscriber auto-enable
     * new entities only while this is true.
     */
    protected boolean enabled = false;
    protected DomainParticipantQos qos;

    /**
     * Non-null from construction until close(); this is the open/closed state that nearly every
     * public method tests.
     */
    protected DDSIParticipant participant;
    protected EntityInstanceHandle instanceHandle;
    protected Collection<PublisherImpl> publishers;
    protected Collection<SubscriberImpl> subscribers;
    /**
     * Topics are appended by createTopic, searched by name in lookupTopicDescription and by handle
     * in containsEntity, and removed by removeTopic.
     */
    protected Collection<Topic<?>> topics;
    protected PublisherQos defaultPublisherQos;
    protected SubscriberQos defaultSubscriberQos;
    protected TopicQos defaultTopicQos;
    protected TraceCategory serviceType = TraceCategory.NONE;
    private static Logger LOG = CafeLoggers.DDS;
    private static final Logger logger = CafeLoggers.MONITOR;
    /**
     * Held as a plain Object and driven through reflection, so this class needs no compile-time
     * dependency on the monitor; null means the class was not loadable.
     */
    private static Object monitor = null;
    /**
     * Each of the three caches stays null until first acquired and goes back to null when both of
     * its flags are cleared.
     */
    private BuiltinCache topicCache;
    private BuiltinCache subscriptionCache;
    private BuiltinCache publicationCache;

    public ScheduledThreadPoolExecutor timer;
    public CafeConfiguration configuration;

    static {
        // Loaded once per class load; a missing class is the expected case and is only logged at
        // debug level, while any other failure is logged as a warning and leaves monitor null.
        try {
            monitor = DomainParticipantImpl.class.getClassLoader().loadClass("com.quavivex.cafe.monitor.Monitor").newInstance();
            logger.info("Monitor is running");
        } catch (ClassNotFoundException e) {
            //not installed
            logger.debug("Monitor not found");
        } catch (Throwable t) {
            logger.warn("Internal Error: unable to find Monitor", t);
        }
    }

    /**
     * Uses a configuration built from null for callers that have none of their own.
     */
    private DomainParticipantImpl(int domainId, DomainParticipantQos qos, DDSIParticipant ddsiParticipant) {
        this(domainId, qos, new CafeConfiguration(null), ddsiParticipant);
    }

    public DomainParticipantImpl(int domainId, DomainParticipantQos qos, CafeConfiguration config, DDSIParticipant ddsiParticipant) {
        // Rejected before any field is set or the executor is started, so a failed construction
        // leaves no threads behind.
        if (ddsiParticipant == null) {
            throw new RuntimeException("Unable to create participant on domain " + domainId);
        }
        LicenseChecker.logUnlimitedLicense();
        this.configuration = config;
        this.domainId = domainId;
        this.qos = qos;
        this.instanceHandle = new EntityInstanceHandle(this);
        this.defaultPublisherQos = new PublisherQosImpl();
        this.defaultSubscriberQos = new SubscriberPolicies();
        this.defaultTopicQos = new TopicQosImpl();
        this.topics = new ArrayList<Topic<?>>();
        this.publishers = new ArrayList<PublisherImpl>();
        this.subscribers = new ArrayList<SubscriberImpl>();
        this.serviceType = TraceCategory.fromAlias(config.SERVICE_TYPE.value);
        // The core pool size comes from configuration; toString() is evaluated here to label the
        // executor's threads.
        timer =
                new ScheduledThreadPoolExecutor(this.configuration.threadPoolCorePoolSize.value.intValue(),
                    new NamedThreadFactory(toString() + " DomainTimer"));
        participant = ddsiParticipant;

        // The object is registered by reflection with whatever monitor was loaded; any failure is
        // logged and construction still succeeds.
        if (monitor != null) {
            try {
                monitor.getClass().getMethod("addParticipant", DomainParticipantImpl.class).invoke(monitor, this);
            } catch (Throwable e) {
                logger.warn("Internal Error: Failed to add Participant to Monitor {}", e);
            }
        }
    }

    public final DDSIParticipant getParticipant() {
        return participant;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public void close() {
        // A second call finds participant null and does nothing, so close() is idempotent.
        if (participant != null) {
            // This must run first, because closeContainedEntities() throws once participant is
            // null, and the entity removal methods call into participant.
            closeContainedEntities();
            DDSIParticipantFactory.delete_participant(participant);
            participant = null;
            // shutdown() stops the executor from accepting new tasks but does not interrupt tasks
            // that are already running.
            timer.shutdown();

            if (monitor != null) {
                try {
                    monitor.getClass().getMethod("deleteParticipant", DomainParticipantImpl.class).invoke(monitor, this);
                } catch (Throwable e) {
                    logger.warn("Internal Error: Failed to delete Participant from Monitor", e);
                }
            }
        }
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        if (participant != null) {
            return DomainParticipantFactoryImpl.getServiceEnvironment();
        }
        throw new AlreadyClosedExceptionImpl("Participant is closed; can't get Environment");
    }

    @Override
    public Publisher createPublisher() {
        return createPublisher(getDefaultPublisherQos());
    }

    @Override
    public Publisher createPublisher(PublisherQos qos) {
        // The publisher is recorded before it is enabled. It is auto-enabled only when the QoS
        // entity-factory policy allows it and enable() has already been called; otherwise the
        // caller must enable it.
        if (participant != null) {
            PublisherImpl pub = new PublisherImpl(this, qos);
            publishers.add(pub);
            if (this.qos.getEntityFactory().isAutoEnableCreatedEntities() && enabled) {
                pub.enable();
            }
            return pub;
        }
        throw new AlreadyClosedExceptionImpl("Participant is closed; can't create Publisher");
    }

    @Override
    public Publisher createPublisher(PublisherQos qos, PublisherListener listener, Collection<Class<? extends Status>> mask) {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Publisher createPublisher(PublisherQos qos, PublisherListener listener, Class<? extends Status>... mask) {

        return createPublisher(qos, listener, Arrays.asList(mask));
    }

    @Override
    public Subscriber createSubscriber() {
        return createSubscriber(getDefaultSubscriberQos());
    }

    @Override
    public Subscriber createSubscriber(SubscriberQos qos) {
        if (participant != null) {
            SubscriberImpl sub = new SubscriberImpl(this, qos);
            subscribers.add(sub);
            if (this.qos.getEntityFactory().isAutoEnableCreatedEntities() && enabled) {
                sub.enable();
            }
            return sub;
        }
        throw new AlreadyClosedExceptionImpl("Participant is closed; can't create Subscriber");
    }

    @Override
    public Subscriber createSubscriber(SubscriberQos qos, SubscriberListener listener, Collection<Class<? extends Status>> mask) {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Subscriber createSubscriber(SubscriberQos qos, SubscriberListener listener, Class<? extends Status>... mask) {

        return createSubscriber(qos, listener, Arrays.asList(mask));
    }

    @Override
    public Subscriber getBuiltinSubscriber() {
        // Returns the first BuiltinSubscriber already recorded, so repeated calls share one
        // instance; only the first call creates it.
        for (Subscriber s : subscribers) {
            if (s instanceof BuiltinSubscriber) {
                return s;
            }
        }
        // The new builtin subscriber joins the ordinary subscriber list, so
        // closeContainedEntities() and containsEntity() handle it like any other subscriber.
        BuiltinSubscriber builtin = new BuiltinSubscriber(this);
        subscribers.add(builtin);
        if (this.qos.getEntityFactory().isAutoEnableCreatedEntities() && enabled) {
            builtin.enable();
        }
        return builtin;
    }

    @Override
    public <TYPE> Topic<TYPE> createTopic(String topicName, Class<TYPE> topicType) {

        return createTopic(topicName, topicType, defaultTopicQos, null, (Collection<Class<? extends Status>>) null);
    }

    @Override
    public <TYPE> Topic<TYPE> createTopic(String topicName, Class<TYPE> topicType, TopicQos qos, TopicListener<TYPE> listener,
            Class<? extends Status>... mask) {

        return createTopic(topicName, topicType, qos, listener, Arrays.asList(mask));
    }

    @Override
    public <TYPE> Topic<TYPE> createTopic(String topicName, Class<TYPE> topicType, TopicQos qos, TopicListener<TYPE> listener,
            Collection<Class<? extends Status>> mask) {

        // Derives a TypeSupport from the Java class through the factory's service environment,
        // then follows the TypeSupport path.
        TypeSupport<TYPE> typeSupport = TypeSupport.newTypeSupport(topicType, DomainParticipantFactoryImpl.getServiceEnvironment());
        return createTopic(topicName, typeSupport, qos, listener, mask);
    }

    @Override
    public <TYPE> Topic<TYPE> createTopic(String topicName, TypeSupport<TYPE> typeSupport) throws DDSException {

        return createTopic(topicName, typeSupport, defaultTopicQos, null, (Collection<Class<? extends Status>>) null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <TYPE> Topic<TYPE> createTopic(String topicName, TypeSupport<TYPE> typeSupport, TopicQos qos, TopicListener<TYPE> listener,
            Collection<Class<? extends Status>> mask) {

        // Checked before the closed check, so a listener is rejected even on a closed participant.
        if (listener != null) {
            throw new UnsupportedOperationException("TopicListeners are not supported yet!");
        }
        if (participant != null) {
            if (typeSupport instanceof AbstractTypeSupport<?>) {
                AbstractTypeSupport<TYPE> abstractTypeSupport = (AbstractTypeSupport<TYPE>) typeSupport;
                KeyList keyListAnnotation = typeSupport.getType().getAnnotation(KeyList.class);
                // kind is 2 when the type carries a KeyList annotation with at least one key, and
                // 1 otherwise. For example, @KeyList with keys {"id"} gives 2, while no annotation
                // or an empty key list gives 1.
                int kind = (keyListAnnotation != null && keyListAnnotation.keys().length > 0) ? 2 : 1;
                // Topic construction is delegated to the type support, which receives the DDSI
                // participant directly.
                AbstractTopic<TYPE> topic = abstractTypeSupport.createTopic(this, topicName, kind, qos, listener, mask, participant);
                topics.add(topic);
                return topic;
            }
            // Only AbstractTypeSupport instances can build topics here; any other TypeSupport
            // implementation fails with a precondition error.
            throw new PreconditionNotMetExceptionImpl("Cannot create a Caf\u00e9 Topic with a non-Caf\u00e9 TypeSupport");
        } else {
            throw new AlreadyClosedExceptionImpl("Participant is closed; can't create Topic");
        }
    }

    @Override
    public <TYPE> Topic<TYPE> createTopic(String topicName, TypeSupport<TYPE> typeSupport, TopicQos qos, TopicListener<TYPE> listener,
            Class<? extends Status>... mask) {

        return createTopic(topicName, typeSupport, qos, listener, Arrays.asList(mask));
    }

    @Override
    public Topic<DynamicType> createTopic(String topicName, DynamicType dynamicType) {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Topic<DynamicType> createTopic(String topicName, DynamicType dynamicType, TopicQos qos, TopicListener<DynamicType> listener,
            Collection<Class<? extends Status>> mask) {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Topic<DynamicType> createTopic(String topicName, DynamicType dynamicType, TopicQos qos, TopicListener<DynamicType> listener,
            Class<? extends Status>... mask) {

        return createTopic(topicName, dynamicType, qos, listener, Arrays.asList(mask));
    }

    @Override
    public Topic<DynamicType> createTopic(String topicName, DynamicType dynamicType, TypeSupport<DynamicType> typeSupport) {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Topic<DynamicType> createTopic(String topicName, DynamicType dynamicType, TypeSupport<DynamicType> typeSupport,
            TopicQos qos, TopicListener<DynamicType> listener, Collection<Class<? extends Status>> mask) {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Topic<DynamicType> createTopic(String topicName, DynamicType dynamicType, TypeSupport<DynamicType> typeSupport,
            TopicQos qos, TopicListener<DynamicType> listener, Class<? extends Status>... mask) {

        return createTopic(topicName, dynamicType, typeSupport, qos, listener, Arrays.asList(mask));
    }

    @Override
    public <TYPE> Topic<TYPE> findTopic(String topicName, Duration timeout) throws TimeoutException {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public <TYPE> Topic<TYPE> findTopic(String topicName, long timeout, TimeUnit unit) throws TimeoutException {

        throw new UnsupportedOperationException("Not implemented");
    }

    @SuppressWarnings("unchecked")
    @Override
    public <TYPE> TopicDescription<TYPE> lookupTopicDescription(String name) {
        // The loop does not stop at a match, so when two topics share a name the later one in the
        // list wins. For example, with topics A1 and A2 both named "A", A2 is returned. With no
        // match the result is null.
        Topic<?> result = null;
        for (Topic<?> topic : topics) {
            if (topic.getName().equals(name)) {
                result = topic;
            }
        }

        // The cast is unchecked; TYPE is whatever the caller asks for and is not compared with the
        // topic's actual type.
        return ((TopicDescription<TYPE>) result);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <TYPE> ContentFilteredTopic<TYPE> createContentFilteredTopic(String name, Topic<? extends TYPE> relatedTopic,
            String expression, List<String> expressionParameters) {

        throw new UnsupportedOperationException("Not implemented");
    }

    @SuppressWarnings("unchecked")
    @Override
    public <TYPE> ContentFilteredTopic<TYPE> createContentFilteredTopic(String name, Topic<? extends TYPE> relatedTopic,
            String expression, String... expressionParameters) {

        return createContentFilteredTopic(name, relatedTopic, expression, Arrays.asList(expressionParameters));
    }

    @Override
    public <TYPE> MultiTopic<TYPE> createMultiTopic(String name, Class<TYPE> type, String subscriptionExpression,
            List<String> expressionParameters) {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public <TYPE> MultiTopic<TYPE> createMultiTopic(String name, Class<TYPE> type, String subscriptionExpression,
            String... expressionParameters) {

        return createMultiTopic(name, type, subscriptionExpression, Arrays.asList(expressionParameters));
    }

    @Override
    public <TYPE> MultiTopic<TYPE> createMultiTopic(String name, TypeSupport<TYPE> typeSupport, String subscriptionExpression,
            List<String> expressionParameters) {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public <TYPE> MultiTopic<TYPE> createMultiTopic(String name, TypeSupport<TYPE> typeSupport, String subscriptionExpression,
            String... expressionParameters) {

        return createMultiTopic(name, typeSupport, subscriptionExpression, Arrays.asList(expressionParameters));
    }

    @Override
    public void closeContainedEntities() {
        // Throws on a closed participant, which is why close() calls this before clearing
        // participant.
        if (participant != null) {
            // Clean up publishers
            while (!publishers.isEmpty()) {
                // Each pass takes a fresh iterator instead of using for-each, because close()
                // changes the collection. The loop ends only if each close() removes its entry,
                // for example through removePublisher.
                PublisherImpl pub = publishers.iterator().next();
                pub.close();
            }
            // Clean up subscribers
            while (!subscribers.isEmpty()) {
                SubscriberImpl sub = subscribers.iterator().next();
                sub.close();
            }
            // Clean up topics
            while (!topics.isEmpty()) {
                Topic<?> topic = topics.iterator().next();
                topic.close();
            }
        } else {
            throw new AlreadyClosedExceptionImpl("Participant is closed; can't close contained entities");
        }
    }

    @Override
    public void ignoreParticipant(InstanceHandle handle) {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void ignoreTopic(InstanceHandle handle) {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void ignorePublication(InstanceHandle handle) {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void ignoreSubscription(InstanceHandle handle) {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int getDomainId() {
        if (participant != null) {
            return domainId;
        }
        throw new AlreadyClosedExceptionImpl("Participant is closed; can't get domain ID");
    }

    @Override
    public void assertLiveliness() {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public PublisherQos getDefaultPublisherQos() {
        if (participant != null) {
            return defaultPublisherQos;
        }
        throw new AlreadyClosedExceptionImpl("Participant is closed; can't get default Publisher QoS");
    }

    @Override
    public void setDefaultPublisherQos(PublisherQos qos) {
        if (participant != null) {
            // The given reference is stored as is; createPublisher() later passes it straight to
            // new publishers.
            defaultPublisherQos = qos;
        } else {
            throw new AlreadyClosedExceptionImpl("Participant is closed; can't set default Publisher QoS");
        }
    }

    @Override
    public SubscriberQos getDefaultSubscriberQos() {
        if (participant != null) {
            return defaultSubscriberQos;
        }
        throw new AlreadyClosedExceptionImpl("Participant is closed; can't get default Subscriber QoS");
    }

    @Override
    public void setDefaultSubscriberQos(SubscriberQos qos) {
        if (participant != null) {
            defaultSubscriberQos = qos;
        } else {
            throw new AlreadyClosedExceptionImpl("Participant is closed; can't set default Subscriber QoS");
        }
    }

    @Override
    public TopicQos getDefaultTopicQos() {
        if (participant != null) {
            return defaultTopicQos;
        }
        throw new AlreadyClosedExceptionImpl("Participant is closed; can't get default Topic QoS");
    }

    @Override
    public void setDefaultTopicQos(TopicQos qos) {
        if (participant != null) {
            defaultTopicQos = qos;
        } else {
            throw new AlreadyClosedExceptionImpl("Participant is closed; can't set default Topic QoS");
        }
    }

    @Override
    public Set<InstanceHandle> getDiscoveredParticipants() {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public ParticipantBuiltinTopicData getDiscoveredParticipantData(InstanceHandle participantHandle) {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Set<InstanceHandle> getDiscoveredTopics() {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public TopicBuiltinTopicData getDiscoveredTopicData(InstanceHandle topicHandle) {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean containsEntity(InstanceHandle handle) {
        if (participant != null) {
            for (Topic<?> t : topics) {
                // Handles are compared by reference, so an equal but distinct handle object is not
                // found.
                if (t.getInstanceHandle() == handle) {
                    return true;
                }
            }
            // Each publisher is tested by its own handle first, then asked about the entities it
            // contains; subscribers are handled the same way below.
            for (PublisherImpl pub : publishers) {
                if (pub.getInstanceHandle() == handle) {
                    return true;
                }
                if (pub.containsEntity(handle)) {
                    return true;
                }
            }
            for (SubscriberImpl sub : subscribers) {
                if (sub.getInstanceHandle() == handle) {
                    return true;
                }
                if (sub.containsEntity(handle)) {
                    return true;
                }
            }
            // The participant's own handle is not included in the search, so passing it returns
            // false.
            return false;
        }
        throw new AlreadyClosedExceptionImpl("Participant is closed; can't get contained entity");
    }

    @Override
    public ModifiableTime getCurrentTime(ModifiableTime target) {
        if (participant != null) {
            // With no target a new time is returned; otherwise the target is updated in place and
            // returned.
            if (target == null) {
                return TimeImpl.now();
            }
            if (target instanceof TimeImpl) {
                ((TimeImpl) target).setToNow();
            } else {
                // Foreign ModifiableTime types get millisecond precision scaled to nanoseconds.
                // For example, 1500 ms becomes 1,500,000,000 ns.
                target.setTime(System.currentTimeMillis() * 1000000L, TimeUnit.NANOSECONDS);
            }
            return target;
        }
        throw new AlreadyClosedExceptionImpl("Participant is closed; can't get current time");
    }

    @Override
    public Time getCurrentTime() {
        if (participant != null) {
            return ClockImpl.currentTime();
        }
        throw new AlreadyClosedExceptionImpl("Participant is closed; can't get current time");
    }

    @Override
    public StatusCondition<DomainParticipant> getStatusCondition() {

        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * participant is dereferenced without a check, so this must run while the participant is still
     * open.
     */
    public final void removePublisher(PublisherImpl p) {
        publishers.remove(p);
        participant.delete_publisher(p.getInstanceHandle());
    }

    public final void removeSubscriber(SubscriberImpl s) {
        subscribers.remove(s);
        // Builtin subscribers are dropped from the list only; only non-builtin ones are deleted
        // from the DDSI participant.
        if (!s.isBuiltin()) {
            participant.delete_subscriber(s.getInstanceHandle());
        }
    }

    public final void removeTopic(Topic<?> t) {
        // After close() the DDSI deletion is skipped, but the topic is still removed from the list
        // below.
        if (participant != null) {
            // Only DdsiTopicImpl topics that have a DDSI topic attached are deleted at the DDSI
            // level.
            if (t instanceof DdsiTopicImpl) {
                DDSITopic ddsiTopic = (((DdsiTopicImpl<?>) t).getDdsiTopic());
                if (ddsiTopic != null) {
                    participant.delete_topic(ddsiTopic);
                }
            }
        }

        topics.remove(t);
    }

    public final Collection<Topic<?>> getTopics() {
        // The live collection is returned, not a copy, so callers see later additions and removals
        // and can change it themselves.
        return topics;
    }

    private boolean isNoneService() {
        return (serviceType == TraceCategory.NONE);
    }

    private boolean isDiscoveryService() {
        return (serviceType == TraceCategory.DISCOVERY);
    }

    private boolean isRoutingService() {
        return (serviceType == TraceCategory.ROUTING);
    }

    /**
     * The "DCPSTopic" and "CMTopic" readers share one map, and each sets its own flag. Any other
     * readerType still receives the map but sets no flag, so it does not keep the cache alive.
     */
    public final synchronized HashMap<Object, BuiltinTopicKey> acquireTopicCache(String readerType) {

        if (topicCache == null) {
            topicCache = new BuiltinCache();
        }
        if ("DCPSTopic".equals(readerType)) {
            topicCache.builtinFlag = true;
        } else if ("CMTopic".equals(readerType)) {
            topicCache.cmFlag = true;
        }
        return topicCache.entries;
    }

    public final synchronized HashMap<Object, BuiltinTopicKey> acquireSubscriptionCache(String readerType) {

        // Creation happens only on first demand, inside this synchronized method, so two
        // concurrent first acquirers get the same instance.
        if (subscriptionCache == null) {
            subscriptionCache = new BuiltinCache();
        }
        if ("DCPSSubscription".equals(readerType)) {
            subscriptionCache.builtinFlag = true;
        } else if ("CMDataReader".equals(readerType)) {
            subscriptionCache.cmFlag = true;
        }
        return subscriptionCache.entries;
    }

    public final synchronized HashMap<Object, BuiltinTopicKey> acquirePublicationCache(String readerType) {

        // This follows the same scheme, with "DCPSPublication" and "CMDataWriter" as the two
        // holders.
        if (publicationCache == null) {
            publicationCache = new BuiltinCache();
        }
        if ("DCPSPublication".equals(readerType)) {
            publicationCache.builtinFlag = true;
        } else if ("CMDataWriter".equals(readerType)) {
            publicationCache.cmFlag = true;
        }
        return publicationCache.entries;
    }

    /**
     * An unrecognised key releases no local cache but is still forwarded to the DDSI participant
     * below.
     */
    public final void removeBuiltinReaderCache(String hashKey) {
        // Only the cache that belongs to the given builtin reader is released
        if ("DCPSTopic".equals(hashKey) || "CMTopic".equals(hashKey)) {
            releaseTopicCache(hashKey);
        } else if ("DCPSSubscription".equals(hashKey) || "CMDataReader".equals(hashKey)) {
            releaseSubscriptionCache(hashKey);
        } else if ("DCPSPublication".equals(hashKey) || "CMDataWriter".equals(hashKey)) {
            releasePublicationCache(hashKey);
        }

        // Forwarded whatever the key; participant must still be open here.
        participant.removeBuiltinReaderCache(hashKey);
    }

    /**
     * Requires that the matching acquire call ran first, because topicCache is dereferenced
     * without a null check. For example, acquiring "DCPSTopic" and "CMTopic" and then releasing
     * "DCPSTopic" keeps the cache. Releasing "CMTopic" afterwards nulls it, and the next acquire
     * starts a new, empty map.
     */
    private void releaseTopicCache(String readerType) {
        if ("DCPSTopic".equals(readerType)) {
            topicCache.builtinFlag = false;
        } else if ("CMTopic".equals(readerType)) {
            topicCache.cmFlag = false;
        }

        if (!topicCache.builtinFlag && !topicCache.cmFlag) {
            topicCache = null;
        }
    }

    /**
     * The same rule as releaseTopicCache applies to the subscription cache: the matching acquire
     * must have run first, and the map is dropped once both flags are false.
     */
    private void releaseSubscriptionCache(String readerType) {
        if ("DCPSSubscription".equals(readerType)) {
            subscriptionCache.builtinFlag = false;
        } else if ("CMDataReader".equals(readerType)) {
            subscriptionCache.cmFlag = false;
        }

        if (!subscriptionCache.builtinFlag && !subscriptionCache.cmFlag) {
            subscriptionCache = null;
        }
    }

    /**
     * The same rule applies to the publication cache: the matching acquire must have run first,
     * and the map is dropped once both flags are false.
     */
    private void releasePublicationCache(String readerType) {
        if ("DCPSPublication".equals(readerType)) {
            publicationCache.builtinFlag = false;
        } else if ("CMDataWriter".equals(readerType)) {
            publicationCache.cmFlag = false;
        }

        if (!publicationCache.builtinFlag && !publicationCache.cmFlag) {
            publicationCache = null;
        }
    }

    @Override
    public void setQos(DomainParticipantQos qos) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void setQos(String library, String profile) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public DomainParticipantQos getQos() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void setListener(DomainParticipantListener listener, Class<? extends Status>... mask) {
        Arrays.asList(mask);
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void setListener(DomainParticipantListener listener, Collection<Class<? extends Status>> mask) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void setListener(DomainParticipantListener listener) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public DomainParticipantListener getListener() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void enable() {
        // Only sets the flag: publishers and subscribers created earlier are not enabled by this
        // call, and the flag only affects creations that come after it.
        enabled = true;
    }

    @Override
    public Set<Class<? extends Status>> getStatusChanges() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public InstanceHandle getInstanceHandle() {
        // The handle is created once in the constructor and returned unchanged until close().
        if (participant != null) {
            return instanceHandle;
        }
        throw new AlreadyClosedExceptionImpl("Participant is closed; can't get instance handle");
    }

    @Override
    public void retain() {

        throw new UnsupportedOperationException("Not implemented");
    }

}
