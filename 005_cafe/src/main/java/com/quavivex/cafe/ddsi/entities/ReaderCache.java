/*
 * Tracks which sequence numbers a reader has received, is missing, or has not heard of yet, using
 * three parallel bitmaps over a sliding window that starts at baseSeq. Bits are packed
 * most-significant first, so the top bit of word 0 always stands for baseSeq. Every state change
 * goes through setState, which then calls flushReceived to slide the window past all leading
 * received numbers, so getMaxSeqNum reports the end of the contiguous received prefix. setLastSeq
 * marks unseen numbers up to the highest known one as missing, and advanceSeqNum writes off
 * numbers below a first available one. getMissingSeqs and getSeqNumSet read the missing bits back,
 * and most methods synchronize on the instance.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.struct.SampleState2;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.utils.CafeLoggers;

import gnu.trove.TLongCollection;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.TLongObjectMap;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * Tracks the state of sequence numbers on the reader side in a sliding window of bitmaps.
 */
public final class ReaderCache extends FragmentingEntity {
	private static final Logger LOG = CafeLoggers.entitiesLogger;
	
	protected long baseSeq = 1;             // base sequence number of this window
	protected long lastSeq = 0;             // highest known sequence number
	protected final int[] missingBits;      // one bit per sequence number in the window
	protected final int[] receivedBits;     // one bit per sequence number in the window
	protected final int[] lostBits;         // one bit per sequence number in the window
	
	/**
	 * Set once by markHeartbeatReceived and read by advanceSeqNum to decide whether a jump in the
	 * first available number deserves a warning.
	 */
	protected boolean heartbeatReceived = false;
	public StatefulReader.AckNackTask listener = null;
	/**
	 * Kept in the natural order of CacheChange; an element that compares equal to one already
	 * present is not added again.
	 */
	protected SortedSet<CacheChange> changes = new TreeSet<CacheChange>();
	
	protected final int windowSize;
	private final int wordCount;
	
	public ReaderCache(EntityKey key, Locator[] unicastLocators, Locator[] multicastLocators, int windowSize, TLongObjectMap<Parameter<?>> objectParams) {
		super(unicastLocators, multicastLocators, objectParams, key);
		this.windowSize = windowSize;
		// Rounds up to whole 32-bit words, e.g. windowSize 40 gives 1 + 1 = 2 words and windowSize
		// 64 gives 2.
		this.wordCount = (windowSize / 32) + (windowSize % 32 > 0 ? 1 : 0);
		this.missingBits = new int[this.wordCount];
		this.receivedBits = new int[this.wordCount];
		this.lostBits = new int[this.wordCount];
	}
	
	/**
	 * Only seqs in [baseSeq, baseSeq + windowSize) are accepted; callers catch the exception. With
	 * baseSeq 10 and seq 45 the offset is 35, giving word 1 and bit 31 - 3 = 28.
	 */
	private void setBit(int[] bitset, long seq, boolean newValue) {
		if (seq >= this.baseSeq+windowSize || seq < this.baseSeq)
			throw new ArrayIndexOutOfBoundsException();
		int offset = (int)(seq - this.baseSeq);
		int index = offset/32;
		int bit = 31-(offset%32);
		if (newValue) {
			bitset[index] |= (1 << bit);
		} else {
			bitset[index] &= ~(1 << bit);
		}
	}
	
	private boolean testBit(int[] bitset, long seq) {
		if (seq >= this.baseSeq+windowSize || seq < this.baseSeq)
			throw new ArrayIndexOutOfBoundsException();
		int offset = (int)(seq - this.baseSeq);
		int index = offset/32;
		int bit = 31-(offset%32);
		// Brings the target bit down to position 0 so the mask can test it.
		int bitShifted = bitset[index]>>>bit;
		if ((bitShifted & 1) > 0) 
			return true;
		else
			return false;
	}
	
