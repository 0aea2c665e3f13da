/*
 * Concrete topic that creates a DDSI topic from the given participant when constructed and keeps
 * it in ddsiTopic. That field doubles as the open or closed flag: non-null means open, and close
 * sets it to null. After that, the environment, instance handle, parent and retain calls throw
 * AlreadyClosedExceptionImpl. Readers are tracked here in a list of DataReaderImpl, alongside the
 * writer list kept by the base class.
 */
package com.quavivex.cafe.topic;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.sub.DataReaderImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.omg.dds.core.DDSException;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.sub.DataReader;
import org.omg.dds.topic.TopicQos;
import org.omg.dds.type.TypeSupport;

/**
 * Implementation of the {@link Topic} interface
 *
 * @param <T> the data type used by this Topic.
 */
public class TopicImpl<T> extends AbstractTopic<T> {
	// The DDSI Topic
	private DDSITopic ddsiTopic;

	/**
	 * Like the writer list, duplicates are allowed and remove drops only the first equal entry.
	 */
	private Collection<DataReaderImpl<T>> associated_readers;

	/**
	 * The constructor that allows specifying the parent where the
	 * Topic is created, the topic name, and a type support instance.
	 *
	 * @param parent the parent where the Topic is created
	 * @param name the topic name
	 * @param typeSupport the type support instance
	 */
	public TopicImpl(DomainParticipantImpl parent, String name,
			TypeSupport<T> typeSupport, int withkey, TopicQos qos, DDSIParticipant ddsiParticipant) throws DDSException {
		super(parent, name, typeSupport, qos);

		this.associated_readers = new ArrayList<DataReaderImpl<T>>();
		// The Java type name has its dots replaced with "::" before being sent to the DDSI layer,
		// so a type named a.b.Msg is created as a::b::Msg; the regex "\\." matches a literal dot
		// only.
		try {
			if (qos != null) {
				// The QoS policies are copied into a fresh list so the DDSI layer receives a List
				// rather than the QoS map's value view.
				List<QosPolicy> pol = new ArrayList<QosPolicy>();
				pol.addAll(qos.values());
				this.ddsiTopic = ddsiParticipant.create_topic(name,typeSupport.getTypeName().replaceAll("\\.", "::"),withkey, pol);
			} else {
				// With no QoS given, the DDSI layer gets a null policy list instead of an empty
				// one.
				this.ddsiTopic = ddsiParticipant.create_topic(name,typeSupport.getTypeName().replaceAll("\\.", "::"),withkey, null);
			}
		} catch (DDSIException e){
			// A DDSI failure becomes a PreconditionNotMetExceptionImpl with the same message, and
			// construction fails, so no topic object is produced.
			throw new PreconditionNotMetExceptionImpl(e.getMessage());
		}
	}

	public DDSITopic getDDSITopic() {
		if (this.ddsiTopic != null)
			return this.ddsiTopic;
		else
			throw new AlreadyClosedExceptionImpl("Topic is closed; can't get DDSITopic");
	}
	
	@Override 
	public void close() {
		// The null check makes close idempotent: a second call on a closed topic returns quietly
		// instead of throwing.
		if (this.ddsiTopic != null) {
			if (!this.associated_writers.isEmpty())
				throw new PreconditionNotMetExceptionImpl("Can't close Topic " + this.name + ": one or more DataWriters still use it");
			if (!this.associated_readers.isEmpty())
				throw new PreconditionNotMetExceptionImpl("Can't close Topic " + this.name + ": one or more DataReaders still use it");
			// The parent is updated before ddsiTopic is cleared; if either usage check throws,
			// neither step happens and the topic stays open.
			this.parent.remove_topic(this);
			this.ddsiTopic = null;
		}
	}

	public ServiceEnvironment getEnvironment() {
		if (this.ddsiTopic != null)
			return DomainParticipantFactoryImpl.getServiceEnvironment();
		else
			throw new AlreadyClosedExceptionImpl("Topic is closed; can't get Environment");
	}

	public InstanceHandle getInstanceHandle() {
		if (this.ddsiTopic != null)
			return this.handle;
		else
			throw new AlreadyClosedExceptionImpl("Topic is closed; can't get instance handle");
	}

	/** 
	 * Get a DomainParticipant
	 * @return
	 */
	public DomainParticipant getParent() {
		if (this.ddsiTopic != null)
			return this.parent;
		else
			throw new AlreadyClosedExceptionImpl("Topic is closed; can't get parent");

	}

	/**
	 * Succeeds without effect on an open topic and throws only once the topic is closed.
	 */
	public void retain() {
		if (this.ddsiTopic == null)
			throw new AlreadyClosedExceptionImpl("Topic is closed; can't retain");

	}

	/**
	 * Returns the internal list itself, so callers see later additions and removals and can change
	 * it directly.
	 */
	public Collection<DataReaderImpl<T>> getAssociatedDataReaders() {
		return this.associated_readers;
	}
	
	public void add_associated_reader(DataReader<T> reader) {
		// The cast is checked against DataReaderImpl at run time, so any other DataReader
		// implementation causes a ClassCastException here.
		this.associated_readers.add((DataReaderImpl<T>) reader);
	}
	
	public void remove_associated_reader(DataReader<T> reader) {
		this.associated_readers.remove(reader);
	}
}
