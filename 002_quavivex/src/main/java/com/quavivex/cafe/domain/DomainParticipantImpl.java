/*
 * Wraps a lower-level DDSI participant as a DDS domain participant: it builds publishers,
 * subscribers and topics on top of it, tracks them, and tears them down again. A null
 * ddsiParticipant field marks the participant as closed, and nearly every public operation checks
 * it first and throws AlreadyClosedExceptionImpl once it is null. Child entities are kept in three
 * lists; closing a child calls back into remove_publisher, remove_subscriber or remove_topic,
 * which drop it from its list and delete the matching DDSI object. Three lazily built key maps are
 * each shared between a DCPS builtin reader cache and a CM cache, and a map is kept only while one
 * of the two still uses it. An optional monitor class, found by reflection, is told when a
 * participant is set up and when it is closed.
 */
package com.quavivex.cafe.domain;

import com.quavivex.cafe.dcps.keys.EntityInstanceHandleImpl;
import com.quavivex.cafe.dcps.keys.KeyList;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.TopicKind_t;
import com.quavivex.cafe.ddsi.entities.LicenseMgr;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.ModifiableTimeImpl;
import com.quavivex.cafe.ddsi.core.TimeImpl;
import com.quavivex.cafe.ddsi.utils.NamedThreadFactory;
import com.quavivex.cafe.ddsi.utils.ServiceType;
import com.quavivex.cafe.ddsi.utils.TimeHelper;
import com.quavivex.cafe.pub.PublisherImpl;
import com.quavivex.cafe.pub.PublisherQoSImpl;
import com.quavivex.cafe.sub.SubscriberImpl;
import com.quavivex.cafe.sub.SubscriberQoSImpl;
import com.quavivex.cafe.sub.builtin.BuiltinSubscriberImpl;
import com.quavivex.cafe.topic.TopicImpl;
import com.quavivex.cafe.topic.TopicQoSImpl;
import com.quavivex.cafe.utils.DDSConfiguration;
import com.quavivex.cafe.utils.Loggers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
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
 * Instances are set up entirely in initParticipant, which every constructor reaches; after close()
 * most calls fail because ddsiParticipant has been set to null.
 */
public class DomainParticipantImpl implements DomainParticipant {

    private static final Logger LOG = Loggers.LOGGER_GENERAL;
    private static final Logger LOG_M = Loggers.LOGGER_MONITOR;

    protected int domainId;
    /**
     * Starts false and is only ever set to true by enable(); create methods read it to decide
     * whether a new child is enabled at once.
     */
    protected boolean enabled = false;
    protected DomainParticipantQos qos;
    /**
     * Doubles as the open/closed flag: non-null from initParticipant until close(), and the null
     * checks throughout this class rely on that.
     */
    protected DDSIParticipant ddsiParticipant;
    protected EntityInstanceHandleImpl handle;
    /**
     * Children register here on creation and leave through remove_publisher;
     * closeContainedEntities empties this list by closing its first element until none remain.
     */
    protected Collection<PublisherImpl> publishers;
    protected Collection<SubscriberImpl> subscribers;
    /**
     * Topics are added by createTopic without any check on the name, so two entries may share a
     * name.
     */
    protected Collection<Topic<?>> topics;
    protected PublisherQos defaultPublisherQoS;
    protected SubscriberQos defaultSubscriberQoS;
    protected TopicQos defaultTopicQoS;

    /**
     * Replaced in initParticipant by the value parsed from the configuration; the isNonService,
     * isDiscoveryService and isRoutingService checks compare against it.
     */
    protected ServiceType serviceType = ServiceType.NONE;

    /**
     * Stays null when the monitor class cannot be loaded or instantiated, and every monitor hook
     * in this class is skipped in that case.
     */
    private static Object monitor = null;

    /**
     * One key map that two caches of the same category read and write, with a flag per cache so
     * the map can be dropped once neither uses it.
     */
    private static class SharedKeyMap {
        /**
         * Maps some key object to a BuiltinTopicKey; the map is handed out by reference, so both
         * caches see each other's entries.
         */
        private HashMap<Object, BuiltinTopicKey> builtinKeyMappings;
        /* flags for the builtin (DCPS) and CM caches sharing this map */
        private boolean cmCacheIsSet = false;
        private boolean builtinCacheIsSet = false;