	/**
	 * Shifts the whole multiword bitmap by one slot, carrying each word's top bit in from the next
	 * word; the baseSeq slot drops out and the last slot becomes zero.
	 */
	private void shiftLeft(int[] bitset) {
		for(int w=0; w<this.wordCount-1; ++w) {
			bitset[w] = (bitset[w] << 1) | (bitset[w+1] >>> 31);
		}
		bitset[this.wordCount-1] = bitset[this.wordCount-1] << 1;
	}
	
	private synchronized void advanceWindow() {
		++this.baseSeq;
		shiftLeft(this.missingBits);
		// The slot that just entered the window is at or below lastSeq, so it is known to exist
		// but has not arrived, and it starts as missing.
		if (this.baseSeq + this.windowSize - 1 <=  this.lastSeq)
			setBit(this.missingBits, this.baseSeq + this.windowSize - 1,true);
		shiftLeft(this.receivedBits);
		shiftLeft(this.lostBits);
	}
	
	private synchronized void flushReceived() {
		// The signed shift turns a set top bit into -1, so the loop runs exactly while baseSeq is
		// marked received.
		while(((this.receivedBits[0] >> 31) != 0)) {
			advanceWindow();
		}
	}
	
	private synchronized void setState(long seq, SampleState2 state) {
		try {
			switch(state) {
			case MISSING:
				setBit(this.missingBits, seq, true);
				setBit(this.receivedBits, seq, false);
				break;
			case RECEIVED:
			// LOST sets the same bits as RECEIVED, which lets the window slide past numbers that
			// will never arrive.
			case LOST: //lost is handled as received
				if (seq > this.lastSeq)
					this.lastSeq = seq;
				setBit(this.missingBits, seq, false);
				setBit(this.receivedBits, seq, true);
				notifyAll();
				break;
			// Clearing both bits leaves the number in the UNKNOWN state.
			default:
				setBit(this.missingBits, seq, false);
				setBit(this.receivedBits, seq, false);
				notifyAll();
				break;
			}
			flushReceived();
		} catch (ArrayIndexOutOfBoundsException e) {
			LOG.trace("Setting out of range seq_num {}", seq);
		}
	}
	
