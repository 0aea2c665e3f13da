/*
 * Holds an opaque byte array, empty by default, encoded as a four-byte length followed by the
 * bytes themselves. withValue copies a slice into a new policy and readFrom replaces this
 * instance's array; unlike TopicDataPolicy, no equals override is declared here.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.UserData;

public class UserDataPolicy extends AbstractPolicy implements UserData {
	private static final long	serialVersionUID	= 9194943285682005482L;
	private byte[] value = new byte[0];
	
	@Override
	public byte[] getValue() {
		return value;
	}

	@Override
	public UserData withValue(byte[] value, int start, int length) {
		UserDataPolicy td = new UserDataPolicy();
		td.value = new byte[length];
		// Throws if start plus length runs past the source array, because System.arraycopy checks
		// its bounds.
		System.arraycopy(value, start, td.value, 0, length);
		return td;
	}

	@Override
	public final int getPolicyId() {
		return 44;
	}

	@Override
	public final void readFrom(ChannelBuffer is) {
		int length = is.readInt();
		if(length < 0 || length > is.readableBytes()) {
			throw new IndexOutOfBoundsException("Invalid length " + length + ", readable bytes: " + is.readableBytes());
		}
		value = new byte[length];
		is.readBytes(value);
	}

	@Override
	public final void writeTo(ChannelBuffer os) {
		os.writeInt(getValue().length);
		os.writeBytes(getValue());
	}
	
	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return UserData.class;
	}
}
