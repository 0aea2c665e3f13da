/*
 * Turns a built-in topic sample's integer key into an instance handle. The first two key ints fill
 * the 64-bit hash1 word, the third, shifted left 16 bits and increased by one, forms hash2, and no
 * third handle part is given.
 */
package com.quavivex.cafe.topic.builtin;

import com.quavivex.cafe.dcps.keys.InstanceHandleImpl;
import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.entities.data.BuiltinTopicData;

public class BuiltinKeyHashEncoder implements KeyHashEncoder<BuiltinTopicData> {
        
    @Override
    public InstanceHandleImpl encode(BuiltinTopicData object) {
        int[] key = object.getKey().getValue();
        // Needs at least three key ints. Key {1, 2, 3} gives hash1 = 4294967298 and hash2 = 196609.
        long hash1 = ((long) key[0] << 32) | (key[1] & 0xFFFFFFFFL);
        long hash2 = ((long) key[2] << 16) + 1L;
        return new InstanceHandleImpl(hash1, hash2, null);
    }
    
}
