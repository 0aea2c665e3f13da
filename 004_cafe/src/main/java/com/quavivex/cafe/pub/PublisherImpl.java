/*
 * Implements the publisher entity: it keeps a list of the data writers it creates for topics and
 * registers itself with the participant's DDSI layer when constructed. Two flags gate the other
 * methods. Once close has run, most public calls throw an already-closed exception. A writer is
 * enabled either when it is created on an already enabled publisher or later by enable, and in
 * both cases only when the entity-factory policy asks for auto-enable. Closing goes top-down:
 * writers first, then removal from the parent participant.
 */
package com.quavivex.cafe.pub;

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
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;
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

public class PublisherImpl implements Publisher {

	/**
	 * enabled only moves from false to true, through enable; closed is set once by close and never
	 * cleared.
	 */
	protected boolean enabled = false;
	protected boolean closed = false;

	protected PublisherQos qos;
	/**
	 * Writers created here, in creation order; they leave the list through remove_writer.
	 */
	protected Collection<DataWriterImpl<?>> writers;

	protected final EntityInstanceHandleImpl handle;
	protected final DomainParticipantImpl parent;

	/**
	 * Used by the createDataWriter overloads that take no QoS; each publisher starts with its own
	 * fresh default instance.
	 */
	protected DataWriterQos defaultDataWriterQoS;

	public PublisherImpl(DomainParticipantImpl parent, PublisherQos qos) {
		super();
		this.parent = parent;
		this.qos = qos;

		// The handle is built first because it is passed to create_publisher; the DDSI side
		// receives the given QoS's policy values rather than the QoS object.
		handle = new EntityInstanceHandleImpl(this);
		writers = new ArrayList<DataWriterImpl<?>>();

		defaultDataWriterQoS = new DataWriterQoSImpl();

		parent.getDDSIParticipant().create_publisher(handle, qos.values());
	}

	protected boolean isEnabled() {
		return enabled;
	}

	//===================== Entity interface ===============================

	@Override
	public PublisherListener getListener() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void setListener(PublisherListener listener) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void setListener(PublisherListener listener, Collection<Class<? extends Status>> statuses) {
		throw new UnsupportedOperationException("Not implemented");
	}

	public void setListener(PublisherListener listener, Class<? extends Status>... statuses) {
		setListener(listener, Arrays.asList(statuses));
	}

	@Override
	public PublisherQos getQos() {
		if(!closed){
			return qos;
		}
		throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get QoS");
	}

	@Override
	public void setQos(PublisherQos qos) {
		if(!closed){
			// Each given policy replaces its entry in turn. With PublisherQoSImpl every withPolicy
			// returns a new object, so policies the argument lacks keep their current values.
			for(QosPolicy.ForPublisher policy : qos.values()){
				this.qos = this.qos.withPolicy(policy);
			}
			// Existing writers learn of the change through their DDSI writers, each call carrying
			// this publisher's handle and that writer's name.
			for(DataWriterImpl<?> writer : writers){
				writer.ddsiWriter.setQoS(qos.values(), handle, writer.getName());
			}
			return;
		}
		throw new AlreadyClosedExceptionImpl("Publisher is closed; can't set QoS");
	}

	@Override
	public void setQos(String qosLibraryName, String qosProfileName) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void enable() {
		// A publisher can be enabled only under an enabled participant. Calling enable again is
		// allowed and just repeats the writer loop.
		if(parent.isEnabled()){
			enabled = true;
			if (qos.getEntityFactory().isAutoEnableCreatedEntities()) {
				for (DataWriter<?> writer : writers) {
					writer.enable();
				}
			}
			return;
		}
		throw new PreconditionNotMetExceptionImpl("Parent domain participant not yet enabled");
	}

	@Override
	public Set<Class<? extends Status>> getStatusChanges() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public InstanceHandle getInstanceHandle() {
		if(!closed){
			return handle;
		}
		throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get instance handle");		
	}

	//=================== AutoCloseable interface ==============================

