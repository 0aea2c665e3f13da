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

/**
 * Reader-side view of one remote reliable writer. It tracks per-sample status in three bitmaps
 * windowed at base, buffers out-of-order samples and can report a loss rate.
 */
public class ReliableWriterProxy extends WriterProxy {
  
  /**
   * Number of most recent sequence numbers considered when computing the loss rate.
   */
  private static final int loss_detection_range = 100;
  
  private static final Logger LOG_E = Loggers.LOGGER_ENTITES;
  private static final Logger LOG_S = Loggers.LOGGER_STATS;
  
  private int current_loss_rate = 0;
  private boolean loss_detection;
  private int loss_detection_floor;
  

  /**<p>
   * First sequence number tracked by the bitmaps below. Bit i of each bitmap (big endian, across
   * consecutive integers) describes the sample base + i.
   * </p><p>
   * A sample is MISSING when its bit is set in missing_changes, RECEIVED (received or lost) when its bit
   * is set in received_and_lost_changes, and UNKNOWN otherwise. The base moves forward as long as the
   * first sample is received or lost.
   * </p><p>
   * DATA submessages received out of order are kept in outOfOrderChanges.
   * </p>
   */
  protected long base = 1L;
  
  /**
   * Highest sequence number announced by the writer or received. Samples up to it become MISSING
   * as they enter the window.
   */
  protected long last_available_seq_num = 0L;
  /** all sample which have status MISSING are set to 1 in the following structure */
  protected final int[] missing_changes;
  /** all sample which are either received or lost are set to 1 in the following structure */
  protected final int[] received_and_lost_changes;
  /** all samples which are relevant are set to 1 */
  protected final int[] relevant_changes;
  

  protected boolean receivedHeartbeat = false;
  public StatefulReliableReader.AcknackSender ackNackSender = null;
  
  protected SortedSet<CacheChange> outOfOrderChanges;
  protected final int outOfOrderQueueSize;
  
  private final int bitmapSize;


  
  public ReliableWriterProxy(GUID_t remoteWriterGuid, Locator[] defaultUnicastLocatorList, Locator[] defaultMulticastLocatorList, 
      int outOfOrderQueueSize, TLongObjectMap<Parameter<?>> QoS) {
    this(remoteWriterGuid,defaultUnicastLocatorList,defaultMulticastLocatorList,outOfOrderQueueSize,QoS,false,0);
    
  }
  public ReliableWriterProxy(GUID_t remoteWriterGuid, Locator[] defaultUnicastLocatorList, Locator[] defaultMulticastLocatorList, 
      int outOfOrderQueueSize, TLongObjectMap<Parameter<?>> QoS, boolean lossDetection, int lossDetectionFloor) {
  
    super(defaultUnicastLocatorList, defaultMulticastLocatorList, QoS, remoteWriterGuid);
    this.outOfOrderChanges = new TreeSet<CacheChange>();
    this.outOfOrderQueueSize = outOfOrderQueueSize;
    // each bitmap is made of 32 bit integers, one bit per sample
    // thus we need outOfOrderQueueSize/32 integers, rounded up
    bitmapSize = outOfOrderQueueSize/32 + (outOfOrderQueueSize%32>0?1:0);
    // Example: a queue size of 100 gives 3 + 1 = 4 integers (128 bits), of which only the first
    // 100 are ever addressed.
    missing_changes = new int[bitmapSize];
    received_and_lost_changes = new int[bitmapSize];
    relevant_changes = new int[bitmapSize];
    loss_detection = lossDetection;
    loss_detection_floor = lossDetectionFloor;
  }
  
  
  /**
   * @return value between 0 and 100
   */
  private int calculateLossRate() {
    // With no buffered out-of-order sample there is nothing to measure against, so the rate is 0.
    if(outOfOrderChanges.isEmpty()) return 0;
    long last_received = outOfOrderChanges.last().getSequenceNumber();
    int missing = 0;
    // Scans down from the newest buffered sample, staying above base and within the last 100
    // numbers.
    for(long seq_num = last_received; seq_num > base && seq_num > last_received - loss_detection_range; seq_num--) {
      if(getBit(missing_changes, seq_num)) missing++;
    }
    // Divides by the full range even when fewer numbers were scanned. Example: 7 missing gives 7 *
    // 100 / 100 = 7.
    return missing * 100 / loss_detection_range;
  }
  
