/*
 * Holds one participant volatile message and converts it to and from a ChannelBuffer in a fixed
 * order. The order is: source identity, related identity, destination key, reader key, writer key,
 * class id string, then a token count followed by the tokens. readFrom fills the fields from a
 * buffer. getSerializedPayload writes them through writeTo into a new buffer in the same order.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.messages.parameters.StringParameter;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.MessageIdentity;
import org.omg.dds.topic.BuiltinTopicKey;

public final class ParticipantVolatileMessage extends Data {
    public MessageIdentity messageIdentity;
    public MessageIdentity relatedMessageIdentity;
    public BuiltinTopicKey destinationParticipantKey;
    public BuiltinTopicKey readerKey;
    public BuiltinTopicKey writerKey;
    public String messageClassId;
    public DataHolder[] tokens;


    /**
     * Reads a 16-byte key made of a 12-byte guid prefix and a 4-byte entity id. An existing
     * EntityKey is updated in place and returned; otherwise a new one is created.
     */
    private static BuiltinTopicKey readKey (ChannelBuffer cb, BuiltinTopicKey old) {
        byte[] guidPrefix = new byte [12];
        cb.readBytes (guidPrefix);
        int entityId = cb.readInt ();

        EntityKey key;
        if ((old != null) && (old instanceof EntityKey)) {
            key = (EntityKey)old;
            key.setGuidPrefix(guidPrefix);
            key.setEntityId(entityId);
            return key;
        }
        else {
            return new EntityKey (guidPrefix, entityId);
        }
    }

    /**
     * Writes the key's four ints, which is the same 16 bytes that readKey consumes.
     */
    private static void writeKey (ChannelBuffer cb, BuiltinTopicKey key) {
        int[] bytes = key.getValue();
        for (int i = 0; i < 4; ++i) {
            cb.writeInt (bytes[i]);
        }
    }

    /**
     * Identity objects are created only when absent, so calling readFrom again on the same
     * instance overwrites the previous values.
     */
    public final void readFrom (ChannelBuffer cb) {
        if (messageIdentity == null) {
            messageIdentity = new MessageIdentity();
        }
        messageIdentity.sourceGuid = readKey (cb, messageIdentity.sourceGuid);
        messageIdentity.sequenceNumber = cb.readLong ();

        if (relatedMessageIdentity == null) {
            relatedMessageIdentity = new MessageIdentity();
        }
        relatedMessageIdentity.sourceGuid = readKey (cb, relatedMessageIdentity.sourceGuid);
        relatedMessageIdentity.sequenceNumber = cb.readLong ();

        destinationParticipantKey = readKey (cb, destinationParticipantKey);
        readerKey = readKey (cb, readerKey);
        writerKey = readKey (cb, writerKey);
        messageClassId = StringParameter.getInstance().readString(cb);

        DataHolderSerializer ser = DataHolderSerializer.GetInstance();

        int length = cb.readInt();
        // A negative count, or one larger than the remaining bytes, throws before the array is
        // allocated. For example, a count of 1000 with 40 readable bytes is rejected.
        if (length < 0 || length > cb.readableBytes()) {
            throw new IndexOutOfBoundsException ("Invalid token count: " + length);
        }
        tokens = new DataHolder [length];
        for (int i=0; i<tokens.length; i++) {
            tokens[i] = ser.readValue(cb);
        }
    }

    /**
     * Every identity, key, class id and the token array must be set; a null field makes the write
     * throw.
     */
    private void writeTo (ChannelBuffer cb) {
        writeKey (cb, messageIdentity.sourceGuid);
        cb.writeLong (messageIdentity.sequenceNumber);
        writeKey (cb, relatedMessageIdentity.sourceGuid);
        cb.writeLong (relatedMessageIdentity.sequenceNumber);
        writeKey (cb, destinationParticipantKey);
        writeKey (cb, readerKey);
        writeKey (cb, writerKey);
        StringParameter.getInstance().writeString (cb, messageClassId);
        DataHolderSerializer ser = DataHolderSerializer.GetInstance();
        cb.writeInt (tokens.length);
        for (int i=0; i<tokens.length; i++) {
            ser.writeValue (cb, tokens[i]);
        }
    }

    @Override
    public final ChannelBuffer getSerializedPayload() {
        // Initial capacity only; the dynamic buffer grows as needed.
        ChannelBuffer cb = new DynamicChannelBuffer (200);
        writeTo (cb);
        return cb;
    }

}