        private SharedKeyMap() {
            builtinKeyMappings = new HashMap<Object, BuiltinTopicKey>();
        }
    }

    static {
        // Runs once per class load: loads the monitor class by name through this class's loader
        // and creates it with its no-argument constructor. A missing class is logged only at debug
        // level, any other failure at warn level, and neither stops the class from loading.
        try {
            ClassLoader cl = DomainParticipantImpl.class.getClassLoader();
            Class<?> c = cl.loadClass("com.quavivex.cafe.monitor.Monitor");
            monitor = c.newInstance();
            LOG_M.info("Monitor is running");
        } catch (ClassNotFoundException e) {
            LOG_M.debug("Monitor not found");
        }catch (Throwable t) {
            LOG_M.warn("Internal Error: unable to find Monitor", t);
        }
    }

    /**
     * Passes a null Properties on to the next constructor, which wraps it in a DDSConfiguration
     * before initialisation.
     */
    public DomainParticipantImpl(int domainId, DomainParticipantQos qos, DDSIParticipant ddsiParticipant) {
        this(domainId, qos, (Properties) null, ddsiParticipant);
    }

    public DomainParticipantImpl(int domainId, DomainParticipantQos qos, Properties config, DDSIParticipant ddsiParticipant) {
    	this(domainId, qos, new DDSConfiguration(config), ddsiParticipant);
    }

    /**
     * Fails fast with a RuntimeException when no DDSI participant was supplied, before any field
     * is set. It then fills in the configuration, default QoS objects, empty child lists, the
     * service type and the timer. The DDSI participant is stored near the end, so the participant
     * counts as open only after the rest of its state exists.
     */
    public void initParticipant(int domainId, DomainParticipantQos qos, 
            DDSConfiguration config, DDSIParticipant ddsiParticipant) {

        if (ddsiParticipant == null)
            throw new RuntimeException("Unable to create participant on domain " + domainId);
        
        LicenseMgr.checkLicense();

        this.conf = config;
        this.domainId = domainId;
        this.qos = qos;
        handle = new EntityInstanceHandleImpl(this);
        defaultPublisherQoS = new PublisherQoSImpl();
        defaultSubscriberQoS = new SubscriberQoSImpl();
        defaultTopicQoS = new TopicQoSImpl();
        topics = new ArrayList<Topic<?>>();
        publishers = new ArrayList<PublisherImpl>();
        subscribers = new ArrayList<SubscriberImpl>();
        // The configured service-type string decides which of the isXxxService checks below return
        // true.
        this.serviceType =  ServiceType.fromString(config.SERVICE_TYPE.value);
        // The core pool size comes from the configuration, and thread names carry this
        // participant's toString() followed by " DomainTimer" so they can be told apart per
        // participant.
        timer = new ScheduledThreadPoolExecutor(conf.CORE_POOL_SIZE.value,
                new NamedThreadFactory(this.toString() + " DomainTimer"));
        this.ddsiParticipant = ddsiParticipant;

        // Registration goes through reflection on an addParticipant(DomainParticipantImpl) method;
        // any failure is logged and swallowed, so the participant is still created without the
        // monitor.
        if (monitor != null) {
            try {
                Method addMethod = monitor.getClass().getMethod("addParticipant", DomainParticipantImpl.class);
                addMethod.invoke(monitor, this);
            }catch (Throwable t) {
                LOG_M.warn("Internal Error: Failed to add Participant to Monitor {}", t);
            }
        }
    }

    /**
     * Every other constructor ends up here; all real setup is delegated to initParticipant.
     */
    public DomainParticipantImpl(int domainId, DomainParticipantQos qos, DDSConfiguration config,
            DDSIParticipant ddsiParticipant) {
        initParticipant(domainId, qos, config, ddsiParticipant);
    }

