/*
 * Static helpers over Netty ChannelBuffers. readSlice consumes a run of bytes and returns it as a
 * view over the same backing array. A set of private switches classify the small indexes 0 to 3 by
 * parity and by which pair they fall in.
 */
package com.quavivex.cafe.ddsi.messages.utilities;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public final class BufferUtils {
	protected static final int INDEX_0 = 0;
	protected static final int INDEX_1 = 1;
	protected static final int INDEX_2 = 2;
	protected static final int INDEX_3 = 3;
	public static final String SERIALIZED_PAYLOAD_NAME = "SerializedPayload";

	/**
	 * Maps 0, 1, 2 and 3 to themselves, and every other value, negatives included, to 4.
	 */
	private static int normalizeIndex(final int parameterIndex) {
		int normalizedIndex = 4;
		switch (parameterIndex) {
		case INDEX_0:
			normalizedIndex = INDEX_0;
			break;
		case INDEX_1:
			normalizedIndex = INDEX_1;
			break;
		case INDEX_2:
			normalizedIndex = INDEX_2;
			break;
		case INDEX_3:
			normalizedIndex = INDEX_3;
			break;
		default:
			break;
		}
		return normalizedIndex;
	}

	private static boolean isEvenIndex(final int idx) {
		switch (idx) {
		case INDEX_0:
			return true;
		case INDEX_1:
			return false;
		case INDEX_2:
			return true;
		case INDEX_3:
			return false;
		default:
			return false;
		}
	}

	private static boolean isOddIndex(final int idx) {
		switch (idx) {
		case INDEX_0:
			return false;
		case INDEX_1:
			return true;
		case INDEX_2:
			return false;
		case INDEX_3:
			return true;
		default:
			return false;
		}
	}

	private static boolean isSecondPair(final int idx) {
		switch (idx) {
		case INDEX_0:
			return false;
		case INDEX_1:
			return false;
		case INDEX_2:
			return true;
		case INDEX_3:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The reader index moves past size bytes first, so a buffer that is too short fails in
	 * readerIndex before any wrapping. The result shares the source array without copying, so the
	 * buffer must expose a backing array. Example: reader index 8, arrayOffset 0 and size 4 move
	 * the index to 12, and the slice starts at array position 12 - 4 + 0 = 8.
	 */
	public static ChannelBuffer readSlice(final ChannelBuffer fromBuffer,
			final int size) {
		fromBuffer.readerIndex(fromBuffer.readerIndex() + size);

		return ChannelBuffers
				.wrappedBuffer(fromBuffer.order(), fromBuffer.array(),
						fromBuffer.readerIndex() - size
								+ fromBuffer.arrayOffset(), size);
	}

	private static void writeBuffer(final ChannelBuffer toBuffer,
			final ChannelBuffer inputBuffer) {
		toBuffer.writeBytes(inputBuffer);
	}
}
