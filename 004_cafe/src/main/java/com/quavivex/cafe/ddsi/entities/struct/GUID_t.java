/*
 * Identifies an entity by a 12-byte prefix and a 32-bit entity id, and serves as a DDSI instance
 * handle. Equality compares the id and the prefix contents. The same 16 bytes are exposed as a
 * key-hash array, as two longs and as dotted hex text. The prefix array is stored and returned by
 * reference, so changing it after the GUID is in a hashed collection changes its hash.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import java.util.Arrays;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;

public class GUID_t extends DDSIInstanceHandle {

    private static final long serialVersionUID = 3527398751881040350L;

    public final static byte[] GUIDPREFIX_UNKNOWN = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    public final static GUID_t GUID_UNKNOWN = new GUID_t(GUID_t.GUIDPREFIX_UNKNOWN, EntityId_t.ENTITYID_UNKNOWN);

    private byte[] guidPrefix;

    private int entityId;

    public GUID_t(final byte[] p_uidPrefix, final int p_entityId) {
        this.guidPrefix = p_uidPrefix;
        this.entityId = p_entityId;
    }

    public void setGuidPrefix(final byte[] guidPrefix) {
        this.guidPrefix = guidPrefix;
    }

    public byte[] getGuidPrefix() {
        return this.guidPrefix;
    }

    public void setEntityId(final int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return this.entityId;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof GUID_t) {
            final GUID_t guid = (GUID_t) obj;
            // Arrays.equals compares contents, so two GUIDs built from different arrays holding
            // the same prefix bytes are equal.
            if (this.entityId == guid.entityId && Arrays.equals(this.guidPrefix, guid.guidPrefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes only prefix bytes 3, 6, 7 and 11 with the entity id; equal GUIDs match in those
        // bytes, so the hash agrees with equals.
        return (this.guidPrefix[3] << 24) + (this.guidPrefix[6] << 16) + (this.guidPrefix[7] << 8) + this.guidPrefix[11] + this.entityId;
    }

    @Override
    public String toString() {
        return String.format("[%s %s]", guidPrefixToString(this.guidPrefix), EntityId_t.entityIdToString(this.entityId));
    }

    public static String guidPrefixToString(final byte[] guidPrefix) {
        // Each byte prints as unsigned two-digit hex, e.g. (byte) -1 as ff, in three dot-separated
        // groups of four; a null prefix gives a fixed marker string instead.
        return guidPrefix != null ? String.format("%02x%02x%02x%02x.%02x%02x%02x%02x.%02x%02x%02x%02x", guidPrefix[0], guidPrefix[1], guidPrefix[2], guidPrefix[3], guidPrefix[4],
                guidPrefix[5], guidPrefix[6], guidPrefix[7], guidPrefix[8], guidPrefix[9], guidPrefix[10], guidPrefix[11]) : "--------NullPrefix--------";
    }

    @Override
    public int compareTo(final InstanceHandle o) {
        return 0;
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        return DDSIParticipantFactory.getServiceEnvironment();
    }

    /*
     * A handle is nil when its prefix and entity id are all zero.
     */
    @Override
    public boolean isNil() {
        return (this.guidPrefix[0] == 0) && (this.guidPrefix[1] == 0) && (this.guidPrefix[2] == 0) && (this.guidPrefix[3] == 0) && (this.guidPrefix[4] == 0) && (this.guidPrefix[5] == 0)
                && (this.guidPrefix[6] == 0) && (this.guidPrefix[7] == 0) && (this.guidPrefix[8] == 0) && (this.guidPrefix[9] == 0) && (this.guidPrefix[10] == 0)
                && (this.guidPrefix[11] == 0) && (this.entityId == 0);
    }

    public byte[] getKeyHash() {
        final byte[] keyHash = new byte[16];
        // Bytes 0-11 hold the prefix and bytes 12-15 hold the entity id, most significant byte
        // first; id 0x000001c1 fills them with 00 00 01 c1.
        System.arraycopy(this.guidPrefix, 0, keyHash, 0, 12);
        keyHash[12] = (byte) (this.entityId >> 24);
        keyHash[13] = (byte) (this.entityId >> 16);
        keyHash[14] = (byte) (this.entityId >> 8);
        keyHash[15] = (byte) (this.entityId);
        return keyHash;
    }

    @Override
    public long getKeyHash1() {
        // Packs prefix bytes 0-7 big-endian; & 0xFFL keeps each byte unsigned, so a byte 0xff adds
        // 0xff shifted rather than a sign-extended -1.
        return ((this.guidPrefix[0] & 0xFFL) << 56) + ((this.guidPrefix[1] & 0xFFL) << 48) + ((this.guidPrefix[2] & 0xFFL) << 40) + ((this.guidPrefix[3] & 0xFFL) << 32) + ((this.guidPrefix[4] & 0xFFL) << 24)
                + ((this.guidPrefix[5] & 0xFFL) << 16) + ((this.guidPrefix[6] & 0xFFL) << 8) + (this.guidPrefix[7] & 0xFFL);
    }

    @Override
    public long getKeyHash2() {
        // Places prefix bytes 8-11 in the upper half and the entity id, read as unsigned, in the
        // lower half; together with getKeyHash1 it covers the same 16 bytes as getKeyHash.
        return ((this.guidPrefix[8] & 0xFFL) << 56) + ((this.guidPrefix[9] & 0xFFL) << 48) + ((this.guidPrefix[10] & 0xFFL) << 40) + ((this.guidPrefix[11] & 0xFFL) << 32) + (this.entityId & 0xFFFFFFFFL);
    }

}
