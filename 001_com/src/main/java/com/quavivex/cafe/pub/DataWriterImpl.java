/*
 * Base for a typed data writer that holds its publisher, topic, QoS, name and instance handle, and
 * turns the untyped DataWriter calls into typed ones. Each write, dispose, register and unregister
 * overload casts its data to TYPE and forwards it with a Time: the current clock time, or one
 * built from the given timeout and unit. Listener support pairs the inherited secondaryListener
 * condition with a DataWriterListenerWaitSet that waits on it and calls the user listener. Status
 * getters return a copy and reset the stored status. enable requires an enabled parent, and close
 * detaches the listener and removes the writer from its publisher and topic.
 */
package com.quavivex.cafe.pub;

import com.quavivex.cafe.core.DataWriterListenerWaitSet;
import com.quavivex.cafe.core.StatusConditionImpl;
import com.quavivex.cafe.core.status.OfferedDeadlineMissedStatusImpl;
import com.quavivex.cafe.core.status.PublicationMatchedStatusImpl;
import com.quavivex.cafe.dcps.keys.EntityInstanceHandle;
import com.quavivex.cafe.ddsi.core.ClockImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.sub.StatusManager;
import com.quavivex.cafe.topic.DdsiTopicImpl;
import com.quavivex.cafe.utils.CafeLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventListener;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;
import org.omg.dds.core.EntityQos;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.StatusCondition;
import org.omg.dds.core.Time;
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

