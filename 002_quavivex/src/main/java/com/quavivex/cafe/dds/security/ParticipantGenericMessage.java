/*
 * Wire form of a participant-to-participant security message: two message identities (GUID plus
 * 64-bit sequence), three endpoint keys, a class id string and an array of DataHolders. read and
 * write use the same field order, with each key as 16 bytes. getSerializedPayload writes into a
 * growable buffer so the message can travel as sample data. read reuses the objects already held
 * where it can, so one instance can be read into more than once.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.StringSerializer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.MessageIdentity;
import org.omg.dds.topic.BuiltinTopicKey;

public final class ParticipantGenericMessage extends Data {
    public MessageIdentity message_identity;
    public MessageIdentity related_message_identity;
    public BuiltinTopicKey destination_participant_key;
    public BuiltinTopicKey destination_endpoint_key;
    public BuiltinTopicKey source_endpoint_key;
    public String message_class_id;
    public DataHolder[] message_data;
    
    // Try to reuse existing as much as possible
    static BuiltinTopicKey readKey(ChannelBuffer buf, BuiltinTopicKey key) {
        // A key is 12 prefix bytes plus a 4-byte entity id, 16 bytes in all. An existing GUID_t is
        // updated in place; a null key or any other key type is replaced by a new GUID_t.
        byte[] p_prefix = new byte[12];
        buf.readBytes(p_prefix);
        int p_id = buf.readInt();
        if(key == null || !(key instanceof GUID_t)) {
            key = new GUID_t(p_prefix, p_id);
        } else {
            ((GUID_t)key).setGuidPrefix(p_prefix);
            ((GUID_t)key).setEntityId(p_id);
        }
        return key;
    }
    
    /**
     * Writes the first four ints of the key's value, 16 bytes, the same width readKey consumes.
     */
    static void writeKey(ChannelBuffer buf, BuiltinTopicKey key) {
        int[] val = key.getValue();
        for (int each=0; each<4; each++) {
            buf.writeInt(val[each]);
        }
    }

    /**
     * Missing identity objects are created first, because readKey and the sequence reads store
     * into their fields.
     */
    public void read(ChannelBuffer buf) {
        if(message_identity == null) {
            message_identity = new MessageIdentity();
        }
        
        message_identity.sourceGuid = readKey(buf, message_identity.sourceGuid);
        message_identity.sequenceNumber = buf.readLong();
        
        if(related_message_identity == null) {
            related_message_identity = new MessageIdentity();
        }
        related_message_identity.sourceGuid = readKey(buf, related_message_identity.sourceGuid);
        related_message_identity.sequenceNumber = buf.readLong();
        
        destination_participant_key = readKey(buf, destination_participant_key);
        destination_endpoint_key = readKey(buf, destination_endpoint_key);
        source_endpoint_key = readKey(buf, source_endpoint_key);
        
        message_class_id = StringSerializer.GetInstance().readValue(buf);
        DataHolderSerializer holderSerializer = DataHolderSerializer.GetInstance();
        // The holder count may not exceed the bytes left, which keeps a corrupt count from
        // allocating a huge array; for example, a count of 50 with 10 bytes left throws.
        int length = buf.readInt();
        if (length < 0 || length > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("Invalid message data length: " + length);
        }
        message_data = new DataHolder[length];
        for (int each=0; each<length; each++) {
            message_data[each] = holderSerializer.readValue(buf);
        }
    }

    /**
     * Every key, both identities and message_data must be non-null, since each one is dereferenced
     * while writing.
     */
    public void write(ChannelBuffer buf) {
        writeKey(buf, message_identity.sourceGuid);
        buf.writeLong(message_identity.sequenceNumber);
        writeKey(buf, related_message_identity.sourceGuid);
        buf.writeLong(related_message_identity.sequenceNumber);
        writeKey(buf, destination_participant_key);
        writeKey(buf, destination_endpoint_key);
        writeKey(buf, source_endpoint_key);
        StringSerializer.GetInstance().writeValue(buf, message_class_id);
        DataHolderSerializer holderSerializer = DataHolderSerializer.GetInstance();
        buf.writeInt(message_data.length);
        for (int each=0; each<message_data.length; each++) {
            holderSerializer.writeValue(buf, message_data[each]);
        }
    }

    @Override
    public ChannelBuffer getSerializedPayload() {
        // The buffer starts at 200 bytes and grows as write needs.
        ChannelBuffer payload = new DynamicChannelBuffer(200);
        write(payload);
        return payload;
    }
}
