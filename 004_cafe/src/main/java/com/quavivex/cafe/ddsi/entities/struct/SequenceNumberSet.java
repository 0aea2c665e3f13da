/*
 * Represents a set of sequence numbers as a base plus a bitmap of numBits bits, packed
 * most-significant-bit first into 32-bit words. It is moved to and from a ChannelBuffer as the
 * base, the bit count, then ceil(numBits/32) words. getSet expands the bitmap into absolute
 * sequence numbers, which toString prints. readSequenceNumberSet builds an empty instance through
 * the private constructor and fills it with read.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.messages.Serializable;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import org.jboss.netty.buffer.ChannelBuffer;

public class SequenceNumberSet implements Serializable {
    private long base;
    private long numBits;
    // TODO: confirm correct representation of the bitmap
    private int[] maps;
    
    public long getBase() {
        return base;
    }

    public void setBase(long base) {
        this.base = base;
    }

    // TODO TLongArray is relatively costly, should initialiase and reuse;
    public long[] getSet() {
        TLongList result = new TLongArrayList();
        // Bit i sits in word i/32 at position 31 - i%32. For base 10, numBits 3 and maps[0]
        // 0xA0000000, bits 0 and 2 are set, giving {10, 12}. maps must hold at least
        // ceil(numBits/32) words.
        for (int i=0; i < numBits; i++) {
            int intIndex = i/32;
            int shift = 31 - i % 32;
            if (((maps[intIndex] >> (shift)) & 0x01) > 0) {
                result.add(base+i);
            }
        }
        return result.toArray();
    }

    private SequenceNumberSet() {
        
    }
    
    public SequenceNumberSet(long base, long numBits, int[] maps) {
        this.base = base;
        this.numBits = numBits;
        this.maps = maps;
    }
    
    public static SequenceNumberSet readSequenceNumberSet(ChannelBuffer buf) {
        SequenceNumberSet retval = new SequenceNumberSet();
        retval.read(buf);
        return retval;
    }
    
    public void read(ChannelBuffer buf) {
        base = SequenceNumberHelper.readSequenceNumber(buf);
        numBits = buf.readUnsignedInt();
        // Rounds up, so 33 bits need 2 words. The check rejects a word count larger than the
        // readable data before the array is allocated.
        long mapCount = (numBits + 31) / 32;
        if (mapCount > buf.readableBytes() / 4) {
            throw new IndexOutOfBoundsException("SequenceNumberSet bitmap of " + numBits
                    + " bits exceeds " + buf.readableBytes() + " readable bytes");
        }
        int nb_map = (int)mapCount;
        maps = new int[nb_map];
        for (int mapnum =0; mapnum < nb_map; mapnum++) {
            maps[mapnum] = buf.readInt();
        }
    }
    
    public void write(ChannelBuffer buf) {
        SequenceNumberHelper.writeSequenceNumber(buf, base);
        buf.writeInt((int)numBits);
        int nb_map = ((int)numBits+31)/32;
        for (int i=0; i < nb_map; i++) {
            buf.writeInt(maps[i]);
        }
    }
    
    @Override
    public String toString() {
    	StringBuffer buf = new StringBuffer();
    	buf.append(base).append(">");
    	for ( long sn : getSet() ) {
    		buf.append(sn).append("|");
    	}
    	return buf.toString();
    }

}
