package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.struct.ReceptionState;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;

import gnu.trove.TLongCollection;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.TLongObjectMap;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * Tracks the reception state of a sliding window of sequence numbers from one remote writer, one
 * bit per number in each bitmap; base is the first number not yet received in order.
 */
public final class SeqNumWindow extends RemoteEndpoint {
	private static final Logger LOG = LoggerHolder.LOGGER;
	
	/**
	 * base starts at 1, so getLastSeqNum reports 0 before anything arrives.
	 */
	protected long base = 1;
	protected long lastSeq = 0;
	protected final int[] missing;
	protected final int[] received;
	protected final int[] lost;
	protected boolean started = false;
	
	public NativeEndpoint.SampleListener listener = null; 

	/**
	 * Collection of changes received from an RTPS Writer
	 */
	protected SortedSet<CacheChange> changes = new TreeSet<CacheChange>();
	protected final int windowSize;
	private final int bitmapLength;

	public SeqNumWindow(Guid remoteGuid, Locator[] unicastLocatorList, Locator[] multicastLocatorList, int windowSize,
			TLongObjectMap<PidValue<?>> params) {
		super(unicastLocatorList, multicastLocatorList, params, remoteGuid);
		this.windowSize = windowSize;
		// Rounds up to whole ints, e.g. windowSize 100 gives 3 + 1 = 4 words.
		this.bitmapLength = (windowSize / 32) + (windowSize % 32 > 0 ? 1 : 0);
		missing = new int[bitmapLength];
		received = new int[bitmapLength];
		lost = new int[bitmapLength];
	}
	
	/**
	 * Bit for seq_num is at offset i from base, most significant bit first: base 10, seq 45 gives
	 * i 35, word 1, shift 28. Numbers outside the window throw, and callers catch that.
	 */
	private void setBit(int[] map, long seq_num, boolean val) {
		if (seq_num >= base + windowSize || seq_num < base) 
			throw new ArrayIndexOutOfBoundsException();
		int i = (int) (seq_num - base);
		int s = 31 - (i % 32);
		int p = i / 32;
		if (val)
			map[p] |= (1 << s); 
		else
			map[p] &= ~(1 << s);
	}

	private boolean getBit(int[] map, long seq_num) {
		if (seq_num >= base + windowSize || seq_num < base) 
			throw new ArrayIndexOutOfBoundsException();
		int i = (int) (seq_num - base);
		int s = 31 - (i % 32);
		int p = i / 32;
		boolean val = ((map[p] >>> s) & 1) > 0;
		return val;
	}

	/**
	 * Moves every bit one place toward the most significant end, carrying the top bit of the next
	 * word, so base's bit drops out and the new last slot starts clear.
	 */
	private void shiftBitmap(int[] map) {
		for (int i=0; i<bitmapLength-1; i++)
			map[i] = (map[i] << 1) | (map[i+1] >>> 31);
		map[bitmapLength-1] = map[bitmapLength-1] << 1;
	}

	private synchronized void advance() {
		base++;
		shiftBitmap(missing);
		// The slot that just entered the window is flagged missing when lastSeq already lies at or
		// beyond it.
		if (base + windowSize - 1 <= lastSeq)
			setBit(missing, base + windowSize - 1, true);
		shiftBitmap(received);
		shiftBitmap(lost);
	}
	
	private synchronized void slideWindow() {
		// Tests base's received bit; the signed shift yields -1 when it is set. Base keeps
		// advancing over every contiguous received number.
		while((received[0] >> 31) != 0)
			advance();
	}

	private synchronized void setSeqState(long seq, ReceptionState state) {
		try {
		switch (state) {
		case MISSING:
			setBit(missing, seq, true);
			setBit(received, seq, false);
			break;
		case RECEIVED:	
		// LOST sets the same bits as RECEIVED, so lost numbers also let the window slide; the lost
		// bitmap is not touched here.
		case LOST:	
			if (seq > lastSeq) 
				lastSeq = seq;
			setBit(missing, seq, false);
			setBit(received, seq, true);
			this.notifyAll();
			break;
		default:
			setBit(missing, seq, false);
			setBit(received, seq, false);
			this.notifyAll();
		}
		slideWindow();
		} catch (ArrayIndexOutOfBoundsException e) {
			LOG.trace("Setting out of range seq_num {}", seq);
		}
	}
	
	private synchronized ReceptionState getSeqState(long seq) {
		try {
		if (getBit(missing, seq))
			return ReceptionState.MISSING;
		else if (getBit(received, seq))
			return ReceptionState.RECEIVED;
		}  catch (ArrayIndexOutOfBoundsException e) {
			LOG.trace("Setting out of range seq_num {}", seq);
		}
		// Also returned for numbers outside the window; LOST is never returned.
		return ReceptionState.UNKNOWN;
	}

	private synchronized void clearLost(long seq) {
		try {
			setBit(lost, seq, false);
		} catch (ArrayIndexOutOfBoundsException e) {
			LOG.trace("Setting out of range seq_num {}", seq);
		}
	}

	private synchronized boolean isLost(long seq) {
		try {
			return getBit(lost, seq);
		} catch (ArrayIndexOutOfBoundsException e) {
			LOG.trace("Setting out of range seq_num {}", seq);
			// Numbers outside the window count as lost.
			return true;
		}
	}