	@Override
	public void close() {
		// Writers are closed before the flag is set because closeContainedEntities throws once
		// closed is true; a second close does nothing.
		if(!closed) {
			closeContainedEntities();	
			parent.remove_publisher(this);
			closed = true;
		}
	}

	@Override
	public void retain() {
		if(closed){
			throw new AlreadyClosedExceptionImpl("Publisher is closed; can't retain");				
		}
	}

	//================ DDS.Publisher interface ====================

	@Override
	public ServiceEnvironment getEnvironment() {
		if(!closed){
			return DomainParticipantFactoryImpl.getServiceEnvironment();
		}
		throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get Environment");		
	}

	@Override
	public <TYPE> DataWriter<TYPE> createDataWriter(Topic<TYPE> topic) {
		// Reads the default in force at call time, so a later setDefaultDataWriterQos does not
		// affect writers that already exist.
		return createDataWriter(topic, getDefaultDataWriterQos());
	}

	/**
	 * See DDS.Publisher.create_datawriter(...)
	 */
	public <TYPE> DataWriter<TYPE> createDataWriter(Topic<TYPE> topic, String writerName) {
		return createDataWriter(topic, getDefaultDataWriterQos(),writerName);
	}


	@Override
	public <TYPE> DataWriter<TYPE> createDataWriter(Topic<TYPE> topic, DataWriterQos qos,
			DataWriterListener<TYPE> listener,
			Collection<Class<? extends Status>> statuses) {
		// The writer is created with a null name and the listener is attached afterwards, so the
		// listener is not yet in place during creation or any auto-enable it triggers.
		DataWriter<TYPE> writer = createDataWriter(topic,qos);
		writer.setListener(listener, statuses);
		return writer;
	}

	@Override
	public <TYPE> DataWriter<TYPE> createDataWriter(Topic<TYPE> topic, DataWriterQos qos){
		// A null writer name is handed on to the writer.
		return createDataWriter(topic,qos,null);
	}

	/**
	 * See DDS.Publisher.create_datawriter(...)
	 */
	public <TYPE> DataWriter<TYPE> createDataWriter(Topic<TYPE> topic, DataWriterQos qos, String writerName){
		// Flow: pick the writer class from the topic's type support, record the writer in writers,
		// then enable it at once only if this publisher is enabled and auto-enable is on. Example:
		// with auto-enable on but the publisher not yet enabled, the writer stays disabled until
		// enable() switches it on.
		if(!closed){
			DataWriterImpl<TYPE> result;
			// The topic must be a TopicImpl; any other Topic implementation gives a
			// ClassCastException.
			// A protobuf topic gets the protobuf writer, which converts the messages to the DDS type.
			if (topic.getTypeSupport() instanceof TypeSupportProtobuf) {
				result = ((TypeSupportProtobuf<TYPE, ?>) topic.getTypeSupport()).createDataWriter(this, (TopicImpl<TYPE>) topic, qos, parent.getDDSIParticipant(), writerName);
			} else {
				result = new DataWriterImpl<TYPE>(this, (TopicImpl) topic, qos, parent.getDDSIParticipant(), writerName);
			}
			writers.add(result);
			if (this.qos.getEntityFactory().isAutoEnableCreatedEntities()) {
				if(enabled) result.enable();
			}
			return result;
		}
		throw new AlreadyClosedExceptionImpl("Publisher is closed; can't create DataWriter");		
	}

	public <TYPE> DataWriter<TYPE> createDataWriter(Topic<TYPE> topic,
			DataWriterQos qos, DataWriterListener<TYPE> listener,
			Class<? extends Status>... statuses) {
		return createDataWriter(topic, qos, listener, Arrays.asList(statuses));
	}

