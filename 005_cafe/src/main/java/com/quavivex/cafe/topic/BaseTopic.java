/*
 * Abstract base for a topic bound to one domain participant. It holds the participant, the type
 * support, the topic name, the QoS and an instance handle made from the topic itself. It also
 * keeps a list of the writers that attach through addWriter and removeWriter. Readers are left to
 * subclasses through three abstract methods, so each concrete topic picks its own reader
 * collection. close refuses while any writer is attached and otherwise unregisters the topic from
 * its participant.
 */
package com.quavivex.cafe.topic;

import com.quavivex.cafe.dcps.keys.InstanceHandleImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.CafeParticipantFactory;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.pub.DataWriterImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventListener;
import java.util.Set;

import org.omg.dds.core.EntityQos;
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

public abstract class BaseTopic<TYPE> implements Topic
{
	/**
	 * Created once in the constructor from this topic and returned unchanged by getInstanceHandle,
	 * so the handle stays the same for the topic's whole life.
	 */
	protected final InstanceHandleImpl instanceHandle;
	protected final TypeSupport<TYPE> typeSupport;
	protected final DomainParticipantImpl domainParticipant;
	/**
	 * A plain list, so the same writer added twice is held twice and must be removed twice before
	 * close will succeed.
	 */
	protected Collection<DataWriterImpl<TYPE>> writers;
	protected String name;
	/**
	 * Stored exactly as passed, so getQos and getTopicQos return null when the topic was built
	 * with a null QoS.
	 */
	protected TopicQos qos;

	public BaseTopic(DomainParticipantImpl domainParticipant, String topicName, TypeSupport<TYPE> typeSupport,
			TopicQos qos)
	{
		this.domainParticipant = domainParticipant;
		this.typeSupport = typeSupport;
		this.instanceHandle = new InstanceHandleImpl(this);
		this.writers = new ArrayList<>();
		// The name is fixed here, and getName and the subclass's error messages read it.
		this.name = topicName;
		this.qos = qos;
	}

	@Override
	public void setListener(EventListener listener, Class[] statusClasses)
	{
		Arrays.asList(statusClasses);
		unsupportedOperation();
	}

	@Override
	public void setListener(EventListener listener, Collection statusClasses)
	{
		unsupportedOperation();
	}

	@Override
	public void setListener(EventListener listener)
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public EventListener getListener()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public TypeSupport<TYPE> getTypeSupport()
	{
		return this.typeSupport;
	}

	@Override
	public TopicDescription cast()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public String getTypeName()
	{
		// Taken from the type support on every call rather than stored, so it always matches the
		// type support's current answer.
		return typeSupport.getTypeName();
	}

	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Only writers are checked here; a subclass that tracks readers overrides close to check those
	 * as well.
	 */
	@Override
	public void close()
	{
		// Any attached writer blocks close, and the topic then stays registered with its
		// participant.
		if (!writers.isEmpty()) {
			throw new PreconditionNotMetExceptionImpl();
		}
		domainParticipant.removeTopic(this);
	}

	@Override
	public ServiceEnvironment getEnvironment()
	{
		return CafeParticipantFactory.getServiceEnvironment();
	}

	private static TopicListener defaultListener()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	private static void ignoredOperation()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	private static void unsupportedOperation()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	private static void requireStatusClasses(Class<? extends Status>... statusClasses)
	{
		Arrays.asList(statusClasses);
		unsupportedOperation();
	}

	public TopicQos getTopicQos()
	{
		return qos;
	}

	private static void unsupportedStatus()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void setQos(String key, String value)
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void enable()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Set<Class<? extends Status>> getStatusChanges()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public InstanceHandle getInstanceHandle()
	{
		return this.instanceHandle;
	}

	/**
	 * Does nothing in the base class; subclasses may override it to check whether the topic is
	 * still open.
	 */
	@Override
	public void retain()
	{
	}

	@Override
	public InconsistentTopicStatus getInconsistentTopicStatus()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public StatusCondition<Topic<TYPE>> getStatusCondition()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public DomainParticipant getParent()
	{
		return this.domainParticipant;
	}

	/**
	 * Final, so every subclass shares the same writer tracking that close relies on.
	 */
	public final void addWriter(DataWriterImpl<TYPE> writer) {
		writers.add(writer);
	}

	/**
	 * Collection.remove drops one matching entry found by equals, and a writer that is not present
	 * leaves the list unchanged.
	 */
	public final void removeWriter(DataWriterImpl<TYPE> writer) {
		writers.remove(writer);
	}

	public boolean isActive()
	{
		return false;
	}

	/**
	 * Subclasses supply the reader store; a subclass's close can use it to refuse while readers
	 * remain.
	 */
	public abstract Collection<? extends DataReader<TYPE>> getReaders();

	public abstract void addReader(DataReader<TYPE> reader);

	public abstract void removeReader(DataReader<TYPE> reader);

	@Override
	public void setQos(EntityQos qos)
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * Delegates to getTopicQos, so both methods return the same stored object.
	 */
	@Override
	public EntityQos getQos()
	{
		return getTopicQos();
	}

}
