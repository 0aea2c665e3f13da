/*
 * Models a publisher that owns the data writers it creates and registers itself with the
 * underlying DDSI participant when constructed. Creation appends writers to a list, lookups scan
 * that list in creation order, and closing keeps closing its first writer until the list is empty.
 * Enabling requires an enabled parent participant and passes on to the writers according to the
 * entity factory policy. A closed flag guards most operations, which then throw
 * AlreadyClosedExceptionImpl; listener, status, coherent-change and acknowledgement operations
 * throw UnsupportedOperationException.
 */
package com.quavivex.cafe.pub;

import com.quavivex.cafe.dcps.keys.InstanceHandleImpl;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.CafeParticipantFactory;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.DdsiTopicImpl;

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
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.status.Status;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.pub.DataWriterListener;
import org.omg.dds.pub.DataWriterQos;
import org.omg.dds.pub.Publisher;
import org.omg.dds.pub.PublisherListener;
import org.omg.dds.pub.PublisherQos;
import org.omg.dds.topic.Topic;
import org.omg.dds.topic.TopicQos;

public final class PublisherImpl implements Publisher {
    /**
     * Set by enable and never cleared here; createDataWriterInternal checks it to decide whether a
     * new writer is enabled at once.
     */
    protected boolean enabled;
    /**
     * Set only at the end of close; once true, most public methods throw instead of acting.
     */
    protected boolean closed;
    protected final InstanceHandleImpl instanceHandle;
    protected final DomainParticipantImpl participant;
    protected PublisherQos qos;
    /**
     * Writers in creation order; this class only appends, and removal goes through
     * removeDataWriter.
     */
    protected Collection<DataWriterImpl<?>> dataWriters;
    protected DataWriterQos defaultDataWriterQos;
    
    /**
     * The handle is created before the DDSI call because that call identifies the new publisher by
     * it and receives the QoS's policy values. The publisher starts disabled and open.
     */
    public PublisherImpl(DomainParticipantImpl participant, PublisherQos qos) {
        this.enabled = false;
        this.closed = false;
        this.participant = participant;
        this.qos = qos;
        this.instanceHandle = new InstanceHandleImpl(this);
        this.dataWriters = new ArrayList<DataWriterImpl<?>>();
        this.defaultDataWriterQos = new DataWriterQosImpl();
        this.participant.getDdsiParticipant().create_publisher(this.instanceHandle, qos.values());
    }

    
    protected final boolean isEnabled(){
        return this.enabled;
    }
    
    private static PublisherListener getDefaultListener() {
        throw new UnsupportedOperationException("Not implemented");
    }

