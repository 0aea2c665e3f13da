/*
 * Stores an entity's key hash as an EntityKey built from the raw hash bytes and writes it back
 * with EntityKeyWriter.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.messages.parameters.EntityKeyWriter;

import org.jboss.netty.buffer.ChannelBuffer;

public class KeyHashData extends DiscoveredEntityData<EntityKey> {

    @Override
    public void setKeyHash(KeyHash_t keyHash) {
        // The first 12 bytes become the key prefix and bytes 12 to 15 a big-endian entity id, so
        // 00 00 01 C1 gives 0x1C1, which is 449; the hash must hold at least 16 bytes.
        byte[] keybytes = new byte[12];
        System.arraycopy(keyHash.getKeyHash(), 0, keybytes, 0, 12);
        int entityid = (keyHash.getKeyHash()[12] & 0xFF) << 24
                | (keyHash.getKeyHash()[13] & 0xFF) << 16
                | (keyHash.getKeyHash()[14] & 0xFF) << 8
                | (keyHash.getKeyHash()[15] & 0xFF);
        this.keyHash = new EntityKey(keybytes, entityid);
    }

    @Override
    public void writeKeyHash(ChannelBuffer buf) {
        EntityKeyWriter.getInstance().write(buf, this.keyHash);
    }
}
