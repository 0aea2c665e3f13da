/*
 * Offers private static tests of the two low flag bits of an int, plus private read and write
 * helpers that pass the int to EntityId_t.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Static helpers to read, write and test flag bits.
 * A value of -1 is treated as invalid and carries no flags.
 */
public final class SubmessageFlags {
	
	public static final int FLAG_BIT_ONE = 1;
	public static final int FLAG_BIT_TWO = 2;
	
	private static int readFlags(ChannelBuffer input) {
		return EntityId_t.readEntityId(input);
	}
	
	private static void writeFlags(ChannelBuffer output, int flags) {
		EntityId_t.writeEntityId(output, flags);
	}
		
	private static boolean isDefault(int flags) {
		// 4 counts as non-default here, though neither low bit is set.
		if (flags == 0 || flags == -1)
			return true;
		else return false;
	}
	
	private static boolean hasBothFlags(int flags) {
		// 3 passes; 1, 2 and -1 fail.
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
	
	private static boolean hasFirstFlag(int flags) {
		// Flags 5 pass, since bit 0 is set.
		if(flags != -1 && (flags & FLAG_BIT_ONE) == FLAG_BIT_ONE)
			return true;
		else return false;
	}
}
