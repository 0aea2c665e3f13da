/*
 * Holds a builtin topic key as three ints, built from twelve big-endian bytes, from an int array,
 * or left as zeros; copyFrom and clone copy the values.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import java.nio.ByteBuffer;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.topic.BuiltinTopicKey;

public final class TopicKey implements BuiltinTopicKey {

	private static final long serialVersionUID = -5294327990857301808L;

	private int[] value = new int[3];

	/**
	 * ByteBuffer reads big-endian by default, here at absolute offsets 0, 4 and 8, so key needs at
	 * least 12 bytes.
	 */
	public TopicKey(final byte[] key) {
		super();
		final ByteBuffer bb = ByteBuffer.wrap(key);
		this.value[0] = bb.getInt(0);
		this.value[1] = bb.getInt(4);
		this.value[2] = bb.getInt(8);
	}

	public TopicKey() {
		super();
	}

	public TopicKey(int[] value) {
		super();
		// Copies value.length ints, so an array shorter than three leaves the rest zero and a
		// longer one does not fit.
		System.arraycopy(value, 0, this.value, 0, value.length);
	}

	@Override
	public final ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory.getServiceEnvironment();
	}

	/* (non-Javadoc)
	 * @see org.omg.dds.topic.BuiltinTopicKey#getValue() */
	@Override
	public final int[] getValue() {
		// Returns the live array, so changes made by the caller alter this key.
		return this.value;
	}

	/* (non-Javadoc)
	 * @see org.omg.dds.topic.BuiltinTopicKey#copyFrom(org.omg.dds.topic.BuiltinTopicKey) */
	@Override
	public final void copyFrom(final BuiltinTopicKey topic) {
		this.value[0] = topic.getValue()[0];
		this.value[1] = topic.getValue()[1];
		this.value[2] = topic.getValue()[2];

	}

	/* (non-Javadoc)
	 * @see org.omg.dds.topic.BuiltinTopicKey#clone() */
	@Override
	public final BuiltinTopicKey clone() {
		return new TopicKey(this.value);
	}
}
