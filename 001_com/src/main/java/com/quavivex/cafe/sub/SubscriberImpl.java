/*
 * Implements a DDS subscriber that owns a list of data readers created through a topic's type
 * support and tracks enabled and closed flags. Creation, lookup, QoS changes and close all go
 * through the shared readers list and these two flags. Most accessors throw an already-closed
 * exception once close has run. Readers are enabled either when they are created or when the
 * subscriber itself is enabled, depending on the entity-factory auto-enable policy. DataStateImpl
 * is a mutable builder of sample, view and instance state sets for read filters.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.dcps.keys.EntityInstanceHandle;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.AbstractTopic;
import com.quavivex.cafe.type.AbstractTypeSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.Set;

import org.omg.dds.core.EntityQos;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.StatusCondition;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.status.Status;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.DataReaderListener;
import org.omg.dds.sub.DataReaderQos;
import org.omg.dds.sub.InstanceState;
import org.omg.dds.sub.SampleState;
import org.omg.dds.sub.Subscriber;
import org.omg.dds.sub.SubscriberListener;
import org.omg.dds.sub.SubscriberQos;
import org.omg.dds.sub.ViewState;
import org.omg.dds.topic.TopicDescription;
import org.omg.dds.topic.TopicQos;

public class SubscriberImpl implements Subscriber
{
    /**
     * Set only by enable(); createReader checks it so that a reader made before enable() is left
     * for enable() to switch on.
     */
    protected boolean enabled = false;
    /**
     * Once true it stays true, and most methods below then throw AlreadyClosedExceptionImpl
     * instead of acting.
     */
    protected boolean closed = false;
    protected SubscriberQos qos;
    /**
     * Readers in creation order; lookups return the first match, and removeReader and
     * closeContainedEntities shrink it.
     */
    protected ArrayList<DataReaderImpl<?>> readers;
    protected final EntityInstanceHandle handle;
    protected final DomainParticipantImpl participant;
    /**
     * Used by createDataReader(topic) and by createReader whenever it is passed a null QoS.
     */
    protected DataReaderQos defaultReaderQos;

    /**
     * Builds the shared state, including the handle that wraps this object, but does not register
     * with the participant's lower layer.
     */
    protected SubscriberImpl(DomainParticipantImpl parent)
    {
        this.participant = parent;
        this.qos = new SubscriberPolicies();
        this.handle = new EntityInstanceHandle(this);
        this.readers = new ArrayList<DataReaderImpl<?>>();
        this.defaultReaderQos = new DataReaderQosImpl();
    }

    public SubscriberImpl(DomainParticipantImpl parent, SubscriberQos subscriberQos)
    {
        // Runs the base constructor first so that handle exists before it is passed to
        // create_subscriber below; the default SubscriberPolicies set there is then replaced by
        // the caller's QoS.
        this(parent);
        this.qos = subscriberQos;
        parent.getParticipant().create_subscriber(this.handle, qos.values());
    }

    protected final boolean isEnabled()
    {
        return enabled;
    }

    // String <-> any
    @Override public void setQos(String qosPolicy, String value)
    {
        notSupported(); // TODO: implement
    }

    @SuppressWarnings("unused")
    private static SubscriberListener defaultListener()
    {
        notSupported(); // TODO: implement
        return null;
    }

    @SuppressWarnings("unused")
    private static void listenForStatuses(Class<? extends Status>... statusTypes)
    {
        Arrays.asList(statusTypes);
        throwNotImplemented();
    }

    public final SubscriberQos getSubscriberQos()
    {
        if(!closed)
        {
            return qos;
        }
        else
        {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't get QoS");
        }
    }

    /**
     * Folds each policy in the argument into the current QoS one at a time and keeps each result.
     * Policies absent from the argument keep their current values: with current policies A and B
     * and an argument holding only B', the result is A and B'.
     */
    private void setSubscriberQos(SubscriberQos subscriberQos)
    {
        if(!closed)
        {
            for(QosPolicy.ForSubscriber policy: subscriberQos.values())
            {
                this.qos = this.qos.withPolicy(policy);
            }
            // Readers backed by a proxy get the new policies pushed down
            for(DataReaderImpl<?> reader: readers)
            {
                if(reader instanceof ProxiedDataReader)
                {
                    ((ProxiedDataReader) reader).getProxy().setQoS(subscriberQos.values());
                }
            }
        }
        else
        {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't set QoS");
        }
    }

    /**
     * The cast throws ClassCastException if the argument is not a SubscriberQos.
     */
    @Override public void setQos(EntityQos qos)
    {
        setSubscriberQos((SubscriberQos)qos);
    }

    @Override public EntityQos getQos()
    {
        return getSubscriberQos();
    }

    @Override public void setListener(EventListener listener, Class[] classArray)
    {
        Arrays.asList(classArray);
        throwNotImplemented();
    }

    @Override public void setListener(EventListener listener, Collection collection)
    {
        throwNotImplemented();
    }

    /**
     * Fails with a precondition error unless the parent participant is already enabled; the
     * subscriber flag is set before its readers are enabled.
     */
    @Override public void enable()
    {
        if (participant.isEnabled())
        {
            enabled = true;
            // Only readers already in the list are enabled here. A reader created later is enabled
            // by createReader because enabled is now true.
            if(qos.getEntityFactory().isAutoEnableCreatedEntities())
            {
                for(DataReader<?> reader: readers)
                {
                    reader.enable();
                }
            }
        }
        else
        {
            throw new PreconditionNotMetExceptionImpl("Parent domain participant not yet enabled");
        }
    }

    @Override public Set<Class<? extends Status>> getStatusChanges()
    {
        notSupported(); // TODO: implement
        return null;
    }

    @Override public InstanceHandle getInstanceHandle()
    {
        if(!closed)
        {
            return this.handle;
        }
        else
        {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't get instance handle");
        }
    }

    @Override public void setListener(EventListener listener) {
    	notSupported(); // TODO: implement
    }

    @Override public EventListener getListener() {
    	notSupported(); // TODO: implement
    	return null;
    }

    /**
     * Runs once, and a repeat call does nothing. Contained readers are closed before the flag is
     * set because closeContainedEntities throws once closed is true. The subscriber is also
     * removed from its participant.
     */
    @Override public void close()
    {
        if(!closed)
        {
            this.closeContainedEntities();
            participant.removeSubscriber(this);
            closed = true;
        }
    }

    /**
     * While open this does nothing, and no reference count is kept; after close it throws.
     */
    @Override public void retain()
    {
        if(!closed)
        {
            // TODO: how to increment/decrement reference count?  (Probably, more readers/writers use this.)
        }
        else
        {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't retain");
        }
    }

    /**
     * Returns the factory's static environment, so every subscriber shares the same one.
     */
    @Override public ServiceEnvironment getEnvironment()
    {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override public <TYPE> DataReader<TYPE> createDataReader(TopicDescription<TYPE> topic)
    {
        return createDataReader(topic, getDefaultDataReaderQos());
    }

    private <TYPE> DataReader<TYPE> createNamedDataReader(TopicDescription<TYPE> topic, String name)
    {
        return createReader(topic, getDefaultDataReaderQos(), name);
    }

    /**
     * Common path for all reader creation. A null QoS falls back to the subscriber default, and
     * name may be null, as createDataReader passes. The topic's type support builds the reader, so
     * the topic must expose an AbstractTypeSupport and be an AbstractTopic, or the casts throw
     * ClassCastException.
     */
    private <TYPE> DataReader<TYPE> createReader(TopicDescription<TYPE> topic, DataReaderQos qos, String name)
    {
        if(!closed)
        {
            if(qos == null)
            {
                qos = getDefaultDataReaderQos();
            }
            AbstractTypeSupport<TYPE> type = (AbstractTypeSupport<TYPE>) topic.getTypeSupport();
            DataReaderImpl<TYPE> reader = type.createDataReader(this, (AbstractTopic)topic, qos, participant.getParticipant(), name);
            // The reader is listed before any enabling, so lookups and closeContainedEntities see
            // it even while it is still disabled.
            readers.add(reader);
            // The reader is enabled at once only when auto-enable is on and this subscriber is
            // already enabled. In any other case it waits for enable() or a call on the reader.
            if(this.qos.getEntityFactory().isAutoEnableCreatedEntities() && enabled)
            {
                reader.enable();
            }
            return reader;
        }
        else
        {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't create DataReader");
        }
    }

    /**
     * Creates the reader first and then sets the listener, so the listener is attached after any
     * auto-enable in createReader.
     */
    @Override public <TYPE> DataReader<TYPE> createDataReader(TopicDescription<TYPE> topic, DataReaderQos qos, DataReaderListener<TYPE> listener, Collection<Class<? extends Status>> statusTypes)
    {
        final DataReader<TYPE> dr = createDataReader(topic, qos);
        dr.setListener(listener, statusTypes);
        return dr;
    }

    @Override public <TYPE> DataReader<TYPE> createDataReader(TopicDescription<TYPE> topic, DataReaderQos qos)
    {
        return createReader(topic, qos, null);
    }

    @Override public <TYPE> DataReader<TYPE> createDataReader(TopicDescription<TYPE> topic, DataReaderQos qos, DataReaderListener<TYPE> listener, Class<? extends Status>... statusTypes)
    {
        return createDataReader(topic, qos, listener, Arrays.asList(statusTypes));
    }

    /**
     * Matches on topic name only and returns the first reader in creation order, or null if none
     * matches. The cast to TYPE is unchecked.
     */
    @Override public <TYPE> DataReader<TYPE> lookupDataReader(String topicName)
    {
        for(DataReaderImpl<?> r: readers)
        {
            if(r.getTopicDescription().getName().equals(topicName))
            {
                return (DataReader<TYPE>) r;
            }
        }
        return null;
    }

    /**
     * Needs both the topic name and the type name to match. A reader on a same-named topic with
     * another type is skipped, and null is returned when nothing matches.
     */
    @Override public <TYPE> DataReader<TYPE> lookupDataReader(TopicDescription<TYPE> topicDesc)
    {
        for(DataReaderImpl<?> r: readers)
        {
            if(r.getTopicDescription().getName().equals(topicDesc.getName()) &&
               r.getTopicDescription().getTypeName().equals(topicDesc.getTypeName()))
            {
                return (DataReader<TYPE>) r;
            }
        }
        return null;
    }

    /**
     * Compares handles by reference, not by equals. An equal-valued but distinct handle object
     * therefore returns false.
     */
    public final boolean containsEntity(InstanceHandle h)
    {
        if(closed)
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't get contained entity");

        for(DataReaderImpl<?> r: readers)
        {
            if(r.getInstanceHandle() == h)
                return true;
        }
        return false;
    }

    @Override public void closeContainedEntities()
    {
        if(!closed)
        {
            // Always takes the first remaining reader. The loop ends only when the list is empty,
            // so each reader's close must take that reader out of the list, which removeReader
            // allows.
            while(!readers.isEmpty())
            {
                DataReaderImpl<?> reader = readers.iterator().next();
                reader.close();
            }
        }
        else
        {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't close contained entities");
        }
    }

    @Override public Collection<DataReader<?>> getDataReaders()
    {
        notSupported(); // TODO: implement
        return null;
    }

    @Override public Collection<DataReader<?>> getDataReaders(DataState sampleState)
    {
        notSupported(); // TODO: implement
        return null;
    }

    @Override public void notifyDataReaders()
    {
        notSupported(); // TODO: implement
    }

    @Override public void beginAccess()
    {
        notSupported(); // TODO: implement
    }

    @Override public void endAccess()
    {
        notSupported(); // TODO: implement
    }

    /**
     * Returns the stored object itself, not a copy.
     */
    @Override public DataReaderQos getDefaultDataReaderQos()
    {
        if(!closed)
        {
            return defaultReaderQos;
        }
        else
        {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't get default DataReader QoS");
        }
    }

    @Override public void setDefaultDataReaderQos(DataReaderQos qos)
    {
        if(!closed)
        {
            // Stores the given object as is, null included; createReader then treats a null
            // default like a null argument and tries the default again, which gives null.
            this.defaultReaderQos = qos;
        }
        else
        {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't set default DataReader QoS");
        }
    }

    @Override public DataReaderQos copyFromTopicQos(DataReaderQos readerQos, TopicQos topicQos)
    {
        if(!closed)
        {
            // Copies nine topic policies, from deadline through resource limits, into the reader
            // QoS by chained withPolicy calls and returns the result. Reader policies that the
            // topic does not hold, such as user data, keep their values from readerQos.
            return readerQos.withPolicy(topicQos.getDeadline()).
                withPolicy(topicQos.getDestinationOrder()).
                withPolicy(topicQos.getDurability()).
                withPolicy(topicQos.getHistory()).
                withPolicy(topicQos.getLatencyBudget()).
                withPolicy(topicQos.getLiveliness()).
                withPolicy(topicQos.getOwnership()).
                withPolicy(topicQos.getReliability()).
                withPolicy(topicQos.getResourceLimits());
        }
        else
        {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't copy QoS from Topic");
        }
    }

    /**
     * The per Subscriber StatusCondition object. Does not have a Wait-set
     * attached to it by default.
     **/

    @Override public StatusCondition<Subscriber> getStatusCondition()
    {
        notSupported(); // TODO: implement
        return null;
    }

    /**
     * Returns the participant as the parent type, so callers that need DomainParticipantImpl must
     * cast.
     */
    @Override public DomainParticipant getParent()
    {
        if(!closed)
        {
            return this.participant;
        }
        else
        {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't get parent");
        }
    }

    /**
     * Shared by the stub methods. Because it always throws, their following return null statements
     * are never reached.
     */
    private static void notSupported()
    {
        throw new UnsupportedOperationException("Not implemented"); // TODO: implement
    }

    private static void throwNotImplemented()
    {
        // TODO: implement
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Each call returns a fresh DataStateImpl with all three state sets empty, to be filled by the
     * with methods.
     */
    @Override public DataState createDataState()
    {
        return new DataStateImpl();
    }

    /**
     * Mutable builder. Each with method changes this object and returns it, so a shared instance
     * changes for all holders; clone gives an independent copy.
     */
    public final class DataStateImpl implements DataState
    {

        private DataStateImpl()
        {
            this.sampleStates = EnumSet.noneOf(SampleState.class);
            this.viewStates = EnumSet.noneOf(ViewState.class);
            this.instanceStates = EnumSet.noneOf(InstanceState.class);
        }

        /**
         * Takes the given sets without copying them; clone passes fresh copies so the two states
         * do not share sets.
         */
        private DataStateImpl(EnumSet<SampleState> sampleStates, EnumSet<ViewState> viewStates, EnumSet<InstanceState> instanceStates)
        {
            this.sampleStates = sampleStates;
            this.viewStates = viewStates;
            this.instanceStates = instanceStates;
        }

        private EnumSet<SampleState> sampleStates;
        private EnumSet<ViewState> viewStates;
        private EnumSet<InstanceState> instanceStates;

        @Override public ServiceEnvironment getEnvironment()
        {
            return DomainParticipantFactoryImpl.getServiceEnvironment();
        }

        /**
         * The live internal set is returned, so changes made by a caller show up in this state.
         */
        @Override public Set<SampleState> getSampleStates()
        {
            return sampleStates;
        }

        @Override public Set<ViewState> getViewStates()
        {
            return viewStates;
        }

        @Override public Set<InstanceState> getInstanceStates()
        {
            return instanceStates;
        }

        @Override public DataState with(SampleState state)
        {
            sampleStates.add(state);
            return this;
        }

        @Override public DataState with(ViewState state)
        {
            viewStates.add(state);
            return this;
        }

        @Override public DataState with(InstanceState state)
        {
            instanceStates.add(state);
            return this;
        }

        /**
         * Replaces the set rather than adding to it, so a set returned earlier by getSampleStates
         * no longer reflects this state.
         */
        @Override public DataState withAnySampleState()
        {
            sampleStates = EnumSet.allOf(SampleState.class);
            return this;
        }

        @Override public DataState withAnyViewState()
        {
            viewStates = EnumSet.allOf(ViewState.class);
            return this;
        }

        @Override public DataState withAnyInstanceState()
        {
            instanceStates = EnumSet.allOf(InstanceState.class);
            return this;
        }

        /**
         * Adds the two not-alive states to whatever is already present. An alive state added
         * before this call stays in the set.
         */
        @Override public DataState withNotAliveInstanceStates()
        {
            instanceStates.add(InstanceState.NOT_ALIVE_DISPOSED);
            instanceStates.add(InstanceState.NOT_ALIVE_NO_WRITERS);
            return this;
        }

        @Override public DataState clone()
        {
            // EnumSet.copyOf of an EnumSet works even when the set is empty, so cloning a freshly
            // created state is fine.
            DataStateImpl newState = new DataStateImpl(EnumSet.copyOf(this.sampleStates), EnumSet.copyOf(this.viewStates), EnumSet.copyOf(this.instanceStates));
            return newState;
        }
    }

    /**
     * Removes only the first entry equal to the argument and does nothing if it is absent.
     * closeContainedEntities needs readers to be removed this way when they close.
     */
    public final void removeReader(DataReaderImpl<?> sdrImpl)
    {
        readers.remove(sdrImpl);
    }

    /**
     * Always false for this class, which is never treated as a built-in subscriber.
     */
    public boolean isBuiltin()
    {
        return false;
    }
}
