/*
 * Type support for builtin types, identified by a Java class. Data objects are created by
 * reflection and the type name is the class's fully qualified name. Reader creation enforces that
 * both the subscriber and the topic are the builtin variants before building a
 * BuiltinDataReaderImpl. Writer creation and IDL lookup always throw.
 */
package com.quavivex.cafe.type;

import com.quavivex.cafe.core.IllegalOperationExceptionImpl;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.pub.DataWriterImpl;
import com.quavivex.cafe.pub.PublisherImpl;
import com.quavivex.cafe.sub.AbstractDataReader;
import com.quavivex.cafe.sub.SubscriberImpl;
import com.quavivex.cafe.sub.builtin.BuiltinDataReaderImpl;
import com.quavivex.cafe.sub.builtin.BuiltinSubscriberImpl;
import com.quavivex.cafe.topic.AbstractTopic;
import com.quavivex.cafe.topic.TopicImpl;
import com.quavivex.cafe.topic.builtin.BuiltinTopicImpl;

import java.util.Collection;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.Status;
import org.omg.dds.pub.DataWriterQos;
import org.omg.dds.sub.DataReaderQos;
import org.omg.dds.topic.TopicListener;
import org.omg.dds.topic.TopicQos;

/**
 * Type support for builtin topic types. Creates readers for builtin topics;
 * datawriters are not supported.
 */
public final class BuiltinTypeSupport<TYPE> extends AbstractTypeSupport<TYPE> {

	/**
	 * Used both to create samples and to name the type.
	 */
	private final Class<TYPE> type;

	public BuiltinTypeSupport(final Class<TYPE> type) {
		this.type = type;
	}

	@Override
	public final ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	@Override
	public final TYPE newData() {
		try {
			// Needs an accessible no-argument constructor; any reflective failure becomes a
			// RuntimeException that carries only the class name.
			return type.newInstance();
		} catch (final Exception e) {
			throw new RuntimeException("Unable to instanciate "
					+ type.getName());
		}
	}

	@Override
	public final Class<TYPE> getType() {
		return type;
	}

	@Override
	public final String getTypeName() {
		// Fully qualified, e.g. a class Foo in package a.b gives "a.b.Foo".
		return type.getName();
	}

	@Override
	public final AbstractTopic<TYPE> createTopic(
			final DomainParticipantImpl participant, final String name,
			final int id, final TopicQos qos,
			final TopicListener<TYPE> listener, final Collection<Class<? extends Status>> statusMask, final DDSIParticipant ddsiParticipant) {
		// This yields a TopicImpl, not a BuiltinTopicImpl; listener and statusMask are dropped.
		return new TopicImpl<TYPE>(participant, name, this, id, qos,
				ddsiParticipant);
	}

	@Override
	public final Class<? extends IDLEntity> getIDLType() {
		// Builtin types have no IDL class, so callers must not ask for one here.
		throw new PreconditionNotMetExceptionImpl(
				"No IDL type for a Builtin-topic");
	}

	@Override
	public final AbstractDataReader<TYPE> createDataReader(
			final SubscriberImpl subscriber, final AbstractTopic<TYPE> topic,
			final DataReaderQos qos, final DDSIParticipant participant,
			final String structName) {
		// A null subscriber passes this check and reaches the constructor as null, because casting
		// null never fails.
		if (subscriber != null && subscriber instanceof BuiltinSubscriberImpl == false) {
			throw new IllegalOperationExceptionImpl(
					"Cannot create a DataReader for a BuiltinTopic with a non-BuiltinSubscriber");
		}
		// The same rule holds for topics: null passes, while a TopicImpl, which is what
		// createTopic returns, is rejected here.
		if (topic != null && topic instanceof BuiltinTopicImpl == false) {
			throw new IllegalOperationExceptionImpl(
					"Cannot create a DataReader for a BuiltinTopic with a non-BuiltinTopic");
		}
		// Both casts are safe from ClassCastException after the two checks above.
		return new BuiltinDataReaderImpl<TYPE>((BuiltinSubscriberImpl) subscriber,
				(BuiltinTopicImpl) topic);
	}

	@Override
	public final DataWriterImpl<TYPE> createDataWriter(
			final PublisherImpl publisher, final AbstractTopic<TYPE> topic,
			final DataWriterQos qos, final DDSIParticipant ddsiParticipant,
			final String structName) {
		// No writer is ever built; the topic name is only used in the message.
		throw new IllegalOperationExceptionImpl(
				"Cannot create a DataWriter for BuiltinTopic "
						+ topic.getName());
	}
}
