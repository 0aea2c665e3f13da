/*
 * Keys discovered data by Guid: a 16-byte key hash splits into a 12-byte GUID prefix and a 4-byte
 * entity ID, and it is written back with the GUID parameter codec.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.messages.parameters.GuidParameterCodec;

import org.jboss.netty.buffer.ChannelBuffer;

public class DiscoveredKeyedData extends DiscoveredData<Guid>
{
    @Override
    public void setKeyHash(KeyHash_t keyHash)
    {
	byte[] guidPrefix = new byte[12] ;
	System.arraycopy(keyHash.getKeyHash(), 0, guidPrefix,0,12) ;
	// Bytes 12 to 15 form the entity ID in big-endian order; for example, 00 00 01 C1 gives
	// 0x000001C1. The key hash must hold at least 16 bytes.
	int entityId = ( (keyHash.getKeyHash()[12] & 0xff) << 24 |
		         (keyHash.getKeyHash()[13] & 0xff) << 16 |
		         (keyHash.getKeyHash()[14] & 0xff) << 8 |
		          keyHash.getKeyHash()[15] & 0xff) ;
	this.keyHash = new Guid(guidPrefix,entityId) ;
    }

    @Override
    public void writeKeyHash(ChannelBuffer out)
    {
	GuidParameterCodec.getInstance().writeParameter(out, keyHash) ;
    }

}
