/*
 * Singleton serializer that reads and writes a GUID value as a 12-byte prefix followed by an
 * entity id, whose encoding is left to EntityId_t.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import org.jboss.netty.buffer.ChannelBuffer;

public class ParticipantGuidSerializer  extends Serializer<GUID_t>{
    private static final ParticipantGuidSerializer instance = new ParticipantGuidSerializer();
    
    private ParticipantGuidSerializer() {};
    
    public static ParticipantGuidSerializer GetInstance(){
        return instance;
    }

    @Override
    public GUID_t readValue(ChannelBuffer buf) {
        // Exactly 12 bytes are read, while writeValue writes the stored prefix as is. A round trip
        // matches only when that array has 12 bytes.
        byte[] guidPrefix = new byte[12]; 
        buf.readBytes(guidPrefix);
        int entityId = EntityId_t.readEntityId(buf);
        return new GUID_t(guidPrefix,entityId);
    }

    @Override
    public void writeValue(ChannelBuffer buf, GUID_t value) {
        buf.writeBytes(value.getGuidPrefix());
        EntityId_t.writeEntityId(buf,value.getEntityId());
    }
    
}