  /**
   * Sets or clears the bit of the given bitmap at the seq_num position
   * @param buffer the bitmap
   * @param seq_num the sequence number of the data we try to map, must be at least base and lower than base + outOfOrderQueueSize
   * @param bit the value to store
   */
  private void setBit(int[] buffer, long seq_num, boolean bit) {
    if ((seq_num < base + outOfOrderQueueSize) && (seq_num >= base)) {
      int relativeSeqNum = (int) (seq_num - base);
      // Get the relevant integer given the real seq_num
      int intIndex = relativeSeqNum / 32;
      // shift position of the bit inside the integer, bigEndian convention
      int shift = 31 - (relativeSeqNum % 32);
      if (bit == true) {
        // Example: relative position 0 is bit 31 (the sign bit) of the first integer, and position
        // 33 is bit 30 of the second.
        buffer[intIndex] |= 1 << shift;
      }
      else {
        buffer[intIndex] &= ~(1 << shift);
      }
    }
    else {
      // Callers catch this and treat the number as outside the window, so nothing is written.
      throw new ArrayIndexOutOfBoundsException(); // Change is ignored
    }
  
  }
  
  /**
   * Reads the bit of the given bitmap at the seq_num position as a boolean
   * @param buffer the bitmap
   * @param seq_num the sequence number of the data we try to map, must be at least base and lower than base + outOfOrderQueueSize
   * @return the corresponding bit
   */
  private boolean getBit(int[] buffer, long seq_num) {
    if ((seq_num < base + outOfOrderQueueSize) && (seq_num >= base)) {
      int relativeSeqNum = (int) (seq_num - base);
      // Get the relevant integer given the real seq_num
      int intIndex = relativeSeqNum / 32;
      // shift position of the bit inside the integer, bigEndian convention
      int shift = 31 - (relativeSeqNum % 32);
      return ((buffer[intIndex]>>>shift & 0x1) > 0 );
    }
    else {
      throw new ArrayIndexOutOfBoundsException(); // Change is ignored
    }
  
  }
  
  /**
   * shift the bitmap given in argument to the left (base++)
   * @param buffer
   */
  private void shiftBuffer(int[] buffer) {
    // Each integer takes the top bit of the next, so the window slides one sample across integer
    // boundaries; the last integer gets a zero at its end.
    for (int i=0; i<bitmapSize-1; i++) {
      buffer[i] = (buffer[i] << 1) | (buffer[i+1] >>> 31);
    }
    buffer[bitmapSize-1] = buffer[bitmapSize-1] << 1;
  }

  private synchronized void shift(){
    // Incremented first, because setBit below checks against the new window.
    base++;
    shiftBuffer(missing_changes);
    // The slot that just entered the window is marked MISSING if the writer has already announced
    // it.
    if (base+outOfOrderQueueSize-1 <= last_available_seq_num) {
        setBit(missing_changes, base+outOfOrderQueueSize-1, true);
    }
    shiftBuffer(received_and_lost_changes);
    shiftBuffer(relevant_changes);
  }
  
  /**
   * Check if the base need to be moved (see private shift) based on bitmaps current values
   */
  private synchronized void moveIndex() {
    // The first sample is the sign bit of the first integer; a signed shift of a negative value
    // gives -1, which is non-zero.
    while ((received_and_lost_changes[0] >> 31) != 0) {
      shift();
    }
  }
  
  /**
   * Every change ends in moveIndex, so a RECEIVED or LOST at base may advance the window several
   * steps. Numbers outside the window are ignored.
   */
  private synchronized void set_status(long seq_num, ChangeFromWriterStatusKind status){
    try {
      switch (status) {
      case MISSING:
        setBit(missing_changes, seq_num, true);
        setBit(received_and_lost_changes, seq_num, false);
        break;
      case RECEIVED:
      case LOST:
        // RECEIVED and LOST share one bit and both raise the announced maximum; notifyAll wakes
        // threads waiting on this proxy.
        if (seq_num > last_available_seq_num) last_available_seq_num = seq_num;
        setBit(missing_changes, seq_num, false);
        setBit(received_and_lost_changes, seq_num, true);
        notifyAll();
        break;
      default: 
        setBit(missing_changes, seq_num, false);
        setBit(received_and_lost_changes, seq_num, false);
        notifyAll();
        break;
      }
      moveIndex();
    } catch (ArrayIndexOutOfBoundsException aioobe) {
      LOG_E.trace("Setting out of range seq_num {}", seq_num);
    }
    
  }
  
