/*
 * Keeps a byte-array address and offers static tests of the two low flag bits of an int, where -1
 * counts as carrying no flags.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Holds an address and provides static helpers to read, write and test flag bits.
 */
public final class ChangeKinds {

	private byte[] address;
	public static final int FLAG_BIT_ONE = 1;
	public static final int FLAG_BIT_TWO = 2;

	public ChangeKinds(byte[] address) {

		this.address = new byte[16];
		// The caller's array itself is kept and the 16-byte array just made is dropped, so later
		// writes to the caller's array show through getAddress.
		this.address = address;
	}

	/**
	 * Write the address
	 */
	private void setAddress(byte[] address) {

		this.address = address;
	}

	/**
	 * Read the address
	 */
	public final byte[] getAddress() {

		return address;
	}

	public ChangeKinds() {

	}

	private static int readFlags(ChannelBuffer input) {
		return EntityKind.readEntityId(input);
	}

	private static void writeFlags(ChannelBuffer output, int flags) {
		EntityKind.writeEntityId(output, flags);
	}

	private static boolean isDefault(int flags) {
		// Zero and -1 both count as default. Any other value does not, even one with neither low
		// bit set, such as 4.
		if (flags == 0 || flags == -1)
			return true;
		else return false;
	}

	private static boolean hasBothFlags(int flags) {
		// -1 has every bit set but is excluded first; 3 passes, and 1 or 2 alone fails.
		if(flags != -1 && (flags & FLAG_BIT_TWO) == FLAG_BIT_TWO &&
				(flags & FLAG_BIT_ONE) == FLAG_BIT_ONE)
			return true;
		else return false;
	}

	private static boolean hasSecondFlag(int flags) {
		if(flags != -1 && (flags & FLAG_BIT_TWO) == FLAG_BIT_TWO)
			return true;
		else return false;
	}

	public static boolean hasFirstFlag(int flags) {
		if(flags != -1 && (flags & FLAG_BIT_ONE) == FLAG_BIT_ONE)
			return true;
		else return false;
	}
}
