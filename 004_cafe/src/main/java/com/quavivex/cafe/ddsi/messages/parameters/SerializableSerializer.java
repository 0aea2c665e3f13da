/*
 * Generic serializer that decodes by creating a new object of the configured class and letting it
 * read itself, and encodes by letting the value write itself.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.messages.Serializable;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;

public class SerializableSerializer extends Serializer<Serializable> {
    private static final Logger LOG = Loggers.LOGGER_MESSAGES;

    /**
     * Must have a no-argument constructor that Class.newInstance can reach; otherwise every read
     * returns null.
     */
    Class<? extends Serializable> clazz;
    
    public SerializableSerializer(Class<? extends Serializable> _clazz){
        clazz = _clazz;
    }
        
    @Override
    public Serializable readValue(ChannelBuffer buf) {
        try {
            Serializable instance =  clazz.newInstance();
            instance.read(buf);
            return instance;
        } catch( Exception e){
            // Any failure, whether in construction or partway through instance.read, is logged and
            // yields null. The base class then skips whatever is left of the declared length, so
            // the next parameter is still found.
            LOG.error("Unable to instanciate class {} to deserialize it from a buffer: {}", clazz.getName(), e);
        }
        return null;
    } 
      
    @Override
    public void writeValue(ChannelBuffer buf,Serializable value) {
        value.write(buf);
    }
}
