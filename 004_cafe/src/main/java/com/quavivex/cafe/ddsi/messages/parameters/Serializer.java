/*
 * Base class that wraps each value in a 16-bit length field and pads it to a multiple of four
 * bytes; subclasses supply only readValue and writeValue.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class Serializer<T> {
    public T read (ChannelBuffer buf){
        int start = this.startRead(buf);
        T value = this.readValue(buf);
        this.stopRead(buf,start);
        return value;
    }
    
    public abstract T readValue(ChannelBuffer buf);
    
    /**
     * Leaves the reader index just past the length field, which stopRead finds again at start-2.
     */
    private int startRead(ChannelBuffer buf){
        buf.readShort(); //skip length
        int start = buf.readerIndex();
        return start;
    }
    
    private void stopRead(ChannelBuffer buf, int start){
        int stop = buf.readerIndex();
        
        // Bytes the value did not consume are skipped. For a length of 8 and a value that read 5
        // bytes, 3 are skipped. If the value read more than the length, nothing is skipped.
        int paramLength = buf.getUnsignedShort(start-2);
        int readLength = stop -start;        
        for(int i = 0; i < paramLength - readLength;i++){
            buf.readByte(); // skip padding
        }            
    }
    
    public void write( ChannelBuffer buf, T value){
        int start = this.startWrite(buf);
        this.writeValue(buf,value);       
        this.stopWrite(buf,start);
    }
    
    public abstract void writeValue( ChannelBuffer buf, T value);
    
    private int startWrite(ChannelBuffer buf){
        buf.writeShort(0);  //write dummy length, real length will be written in stopWrite
        int start = buf.writerIndex();
        return start;
    }
    
    private void stopWrite(ChannelBuffer buf, int start){
        int stop = buf.writerIndex();
        int valueLength = stop - start;
        int padding=0;
        // Example: a 5-byte value gets 3 padding bytes and a length of 8, while a 12-byte value
        // gets none.
        if (valueLength % 4 > 0){
            padding= 4 - valueLength % 4;
        }
        for(int i=0;i<padding;i++){
            buf.writeByte(0); //write padding
        }
        // The length counts the value plus padding, not the length field itself.
        buf.setShort(start - 2, valueLength + padding);
    }
     
}
