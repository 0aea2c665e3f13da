/*
 * Holds a builtin topic key as three ints and reports the service environment from the participant
 * factory. A key can be built empty, from bytes or from ints. Both clone and copyFrom copy the
 * ints, so the two keys never share storage.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import java.nio.ByteBuffer;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.topic.BuiltinTopicKey;

public class BuiltinTopicKeyImpl implements BuiltinTopicKey {

    private static final long serialVersionUID = -5294327990857301808L;

    private int[] value = new int[3];

    public BuiltinTopicKeyImpl() {
    }

    public BuiltinTopicKeyImpl(final byte[] valueBytes) {
        // Reads three big-endian ints at absolute offsets 0, 4 and 8, so valueBytes needs at least
        // 12 bytes; any bytes after those are ignored.
        final ByteBuffer bb = ByteBuffer.wrap(valueBytes);
        this.value[0] = bb.getInt(0);
        this.value[1] = bb.getInt(4);
        this.value[2] = bb.getInt(8);
    }

    public BuiltinTopicKeyImpl(final int[] value) {
        // Copies value.length ints: more than three makes arraycopy throw, and fewer leaves the
        // remaining slots zero.
        System.arraycopy(value, 0, this.value, 0, value.length);
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        return DDSIParticipantFactory.getServiceEnvironment();
    }

    @Override
    public int[] getValue() {
        return this.value;
    }

    @Override
    public void copyFrom(final BuiltinTopicKey src) {
        this.value[0] = src.getValue()[0];
        this.value[1] = src.getValue()[1];
        this.value[2] = src.getValue()[2];
    }

    @Override
    public BuiltinTopicKey clone() {
        return new BuiltinTopicKeyImpl(this.value);
    }
}
