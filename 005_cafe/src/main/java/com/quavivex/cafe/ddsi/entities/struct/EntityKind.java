/*
 * Defines the 32-bit entity kind codes, converts them to and from four big-endian bytes in a Netty
 * buffer or byte array, tests them with bit masks and maps each to an eight-character label for
 * logs. All members are static, and the label table is filled once in the static initializer. The
 * security codes have 0xff in the top byte and are negative as Java ints, so the codec keeps the
 * sign bit rather than widening to long.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import gnu.trove.map.hash.TIntObjectHashMap;

import org.jboss.netty.buffer.ChannelBuffer;

public final class EntityKind {
	public static final int UNKNOWN				     = 0x00000000;
	
	public static final int PARTICIPANT			     = 0x000001C1; // 449
	public static final int TOPIC_WRITER         	 = 0x000002C2; // 706
	public static final int TOPIC_READER         	 = 0x000002C7; // 711
	public static final int PUBLISHER_WRITER     	 = 0x000003C2; // 962
	public static final int PUBLISHER_READER     	 = 0x000003C7; // 967
	public static final int SUBSCRIBER_WRITER    	 = 0x000004C2; // 1218
	public static final int SUBSCRIBER_READER    	 = 0x000004C7; // 1223
	
	public static final int PARTICIPANT_WRITER       = 0x000100C2; // 65730
	public static final int PARTICIPANT_READER       = 0x000100C7; // 65735
	
	public static final int PARTICIPANT_MESSAGE_WRITER = 0x000200C2; // 131266
	public static final int PARTICIPANT_MESSAGE_READER = 0x000200C7; // 131271

	public static final int CMPARTICIPANT_WRITER     = 0x00000142; // 322
	public static final int CMPARTICIPANT_READER     = 0x00000147; // 327
	public static final int CMPUBLISHER_WRITER       = 0x00000242; // 578
	public static final int CMPUBLISHER_READER       = 0x00000247; // 583
	public static final int CMSUBSCRIBER_WRITER      = 0x00000342; // 834
	public static final int CMSUBSCRIBER_READER      = 0x00000347; // 839

	/* Extended DDS-Security entities */
    public static final int SECURE_PUBLICATION_WRITER					= 0xff0003C2; // -16776254;
    public static final int SECURE_PUBLICATION_READER					= 0xff0003C7; // -16776249;
    public static final int SECURE_SUBSCRIPTION_WRITER					= 0xff0004C2; // -16775998;
    public static final int SECURE_SUBSCRIPTION_READER					= 0xff0004C7; // -16775993;
    public static final int SECURE_PARTICIPANT_MESSAGE_WRITER			= 0xff0200C2; // -16645950;
    public static final int SECURE_PARTICIPANT_MESSAGE_READER			= 0xff0200C7; // -16645945;
    public static final int SECURE_PARTICIPANT_STATELESS_WRITER			= 0x000201C2; // 131522;
    public static final int SECURE_PARTICIPANT_STATELESS_READER			= 0x000201C7; // 131527;
    public static final int SECURE_PARTICIPANT_VOLATILE_WRITER			= 0xff0202C2; // -16645438;
    public static final int SECURE_PARTICIPANT_VOLATILE_READER			= 0xff0202C7; // -16645433;
	
	/**
	 * Used by isVendorSpecific: a kind matches when exactly this pattern remains after the bits in
	 * 0x00FFFF3F are cleared.
	 */
	private final static int  BUILTIN_VENDOR_MASK    = 0xff0000C0;
	/**
	 * isBuiltIn accepts a kind whose low byte has both bits of 0xC0 set. The CM kinds have only
	 * 0x40 there, so they are listed by hand.
	 */
	private final static int  WRITER_KIND_MASK       = 0x000000C0;

	/**
	 * Labels are padded to eight characters (UNKNOWN carries a trailing space) so log columns line
	 * up. Kinds absent here fall back to hex in nameOf.
	 */
	private static final TIntObjectHashMap<String> NAMES = new TIntObjectHashMap<String>();
	static {
		NAMES.put(UNKNOWN               , "UNKNOWN ");
		NAMES.put(PARTICIPANT           , "PARTICIP");
		NAMES.put(TOPIC_WRITER          , "TOPIC_WR");
		NAMES.put(TOPIC_READER          , "TOPIC_RE");
		NAMES.put(PUBLISHER_WRITER      , "PUBLI_WR");
		NAMES.put(PUBLISHER_READER      , "PUBLI_RE");
		NAMES.put(SUBSCRIBER_WRITER     , "SUBSC_WR");
		NAMES.put(SUBSCRIBER_READER     , "SUBSC_RE");
		NAMES.put(PARTICIPANT_WRITER    , "PARTI_WR");
		NAMES.put(PARTICIPANT_READER    , "PARTI_RE");
		NAMES.put(PARTICIPANT_MESSAGE_WRITER    , "PA_ME_WR");
		NAMES.put(PARTICIPANT_MESSAGE_READER    , "PA_ME_RE");
		NAMES.put(CMPARTICIPANT_WRITER  , "CMPAR_WR");
		NAMES.put(CMPARTICIPANT_READER  , "CMPAR_RE");
		NAMES.put(CMPUBLISHER_WRITER    , "CMPUB_WR");
		NAMES.put(CMPUBLISHER_READER    , "CMPUB_RE");
		NAMES.put(CMSUBSCRIBER_WRITER   , "CMSUB_WR");
		NAMES.put(CMSUBSCRIBER_READER   , "CMSUB_RE");

		NAMES.put(SECURE_PUBLICATION_WRITER         , "SEC_PUBW");
		NAMES.put(SECURE_PUBLICATION_READER         , "SEC_PUBR");
		NAMES.put(SECURE_SUBSCRIPTION_WRITER        , "SEC_SUBW");
		NAMES.put(SECURE_SUBSCRIPTION_READER        , "SEC_SUBR");
		NAMES.put(SECURE_PARTICIPANT_MESSAGE_WRITER , "SEC_PM_W");
		NAMES.put(SECURE_PARTICIPANT_MESSAGE_READER , "SEC_PM_R");
		NAMES.put(SECURE_PARTICIPANT_STATELESS_WRITER, "SEC_PS_W");
		NAMES.put(SECURE_PARTICIPANT_STATELESS_READER, "SEC_PS_R");
		NAMES.put(SECURE_PARTICIPANT_VOLATILE_WRITER, "SEC_PV_W");
		NAMES.put(SECURE_PARTICIPANT_VOLATILE_READER, "SEC_PV_R");
	}

	/**
	 * Builds a big-endian int from four unsigned bytes. The first byte, shifted by 24, lands in
	 * the sign bit, so ff 00 03 c2 yields 0xff0003C2, equal to SECURE_PUBLICATION_WRITER.
	 */
	public static int readInt(ChannelBuffer buffer) {
		return (buffer.readUnsignedByte()<<24) + 
				(buffer.readUnsignedByte()<<16) + 
				(buffer.readUnsignedByte()<<8) + 
				(buffer.readUnsignedByte());
	}
	
	private static int fromBytes(byte[] bytes) {
	    return ((bytes[0] & 0xff) << 24) + ((bytes[1] & 0xff) << 16) + ((bytes[2] & 0xff) << 8) + (bytes[3] & 0xff);
    }	

	/**
	 * Writes the most significant byte first. writeByte keeps only the low eight bits of each
	 * shifted value, so no masking is needed, and readInt restores the same int.
	 */
	public static void writeInt(ChannelBuffer buffer, int value) {
		buffer.writeByte(value >> 24);
		buffer.writeByte(value >> 16);
		buffer.writeByte(value >> 8);
		buffer.writeByte(value);
	}
	
	public static void toBytes(byte[] bytes, int value) {
	    bytes[0] = (byte) (value >> 24);
	    bytes[1] = (byte) (value >> 16);
	    bytes[2] = (byte) (value >> 8);
	    bytes[3] = (byte) value;
    }

	/**
	 * Example: PARTICIPANT 0x1C1 & 0xC0 gives 0xC0, so it is true. CMPUBLISHER_WRITER 0x242 & 0xC0
	 * gives 0x40, so it passes only through the explicit comparisons.
	 */
	private static boolean isBuiltIn(int entityKind) {
	    if ( (entityKind & WRITER_KIND_MASK) == WRITER_KIND_MASK ||
	        entityKind == CMPARTICIPANT_WRITER || entityKind == CMPARTICIPANT_READER ||
	        entityKind == CMPUBLISHER_WRITER || entityKind == CMPUBLISHER_READER ||
	        entityKind == CMSUBSCRIBER_WRITER || entityKind == CMSUBSCRIBER_READER) {
	        return true;
	    }
        return false;
    }
	
	private static boolean isVendorSpecific(int entityKind) {
	    // Keeps the top byte and the 0xC0 bits. SECURE_PUBLICATION_WRITER 0xff0003C2 masks to
	    // 0xff0000C0 and matches, while SECURE_PARTICIPANT_STATELESS_WRITER 0x000201C2 has a zero
	    // top byte and does not.
	    if ( (entityKind & (~0x00FFFF3F)) == BUILTIN_VENDOR_MASK)
	        return true;
        return false;
    }
	
	public static String nameOf(int entityKind) {
		String name = NAMES.get(entityKind);
		// Unknown kinds print as eight lowercase hex digits, in two's complement for negatives:
		// 0x1234 gives 00001234 and -1 gives ffffffff.
		if (name == null)
			return String.format("%08x", entityKind);
		return name;
	}
}
