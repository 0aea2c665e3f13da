/*
 * Reads and writes a 32-bit flag word through EntityKind's big-endian codec and tests its two low
 * bits.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import org.jboss.netty.buffer.ChannelBuffer;

public final class FlagUtil {
	public final static int FLAG_LOW  = 0x00000001;
	public final static int FLAG_HIGH = 0x00000002;
	
	private static int readFlags(ChannelBuffer buf) {
		return EntityKind.readInt(buf);
	}

	private static void writeFlags(ChannelBuffer buf, int flags) {
		EntityKind.writeInt(buf, flags);
	}

	private static boolean isNoneOrAll(int flags) {
		if (flags == 0 || flags == -1)
			return true;
		return false;
	}

	/**
	 * An all-ones word (-1) counts as carrying no flags here and in the other tests, so isBoth(-1)
	 * is false while isBoth(3) is true.
	 */
	private static boolean isBoth(final int flags) {
		if (flags != -1) {
			if ((flags & FLAG_HIGH) == FLAG_HIGH && 
				(flags & FLAG_LOW) == FLAG_LOW)
				return true;
		}
		return false;
	}

	private static boolean hasFlagHigh(final int flags) {
		if (flags != -1) {
			if ((flags & FLAG_HIGH) == FLAG_HIGH)
				return true;
		}
		return false;
	}

	private static boolean hasFlagLow(final int flags) {
		if (flags != -1) {
			if ((flags & FLAG_LOW) == FLAG_LOW)
				return true;
		}
		return false;
	}
}
