/*
 * Base class for a topic: it holds the owning participant, the type support, the name, the QoS and
 * an instance handle, and it tracks the writers that use the topic. Writers register through
 * add_associated_writer and remove_associated_writer, and close refuses to run while any remain;
 * otherwise it asks the parent participant to drop the topic. Subclasses supply reader tracking
 * through the abstract reader methods, so each can choose its own reader type and storage.
 */
package com.quavivex.cafe.topic;

import com.quavivex.cafe.dcps.keys.EntityInstanceHandleImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.pub.DataWriterImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.StatusCondition;
import org.omg.dds.core.status.InconsistentTopicStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.sub.DataReader;
import org.omg.dds.topic.Topic;
import org.omg.dds.topic.TopicDescription;
import org.omg.dds.topic.TopicListener;
import org.omg.dds.topic.TopicQos;
import org.omg.dds.type.TypeSupport;

public  abstract class  AbstractTopic<TYPE> implements Topic<TYPE>  {
	protected final EntityInstanceHandleImpl handle;
	protected final DomainParticipantImpl  parent;
	protected final TypeSupport<TYPE> typeSupport;
	/**
	 * A plain list, so the same writer can be added twice and remove drops only the first equal
	 * entry; a writer added twice and removed once still blocks close.
	 */
	protected Collection<DataWriterImpl<TYPE>> associated_writers;
	protected String name;
	protected TopicQos QoS;
	
	
	public AbstractTopic(DomainParticipantImpl parent,String name,TypeSupport<TYPE> typeSupport,TopicQos qos) {
		this.parent = parent;
		this.typeSupport = typeSupport;
		// The handle is built from this topic object itself, and getInstanceHandle returns that
		// same handle object on every call.
		this.handle = new EntityInstanceHandleImpl(this);
		this.associated_writers = new ArrayList<DataWriterImpl<TYPE>>();
		this.name = name;
		this.QoS = qos;
	}
	
	@Override
	public TypeSupport<TYPE> getTypeSupport() {
		return this.typeSupport;
	}
	
	public <OTHER> TopicDescription<OTHER> cast() {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	public String getTypeName() {
		return this.typeSupport.getTypeName();
	}

	public String getName() {
		return this.name;
	}
	
	/**
	 * Only writers are checked here; subclasses that track readers must check them in their own
	 * close.
	 */
	public void close() {

		// Throws before touching the parent, so a failed close leaves the topic registered and
		// unchanged.
		if(!associated_writers.isEmpty())
			throw new PreconditionNotMetExceptionImpl();


		parent.remove_topic(this);
	}

	public ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	@Override
	public TopicListener<TYPE> getListener() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void setListener(TopicListener<TYPE> listener) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void setListener(TopicListener<TYPE> listener,
			Collection<Class<? extends Status>> statuses) {
		throw new UnsupportedOperationException("Not implemented");
	}

	public void setListener(TopicListener<TYPE> listener,
			Class<? extends Status>... statuses) {
		// Wraps the varargs array in a fixed-size list view and hands it to the collection
		// overload, so both overloads behave the same.
		setListener(listener, Arrays.asList(statuses));
	}

	@Override
	public TopicQos getQos() {
		return QoS;
	}

	@Override
	public void setQos(TopicQos qos) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void setQos(String qosLibraryName, String qosProfileName) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void enable() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Set<Class<? extends Status>> getStatusChanges() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public InstanceHandle getInstanceHandle() {
		return this.handle;
	}

	@Override
	public void retain() {
	}
	
	@Override
	public InconsistentTopicStatus getInconsistentTopicStatus() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public DomainParticipant getParent() {
		return this.parent;
	}
	
	@Override
	public StatusCondition<Topic<TYPE>> getStatusCondition() {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	public void add_associated_writer(DataWriterImpl<TYPE> writer) {
		this.associated_writers.add(writer);
	}
	
	public void remove_associated_writer(DataWriterImpl<TYPE> writer) {
		this.associated_writers.remove(writer);
	}
	
	public boolean isBuiltinTopic() {
		return false;
	}
	
	/**
	 * Subclasses choose how readers are stored; add_associated_reader and remove_associated_reader
	 * are expected to update the same collection this method returns.
	 */
	public abstract Collection<? extends DataReader<TYPE>> getAssociatedDataReaders();
	public abstract void add_associated_reader(DataReader<TYPE> reader);
	public abstract void remove_associated_reader(DataReader<TYPE> reader);
}
