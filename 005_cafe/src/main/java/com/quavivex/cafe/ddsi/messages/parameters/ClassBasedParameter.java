/*
 * Decodes and encodes a parameter value as a WireMessage of the class given at construction.
 * Reading creates a fresh instance through the class's no-argument constructor and lets it fill
 * itself from the buffer. Writing asks the message to write itself. The inherited read and write
 * wrap these calls with the value-length field and padding.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.messages.WireMessage;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;

public final class ClassBasedParameter extends ParameterCodec
{
    private static final Logger LOG = Loggers.msgsLogger;

    Class<? extends WireMessage> entityClass;

    public ClassBasedParameter(Class<? extends WireMessage> entityClass)
    {
        this.entityClass = entityClass;
    }

    private WireMessage createEntity(ChannelBuffer buf)
    {
        WireMessage result = null;
        try
        {
            // If instantiation or readFrom throws, the error is logged and null is returned
            // instead of an exception. The inherited read still skips forward to the end of the
            // parameter using its value-length.
            result = entityClass.newInstance();
            result.readFrom(buf);
        }
        catch (Exception e)
        {
            LOG.error("Unable to instanciate class {} to deserialize it from a buffer: {}",
                      entityClass.getName(), e);
            result = null;
        }
        return result;
    }

    private static void writeEntity(ChannelBuffer buf, WireMessage val) {
      val.writeTo(buf);
    }

    @Override
    public final void writeValue(ChannelBuffer buf, Object obj) {
      ((WireMessage)obj).writeTo(buf);
    }

    @Override
    public final Object readValue(ChannelBuffer buf) {
      return createEntity(buf);
    }
}