    public DDSIParticipant getDDSIParticipant() {
        return ddsiParticipant;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public DomainParticipantListener getListener() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void setListener(DomainParticipantListener listener) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void setListener(DomainParticipantListener listener,
            Collection<Class<? extends Status>> statuses) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void setListener(DomainParticipantListener listener,
            Class<? extends Status>... statuses) {
        setListener(listener, Arrays.asList(statuses));
    }

    @Override
    public DomainParticipantQos getQos() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void setQos(DomainParticipantQos qos) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void setQos(String qosLibraryName, String qosProfileName) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Only the flag changes: publishers and subscribers created earlier are not enabled here, and
     * only ones created afterwards can be auto-enabled.
     */
    @Override
    public void enable() {
        enabled = true;
    }

    @Override
    public Set<Class<? extends Status>> getStatusChanges() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public InstanceHandle getInstanceHandle() {
        // The handle is built in initParticipant around this participant and returned as is while
        // the participant is open.
        if (ddsiParticipant != null)
            return handle;
        throw new AlreadyClosedExceptionImpl(
                "Participant is closed; can't get instance handle");
    }

    @Override
    public void close() {
        // A second close() finds ddsiParticipant already null and does nothing, so close can be
        // called more than once.
        if (ddsiParticipant != null) {
            // Must run before the DDSI participant is deleted and the field is cleared:
            // closeContainedEntities throws once the field is null, and the remove_* callbacks use
            // the DDSI participant to delete each child.
            closeContainedEntities();
            DDSIParticipantFactory.delete_participant(ddsiParticipant);
            // shutdownNow stops the timer's threads and drops any tasks still queued, so timers
            // set by children do not outlive the participant.
            timer.shutdownNow();
            // From here on the participant counts as closed; the monitor is told afterwards
            // through a reflective deleteParticipant call whose failures are only logged.
            ddsiParticipant = null;

            if (monitor != null) {
                try {
                    Method deleteMethod = monitor.getClass().getMethod("deleteParticipant", DomainParticipantImpl.class);
                    deleteMethod.invoke(monitor, this);
                }catch (Throwable t) {
                    LOG_M.warn("Internal Error: Failed to delete Participant from Monitor", t);
                }
            }
        }
    }

    @Override
    public void retain() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        if (ddsiParticipant != null)
            return DomainParticipantFactoryImpl.getServiceEnvironment();
        throw new AlreadyClosedExceptionImpl(
                "Participant is closed; can't get Environment");
    }

    @Override
    public Publisher createPublisher() {
        // Uses the participant's current default, so a later setDefaultPublisherQos affects
        // publishers created after it but not earlier ones.
        return createPublisher(getDefaultPublisherQos());
    }

    @Override
    public Publisher createPublisher(PublisherQos qos) {
        if (ddsiParticipant != null) {
            PublisherImpl result = new PublisherImpl(this, qos);
            publishers.add(result);
            // A new publisher is enabled only when the participant's entity-factory QoS asks for
            // auto-enable and the participant itself is already enabled; otherwise it is returned
            // disabled.
            if (this.qos.getEntityFactory().isAutoEnableCreatedEntities()
                    && enabled)
                result.enable();
            return result;
        }
        throw new AlreadyClosedExceptionImpl(
                "Participant is closed; can't create Publisher");
    }

    @Override
    public Publisher createPublisher(PublisherQos qos,
            PublisherListener listener,
            Collection<Class<? extends Status>> statuses) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public Publisher createPublisher(PublisherQos qos,
            PublisherListener listener, Class<? extends Status>... statuses) {
        return createPublisher(qos, listener, Arrays.asList(statuses));
    }

    @Override
    public Subscriber createSubscriber() {
        // Goes through getDefaultSubscriberQos, so it also throws AlreadyClosedExceptionImpl once
        // the participant is closed.
        return createSubscriber(getDefaultSubscriberQos());
    }

    @Override
    public Subscriber createSubscriber(SubscriberQos qos) {
        if (ddsiParticipant != null) {
            SubscriberImpl result = new SubscriberImpl(this, qos);
            subscribers.add(result);
            // Same auto-enable rule as for publishers: both the QoS flag and this participant's
            // enabled flag must be true.
            if (this.qos.getEntityFactory().isAutoEnableCreatedEntities()
                    && enabled)
                result.enable();
            return result;
        }
        throw new AlreadyClosedExceptionImpl(
                "Participant is closed; can't create Subscriber");
    }

