/*
 * Encodes and decodes a Locator parameter value by handing the byte layout entirely to
 * Locator.readLocator and Locator.writeTo, while the inherited read and write add the value-length
 * field and padding.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.struct.Locator;

import org.jboss.netty.buffer.ChannelBuffer;

public final class EntityStructParameter extends ParameterCodec
{
    private static final EntityStructParameter instance = new EntityStructParameter();

    private EntityStructParameter() { }

    public static EntityStructParameter getInstance() { return instance; }

    private static Locator readStruct(ChannelBuffer buffer)        { return Locator.readLocator(buffer); }

    private static void writeStruct(ChannelBuffer buffer, Locator val) {
        val.writeTo(buffer);
    }

    /**
     * Throws ClassCastException when obj is not a Locator.
     */
    @Override
    public final void writeValue(ChannelBuffer buf, Object obj) {
        ((Locator)obj).writeTo(buf);
    }

    @Override
    public final Object readValue(ChannelBuffer buf) {
        return Locator.readLocator(buf);
    }
}