	/**
	 * Linear search by topic name that returns the first match in creation order, or null if there
	 * is none. The cast to DataWriter<TYPE> is unchecked.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <TYPE> DataWriter<TYPE> lookupDataWriter(String topicName) {
		if(!closed){
			for(DataWriterImpl<?> writer : writers){
				if(writer.getTopic().getName().equals(topicName)){
					return (DataWriter<TYPE>) writer;
				}
			}
			return null;
		}
		throw new AlreadyClosedExceptionImpl("Publisher is closed; can't lookup DataWriter");				
	}

	/**
	 * Matches by reference to the same Topic object, so a different Topic object with an equal
	 * name does not match.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <TYPE> DataWriter<TYPE> lookupDataWriter(Topic<TYPE> topic) {
		if(!closed){
			for(DataWriterImpl<?> writer : writers){
				if(writer.getTopic() == topic){
					return (DataWriter<TYPE>) writer;
				}
			}
			return null;
		}
		throw new AlreadyClosedExceptionImpl("Publisher is closed; can't lookup DataWriter");
	}

	@Override
	public void closeContainedEntities() {
		if(!closed){
			// Takes the current first writer each time instead of iterating, because closing a
			// writer changes the list. The loop ends only because each writer's close takes it out
			// of writers.
			while(!writers.isEmpty()){
				writers.iterator().next().close();
			}
			return;			
		}
		throw new AlreadyClosedExceptionImpl("Publisher is closed; can't close contained Entities");
	}


	@Override
	public void suspendPublications() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void resumePublications() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void beginCoherentChanges() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void endCoherentChanges() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void waitForAcknowledgments(Duration maxWait)throws TimeoutException {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void waitForAcknowledgments(long maxWait, TimeUnit unit)throws TimeoutException {
		throw new UnsupportedOperationException("Not implemented");
	}



	@Override
	public DataWriterQos getDefaultDataWriterQos() {
		if(!closed){
			// Returns the stored object itself, not a copy.
			return defaultDataWriterQoS;
		}
		throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get default DataWriter QoS");		
	}

	@Override
	public void setDefaultDataWriterQos(DataWriterQos qos) {
		if(!closed){
			// Stores the reference as given, with no copy or check.
			this.defaultDataWriterQoS = qos;
			return;
		}
		throw new AlreadyClosedExceptionImpl("Publisher is closed; can't set default DataWriter QoS");		
	}

	@Override
	public DataWriterQos copyFromTopicQos(DataWriterQos dwQos, TopicQos tQos) {
		if(!closed){
			// Each topic policy replaces the writer's one in turn, so the topic wins for these
			// twelve policies. User data, ownership strength, writer data lifecycle,
			// representation and type consistency come from dwQos. With DataWriterQoSImpl a null
			// topic policy is skipped and each step makes a new copy, leaving dwQos unchanged.
			return dwQos
					.withPolicy(tQos.getDeadline())
					.withPolicy(tQos.getDestinationOrder())
					.withPolicy(tQos.getDurability())
					.withPolicy(tQos.getDurabilityService())
					.withPolicy(tQos.getHistory())
					.withPolicy(tQos.getLatencyBudget())
					.withPolicy(tQos.getLifespan())
					.withPolicy(tQos.getLiveliness())
					.withPolicy(tQos.getOwnership())
					.withPolicy(tQos.getReliability())
					.withPolicy(tQos.getResourceLimits())
					.withPolicy(tQos.getTransportPriority());
		}
		throw new AlreadyClosedExceptionImpl("Publisher is closed; can't copy QoS from Topic");		
	}

	@Override
	public StatusCondition<Publisher> getStatusCondition() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public DomainParticipant getParent(){
		if(!closed){
			return parent;
		}
		throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get parent");		
	}

	public boolean containsEntity(InstanceHandle handle) {
		if(!closed){
			for(DataWriter<?> writer : writers){
				// Compares handles by reference, so only the handle object a writer itself returns
				// will match.
				if(writer.getInstanceHandle() == handle){
					return true;
				}
			}
			return false;
		}
		throw new AlreadyClosedExceptionImpl("Publisher is closed; can't get contained entity");		
	}

	//============================= PRIVATE CAFE API =====================================

	public void remove_writer(DataWriterImpl<?> writer) {
		// Removes by equals, does nothing if the writer is absent, and makes no closed check.
		writers.remove(writer);
	}

	//============================= OBJECT class ========================================

	@Override
	protected void finalize() {
		// Delegates to close, which ignores a second call, so an earlier explicit close makes this
		// a no-op.
		close();
	}

}
