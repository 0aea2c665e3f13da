/*
 * Instance handle made of a 16-byte key hash, stored as two longs holding the first and second
 * eight bytes. It can be built from the two words, a byte array or a stream, and turned back into
 * bytes or hex text. It is hashed, compared and ordered by those two words alone.
 */
package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.utils.BufferHelper;

import java.io.IOException;
import java.io.InputStream;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;

public class KeyHash_t extends DDSIInstanceHandle {

	private static final long serialVersionUID = -5284135467958592033L;

	private long keyHash1;
	private long keyHash2;

	public KeyHash_t() {
		this(0,0);
	}
	public KeyHash_t(long keyHash1, long keyHash2) {
		super();
		this.keyHash1 = keyHash1;
		this.keyHash2 = keyHash2;
	}

	public KeyHash_t(byte[] keyhash) {
		super();
		this.keyHash1 = BufferHelper.bytesToLong(keyhash, 0);
		this.keyHash2 = BufferHelper.bytesToLong(keyhash, 8);
	}

	// Reads up to 16 bytes, big-endian, as long as the stream has data available
	public KeyHash_t(InputStream stream) throws IOException {
		// Each byte is shifted into place from the top, so a stream holding only 0x01 0x02 0x03
		// gives keyHash1 0x0102030000000000 and keyHash2 0; bytes the stream lacks stay zero.
		this.keyHash1 = 0;
		int i = 56;
		while (stream.available() > 0 && i >= 0) {
			this.keyHash1 += (long) stream.read() << i;
			i-= 8;
		}

		this.keyHash2 = 0;
		i = 56;
		while (stream.available() > 0 && i >= 0) {
			this.keyHash2 += (long) stream.read() << i;
			i-= 8;
		}
	}

	public void setKeyHash(long keyHash1, long keyHash2) {
		this.keyHash1 = keyHash1;
		this.keyHash2 = keyHash2;
	}

	@Override
	public long getKeyHash1() {
		return this.keyHash1;
	}

	@Override
	public long getKeyHash2() {
		return this.keyHash2;
	}

	@Override
	public int hashCode() {
		// Folds the four 32-bit halves, high half of keyHash1 first, with multiplier 31, so
		// handles that are equal by equals hash equally.
		int h = (int)(this.keyHash1>>32);
		h = 31*h+(int)this.keyHash1;
		h = 31*h+(int)(this.keyHash2>>32);
		h = 31*h+(int)this.keyHash2;
		return h;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof KeyHash_t) {
			KeyHash_t ih = (KeyHash_t) obj;
			return this.keyHash1 == ih.keyHash1 && this.keyHash2 == ih.keyHash2;
		} else {
			return false;
		}
	}

	public byte[] getKeyHash() {
		// A new array on each call; the first word fills bytes 0 to 7 and the second bytes 8 to
		// 15.
		byte[] result = new byte[16];
		BufferHelper.copyLongToBytes(this.keyHash1, result, 0);
		BufferHelper.copyLongToBytes(this.keyHash2, result, 8);
		return result;
	}

	@Override
	public String toString() {
		// Each word prints high byte first, 32 hex digits in all, so keyHash1 = 1 and keyHash2 = 0
		// print 0000000000000001 followed by sixteen zeros.
		return String.format("InstanceHandle:hash:[%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x]",
				(byte) (this.keyHash1 >> 56),
				(byte) (this.keyHash1 >> 48),
				(byte) (this.keyHash1 >> 40),
				(byte) (this.keyHash1 >> 32),
				(byte) (this.keyHash1 >> 24),
				(byte) (this.keyHash1 >> 16),
				(byte) (this.keyHash1 >> 8),
				(byte) (this.keyHash1),
				(byte) (this.keyHash2 >> 56),
				(byte) (this.keyHash2 >> 48),
				(byte) (this.keyHash2 >> 40),
				(byte) (this.keyHash2 >> 32),
				(byte) (this.keyHash2 >> 24),
				(byte) (this.keyHash2 >> 16),
				(byte) (this.keyHash2 >> 8),
				(byte) (this.keyHash2)
				);
	}
	@Override
	public int compareTo(InstanceHandle o) {
		if (o instanceof KeyHash_t) {
			KeyHash_t impl = (KeyHash_t)o;
			// Compare by first hash word, then by second
			if (this.keyHash1 == impl.keyHash1) {
				if (this.keyHash2 == impl.keyHash2) {
					return 0;
				} else if (this.keyHash2 < impl.keyHash2) {
					return -1;
				} else {
					return 1;
				}
			} else {
				// This is a signed long comparison, so a word with its top bit set, such as
				// 0xFF00000000000000, sorts before 1.
				if (this.keyHash1 < impl.keyHash1) {
					return -1;
				} else {
					return 1;
				}
			}
		} else {
			throw new RuntimeException("Unable to compare to with a non-Cafe InstanceHandle");
		}
	}
	@Override
	public ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory.getServiceEnvironment();
	}
	@Override
	public boolean isNil() {
		// True only when both words are zero, as after the no-argument constructor.
		return (this.keyHash1 == 0) && (this.keyHash2 ==0);
	}

}
