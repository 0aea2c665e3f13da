/*
 * Identifies a DDS entity by a 12-byte GUID prefix plus a 32-bit entity id, and serves as both an
 * instance handle and a builtin topic key. The key can be built from bytes and an int, or from
 * four ints where the first three pack the prefix big-endian and the fourth is the id. getValue
 * and toPrefixBytes convert between the two forms. Both constructors and both setters refresh a
 * cached hash, and equals and hashCode read that cache, so the prefix must be replaced through
 * setGuidPrefix rather than edited in place.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import java.util.Arrays;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.topic.BuiltinTopicKey;

public class EntityKey extends DDSIInstanceHandle implements BuiltinTopicKey {

    private static final long serialVersionUID = 3527398751881040350L;
    /**
     * Twelve zero bytes, shared by reference with NIL_KEY, so writing into this array would also
     * change the nil key.
     */
    public static final byte[] ZERO_PREFIX = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Zero prefix and id 0, the one combination isNil reports as nil.
     */
    public static final EntityKey NIL_KEY = new EntityKey(ZERO_PREFIX, 0);

    private byte[] guidPrefix;
    /**
     * HashCode holds the value from updateHashCode and stays correct only while the bytes of
     * guidPrefix are unchanged.
     */
    private int HashCode, entityId;

    /**
     * The array is stored as given, not copied, and once non-null it must hold at least 12 bytes,
     * since updateHashCode reads indices 0 to 11.
     */
    public EntityKey(final byte[] guidPrefix, final int entityId) {
        super();
        this.guidPrefix = guidPrefix;
        this.entityId = entityId;
        this.updateHashCode();
    }

    /**
     * keyhash needs at least four ints: 0 to 2 become the prefix and 3 the id, e.g. {0x01020304,
     * 0, 0, 7} gives prefix bytes 01 02 03 04 then eight zeros, and id 7.
     */
    public EntityKey(final int[] keyhash) {
        this.guidPrefix = toPrefixBytes(keyhash);
        this.entityId = keyhash[3];
        this.updateHashCode();
    }

    public final void setGuidPrefix(final byte[] guidPrefix) {
        this.guidPrefix = guidPrefix;
        this.updateHashCode();
    }

    public final byte[] getGuidPrefix() {
        return this.guidPrefix;
    }

    public final void setEntityId(final int entityId) {
        this.entityId = entityId;
        this.updateHashCode();
    }

    /**
     * Folds the id and the twelve unsigned prefix bytes together; taking the remainder by 69273653
     * first keeps the sum in range, since 69273652 * 31 + 255 = 2147483467 still fits in an int. A
     * null prefix leaves the hash equal to the id, and a zero prefix with id 0 hashes to 0.
     */
    private void updateHashCode() {
        this.HashCode = this.entityId;
        if (this.guidPrefix != null) {
            for (int i = 0; i < 12; i++) {
                this.HashCode = this.HashCode % 69273653 * 31 + (this.guidPrefix[i] & 255);
            }
        }
    }

    public final int getEntityId() {
        return this.entityId;
    }

    @Override
    public boolean equals(final Object obj) {
        // The cached hashes are compared first as a cheap reject; equal keys have equal hashes
        // because the hash depends only on the id and the prefix bytes.
        if (obj instanceof EntityKey) {
            final EntityKey other = (EntityKey) obj;
            if (this.HashCode == other.HashCode &&
                    this.entityId == other.entityId && Arrays.equals(this.guidPrefix,
                            other.guidPrefix))
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.HashCode;
    }

    @Override
    public String toString() {
        // Shows the formatted prefix beside the name EntityKind.nameOf gives for the id.
        return String
                .format(
                        "[%s %s]",
                        formatGuidPrefix(this.guidPrefix),
                        EntityKind.nameOf(this.entityId)
                );

    }

    /**
     * Prints three dot-separated groups of eight hex digits; %02x on a byte gives two digits even
     * when it is negative, e.g. -1 prints as ff, and a null prefix prints a placeholder.
     */
    public static String formatGuidPrefix(final byte[] guidPrefix) {
        return guidPrefix != null ? String.format("%02x%02x%02x%02x.%02x%02x%02x%02x.%02x%02x%02x%02x",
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
                guidPrefix[11]) : "--------" + "NullPrefix" + "--------";
    }

    private static int zeroValue() {
        return 0;
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        // Comes from the participant factory, not from any state held by the key.
        return DDSIParticipantFactory.getServiceEnvironment();
    }

    @Override
    public boolean isNil() {
        // True only for id 0 and twelve zero prefix bytes, the value NIL_KEY holds.
        boolean result = false;
        if (this.guidPrefix[0] == 0 && this.guidPrefix[1] == 0 && this.guidPrefix[2] == 0
                && this.guidPrefix[3] == 0
                && this.guidPrefix[4] == 0 &&

                this.guidPrefix[5] == 0 && this.guidPrefix[6] == 0 && this.guidPrefix[7] == 0
                && this.guidPrefix[8] == 0
                && this.guidPrefix[9] == 0 &&

                this.guidPrefix[10] == 0 && this.guidPrefix[11] == 0 && this.entityId == 0) {
            result = true;
        }
        return result;
    }

    /**
     * Builds the 16-byte big-endian form, prefix bytes then the id high byte first; these are the
     * same bytes getKeyHash1 and getKeyHash2 return as two longs.
     */
    private byte[] getKeyHash() {
        final byte[] keyHash = new byte[16];
        System.arraycopy(this.guidPrefix, 0, keyHash, 0, 12);
        keyHash[12] = (byte) (this.entityId >> 24);
        keyHash[13] = (byte) (this.entityId >> 16);
        keyHash[14] = (byte) (this.entityId >> 8);
        keyHash[15] = (byte) this.entityId;
        return keyHash;
    }

    @Override
    public long getKeyHash1() {
        // Prefix bytes 0 to 7 as a big-endian long; masking with 0xffL stops a negative byte from
        // sign-extending over the higher bits.
        return ((this.guidPrefix[0] & 0xffL) << 56) + ((this.guidPrefix[1] & 0xffL) << 48)
                + ((this.guidPrefix[2] & 0xffL) << 40) + ((this.guidPrefix[3] & 0xffL) << 32)
                + ((this.guidPrefix[4] & 0xffL) << 24) + ((this.guidPrefix[5] & 0xffL) << 16)
                + ((this.guidPrefix[6] & 0xffL) << 8) + (this.guidPrefix[7] & 0xffL);
    }

    @Override
    public long getKeyHash2() {
        // Prefix bytes 8 to 11 fill the top 32 bits; the id is masked to its unsigned 32 bits so a
        // negative id does not spill into them.
        return ((this.guidPrefix[8] & 0xffL) << 56) + ((this.guidPrefix[9] & 0xffL) << 48)
                + ((this.guidPrefix[10] & 0xffL) << 40) + ((this.guidPrefix[11] & 0xffL) << 32)
                + (this.entityId & 0xffffffffL);
    }

    /**
     * Inverse of getValue for the first three ints: each int is split high byte first, so value
     * must have at least three elements.
     */
    public static byte[] toPrefixBytes(final int[] value) {
        final byte[] prefixBytes = new byte[12];
        prefixBytes[0] = (byte) (value[0] >> 24);
        prefixBytes[1] = (byte) (value[0] >> 16);
        prefixBytes[2] = (byte) (value[0] >> 8);
        prefixBytes[3] = (byte) value[0];
        prefixBytes[4] = (byte) (value[1] >> 24);
        prefixBytes[5] = (byte) (value[1] >> 16);
        prefixBytes[6] = (byte) (value[1] >> 8);
        prefixBytes[7] = (byte) value[1];
        prefixBytes[8] = (byte) (value[2] >> 24);
        prefixBytes[9] = (byte) (value[2] >> 16);
        prefixBytes[10] = (byte) (value[2] >> 8);
        prefixBytes[11] = (byte) value[2];
        return prefixBytes;
    }

    /* (non-Javadoc)
     * @see org.omg.dds.topic.BuiltinTopicKey#getValue() */
    @Override
    public int[] getValue() {
        // Repacks the prefix four bytes at a time, high byte first, so new
        // EntityKey(key.getValue()) rebuilds an equal key.
        final int[] key = new int[4];
        key[0] = (((this.guidPrefix[0]) & 0xff) << 24) +
                (((this.guidPrefix[1]) & 0xff) << 16) +
                (((this.guidPrefix[2]) & 0xff) << 8) +
                ((this.guidPrefix[3]) & 0xff);
        key[1] = (((this.guidPrefix[4]) & 0xff) << 24) +
                (((this.guidPrefix[5]) & 0xff) << 16) +
                (((this.guidPrefix[6]) & 0xff) << 8) +
                ((this.guidPrefix[7]) & 0xff);
        key[2] = (((this.guidPrefix[8]) & 0xff) << 24) +
                (((this.guidPrefix[9]) & 0xff) << 16) +
                (((this.guidPrefix[10]) & 0xff) << 8) +
                ((this.guidPrefix[11]) & 0xff);
        key[3] = this.entityId;
        return key;
    }

    /* (non-Javadoc)
     * @see org.omg.dds.topic.BuiltinTopicKey#copyFrom(org.omg.dds.topic.BuiltinTopicKey) */
    @Override
    public void copyFrom(final BuiltinTopicKey key) {
        // Going through the setters recomputes the cached hash; the second setter's recompute
        // gives the final value, and the prefix becomes a fresh array rather than the source's.
        final int[] setvalue = key.getValue();
        this.setGuidPrefix(toPrefixBytes(setvalue));
        this.setEntityId(setvalue[3]);

    }

    /* (non-Javadoc)
     * @see org.omg.dds.topic.BuiltinTopicKey#clone() */
    @Override
    public BuiltinTopicKey clone() {
        // Starts from the shared ZERO_PREFIX, but copyFrom swaps in a new array, so the clone ends
        // up sharing no prefix array with the source.
        final EntityKey entityKey = new EntityKey(ZERO_PREFIX, 0);
        entityKey.copyFrom(this);
        return entityKey;
    }

    @Override
    public int compareTo(final Object arg0) {
        return 0;
    }

}
