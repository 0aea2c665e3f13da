/*
 * Singleton serializer for a participant version-info object. It reads two 32-bit fields, three
 * reserved 32-bit words and a string in StringSerializer's count-prefixed form, all inside the
 * length and padding that the base class handles.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.data.PrismtechparticipantVersionInfo;

import org.jboss.netty.buffer.ChannelBuffer;

public class QuavivexParticipantVersionInfoSerializer extends Serializer<PrismtechparticipantVersionInfo>{
    private static final QuavivexParticipantVersionInfoSerializer instance = new QuavivexParticipantVersionInfoSerializer();
    
    private QuavivexParticipantVersionInfoSerializer() {};
    
    public static QuavivexParticipantVersionInfoSerializer GetInstance(){
        return instance;
    }

    @Override
    public PrismtechparticipantVersionInfo readValue(ChannelBuffer buf) {        
        PrismtechparticipantVersionInfo info = new PrismtechparticipantVersionInfo();
        // Read as unsigned so the full 32-bit range fits. writeValue casts back to int, so
        // 0xFFFFFFFFL goes out as -1 and is read back as 4294967295.
        info.version = buf.readUnsignedInt();
        info.flags = buf.readUnsignedInt();
        //read 3 reserved int
        buf.readUnsignedInt();
        buf.readUnsignedInt();
        buf.readUnsignedInt();
        // Calls readValue, not read, because the enclosing parameter's length field has already
        // been consumed; read would expect a second one here.
        info.internals = StringSerializer.GetInstance().readValue(buf);
        
        return info;
    }

    @Override
    public void writeValue(ChannelBuffer buf, PrismtechparticipantVersionInfo value) {
        buf.writeInt((int) value.version);
        buf.writeInt((int) value.flags);
        //write 3 reserved int
        buf.writeInt(0);
        buf.writeInt(0);
        buf.writeInt(0);
        StringSerializer.GetInstance().writeValue(buf, value.internals);
    }

}