	private synchronized SampleState2 getState(long seq) {
		try {
			// Missing is tested first, so it wins if both bits were ever set; numbers outside the
			// window read as UNKNOWN.
			if (testBit(this.missingBits, seq)) {
				return SampleState2.MISSING;
			} else if (testBit(this.receivedBits, seq)) {
				return SampleState2.RECEIVED;
			} else {
				return SampleState2.UNKNOWN;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			LOG.trace("Setting out of range seq_num {}", seq);
			return SampleState2.UNKNOWN;
		}
	}
	
	private synchronized void clearLost(long seq) {
		try {
			setBit(this.lostBits,seq, false);
		} catch(ArrayIndexOutOfBoundsException e) {
			LOG.trace("Setting out of range seq_num {}", seq);
		}
	}
	
	private synchronized boolean isLost(long seq) {
		try {
			return testBit(this.lostBits,seq);
		} catch(ArrayIndexOutOfBoundsException e) {
			LOG.trace("Setting out of range seq_num {}", seq);
			// A number outside the window is reported as lost.
			return true;
		}
	}
	
	@Override
	public final synchronized long getMaxSeqNum() {
		// baseSeq is the first slot not yet received, so one less is the last contiguous received
		// number; it starts at 0.
		return this.baseSeq - 1L;
	}
	
	public final synchronized void markReceived(long seq) {  //could invoke advanceWindow!
		setState(seq, SampleState2.RECEIVED);
		clearLost(seq);
	}
	
	@Override
	public final synchronized void advanceSeqNum(long firstAvailableSeq) {
		if (heartbeatReceived && this.baseSeq < firstAvailableSeq) {
			LOG.warn("Samples loss: received a Heartbeat from {} with a higher firstSN ({}) than expected ({})", this.remoteGuid, firstAvailableSeq, this.baseSeq);
		}
		
		// Each setState flushes, so when p is at the base the window slides forward and the bound
		// baseSeq + windowSize moves with it.
		for(long p=baseSeq; p<firstAvailableSeq && p<baseSeq+windowSize; ++p) {
			setState(p,SampleState2.LOST);
		}
		flushReceived();		
	}	
	
	public final synchronized boolean hasMissing() {
		// True when lastSeq lies beyond the contiguous received prefix, whether or not those
		// numbers are flagged missing.
		if (getMaxSeqNum() < lastSeq) {
			return true;
		} else {
			return false;
		}
	}

	public final synchronized TLongCollection getMissingSeqs() {
		TLongCollection missing = new TLongArrayList(windowSize);
		for(int p=0; p<windowSize; ++p) {
			final long seq = baseSeq + p;
			if (testBit(this.missingBits, seq)) {
				missing.add(seq);
			}
		}
		return missing;
	}
	
	// builds the set from the first 8 words (or fewer, if the window is smaller) of the missing bitmap
	public final synchronized SequenceNumberSet getSeqNumSet() {
		int lastset = 0;
		int[] bitmap = new int[8];
		for (int i=0; i<8 && i<this.wordCount; ++i) {
			bitmap[i] = this.missingBits[i];
			if (this.missingBits[i] != 0) {
				lastset = 32 + (i << 5);
			}
		}
		return new SequenceNumberSet(this.getMaxSeqNum() + 1, lastset, bitmap);
	}

	public final synchronized void setLastSeq(long lastSeq) {		
		this.lastSeq = lastSeq;
		
		// Only UNKNOWN slots become MISSING; numbers already received or missing keep their state.
		for(long p=baseSeq; p<=lastSeq && p<baseSeq+windowSize; ++p) {
			if (getState(p) == SampleState2.UNKNOWN) {
				setState(p,SampleState2.MISSING);
			}
		}	
	}
	
	@Override
	public final synchronized void tryAdvanceSeqNum(long seq) {
		setState(seq,SampleState2.RECEIVED);
	}
	
	public final boolean addChange(CacheChange change) {
		// With the window at maxSeq 9 and windowSize 32, changes numbered up to 40 are accepted.
		if (this.windowSize < 0 || change.sequenceNumber - this.getMaxSeqNum() < this.windowSize) {
			this.changes.add(change);
			return true;
		} else {
			return false;
		}
	}
	
	public final Collection<CacheChange> getChanges() {
		return this.changes;
	}

	public final void markHeartbeatReceived() {
		// The check outside the lock skips locking once the flag is set; notifyAll wakes threads
		// waiting on this object.
		if (!this.heartbeatReceived) {
			synchronized (this) {
				this.heartbeatReceived = true;
				notifyAll();
			}
		}
	}
	
	@Override
	public final String toString() {
		// Renders baseSeq followed by one letter per window slot: M missing, R received, U
		// unknown.
		StringBuffer buf = new StringBuffer(Long.toString(this.baseSeq));
		buf.append("[");
		for(int i=0; i<this.windowSize; ++i) {
			switch (this.getState(this.baseSeq + i)) {
			case MISSING:
				buf.append("M");
				break;
			case RECEIVED:
				buf.append("R");
				break;
			case LOST:
				buf.append("L");
				break;
			case UNKNOWN:
				buf.append("U");
			}
		}
		buf.append("]");
		buf.append("  lastSN=");
		buf.append(this.lastSeq);
		return buf.toString();
	}
	
	/**
	 * Prints two rows, one for the missing bitmap and one for the received bitmap, each prefixed
	 * by baseSeq.
	 */
	private synchronized String toDebugString() {
		StringBuffer buf = new StringBuffer(Long.toString(this.baseSeq));
		buf.append("[");
		for(int i=0; i<this.windowSize; ++i) {
			if (testBit(this.missingBits, this.baseSeq+i)) {
				buf.append("M");
			} else {
				buf.append("_");
			}
		}
		buf.append("]\n");
		buf.append(this.baseSeq);
		buf.append("[");
		for(int i=0; i<this.windowSize; ++i) {
			if (testBit(this.receivedBits, this.baseSeq+i)) {
				buf.append("R");
			} else {
				buf.append("_");
			}
		}
		buf.append("]");
		buf.append("  lastSN=");
		buf.append(this.lastSeq);
		return buf.toString();
	}
}
