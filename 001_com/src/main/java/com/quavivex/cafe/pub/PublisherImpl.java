/*
 * Implements a DDS publisher that owns the data writers it creates and passes its own QoS on to
 * them. The constructor registers the publisher's handle and QoS with the participant's lower
 * layer. createDataWriterImpl asks the topic's type support for a writer, records it in writers,
 * and enables it only when the publisher is enabled and its EntityFactory policy auto-enables new
 * entities. enable requires an enabled parent participant and then enables the existing writers
 * under the same policy. close closes every writer, detaches from the participant and only then
 * sets closed, after which accessors, lookups and factory methods throw
 * AlreadyClosedExceptionImpl.
 */
package com.quavivex.cafe.pub;

import com.quavivex.cafe.dcps.keys.EntityInstanceHandle;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.topic.DdsiTopicImpl;
import com.quavivex.cafe.type.AbstractTypeSupport;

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

@SuppressWarnings("rawtypes")
public final class PublisherImpl implements Publisher {
    //----------------------------------------------------------------------
    // Membervariables
    //----------------------------------------------------------------------
    protected final DomainParticipantImpl participant;
    
    /**
     * Identifies this publisher: it is built from this object, handed to the lower layer in the
     * constructor, and passed again with every writer QoS update in applyQos.
     */
    protected final EntityInstanceHandle handle; 
    /**
     * Writers created through createDataWriterImpl, kept in creation order, so lookups return the
     * earliest match; removeWriter takes entries out.
     */
    protected Collection<DataWriterImpl<?>> writers;
    /**
     * Current publisher QoS. applyQos replaces the reference policy by policy through withPolicy
     * rather than editing the object, and its EntityFactory policy decides whether writers are
     * enabled automatically.
     */
    protected PublisherQos qos;
    /**
     * Set to true by enable once the participant is enabled and not cleared afterwards;
     * createDataWriterImpl auto-enables new writers only while it is true.
     */
    protected boolean     enabled = false;
    /**
     * Set as the last step of close, so close does its clean-up only once.
     */
    protected boolean     closed = false;

    /**
     * QoS used when createDataWriter gets no QoS or a null one; setDefaultDataWriterQos replaces
     * it for writers created later.
     */
    protected DataWriterQos defaultWriterQos;

    protected final boolean isEnabled(){
        return this.enabled;
    }

    //----------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------
    public PublisherImpl(DomainParticipantImpl pp, PublisherQos _qos){
        // The publisher starts disabled and open with no writers; _qos must not be null because
        // its values() are passed on below.
        participant = pp;
        qos = _qos;
        handle = new EntityInstanceHandle(this); 
        writers = new ArrayList<DataWriterImpl<?>>();
        defaultWriterQos = new DataWriterQosImpl();
        // Registers the publisher with the participant's lower layer under the handle built above,
        // which is why the handle is created first.
        pp.getParticipant().create_publisher(handle, _qos.values());
    }

    //======================================================================
    // Utility methods
    //======================================================================
    private static PublisherListener unsupportedListener(){
        throw new UnsupportedOperationException("Not implemented");
    }

    private static void throwUnsupported(){
        throw new UnsupportedOperationException("Not implemented");
    }

    private static void throwUnsupportedListener(){
        throw new UnsupportedOperationException("Not implemented");
    }

    private static void rejectStatusTypes(Class<? extends Status>... statuses){
        Arrays.asList(statuses);
        throwUnsupportedListener();
    }

    //======================================================================
    // org.omg.dds.core.Entity methods
    //======================================================================
    @Override
    public final InstanceHandle getInstanceHandle() {
        if (this.closed)
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get instance handle");
        return handle;
    }

    /**
     * retain only checks that the publisher is still open; no reference count is kept, so it has
     * no effect on close.
     */
    @Override
    public final void retain() {
        if (this.closed)
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't retain");
        // Do nothing as we have already been allocated...
    }

