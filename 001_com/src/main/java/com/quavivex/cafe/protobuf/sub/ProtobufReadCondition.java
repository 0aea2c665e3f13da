/*
 * Gives a protobuf reader a read condition by creating a condition on its inner IDL reader and
 * forwarding the trigger value, state sets, closing and wait-set handling to that condition. The
 * inner condition is linked back to this wrapper through its outer field, while getParent reports
 * the protobuf reader instead of the inner one. Because the trigger value comes from the inner
 * condition, it reflects the samples in the inner reader's cache.
 */
package com.quavivex.cafe.protobuf.sub;

import com.quavivex.cafe.core.AttachableCondition;
import com.quavivex.cafe.core.WaitSetImpl;
import com.quavivex.cafe.sub.DataReaderImpl;
import com.quavivex.cafe.sub.ReadConditionImpl;

import java.util.Set;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.InstanceState;
import org.omg.dds.sub.ReadCondition;
import org.omg.dds.sub.SampleState;
import org.omg.dds.sub.Subscriber;
import org.omg.dds.sub.ViewState;

public final class ProtobufReadCondition<PROTOBUF_TYPE, DDS_TYPE extends IDLEntity>
        implements AttachableCondition, ReadCondition<PROTOBUF_TYPE> {

    private ProtobufDataReader<PROTOBUF_TYPE, DDS_TYPE> reader;
    private DataReaderImpl<DDS_TYPE> ddsReader;
    /**
     * Every method except getParent forwards to this condition.
     */
    private ReadConditionImpl<?> ddsCondition;

    /**
     * The condition is created on the inner reader, so it triggers on that reader's samples. The
     * cast to ReadConditionImpl gives access to the wait-set hooks used below; the inner condition
     * triggers wait sets with this one, the condition the user attached.
     */
    @SuppressWarnings("unchecked")
    public ProtobufReadCondition(ProtobufDataReader<PROTOBUF_TYPE, DDS_TYPE> reader,
            Subscriber.DataState states) {
        this.reader = reader;
        this.ddsReader = this.reader.ddsReader;
        // If the inner reader returns a ReadCondition of another class, this cast throws
        // ClassCastException.
        this.ddsCondition = (ReadConditionImpl<?>) ddsReader.createReadCondition(states);
        this.ddsCondition.outer = this;
    }

    @Override
    public final boolean getTriggerValue() {
        return ddsCondition.getTriggerValue();
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        return ddsCondition.getEnvironment();
    }

    @Override
    public final Set<SampleState> getSampleStates() {
        return ddsCondition.getSampleStates();
    }

    @Override
    public final Set<ViewState> getViewStates() {
        return ddsCondition.getViewStates();
    }

    @Override
    public final Set<InstanceState> getInstanceStates() {
        return ddsCondition.getInstanceStates();
    }

    @Override
    public final DataReader<PROTOBUF_TYPE> getParent() {
        // Returns the protobuf reader, so callers see the protobuf type rather than the IDL reader
        // that owns the inner condition.
        return reader;
    }

    @Override
    public final void close() {
        // Only the inner condition is closed; closed() then reports that condition's state.
        ddsCondition.close();
    }

    @Override
    public final void attachWaitSet(WaitSetImpl waitset) {
        ddsCondition.attachWaitSet(waitset);
    }

    @Override
    public final void detachWaitSet(WaitSetImpl waitset) {
        ddsCondition.detachWaitSet(waitset);
    }

    @Override
    public final void detachAllWaitSets() {
        ddsCondition.detachAllWaitSets();
    }

    @Override
    public final void trigger() {
        ddsCondition.trigger();
    }

    @Override
    public final boolean closed() {
        return ddsCondition.closed();
    }

}
