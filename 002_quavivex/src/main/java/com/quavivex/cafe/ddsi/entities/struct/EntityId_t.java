/*
 * Defines the 32-bit entity ids as named int constants, and converts any id between an int and
 * four big-endian bytes in either a Netty ChannelBuffer or a plain array. Two helpers test bit
 * patterns of an id to classify it as built-in or secure. entityIdToString turns ids into
 * fixed-width labels using a static table that is filled once at class load and only read
 * afterwards.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import gnu.trove.map.hash.TIntObjectHashMap;

import org.jboss.netty.buffer.ChannelBuffer;

public class EntityId_t {



    /**
     * Zero is also in the label table, so entityIdToString(0) returns a label rather than falling
     * back to hex.
     */
    public static final int ENTITYID_UNKNOWN = 0;
    public static final int ENTITYID_PARTICIPANT = 0x1C1;
    /**
     * In each writer/reader pair, the two ids differ only in the low byte: 0xC2 for the writer and
     * 0xC7 for the reader. Both low bytes have bits 0xC0 set, which is what isBuiltinEntityId
     * tests.
     */
    public static final int ENTITYID_SEDP_BUILTIN_TOPIC_WRITER = 0x2C2;
    public static final int ENTITYID_SEDP_BUILTIN_TOPIC_READER = 0x2C7;
    public static final int ENTITYID_SEDP_BUILTIN_PUBLICATIONS_WRITER = 0x3C2;
    public static final int ENTITYID_SEDP_BUILTIN_PUBLICATIONS_READER = 0x3C7;
    public static final int ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_WRITER = 0x4C2;
    public static final int ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_READER = 0x4C7;
    public static final int ENTITYID_SPDP_BUILTIN_PARTICIPANT_WRITER = 0x100C2;
    public static final int ENTITYID_SPDP_BUILTIN_PARTICIPANT_READER = 0x100C7;
    public static final int ENTITYID_P2P_BUILTIN_PARTICIPANT_MESSAGE_WRITER = 0x200C2;
    public static final int ENTITYID_P2P_BUILTIN_PARTICIPANT_MESSAGE_READER = 0x200C7;

    /**
     * These six ids end in 0x42 or 0x47, whose bit 0x80 is clear. They fail the mask test in
     * isBuiltinEntityId, so that method lists them one by one.
     */
    public static final int ENTITYID_SEDP_BUILTIN_CM_PARTICIPANT_WRITER = 0x142;
    public static final int ENTITYID_SEDP_BUILTIN_CM_PARTICIPANT_READER = 0x147;
    public static final int ENTITYID_SEDP_BUILTIN_CM_PUBLISHER_WRITER = 0x242;
    public static final int ENTITYID_SEDP_BUILTIN_CM_PUBLISHER_READER = 0x247;
    public static final int ENTITYID_SEDP_BUILTIN_CM_SUBSCRIBER_WRITER = 0x342;
    public static final int ENTITYID_SEDP_BUILTIN_CM_SUBSCRIBER_READER = 0x347;

    /**
     * These ids have 0xff in the top byte, which makes them negative as Java ints.
     */
    public static final int ENTITYID_SEDP_BUILTIN_PUBLICATIONS_SECURE_WRITER = 0xff0003c2;
    public static final int ENTITYID_SEDP_BUILTIN_PUBLICATIONS_SECURE_READER = 0xff0003c7;
    public static final int ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_SECURE_WRITER = 0xff0004c2;
    public static final int ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_SECURE_READER = 0xff0004c7;
    public static final int ENTITYID_P2P_BUILTIN_PARTICIPANT_MESSAGE_SECURE_WRITER = 0xff0200c2;
    public static final int ENTITYID_P2P_BUILTIN_PARTICIPANT_MESSAGE_SECURE_READER = 0xff0200c7;
    public static final int ENTITYID_P2P_BUILTIN_PARTICIPANT_STATELESS_WRITER = 0x201C2;
    public static final int ENTITYID_P2P_BUILTIN_PARTICIPANT_STATELESS_READER = 0x201C7;


    public static final int ENTITYID_P2P_BUILTIN_PARTICIPANT_VOLATILE_SECURE_WRITER = 0xff0202c2;
    public static final int ENTITYID_P2P_BUILTIN_PARTICIPANT_VOLATILE_SECURE_READER = 0xff0202c7;



    /**
     * is_secure compares against this pattern: the top byte must be 0xff and both bits 0xC0 of the
     * low byte must be set.
     */
    private static final int MASK_SECURE_BUILTIN_ENTITY_ID = 0xff0000c0;
    private static final int MASK_BUILTIN_ENTITY_ID = 0x000000c0;
    /**
     * Int-keyed Trove map from id to label; get returns null for any id that was never put.
     */
    private static final TIntObjectHashMap<String> ENTITY_ID_NAMES = new TIntObjectHashMap<String>();

    static{
        // Every label is exactly eight characters, the same width as the %08x fallback; that is
        // why "UNKNOWN " keeps its trailing space.
        ENTITY_ID_NAMES.put(ENTITYID_UNKNOWN,                           "UNKNOWN ");
        ENTITY_ID_NAMES.put(ENTITYID_PARTICIPANT,                       "PARTICIP");
        ENTITY_ID_NAMES.put(ENTITYID_SEDP_BUILTIN_TOPIC_WRITER,         "TOPIC_WR");
        ENTITY_ID_NAMES.put(ENTITYID_SEDP_BUILTIN_TOPIC_READER,         "TOPIC_RE");
        ENTITY_ID_NAMES.put(ENTITYID_SEDP_BUILTIN_PUBLICATIONS_WRITER,  "PUBLI_WR");
        ENTITY_ID_NAMES.put(ENTITYID_SEDP_BUILTIN_PUBLICATIONS_READER,  "PUBLI_RE");
        ENTITY_ID_NAMES.put(ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_WRITER, "SUBSC_WR");
        ENTITY_ID_NAMES.put(ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_READER, "SUBSC_RE");
        ENTITY_ID_NAMES.put(ENTITYID_SPDP_BUILTIN_PARTICIPANT_WRITER,   "PARTI_WR");
        ENTITY_ID_NAMES.put(ENTITYID_SPDP_BUILTIN_PARTICIPANT_READER,   "PARTI_RE");
        ENTITY_ID_NAMES.put(ENTITYID_P2P_BUILTIN_PARTICIPANT_MESSAGE_WRITER, "PA_ME_WR");
        ENTITY_ID_NAMES.put(ENTITYID_P2P_BUILTIN_PARTICIPANT_MESSAGE_READER, "PA_ME_RE");

        ENTITY_ID_NAMES.put(ENTITYID_SEDP_BUILTIN_CM_PARTICIPANT_WRITER,     "CMPAR_WR");
        ENTITY_ID_NAMES.put(ENTITYID_SEDP_BUILTIN_CM_PARTICIPANT_READER,     "CMPAR_RE");
        ENTITY_ID_NAMES.put(ENTITYID_SEDP_BUILTIN_CM_PUBLISHER_WRITER,       "CMPUB_WR");
        ENTITY_ID_NAMES.put(ENTITYID_SEDP_BUILTIN_CM_PUBLISHER_READER,       "CMPUB_RE");
        ENTITY_ID_NAMES.put(ENTITYID_SEDP_BUILTIN_CM_SUBSCRIBER_WRITER,      "CMSUB_WR");
        ENTITY_ID_NAMES.put(ENTITYID_SEDP_BUILTIN_CM_SUBSCRIBER_READER,      "CMSUB_RE");

        ENTITY_ID_NAMES.put(ENTITYID_SEDP_BUILTIN_PUBLICATIONS_SECURE_WRITER,  "SEC_PUBW");
        ENTITY_ID_NAMES.put(ENTITYID_SEDP_BUILTIN_PUBLICATIONS_SECURE_READER,  "SEC_PUBR");
        ENTITY_ID_NAMES.put(ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_SECURE_WRITER, "SEC_SUBW");
        ENTITY_ID_NAMES.put(ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_SECURE_READER, "SEC_SUBR");
        ENTITY_ID_NAMES.put(ENTITYID_P2P_BUILTIN_PARTICIPANT_MESSAGE_SECURE_WRITER, "SEC_PM_W");
        ENTITY_ID_NAMES.put(ENTITYID_P2P_BUILTIN_PARTICIPANT_MESSAGE_SECURE_READER, "SEC_PM_R");
        ENTITY_ID_NAMES.put(ENTITYID_P2P_BUILTIN_PARTICIPANT_STATELESS_WRITER, "SEC_PS_W");
        ENTITY_ID_NAMES.put(ENTITYID_P2P_BUILTIN_PARTICIPANT_STATELESS_READER, "SEC_PS_R");
        ENTITY_ID_NAMES.put(ENTITYID_P2P_BUILTIN_PARTICIPANT_VOLATILE_SECURE_WRITER, "SEC_PV_W");
        ENTITY_ID_NAMES.put(ENTITYID_P2P_BUILTIN_PARTICIPANT_VOLATILE_SECURE_READER, "SEC_PV_R");
    }


    /**
     * Reads four bytes, most significant first, advancing the reader index by four. The first byte
     * shifted by 24 can reach the sign bit: bytes ff 00 03 c2 give 0xff0003c2, a negative int.
     * Using + gives the same bits as | because the shifted bytes never overlap.
     */
    public static int readEntityId(ChannelBuffer buf) {
        return ((buf.readUnsignedByte() << 24) +
                (buf.readUnsignedByte() << 16) +
                (buf.readUnsignedByte() <<  8) +
                (buf.readUnsignedByte())
        );
    }

    /**
     * Same decoding from array entries 0 to 3, so the array needs at least four bytes. Masking
     * with 0xff stops bytes of 0x80 and above from sign-extending.
     */
    public static int readEntityId(byte[] buf) {
        return (((buf[0] & 0xff) << 24) +
                ((buf[1] & 0xff) << 16) +
                ((buf[2] & 0xff) <<  8) +
                (buf[3] & 0xff)
        );
    }

    /**
     * Writes the most significant byte first, the inverse of readEntityId; each cast keeps only
     * the low eight bits of the shifted value.
     */
    public static void writeEntityId(ChannelBuffer buf, int id) {
        buf.writeByte((byte)(id >> 24));
        buf.writeByte((byte)(id >> 16));
        buf.writeByte((byte)(id >>  8));
        buf.writeByte((byte)(id      ));
    }

    /**
     * Fills indices 0 to 3 only, overwriting what was there.
     */
    public static void writeEntityId(byte[] buf, int id) {
        buf[0] = (byte)(id >> 24);
        buf[1] = (byte)(id >> 16);
        buf[2] = (byte)(id >>  8);
        buf[3] = (byte)(id      );
    }

    /**
     * Example: 0x3C2 & 0xC0 is 0xC0, so it is built-in. 0x142 & 0xC0 is 0x40, so it counts as
     * built-in only through the explicit comparisons.
     */
    public static boolean isBuiltinEntityId(int id) {
        return (((id & MASK_BUILTIN_ENTITY_ID) == MASK_BUILTIN_ENTITY_ID) ||
                (id == 0x142) || (id == 0x147) ||
                (id == 0x242) || (id == 0x247) ||
                (id == 0x342) || (id == 0x347)
        );
    }


    /**
     * ~0xffff3f equals 0xff0000c0, so this keeps the top byte and bits 0xC0 of the low byte.
     * 0xff0003c2 yields 0xff0000c0 and is secure; 0x3C2 yields 0xC0 and is not.
     */
    public static boolean is_secure(int id) {
        return ((id & ~0xffff3f) == MASK_SECURE_BUILTIN_ENTITY_ID);
    }


    /**
     * Ids without a label become eight zero-padded lowercase hex digits, e.g. 0x12 gives 00000012.
     */
    public static String entityIdToString(int id) {
        String result = ENTITY_ID_NAMES.get(id);
        if (result == null) {
            result = String.format("%08x", id);
        }
        return result;
    }
}