    @Override
    public Subscriber createSubscriber(SubscriberQos qos,
            SubscriberListener listener,
            Collection<Class<? extends Status>> statuses) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public Subscriber createSubscriber(SubscriberQos qos,
            SubscriberListener listener, Class<? extends Status>... statuses) {
        return createSubscriber(qos, listener, Arrays.asList(statuses));
    }

    @Override
    public Subscriber getBuiltinSubscriber() {
        // Reuses the first BuiltinSubscriberImpl already in the list, so repeated calls return the
        // same object instead of creating a second one.
        for(Subscriber sub : subscribers)
            if (sub instanceof BuiltinSubscriberImpl) return sub;
        // create a builtinSubscriber!
        BuiltinSubscriberImpl sub;  subscribers.add(
                sub = new BuiltinSubscriberImpl(this));

        // The newly made builtin subscriber follows the same auto-enable rule as ordinary
        // subscribers.
        if (qos.getEntityFactory().isAutoEnableCreatedEntities() && enabled){
            sub.enable();
        }
        return sub;
    }

    @Override
    public <TYPE> Topic<TYPE> createTopic(String topicName, Class<TYPE> type) {
        // Uses the participant's default topic QoS, with no listener and no status mask.
        return createTopic(topicName, type, defaultTopicQoS, null,
                (Collection) null);
    }

    @Override
    public <TYPE> Topic<TYPE> createTopic(String topicName, Class<TYPE> type,
            TopicQos qos, TopicListener<TYPE> listener,
            Collection<Class<? extends Status>> statuses) {
    	ServiceEnvironment env = DomainParticipantFactoryImpl.getServiceEnvironment();
        // Builds the type support from the service environment, using the class's fully qualified
        // name as the type name.
        TypeSupport<TYPE> typeSupport = TypeSupport.newTypeSupport(type, type.getName(), env);
        return createTopic(topicName, typeSupport, qos, listener, statuses);
    }

    public <TYPE> Topic<TYPE> createTopic(String topicName, Class<TYPE> type,
            TopicQos qos, TopicListener<TYPE> listener,
            Class<? extends Status>... statuses) {
        return createTopic(topicName, type, qos, listener, Arrays.asList(statuses));
    }

    @Override
    public <TYPE> Topic<TYPE> createTopic(String topicName,
            TypeSupport<TYPE> type) throws DDSException {
        return createTopic(topicName, type, defaultTopicQoS, null,
                (Collection) null);
    }
    
    /**
     * Set in initParticipant from the configuration passed in; the timer's pool size is read from
     * it.
     */
    public DDSConfiguration conf;

	/**
	 * Created per participant in initParticipant and shut down in close().
	 */
	public ScheduledThreadPoolExecutor timer;

    @Override
    public <TYPE> Topic<TYPE> createTopic(String topicName,
            TypeSupport<TYPE> type, TopicQos qos, TopicListener<TYPE> listener,
            Collection<Class<? extends Status>> statuses) {
        // Only listener-less topics are accepted; the statuses argument is not used on the path
        // that follows.
        if (listener != null)
            throw new UnsupportedOperationException("TopicListeners are not supported yet!");
        if (this.ddsiParticipant != null) {
            // Whether the topic is keyed is read from the KeyList annotation on the type support's
            // class.
            KeyList keylist = type.getType().getAnnotation(KeyList.class);
            // 2 for a type with keys, 1 for a keyless type
            int kind = TopicKind_t.NO_KEY;
            // The topic is keyed only when the annotation exists and lists at least one key, e.g.
            // a class annotated with two keys gets WITH_KEY, while a missing annotation or an
            // empty keys array leaves NO_KEY.
            if (keylist != null && keylist.keys().length > 0) {
                kind = TopicKind_t.WITH_KEY;
            }
            TopicImpl<TYPE> topic =  new TopicImpl<TYPE>(this, topicName, type, kind, qos, this.ddsiParticipant);
            // No lookup happens first, so creating a topic whose name is already in the list adds
            // a second entry for that name.
            topics.add(topic);
            return topic;
        }
        throw new AlreadyClosedExceptionImpl(
                "Participant is closed; can't create Topic");
    }

