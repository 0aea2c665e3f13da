/*
 * Caches CM publisher samples whose incoming data is already CMPublisherData, so toSample is only
 * a type check that yields null for any other Data.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.dcps.keys.KeyBuilder;
import com.quavivex.cafe.ddsi.CMPublisherData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.topic.builtin.BuiltinTopicKeyHelper;

public final class CMPublisherReader extends BuiltinTopicReader<CMPublisherData> {
    public CMPublisherReader(BuiltinDataReader<?> enclosingInstance, int depth) {
        super(enclosingInstance,
                (KeyBuilder<CMPublisherData>) (KeyBuilder) new BuiltinTopicKeyHelper(),
                depth);
    }

    @Override
    protected final CMPublisherData toSample(Data data){
        if(data instanceof CMPublisherData){
            return (CMPublisherData) data;
        } else {
            return null;
        }
    }

    @Override
    protected final void removeInstance(Data data) {
        // no per-instance state to remove
    }

    @Override
    protected final Object[] extractKeyFields(CMPublisherData sample) {
        // The key is the participant id followed by the publisher id, the order fillKeyFields
        // reads as fields[0] and fields[1].
        return new Object[]{sample.getParticipantId(), sample.getId()};
    }
}
