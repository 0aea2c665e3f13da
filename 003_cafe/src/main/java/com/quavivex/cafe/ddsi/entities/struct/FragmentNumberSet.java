/*
 * Stores a set of fragment numbers as a base plus a bitmap of up to 256 bits, where bit i stands
 * for fragment base + i. Bits are numbered from the most significant bit of each 32-bit word.
 * numBits tracks one past the highest bit in use and bounds both listing and serialization. Sets
 * are built empty with a chosen base and filled through addFragment, or read from a buffer, which
 * limits numBits to 256 and sizes the bitmap to fit.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.messages.WireSerializable;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import org.jboss.netty.buffer.ChannelBuffer;

public final class FragmentNumberSet implements WireSerializable {

	private static int HIGH_BIT = 0x80000000;
	private static int[] HIGH_BIT_BITMAP = new int[] { HIGH_BIT }; // bitmap
																	// with bit
																	// 0 set
	public static final FragmentNumberSet EMPTY = new FragmentNumberSet(HIGH_BIT_BITMAP);

	private static final int MAX_BITS = 256;

	/**
	 * Fragment number that bit 0 stands for.
	 */
	private long base;
	/**
	 * One past the highest bit that counts. Bits at or above it are ignored when listing and
	 * writing.
	 */
	private int numBits;
	private int[] bitmap; // 256 entry take 8-length array

	/**
	 * Used only by fromBuffer; readFrom replaces both base and bitmap.
	 */
	private FragmentNumberSet() {
		this(1);
	}

	/**
	 * Eight words give the full 256 bits, matching MAX_BITS.
	 */
	public FragmentNumberSet(long b) {
		base = b;
		numBits = 0;
		bitmap = new int[8];
	}

	/**
	 * Keeps the given array and scans down from its last bit, so numBits ends one past the highest
	 * set bit, or stays 0 if none is set. For HIGH_BIT_BITMAP only bit 0 is set, so numBits is 1.
	 */
	private FragmentNumberSet(int[] m) {
		base = 1;
		bitmap = m;
		for (int i = (m.length << 5) - 1; i >= 0; i--) {
			if (isBitSet(i)) {
				numBits = i + 1;
				return;
			}
		}
	}

	public static FragmentNumberSet fromBuffer(ChannelBuffer buffer) {
		FragmentNumberSet fns = new FragmentNumberSet();
		fns.readFrom(buffer);
		return fns;
	}

	private long getBase() {
		return base;
	}

	/**
	 * Bit x sits in word x/32, counted from the most significant end. For example, x = 33 maps to
	 * word 1 with mask 0x40000000.
	 */
	private void setBit(int x) {
		int idx = x / 32; // index into array
		int shift = x % 32; // shift within each 32-bit quantity: 0..31
		bitmap[idx] |= HIGH_BIT >>> shift;
	}

	private boolean isBitSet(int x) {
		int idx = x / 32; // index into array
		int shift = x % 32; // shift within each 32-bit quantity: 0..31
		return (bitmap[idx] & HIGH_BIT >>> shift) != 0;
	}

	/**
	 * Fragments past the bitmap's capacity are logged and dropped. For example, base 10 and fn 45
	 * give offset 35, which sets word 1 mask 0x10000000 and raises numBits to 36.
	 */
	public final void addFragment(long fn) {
		if (fn - base >= (bitmap.length << 5)) {
			LoggerHolder.LOG.warn("INTERNAL ERROR: cannot add the fragment #{} in FragmentNumberSet with base {}", fn, base);
			return;
		}
		int offs = (int) (fn - base);
		if (offs + 1 > numBits)
			numBits = offs + 1;
		setBit(offs);
	}

	public final long[] getFragmentNumbers() {
		TLongList set = new TLongArrayList(128);
		for (int i = 0; i < numBits; i++) {
			if (isBitSet(i))
				set.add(base + i);
		}
		return set.toArray();
	}

	@Override
	public final void readFrom(ChannelBuffer buf) {
		// base is an unsigned 32-bit value. A count above 256 throws before any bitmap word is
		// read. Otherwise ceil(n/32) words follow, so 33 bits read two words.
		base = buf.readUnsignedInt();
		long n = buf.readUnsignedInt();
		if (n > MAX_BITS)
			throw new IllegalArgumentException("FragmentNumberSet numBits " + n + " exceeds " + MAX_BITS);
		numBits = (int) n;
		int len = (numBits + 31) / 32;
		bitmap = new int[len];
		for (int i = 0; i < len; i++) {
			bitmap[i] = buf.readInt();
		}
	}

	@Override
	public final void writeTo(ChannelBuffer buf) {
		// base goes out as its low 32 bits.
		buf.writeInt((int) base);
		if (numBits != 0) {
			buf.writeInt(numBits);
			int len = (numBits + 31) / 32;
			for (int i = 0; i < len; i++) {
				buf.writeInt(bitmap[i]);
			}
		} else {
			// write empty fragmentnumber set
			buf.writeInt(1);
			buf.writeInt(0);
		}
	}

	@Override
	public final String toString() {
		// Prints the base, '>', then each member followed by '|'. Base 5 with fragments 5 and 7
		// prints "5>5|7|".
		StringBuffer buf = new StringBuffer();
		buf.append(base).append('>');
		for (long i : getFragmentNumbers())
			buf.append(i).append("|");
		return buf.toString();
	}
}