    public <TYPE> Topic<TYPE> createTopic(String topicName,
            TypeSupport<TYPE> type, TopicQos qos, TopicListener<TYPE> listener,
            Class<? extends Status>... statuses) {
        return createTopic(topicName, type, qos, listener, Arrays.asList(statuses));
    }

    @Override
    public Topic<DynamicType> createTopic(String topicName, DynamicType type) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Topic<DynamicType> createTopic(String topicName, DynamicType type,
            TopicQos qos, TopicListener<DynamicType> listener,
            Collection<Class<? extends Status>> statuses) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public Topic<DynamicType> createTopic(String topicName, DynamicType type,
            TopicQos qos, TopicListener<DynamicType> listener,
            Class<? extends Status>... statuses) {
        return createTopic(topicName, type, qos, listener, Arrays.asList(statuses));
    }

    @Override
    public Topic<DynamicType> createTopic(String topicName, DynamicType type,
            TypeSupport<DynamicType> typeSupport) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Topic<DynamicType> createTopic(String topicName, DynamicType type,
            TypeSupport<DynamicType> typeSupport, TopicQos qos,
            TopicListener<DynamicType> listener,
            Collection<Class<? extends Status>> statuses) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public Topic<DynamicType> createTopic(String topicName, DynamicType type,
            TypeSupport<DynamicType> typeSupport, TopicQos qos,
            TopicListener<DynamicType> listener,
            Class<? extends Status>... statuses) {
        return createTopic(topicName, type, typeSupport, qos, listener, Arrays.asList(statuses));
    }

    @Override
    public <TYPE> Topic<TYPE> findTopic(String topicName, Duration timeout)
            throws TimeoutException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public <TYPE> Topic<TYPE> findTopic(String topicName, long timeout,
            TimeUnit unit) throws TimeoutException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public <TYPE> TopicDescription<TYPE> lookupTopicDescription(String name) {
        TopicDescription<TYPE> topicDescription = null;
        // The loop does not stop at the first match, so when several topics share a name the last
        // one in creation order is returned; null means no topic of that name exists.
        for (Topic<?> topic : topics) {
            if (topic.getName().equals(name)) {
                try {
                    topicDescription = (TopicDescription<TYPE>) topic;
                } catch(ClassCastException ex) {
                    LOG.warn("Failed to cast topic {} to topicDescription", name);
                    return null;
                }
            }
        }
        return topicDescription;
    }

    @Override
    public <TYPE> ContentFilteredTopic<TYPE> createContentFilteredTopic(
            String name, Topic<? extends TYPE> relatedTopic,
            String filterExpression, List<String> expressionParameters) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public <TYPE> ContentFilteredTopic<TYPE> createContentFilteredTopic(
            String name, Topic<? extends TYPE> relatedTopic,
            String filterExpression, String... expressionParameters) {
        return createContentFilteredTopic(name, relatedTopic, filterExpression, Arrays.asList(expressionParameters));
    }

    @Override
    public <TYPE> MultiTopic<TYPE> createMultiTopic(String name,
            Class<TYPE> type, String subscriptionExpression,
            List<String> expressionParameters) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public <TYPE> MultiTopic<TYPE> createMultiTopic(String name,
            Class<TYPE> type, String subscriptionExpression,
            String... expressionParameters) {
        return createMultiTopic(name, type, subscriptionExpression, Arrays.asList(expressionParameters));
    }

    @Override
    public <TYPE> MultiTopic<TYPE> createMultiTopic(String name,
            TypeSupport<TYPE> type, String subscriptionExpression,
            List<String> expressionParameters) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public <TYPE> MultiTopic<TYPE> createMultiTopic(String name,
            TypeSupport<TYPE> type, String subscriptionExpression,
            String... expressionParameters) {
        return createMultiTopic(name, type, subscriptionExpression, Arrays.asList(expressionParameters));
    }

