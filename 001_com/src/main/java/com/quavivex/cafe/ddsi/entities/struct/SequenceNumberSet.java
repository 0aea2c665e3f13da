package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.messages.WireMessage;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * The SequenceNumberSet is a set of SequenceNumbers.
 * It is conceptually equivalent to a bitmap of the SequenceNumbers
 *  in the set, allowing both the effective communication of the SequenceNumbers 
 *  as well as the exclusion of a subset of them.
 *  
 *  The bitmap starts from the bit corresponding to the sequence number base.
 */
public final class SequenceNumberSet implements WireMessage {

	private long base;
	private long numBits;
	/**
	 * Bit i sits in bitmap[i / 32] at position 31 - (i % 32), most significant bit first, and
	 * stands for base + i.
	 */
	private int[] bitmap;

	/**
	 * Read the base
	 */
	public final long getBase() {

		return base;
	}

	/**
	 * Write the base
	 */
	private void setBase(long base) {

		this.base = base;
	}

	/**
	 * Read a collection of longs where each long represents
	 * a sequenceNumber.
	 */
	public final long[] getSequenceNumbers() {

		TLongList l = new TLongArrayList();

		// Example: with numBits 40, i = 35 is read from word 1, bit 28.
		for (int i = 0; i < numBits; i++) {

			int index = (i / 32);
			int bit = 31 - (i % 32);

			// The mask keeps only the lowest bit, so sign extension from >> has no effect.
			int result = ((bitmap[index] >> bit) & 0x01);

			if (result > 0) {

				l.add(base+i);
			}
		}

		return l.toArray();
	}
	
	/**
	 * Used only by fromBuffer. read() fills every field.
	 */
	private SequenceNumberSet() {}
	
	public SequenceNumberSet(long base, long numBits, int[] bitmap) {
		this.base = base;
		this.numBits = numBits;
		this.bitmap = bitmap;
		
	}

	public static SequenceNumberSet fromBuffer(ChannelBuffer input) {
		SequenceNumberSet instance = new SequenceNumberSet();
		instance.read(input);
		return instance;
	}
	/**
	 * Read this {@link SequenceNumberSet} from a buffer
	 */
	@Override
	public final void read(ChannelBuffer input) {

		base = ContentFilterProperty.readSequenceNumber(input);
		numBits = input.readUnsignedInt();

		// The length is checked before allocating, so a large unsigned numBits from the wire
		// cannot force a huge array. Example: 33 bits need 2 words, which is 8 bytes.
		long words = (numBits + 31) / 32;
		if (words > input.readableBytes() / 4) {
			throw new IndexOutOfBoundsException("bitmap of " + numBits + " bits exceeds the readable bytes");
		}

		bitmap = new int[(int) words];

		for (int i = 0; i < bitmap.length; i++) {
			bitmap[i] = input.readInt();
		}
	}

	/**
	 * Write a {@link SequenceNumberSet} to a buffer
	 */
	@Override
	public final void write(ChannelBuffer output) {

		ContentFilterProperty.writeSequenceNumber(output, base);
		output.writeInt((int)numBits);

		// Writes ceil(numBits / 32) words. bitmap must hold at least that many.
		int bytes = ((int) (numBits + 31) / 32);

		for (int i = 0; i < bytes; i++) {

			output.writeInt(bitmap[i]);
		}
	}

	@Override
	public final String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append(base).append(">");

		for (long l: getSequenceNumbers()) {

			sb.append(l).append("|");
		}
		return sb.toString();
	}
}
