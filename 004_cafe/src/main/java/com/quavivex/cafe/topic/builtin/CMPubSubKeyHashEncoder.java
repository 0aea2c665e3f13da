package com.quavivex.cafe.topic.builtin;

import com.quavivex.cafe.dcps.keys.InstanceHandleImpl;
import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.entities.data.CMPubSubTopicData;

public class CMPubSubKeyHashEncoder implements KeyHashEncoder<CMPubSubTopicData> {
        
    @Override
    public InstanceHandleImpl encode(CMPubSubTopicData object) {
        int[] key = object.getParticipantId().getValue();
        int id = object.getId();
        // Each int part fills its own 32-bit half, and the id fills the last slot. Participant {1, 2,
        // 3} with id 7 gives hash2 = 12884901895.
        long hash1 = ((long) key[0] << 32) | (key[1] & 0xFFFFFFFFL);
        long hash2 = ((long) key[2] << 32) | (id & 0xFFFFFFFFL);
        return new InstanceHandleImpl(hash1, hash2, null);
    }
    
}
