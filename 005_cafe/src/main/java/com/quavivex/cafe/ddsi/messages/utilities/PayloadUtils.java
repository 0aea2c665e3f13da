/*
 * Holds payload kind codes 0 to 3 with private helpers that map or classify a code, plus static
 * buffer helpers; readSlice returns a view over the input buffer's backing array.
 */
package com.quavivex.cafe.ddsi.messages.utilities;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public final class PayloadUtils {

	/** Payload kind code - {@value}	*/
	protected static final int FIRST_KIND = 0;
	/** Payload kind code - {@value}	*/
	protected static final int SECOND_KIND = 1;
	/** Payload kind code - {@value}	*/
	protected static final int THIRD_KIND = 2;
	/** Payload kind code - {@value}	*/
	protected static final int FOURTH_KIND = 3;

	public static final String SERIALIZED_PAYLOAD_NAME = "SerializedPayload";
	
	/**
	 * Maps a code to its kind
	 * @param code
	 * @return the kind, or 4 for an unknown code
	 */
	private static int toKind(final int code) {
		// Codes 0 to 3 return the constant of the same value; any other code, including a negative
		// one, returns 4.
		switch (code) {
			case 0:
			    return FIRST_KIND;
			case 1:
			    return SECOND_KIND;
			case 2:
			    return THIRD_KIND;
			case 3:
			    return FOURTH_KIND;
			default:
			    return 4;
		}
	}
	
	/**
	 * Each classifier is true for exactly two codes and false for every other value.
	 */
	private static boolean isKindZeroOrTwo(final int code) {
	    switch (code) {
            case 0:
            case 2:
                return true;
            default:
                return false;
        }
	}
	
	private static boolean isKindOneOrThree(final int code) {
	    switch (code) {
            case 1:
            case 3:
                return true;
            default:
                return false;
        }
    }
	
	private static boolean isKindTwoOrThree(final int code) {
	    switch (code) {
            case 2:
            case 3:
                return true;
            default:
                return false;
        }
    }
	
	/**
	 * The reader index is advanced first, so the old position is recomputed as readerIndex minus
	 * length. The result shares the backing array and byte order instead of copying. For example,
	 * readerIndex 10 with length 4 moves the index to 14 and wraps 4 bytes from arrayOffset plus
	 * 10. The buffer must have an accessible backing array.
	 */
	public static ChannelBuffer readSlice(final ChannelBuffer buffer, int length) {
		buffer.readerIndex(buffer.readerIndex() + length);
		return ChannelBuffers.wrappedBuffer(buffer.order(), buffer.array(), buffer.readerIndex() - length + buffer.arrayOffset(), length);
	}
	
	/**
	 * Copies all readable bytes of tail into head, advancing tail's reader index and head's writer
	 * index.
	 */
	private static void writeBuffer(final ChannelBuffer head, final ChannelBuffer tail) {
		head.writeBytes(tail);
	}

}