    private static void throwNotImplemented() {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    private static void rejectListener(){
        throw new UnsupportedOperationException("Not implemented");
    }
    
    private static void rejectStatusKinds(Class<? extends Status>... statusKinds){
        Arrays.asList(statusKinds);
        rejectListener();
    }

    public final PublisherQos getPublisherQos() {
        if(this.closed){
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get QoS");
        }
        return this.qos;
    }

    /**
     * Merges rather than replaces: each incoming policy is laid over the current QoS with
     * withPolicy, so policies absent from qos_ keep their old values. Each existing writer's DDSI
     * writer then receives qos_'s policy values, this publisher's handle and the writer's name.
     */
    private void applyQos(PublisherQos qos_) {
        if(this.closed){
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't set QoS");
        }
        for (QosPolicy.ForPublisher policy : qos_.values()) {
            this.qos = this.qos.withPolicy(policy);
        }
        for(DataWriterImpl<?> dataWriter : this.dataWriters) {
            dataWriter.writer.setQoS(qos_.values(), this.instanceHandle, dataWriter.getName());
        }
    }

    @Override
    public final void setQos(String topic, String library) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final void enable() {
        // Throws PreconditionNotMetExceptionImpl while the parent participant is disabled, leaving
        // this publisher disabled. Writers created earlier are enabled here only when the entity
        // factory policy allows auto-enable.
        if(this.participant.isEnabled()){
            this.enabled = true;
            if(this.qos.getEntityFactory().isAutoEnableCreatedEntities()){
                for(DataWriter dataWriter : this.dataWriters){
                    dataWriter.enable();
                }
            }
        } else {
            throw new PreconditionNotMetExceptionImpl("Parent domain participant not yet enabled");
        }
    }

    @Override
    public final Set<Class<? extends Status>> getStatusChanges() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final InstanceHandle getInstanceHandle() {
        if(this.closed){
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get instance handle");
        }
        return this.instanceHandle;
    }

    @Override
    public final void close() {
        /*
         * -does nothing if already closed
         * -closes contained entities
         * -removes itself from parent domain participant
         */
        if(!this.closed){
            // Order matters: writers are closed first because closeContainedEntities throws once
            // closed is true, and the flag is set last, after removal from the participant. A
            // second call does nothing.
            closeContainedEntities();
            this.participant.removePublisher(this);
            this.closed = true;
        }
    }

    @Override
    public final void retain() {
        // Only checks the closed state; nothing is counted or stored.
        if(this.closed){
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't retain");
        }
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        if(!this.closed){
            return CafeParticipantFactory.getServiceEnvironment();
        } else {
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get Environment");
        }
    }
    
    @Override
    public final <TYPE> DataWriter<TYPE> createDataWriter(Topic<TYPE> topic){
        // Uses the current default writer QoS, so on a closed publisher this fails in the default
        // QoS getter.
        return this.createDataWriter(topic, this.getDefaultDataWriterQos());
    }
    
    private <TYPE> DataWriter<TYPE> createDataWriterWithName(Topic<TYPE> topic, String name){
        return createDataWriterInternal(topic, this.getDefaultDataWriterQos(), name);
    }

    @Override
    public final <TYPE> DataWriter<TYPE> createDataWriter(Topic<TYPE> topic, DataWriterQos qos, DataWriterListener<TYPE> listener, Collection<Class<? extends Status>> statusKinds){
        // The listener is attached only after creation, which may already have enabled the writer.
        DataWriter<TYPE> dataWriter = this.createDataWriter(topic, qos);
        dataWriter.setListener(listener, statusKinds);
        return dataWriter;
    }
    
    @Override
    public final <TYPE> DataWriter<TYPE> createDataWriter(Topic<TYPE> topic, DataWriterQos qos) {
        return createDataWriterInternal(topic, qos, null);
    }
    
    /**
     * name is null on the public paths. The topic must be a DdsiTopicImpl, or the cast throws
     * ClassCastException. The writer joins dataWriters before any enabling, so lookups and closing
     * see it even if enable fails.
     */
    private <TYPE> DataWriter<TYPE> createDataWriterInternal(Topic<TYPE> topic, DataWriterQos qos, String name){
        if(!this.closed){
            DataWriterImpl<TYPE> dataWriter = new DataWriterImpl<TYPE>(this, (DdsiTopicImpl) topic, qos, this.participant.getDdsiParticipant(), name);
            this.dataWriters.add(dataWriter);
            // auto-enable follows the publisher's entity factory policy
            if(this.qos.getEntityFactory().isAutoEnableCreatedEntities() && this.enabled == true){
                dataWriter.enable();
            }
            return dataWriter;
        } else {
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't create DataWriter");
        }
    }

    @Override
    public final <TYPE> DataWriter<TYPE> createDataWriter(Topic<TYPE> topic, DataWriterQos qos, DataWriterListener<TYPE> listener, Class<? extends Status>... statusKinds) {
        return this.createDataWriter(topic, qos, listener, Arrays.asList(statusKinds));
    }

    @Override
    public final <TYPE> DataWriter<TYPE> lookupDataWriter(String topicName) {
        if(!this.closed){
            for(DataWriterImpl<?> dataWriter : this.dataWriters){
                DataWriterImpl<?> dw;
                if((dw = dataWriter).getTopic().getName().equals(topicName)){
                    return (DataWriter<TYPE>) dw;
                }
            }
            return null;
        } else {
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't lookup DataWriter");
        }
    }

    @Override
    public final <TYPE> DataWriter<TYPE> lookupDataWriter(Topic<TYPE> topic) {
        if(!this.closed){
            for(DataWriterImpl<?> dataWriter : this.dataWriters){
                DataWriterImpl<?> dw;
                if((dw = dataWriter).getTopic() == topic){
                    return (DataWriter<TYPE>) dw;
                }
            }
            return null;
        } else {
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't lookup DataWriter");
        }
    }

    @Override
    public final void closeContainedEntities() {
        if(!this.closed){
            // each close() removes the writer from dataWriters
            while(!this.dataWriters.isEmpty()){
                // The first element is fetched anew on each pass instead of iterating, because the
                // list shrinks during the loop; the loop ends only through those removals.
                this.dataWriters.iterator().next().close();
            }
        } else {
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't close contained Entities");
        }
    }

    @Override
    public final void suspendPublications() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final void resumePublications() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final void beginCoherentChanges() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final void endCoherentChanges() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final void waitForAcknowledgments(Duration maxWait) throws TimeoutException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final void waitForAcknowledgments(long timeout, TimeUnit unit) throws TimeoutException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final DataWriterQos getDefaultDataWriterQos() {
        if(!this.closed){
            // Returns the stored object itself, not a copy.
            return this.defaultDataWriterQos;
        } else {
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get default DataWriter QoS");
        }
    }

    @Override
    public final void setDefaultDataWriterQos(DataWriterQos qos) {
        if(!this.closed){
            // Stored as given, without checks; later createDataWriter(topic) calls pass it
            // straight to the new writer.
            this.defaultDataWriterQos = qos;
        } else {
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't set default DataWriter QoS");
        }
    }

    @Override
    public final DataWriterQos copyFromTopicQos(DataWriterQos qos, TopicQos topicQos) {
        if(!this.closed){
            // Each withPolicy returns a new QoS, so the argument is left as it was and the result
            // has the 12 topic policies laid over its other entries; with DataWriterQosImpl, a
            // null topic policy is skipped and the existing entry is kept.
            return qos
                    .withPolicy(topicQos.getDeadline())
                    .withPolicy(topicQos.getDestinationOrder())
                    .withPolicy(topicQos.getDurability())
                    .withPolicy(topicQos.getDurabilityService())
                    .withPolicy(topicQos.getHistory())
                    .withPolicy(topicQos.getLatencyBudget())
                    .withPolicy(topicQos.getLifespan())
                    .withPolicy(topicQos.getLiveliness())
                    .withPolicy(topicQos.getOwnership())
                    .withPolicy(topicQos.getReliability())
                    .withPolicy(topicQos.getResourceLimits())
                    .withPolicy(topicQos.getTransportPriority());
        } else {
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't copy QoS from Topic");
        }
    }

    @Override
    public final StatusCondition<Publisher> getStatusCondition() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final DomainParticipant getParent() {
        if(!this.closed){
            return this.participant;
        } else {
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get parent");
        }
    }
    
    /**
     * Compares handles by reference, so only the exact handle objects the writers return will
     * match.
     */
    public final boolean containsEntity(InstanceHandle handle){
        if(!this.closed){
            for(DataWriter dataWriter : this.dataWriters){
                if(dataWriter.getInstanceHandle() == handle){
                    return true;
                }
            }
            return false;
        } else {
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get contained entity");
        }
    }

    public final void removeDataWriter(DataWriterImpl<?> dataWriter) {
        // No closed check; removing a writer that is not in the list changes nothing.
        this.dataWriters.remove(dataWriter);
    }
    
    /**
     * Closes the publisher during garbage collection if it is still open; close does nothing when
     * already closed.
     */
    @Override
    protected final void finalize() {
        /*
         * Close if not already closed
         */
        this.close();
    }


    @Override
    public final void setQos(EntityQos qos) {
        // Accepts only PublisherQos; any other EntityQos fails with ClassCastException before
        // applyQos checks the closed state.
        this.applyQos((PublisherQos) qos);
    }


    @Override
    public final EntityQos getQos() {
        // Delegates so the closed check applies here too.
        return this.getPublisherQos();
    }


    @Override
    public final void setListener(EventListener listener, Class[] statuses) {
        Arrays.asList(statuses);
        rejectListener();
    }


    @Override
    public final void setListener(EventListener listener, Collection statuses) {
        rejectListener();
    }


    @Override
    public final void setListener(EventListener listener) {
        throw new UnsupportedOperationException("Not implemented");
    }


    @Override
    public final EventListener getListener() {
        throw new UnsupportedOperationException("Not implemented");
    }
}
