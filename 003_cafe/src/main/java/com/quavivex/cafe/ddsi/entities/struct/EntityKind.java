/*
 * Defines int codes for entity kinds and private helpers that move such codes between ints,
 * big-endian byte arrays and buffers. The helpers classify a code through a bit mask plus an
 * explicit list, and turn a code into a fixed-width label. Any code without a label prints as
 * eight hex digits.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import org.jboss.netty.buffer.ChannelBuffer;

public final class EntityKind {
	
	// Entity identifier values
	public static final int UNKNOWN = 0x00000000;
	public static final int PARTICIPANT = 0x000001c1;
	public static final int TOPIC_WR = 0x000002c2;
	public static final int TOPIC_RE = 0x000002c7;
	public static final int PUBLI_WR = 0x000003c2;
	public static final int PUBLI_RE = 0x000003c7;
	public static final int SUBSC_WR = 0x000004c2;
	public static final int SUBSC_RE = 0x000004c7;
	public static final int PARTI_WR = 0x000100c2;
	public static final int PARTI_RE = 0x000100c7;
	public static final int PA_ME_WR = 0x000200c2;
	public static final int PA_ME_RE = 0x000200c7;
	public static final int CMPAR_WR = 0x00000142;
	public static final int CMPAR_RE = 0x00000147;
	public static final int CMPUB_WR = 0x00000242;
	public static final int CMPUB_RE = 0x00000247;
	public static final int CMSUB_WR = 0x00000342;
	public static final int CMSUB_RE = 0x00000347;

	/**
	 * A code passes this mask test only when both top bits of its low byte are set. PARTICIPANT
	 * 0x1c1 gives 0xc0 and passes; CMPAR_WR 0x142 gives 0x40 and does not.
	 */
	private static final int KIND_MASK = 0xc0;

	/**
	 * Reads four unsigned bytes, most significant first, whatever the buffer's byte order. Bytes
	 * 12 34 56 78 give 0x12345678.
	 */
	private static int readBigEndianInt(ChannelBuffer buf) {
		int value = 0;
		for (int i = 3 * 8; i >= 0; i -= 8) {
			value |= buf.readUnsignedByte() << i;
		}
		return value;
	}

	/**
	 * Builds the same big-endian value from the first four entries. An array shorter than four
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static int fromBytes(byte[] bs) {
		int value = 0;
		for (int i = 0; i < 4; ++i) {
			value <<= 8;
			value |= bs[i] & 0xff;
		}
		return value;
	}

	/**
	 * writeByte keeps only the low 8 bits of each shifted value, so the bytes go out most
	 * significant first.
	 */
	private static void writeBigEndianInt(ChannelBuffer buf, int value) {
		for (int i = 3 * 8; i >= 0; i -= 8) {
			buf.writeByte(value >> i);
		}
	}

	/**
	 * dst must hold at least four entries; dst[0] gets the top byte.
	 */
	private static void toBytes(byte[] dst, int v) {
		for (int i = 0; i < 4; ++i) {
			dst[i] = (byte) (v >> ((3 - i) * 8));
		}
	}

	/**
	 * Codes whose low byte fails the mask pass only if they are one of the six CM constants.
	 * UNKNOWN (0) returns false.
	 */
	private static boolean isKnownKind(int kind) {
		return ((kind & KIND_MASK) == KIND_MASK || kind == CMPAR_WR || kind == CMPAR_RE || kind == CMPUB_WR
				|| kind == CMPUB_RE || kind == CMSUB_WR || kind == CMSUB_RE);
	}

	/**
	 * Every label is eight characters, so "UNKNOWN " carries a trailing space. Unlisted codes
	 * format as zero-padded hex, so 0x1234 gives "00001234".
	 */
	private static String kindName(int kind) {
		switch (kind) {
		case UNKNOWN:
			return "UNKNOWN ";
		case PARTICIPANT:
			return "PARTICIP";
		case PUBLI_WR:
			return "PUBLI_WR";
		case PUBLI_RE:
			return "PUBLI_RE";
		case SUBSC_WR:
			return "SUBSC_WR";
		case SUBSC_RE:
			return "SUBSC_RE";
		case TOPIC_WR:
			return "TOPIC_WR";
		case TOPIC_RE:
			return "TOPIC_RE";
		case PARTI_WR:
			return "PARTI_WR";
		case PARTI_RE:
			return "PARTI_RE";
		case PA_ME_WR:
			return "PA_ME_WR";
		case PA_ME_RE:
			return "PA_ME_RE";
		case CMPAR_WR:
			return "CMPAR_WR";
		case CMPAR_RE:
			return "CMPAR_RE";
		case CMPUB_WR:
			return "CMPUB_WR";
		case CMPUB_RE:
			return "CMPUB_RE";
		case CMSUB_WR:
			return "CMSUB_WR";
		case CMSUB_RE:
			return "CMSUB_RE";
		default:
			return String.format("%08x", kind);
		}
	}

}
