/*
 * Keeps, on the reader side, the per-change status of one remote writer in a sliding window of 256
 * sequence numbers that starts at base. Three 256-bit bitmaps of eight ints each mark changes as
 * missing, as received or lost, and as relevant. set_status updates these bitmaps, and moveIndex
 * advances base past every leading received-or-lost slot, so base - 1 is the highest number
 * delivered without gaps. missing_changes_update and lost_changes_update apply announced ranges,
 * received_change_set records arrivals, and missing_changes_set builds the bitmap for an acknack;
 * numbers outside the window are ignored with a trace log.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.ChangeFromWriterStatusKind;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.TLongCollection;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.TLongObjectMap;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;

public class ReliableWriterProxy extends WriterProxy {

	private static final Logger LOG = Loggers.LOGGER_ENTITES;
	
	/**
	 * First sequence number in the window; bit 0 of each bitmap refers to it.
	 */
	protected long base = 1;
	/**
	 * Highest sequence number announced, received or lost so far, which may lie beyond the window.
	 */
	protected long last_available_seq_num = 0;
	protected int[] missing_changes = new int[8];
	protected int[] received_and_lost_changes = new int[8];
	protected int[] relevant_changes = new int[8];
	protected boolean receivedHeartbeat = false;
	
	public StatefulReliableReader.AcknackSender ackNackSender = null;
	
	/**
	 * Kept in a TreeSet, so the parked changes are ordered by CacheChange's natural ordering and
	 * hold no equal duplicates.
	 */
	protected SortedSet<CacheChange> outOfOrderChanges = new TreeSet<CacheChange>();
	/**
	 * Bound on how far ahead of the delivered prefix a parked change may be; a negative value
	 * means no bound.
	 */
	protected int outOfOrderQueueSize;
	
    public ReliableWriterProxy(final GUID_t remoteWriterGuid, final Locator[] defaultUnicastLocatorList,
            final Locator[] defaultMulticastLocatorList, int outOfOrderQueueSize, TLongObjectMap<Parameter<?>> QoS) {
        super(defaultUnicastLocatorList, defaultMulticastLocatorList, QoS, remoteWriterGuid);
        this.outOfOrderQueueSize = outOfOrderQueueSize;
    }
	
	/**
	 * Bits are stored most-significant first: for seq_num = base + 37, the offset is 37, the int
	 * index is 1 and the shift is 31 - 5 = 26. Numbers below base, or at base + 256 and beyond,
	 * throw ArrayIndexOutOfBoundsException, which the callers catch so the number is ignored.
	 */
	private void setBit(int[] buffer, long seq_num, boolean bit) {
		if (seq_num < base + 256 && seq_num >= base) {
			int relativeSeqNum = (int) (seq_num - base);
			int intIndex = relativeSeqNum/32;
			int shift = 31 - (relativeSeqNum % 32);
			if (bit) {
				buffer[intIndex] |= 0x1<<shift;
			} else {
				buffer[intIndex] &= ~(0x1<<shift);
			}
			return;
		}
		throw new ArrayIndexOutOfBoundsException();
	}
	
	private boolean getBit(int[] buffer, long seq_num) {
		if (seq_num < base + 256 && seq_num >= base) {
			int relativeSeqNum = (int) (seq_num - base);
			int intIndex = relativeSeqNum/32;
			int shift = 31 - (relativeSeqNum % 32);
			return ((buffer[intIndex]>>>shift)&0x1) > 0;
		}
		throw new ArrayIndexOutOfBoundsException();
	}
	
	/**
	 * Shifts the whole 256-bit buffer left by one bit, carrying each int's top bit in from the
	 * next int. Slot k moves to k - 1, and the last slot becomes 0.
	 */
	private void shiftBuffer(final int[] buffer) {
		buffer[0] = buffer[0] << 1 | buffer[1] >>> 31;
		buffer[1] = buffer[1] << 1 | buffer[2] >>> 31;
		buffer[2] = buffer[2] << 1 | buffer[3] >>> 31;
		buffer[3] = buffer[3] << 1 | buffer[4] >>> 31;
		buffer[4] = buffer[4] << 1 | buffer[5] >>> 31;
		buffer[5] = buffer[5] << 1 | buffer[6] >>> 31;
		buffer[6] = buffer[6] << 1 | buffer[7] >>> 31;
		buffer[7] = buffer[7] << 1;
	}
	
	/**
	 * Advances the window by one. A slot entering at base + 255 that is already announced is
	 * marked missing at once, because missing_changes_update only covered the window as it stood
	 * then; for example, 266 is marked when base becomes 11 and last_available_seq_num is 300.
	 */
	private synchronized void shift() {
		base++;
		shiftBuffer(missing_changes);
		if (base + 255 <= last_available_seq_num) {
			setBit(missing_changes,base + 255,true);
		}
		shiftBuffer(received_and_lost_changes);
		shiftBuffer(relevant_changes);

	}
	
	// Advance the window while the change at base is received or lost.
	private synchronized void moveIndex() {
		// The arithmetic shift gives a nonzero value only when the top bit of int 0, which is the
		// slot for base, is set.
		while ((received_and_lost_changes[0]>>31) != 0) {
			shift();
		}
	}
	
	/**
	 * LOST and RECEIVED share the received-and-lost bit, so the two cannot be told apart later.
	 * For both, last_available_seq_num is raised before the range check, so a number past the
	 * window still raises it even though its bit is dropped.
	 */
	private synchronized void set_status(long seq_num, ChangeFromWriterStatusKind status) {
		try {
			switch (status)
			{
			case MISSING:
				setBit(missing_changes,seq_num,true);
				setBit(received_and_lost_changes,seq_num,false);
				break;
			case RECEIVED:
			case LOST:
				if (seq_num > last_available_seq_num) {
					last_available_seq_num = seq_num;
				}
				setBit(missing_changes,seq_num,false);
				setBit(received_and_lost_changes,seq_num,true);
				notifyAll();
				break;
			default: // UNKNOWN
				setBit(missing_changes,seq_num,false);
				setBit(received_and_lost_changes,seq_num,false);
				notifyAll();
				break;
			}
			// Runs after each update, so base moves as soon as the slot at base is filled.
			moveIndex();
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			LOG.trace("Setting out of range seq_num {}",seq_num);
		}
	}
	
	/**
	 * Reports only MISSING, RECEIVED (lost changes included) or UNKNOWN; a number outside the
	 * window is UNKNOWN.
	 */
	public synchronized ChangeFromWriterStatusKind get_status(long seq_num) {
		try {
			if (getBit(missing_changes,seq_num)) {
				return ChangeFromWriterStatusKind.MISSING;
			} else if (getBit(received_and_lost_changes,seq_num)) {
				return ChangeFromWriterStatusKind.RECEIVED;
			}
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			LOG.trace("Setting out of range seq_num {}",seq_num);
		}
		return ChangeFromWriterStatusKind.UNKNOWN;
	}
	
	public synchronized void set_relevant(long seq_num, boolean is_relevant) {
		try {
		setBit(relevant_changes,seq_num,is_relevant);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			LOG.trace("Setting out of range seq_num {}",seq_num);
		}
	}
	
	/**
	 * A number outside the window counts as relevant.
	 */
	public synchronized boolean get_relevant(long seq_num) {
		try {
			return getBit(relevant_changes,seq_num);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			LOG.trace("Setting out of range seq_num {}",seq_num);
			return true;
		}
	}
	

    @Override
    public synchronized long available_change_max() {
        return base - 1;
    }

    public synchronized void irrelevant_change_set(long seq_num) {
		set_status(seq_num, ChangeFromWriterStatusKind.RECEIVED);
		set_relevant(seq_num, false);
	}
	
	/*
	 * Update the ChangeFromWriter status for all historical sequence numbers that are
	 * strictly less than firstAvailableSeqNumber to LOST.
	 */
	@Override
	public synchronized void lost_changes_update(long first_available_seq_num) {
		// moveIndex may advance base during the loop, and the bound base + 256 is re-read on each
		// pass. The walk therefore stops at first_available_seq_num or at the end of the window.
		for (long seq_num = base;seq_num < first_available_seq_num && seq_num < base + 256;seq_num++) {
			set_status(seq_num,ChangeFromWriterStatusKind.LOST);
		}
		moveIndex();
	}

    /**
     * True while some announced number above the delivered prefix is still outstanding.
     */
    public synchronized boolean has_missing_changes() {
        return available_change_max() < last_available_seq_num;
    }

    public synchronized TLongCollection missing_changes() {
        TLongCollection retval = new TLongArrayList(256);
        for (int i = 0; i < 256; i++) {
            long seq_num = base + i;
            if (getBit(missing_changes, seq_num)) {
                retval.add(seq_num);
            }
        }
        return retval;
    }

    /**
     * Sends the whole bitmap but cuts numBits after the last nonzero int; if only ints 0 to 2 have
     * bits set, numBits is 96. The set starts at base, the first undelivered number.
     */
    public synchronized SequenceNumberSet missing_changes_set() {
        int numBits = 0;
        for (int i = 0; i < 8; i++) {
            if (missing_changes[i] != 0) {
                numBits = (i + 1) * 32;
            }
        }
        return new SequenceNumberSet(available_change_max() + 1, numBits, missing_changes);
    }
	
	/*
	 * Update the ChangeFromWriter status of a set of sequence numbers that are less than 
	 * or equal to lastSeqNumber and greater than or equal to currentValueOfBase.  If the
	 * ChangeFromWriter is currently UNKNOWN then the status should be changed to MISSING.  Only
	 * those ChangeFromWriter that have status equal to UNKNOWN will be modified.
	 */

	public synchronized void missing_changes_update(long last_available_seq_num) {
		// The announced maximum is recorded first, so shift can mark later slots as missing as
		// they enter the window.
		this.last_available_seq_num = last_available_seq_num;
		// Only UNKNOWN slots become MISSING. With base 5 and 8 announced, unknown slots 5 to 8
		// become missing, while received ones stay as they are.
		for (long seq_num = base;seq_num <= last_available_seq_num && seq_num < base + 256;seq_num++) {
			if (get_status(seq_num) == ChangeFromWriterStatusKind.UNKNOWN) {
				set_status(seq_num,ChangeFromWriterStatusKind.MISSING);
			}
		}
	}
	
	@Override
	public synchronized void received_change_set(long seq_num) {
		set_status(seq_num, ChangeFromWriterStatusKind.RECEIVED);
	}
	
	public boolean addOutOfOrderChange(CacheChange change) {
		// With available_change_max() at 10 and a bound of 16, change 25 is parked (25 - 10 = 15 <
		// 16), but change 26 is refused and false is returned.
		if (outOfOrderQueueSize < 0 || (outOfOrderQueueSize > (change.sequenceNumber - available_change_max()))) {
			outOfOrderChanges.add(change);
			return true;
		}
		return false;
	}
	
	public Collection<CacheChange> getOutOfOrderChanges() {
		return outOfOrderChanges;
	}
	
	public void heartbeat() {
		// The first call sets the flag and wakes waiters; later calls return without taking the
		// lock.
		if (!receivedHeartbeat) {
			synchronized (this) {
				receivedHeartbeat = true;
				notifyAll();
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(Long.toString(base));
		buf.append("[");
		for (int i = 0; i < 256; i++) {
			// Lost changes show as R, since get_status reports them as RECEIVED.
			switch(get_status(base + i))
			{
			case MISSING: buf.append("M"); break;
			case RECEIVED: buf.append("R"); break;
			case LOST: buf.append("L"); break;
			case UNKNOWN: buf.append("U"); break;
			default: break;
			}
		}
		buf.append("]");
		buf.append("  lastSN=");
		buf.append(last_available_seq_num);
		return buf.toString();
	}
	
	/**
	 * Prints the missing bitmap and the received-and-lost bitmap as two rows, each prefixed with
	 * base.
	 */
	public synchronized String toDetailedString() {
		StringBuffer buf = new StringBuffer(Long.toString(base));
		buf.append("[");
		for (int i = 0; i < 256; i++) {
			if (getBit(missing_changes,base + i)) {
				buf.append("M");
			} else {
				buf.append("_");
			}
		}
		buf.append("]\n");
		buf.append(base);
		buf.append("[");
		for (int i = 0; i < 256; i++) {
			if (getBit(received_and_lost_changes,base + i)) {
				buf.append("R");
			} else {
				buf.append("_");
			}
		}
		buf.append("]");
		buf.append("  lastSN=");
		buf.append(last_available_seq_num);
		return buf.toString();
	}
}
