/*
 * Keys discovered data by GUID: an incoming key hash is split into a 12-byte prefix and a 32-bit
 * entity id, and outgoing hashes are written with GuidCodec.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.GuidCodec;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * DiscoveredData instance that uses a GUID as a key
 *
 */
public class GuidDiscoveredData extends DiscoveredData<GUID_t>
{
	public GuidDiscoveredData()
	{
	}

	@Override
	public void setKeyHash(KeyHash_t keyHash)
	{
		// The key hash array needs at least 16 bytes, or the copy and indexing below throw.
		byte[] guidPrefix = new byte[12];
		System.arraycopy(keyHash.getKeyHash(), 0, guidPrefix, 0, 12);
		// Big-endian: bytes 00 00 01 C1 at positions 12 to 15 give entity id 0x000001C1.
		int entityId = ((keyHash.getKeyHash()[12] & 0xFF) << 24) | ((keyHash.getKeyHash()[13] & 0xFF) << 16) | ((keyHash.getKeyHash()[14] & 0xFF) << 8) | ((keyHash.getKeyHash()[15] & 0xFF));
		this.keyHash = new GUID_t(guidPrefix, entityId);
	}

	@Override
	public void writeKeyHash(ChannelBuffer buffer)
	{
		GuidCodec.getInstance().write(buffer, this.keyHash);
	}
}
