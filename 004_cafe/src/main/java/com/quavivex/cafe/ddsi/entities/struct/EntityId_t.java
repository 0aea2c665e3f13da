/*
 * Names the entity ids of the builtin endpoints as 32-bit ints. It converts an id between that int
 * form and four big-endian bytes, either in a Netty ChannelBuffer or at the start of a byte array.
 * It also tells builtin ids apart from other ids and turns an id into an 8-character label for
 * printing. All members are static, and ids travel as plain ints rather than as instances of this
 * class.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import org.jboss.netty.buffer.ChannelBuffer;

public class EntityId_t {
    /**
     * Among the ids below, writers end in kind byte 0xc2 and readers in 0xc7, while the CM ids end
     * in 0x42 (writers) and 0x47 (readers).
     */
    public final static int ENTITYID_UNKNOWN = 0x00000000;
    public final static int ENTITYID_PARTICIPANT = 0x000001c1;
    public final static int ENTITYID_SEDP_BUILTIN_TOPIC_WRITER = 0x000002c2;
    public final static int ENTITYID_SEDP_BUILTIN_TOPIC_READER = 0x000002c7;
    public final static int ENTITYID_SEDP_BUILTIN_PUBLICATIONS_WRITER = 0x000003c2;
    public final static int ENTITYID_SEDP_BUILTIN_PUBLICATIONS_READER = 0x000003c7;
    public final static int ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_WRITER = 0x000004c2;
    public final static int ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_READER = 0x000004c7;
    public final static int ENTITYID_SPDP_BUILTIN_PARTICIPANT_WRITER = 0x000100c2;
    public final static int ENTITYID_SPDP_BUILTIN_PARTICIPANT_READER = 0x000100c7;
    public final static int ENTITYID_P2P_BUILTIN_PARTICIPANT_MESSAGE_WRITER = 0x000200c2;
    public final static int ENTITYID_P2P_BUILTIN_PARTICIPANT_MESSAGE_READER = 0x000200c7;

    public final static int ENTITYID_SEDP_BUILTIN_CM_PARTICIPANT_WRITER = 0x00000142;
    public final static int ENTITYID_SEDP_BUILTIN_CM_PARTICIPANT_READER = 0x00000147;
    public final static int ENTITYID_SEDP_BUILTIN_CM_PUBLISHER_WRITER = 0x00000242;
    public final static int ENTITYID_SEDP_BUILTIN_CM_PUBLISHER_READER = 0x00000247;
    public final static int ENTITYID_SEDP_BUILTIN_CM_SUBSCRIBER_WRITER = 0x00000342;
    public final static int ENTITYID_SEDP_BUILTIN_CM_SUBSCRIBER_READER = 0x00000347;

    // Builtin entity ids have both top bits of the entity kind byte set
    private final static int MASK_BUILTIN_ENTITY_ID = 0xc0;

    public static int readEntityId(final ChannelBuffer buf) {
        // Consumes four bytes from the reader index, most significant first; bytes 00 00 01 c1
        // give 0x000001c1, ENTITYID_PARTICIPANT. A first byte of 0x80 or more gives a negative int
        // with the same 32-bit pattern.
        return (buf.readUnsignedByte() << 24) + (buf.readUnsignedByte() << 16) + (buf.readUnsignedByte() << 8) + (buf.readUnsignedByte());
    }

    public static int readEntityId(final byte[] buf) {
        // Reads buf[0..3] without moving any index; the & 0xff stops sign extension, so byte 0xc1
        // adds 0xc1 rather than -63.
        return ((buf[0] & 0xff) << 24) + ((buf[1] & 0xff) << 16) + ((buf[2] & 0xff) << 8) + (buf[3] & 0xff);
    }

    public static void writeEntityId(final ChannelBuffer buf, final int id) {
        // Writes the bytes most significant first; each cast keeps only the low 8 bits of the
        // shifted id.
        buf.writeByte((byte) (id >> 24));
        buf.writeByte((byte) (id >> 16));
        buf.writeByte((byte) (id >> 8));
        buf.writeByte((byte) (id));
    }

    public static void writeEntityId(final byte[] buf, final int id) {
        // Overwrites buf[0..3], so buf needs at least four bytes; readEntityId(byte[]) reverses
        // it.
        buf[0] = (byte) (id >> 24);
        buf[1] = (byte) (id >> 16);
        buf[2] = (byte) (id >> 8);
        buf[3] = (byte) (id);
    }

    public static boolean isBuiltinEntityId(final int id) {
        // The mask matches any id whose low byte has both top bits set, e.g. 0x000003c2 & 0xc0 =
        // 0xc0. For the CM ids, which end in 0x42 or 0x47, the mask gives 0x40, so they are
        // matched one by one.
        return ((id & MASK_BUILTIN_ENTITY_ID) == MASK_BUILTIN_ENTITY_ID) || id == ENTITYID_SEDP_BUILTIN_CM_PARTICIPANT_READER || id == ENTITYID_SEDP_BUILTIN_CM_PARTICIPANT_WRITER
                || id == ENTITYID_SEDP_BUILTIN_CM_PUBLISHER_READER || id == ENTITYID_SEDP_BUILTIN_CM_PUBLISHER_WRITER || id == ENTITYID_SEDP_BUILTIN_CM_SUBSCRIBER_READER
                || id == ENTITYID_SEDP_BUILTIN_CM_SUBSCRIBER_WRITER;
    }

    public static String entityIdToString(final int entityId) {
        switch (entityId) {
            case ENTITYID_UNKNOWN:
                return "UNKNOWN ";
            case ENTITYID_PARTICIPANT:
                return "PARTICIP";
            case ENTITYID_SEDP_BUILTIN_TOPIC_WRITER:
                return "TOPIC_WR";
            case ENTITYID_SEDP_BUILTIN_TOPIC_READER:
                return "TOPIC_RE";
            case ENTITYID_SEDP_BUILTIN_PUBLICATIONS_WRITER:
                return "PUBLI_WR";
            case ENTITYID_SEDP_BUILTIN_PUBLICATIONS_READER:
                return "PUBLI_RE";
            case ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_WRITER:
                return "SUBSC_WR";
            case ENTITYID_SEDP_BUILTIN_SUBSCRIPTIONS_READER:
                return "SUBSC_RE";
            case ENTITYID_SPDP_BUILTIN_PARTICIPANT_WRITER:
                return "PARTI_WR";
            case ENTITYID_SPDP_BUILTIN_PARTICIPANT_READER:
                return "PARTI_RE";
            case ENTITYID_P2P_BUILTIN_PARTICIPANT_MESSAGE_WRITER:
                return "PA_ME_WR";
            case ENTITYID_P2P_BUILTIN_PARTICIPANT_MESSAGE_READER:
                return "PA_ME_RE";
            case ENTITYID_SEDP_BUILTIN_CM_PARTICIPANT_WRITER:
                return "CMPAR_WR";
            case ENTITYID_SEDP_BUILTIN_CM_PARTICIPANT_READER:
                return "CMPAR_RE";
            case ENTITYID_SEDP_BUILTIN_CM_PUBLISHER_WRITER:
                return "CMPUB_WR";
            case ENTITYID_SEDP_BUILTIN_CM_PUBLISHER_READER:
                return "CMPUB_RE";
            case ENTITYID_SEDP_BUILTIN_CM_SUBSCRIBER_WRITER:
                return "CMSUB_WR";
            case ENTITYID_SEDP_BUILTIN_CM_SUBSCRIBER_READER:
                return "CMSUB_RE";
            default:
                // Every label above is eight characters long, and %08x prints eight hex digits for
                // any int, negative ones included, so every result is eight characters wide.
                return String.format("%08x", entityId);
        }
    }

}
