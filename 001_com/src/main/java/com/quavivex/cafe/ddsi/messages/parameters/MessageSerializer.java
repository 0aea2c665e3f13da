/*
 * Reads and writes a parameter whose value is a WireMessage of one class, fixed for each codec
 * instance. Unlike the other codecs it is built with a public constructor, not handed out as a
 * shared singleton. Reading creates the object by reflection and lets it read itself from the
 * buffer. Writing lets the message write itself.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.messages.WireMessage;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;

public final class MessageSerializer extends ParameterCodec {

    private static final Logger LOG = Loggers.msgsLogger;

    Class<? extends WireMessage> messageClass;

    public MessageSerializer(Class<? extends WireMessage> messageClass) {
        super();
        this.messageClass = messageClass;
    }

    private WireMessage readMessage(ChannelBuffer buffer) {
        try {
            Class<? extends WireMessage> cls = messageClass;
            // Class.newInstance needs an accessible no-argument constructor. Any exception from it
            // or from read is logged and turned into a null result. The reader index is not moved
            // back over bytes already consumed.
            WireMessage message = cls.newInstance();
            message.read(buffer);
            return message;
        } catch (Exception e) {
            LOG.error("Unable to instanciate class {} to deserialize it from a buffer: {}",
                    messageClass.getName(),
                    e);
            return null;
        }
    }

    private static void writeMessage(ChannelBuffer buffer, WireMessage value) {
        value.write(buffer);
    }

    @Override
    public final void writeValue(ChannelBuffer buffer, Object value) {
        ((WireMessage) value).write(buffer);
    }

    @Override
    public final Object readValue(ChannelBuffer buffer) {
        return readMessage(buffer);
    }
}