	/**
	 * Gets the last sequence number at the time of calling. This value increases along with the received Cache Changes;
	 * it is the one just before the first sequence number that has not been received in this writer proxy
	 * 
	 * @return the sequence number of the last change received without gaps
	 */
	@Override
	public final synchronized long getLastSeqNum() {
		return base-1;
	}

	/**
	 * Marks the given sequence number as received and clears its lost flag
	 * 
	 * @param seq_num the sequence number
	 */
	public final synchronized void markReceived(long seq_num) {
		setSeqState(seq_num, ReceptionState.RECEIVED);
		clearLost(seq_num);
	}
	
	/**
	 * Marks every sequence number in the window below the given one as lost
	 * 
	 * @param firstSeq the first sequence number announced by the remote writer
	 */
	@Override
	public final synchronized void advanceSeqNum(long firstSeq) {
		// base is re-read each iteration and advances as each number is marked, so the loop
		// continues up to firstSeq - 1 even past the initial window.
		if (started && (base < firstSeq)) {
			LOG.warn("Samples loss: received a Heartbeat from {} with a higher firstSN ({}) than expected ({})",
					remoteGuid, firstSeq, base);
		}
		for (long i=base; ((i < firstSeq) && (i < base + windowSize)); i++) {
			setSeqState(i, ReceptionState.LOST);
		}
		slideWindow();
	}
	
	public final synchronized boolean hasMissing() {
		// True while the highest known number lies beyond the last one received without gaps.
		if (getLastSeqNum() < lastSeq)
			return true;
		return false;
	}
	
	public final synchronized TLongCollection getMissingSeqs() {
		TLongCollection sns = new TLongArrayList(windowSize);
		for (int i=0; i < windowSize; i++) {
			long sn = base + i;
			if (getBit(missing, sn))
				sns.add(sn);
		}
		return sns;
	}
	
	/**
	 * Gets the Sequence Number Set with all sequence numbers which have not been received yet by this writer proxy
	 * 
	 * @return The Sequence Number Set with all sequence number which have not been received yet
	 */
	public final synchronized SequenceNumberSet getMissingBitmap() {
		// Copies up to the first 8 words (256 bits) of missing; any words beyond stay zero. bitmapBase
		// is 32 times one past the last non-zero word, e.g. 96 when word 2 is the last with a bit
		// set.
		int[] map = new int[8];
		int bitmapBase = 0;
		int i;
		for (i=0; i < 8 && i < bitmapLength; i++) {
			map[i] = missing[i];
			if (missing[i] != 0)
				bitmapBase = 32 + (i << 5);
		}
		return new SequenceNumberSet(getLastSeqNum() + 1, bitmapBase, map);
	}
	
	public final synchronized void setLastSeq(long firstSN) {
		// Set unconditionally, so it can lower lastSeq.
		lastSeq = firstSN;
		// Only numbers still unknown become missing; received ones keep their state.
		for (long i=base; ((i <= firstSN) && (i < base + windowSize)); i++) {
			if (getSeqState(i) == ReceptionState.UNKNOWN )
				setSeqState(i, ReceptionState.MISSING);
		}
	}

	@Override
	public final synchronized void advanceSeqNumFromHeartbeat(long sn) {
		setSeqState(sn, ReceptionState.RECEIVED);
	}


	public final boolean addChange(CacheChange change) {
		// Rejects changes windowSize or more past the last gap-free number: with last 10 and
		// window 64, 74 is refused and 73 kept. A change equal to one already held per compareTo
		// is dropped, yet true is still returned.
		if ((windowSize >= 0) && (windowSize <= (change.sequenceNumber - getLastSeqNum())))
			return false;
		changes.add(change);
		return true;
	}

	public final Collection<CacheChange> getChanges() {
		// Returns the live set, not a copy.
		return changes;
	}

	public final void markStarted() {
		// Threads waiting on this window are woken when it first becomes started.
		if (started == false) {
			synchronized (this) {
				started = true;
				this.notifyAll();
			}
		}
	}

	@Override
	public final String toString() {
		StringBuffer s = new StringBuffer( Long.toString(base));
		s.append("[");
		for (int i=0; i < windowSize; i++) {
			switch (getSeqState(base + i)) {
			case MISSING:
				s.append("M");
				break;
			case RECEIVED:
				s.append("R");
				break;
			case LOST:
				s.append("L");
				break;
			case UNKNOWN:
				s.append("U");
				break;
			}
		}
		s.append("]");
		s.append("  lastSN=" + lastSeq);    
		return s.toString();
	}
	
	private synchronized String toDebugString() {
		StringBuffer s = new StringBuffer( Long.toString(base));
		s.append("[");
		for (int i=0; i < windowSize; i++) {
			if (getBit(missing, base + i))
				s.append("M");
			else
				s.append("_");
		}
		s.append("]\n");
		s.append(base);
		s.append("[");
		for (int i=0; i < windowSize; i++) {
			if (getBit(received, base + i))
				s.append("R");
			else
				s.append("_");
		}
		s.append("]");
		s.append("  lastSN=" + lastSeq);    
		return s.toString();
	}
}
