/*
 * Serves publisher records that arrive as CMPublisherData, passing each one through unchanged as a
 * sample and keying it by participant id and publisher id.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.CMPublisherData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.topic.builtin.EndpointKeyFactory;

public final class BuiltinPublisherCache extends AbstractBuiltinReader {

    public BuiltinPublisherCache(BuiltinDataReader reader, int maxDepth) { 
        super(reader, new EndpointKeyFactory(), maxDepth);
    } 
    
    private static Object[] publisherKeyOf(CMPublisherData pubKey) {
        return new Object[] { pubKey.getParticipantId(), pubKey.getId() };
    }
    
    private static CMPublisherData asPublisherData(Data data) {
        if (data instanceof CMPublisherData) {
            return (CMPublisherData)data;
        } else {
            return null;
        }           
    }

    /**
     * There are no per-instance fields here to clear on removal.
     */
    @Override
    protected final void removeInstance(Data data) { 
        // NOOP
    }
    
    /**
     * The Data object itself is returned as the sample, with the same reference; other Data types
     * give null.
     */
    @Override
    protected final Object toSample(Data data) {
        if (data instanceof CMPublisherData) return (CMPublisherData)data;
        return null;
    }
    
    /**
     * The order is participantId, then id, which is the order fillKeyValue in BuiltinDataReader
     * expects.
     */
    @Override
    protected final Object[] getKeyValues(Object sample) {
        CMPublisherData sampleData = (CMPublisherData)sample;
        return new Object[]{sampleData.getParticipantId(), sampleData.getId()};
    }

        
    
}
