/*
 * Represents a set of sequence numbers as a 64-bit base, a bit count and a bitmap, where bit i
 * marks base+i. It is parsed by read or built from given parts, and writeTo emits the same layout
 * that readFrom consumes.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.dcps.keys.BasicKeyWriter;
import com.quavivex.cafe.ddsi.messages.WireMessage;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import org.jboss.netty.buffer.ChannelBuffer;

public final class SequenceNumberSet implements WireMessage {
	private long base;
	private long numBits;
	private int[] bitmap;

	public final long getBase() {
		return base;
	}

	private void setBase(long base) {
		this.base = base;
	}

	public final long[] getSequenceNumbers() {
		TLongList result = new TLongArrayList();
		for (int i=0; i < numBits; i++) {
			int byteIndex = i / 32;
			// Bits are taken most significant first: with numBits 40, i = 35 reads word 1 shifted
			// right by 28.
			int bitIndex = 31 - (i % 32);
			int value = bitmap[byteIndex];
			int bit = (value >> bitIndex) & 1;
			if (bit > 0) {
				result.add(base+i);
			}
		}
		return result.toArray();
	}

	private SequenceNumberSet() {
	}

	/**
	 * The array is stored as given and must hold at least (numBits+31)/32 words, or
	 * getSequenceNumbers and writeTo run past its end.
	 */
	public SequenceNumberSet(long base, long numBits, int[] bitmap) {
		this.base = base;
		this.numBits = numBits;
		this.bitmap = bitmap;
	}

	public static SequenceNumberSet read(ChannelBuffer buffer) {
		final SequenceNumberSet result = new SequenceNumberSet();
		result.readFrom(buffer);
		return result;
	}

	@Override
	public final void readFrom(ChannelBuffer buf) {
		base = BasicKeyWriter.readLongLong(buf);
		numBits = buf.readUnsignedInt();
		final long longCount = (numBits + 31) / 32;
		// Checked before allocating, so a count as large as 2^32-1 cannot create a bitmap larger
		// than the remaining bytes.
		if (longCount > buf.readableBytes() / 4) {
			throw new IndexOutOfBoundsException("bitmap of " + numBits + " bits exceeds the " + buf.readableBytes() + " readable bytes");
		}
		final int intCount = (int)longCount;
		bitmap = new int[intCount];
		for (int i=0; i<intCount; i++) {
			bitmap[i] = buf.readInt();
		}
	}

	@Override
	public final void writeTo(ChannelBuffer buf) {
		BasicKeyWriter.writeLongLong(buf, base);
		buf.writeInt((int)numBits);
		final int intCount = (int)(numBits + 31) / 32;
		for (int i = 0; i < intCount; i++) {
			buf.writeInt(bitmap[i]);
		}
	}

	@Override
	public final String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(base).append(">");
		for (long s : getSequenceNumbers()) {
			buf.append(s).append("|");
		}
		return buf.toString();
	}
}
