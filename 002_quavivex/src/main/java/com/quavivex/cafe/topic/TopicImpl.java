/*
 * A local topic backed by a DDSI-level topic that the constructor creates. The constructor takes
 * an XML type description and a key list from IDL-generated types, copies the QoS into a policy
 * list and registers the topic with the DDSI participant. A non-null ddsiTopic means the topic is
 * open. close clears it only after checking that no writers or readers remain and after removing
 * the topic from its parent, and from then on the accessors throw an already-closed exception.
 * Readers are tracked in a list kept here, writers in the inherited associated_writers collection.
 */
package com.quavivex.cafe.topic;

import com.quavivex.cafe.dcps.keys.KeyList;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.ddsi.topicdesc.XMLTypeDescriptorFactory;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.sub.DataReaderImpl;
import com.quavivex.cafe.utils.Loggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.dds.core.DDSException;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.sub.DataReader;
import org.omg.dds.topic.TopicQos;
import org.omg.dds.type.TypeSupport;

public class TopicImpl<TYPE> extends AbstractTopic<TYPE> {

    private DDSITopic ddsiTopic;
    private Collection<DataReaderImpl<TYPE>> associated_readers = new ArrayList<DataReaderImpl<TYPE>>();

    public TopicImpl(DomainParticipantImpl parent, String name, TypeSupport<TYPE> typeSupport, int withkey, TopicQos qos, DDSIParticipant ddsiParticipant) throws DDSException {
        super(parent, name, typeSupport, qos);

        // Only IDL-generated types get a type description and subscription keys. For any other
        // type both stay null and a warning is logged.
        Class<TYPE> typeClass = typeSupport.getType();
        String typeDescription = null;
        Collection<String> subscriptionKeys = null;

        if (IDLEntity.class.isAssignableFrom(typeClass)) {
            typeDescription = XMLTypeDescriptorFactory.createDescriptor((Class<? extends IDLEntity>)typeSupport.getType());
            KeyList keylist = typeClass.getAnnotation(KeyList.class);
            if(keylist != null) {
                // Key names come from the KeyList annotation on the type class. Without the
                // annotation the keys stay null.
                subscriptionKeys = Arrays.asList(keylist.keys());
            } else {
                Loggers.LOGGER_GENERAL.warn("The type {} for topic {} has no keylist.", typeSupport.getType(), name);
            }
        } else {
            Loggers.LOGGER_GENERAL.warn("The type {} for topic {} is not generated from IDL. We can't generate a type description.", typeSupport.getType(), name);
        }

        try {
            // With no QoS, policies stay null, so the DDSI layer receives null rather than an
            // empty list.
            List<QosPolicy> policies = null;
            if(qos != null) {
                policies = new ArrayList<QosPolicy>();
                policies.addAll(qos.values());
            }

            // Every dot in the type name is replaced by '::', so a.b.Foo is registered as
            // a::b::Foo.
            this.ddsiTopic = ddsiParticipant.create_topic(
                    name,
                    typeSupport.getTypeName().replaceAll("\\.", "::"),
                    typeDescription,
                    subscriptionKeys,
                    withkey,
                    policies);
        } catch (DDSIException e) {
            // DDSI failures surface as a precondition-not-met exception that carries only the
            // original message.
            throw new PreconditionNotMetExceptionImpl(e.getMessage());
        }

    }

    public DDSITopic getDDSITopic() {
        if(this.ddsiTopic != null) {
            return this.ddsiTopic;
        } else {
            throw new AlreadyClosedExceptionImpl("Topic is closed; can't get DDSITopic");
        }
    }

    @Override
    public void close() {
        // Closing a topic that is already closed does nothing.
        if(this.ddsiTopic != null) {
            // Only close when no writer or reader uses this topic any more
            if(!this.associated_writers.isEmpty()) {
                throw new PreconditionNotMetExceptionImpl("Can't close Topic " + this.name + ": one or more DataWriters still use it");
            }
            if (!this.associated_readers.isEmpty()) {
                throw new PreconditionNotMetExceptionImpl("Can't close Topic " + this.name + ": one or more DataReaders still use it");
            }

            // The parent is told before the field is cleared, so if remove_topic throws, the topic
            // stays open.
            this.parent.remove_topic(this);

            ddsiTopic = null;
        }
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        if(this.ddsiTopic != null) {
            return DomainParticipantFactoryImpl.getServiceEnvironment();
        } else {
            throw new AlreadyClosedExceptionImpl("Topic is closed; can't get Environment");
        }
    }

    @Override
    public InstanceHandle getInstanceHandle() {
        if(this.ddsiTopic != null) {
            return handle;
        } else {
            throw new AlreadyClosedExceptionImpl("Topic is closed; can't get instance handle");
        }
    }

    @Override
    public void retain() {
        // No-op apart from rejecting a closed topic
        if(ddsiTopic == null) {
            throw new AlreadyClosedExceptionImpl("Topic is closed; can't retain");
        }
    }

    @Override
    public DomainParticipant getParent() {
        if(this.ddsiTopic != null) {
            return this.parent;
        } else {
            throw new AlreadyClosedExceptionImpl("Topic is closed; can't get parent");
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made through it affect the check in
     * close.
     */
    @Override
    public Collection<DataReaderImpl<TYPE>> getAssociatedDataReaders() {
        return associated_readers;
    }

    @Override
    public void add_associated_reader(DataReader<TYPE> reader) {
        // The cast expects a DataReaderImpl. Any other DataReader implementation throws
        // ClassCastException here.
        associated_readers.add( (DataReaderImpl<TYPE>) reader);
    }

    @Override
    public void remove_associated_reader(DataReader<TYPE> reader) {
        // Removes the first element equal to the reader. A reader that isn't in the list is
        // ignored.
        associated_readers.remove(reader);
    }

}