  /**
   * Read the information from the bit field at sample seq_num to know about its status
   * @param seq_num
   * @return MISSING, RECEIVED (for received or lost samples) or UNKNOWN
   */
  public synchronized ChangeFromWriterStatusKind get_status(long seq_num) {
    try {
      if (getBit(missing_changes, seq_num)) {
        return ChangeFromWriterStatusKind.MISSING;
      }
      else if (getBit(received_and_lost_changes, seq_num)) {
        // LOST samples share the RECEIVED bit, so they also read as RECEIVED.
        return ChangeFromWriterStatusKind.RECEIVED;
      }
    } catch (ArrayIndexOutOfBoundsException aioobe) {
      LOG_E.trace("Setting out of range seq_num {}", seq_num);
    }
    // Both unmarked samples and numbers outside the window, including those already below base,
    // read as UNKNOWN.
    return ChangeFromWriterStatusKind.UNKNOWN;
    
  }

  public synchronized void set_relevant(long seq_num, boolean is_relevant) {
    try {
      setBit(relevant_changes, seq_num, is_relevant);
    } catch (ArrayIndexOutOfBoundsException aioobe) {
      LOG_E.trace("Setting out of range seq_num {}", seq_num);
    }
  }
  
  
  /**
   * Read information from the bit field to know the relevance of sample seq_sum
   * @param seq_num
   * @return the relevance of the sample, true when seq_num is out of range
   */
  public synchronized boolean get_relevant(long seq_num) {
    try {
      return getBit(relevant_changes, seq_num);
    } catch (ArrayIndexOutOfBoundsException aioobe) {
      LOG_E.trace("Setting out of range seq_num {}", seq_num);
    }
    // Numbers outside the window count as relevant.
    return true;
  }
  
  @Override
  public synchronized long available_change_max() {
    // Every sample below base is received or lost, so base - 1 is the highest number available in
    // order.
    return base - 1;
  }

  /**
   * Marking an irrelevant sample RECEIVED lets the window move past it.
   */
  public synchronized void irrelevant_change_set(long seq_num) {
    set_status(seq_num, ChangeFromWriterStatusKind.RECEIVED);
    set_relevant(seq_num, false);
  }

  /**
   * set all samples < first_available_seq_num to LOST
   * @param first_available_seq_num
   */
  @Override
  public synchronized void lost_changes_update(long first_available_seq_num) {
    // Warns only once a heartbeat has been seen, and only when the writer's first number has moved
    // past base.
    if(receivedHeartbeat && base < first_available_seq_num) {
      LOG_E.warn("Samples loss: received a Heartbeat from {} with a higher firstSN ({}) than expected ({})", remoteGuid, first_available_seq_num, base);
    }
    // Both bounds read base again on each pass, since set_status may move the window during the
    // loop.
    for (long seq_num = base; seq_num < first_available_seq_num && seq_num < base+outOfOrderQueueSize; seq_num++) {
      set_status(seq_num, ChangeFromWriterStatusKind.LOST);
    }
    moveIndex();
  }

  public synchronized boolean has_missing_changes() {
    // True when the writer has announced numbers beyond the contiguous received prefix.
    return available_change_max() < last_available_seq_num;

  }

  public synchronized TLongCollection missing_changes() {
    TLongCollection retval = new TLongArrayList(outOfOrderQueueSize);
    // Every number scanned lies in [base, base + size), and the lock keeps base fixed, so getBit
    // does not throw here.
    for(int i =0;i < outOfOrderQueueSize;i++) {
      long seq_num = base+i;
      if(getBit(missing_changes, seq_num)) retval.add(seq_num);
    }
    return retval;
  }
  
  /**
   * Extract a SequenceNumberSet from the missing_changes bitmap
   * @return
   */
  public synchronized SequenceNumberSet missing_changes_set() {
    // At most 256 samples (the first 8 integers of the missing_changes bitmap) are reported.
    // numBits covers every integer up to the last non-zero one.
    int[] result = new int[8];
    int numBits = 0;
    for(int i =0;i < 8 && i < bitmapSize;i++) {
      result[i] = missing_changes[i];
    if (missing_changes[i]!=0) //if missing_changes[6]!=0 then numBits = 32 + 32*6 = 224
      numBits = 32 + 32*i;
    }
    // The set starts at base, the first sample not yet received or lost.
    return new SequenceNumberSet(available_change_max()+1, numBits, result);

  }

