/*
 * Implements a subscriber entity that creates, tracks and closes its data readers and holds its
 * own QoS and a default reader QoS. The public constructor registers the subscriber with the
 * parent's DDSI participant. createDataReader picks a protobuf reader or a DataReaderImpl from the
 * topic's type support, adds it to readers, and enables it only when this subscriber is enabled
 * and auto-enable is set. enable() needs an enabled parent. close() closes the readers, detaches
 * from the parent, then marks the subscriber closed, after which most accessors throw. The inner
 * DataStateImpl is the mutable set of sample, view and instance states used to select samples.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.dcps.keys.EntityInstanceHandleImpl;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.protobuf.type.TypeSupportProtobuf;
import com.quavivex.cafe.topic.TopicImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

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

public class SubscriberImpl implements Subscriber {

    /**
     * Mutable: the with methods change the sets in place and return this, so every holder of the
     * same instance sees the change; clone() gives an independent copy.
     */
    public class DataStateImpl implements Subscriber.DataState {

        private EnumSet<SampleState> sampleStates;
        private EnumSet<ViewState> viewStates;
        private EnumSet<InstanceState> instanceStates;

        /**
         * All three sets start empty, so a new state matches nothing until states are added.
         */
        private DataStateImpl() {
            sampleStates = EnumSet.noneOf(SampleState.class);
            viewStates = EnumSet.noneOf(ViewState.class);
            instanceStates = EnumSet.noneOf(InstanceState.class);
        }

        /**
         * Stores the given sets without copying; clone() passes fresh copies so the two states
         * stay apart.
         */
        private DataStateImpl(EnumSet<SampleState> sampleStates, EnumSet<ViewState> viewStates, EnumSet<InstanceState> instanceStates) {
            this.sampleStates = sampleStates;
            this.viewStates = viewStates;
            this.instanceStates = instanceStates;
        }

        @Override
        public ServiceEnvironment getEnvironment() {
            return DomainParticipantFactoryImpl.getServiceEnvironment();
        }

        @Override
        public Set<SampleState> getSampleStates() {
            // Returns the live set, so a caller that changes it changes this state.
            return sampleStates;
        }

        @Override
        public Set<ViewState> getViewStates() {
            return viewStates;
        }

        @Override
        public Set<InstanceState> getInstanceStates() {
            return instanceStates;
        }

        @Override
        public DataState with(SampleState state) {
            sampleStates.add(state);
            return this;
        }

        @Override
        public DataState with(ViewState state) {
            viewStates.add(state);
            return this;
        }

        @Override
        public DataState with(InstanceState state) {
            instanceStates.add(state);
            return this;
        }

        @Override
        public DataState withAnySampleState() {
            // Replaces the set object rather than adding to it, so a set obtained earlier from
            // getSampleStates no longer follows this state. The same holds for the other two
            // withAny methods.
            sampleStates = EnumSet.allOf(SampleState.class);
            return this;
        }

        @Override
        public DataState withAnyViewState() {
            viewStates = EnumSet.allOf(ViewState.class);
            return this;
        }

        @Override
        public DataState withAnyInstanceState() {
            instanceStates = EnumSet.allOf(InstanceState.class);
            return this;
        }

        @Override
        public DataState withNotAliveInstanceStates() {
            // Adds both NOT_ALIVE states and keeps ALIVE if it was already present.
            instanceStates.add(InstanceState.NOT_ALIVE_DISPOSED);
            instanceStates.add(InstanceState.NOT_ALIVE_NO_WRITERS);
            return this;
        }

        @Override
        public DataState clone() {
            // The fields are EnumSets, so the EnumSet overload of copyOf is chosen; it accepts
            // empty sets, and cloning a fresh empty state does not throw.
            return new DataStateImpl(EnumSet.copyOf(sampleStates), EnumSet.copyOf(viewStates),
                    EnumSet.copyOf(instanceStates));
        }

    }

    /**
     * Set only by enable(); createDataReader checks it before auto-enabling a new reader.
     */
    protected boolean enabled = false;
    /**
     * Set once by close(); most getters check it and throw once it is true.
     */
    protected boolean closed = false;
    protected SubscriberQos qos;
    /**
     * Holds every reader created here, in creation order; remove_reader takes a reader out again.
     */
    protected ArrayList<AbstractDataReader<?>> readers;
    protected final EntityInstanceHandleImpl handle;
    protected final DomainParticipantImpl parent;
    protected DataReaderQos defaultDataReaderQoS;

    /**
     * Sets default QoS, handle and an empty reader list but does not register with the DDSI
     * participant; the public constructor does that afterwards.
     */
    protected SubscriberImpl(DomainParticipantImpl parent) {
        this.parent = parent;
        this.qos = new SubscriberQoSImpl();
        this.handle = new EntityInstanceHandleImpl(this);
        this.readers = new ArrayList<AbstractDataReader<?>>();
        this.defaultDataReaderQoS = new DataReaderQoSImpl();
    }

    public SubscriberImpl(DomainParticipantImpl parent, SubscriberQos qos) {
        this(parent);
        this.qos = qos;
        // Runs after this(parent) so the handle exists. It registers that handle and the given
        // policy values with the parent's DDSI participant.
        this.parent.getDDSIParticipant().create_subscriber(this.handle, qos.values());
    }

    protected boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public SubscriberListener getListener() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void setListener(SubscriberListener listener) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void setListener(SubscriberListener listener, Collection<Class<? extends Status>> statuses) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void setListener(SubscriberListener listener, Class<? extends Status>... statuses) {
        setListener(listener,Arrays.asList(statuses));
    }

    @Override
    public SubscriberQos getQos() {
        if (!this.closed) {
            return this.qos;
        } else {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't get QoS");
        }
    }

    @Override
    public void setQos(SubscriberQos qos) {
        if (!this.closed) {
            // Merges rather than replaces: each policy in the argument overwrites the same-class
            // policy, and the others stay. withPolicy returns a new object, hence the reassignment
            // on each pass.
            for(QosPolicy.ForSubscriber policy : qos.values()) {
                this.qos = this.qos.withPolicy(policy);
            }

            // Only readers that are DataReaderImpl get the values pushed to their DDSI reader.
            // These are the argument's values, not the merged QoS.
            for(AbstractDataReader<?> reader : this.readers) {
                if(reader instanceof DataReaderImpl) {
                    DataReaderImpl<?> dri = (DataReaderImpl<?>) reader;
                    dri.getDDSIReader().setQoS(qos.values());
                }
            }
        } else {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't set QoS");
        }
    }

    @Override
    public void setQos(String qosLibraryName, String qosProfileName) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void enable() {
        // Throws PreconditionNotMet unless the parent is enabled. Existing readers are enabled
        // only if the EntityFactory policy has auto-enable set.
        if (this.parent.isEnabled()) {
            this.enabled = true;
            if (this.qos.getEntityFactory().isAutoEnableCreatedEntities()) {
                for (DataReader<?> reader : this.readers) {
                    reader.enable();
                }
            }
        } else {
            throw new PreconditionNotMetExceptionImpl("Parent domain participant not yet enabled");
        }
    }

    @Override
    public Set<Class<? extends Status>> getStatusChanges() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public InstanceHandle getInstanceHandle() {
        if (!this.closed) {
            return handle;
        } else {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't get instance handle");
        }
    }

    @Override
    public void close() {
        // Readers must be closed while closed is still false, because closeContainedEntities
        // throws once it is true. A second close() does nothing.
        if (!this.closed) {
            this.closeContainedEntities();
            this.parent.remove_subscriber(this);
            this.closed = true;
        }
    }

    @Override
    public void retain() {
        // Only checks the closed flag; no reference count is kept.
        if (this.closed) {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't retain");
        }
    }

    @Override
    public ServiceEnvironment getEnvironment() {
      return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public <TYPE> DataReader<TYPE> createDataReader(TopicDescription<TYPE> topic) {
        // Uses the default reader QoS current at this call, so setDefaultDataReaderQos affects
        // only readers created afterwards.
        return this.createDataReader(topic, this.getDefaultDataReaderQos());
    }

    public <TYPE> DataReader<TYPE> createDataReader(TopicDescription<TYPE> topic, String readerName) {
        return this.createDataReader(topic, this.getDefaultDataReaderQos(), readerName);
    }

    @SuppressWarnings("unchecked")
    public <TYPE> DataReader<TYPE> createDataReader(TopicDescription<TYPE> topic, DataReaderQos qos, String readerName) {
        if (!this.closed) {
            AbstractDataReader<TYPE> result;
            // A protobuf topic gets the protobuf reader, which converts the DDS samples to the message type.
            if (((TopicImpl<TYPE>) topic).getTypeSupport() instanceof TypeSupportProtobuf) {
                // The protobuf type support builds the reader itself from this subscriber, the
                // topic, the QoS and the name.
                result = ((TypeSupportProtobuf<TYPE, ?>) ((TopicImpl<TYPE>) topic).getTypeSupport()).createDataReader(this, (TopicImpl<TYPE>) topic, qos, readerName);
            } else {
                result = new DataReaderImpl<TYPE>(this, (TopicImpl<TYPE>) topic, qos, this.parent.getDDSIParticipant(), readerName);
            }
            // The reader is listed before it may be enabled. If auto-enable is off or this
            // subscriber is not yet enabled, it stays disabled; a later enable() turns it on under
            // auto-enable.
            readers.add(result);
            if (this.qos.getEntityFactory().isAutoEnableCreatedEntities() && this.enabled) {
                result.enable();
            }
            return result;
        } else {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't create DataReader");
        }
    }

    @Override
    public <TYPE> DataReader<TYPE> createDataReader(TopicDescription<TYPE> topic, DataReaderQos qos, DataReaderListener<TYPE> listener,
            Collection<Class<? extends Status>> statuses) {
        // The listener is attached after creation, so a reader already auto-enabled runs briefly
        // without it.
        final DataReader<TYPE> reader = this.createDataReader(topic, qos);
        reader.setListener(listener, statuses);
        return reader;
    }

    @Override
    public <TYPE> DataReader<TYPE> createDataReader(TopicDescription<TYPE> topic, DataReaderQos qos) {
        // Delegates with a null reader name.
        return createDataReader(topic, qos, null);
    }

    public <TYPE> DataReader<TYPE> createDataReader(TopicDescription<TYPE> topic, DataReaderQos qos, DataReaderListener<TYPE> listener,
            Class<? extends Status>... statuses) {
        return createDataReader(topic, qos, listener, Arrays.asList(statuses));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <TYPE> DataReader<TYPE> lookupDataReader(String topicName) {
        // Returns the first reader, in creation order, whose topic name matches, or null. The cast
        // does not check TYPE, so a wrong type shows up as a ClassCastException where the samples
        // are used.
        for(AbstractDataReader<?> dataReader : this.readers) {
            if(dataReader.getTopicDescription().getName().equals(topicName)) {
                return (DataReader<TYPE>) dataReader;
            }
        }
        return null;
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    public <TYPE> DataReader<TYPE> lookupDataReader(TopicDescription<TYPE> topicDescription) {
        for(AbstractDataReader<?> dataReader : this.readers) {
            // Needs both topic name and type name to match, so two topics sharing a name but
            // differing in type are told apart.
            if(dataReader.getTopicDescription().getName().equals(topicDescription.getName()) &&
                    dataReader.getTopicDescription().getTypeName().equals(topicDescription.getTypeName())) {
                return (DataReader<TYPE>) dataReader;
            }
        }
        return null;
    }

    public boolean containsEntity(InstanceHandle handle) {
        if (!this.closed) {
            for (AbstractDataReader<?> reader : this.readers) {
                // Compares handles by identity (==), so only the very handle object a reader
                // returns matches, not an equal copy.
                if (reader.getInstanceHandle() == handle) {
                    return true;
                }
            }
            return false;
        } else {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't get contained entity");
        }
    }

    @Override
    public void closeContainedEntities() {
        if (!this.closed) {
            // The loop ends only when the list is empty, so each reader's close must take it out
            // of readers through remove_reader. A for-each over the list would break as the list
            // shrinks during iteration.
            while (!readers.isEmpty()) {
                readers.iterator().next().close();
            }
        } else {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't close contained entities");
        }
    }

    @Override
    public Collection<DataReader<?>> getDataReaders(Collection<DataReader<?>> readers) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Collection<DataReader<?>> getDataReaders(Collection<DataReader<?>> readers, DataState dataState) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void notifyDataReaders() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void beginAccess() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void endAccess() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public DataReaderQos getDefaultDataReaderQos() {
        if (!this.closed) {
            return this.defaultDataReaderQoS;
        } else {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't get default DataReader QoS");
        }
    }

    @Override
    public void setDefaultDataReaderQos(DataReaderQos qos) {
        if (!this.closed) {
            this.defaultDataReaderQoS = qos;
        } else {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't set default DataReader QoS");
        }
    }

    @Override
    public DataReaderQos copyFromTopicQos(DataReaderQos drQos, TopicQos tQos) {
        if (!this.closed) {
            // Copies nine topic policies onto the reader QoS, each withPolicy result feeding the
            // next. Reader-only policies in drQos are kept.
            return drQos
                    .withPolicy(tQos.getDeadline())
                    .withPolicy(tQos.getDestinationOrder())
                    .withPolicy(tQos.getDurability())
                    .withPolicy(tQos.getHistory())
                    .withPolicy(tQos.getLatencyBudget())
                    .withPolicy(tQos.getLiveliness())
                    .withPolicy(tQos.getOwnership())
                    .withPolicy(tQos.getReliability())
                    .withPolicy(tQos.getResourceLimits());
        } else {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't copy QoS from Topic");
        }
    }

    @Override
    public StatusCondition<Subscriber> getStatusCondition() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public DomainParticipant getParent() {
        if (!this.closed) {
            return this.parent;
        } else {
            throw new AlreadyClosedExceptionImpl("Subscriber is closed; can't get parent");
        }
    }

    @Override
    public DataState createDataState() {
        // Each call returns a new state with all sets empty, unlike the fully open state a
        // SelectorImpl starts with.
        return new DataStateImpl();
    }

    /**
     * Removes the DataReader from the list of DataReaders for this Subscriber.
     *
     * @param dataReader the DataReader to be removed.
     */
    public void remove_reader(AbstractDataReader<?> dataReader) {
        this.readers.remove(dataReader);
    }

    /**
     * @return false
     */
    public boolean isBuiltinSubscriber() {
        return false;
    }
}
