/*
 * Serves subscriber records that arrive as CMSubscriberData, returning each one as its own sample
 * and keying it by participant id and subscriber id.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.CMSubscriberData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.topic.builtin.EndpointKeyFactory;

public final class BuiltinSubscriberCache extends AbstractBuiltinReader {

    public BuiltinSubscriberCache(BuiltinDataReader reader, int maxDepth) { 
        super(reader, new EndpointKeyFactory(), maxDepth);
    } 
    
    private static Object[] subscriberKeyOf(CMSubscriberData subKey) {
        return new Object[] { subKey.getParticipantId(), subKey.getId() };
    }
    
    private static CMSubscriberData asSubscriberData(Data data) {
        if (data instanceof CMSubscriberData) {
            return (CMSubscriberData)data;
        } else {
            return null;
        }           
    }

    /**
     * No per-instance fields exist here, so removal has nothing to clean up.
     */
    @Override
    protected final void removeInstance(Data data) { 
        // NOOP
    }
    
    /**
     * Returns the same reference as the sample; any other Data type gives null.
     */
    @Override
    protected final Object toSample(Data data) {
        if (data instanceof CMSubscriberData) return (CMSubscriberData)data;
        return null;
            
    }
    
    /**
     * Two-element key array: participantId at index 0 and id at index 1, matching how fillKeyValue
     * in BuiltinDataReader writes them back.
     */
    @Override
    protected final Object[] getKeyValues(Object sample) {
        CMSubscriberData sampleData = (CMSubscriberData)sample;
        return new Object[]{sampleData.getParticipantId(), sampleData.getId()};
    }
}