    @Override
    public void closeContainedEntities() {
        if (ddsiParticipant != null) {
            // Each pass closes the first remaining publisher and ends only when that close removes
            // it from the list, as remove_publisher does; iterating over the list directly would
            // fail because it changes during the loop.
            for (; !publishers.isEmpty();) {
                PublisherImpl p = publishers.iterator().next();
                p.close();
            }
            // Subscribers are closed after publishers, each again taken out of its list by its own
            // close through remove_subscriber.
            for (; !subscribers.isEmpty();) {
                SubscriberImpl s = subscribers.iterator().next();
                s.close();
            }
            // Topics are closed last, after the publishers and subscribers that may have used
            // them, and each leaves the list through remove_topic.
            for (; !topics.isEmpty();) {
                Topic<?> t = topics.iterator().next();
                t.close();
            }
        } else
            throw new AlreadyClosedExceptionImpl(
                    "Participant is closed; can't close contained entities");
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
        // Returns the domain ID stored in initParticipant while the participant is open.
        if (ddsiParticipant != null)
            return domainId;
        throw new AlreadyClosedExceptionImpl(
                "Participant is closed; can't get domain ID");
    }

    @Override
    public void assertLiveliness() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public PublisherQos getDefaultPublisherQos() {
        if (ddsiParticipant != null)
            return defaultPublisherQoS;
        throw new AlreadyClosedExceptionImpl(
                "Participant is closed; can't get default Publisher QoS");
    }

    @Override
    public void setDefaultPublisherQos(PublisherQos qos) {
        // Stored by reference only; the parameterless createPublisher will use this object from
        // now on.
        if (ddsiParticipant != null)
            defaultPublisherQoS = qos;
        else
            throw new AlreadyClosedExceptionImpl(
                    "Participant is closed; can't set default Publisher QoS");
    }

    @Override
    public SubscriberQos getDefaultSubscriberQos() {
        if (ddsiParticipant != null)
            return defaultSubscriberQoS;
        throw new AlreadyClosedExceptionImpl(
                "Participant is closed; can't get default Subscriber QoS");
    }

    @Override
    public void setDefaultSubscriberQos(SubscriberQos qos) {
        // Stored by reference only; the parameterless createSubscriber will use this object from
        // now on.
        if (ddsiParticipant != null)
            defaultSubscriberQoS = qos;
        else
            throw new AlreadyClosedExceptionImpl(
                    "Participant is closed; can't set default Subscriber QoS");
    }

    @Override
    public TopicQos getDefaultTopicQos() {
        if (ddsiParticipant != null)
            return defaultTopicQoS;
        throw new AlreadyClosedExceptionImpl(
                "Participant is closed; can't get default Topic QoS");
    }

    @Override
    public void setDefaultTopicQos(TopicQos qos) {
        // Stored by reference only; the createTopic overloads that take no QoS pass this object.
        if (ddsiParticipant != null)
            defaultTopicQoS = qos;
        else
            throw new AlreadyClosedExceptionImpl(
                    "Participant is closed; can't set default Topic QoS");
    }

    @Override
    public Set<InstanceHandle> getDiscoveredParticipants() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public ParticipantBuiltinTopicData getDiscoveredParticipantData(
            InstanceHandle participantHandle) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Set<InstanceHandle> getDiscoveredTopics() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public TopicBuiltinTopicData getDiscoveredTopicData(
            InstanceHandle topicHandle) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean containsEntity(InstanceHandle handle) {
        if (ddsiParticipant != null) {
            // Handles are compared by reference, so only the very same handle object matches, not
            // an equal one. Publishers and subscribers are also asked about the entities they
            // contain.
            for (Topic<?> topic : topics)
                if (topic.getInstanceHandle() == handle)
                    return true;
            for (PublisherImpl pub : publishers) {
                if (pub.getInstanceHandle() == handle)
                    return true;
                if (pub.containsEntity(handle))
                    return true;
            }
            for (SubscriberImpl sub : subscribers) {
                if (sub.getInstanceHandle() == handle)
                    return true;
                if (sub.containsEntity(handle))
                    return true;
            }
            return false;
        }
        throw new AlreadyClosedExceptionImpl(
                "Participant is closed; can't get contained entity");
    }

