/*
 * Holds a participant's builtin-topic key as three ints. The key can start empty, be read from 12
 * bytes or be copied from an int array, and it is copied or cloned by value.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import java.nio.ByteBuffer;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.topic.BuiltinTopicKey;

public final class BuiltinParticipantKey implements BuiltinTopicKey
{
	private static final long serialVersionUID = -5294327990857301808L;
	private int[] value = new int[3];
    
    public BuiltinParticipantKey()
    {

    }
    public BuiltinParticipantKey(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        // ByteBuffer reads big-endian by default, so bytes 0 to 3 become value[0]; fewer than 12
        // bytes throws IndexOutOfBoundsException.
        value[0] = buf.getInt(0);
        value[1] = buf.getInt(4);
        value[2] = buf.getInt(8);
    }
    
    public BuiltinParticipantKey(int[] value)
    {
        // A shorter array leaves the remaining slots zero; one longer than three throws.
        System.arraycopy(value, 0, this.value, 0, value.length);
    }

    @Override
    public ServiceEnvironment getEnvironment()
    {
        return DDSIParticipantFactory.getServiceEnvironment();
    }

    @Override
    public int[] getValue()
    {
        // Returns the live array, so a caller's writes change this key.
        return this.value;
    }

    @Override
    public void copyFrom(BuiltinTopicKey instance)
    {
        this.value[0] = instance.getValue()[0];
        this.value[1] = instance.getValue()[1];
        this.value[2] = instance.getValue()[2];
    }

    @Override
    public BuiltinTopicKey clone()
    {
        // The constructor copies the array, so the clone shares no state with this key.
        return new BuiltinParticipantKey(this.value);
    }
}