  /**
   * Marks every sample of unknown status up to last_available_seq_num as MISSING
   * @param last_available_seq_num
   */
  public synchronized void missing_changes_update(long last_available_seq_num) {
    // Stored before the loop so shift() keeps marking later samples MISSING as they enter the
    // window.
    this.last_available_seq_num = last_available_seq_num;
    for (long seq_num = this.base; seq_num <= last_available_seq_num && seq_num < this.base+this.outOfOrderQueueSize; seq_num++) {
      // Only UNKNOWN samples become MISSING; received or lost ones stay as they are.
      if (get_status(seq_num) == ChangeFromWriterStatusKind.UNKNOWN) {
        set_status(seq_num, ChangeFromWriterStatusKind.MISSING);
      }
    }
    
    if(loss_detection) {
      int loss_rate = calculateLossRate();
      // Warns once when the rate first reaches the floor; later rates above it log only at trace
      // level.
      if(loss_rate >= loss_detection_floor) {
        if(current_loss_rate < loss_detection_floor) LOG_S.warn("Messages loss from Writer {} exceeds {}%",remoteGuid, loss_detection_floor);
        LOG_S.trace("Messages loss from Writer {} = {}%",remoteGuid, loss_rate);
      }
      current_loss_rate = loss_rate;
    }
  }
  
  /**
   * This method is used to set a status to RECEIVED to a CacheChange concerning the ReliableWriterProxy
   * @param seq_num
   */
  @Override
  public synchronized void received_change_set(long seq_num) {
    set_status(seq_num, ChangeFromWriterStatusKind.RECEIVED);
    // Recomputed only while above the floor, so the drop back below it is logged once.
    if(loss_detection && current_loss_rate >= loss_detection_floor) {
      int loss_rate = calculateLossRate(); 
      if(loss_rate >= loss_detection_floor) {
        LOG_S.trace("Messages loss from Writer {} = {}%",remoteGuid, loss_rate);
      }else {
        LOG_S.info("Messages loss from Writer {} back to less than {}%",remoteGuid, loss_detection_floor);
      }
      current_loss_rate = loss_rate;
    }
  }
  
  public boolean addOutOfOrderChange(CacheChange change) {
    // Rejects a change queue-size or more past the contiguous prefix. Example: size 100 and
    // available max 40 reject 140 but accept 139. A negative size skips the check.
    if(outOfOrderQueueSize >= 0 && outOfOrderQueueSize <= (change.sequenceNumber - this.available_change_max())) {
      // Insufficient space to store the changes. 
      return false;
    }
    outOfOrderChanges.add(change);
    return true;
  }
  
  public Collection<CacheChange> getOutOfOrderChanges(){
    // Returns the live sorted set, not a copy.
    return outOfOrderChanges;
  }
  
  /**
   * Received a Heartbeat from the Writer
   */
  public void heartbeat(){
    // The flag is only ever set, never cleared here, so once true the lock is skipped.
    if (!this.receivedHeartbeat) {
      synchronized (this) {
        this.receivedHeartbeat = true;
        this.notifyAll();
      }
    }
  }
  
  @Override
  public String toString(){
    StringBuffer buf = new StringBuffer(Long.toString(base));
    buf.append("[");
    for(int i =0;i < outOfOrderQueueSize;i++) {
        // get_status never returns LOST, so lost samples print as R.
        switch(this.get_status(base+i)) {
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
          break;
        default:
          break;
        }
    }
    buf.append("]");
    buf.append("  lastSN=");
    buf.append(last_available_seq_num);
    return buf.toString();
  }
  
  public synchronized String toDetailedString(){
    StringBuffer buf = new StringBuffer(Long.toString(base));
    buf.append("[");
    for(int i =0;i < outOfOrderQueueSize;i++) {
      if(getBit(missing_changes, base+i)) {
        buf.append("M");
      } else {
        buf.append("_");
      }
    }
    buf.append("]\n");
    buf.append(base);
    buf.append("[");
    for(int i =0;i < outOfOrderQueueSize;i++) {
      if(getBit(received_and_lost_changes, base+i)) {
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
