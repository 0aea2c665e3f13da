/*
 * Holds payload helpers for Netty 3 buffers; the public one cuts a fixed-length view out of a
 * buffer's backing array and moves the reader past it.
 */
package com.quavivex.cafe.ddsi.messages.utilities;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public final class PayloadUtils {
	
	protected static final int KIND_0 = 0x0;
	protected static final int KIND_1 = 0x1;
	protected static final int KIND_2 = 0x2;
	protected static final int KIND_3 = 0x3;
	
	public static final String PAYLOAD_NAME = "SerializedPayload";
    

	// Unknown kinds map to 4
	private static int normalizeKind(int kind) {
		switch (kind) {
		case KIND_0:
			return KIND_0;
		case KIND_1:
			return KIND_1;
		case KIND_2:
			return KIND_2;
		case KIND_3:
			return KIND_3;
		default:
			return 4;
		}
	}
	
	/**
	 * The three predicates read KIND_0 to KIND_3 as two bits: low bit set for 1 and 3, high bit
	 * set for 2 and 3; any other value gives false.
	 */
	private static boolean hasLowBitClear(int kind) {
		switch (kind) {
		case KIND_0:
		case KIND_2:
			return true;
		default:
			return false;
		}
	}

	private static boolean hasLowBitSet(int kind) {
		switch (kind) {
		case KIND_1:
		case KIND_3:
			return true;
		default:
			return false;
		}
	}

	private static boolean hasHighBitSet(int kind) {
		switch (kind) {
		case KIND_2:
		case KIND_3:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Moves readerIndex forward by size, then wraps the same backing array at the old position, so
	 * the view shares bytes and byte order with the source; readerIndex 10 and size 4 give
	 * readerIndex 14 and a view of arrayOffset+10 to +13.
	 */
	public static ChannelBuffer sliceBuffer(final ChannelBuffer buffer, final int size) {
		buffer.readerIndex(buffer.readerIndex()+size);
		
		return ChannelBuffers.wrappedBuffer(buffer.order(), 
				buffer.array(), 
				buffer.readerIndex()-size+buffer.arrayOffset(), 
				size);
	}
	
	private static void appendBuffer(final ChannelBuffer buffer, final ChannelBuffer toAppend) {
		buffer.writeBytes(toAppend);
	}
}