    @Override
    public ModifiableTime getCurrentTime(ModifiableTime currentTime) {
        if (ddsiParticipant != null) {
            // With no object to fill, a new ModifiableTimeImpl holding the current time is
            // returned.
            if (currentTime == null)
                return ModifiableTimeImpl.GetCurrentTime();

            // A ModifiableTimeImpl is updated in place through its own method; any other
            // implementation is set from the current time in nanoseconds. In both cases the same
            // object that was passed in is returned.
            if (currentTime instanceof ModifiableTimeImpl) {
                ModifiableTimeImpl mtime = (ModifiableTimeImpl) currentTime;
                mtime.setCurrentTime();
            } else {
                currentTime.setTime(TimeHelper.GetCurrentTimeNano(),
                        TimeUnit.NANOSECONDS);
            }
            return currentTime;
        }
        throw new AlreadyClosedExceptionImpl(
                "Participant is closed; can't get current time");
    }

    @Override
    public Time getCurrentTime() {
        // Each call returns a new snapshot of the current time rather than one shared object.
        if (ddsiParticipant != null)
            return TimeImpl.GetCurrentTime();
        throw new AlreadyClosedExceptionImpl(
                "Participant is closed; can't get current time");
    }

    @Override
    public StatusCondition<DomainParticipant> getStatusCondition() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Called back when a publisher closes; it drops the publisher from the list and then deletes
     * the matching DDSI publisher by its instance handle.
     */
    public void remove_publisher(PublisherImpl pub) {
        publishers.remove(pub);
        ddsiParticipant.delete_publisher(pub.getInstanceHandle());
    }

    public void remove_subscriber(SubscriberImpl sub) {
        subscribers.remove(sub);
        // Builtin subscribers are only taken out of the list; no DDSI subscriber is deleted for
        // them.
        if (!sub.isBuiltinSubscriber())
            ddsiParticipant.delete_subscriber(sub.getInstanceHandle());
    }

    public void remove_topic(Topic<?> topic) {
        // The DDSI topic is deleted only while the participant is open and the topic is a
        // TopicImpl that actually holds a DDSI topic.
        if (ddsiParticipant != null && topic instanceof TopicImpl) {
            DDSITopic ddsiTopic = ((TopicImpl)topic).getDDSITopic();
            if (ddsiTopic != null) {
                ddsiParticipant.delete_topic(ddsiTopic);
            }
        }
        // The topic leaves the list in every case, including when the participant is already
        // closed or the topic is not a TopicImpl.
        topics.remove(topic);
    }

    /**
     * Returns the participant's own list rather than a copy, so changes made through it change
     * what this participant tracks.
     */
    public Collection<Topic<?>> getTopics() {
        return topics;
    }

    public boolean isNonService() {
        // True unless the configuration chose a discovery or routing service type.
        return serviceType == ServiceType.NONE;
    }

    public boolean isDiscoveryService() {
        return serviceType == ServiceType.DISCOVERY;
    }

    public boolean isRoutingService() {
        return serviceType == ServiceType.ROUTING;
    }

    /**
     * One shared map per builtin category; each is null until the first cache of that category
     * asks for it and again after both of its caches have let it go.
     */
    private SharedKeyMap builtinSharedMapForTopics;
    private SharedKeyMap builtinSharedMapForReaders;
    private SharedKeyMap builtinSharedMapForWriters;

    /**
     * Synchronized so that two caches asking at once get the same map. DCPSTopic sets the builtin
     * flag and CMTopic sets the CM flag; any other name still gets the map but sets neither flag.
     */
    public synchronized HashMap<Object, BuiltinTopicKey> setSharedBuiltinKeyMapForTopics(String topicName) {
        if (builtinSharedMapForTopics == null) {
            builtinSharedMapForTopics = new SharedKeyMap();
        }
        // Example: "DCPSTopic" followed by "CMTopic" returns the same HashMap twice with both
        // flags set; removing "DCPSTopic" keeps the map, and removing "CMTopic" afterwards drops
        // it, so the next request starts with an empty map.
        if ("DCPSTopic".equals(topicName)) {
            builtinSharedMapForTopics.builtinCacheIsSet = true;
        } else if ("CMTopic".equals(topicName)) {
            builtinSharedMapForTopics.cmCacheIsSet = true;
        }
        return builtinSharedMapForTopics.builtinKeyMappings;
    }

