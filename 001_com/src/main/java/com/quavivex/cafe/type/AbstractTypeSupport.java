/*
 * Base for type supports that also act as factories. Each subclass chooses which topic, data
 * reader and data writer classes are built for its type, and which IDL class backs the type. In
 * this document, BuiltinTypeSupport builds readers only, and ClassTypeSupport builds TopicImpl,
 * DataReaderImpl and DataWriterImpl.
 */
package com.quavivex.cafe.type;

import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.pub.DataWriterImpl;
import com.quavivex.cafe.pub.PublisherImpl;
import com.quavivex.cafe.sub.AbstractDataReader;
import com.quavivex.cafe.sub.SubscriberImpl;
import com.quavivex.cafe.topic.AbstractTopic;

import java.util.Collection;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.dds.core.status.Status;
import org.omg.dds.pub.DataWriterQos;
import org.omg.dds.sub.DataReaderQos;
import org.omg.dds.topic.TopicListener;
import org.omg.dds.topic.TopicQos;
import org.omg.dds.type.TypeSupport;

import com.quavivex.cafe.domain.DomainParticipantImpl;

public abstract class AbstractTypeSupport<TYPE> extends TypeSupport<TYPE>{

    /**
     * Builds the topic object for this type; the ddsiTopicId and the DDSI participant are passed
     * to the implementation along with the QoS.
     */
    public abstract AbstractTopic<TYPE> createTopic(DomainParticipantImpl domainParticipant,
            String name,
            int ddsiTopicId,
            TopicQos qos,
            TopicListener<TYPE> listener,
            Collection<Class<? extends Status>> mask,
            DDSIParticipant ddsiParticipant);

    /**
     * The topic passed in is expected to be one created by the same subclass's createTopic, since
     * implementations cast it to their own topic class.
     */
    public abstract AbstractDataReader<TYPE> createDataReader(SubscriberImpl subscriberImpl, AbstractTopic<TYPE> topic, DataReaderQos qos, DDSIParticipant participant, String structName);
    public abstract DataWriterImpl<TYPE> createDataWriter(PublisherImpl publisherImpl, AbstractTopic<TYPE> topic, DataWriterQos qos, DDSIParticipant participant, String topicName);
    /**
     * May throw when the type has no IDL class, as BuiltinTypeSupport does.
     */
    public abstract Class<? extends IDLEntity> getIDLType();
}
