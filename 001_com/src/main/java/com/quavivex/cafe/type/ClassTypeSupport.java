/*
 * Type support for IDL-generated classes. Instances come from the static create method, which
 * fixes the Java class and the type name given by the caller. It then serves as the factory for
 * TopicImpl topics and for the DataReaderImpl and DataWriterImpl that read and write them. New
 * samples are made by reflection on the stored class.
 */
package com.quavivex.cafe.type;

import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.pub.DataWriterImpl;
import com.quavivex.cafe.pub.PublisherImpl;
import com.quavivex.cafe.sub.DataReaderImpl;
import com.quavivex.cafe.sub.SubscriberImpl;
import com.quavivex.cafe.topic.AbstractTopic;
import com.quavivex.cafe.topic.TopicImpl;

import java.util.Collection;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.pub.DataWriterQos;
import org.omg.dds.sub.DataReaderQos;
import org.omg.dds.topic.TopicListener;
import org.omg.dds.topic.TopicQos;

/**
 * Type support for IDL classes: topics are always TopicImpl, readers DataReaderImpl and
 * writers DataWriterImpl. AbstractTypeSupport is extended raw, so the overrides use raw
 * signatures.
 */
public final class ClassTypeSupport<TYPE extends IDLEntity> extends AbstractTypeSupport {

	/**
	 * Serves as the IDL type and as the source for new samples.
	 */
	private final Class<TYPE> type;

	/**
	 * Supplied by the caller and returned as-is by getTypeName, not derived from the class name.
	 */
	private final String typeName;

	/**
	 * Private so that instances are only obtained through create.
	 */
	private ClassTypeSupport(final Class<TYPE> type, final String typeName) {
		this.type = type;
		this.typeName = typeName;
	}

	public static <T extends IDLEntity> AbstractTypeSupport<T> create(
			final Class<T> type, final String typeName) {
		// The class extends AbstractTypeSupport raw, so typing the result as
		// AbstractTypeSupport<T> needs an unchecked assignment.
		@SuppressWarnings("unchecked")
		final AbstractTypeSupport<T> typeSupport = new ClassTypeSupport<T>(
				type, typeName);
		return typeSupport;
	}

	@Override
	public final ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	private TYPE createInstance() {
		try {
			// Needs an accessible no-argument constructor; failures are rethrown as
			// RuntimeException with only the class name.
			return type.newInstance();
		} catch (Exception e) {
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
		return typeName;
	}

	@Override
	public final AbstractTopic createTopic(
			final DomainParticipantImpl participant, final String name,
			final int id, final TopicQos qos, final TopicListener listener,
			final Collection statusMask, final DDSIParticipant ddsiParticipant) {
		// The listener and status mask are not passed on to the topic.
		return new TopicImpl<TYPE>(participant, name, this, id, qos,
				ddsiParticipant);
	}

	@Override
	public final Class<? extends IDLEntity> getIDLType() {
		// TYPE is bounded by IDLEntity, so the data class itself is the IDL type.
		return getType();
	}

	@Override
	public final DataReaderImpl createDataReader(
			final SubscriberImpl subscriber, final AbstractTopic ttopic,
			final DataReaderQos qos, final DDSIParticipant ddsiParticipant,
			final String structName) {
		// Only TopicImpl topics, as built by createTopic, are accepted. Any other
		// AbstractTopic gives ClassCastException.
		final TopicImpl<TYPE> topic = (TopicImpl<TYPE>) ttopic;

		// The struct name is passed through unchanged for the reader implementation.
		return new DataReaderImpl<TYPE>(subscriber, topic, qos,
				ddsiParticipant, structName);
	}

	@Override
	public final DataWriterImpl createDataWriter(
			final PublisherImpl publisher, final AbstractTopic ttopic,
			final DataWriterQos qos, final DDSIParticipant ddsiParticipant,
			final String structName) {
		// As in createDataReader, a topic that is not a TopicImpl fails with ClassCastException.
		final TopicImpl<TYPE> topic = (TopicImpl<TYPE>) ttopic;
		return new DataWriterImpl<TYPE>(publisher, topic, qos,
				ddsiParticipant, structName);
	}

	@Override
	public final Object newData() {
		// Each call returns a fresh instance built from the stored class.
		return createInstance();
	}
}
