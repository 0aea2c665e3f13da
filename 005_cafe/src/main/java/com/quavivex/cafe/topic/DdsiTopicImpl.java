/*
 * Topic backed by a DDSI-layer topic that the given DDSI participant creates at construction. The
 * constructor passes the topic name, the IDL-style type name, the domain id and the QoS policies
 * as a list, or null when no QoS is given. The ddsiTopic field doubles as the open flag. close
 * sets it to null after checking that no writers or readers remain and after unregistering from
 * the participant. Once it is null, the accessors throw AlreadyClosedExceptionImpl. Readers are
 * kept in a list of DdsiDataReader.
 */
package com.quavivex.cafe.topic;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.CafeParticipantFactory;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.sub.DdsiDataReader;

import java.util.ArrayList;
import java.util.Collection;

import org.omg.dds.core.DDSException;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.QosPolicy.ForTopic;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.sub.DataReader;
import org.omg.dds.topic.TopicQos;
import org.omg.dds.type.TypeSupport;

public final class DdsiTopicImpl<TYPE> extends BaseTopic<TYPE>
{
	/**
	 * Non-null while the topic is open; null after a successful close.
	 */
	private DDSITopic ddsiTopic;
	/**
	 * Filled through addReader and checked by close, which refuses while it is non-empty.
	 */
	private Collection<DdsiDataReader<TYPE>> readers;

	public DdsiTopicImpl(DomainParticipantImpl participant, String topicName,
			TypeSupport<TYPE> typeSupport, int domainId, TopicQos qos,
			DDSIParticipant ddsiParticipant) throws DDSException
	{
		super(participant, topicName, typeSupport, qos);
		this.readers = new ArrayList<>();
		try {
			// Java package separators become IDL scope separators in the type name
			if(qos == null) {
				// replaceAll takes a regex, so the dot is escaped; a type name such as a.b.C
				// becomes a::b::C.
				this.ddsiTopic = ddsiParticipant.create_topic(topicName,
						typeSupport.getTypeName().replaceAll("\\.", "::"),
						domainId, null);
			} else {
				// Every value of the QoS map is copied, including null values; a TopicQosImpl
				// built by its own constructor holds null for three of its policies.
				ArrayList<ForTopic> policyList = new ArrayList<ForTopic>();
				policyList.addAll(qos.values());
				this.ddsiTopic = ddsiParticipant.create_topic(topicName,
						typeSupport.getTypeName().replaceAll("\\.", "::"),
						domainId, policyList);
			}
		} catch (DDSIException e) {
			// A DDSI failure during creation reaches the caller as a precondition failure with the
			// same message.
			throw new PreconditionNotMetExceptionImpl(e.getMessage());
		}
	}

	public final DDSITopic getDdsiTopic()
	{
		if (ddsiTopic != null) {
			return ddsiTopic;
		}
		throw new AlreadyClosedExceptionImpl("Topic is closed; "
				+ "can't get DDSITopic");
	}

	@Override
	public final void close()
	{
		// A second close finds ddsiTopic already null and does nothing.
		if (this.ddsiTopic != null) {
			// Writers are checked before readers, so when both remain the writer message is the
			// one reported.
			if (!writers.isEmpty()) {
				throw new PreconditionNotMetExceptionImpl(
						"Can't close Topic " + name
								+ ": one or more DataWriters still use it");
			}
			if (!readers.isEmpty()) {
				throw new PreconditionNotMetExceptionImpl(
						"Can't close Topic " + name
								+ ": one or more DataReaders still use it");
			}
			// The topic is unregistered first; if removeTopic throws, ddsiTopic stays set and the
			// topic stays open.
			domainParticipant.removeTopic(this);
			this.ddsiTopic = null;
		}
	}

	@Override
	public final ServiceEnvironment getEnvironment()
	{
		if (ddsiTopic != null) {
			return CafeParticipantFactory.getServiceEnvironment();
		}
		throw new AlreadyClosedExceptionImpl("Topic is closed; "
				+ "can't get Environment");
	}

	@Override
	public final InstanceHandle getInstanceHandle()
	{
		if (ddsiTopic != null) {
			return this.instanceHandle;
		}
		throw new AlreadyClosedExceptionImpl("Topic is closed; "
				+ "can't get instance handle");
	}

	@Override
	public final void retain()
	{
		// Has no other effect; it only rejects a closed topic.
		if (ddsiTopic == null) {
			throw new AlreadyClosedExceptionImpl("Topic is closed; "
					+ "can't retain");
		}
	}

	@Override
	public final DomainParticipant getParent()
	{
		if (ddsiTopic != null) {
			return this.domainParticipant;
		}
		throw new AlreadyClosedExceptionImpl("Topic is closed; "
				+ "can't get parent");
	}

	@Override
	public final Collection<DdsiDataReader<TYPE>> getReaders() {
		// Returns the live list, so callers see later additions and removals.
		return readers;
	}

	@Override
	public final void addReader(DataReader<TYPE> reader) {
		// The cast turns any reader that is not a DdsiDataReader into a ClassCastException here,
		// before the list changes.
		this.readers.add((DdsiDataReader<TYPE>) reader);
	}

	@Override
	public final void removeReader(DataReader<TYPE> reader) {
		// Removes one matching entry found by equals.
		this.readers.remove(reader);
	}

}
