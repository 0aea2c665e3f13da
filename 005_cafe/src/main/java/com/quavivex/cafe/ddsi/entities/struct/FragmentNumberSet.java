/*
 * Holds a set of fragment numbers as a base plus a bitmap in which bit i, counted from the most
 * significant bit of word i/32, marks base+i. Sets are built with add or parsed by read, listed
 * through getSequenceNumbers, and written out as base, bit count and bitmap words.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.messages.WireMessage;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import org.jboss.netty.buffer.ChannelBuffer;

public final class FragmentNumberSet implements WireMessage{
	private static int  HIGH_BIT = 0x80000000;

	private static int[] INITIAL_BITS = { HIGH_BIT }; 
	public static final FragmentNumberSet EMPTY = new FragmentNumberSet(INITIAL_BITS);

	private long base;
	private int numBits;
	private int[] bitmap;
	
	private FragmentNumberSet() {
		this(1L);
	}

	public FragmentNumberSet(long base) {
		this.base = base;
		numBits = 0;
		bitmap = new int[8];
	}
	
	/**
	 * Sets numBits one past the highest set bit by scanning down from the last bit. For the single
	 * word HIGH_BIT that is bit 0, so numBits is 1.
	 */
	private FragmentNumberSet(int[] bitmap) {
		this.base = 1L;
		this.bitmap = bitmap;
		for (int i=(bitmap.length << 5) -1; i>=0; i--) {
			if (isSet(i)) {
				this.numBits = i + 1;
				break;
			}
		}
	}

	public static FragmentNumberSet read(ChannelBuffer buffer) {
		final FragmentNumberSet result = new FragmentNumberSet();
		result.readFrom(buffer);
		return result;
	}

	private long getBase() {
		return base;
	}

	private void setBit(int i) {
		int byteIndex = i / 32;
		int bitIndex = i % 32;
		// Example: i = 33 selects word 1 and mask 0x40000000.
		bitmap[byteIndex] |= (HIGH_BIT >>> bitIndex);
	}
	
	private boolean isSet(int i) {
		int byteIndex = i / 32;
		int bitIndex = i % 32;
		if ((bitmap[byteIndex] & (HIGH_BIT >>> bitIndex)) != 0)
			return true;
		return false;
	}
	
	public final void add(long seqNr) {
		// Check if the given sequence number fits in the current map.
		if (seqNr - base >= bitmap.length << 5) {
			Loggers.msgsLogger.warn("INTERNAL ERROR: cannot add the fragment #{} in FragmentNumberSet with base {}",
					Long.valueOf(seqNr), Long.valueOf(base));
			return;
		}
		final int i = (int)(seqNr - base);
		if (i + 1 > numBits)
			numBits = i + 1;
		setBit(i);
	}
	
	public final long[] getSequenceNumbers() {
		final TLongList result = new TLongArrayList(128);
		for (int i=0; i < numBits; i++) {
			if (isSet(i)) {
				result.add(base+i);
			}
		}
		return result.toArray();
	}

	@Override
	public final void readFrom(ChannelBuffer buf) {
		base = buf.readUnsignedInt();
		final long bits = buf.readUnsignedInt();
		final long longCount = (bits + 31) / 32;
		// Rejects counts above Integer.MAX_VALUE, and bitmaps longer than the remaining bytes,
		// before allocating. For example, 33 bits need 2 words, so 8 readable bytes.
		if (bits > Integer.MAX_VALUE || longCount > buf.readableBytes() / 4) {
			throw new IndexOutOfBoundsException("bitmap of " + bits + " bits exceeds the " + buf.readableBytes() + " readable bytes");
		}
		numBits = (int)bits;
		final int intCount = (int)longCount;
		bitmap = new int[intCount];
		for (int i=0; i<intCount; i++) {
			bitmap[i] = buf.readInt();
		}
	}
	
	@Override
	public final void writeTo(ChannelBuffer buf) {
		// The base goes out as its low 32 bits, matching the unsigned read in readFrom.
		buf.writeInt((int)base);
		if (numBits != 0) {
			buf.writeInt(numBits);
			int intCount = (numBits + 31) / 32;
			for (int i = 0; i < intCount; i++) {
				buf.writeInt(bitmap[i]);
			}
		}
		else {
			// An empty set is written as a bitmap of size 1 with no bits set.
			buf.writeInt(1);
			buf.writeInt(0);
		}
	}
	
	@Override
	public final String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(base).append('>');
		for (long s : getSequenceNumbers()) {
			buf.append(s).append("|");
		}
		return buf.toString();
	}
}
