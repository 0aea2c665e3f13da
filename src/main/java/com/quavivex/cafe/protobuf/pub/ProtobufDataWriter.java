package com.quavivex.cafe.protobuf.pub;

import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.protobuf.type.TypeSupportProtobuf;
import com.quavivex.cafe.pub.DataWriterImpl;
import com.quavivex.cafe.pub.PublisherImpl;
import com.quavivex.cafe.topic.TopicImpl;

import java.util.concurrent.TimeoutException;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.Time;
import org.omg.dds.pub.DataWriterQos;

/**
 * Data writer for a protobuf topic. The DDS writer underneath serializes the topic's DDS type
 * (see TypeSupportProtobuf.getType()); every protobuf sample handed to this writer is converted
 * to that type first. The other write, register, unregister and dispose forms end in the ones
 * below.
 */
public final class ProtobufDataWriter<PROTOBUF_TYPE, DDS_TYPE extends IDLEntity>
        extends DataWriterImpl<PROTOBUF_TYPE> {

    protected final TypeSupportProtobuf<PROTOBUF_TYPE, DDS_TYPE> protobufTypeSupport;

    @SuppressWarnings("unchecked")
    public ProtobufDataWriter(PublisherImpl publisher, TopicImpl<PROTOBUF_TYPE> topic,
            DataWriterQos qos, DDSIParticipant ddsiParticipant, String writerName) {
        super(publisher, topic, qos, ddsiParticipant, writerName);
        this.protobufTypeSupport = (TypeSupportProtobuf<PROTOBUF_TYPE, DDS_TYPE>) topic.getTypeSupport();
    }

    // The DDS sample, typed as the writer's type for the DDS writer underneath
    @SuppressWarnings("unchecked")
    private PROTOBUF_TYPE toDds(PROTOBUF_TYPE data) {
        return (PROTOBUF_TYPE) (Object) protobufTypeSupport.protobufToDds(data);
    }

    @Override
    public final InstanceHandle registerInstance(PROTOBUF_TYPE instanceData, Time sourceTimestamp)
            throws TimeoutException {
        return super.registerInstance(toDds(instanceData), sourceTimestamp);
    }

    @Override
    public final void unregisterInstance(InstanceHandle handle, PROTOBUF_TYPE instanceData,
            Time sourceTimestamp) throws TimeoutException {
        super.unregisterInstance(handle, toDds(instanceData), sourceTimestamp);
    }

    @Override
    public final void write(PROTOBUF_TYPE instanceData, Time sourceTimestamp) throws TimeoutException {
        super.write(toDds(instanceData), sourceTimestamp);
    }

    @Override
    public final void write(PROTOBUF_TYPE instanceData, InstanceHandle handle, Time sourceTimestamp)
            throws TimeoutException {
        super.write(toDds(instanceData), handle, sourceTimestamp);
    }

    @Override
    public final void dispose(InstanceHandle instanceHandle, PROTOBUF_TYPE instanceData,
            Time sourceTimestamp) throws TimeoutException {
        super.dispose(instanceHandle, toDds(instanceData), sourceTimestamp);
    }

    @Override
    public final InstanceHandle lookupInstance(PROTOBUF_TYPE keyHolder) {
        return super.lookupInstance(toDds(keyHolder));
    }
}
