/*
 * Holds a set of sequence numbers as a base plus a bitmap of up to 256 bits, where bit i stands
 * for base + i. The base goes through BasicKeyEncoder's long-pair read and write. The count of
 * bits follows as an unsigned int, then ceil(numBits/32) words. readFrom rejects counts above 256
 * before reading any words.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.dcps.keys.BasicKeyEncoder;
import com.quavivex.cafe.ddsi.messages.WireSerializable;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import org.jboss.netty.buffer.ChannelBuffer;

public final class SequenceNumberSet implements WireSerializable {

	private static final int MAX_BITS = 256;

	private long base;
	private long numBits;
	private int[] bitmap;

	public final long getBase() {
		return base;
	}

	private void setBase(long base) {
		this.base = base;
	}

	/**
	 * Bit i is bit 31 - i%32 of word i/32, most significant first. Base 100, numBits 3 and bitmap
	 * {0xA0000000} give {100, 102}.
	 */
	public final long[] getSetNumbers() {
		TLongList list = new TLongArrayList();
		for (int i = 0; i < numBits; i++) {
			int idx = i / 32; // index into array
			int shift = 31 - (i % 32); // shift within each 32-bit quantity:
										// 31..0
			if (((bitmap[idx] >> shift) & 1) > 0)
				list.add(base + i);
		}
		return list.toArray();
	}
	
	private SequenceNumberSet() {

	}
	
	/**
	 * Keeps the array as given. It must hold at least ceil(numBits/32) words for listing and
	 * writing to work.
	 */
	public SequenceNumberSet(long base, long numBits, int[] bitmap) {
		super();
		this.base = base;
		this.numBits = numBits;
		this.bitmap = bitmap;
	}

	public static SequenceNumberSet fromBuffer(ChannelBuffer buffer) {
		SequenceNumberSet sns = new SequenceNumberSet();
		sns.readFrom(buffer);
		return sns;
	}

	@Override
	public final void readFrom(ChannelBuffer buf) {
		base = BasicKeyEncoder.readLongPair(buf);
		long n = buf.readUnsignedInt();
		if (n > MAX_BITS)
			throw new IllegalArgumentException("SequenceNumberSet numBits " + n + " exceeds " + MAX_BITS);
		numBits = n;
		int len = (int)(numBits + 31) / 32;
		bitmap = new int[len];
		for (int i = 0; i < len; i++) {
			bitmap[i] = buf.readInt();
		}
	}

	@Override
	public final void writeTo(ChannelBuffer buf) {
		BasicKeyEncoder.writeLongPair(buf, base);
		// A count of 0 writes no bitmap words at all.
		buf.writeInt((int)numBits);
		int len = (int)(numBits + 31) / 32;
		for (int i = 0; i < len; i++) {
			buf.writeInt(bitmap[i]);
		}
	}

	@Override
	public final String toString() {
		StringBuffer buf = new StringBuffer();
		// Prints the base, '>', then each member followed by '|'.
		buf.append(this.base).append(">");
		for (long i : getSetNumbers())
			buf.append(i).append("|");
		return buf.toString();
	}
}
