/*
 * Identifies an entity by a 12-byte prefix plus an int entity id, and serves both as an instance
 * handle and as a builtin-topic key. Every constructor and setter that changes either part
 * recomputes a cached hash, which equals and hashCode then read. The same 16 bytes can be viewed
 * as two longs for key hashes, as four ints for getValue and copyFrom, or as one byte array.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.utils.BufferHelper;

import java.util.Arrays;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.topic.BuiltinTopicKey;

/**
 * GUID_t identifies an entity by a 12 byte guidPrefix and an entityId.
 * It also serves as a {@link BuiltinTopicKey}.
 */
public class GUID_t extends DDSIInstanceHandle implements BuiltinTopicKey {

	private static final long serialVersionUID = 3527398751881040350L;
	public static final byte[] GUIDPREFIX_UNKNOWN = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Shares the GUIDPREFIX_UNKNOWN array, since the constructor stores the prefix reference it is
	 * given.
	 */
	public static final GUID_t GUID_UNKNOWN = new GUID_t(GUIDPREFIX_UNKNOWN, 0);

	private byte[] guidPrefix;
	private int entityId;
	private int HashCode;

	public GUID_t(byte[] guidPrefix, int entityId) {

		this.guidPrefix = guidPrefix;
		this.entityId = entityId;

		setHashCode();
	}

	public GUID_t(int[] v) {

		// v needs at least four elements: the first three become the prefix and v[3] becomes the
		// entity id.
		this(GetPrefixFrom(v), v[3]);
	}

	public GUID_t(long l1, long l2) {

		guidPrefix = new byte[12];
		BufferHelper.copyLongToBytes(l1, guidPrefix, 0);
		// The top half of l2 fills prefix bytes 8 to 11 and its low half becomes entityId, while
		// l1 fills bytes 0 to 7.
		int i = (int) (l2 >> 32);
		BufferHelper.copyIntToBytes(i, guidPrefix, 8);
		entityId = (int) l2;

		setHashCode();
	}

	/** 
	 * Write the guidPrefix field
	 */
	public void setGuidPrefix(byte[] guidPrefix) {

		this.guidPrefix = guidPrefix;

		setHashCode();
	}

	/** 
	 * Read the guidPrefix field
	 */
	public byte[] getGuidPrefix() {

		return guidPrefix;
	}

	/** 
	 * Write the entityId field
	 */
	public void setEntityId(int entityId) {

		this.entityId = entityId;

		setHashCode();
	}

	/**
	 * Read the entityId field
	 */
	public int getEntityId() {

		return entityId;
	}

	public long getLong1() {

		return BufferHelper.bytesToLong(guidPrefix, 0);
	}

	public long getLong2() {

		long i = ((long) BufferHelper.bytesToInt(guidPrefix, 8)) << 32;

		// Masking stops sign extension: entityId -1 adds 4294967295, which fills only the low 32
		// bits the shift left empty, instead of subtracting 1 from the upper half.
		return i + (entityId & 0xFFFFFFFFL);
	}

	/**
	 * Computes and caches the hash value from the entityId and the prefix bytes.
	 */
	private void setHashCode() {

		this.HashCode = entityId;

		if (guidPrefix != null) {

			for (int i = 0; i < 12; i++) {

				// Reducing modulo 69273653 before multiplying keeps the value within about plus or
				// minus 2147483467, so it never overflows. A null prefix leaves the hash equal to
				// entityId. In-place writes to the prefix array don't refresh the hash.
				HashCode = HashCode % 69273653 * 31 + (guidPrefix[i] & 0xFF);
			}
		}
	}

	@Override
	public boolean equals(Object o) {

		if (o instanceof GUID_t) {

			GUID_t g = (GUID_t) o;

			// The cached hash is a cheap first reject before the array comparison.
			if (this.HashCode == g.HashCode && this.entityId == g.entityId
					&& Arrays.equals(this.guidPrefix, g.guidPrefix)) {

				return true;
			}
		}
		return false;
	}

	/**
	 * @return the cached hash value
	 */
	@Override
	public int hashCode() {

		return HashCode;
	}

	@Override
	public String toString() {

		return String.format("[%s %s]", guidPrefixToString(guidPrefix), EntityKind.entityIdName(entityId));
	}

	public static String guidPrefixToString(byte[] prefix) {

		if (prefix != null) {

			// Formatter prints a negative byte as unsigned, so -1 shows as ff. The prefix needs at
			// least 12 bytes.
			return String.format("%02x%02x%02x%02x.%02x%02x%02x%02x.%02x%02x%02x%02x", 
							prefix[0],prefix[1],prefix[2],prefix[3],
							prefix[4],prefix[5],prefix[6],prefix[7],
							prefix[8],prefix[9],prefix[10],prefix[11]);
		}
		else {

			return "--------NullPrefix--------";
		}
	}

	@Override
	public int compareTo(InstanceHandle handle) {

		return 0;
	}

	@Override
	public ServiceEnvironment getEnvironment() {

		return DDSIParticipantFactory.getServiceEnvironment();
	}

	@Override
	public boolean isNil() {

		if (guidPrefix[0] == 0 && guidPrefix[1] == 0 && guidPrefix[2] == 0 && guidPrefix[3] == 0
				&& guidPrefix[4] == 0 && guidPrefix[5] == 0 && guidPrefix[6] == 0 && guidPrefix[7] == 0
				&& guidPrefix[8] == 0 && guidPrefix[9] == 0 && guidPrefix[10] == 0 && guidPrefix[11] == 0
				&& entityId == 0) {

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

	public static byte[] GetPrefixFrom(int[] v) {

		byte[] prefix = new byte[12];
		BufferHelper.copyIntToBytes(v[0], prefix, 0);
		BufferHelper.copyIntToBytes(v[1], prefix, 4);
		BufferHelper.copyIntToBytes(v[2], prefix, 8);
		return prefix;
	}

	@Override
	public int[] getValue() {

		int[] v = new int[4];
		v[0] = BufferHelper.bytesToInt(guidPrefix, 0);
		v[1] = BufferHelper.bytesToInt(guidPrefix, 4);
		v[2] = BufferHelper.bytesToInt(guidPrefix, 8);
		v[3] = entityId;
		return v;
	}

	public byte[] getBytes() {

		byte[] bytes = new byte[16];
		System.arraycopy(guidPrefix, 0, bytes, 0, 12);
		BufferHelper.copyIntToBytes(entityId, bytes, 12);
		return bytes;
	}

	@Override
	public void copyFrom(BuiltinTopicKey v) {

		int[] vPrime = v.getValue();
		setGuidPrefix(GUID_t.GetPrefixFrom(vPrime));
		setEntityId(vPrime[3]);
	}

	@Override
	public BuiltinTopicKey clone() {

		// copyFrom replaces the shared placeholder with a fresh prefix array, so the clone shares
		// no bytes with this GUID or with the constant.
		BuiltinTopicKey v = new GUID_t(GUID_t.GUIDPREFIX_UNKNOWN,0);
		v.copyFrom(this);

		return v;
	}
}