    /**
     * Same scheme for reader caches, keyed by the DCPSSubscription and CMDataReader names.
     */
    public synchronized HashMap<Object, BuiltinTopicKey> setSharedBuiltinKeyMapForReaders(String topicName) {
        if (builtinSharedMapForReaders == null) {
            builtinSharedMapForReaders = new SharedKeyMap();
        }
        if ("DCPSSubscription".equals(topicName)) {
            builtinSharedMapForReaders.builtinCacheIsSet = true;
        } else if ("CMDataReader".equals(topicName)) {
            builtinSharedMapForReaders.cmCacheIsSet = true;
        }
        return builtinSharedMapForReaders.builtinKeyMappings;
    }

    /**
     * Same scheme for writer caches, keyed by the DCPSPublication and CMDataWriter names.
     */
    public synchronized HashMap<Object, BuiltinTopicKey> setSharedBuiltinKeyMapForWriters(String topicName) {
        if (builtinSharedMapForWriters == null) {
            builtinSharedMapForWriters = new SharedKeyMap();
        }
        if ("DCPSPublication".equals(topicName)) {
            builtinSharedMapForWriters.builtinCacheIsSet = true;
        } else if ("CMDataWriter".equals(topicName)) {
            builtinSharedMapForWriters.cmCacheIsSet = true;
        }
        return builtinSharedMapForWriters.builtinKeyMappings;
    }

    /**
     * Sends the name to the shared map of its category, and then asks the DDSI participant to
     * remove its reader cache for that name whether or not the name matched one of the six names.
     */
    public void removeBuiltinReaderCache(String topicName) {
        if ("DCPSTopic".equals(topicName) || "CMTopic".equals(topicName)) {
            unsetSharedBuiltinKeyMapForTopics(topicName);
        } else if ("DCPSSubscription".equals(topicName) || "CMDataReader".equals(topicName)) {
            unsetSharedBuiltinKeyMapForReaders(topicName);
        } else if ("DCPSPublication".equals(topicName) || "CMDataWriter".equals(topicName)) {
            unsetSharedBuiltinKeyMapForWriters(topicName);
        }
        getDDSIParticipant().removeBuiltinReaderCache(topicName);
    }

    /**
     * Clears the flag for the cache being removed; the map is released only when neither the DCPS
     * cache nor the CM cache still holds it.
     */
    private void unsetSharedBuiltinKeyMapForTopics(String topicName) {
        if ("DCPSTopic".equals(topicName)) {
            builtinSharedMapForTopics.builtinCacheIsSet = false;
        } else if ("CMTopic".equals(topicName)) {
            builtinSharedMapForTopics.cmCacheIsSet = false;
        }
        // Dropping the map only when both flags are false keeps entries alive for the cache that
        // is still in use.
        if (!builtinSharedMapForTopics.builtinCacheIsSet && !builtinSharedMapForTopics.cmCacheIsSet) {
            builtinSharedMapForTopics = null;
        }
    }

    /**
     * Reader-side counterpart: the DCPSSubscription and CMDataReader flags decide whether the
     * shared map is kept.
     */
    private void unsetSharedBuiltinKeyMapForReaders(String topicName) {
        if ("DCPSSubscription".equals(topicName)) {
            builtinSharedMapForReaders.builtinCacheIsSet = false;
        } else if ("CMDataReader".equals(topicName)) {
            builtinSharedMapForReaders.cmCacheIsSet = false;
        }
        if (!builtinSharedMapForReaders.builtinCacheIsSet && !builtinSharedMapForReaders.cmCacheIsSet) {
            builtinSharedMapForReaders = null;
        }
    }

    /**
     * Writer-side counterpart: the DCPSPublication and CMDataWriter flags decide whether the
     * shared map is kept.
     */
    private void unsetSharedBuiltinKeyMapForWriters(String topicName) {
        if ("DCPSPublication".equals(topicName)) {
            builtinSharedMapForWriters.builtinCacheIsSet = false;
        } else if ("CMDataWriter".equals(topicName)) {
            builtinSharedMapForWriters.cmCacheIsSet = false;
        }
        if (!builtinSharedMapForWriters.builtinCacheIsSet && !builtinSharedMapForWriters.cmCacheIsSet) {
            builtinSharedMapForWriters = null;
        }
    }
}