public abstract class DataWriterImpl<TYPE>
      extends StatusManager<DataWriter<TYPE>>
      implements DataWriter {

    protected final static Logger LOG = CafeLoggers.ENCODING;

    // statuses enabled when a listener or status condition is set without an explicit mask
    protected static Collection<Class<? extends Status>> defaultStatuses =
            new ArrayList<Class<? extends Status>>();

    static {
        // These are the only two kinds enabled by default, and they are the two statuses whose
        // getters below return a snapshot and reset it.
        defaultStatuses.add(PublicationMatchedStatus.class);
        defaultStatuses.add(OfferedDeadlineMissedStatus.class);
    }

    protected final PublisherImpl parent;
    protected DataWriterQos writerQos;
    /**
     * Set by enable and never cleared in this class.
     */
    protected boolean enabled = false;
    protected boolean closed;
    protected final EntityInstanceHandle instanceHandle;
    protected final DdsiTopicImpl<TYPE> topic;
    protected String name;
    /**
     * Non-null only while a listener is installed; its listener field is what getListener returns.
     */
    protected DataWriterListenerWaitSet<TYPE> listenerDispatcher = null;
    protected WriterHistoryCacheImpl eventSink;

    public DataWriterImpl(PublisherImpl parent, DdsiTopicImpl<TYPE> topic, DataWriterQos qos, String name) {
        this.parent = parent;
        this.instanceHandle = new EntityInstanceHandle(this);
        this.topic = topic;
        writerQos = qos;
        this.name = name;

    }

    @Override
    protected void finalize() {
        close();
    }


    public final DataWriterQos getWriterQos() {
        return writerQos;
    }

    @Override
    public void enable() {
        if (!enabled) {
            if (parent.isEnabled()) {
                enabled = true;
            } else {
                throw new PreconditionNotMetExceptionImpl("Parent publisher not yet enabled");
            }
        }
    }

    /**
     * Each policy in qos replaces the current policy of the same kind through withPolicy. The
     * result is stored back into writerQos, so the changes build up one policy at a time.
     */
    public void applyQos(DataWriterQos qos) {
        for (QosPolicy.ForDataWriter policy : qos.values()) {
            writerQos = writerQos.withPolicy(policy);
        }
    }

    @Override
    public void setQos(String text, String tag) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Synchronized so it reads listenerDispatcher under the same lock that
     * setListenerForStatusKinds uses to replace it.
     */
    private synchronized DataWriterListener<TYPE> getListenerInternal() {
        return listenerDispatcher != null ? listenerDispatcher.listener : null;
    }

    /**
     * A null listener removes any installed listener; close relies on this.
     */
    public void setDefaultListener(DataWriterListener<TYPE> listener) {
        setListenerForStatusKinds(listener, defaultStatuses);
    }

    public void setListenerForStatuses(DataWriterListener<TYPE> listener, Class<? extends Status>... statusses) {
        setListenerForStatusKinds(listener, Arrays.asList(statusses));
    }

    /**
     * The order matters: it first releases the old condition and stops the old dispatcher, so two
     * dispatchers never run for this writer. Only then does it install the new one. For example,
     * setListenerForStatuses(l, PublicationMatchedStatus.class) leaves a condition that triggers
     * for publication-matched changes only.
     */
    public synchronized void setListenerForStatusKinds(DataWriterListener<TYPE> listener, Collection<Class<? extends Status>> statusses) {
        if (secondaryListener != null) {
            secondaryListener.release();
        }
        if (listenerDispatcher != null) {
            listenerDispatcher.terminate();
            listenerDispatcher = null;
        }
        if (listener != null) {
            // The condition is created on the first call, and later calls reuse the same object
            // with a new status mask.
            if (secondaryListener == null) {
                secondaryListener = new StatusConditionImpl<DataWriter<TYPE>>(this);
            }
            secondaryListener.setEnabledStatuses(statusses);
            // The waitset is started straight away, and the started instance returned by
            // startListener is kept so it can be terminated later.
            listenerDispatcher = new DataWriterListenerWaitSet<TYPE>(secondaryListener, listener)
                  .startListener();
        }
    }

    @Override
    public Set<Class<? extends Status>> getStatusChanges() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public InstanceHandle getInstanceHandle() {
        return instanceHandle;
    }

    @Override
    public Publisher getParent() {
        return parent;
    }

    @Override
    public Topic<TYPE> getTopic() {
        return topic;
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public OfferedIncompatibleQosStatus getOfferedIncompatibleQosStatus() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void retain() {
    }

    @Override
    public void assertLiveliness() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public DataWriter cast() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void dispose(InstanceHandle instanceHandle) throws TimeoutException {
        // Disposes with no sample data.
        dispose(instanceHandle, null);
    }

    @Override
    public void dispose(InstanceHandle instanceHandle, Object data) throws TimeoutException {
        // Stamped with the current clock time. The cast to TYPE is unchecked, so a wrong data type
        // fails only where the typed overload uses it.
        dispose(instanceHandle, (TYPE) data, ClockImpl.now());
    }

    @Override
    public void dispose(InstanceHandle instanceHandle, Object data, long timeout, TimeUnit unit) throws TimeoutException {
        // The timeout and unit become a Time, passed in the place the other overloads pass the
        // current time.
        dispose(instanceHandle, (TYPE) data, Time.newTime(timeout, unit, DomainParticipantFactoryImpl.getServiceEnvironment()));
    }

    @Override
    public Object getKeyValue(Object keyHolder, InstanceHandle handle) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public TYPE getKeyValue(InstanceHandle handle) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public LivelinessLostStatus getLivelinessLostStatus() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Set<InstanceHandle> getMatchedSubscriptions() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public SubscriptionBuiltinTopicData getMatchedSubscriptionData(
            InstanceHandle subscriptionHandle) {
        throw new UnsupportedOperationException("Not implemented");
    }

    // returns a snapshot of the status and resets the stored one
    @Override
    public OfferedDeadlineMissedStatus getOfferedDeadlineMissedStatus() {
        // The copy is taken before reset, so the caller gets the values built up since the last
        // read, and the stored status starts again from its reset state.
        OfferedDeadlineMissedStatusImpl copy;
        OfferedDeadlineMissedStatusImpl status = (OfferedDeadlineMissedStatusImpl) getStatus(OfferedDeadlineMissedStatus.class);
        copy = new OfferedDeadlineMissedStatusImpl(status);
        status.reset();
        return copy;
    }

    @Override
    public synchronized PublicationMatchedStatus getPublicationMatchedStatus() {
        PublicationMatchedStatusImpl copy;
        PublicationMatchedStatusImpl status = (PublicationMatchedStatusImpl) getStatus(PublicationMatchedStatus.class);

        copy = new PublicationMatchedStatusImpl(status);
        status.reset();
        return copy;
    }


    @Override
    public StatusCondition<DataWriter<TYPE>> getStatusCondition() {
        // Creates the primary condition lazily, with the default statuses. It is separate from the
        // secondary condition used for listener dispatch, so the two can have different masks.
        if (super.listener == null) {
            super.listener = new StatusConditionImpl<DataWriter<TYPE>>(this);
            super.listener.setEnabledStatuses(defaultStatuses);
        }
        return super.listener;
    }

    @Override
    public InstanceHandle registerInstance(Object instance) throws TimeoutException {
        // Registers with the current clock time.
        return registerInstance((TYPE) instance, ClockImpl.now());
    }

    @Override
    public InstanceHandle registerInstance(Object instance, long timeout, TimeUnit unit)
            throws TimeoutException {
        // The timeout and unit become a Time for the typed overload.
        return registerInstance((TYPE) instance, Time.newTime(timeout, unit, DomainParticipantFactoryImpl.getServiceEnvironment()));
    }

    @Override
    public void unregisterInstance(InstanceHandle instanceHandle)
            throws TimeoutException {
        // Unregisters with no instance data.
        unregisterInstance(instanceHandle, null);
    }

    @Override
    public void unregisterInstance(InstanceHandle instanceHandle, Object instance)
            throws TimeoutException {
        // Stamped with the current clock time.
        unregisterInstance(instanceHandle, (TYPE) instance, ClockImpl.now());
    }

    @Override
    public void unregisterInstance(InstanceHandle handle, Object instance, long timeout, TimeUnit unit) throws TimeoutException {
        // The timeout and unit become a Time for the typed overload.
        unregisterInstance(handle, (TYPE) instance, Time.newTime(timeout, unit, DomainParticipantFactoryImpl.getServiceEnvironment()));
    }


    @Override
    public void waitForAcknowledgments(Duration maxWait) throws TimeoutException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void waitForAcknowledgments(long maxWait, TimeUnit unit) throws TimeoutException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void write(Object data) throws TimeoutException {
        // No instance handle is given, so the typed overload gets only the data and the current
        // time.
        write((TYPE) data, ClockImpl.now());
    }

    @Override
    public void write(Object data, long timeout, TimeUnit unit) throws TimeoutException {
        write((TYPE) data, Time.newTime(timeout, unit, DomainParticipantFactoryImpl.getServiceEnvironment()));
    }

    @Override
    public void write(Object data, InstanceHandle handle) throws TimeoutException {
        // Passes the caller's handle along with the current time.
        write((TYPE) data, handle, ClockImpl.now());
    }

    @Override
    public void write(Object data, InstanceHandle handle, long timeout, TimeUnit unit) throws TimeoutException {
        // The timeout and unit become a Time for the typed overload.
        write((TYPE) data, handle, Time.newTime(timeout, unit, DomainParticipantFactoryImpl.getServiceEnvironment()));
    }

    public final String getName() {
        return name;
    }

    @Override
    public void close() {
        // Stops any listener dispatch before the writer is removed from its publisher and topic.
        // Nothing here blocks a repeat, so a later finalize runs the whole sequence again.
        setDefaultListener(null);

        parent.removeWriter(this);
        topic.removeWriter(this);
    }

    @Override
    public void setQos(EntityQos qos) {
        // A QoS that is not a DataWriterQos makes the cast throw ClassCastException.
        applyQos((DataWriterQos) qos);
    }

    @Override
    public EntityQos getQos() {
        return writerQos;
    }

    @Override
    public void setListener(EventListener listener, Class[] maskTriggers) {
        // The raw Class array is passed on as the status mask, and a non-DataWriterListener makes
        // the cast throw.
        setListenerForStatuses((DataWriterListener<TYPE>) listener, maskTriggers);
    }

    @Override
    public void setListener(EventListener listener, Collection maskTriggers) {
        // The raw collection is used unchanged as the enabled-status set.
        setListenerForStatusKinds((DataWriterListener<TYPE>) listener, maskTriggers);
    }

    @Override
    public void setListener(EventListener listener) {
        // Installs the listener with the default mask of publication-matched and
        // offered-deadline-missed.
        setDefaultListener((DataWriterListener<TYPE>) listener);
    }

    @Override
    public EventListener getListener() {
        // Returns null when no listener is installed.
        return getListenerInternal();
    }

}
