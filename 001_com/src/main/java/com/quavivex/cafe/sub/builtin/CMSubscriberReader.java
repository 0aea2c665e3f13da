/*
 * Caches CM subscriber samples whose incoming data is already CMSubscriberData, so toSample is
 * only a type check that yields null for any other Data.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.dcps.keys.KeyBuilder;
import com.quavivex.cafe.ddsi.CMSubscriberData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.topic.builtin.BuiltinTopicKeyHelper;

public final class CMSubscriberReader extends BuiltinTopicReader<CMSubscriberData> {
    public CMSubscriberReader(BuiltinDataReader<?> enclosingInstance, int depth) {
        super(enclosingInstance,
                (KeyBuilder<CMSubscriberData>) (KeyBuilder) new BuiltinTopicKeyHelper(),
                depth);
    }

    @Override
    protected final CMSubscriberData toSample(Data data){
        if(data instanceof CMSubscriberData){
            return (CMSubscriberData) data;
        } else {
            return null;
        }
    }

    @Override
    protected final void removeInstance(Data data) {
        // no per-instance state to remove
    }

    @Override
    protected final Object[] extractKeyFields(CMSubscriberData sample) {
        // The key is the participant id followed by the subscriber id, the order fillKeyFields
        // reads as fields[0] and fields[1].
        return new Object[]{sample.getParticipantId(), sample.getId()};
    }
}
