/*
 * Singleton serializer for a two-byte version value held in a byte array.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public class ProtocolVersionSerializer extends Serializer<byte[]> {
    private final static ProtocolVersionSerializer instance = new ProtocolVersionSerializer();
    
    private static final int protocoVersionLength = 2;
    
    private ProtocolVersionSerializer(){};
    
    public static ProtocolVersionSerializer GetInstance(){
        return instance;
    }

    @Override
    public byte[] readValue( ChannelBuffer buf) {
        byte[] version = new byte[protocoVersionLength];
        buf.readBytes(version,0,protocoVersionLength);        
        return version;
    }

    @Override
    public void writeValue(ChannelBuffer buf, byte[] value) {
        // Only the first two bytes of value are written. A longer array is truncated, and a
        // shorter one throws ArrayIndexOutOfBoundsException.
        for(int i=0;i<protocoVersionLength;i++){
             buf.writeByte(value[i]);
        } 
    }

}
