/*
 * Implements a DDS data writer on top of a DDSI writer. The constructor looks up a reflective CDR
 * serializer for the topic type and builds a key encoder. It sizes a history cache from the
 * durability and history QoS, then creates the DDSI writer with the writer and publisher QoS
 * merged. Write, register, unregister and dispose each settle on an instance handle, build a
 * CacheChange with a kind and a timestamp, and push it to the DDSI writer. The DDSI layer calls
 * back publicationMatch, publicationUnMatch and onOfferedDeadlineMissed; these update status
 * objects held by the StatusManager base and notify conditions and any listener dispatcher. A null
 * writer field means closed, and most methods throw AlreadyClosedExceptionImpl after close.
 */
package com.quavivex.cafe.pub;

import com.quavivex.cafe.core.DataWriterDispatcher;
import com.quavivex.cafe.core.StatusConditionImpl;
import com.quavivex.cafe.core.status.OfferedDeadlineMissedStatusImpl;
import com.quavivex.cafe.core.status.PublicationMatchedStatusImpl;
import com.quavivex.cafe.dcps.keys.ByteKeyHash;
import com.quavivex.cafe.dcps.keys.InstanceHandleImpl;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.dcps.keys.KeyEncoderFactory;
import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.DdsiTime;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.ddsi.utils.CdrOutputStream;
import com.quavivex.cafe.domain.CafeParticipantFactory;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.sub.StatusManager;
import com.quavivex.cafe.topic.DdsiTopicImpl;
import com.quavivex.cafe.utils.CafeLoggers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventListener;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.CORBA.portable.OutputStream;
import org.omg.dds.core.Duration;
import org.omg.dds.core.EntityQos;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.StatusCondition;
import org.omg.dds.core.Time;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.status.LivelinessLostStatus;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.core.status.OfferedIncompatibleQosStatus;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.pub.DataWriterListener;
import org.omg.dds.pub.DataWriterQos;
import org.omg.dds.pub.Publisher;
import org.omg.dds.topic.SubscriptionBuiltinTopicData;
import org.omg.dds.topic.Topic;
import org.slf4j.Logger;

/**
 * TYPE is the topic's data type. Instances arrive as Object through the raw DataWriter interface
 * and are cast to TYPE without a check before key encoding and serialization.
 */