    @Override
    public final void close() {
        // Only the first call does any work. Writers are closed while closed is still false,
        // because closeContainedEntities throws once the flag is set, and the flag is set only
        // after the participant has dropped this publisher.
        if (!this.closed) {
            this.closeContainedEntities();
            this.participant.removePublisher(this);
            this.closed = true;
        }
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        if (this.closed)
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get Environment");
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    /**
     * Closes the publisher when it is garbage collected; a publisher that is already closed is
     * left alone because close checks the flag.
     */
    @Override
    protected final void finalize(){
        this.close();
    }

    //----------------------------------------------------------------------
    // StatusCondition<org.omg.dds.pub.Publisher>
    //----------------------------------------------------------------------

    @Override
    public final StatusCondition<org.omg.dds.pub.Publisher> getStatusCondition() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final DomainParticipant getParent() {
        if (this.closed)
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get parent");
        return this.participant;
    }

    //======================================================================
    // Publisher methods
    //======================================================================
    public final boolean containsEntity(InstanceHandle h){
        if (this.closed)
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get contained entity");

        // Handles are compared by reference, so h matches only if it is the very object a writer's
        // getInstanceHandle returns; an equal but distinct handle gives false.
        for(DataWriter dw : this.writers){
            if(dw.getInstanceHandle() == h)
                return true;
        }
        return false;
    }

    public final <TYPE> DataWriter<TYPE> createDataWriter(Topic<TYPE> topic){
        // Takes the default writer QoS that is current at the time of the call.
        return this.createDataWriter(topic, this.getDefaultDataWriterQos());
    }

    public final <TYPE> DataWriter<TYPE> createDataWriter(Topic<TYPE> topic, DataWriterQos qos){
        // Delegates with no entity name; a null qos is replaced by the default inside
        // createDataWriterImpl.
        return createDataWriterImpl(topic, qos, null);
    }

    public final <TYPE> DataWriter<TYPE> createDataWriter(Topic<TYPE> topic, DataWriterQos qos, DataWriterListener<TYPE> _aL, Class<? extends Status>... _mask){
        // Turns the status-class varargs into a list and uses the collection overload, so both
        // forms behave the same.
        return this.createDataWriter(topic, qos, _aL, Arrays.asList(_mask));
    }

    private <TYPE> DataWriter<TYPE> createNamedDataWriter(Topic<TYPE> topic, String entityName){
        return createDataWriterImpl(topic, getDefaultDataWriterQos(), entityName);
    }

    /**
     * The topic must be a DdsiTopicImpl whose type support is an AbstractTypeSupport, or the casts
     * throw ClassCastException. The writer is added to writers before any enabling, so lookups and
     * closeContainedEntities already see it. For example, with auto-enable on and the publisher
     * not yet enabled, the writer is created disabled and is enabled by the later enable call;
     * with auto-enable off, enable never turns it on.
     */
    private <TYPE> DataWriter<TYPE> createDataWriterImpl(Topic<TYPE> topic, DataWriterQos qos, String entityName){
        if (this.closed)
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't create DataWriter");

        if(qos == null)
            qos = getDefaultDataWriterQos();

        final DataWriterImpl<TYPE> tmpDW =
                ((AbstractTypeSupport<TYPE>)topic.getTypeSupport()).createDataWriter(this, (DdsiTopicImpl<TYPE>)topic, qos, participant.getParticipant(), entityName);
        // Add the newly created DW to the list of DW
        writers.add(tmpDW);
        // If we have to enable the created entities AND the publisher is enabled then enable the DW
        if(this.qos.getEntityFactory().isAutoEnableCreatedEntities() && this.enabled){
            tmpDW.enable();
        }
        return tmpDW;
    }

    /**
     * The listener and mask are set only after createDataWriter returns, so the writer may already
     * be enabled when the listener is installed.
     */
    public final <TYPE> DataWriter<TYPE> createDataWriter(Topic<TYPE> topic, DataWriterQos qos, DataWriterListener<TYPE> _aL, Collection<Class<? extends Status>> _mask){
        DataWriter<TYPE> tmp = createDataWriter(topic, qos);
        tmp.setListener(_aL, _mask);
        return tmp;
    }

    /**
     * Linear scan in creation order that returns the first writer whose topic name equals
     * topicName, or null. The cast to DataWriter<TYPE> is unchecked, so the caller's TYPE must
     * match the topic's type.
     */
    public final <TYPE> DataWriter<TYPE> lookupDataWriter(String topicName){
        if (this.closed)
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't lookup DataWriter");

        for(DataWriterImpl<?> dw : writers){
            if(dw.getTopic().getName().equals(topicName)){
                @SuppressWarnings("unchecked")
                DataWriter<TYPE> tmpTW = (DataWriter<TYPE>) dw;
                return tmpTW;
            }
        }
        return null;
    }

    /**
     * Has no closed check, so it also works after close; Collection.remove drops one matching
     * entry and ignores a writer that isn't present.
     */
    public final void removeWriter(DataWriterImpl<?> writer){
        this.writers.remove(writer);
    }

    /**
     * Matches by topic reference rather than by name, so a different Topic object with the same
     * name returns null here but matches in the name-based lookup.
     */
    public final <TYPE> DataWriter<TYPE> lookupDataWriter(Topic<TYPE> topic){
        if (this.closed)
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't lookup DataWriter");

        for(DataWriterImpl<?> dw : writers){
            if(dw.getTopic() == topic){
                @SuppressWarnings("unchecked")
                DataWriter<TYPE> tmpTW = (DataWriter<TYPE>) dw;
                return tmpTW;
            }
        }
        return null;
    }

    /**
     * The loop ends only when writers is empty, so each dw.close() must take its writer out of
     * this list, for example through removeWriter. The first remaining writer is fetched on each
     * pass instead of using a for-each loop, which would fail with ConcurrentModificationException
     * as the list shrinks.
     */
    public final void closeContainedEntities(){
        if (this.closed)
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't close contained Entities");

        // For each DataWriter belonging to this Publisher
        while(!writers.isEmpty()){
            DataWriter<?> dw = writers.iterator().next();
            // Close that DataWriter (and delete the created entity)
            dw.close();
        }
    }

    //----------------------------------------------------------------------
    // DataWriter handling
    //----------------------------------------------------------------------

    public final PublisherQos currentQos(){
        // Returns the stored QoS object itself; getQos comes through here and so gets the same
        // closed check.
        if (this.closed)
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get QoS");
        return qos;
    }

    /**
     * Merges rather than replaces: only the policy classes present in newQos change, and the
     * others keep their current values. The writers then receive newQos.values() rather than the
     * merged qos, together with this publisher's handle. Only writers that are DataWriterImpl2
     * instances are updated.
     */
    private void applyQos(PublisherQos newQos){
        // newQos is not supposed to be null...
        if (this.closed)
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't set QoS");

        for(QosPolicy.ForPublisher tmp : newQos.values()){
            // We might be blindly overwriting the existing policies
            // but it does not matter, as there will not be other policies if not the ones present
            qos = qos.withPolicy(tmp);
        }

        // For each contained DW
        for(DataWriterImpl<?> entry : writers){
            DataWriterImpl<?> dw;
            // if we can access the btp level object
            if ((dw=entry) instanceof DataWriterImpl2) {
                DataWriterImpl2 dw2 = (DataWriterImpl2)dw;
                // then set its QoS to the new value
                dw2.writer.setQoS(newQos.values(),handle,dw2.getName());
            }
        }
    }

    //----------------------------------------------------------------------
    // Life cycle
    //----------------------------------------------------------------------

    @Override
    public final void enable(){
        // If the parent domain participant is enabled
        if(participant.isEnabled()){
            // enable this and all the contained DW depending on the entityFactory
            enabled = true;

            // Writers are enabled here only under auto-enable; otherwise they stay disabled. If
            // the participant isn't enabled, enabled stays false and the precondition exception
            // below is thrown.
            if(qos.getEntityFactory().isAutoEnableCreatedEntities()){
                for(org.omg.dds.pub.DataWriter dw : this.writers){
                    dw.enable();
                }
            }
        } else
            throw new PreconditionNotMetExceptionImpl("Parent domain participant not yet enabled");
    }

    @Override
    public final void suspendPublications(){
        throw new UnsupportedOperationException("Not implemented");
    }


    @Override
    public final void resumePublications(){
        throw new UnsupportedOperationException("Not implemented");
    }


    @Override
    public final void beginCoherentChanges(){
        throw new UnsupportedOperationException("Not implemented");
    }


    @Override
    public final void endCoherentChanges(){
        throw new UnsupportedOperationException("Not implemented");
    }


    @Override
    public final void waitForAcknowledgments(Duration _maxWait)
            throws TimeoutException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final void waitForAcknowledgments(final long timeout, final TimeUnit unit) throws TimeoutException {
        throw new UnsupportedOperationException("Not implemented");
    }

    //----------------------------------------------------------------------
    // DR QoS
    //----------------------------------------------------------------------

    @Override
    public final DataWriterQos getDefaultDataWriterQos(){
        if (this.closed)
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get default DataWriter QoS");
        return this.defaultWriterQos;
    }


    @Override
    public final void setDefaultDataWriterQos(DataWriterQos _dwQos){
        if (this.closed)
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't set default DataWriter QoS");
        // Stored by reference with no null or consistency check; only writers created afterwards
        // pick it up.
        this.defaultWriterQos = _dwQos;
    }


    @Override
    public final DataWriterQos copyFromTopicQos(DataWriterQos _dwQos,TopicQos _tQos){
        if (this.closed)
            throw new AlreadyClosedExceptionImpl("Publisher is closed; can't copy QoS from Topic");
        // Each withPolicy call sets one of twelve policies to the topic's value, so those twelve
        // come from _tQos while any other policy keeps its value from _dwQos.
        return _dwQos.withPolicy(_tQos.getDeadline())
                .withPolicy(_tQos.getDestinationOrder())
                .withPolicy(_tQos.getDurability())
                .withPolicy(_tQos.getDurabilityService())
                .withPolicy(_tQos.getHistory())
                .withPolicy(_tQos.getLatencyBudget())
                .withPolicy(_tQos.getLifespan())
                .withPolicy(_tQos.getLiveliness())
                .withPolicy(_tQos.getOwnership())
                .withPolicy(_tQos.getReliability())
                .withPolicy(_tQos.getResourceLimits())
                .withPolicy(_tQos.getTransportPriority());
    }

    @Override
    public final void setListener(final EventListener listener) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final void setQos(final String name, final String value) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final void setListener(final EventListener listener, final Class[] classes) {
        Arrays.asList(classes);
        throwUnsupportedListener();
    }

    @Override
    public final void setQos(final EntityQos qos) {
        // Accepts only PublisherQos values; any other EntityQos fails the cast with
        // ClassCastException before applyQos runs.
        this.applyQos((PublisherQos) qos);
    }

    @Override
    public final EntityQos getQos() {
        return this.currentQos();
    }

    @Override
    public final EventListener getListener() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final void setListener(final EventListener listener, final Collection statuses) {
        throwUnsupportedListener();
    }

    @Override
    public final Set<Class<? extends Status>> getStatusChanges() {
        throw new UnsupportedOperationException("Not implemented");
    }
}
