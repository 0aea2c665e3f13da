package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.messages.WireMessage;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * FragmentNumberState represents a set of fragment numbers as a base value 
 * and a bitmap. Bit i of the bitmap marks the membership of fragment number 
 * (base+i); bit 0 is the most significant bit of the first word.
 * The bitmap is encoded in groups of 32 bits.
 */
public final class FragmentNumberState implements WireMessage {
	
	/**
	 * Bit 0 of each word is the top bit. Shifts use >>>, because >> would copy the sign bit and
	 * set extra bits.
	 */
	private static int TOP_BIT = 0x80000000;
	private static int[] INITIAL_BITS = new int[]{ TOP_BIT };
	/**
	 * Built from a bitmap with only the top bit set, so it holds base 1, numBits 1 and fragment 1.
	 */
	public static final FragmentNumberState EMPTY = new FragmentNumberState(INITIAL_BITS);
	
	private long base;
	private int numBits;
	
	// bit i is stored in bitmap[i / 32] at (TOP_BIT >>> (i % 32))
	private int[] bitmap; 
	
	private FragmentNumberState() {
		// Base 1 is a placeholder. read() overwrites base, numBits and bitmap.
		this(1);
	}
	
	public FragmentNumberState(long base) {
		this.base = base;
		numBits = 0;
		// Fixed capacity of 8 words, which is 256 fragment numbers starting at base.
		bitmap = new int[8];
	}
	
	private FragmentNumberState(int[] bitmap) {
		this.base = 1;
		this.bitmap = bitmap;
		
		// Scans down from the last bit. numBits becomes the highest set bit + 1, and stays 0 for
		// an all-zero bitmap.
		for(int i = (this.bitmap.length << 5) - 1; i >= 0; i--){
			if(isBitSet(i)){
				numBits = i + 1;
				break;
			}
		}
	}

	public static FragmentNumberState fromBuffer(ChannelBuffer channel) {
		FragmentNumberState instance = new FragmentNumberState();
		instance.read(channel);
		return instance;
	}
	/**
	 * Read the base fragment number
	 */
	private long getBase() {

		return base;
	}

	/**
	 * Set the bit for the given offset from the base
	 */
	private void setBit(int offset) {
		int index = (offset / 32);
		int bit = offset % 32;

		bitmap[index] |= ( TOP_BIT >>> bit );
	}

	private boolean isBitSet(int offset) {
		int index = (offset / 32);
		int bit = offset % 32;
		
		boolean result = (((bitmap[index] & (TOP_BIT >>> bit))) != 0);
		
		return result;
	}

	public final void addFragment(long frag) {
		
		// Fragments beyond capacity are logged and dropped. Example: with base 1 and 8 words,
		// fragment 257 has offset 256 and is rejected.
		if (frag - base >= bitmap.length << 5) {
			
			Loggers.msgsLogger.warn("INTERNAL ERROR: cannot add the fragment #{} in FragmentNumberSet with base {}",
					frag, base);
			return;
		}
		
		int offset = (int)(frag - base);
		// numBits only grows, just far enough to cover the highest offset added.
		if (offset + 1 > numBits) numBits = offset + 1;
		
		// Set the corresponding bit in the bitmap
		setBit(offset);
	}
	
	/**
	 * Read all the fragment numbers in the set
	 */
	public final long[] getFragmentNumbers() {
		
		TLongList l = new TLongArrayList(128);
		
		for (int i = 0; i < numBits; i++) {
			
			if (isBitSet(i)) {
				
				l.add(base+i);
			}
		}
		
		return l.toArray();
	}
	
	@Override
	public final void read(ChannelBuffer input) {
		
		base = input.readUnsignedInt();
		long rawNumBits = input.readUnsignedInt();
		long words = (rawNumBits + 31) / 32;
		// The first test keeps numBits + 31 inside int range for the word count at 500. The second
		// test stops allocation past the readable bytes.
		if (rawNumBits > Integer.MAX_VALUE - 31 || words > input.readableBytes() / 4) {
			throw new IndexOutOfBoundsException("bitmap of " + rawNumBits + " bits exceeds the readable bytes");
		}
		numBits = (int) rawNumBits;
		int lnumBits = ((numBits + 31) / 32);		
		
		bitmap = new int[lnumBits];
		
		for (int i = 0; i < lnumBits; i++) {
			
			bitmap[i] = (int) input.readInt();
		}
	}

	@Override
	public final void write(ChannelBuffer output) {
				
		// The base is truncated to 32 bits, matching the unsigned 32-bit read.
		output.writeInt((int) base);
		// With no fragments, the output still carries one zeroed bitmap word under numBits 1, so a
		// reader gets an empty set.
		if (numBits != 0) {
			output.writeInt(numBits);
			int bytes = ((numBits + 31) / 32);		
			for (int i = 0; i < bytes; i++) {

				output.writeInt(bitmap[i]);
			}
		} else {
			// Send as a single bitmap element, but leave it set to 0.
			output.writeInt(1);
			output.writeInt(0);
		}
	}

	@Override
	public final String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append(base).append('>');

		for (long l: getFragmentNumbers()) {

			sb.append(l).append("|");
		}
		return sb.toString();
	}	
}