public final class DataWriterImpl<TYPE> extends StatusManager<DataWriter<TYPE>>
        implements DDSIWriterEventsManager, DataWriter {
    /**
     * Used only for the trace message written when the topic type has no key encoder.
     */
    private final static Logger LOG = CafeLoggers.encodingLogger;
    /**
     * Status kinds watched by the default listener and by the primary status condition. The static
     * block below fills the list once, and all instances share it.
     */
    private static Collection<Class<? extends Status>> statusKinds;
    /**
     * Wrapped DDSI writer. close sets it to null, and the `writer != null` guards throughout the
     * class treat null as the closed state.
     */
    protected DDSIWriter writer;
    /**
     * Can be null: write, registerInstance, unregisterInstance and dispose check for that and fall
     * back to an empty ByteKeyHash or to the handle they were given.
     */
    protected final KeyEncoder<TYPE> keyEncoder;
    protected final PublisherImpl publisher;
    /**
     * Current QoS. applyQos replaces it policy by policy through withPolicy.
     */
    protected DataWriterQos qos;
    /**
     * Set only by enable, after the DDSI writer has started, and never cleared.
     */
    protected boolean enabled = false;
    protected final InstanceHandleImpl instanceHandle;
    protected final DdsiTopicImpl<TYPE> topic;
    /**
     * History cache whose depth the constructor picks from the durability and history QoS.
     */
    protected final WriterHistoryCache history;
    /**
     * Static write(OutputStream, TYPE) method of the type's Helper class. encodeData calls it
     * reflectively with a null receiver.
     */
    protected final Method writeMethod;
    /**
     * Running dispatcher that relays secondary status-condition events to the user listener. It is
     * null while no listener is set.
     */
    protected DataWriterDispatcher<TYPE> listenerRegistration = null;
    /**
     * Passed to the DDSI layer both at creation and on each QoS update.
     */
    private String name;

    static {
        statusKinds = new ArrayList<Class<? extends Status>>();
        statusKinds.add(PublicationMatchedStatus.class);
        statusKinds.add(OfferedDeadlineMissedStatus.class);
    }

    /**
     * The serializer lookup runs first, so a type without a usable Helper fails before any key
     * encoder, history or DDSI writer is created.
     */
    public DataWriterImpl(final PublisherImpl publisher, final DdsiTopicImpl<TYPE> topic, final DataWriterQos qos,
            final DDSIParticipant participant, final String name) {
        // Starts empty so the error message below can still be built if getName itself throws.
        String methodClassName = "";
        try {
            final String methodClassNamePrefix = topic.getTypeSupport().getType().getName();
            // For a type named com.example.Foo, the class loaded is com.example.FooHelper.
            methodClassName = methodClassNamePrefix + "Helper";
            final Class<?> holder = Class.forName(methodClassName);
            // getMethod needs a public method whose parameter types are exactly OutputStream and
            // the topic type. A missing class or method surfaces as a RuntimeException that
            // carries the cause.
            this.writeMethod = holder.getMethod("write", OutputStream.class, topic.getTypeSupport().getType());
        } catch (final Exception e) {
            throw new RuntimeException("Unable to initialize serializer " + methodClassName, e);
        }

        this.keyEncoder = KeyEncoderFactory.createEncoder(topic.getTypeSupport().getType(),
                ((DomainParticipantImpl) publisher.getParent()).superParticipant);
        this.publisher = publisher;
        this.instanceHandle = new InstanceHandleImpl(this);
        this.topic = topic;
        this.qos = qos;
        this.name = name;
        // The policy list given to the DDSI writer holds the writer's policies followed by the
        // publisher's.
        final Collection<QosPolicy> qosList = new ArrayList<QosPolicy>();
        qosList.addAll(qos.values());
        qosList.addAll(publisher.getPublisherQos().values());
        // Durability is checked first, so VOLATILE gets depth 0 even with KEEP_ALL. Otherwise
        // KEEP_ALL uses the constructor without a depth, and KEEP_LAST with depth 5 gives a cache
        // of depth 5.
        if (qos.getDurability().getKind() == Durability.Kind.VOLATILE) {
            this.history = new WriterHistoryCache(this, 0);
        } else if (qos.getHistory().getKind() == History.Kind.KEEP_ALL) {
            this.history = new WriterHistoryCache(this);
        } else {
            this.history = new WriterHistoryCache(this, qos.getHistory().getDepth());
        }
        // Statuses are put in place before the DDSI writer is created with this object as its
        // events manager. The callbacks cast whatever getStatus returns, so they rely on these
        // entries existing.
        setStatus(PublicationMatchedStatus.class, new PublicationMatchedStatusImpl());
        setStatus(OfferedDeadlineMissedStatus.class, new OfferedDeadlineMissedStatusImpl());
        this.writer = participant.create_writer(topic.getDdsiTopic(), qosList, this.history, this,
                publisher.getInstanceHandle(), name);
        // A null result from create_writer aborts construction, and the topic never sees this
        // writer.
        if (this.writer == null) {
            throw new RuntimeException("Unable to create datawriter");
        }
        // The writer joins the topic only after the DDSI writer exists.
        this.topic.addWriter(this);
    }

    /**
     * Synchronized like replaceListener, so the listener is read from a registration that is not
     * being swapped at the same moment.
     */
    private synchronized DataWriterListener<TYPE> currentListener() {
        if (this.listenerRegistration != null) {
            return this.listenerRegistration.listener;
        }
        return null;
    }

    private void setDefaultListener(final DataWriterListener<TYPE> listener) {
        replaceListener(listener, statusKinds);
    }

    /**
     * Listeners are served by a secondary status condition kept apart from the primary one that
     * getStatusCondition hands out, so changing the listener never alters the primary condition's
     * enabled statuses. Passing a null listener only removes the current one.
     */
    private synchronized void replaceListener(final DataWriterListener<TYPE> listener,
            final Collection<Class<? extends Status>> statuses) {
        // Clear the old secondary listener and its registration; the primary
        // status condition is left as is
        if (this.secondaryListener != null) {
            this.secondaryListener.clearWaitSets();
        }
        if (this.listenerRegistration != null) {
            // The old dispatcher is terminated before a new one starts, so at most one dispatcher
            // relays events to a listener.
            this.listenerRegistration.terminate();
            this.listenerRegistration = null;
        }
        if (listener != null) {
            if (this.secondaryListener == null) {
                // Created once and reused on later replacements; only its enabled statuses change
                // with each call.
                this.secondaryListener = new StatusConditionImpl<DataWriter<TYPE>>(this);
            }
            this.secondaryListener.setEnabledStatuses(statuses);
            // start() returns the registration that is kept so the next replacement or close can
            // terminate it.
            this.listenerRegistration = (new DataWriterDispatcher<TYPE>(this.secondaryListener, listener)).start();
        }
    }

    /**
     * Varargs form of replaceListener.
     */
    private void setListenerForStatuses(final DataWriterListener<TYPE> listener,
            final Class<? extends Status>... statusKinds) {
        replaceListener(listener, Arrays.asList(statusKinds));
    }

    public final DataWriterQos getWriterQos() {
        if (this.writer != null) {
            return this.qos;
        }
        throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't get QoS");
    }

    /**
     * Merges each given policy into the current QoS, then passes the given policies to the DDSI
     * writer along with the publisher handle and name.
     */
    private void applyQos(final DataWriterQos qos) {
        if (this.writer != null) {
            for (QosPolicy.ForDataWriter p : qos.values()) {
                this.qos = this.qos.withPolicy(p);
            }
            this.writer.setQoS(qos.values(), this.publisher.getInstanceHandle(), this.name);
        } else {
            throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't set QoS");
        }
    }

    @Override
    public final void setQos(final String file, final String profile) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Calling it again does nothing. The publisher must be enabled first. The flag is set only
     * after start returns, so a failing start leaves the writer marked as not enabled.
     */
    @Override
    public final void enable() {
        if (writer != null) {
            if (!this.enabled) {
                if (this.publisher.isEnabled()) {
                    this.writer.start();
                    this.enabled = true;
                } else {
                    throw new PreconditionNotMetExceptionImpl("Parent publisher not yet enabled");
                }
            }
        } else {
            throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't enable it");
        }
    }

    @Override
    public final Set<Class<? extends Status>> getStatusChanges() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final InstanceHandle getInstanceHandle() {
        if (this.writer != null) {
            return this.instanceHandle;
        } else {
            throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't get instance handle");
        }
    }

    /**
     * Does nothing when already closed, so a second call or the later finalize call has no effect.
     * The listener dispatcher is stopped before the DDSI writer is deleted. The writer is then
     * detached from the publisher, marked closed, and removed from the topic.
     */
    @Override
    public final void close() {
        if (this.writer != null) {
            setDefaultListener(null);
            final DomainParticipantImpl dpImpl = (DomainParticipantImpl) this.publisher.getParent();
            final DDSIParticipant dp = dpImpl.getDdsiParticipant();
            dp.delete_writer(this.writer);
            this.publisher.removeDataWriter(this);
            this.writer = null;
            this.topic.removeWriter(this);
        }
    }

    /**
     * Only checks that the writer is still open.
     */
    @Override
    public final void retain() {
        if (this.writer == null) {
            throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't retain");
        }
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        if (this.writer != null) {
            return CafeParticipantFactory.getServiceEnvironment();
        } else {
            throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't get Environment");
        }
    }

    @Override
    public final DataWriter cast() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final Topic<TYPE> getTopic() {
        if (this.writer != null) {
            return this.topic;
        } else {
            throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't get Topic");
        }
    }

    @Override
    public final void waitForAcknowledgments(final Duration timeout) throws TimeoutException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final void waitForAcknowledgments(final long timeout, final TimeUnit unit) throws TimeoutException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final LivelinessLostStatus getLivelinessLostStatus() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Copies the live status, then calls reset() on the original, so the caller gets the counts as
     * they stood before the reset.
     */
    @Override
    public final OfferedDeadlineMissedStatus getOfferedDeadlineMissedStatus() {
        final OfferedDeadlineMissedStatusImpl odms = (OfferedDeadlineMissedStatusImpl) getStatus(OfferedDeadlineMissedStatus.class);
        final OfferedDeadlineMissedStatus status = new OfferedDeadlineMissedStatusImpl(odms);
        odms.reset();
        return status;
    }

    @Override
    public final OfferedIncompatibleQosStatus getOfferedIncompatibleQosStatus() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Shares its lock with publicationMatch and publicationUnMatch, so no match update can land
     * between the copy and the reset.
     */
    @Override
    public final synchronized PublicationMatchedStatus getPublicationMatchedStatus() {
        final PublicationMatchedStatusImpl pms = (PublicationMatchedStatusImpl) getStatus(PublicationMatchedStatus.class);
        final PublicationMatchedStatus status = new PublicationMatchedStatusImpl(pms);
        pms.reset();
        return status;
    }

    @Override
    public final void assertLiveliness() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final Set<InstanceHandle> getMatchedSubscriptions() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final SubscriptionBuiltinTopicData getMatchedSubscriptionData(final InstanceHandle handle) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final InstanceHandle registerInstance(final Object instance) throws TimeoutException {
        return registerInstance(instance, DdsiTime.now());
    }

    /**
     * The returned handle is the key hash itself; without an encoder it is an empty ByteKeyHash.
     * The key is registered in the history cache before an ALIVE change with no payload is pushed.
     */
    @Override
    public final InstanceHandle registerInstance(final Object instance, final Time timestamp) throws TimeoutException {
        if (this.writer != null) {
            final ByteKeyHash key = (this.keyEncoder != null) ? this.keyEncoder.encode((TYPE) instance)
                    : new ByteKeyHash();
            history.registerInstance(key);
            final CacheChange ch = this.writer.createCacheChange();
            ch.setData_value(null);
            ch.setInstanceHandle(key);
            ch.setKind(ChangeKind_t.ALIVE);
            // A null timestamp falls back to the current time.
            ch.setWriterTimestamp(timestamp != null ? timestamp : DdsiTime.now());
            // The reliability max blocking time is handed to push_change, which can raise the
            // TimeoutException declared here.
            this.writer.push_change(ch, this.getWriterQos().getReliability().getMaxBlockingTime());
            return key;
        } else {
            throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't register an instance");
        }
    }

    /**
     * The timeout and unit become the change's timestamp through Time.newTime.
     */
    @Override
    public final InstanceHandle registerInstance(final Object instance, final long timeout, final TimeUnit unit)
            throws TimeoutException {
        return registerInstance(instance,
                Time.newTime(timeout, unit, CafeParticipantFactory.getServiceEnvironment()));
    }

    /**
     * A null instance makes encodeData return null, so the change carries no payload.
     */
    @Override
    public final void unregisterInstance(final InstanceHandle handle) throws TimeoutException {
        unregisterInstance(handle, null);
    }

    @Override
    public final void unregisterInstance(final InstanceHandle inHandle, final Object instance) throws TimeoutException {
        unregisterInstance(inHandle, instance, DdsiTime.now());
    }

    /**
     * Only DDSIInstanceHandle values are accepted. A nil handle is replaced by the key computed
     * from the instance when an encoder exists. Unlike registerInstance, the history cache is not
     * touched here.
     */
    @Override
    public final void unregisterInstance(InstanceHandle inHandle, final Object instance, final Time timestamp)
            throws TimeoutException {
        if (this.writer != null) {
            if ((inHandle instanceof DDSIInstanceHandle)) {
                if (inHandle.isNil() && (this.keyEncoder != null)) {
                    inHandle = this.keyEncoder.encode((TYPE) instance);
                }
                final CacheChange ch = this.writer.createCacheChange();
                ch.setData_value(encodeData((TYPE) instance));
                ch.setInstanceHandle((DDSIInstanceHandle) inHandle);
                try {
                    // With autodispose on, the change is sent as disposed and unregistered. If
                    // reading the lifecycle policy throws, the catch below falls back to a plain
                    // unregister.
                    if (this.getWriterQos().getWriterDataLifecycle().isAutDisposeUnregisteredInstances()) {
                        ch.setKind(ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
                    } else {
                        ch.setKind(ChangeKind_t.NOT_ALIVE_UNREGISTERED);
                    }
                } catch (final Exception e) {
                    ch.setKind(ChangeKind_t.NOT_ALIVE_UNREGISTERED);
                }
                ch.setWriterTimestamp(timestamp != null ? timestamp : DdsiTime.now());
                this.writer.push_change(ch, this.getWriterQos().getReliability().getMaxBlockingTime());
            } else {
                throw new RuntimeException("BAD_PARAMETER: Invalid instance Handle");
            }
        } else {
            throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't unregister an instance");
        }
    }

    @Override
    public final void unregisterInstance(final InstanceHandle handle, final Object instance, final long timeout,
            final TimeUnit unit) throws TimeoutException {
        unregisterInstance(handle, instance,
                Time.newTime(timeout, unit, CafeParticipantFactory.getServiceEnvironment()));
    }

    @Override
    public final void write(final Object instance) throws TimeoutException {
        write(instance, DdsiTime.now());
    }

    /**
     * With no key encoder, every sample shares the empty ByteKeyHash. The handle-taking overload
     * then builds the change.
     */
    @Override
    public final void write(final Object instance, final Time timestamp) throws TimeoutException {
        if (this.writer != null) {
            ByteKeyHash key;
            if (keyEncoder != null) {
                key = keyEncoder.encode((TYPE) instance);
            } else {
                LOG.trace("No keyHashEncoder available for type {}, will use null key", topic.getTypeSupport().getType());
                key = new ByteKeyHash();
            }
            write(instance, key, timestamp);
        } else {
            throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't write");
        }
    }

    @Override
    public final void write(final Object instance, final long timeout, final TimeUnit unit) throws TimeoutException {
        write(instance, Time.newTime(timeout, unit, CafeParticipantFactory.getServiceEnvironment()));
    }

    @Override
    public final void write(final Object instance, final InstanceHandle handle) throws TimeoutException {
        write(instance, handle, DdsiTime.now());
    }

    /**
     * A nil handle is replaced by the key computed from the instance, the same way unregister and
     * dispose do it. Any handle that is not a DDSIInstanceHandle is rejected as BAD_PARAMETER.
     */
    @Override
    public final void write(final Object instance, final InstanceHandle inHandle, final Time timestamp)
            throws TimeoutException {
        if (this.writer != null) {
            InstanceHandle handle = inHandle;
            if ((handle instanceof DDSIInstanceHandle)) {
                if (handle.isNil() && (this.keyEncoder != null)) {
                    handle = this.keyEncoder.encode((TYPE) instance);
                }
                final CacheChange ch = this.writer.createCacheChange();
                ch.setData_value(encodeData((TYPE) instance));
                ch.setInstanceHandle((DDSIInstanceHandle) handle);
                ch.setKind(ChangeKind_t.ALIVE);
                ch.setWriterTimestamp(timestamp != null ? timestamp : DdsiTime.now());
                this.writer.push_change(ch, this.getWriterQos().getReliability().getMaxBlockingTime());
            } else {
                throw new RuntimeException("BAD_PARAMETER: Invalid instance Handle");
            }
        } else {
            throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't write");
        }
    }

    @Override
    public final void write(final Object instance, final InstanceHandle handle, final long timeout, final TimeUnit unit)
            throws TimeoutException {
        write(instance, handle, Time.newTime(timeout, unit, CafeParticipantFactory.getServiceEnvironment()));
    }

    /**
     * A null instance yields null Data, which unregister and dispose rely on when called without
     * an instance. Otherwise the Helper writes the instance into a fresh CdrOutputStream.
     */
    private Data encodeData(final TYPE instance) {
        if (this.writer != null) {
            if (instance != null) {
                final CdrOutputStream out = new CdrOutputStream();
                try {
                    this.writeMethod.invoke(null, out, instance);
                } catch (final Exception e) {
                    // The original exception is printed here; the RuntimeException thrown next
                    // does not carry it as its cause.
                    e.printStackTrace();
                    throw new RuntimeException("Unable to encode data");
                } finally {
                    try {
                        // The stream is closed in finally, whether encoding worked or failed.
                        out.close();
                    } catch (final IOException e) {
                        throw new RuntimeException("Encoding data : problem closing stream");
                    }
                }
                // The bytes are read after close and wrapped as the change's payload.
                return new Data(out.toByteArray());
            }
            return null;
        } else {
            throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't encode data");
        }
    }

    @Override
    public final void dispose(final InstanceHandle handle) throws TimeoutException {
        dispose(handle, null);
    }

    @Override
    public final void dispose(final InstanceHandle inHandle, final Object instance) throws TimeoutException {
        dispose(inHandle, instance, DdsiTime.now());
    }

    /**
     * Builds the change the same way as write, but with the kind NOT_ALIVE_DISPOSED. The instance
     * is serialized as the payload if one is given.
     */
    @Override
    public final void dispose(final InstanceHandle inHandle, final Object instance, final Time timestamp)
            throws TimeoutException {
        if (this.writer != null) {
            InstanceHandle handle = inHandle;
            if ((handle instanceof DDSIInstanceHandle)) {
                if (handle.isNil() && (this.keyEncoder != null)) {
                    handle = this.keyEncoder.encode((TYPE) instance);
                }
                final CacheChange ch = this.writer.createCacheChange();
                ch.setData_value(encodeData((TYPE) instance));
                ch.setInstanceHandle((DDSIInstanceHandle) handle);
                ch.setKind(ChangeKind_t.NOT_ALIVE_DISPOSED);
                ch.setWriterTimestamp(timestamp != null ? timestamp : DdsiTime.now());
                this.writer.push_change(ch, this.getWriterQos().getReliability().getMaxBlockingTime());
            } else {
                throw new RuntimeException("BAD_PARAMETER: Invalid instance Handle");
            }
        } else {
            throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't dispose an instance");
        }
    }

    @Override
    public final void dispose(final InstanceHandle handle, final Object instance, final long timeout, final TimeUnit unit)
            throws TimeoutException {
        dispose(handle, instance,
                Time.newTime(timeout, unit, CafeParticipantFactory.getServiceEnvironment()));
    }

    @Override
    public final Object getKeyValue(final Object key, final InstanceHandle handle) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final TYPE getKeyValue(final InstanceHandle handle) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Computes the key hash from the instance. No history or registration is consulted.
     */
    @Override
    public final InstanceHandle lookupInstance(final Object instance) {
        if (this.writer != null) {
            return this.keyEncoder.encode((TYPE) instance);
        } else {
            throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't lookup an instance");
        }
    }

    /**
     * Created lazily with the default status kinds and then reused. Unlike most getters, it does
     * not check whether the writer is closed.
     */
    @Override
    public final StatusCondition<DataWriter<TYPE>> getStatusCondition() {
        if (this.primaryListener == null) {
            this.primaryListener = new StatusConditionImpl<DataWriter<TYPE>>(this);
            this.primaryListener.setEnabledStatuses(statusKinds);
        }
        return this.primaryListener;
    }

    @Override
    public final Publisher getParent() {
        if (this.writer != null) {
            return this.publisher;
        } else {
            throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't get parent");
        }
    }

    /**
     * Lets garbage collection release the DDSI writer when close was never called; after an
     * explicit close it does nothing.
     */
    @Override
    protected final void finalize() {
        close();
    }

    /**
     * DDSI callback for a newly matched subscription. It adds one to the total and current counts
     * and to their change counters, records the subscription handle, flags the status and
     * notifies.
     */
    @Override
    public final synchronized void publicationMatch(final DDSIInstanceHandle lastSubscriptionHandle) {
        final PublicationMatchedStatusImpl pms = (PublicationMatchedStatusImpl) getStatus(PublicationMatchedStatus.class);
        pms.totalCount++;
        pms.totalCountChange++;
        pms.currentCount++;
        pms.currentCountChange++;
        pms.lastSubscriptionHandle = lastSubscriptionHandle;
        pms.setFlag(true);
        notifyStatus(pms);
    }

    /**
     * Lowers the current count and its change counter by one, but leaves the total count and the
     * last subscription handle as they were. For example, two matches followed by one unmatch
     * raise the total count by 2 and the current count by 1.
     */
    @Override
    public final synchronized void publicationUnMatch(final DDSIInstanceHandle subscriptionHandle) {
        final PublicationMatchedStatusImpl pms = (PublicationMatchedStatusImpl) getStatus(PublicationMatchedStatus.class);
        pms.currentCount--;
        pms.currentCountChange--;
        pms.setFlag(true);
        notifyStatus(pms);
    }

    /**
     * DDSI callback for a missed deadline. It adds one to the total count and its change counter,
     * records the instance, flags the status and notifies.
     */
    public final synchronized void onOfferedDeadlineMissed(final DDSIInstanceHandle handle) {
        final OfferedDeadlineMissedStatusImpl odms = (OfferedDeadlineMissedStatusImpl) getStatus(OfferedDeadlineMissedStatus.class);
        odms.totalCount++;
        odms.totalCountChange++;
        odms.lastInstanceHandle = handle;
        odms.setFlag(true);
        notifyStatus(odms);
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Any QoS that is not a DataWriterQos fails with a ClassCastException.
     */
    @Override
    public final void setQos(final EntityQos qos) {
        applyQos((DataWriterQos) qos);
    }

    @Override
    public final EntityQos getQos() {
        return getWriterQos();
    }

    /**
     * The listener is cast without a check. A null listener removes the current one.
     */
    @Override
    public final void setListener(final EventListener l, final Class[] status_kind_array) {
        replaceListener((DataWriterListener<TYPE>) l, Arrays.asList(status_kind_array));
    }

    @Override
    public final void setListener(final EventListener l, final Collection statusMask) {
        replaceListener((DataWriterListener<TYPE>) l, statusMask);
    }

    /**
     * Registers the listener for the default status kinds held in statusKinds.
     */
    @Override
    public final void setListener(final EventListener l) {
        setDefaultListener((DataWriterListener<TYPE>) l);
    }

    /**
     * Returns null when no listener is registered.
     */
    @Override
    public final EventListener getListener() {
        return currentListener();
    }
}
