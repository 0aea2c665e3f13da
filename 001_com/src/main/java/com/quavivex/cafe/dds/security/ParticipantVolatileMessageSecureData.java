/*
 * Holds one participant volatile secure message and converts it to and from a byte layout. The
 * layout is two message identities, three endpoint keys, a class id string and a counted list of
 * crypto tokens. read fills the public fields in that order from a buffer and reuses existing key
 * objects. getSerializedPayload writes the same order into a new growable buffer.
 * ParticipantVolatileMessageCache decodes incoming changes with read.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.MessageIdentity;
import org.omg.dds.topic.BuiltinTopicKey;

public final class ParticipantVolatileMessageSecureData extends Data {
	
	public MessageIdentity messageIdentity;
	public MessageIdentity relatedMessageIdentity;
	public BuiltinTopicKey destinationParticipantKey;
	public BuiltinTopicKey localEndpointKey;
	public BuiltinTopicKey remoteEndpointKey;
	public String messageClassId;
	public DataHolder[] cryptoTokens;
	
	/**
	 * Reads a 16-byte key, 12 prefix bytes then a 4-byte entity id. It writes them into flyweight
	 * when that is a GUID_t, so repeated reads on one instance allocate no new keys; otherwise it
	 * returns a new GUID_t.
	 */
	private final static BuiltinTopicKey readBuiltinTopicKey(final ChannelBuffer aChb, final BuiltinTopicKey flyweight) {
		// 12-byte GUID prefix followed by the entity id
		final byte[] prefix = new byte[12];
		
		aChb.readBytes(prefix);
		final int entityid = aChb.readInt();
		final GUID_t value;
		if (flyweight != null && flyweight instanceof GUID_t) {
			value = (GUID_t)flyweight;
			value.setGuidPrefix(prefix);
			value.setEntityId(entityid);
		}
		else {
			value = new GUID_t(prefix, entityid);
		}
		return value;
	}
	
	private final static void writeBuiltinTopicKey(final ChannelBuffer aChb, final BuiltinTopicKey aKey) {
		// Writes the key's first four ints, 16 bytes, the same size read consumes per key;
		// getValue must return at least four ints.
		final int[] value = aKey.getValue();
		for (int i = 0; i < 4; ++i)
			aChb.writeInt(value[i]);
		return;
	}
	
	/**
	 * The fixed part before the class id is two identities of 16+8 bytes plus three 16-byte keys,
	 * 96 bytes in all. Fields are read in the order write emits them, and the identity objects are
	 * created only on first use.
	 */
	public final void read(final ChannelBuffer aChb) {
		if (messageIdentity == null)
			messageIdentity = new MessageIdentity();
		messageIdentity.sourceGuid = readBuiltinTopicKey(aChb, messageIdentity.sourceGuid);
		messageIdentity.sequenceNumber = aChb.readLong();
		if (relatedMessageIdentity == null)
			relatedMessageIdentity = new MessageIdentity();
		relatedMessageIdentity.sourceGuid = readBuiltinTopicKey(aChb, relatedMessageIdentity.sourceGuid);
		relatedMessageIdentity.sequenceNumber = aChb.readLong();
		destinationParticipantKey = readBuiltinTopicKey(aChb, destinationParticipantKey);
		localEndpointKey = readBuiltinTopicKey(aChb, localEndpointKey);
		remoteEndpointKey = readBuiltinTopicKey(aChb, remoteEndpointKey);
		
		messageClassId = StringCodec.getInstance().readString(aChb);
		
		final DataHolderSerializer dhs = DataHolderSerializer.GetInstance();
		final int tokenCount = aChb.readInt();
		// every serialized token occupies at least one byte of the remaining payload
		if (tokenCount < 0 || tokenCount > aChb.readableBytes())
			throw new IndexOutOfBoundsException("Invalid crypto token count: " + tokenCount);
		// A count of 0 gives an empty array, and the loop below reads nothing.
		this.cryptoTokens = new DataHolder[tokenCount];
		
		for (int i = 0; i < this.cryptoTokens.length; ++i) {
			this.cryptoTokens[i] = dhs.readValue(aChb);
		}
	
	}
	
	
	/**
	 * Every field and token must be non-null here. The order matches read, so read consumes field
	 * by field what this writes.
	 */
	private void write(final ChannelBuffer aChb) {
		writeBuiltinTopicKey(aChb, this.messageIdentity.sourceGuid);
		aChb.writeLong(this.messageIdentity.sequenceNumber);
		writeBuiltinTopicKey(aChb, this.relatedMessageIdentity.sourceGuid);
		aChb.writeLong(this.relatedMessageIdentity.sequenceNumber);
		writeBuiltinTopicKey(aChb, this.destinationParticipantKey);
		writeBuiltinTopicKey(aChb, this.localEndpointKey);
		writeBuiltinTopicKey(aChb, this.remoteEndpointKey);
		
		StringCodec.getInstance().writeString(aChb, this.messageClassId);
		
		final DataHolderSerializer dhs = DataHolderSerializer.GetInstance();
		
		aChb.writeInt(this.cryptoTokens.length);
		
		for (int i = 0; i < this.cryptoTokens.length; ++i)
			dhs.writeValue(aChb, this.cryptoTokens[i]);
		return;
	}

	@Override
	public final ChannelBuffer getSerializedPayload() {
		// 200 is only an initial capacity; the dynamic buffer grows as tokens are written. Each
		// call builds a new buffer from the current fields.
		final ChannelBuffer chb = new DynamicChannelBuffer(200);
		write(chb);
		return chb;
	}

}
