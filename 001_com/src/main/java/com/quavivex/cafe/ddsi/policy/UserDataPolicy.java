/*
 * Carries user data as an opaque byte array that starts empty. On the wire it is a four-byte
 * length prefix followed by the bytes. withValue builds a new policy from a slice of the caller's
 * array, and read refills this instance.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.PID;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.UserData;

public class UserDataPolicy extends QoSPolicyImpl implements UserData {
	private static final long serialVersionUID = 9194943285682005482L;
	private byte[] value;

	public UserDataPolicy() {
		this.value = new byte[0];

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.omg.dds.core.policy.UserData#getValue()
	 */
	@Override
	public byte[] getValue() {
		// Returns the stored array itself, not a copy.
		return this.value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.omg.dds.core.policy.UserData#withValue(byte[], int, int)
	 */
	@Override
	public UserData withValue(byte[] value, int offset, int length) {
		final UserDataPolicy qos = new UserDataPolicy();
		qos.value = new byte[length];
		// Copies length bytes from offset, so {7, 8, 9} with offset 2 and length 1 gives {9}. An
		// out-of-range slice makes arraycopy throw.
		System.arraycopy(value, offset, qos.value, 0, length);
		return qos;
	}

	@Override
	public final int PID() {
		return PID.PID_USER_DATA;
	}

	@Override
	public void read(ChannelBuffer ccb) {
		int size = ccb.readInt();
		// Checks the declared length against what remains before allocating. A negative or
		// oversized prefix throws instead of over-reading.
		if (size < 0 || size > ccb.readableBytes()) {
			throw new IndexOutOfBoundsException("UserData length " + size
					+ " exceeds readable bytes " + ccb.readableBytes());
		}
		this.value = new byte[size];
		ccb.readBytes(value, 0, size);
	}

	@Override
	public void write(ChannelBuffer ccb) {
		ccb.writeInt(getValue().length);
		ccb.writeBytes(getValue());
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return UserData.class;
	}
	
	/**
	 * Reports only whether any bytes are present, never their contents.
	 */
	public String toString(){
		String out = "\tUserData: ";
		if (value == null || value.length == 0){
			out += "Empty";
		} else {
			out += "Not Empty";
		}
		return out;
	}

}
