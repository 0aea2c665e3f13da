package com.quavivex.cafe.topic.builtin;

import com.quavivex.cafe.dcps.keys.InstanceHandleImpl;
import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.entities.data.BuiltinTopicData;

public class BuiltinKeyHashEncoder implements KeyHashEncoder<BuiltinTopicData> {
        
    @Override
    public InstanceHandleImpl encode(BuiltinTopicData object) {
        int[] key = object.getKey().getValue();
        // Needs at least three key ints. Key {1, 2, 3} gives i1 = 4294967298 and i2 = 196609.
        long i1 = ((long) key[0] << 32) | (key[1] & 0xFFFFFFFFL);
        long i2 = ((long) key[2] << 16) + 1L;
        return new InstanceHandleImpl(i1, i2, null);
    }
    
}
