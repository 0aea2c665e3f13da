/*
 * Represents a 16-byte identifier, a 12-byte prefix plus a 32-bit entity id, usable as both an
 * instance handle and a builtin topic key. The value can be built from, or exported as, a byte
 * array plus int, four ints, two longs or 16 bytes. The int and long forms pair a constructor with
 * matching getters. A hash over both parts is cached in a field and recomputed by every
 * constructor and setter, and both equals and hashCode read that cache.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.utils.BufferHelper;

import java.util.Arrays;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.topic.BuiltinTopicKey;

public class GUID_t extends DDSIInstanceHandle implements BuiltinTopicKey {


    private static final long serialVersionUID = 3527398751881040350L;

    /**
     * GUID_UNKNOWN keeps a reference to this same array.
     */
    public static final byte[] GUIDPREFIX_UNKNOWN = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0};

    public static final GUID_t GUID_UNKNOWN = new GUID_t(GUIDPREFIX_UNKNOWN, 0);

    /**
     * Expected to hold 12 bytes; toString, isNil, getBytes and the int and long getters index into
     * it without checking its length.
     */
    private byte[] guidPrefix;
    private int entityId;


    /**
     * Goes stale if the prefix array is changed in place instead of being replaced through
     * setGuidPrefix.
     */
    private int HashCode;

    /**
     * Stores the caller's array itself, not a copy, so the caller must not modify it afterwards.
     */
    public GUID_t(byte[] guidPrefix, int entityId) {
        this.guidPrefix = guidPrefix;
        this.entityId   = entityId;
        setHashCode();
    }

    /**
     * The prefix comes from p_uid[0..2] and the entity id from p_uid[3], so the array needs at
     * least four entries.
     */
    public GUID_t(int[] p_uid){
        this(GetPrefixFrom(p_uid), p_uid[3]);
    }


    /**
     * part1 fills prefix bytes 0 to 7, the high half of part2 fills bytes 8 to 11, and its low
     * half becomes the entity id; getLong1 and getLong2 read the same layout back.
     */
    public GUID_t(long part1, long part2){
        this.guidPrefix = new byte[12];
        BufferHelper.copyLongToBytes(part1, guidPrefix, 0);
        BufferHelper.copyIntToBytes((int)(part2 >> 32), guidPrefix, 8);
        this.entityId   = (int)(part2);

        setHashCode();
    }

    public void setGuidPrefix(byte[] guidPrefix) {
        this.guidPrefix = guidPrefix;
        setHashCode();
    }

    public byte[] getGuidPrefix() {
        return this.guidPrefix;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
        setHashCode();
    }

    public int getEntityId() {
        return this.entityId;
    }

    public long getLong1(){
        return BufferHelper.bytesToLong(guidPrefix, 0);
    }

    public long getLong2(){
        // The mask stops a negative entity id from sign-extending. For 0xff0003c2, a plain cast
        // gives 0xffffffffff0003c2, which would add into the upper 32 bits; the mask keeps
        // 0x00000000ff0003c2.
        return ((long)BufferHelper.bytesToInt(guidPrefix, 8) << 32) + (entityId & 0xFFFFFFFFL);
    }

    /**
     * Prints a GUID built from four ints and its two longs, then prints a GUID rebuilt from those
     * longs so the two can be compared.
     */
    public static void main(String [] args){
        GUID_t uid = new GUID_t(new int[]{0x640AB201, 0x00002D9B, 0x00000001, 0x00000307});
        System.out.println(uid);
        long l1 = uid.getLong1();
        long l2 = uid.getLong2();
        System.out.println(Long.toHexString(l1) + "  " + Long.toHexString(l2));
        GUID_t uid2 = new GUID_t(l1,l2);
        System.out.println(uid2);
  }

    /**
     * Starts from the entity id and folds in each prefix byte as 0..255. Reducing modulo 69273653
     * before multiplying by 31 keeps every step inside int range: 69273652 * 31 + 255 =
     * 2147483467. A null prefix leaves the hash equal to the entity id.
     */
    private void setHashCode(){
        this.HashCode = this.entityId;
        if (guidPrefix!=null) {
            for (int each = 0; each < 12; each++)
            {
                this.HashCode = HashCode%69273653 * 31 + (0xFF & guidPrefix[each]);
            }
        }
    }


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GUID_t){
            GUID_t other = (GUID_t)obj;
            // The cached-hash test rejects cheaply; a match still requires equal entity ids and
            // equal prefix contents, and two null prefixes count as equal.
            if ((HashCode == other.HashCode) &&
                (entityId == other.entityId) &&
                (Arrays.equals(guidPrefix, other.guidPrefix))
            ) {
                return true;
            }
        }
        return false;
    }


    @Override
    public int hashCode() {
        return HashCode;
    }

    @Override
    public String toString() {
        return String.format("[%s %s]", guidPrefixToString(guidPrefix), EntityId_t.entityIdToString(entityId));
    }

    public static String guidPrefixToString(byte[] guidPrefix) {
        // %02x prints a negative byte as its unsigned form, e.g. -1 prints ff.
        return ((guidPrefix != null) ?
                 String.format("%02x%02x%02x%02x.%02x%02x%02x%02x.%02x%02x%02x%02x",
                         guidPrefix[0],
                         guidPrefix[1],
                         guidPrefix[2],
                         guidPrefix[3],
                         guidPrefix[4],
                         guidPrefix[5],
                         guidPrefix[6],
                         guidPrefix[7],
                         guidPrefix[8],
                         guidPrefix[9],
                         guidPrefix[10],
                         guidPrefix[11]) :
                "--------NullPrefix--------");
          }


    @Override
    public int compareTo(InstanceHandle o) {
        return 0;
    }


    @Override
    public ServiceEnvironment getEnvironment() {
        return DDSIParticipantFactory.getServiceEnvironment();
    }


    @Override
    public boolean isNil() {
        // True only when all twelve prefix bytes and the entity id are zero, as in GUID_UNKNOWN; a
        // null prefix throws here.
        if ((guidPrefix[0] == 0) &&
            (guidPrefix[1] == 0) &&
            (guidPrefix[2] == 0) &&
            (guidPrefix[3] == 0) &&
            (guidPrefix[4] == 0) &&
            (guidPrefix[5] == 0) &&
            (guidPrefix[6] == 0) &&
            (guidPrefix[7] == 0) &&
            (guidPrefix[8] == 0) &&
            (guidPrefix[9] == 0) &&
            (guidPrefix[10] == 0) &&
            (guidPrefix[11] == 0) &&
            (entityId == 0)) {
            return true;
        }
        return false;
    }

    @Override
    public long getKeyHash1() {
        return getLong1();
    }
    @Override
    public long getKeyHash2() {
        return getLong2();
    }

    /**
     * Writes values[0..2] at offsets 0, 4 and 8 of a new array, so the result shares storage with
     * no GUID.
     */
    public static byte[] GetPrefixFrom(int[] values) {
        byte[] prefix = new byte[12];
        BufferHelper.copyIntToBytes(values[0], prefix, 0);
        BufferHelper.copyIntToBytes(values[1], prefix, 4);
        BufferHelper.copyIntToBytes(values[2], prefix, 8);
        return prefix;
    }
    @Override
    public int[] getValue() {
        // Reads the prefix at the same offsets GetPrefixFrom writes to, then appends the entity id
        // as the fourth int.
        int[] values = new int[4];
        values[0] = BufferHelper.bytesToInt(guidPrefix, 0);
        values[1] = BufferHelper.bytesToInt(guidPrefix, 4);
        values[2] = BufferHelper.bytesToInt(guidPrefix, 8);
        values[3] = entityId;
        return values;
    }


    public byte[] getBytes() {
        // Layout: the prefix in bytes 0 to 11, then the entity id in bytes 12 to 15.
        byte[] buf = new byte[16];
        System.arraycopy(guidPrefix, 0, buf, 0, 12);
        BufferHelper.copyIntToBytes(entityId, buf, 12);
        return buf;
    }

    @Override
    public void copyFrom(BuiltinTopicKey src) {
        // Between the two setters, the cache reflects the new prefix with the old entity id. The
        // prefix is always a fresh array, never the source's.
        int[] value = src.getValue();
        this.setGuidPrefix(GUID_t.GetPrefixFrom(value));
        this.setEntityId(value[3]);
    }

    @Override
    public BuiltinTopicKey clone() {
        // copyFrom replaces the shared unknown prefix with a new array, so the clone shares
        // storage with neither this GUID nor GUIDPREFIX_UNKNOWN.
        GUID_t copy = new GUID_t(GUIDPREFIX_UNKNOWN, 0);
        copy.copyFrom(this);
        return copy;
    }


}
