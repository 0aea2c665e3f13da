package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.messages.Serializable;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Bitmap of fragment numbers relative to base. Bit 0 is the highest bit of set[0]. numBits is one
 * past the highest bit in use.
 */
public class FragmentNumberSet implements Serializable {

    private static int FIRST_BIT_ONLY = 0x80000000;

    private static int[] FRAG1_SET = { FIRST_BIT_ONLY };

    /**
     * Shared instance that holds only fragment 1: base 1, with the top bit of the first word set.
     */
    public static final FragmentNumberSet FIRST_FRAG_MISSING_NUMBER_SET = new FragmentNumberSet(1, FRAG1_SET);

    /**
     * Empty FragmentNumberSet starting from 1.
     */
    private FragmentNumberSet() {
        this(1);
    }

    /**
     * Empty FragmentNumberSet starting from base.
     * @param base
     */
    public FragmentNumberSet(final long base) {
        this.base = base;
        this.numBits = 0;
        // Room for 8 words, i.e. fragments base to base+255. addFragmentNumber drops anything
        // beyond.
        this.set = new int[8];
    }

    /**
     * FragmentNumberSet starting from base, and comprising the FragmentNumbers specified by set.
     * @param base
     * @param set The highest order bit of the first int corresponds to (base + 0),
     *   the next to (base + 1) etc.
     */
    public FragmentNumberSet(final long base, final int[] set) {
        this.base = base;
        this.set = set;
        // Scans down from the last bit so numBits ends one past the highest set bit. If no bit is
        // set, numBits stays 0.
        for (int bitNum = set.length * 32 - 1; bitNum >= 0; bitNum--) {
            if (isBitSet(bitNum)) {
                this.numBits = bitNum + 1;
                break;
            }
        }
    }

    public static FragmentNumberSet ReadFragmentNumberSet(final ChannelBuffer buffer) {
        final FragmentNumberSet retval = new FragmentNumberSet();
        retval.read(buffer);
        return retval;
    }

    public long getBase() {
        return this.base;
    }

    private void setBit(final int bitNum) {
        final int longIndex = bitNum / 32;
        final int shift = bitNum % 32;
        // The shift is unsigned because FIRST_BIT_ONLY is negative, and a signed shift would fill
        // in ones. For example, bitNum 33 gives word 1 with mask 0x40000000.
        this.set[longIndex] |= FIRST_BIT_ONLY >>> shift;
    }

    private boolean isBitSet(final int bitNum) {
        final int longIndex = bitNum / 32;
        final int shift = bitNum % 32;
        return (this.set[longIndex] & FIRST_BIT_ONLY >>> shift) != 0;
    }

    /**
     * Set the FragmentNumber indicated by fragNumber in the set.
     * Numbers beyond the capacity of the set are logged and ignored.
     * @param fragNumber
     */
    public void addFragmentNumber(final long fragNumber) {
        if ((fragNumber - this.base) >= this.set.length * 32) {
            Loggers.LOGGER_MESSAGES.warn("INTERNAL ERROR: cannot add the fragment #{} in FragmentNumberSet with base {}", fragNumber, this.base);
            return;
        }
        final int bitNum = (int) (fragNumber - this.base);
        // numBits must cover the highest bit so write emits enough words.
        if (bitNum + 1 > this.numBits) {
            this.numBits = bitNum + 1;
        }
        setBit(bitNum);
    }

    /**
     * @return The list of FragmentNumbers in the set, represented as a list of longs.
     */
    public long[] getFragmentNumbers() {
        final TLongList result = new TLongArrayList(128);
        for (int bitNum = 0; bitNum < this.numBits; bitNum++) {
            if (isBitSet(bitNum)) {
                result.add(this.base + bitNum);
            }
        }

        return result.toArray();
    }

    @Override
    public void read(final ChannelBuffer buffer) {
        this.base = FragmentNumberHelper.readFragmentNumber(buffer);
        final long numBitsRead = buffer.readUnsignedInt();
        // Rounds up to whole words, e.g. 33 bits gives 2 words.
        final long nbLongRead = (numBitsRead + 31) / 32;
        // Checked before allocating, so a corrupt count fails here instead of overflowing the int
        // cast or reading past the buffer.
        if (numBitsRead > Integer.MAX_VALUE - 31 || nbLongRead * 4 > buffer.readableBytes()) {
            throw new IndexOutOfBoundsException("FragmentNumberSet of " + numBitsRead + " bits exceeds the " + buffer.readableBytes() + " readable bytes");
        }
        this.numBits = (int) numBitsRead;
        final int nbLong = (int) nbLongRead;
        this.set = new int[nbLong];
        for (int i = 0; i < nbLong; i++) {
            this.set[i] = buffer.readInt();
        }
    }

    @Override
    public void write(final ChannelBuffer buffer) {
        FragmentNumberHelper.writeFragmentNumber(buffer, this.base);
        if (this.numBits != 0) {
            buffer.writeInt(this.numBits);
            // Writes only the words numBits covers, not the whole capacity.
            final int nbLong = (this.numBits + 31) / 32;
            for (int i = 0; i < nbLong; i++) {
                buffer.writeInt(this.set[i]);
            }
        } else {
            // An empty set is written as one bit with an all-zero bitmap word
            buffer.writeInt(1);
            buffer.writeInt(0);
        }
    }

    @Override
    public String toString() {
        final StringBuffer result = new StringBuffer();
        // Format is "base>n|n|", e.g. base 5 holding 5 and 7 gives "5>5|7|".
        result.append(this.base).append('>');
        final long[] fragNumbers = getFragmentNumbers();
        for (final long n : fragNumbers) {
            result.append(n).append("|");
        }
        return result.toString();
    }

    private long base;
    private int numBits;
    private int[] set;

}
