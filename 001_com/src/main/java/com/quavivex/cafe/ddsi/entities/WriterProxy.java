/*
 * Tracks, for one remote writer, the status of a sliding window of sequence numbers kept in three
 * parallel bitmaps, and holds that writer's changes sorted. Heartbeat data comes in through
 * onNewChange for the first announced number and updateLastSN for the last; markIrrelevant and
 * tryRemoveChange mark single numbers done. Every status change is followed by trimWindow, which
 * slides the window past leading done numbers, so getLatestSequence is the number just before the
 * window. getAckSet and getReceivedSeqNums read the window to describe it to the writer, and
 * optional loss tracking logs when the share of flagged numbers crosses a threshold.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.TLongCollection;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.TLongObjectMap;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;

public final class WriterProxy extends Writer {
   /**
    * Divisor for the loss percentage, so the figure is out of 100 numbers even when fewer are
    * scanned.
    */
   private static final int lossWindow = 100;
   private static final Logger logger = Loggers.entitiesLogger;
   private static final Logger lossLogger = Loggers.statsLogger;
   private boolean lossTracking;
   private int lossThresholdPercent;
   /**
    * Loss percentage from the previous check, used to log the threshold crossing only once in each
    * direction.
    */
   private int lastLossPercent = 0;

   /**
    * First sequence number covered by the bitmaps
    */
   protected long firstSeqNum = 1;

   /**
    * Highest known sequence number
    */
   protected long highestSeqNum = 0;

   /**
    * A set bit marks a number that updateLastSN found unknown up to the announced last number;
    * computeLossPercent counts these as losses.
    */
   protected final int receivedBitmap[];

   /**
    * A set bit marks a number given status 1 or 3; trimWindow advances while the window's first
    * number has this bit set.
    */
   protected final int pendingBitmap[];

   /**
    * Handled changes
    */
   protected final int handledBitmap[];

   /**
    * Set once by markHeartbeatReceived; until then onNewChange does not warn about skipped
    * numbers.
    */
   protected boolean heartbeatReceived = false;

   public ReaderWithHistory.AckNackSender listener = null;

   /**
    * CacheChanges received from the Writer, sorted by sequence number
    */
   protected SortedSet<CacheChange> changes = new TreeSet<CacheChange>();

   /**
    * Bits per bitmap; the window covers firstSeqNum through firstSeqNum + bitmapSize - 1.
    */
   protected final int bitmapSize;

   private final int bitmapWords;

   public WriterProxy(final GUID_t i_guid, final Locator[] unicastLocators,
         final Locator[] multicastLocators, final int bitmapSize,
         TLongObjectMap<TypedParameter<?>> propertyList) {
      this(i_guid, unicastLocators, multicastLocators, bitmapSize,
            propertyList, false, 0);
   }

   public WriterProxy(final GUID_t i_guid, Locator[] unicastLocators,
         final Locator[] multicastLocators, final int bitmapSize,
         final TLongObjectMap<TypedParameter<?>> propertyList,
         final boolean lossTracking, final int lossThresholdPercent) {
      super(unicastLocators, multicastLocators, propertyList, i_guid);
      this.bitmapSize = bitmapSize;
      // Rounds up to whole ints, for example 70 bits need 3 words.
      this.bitmapWords = bitmapSize / 32 + (bitmapSize % 32 > 0 ? 1 : 0);
      this.receivedBitmap = new int[this.bitmapWords];
      this.pendingBitmap = new int[this.bitmapWords];
      this.handledBitmap = new int[this.bitmapWords];
      this.lossTracking = lossTracking;
      this.lossThresholdPercent = lossThresholdPercent;
   }

   private int computeLossPercent() {
      if (this.changes.isEmpty())
         return 0;
      long lastSN = changes.last().getSequenceNumber();
      int lossCount = 0;
      // Scans from the highest held change downward, stopping above firstSeqNum or after
      // lossWindow numbers.
      for (long seq = lastSN; seq > firstSeqNum && seq > lastSN - lossWindow; seq--) {
         if (testBit(receivedBitmap, seq))
            lossCount++;
      }
      // Integer percentage over lossWindow, for example 7 flagged numbers give 7.
      return lossCount * 100 / lossWindow;
   }

   private void setBit(final int[] bitmap, final long i_seq, final boolean val) {
      if (i_seq < firstSeqNum + bitmapSize && i_seq >= firstSeqNum) {
         int offset = (int) (i_seq - firstSeqNum);
         int idx = offset / 32;
         // Bits run from the high end of each word: with firstSeqNum 10, number 45 is offset 35,
         // word 1, bit 28.
         int ioffset = 31 - offset % 32;
         if (val)
            bitmap[idx] |= 1 << ioffset;
         else
            bitmap[idx] &= ~(1 << ioffset);
      } else {
         // Callers catch this to treat numbers outside the window as ignored.
         throw new ArrayIndexOutOfBoundsException();
      }
   }

   private boolean testBit(final int[] bitmap, final long i_seq) {
      if (i_seq < firstSeqNum + bitmapSize && i_seq >= firstSeqNum) {
         int offset = (int) (i_seq - firstSeqNum);
         int idx = offset / 32;
         int ioffset = 31 - offset % 32;
         if (((bitmap[idx] >>> ioffset) & 1) > 0)
            return true;
         else
            return false;
      } else {
         throw new ArrayIndexOutOfBoundsException();
      }
   }

   private void shiftBitmap(final int[] bitmap) {
      //
      // Shift the bitmap by one position
      //
      for (int i = 0; i < bitmapWords - 1; i++) {
         // Shifts left across words, carrying each next word's top bit in, which drops the bit of
         // the old first number.
         bitmap[i] = (bitmap[i] << 1) | (bitmap[i + 1] >>> 31);
      }
      bitmap[bitmapWords - 1] = bitmap[bitmapWords - 1] << 1;

   }

   private synchronized void advanceWindow() {
      firstSeqNum += 1;
      shiftBitmap(receivedBitmap);
      // The newly exposed last slot is flagged in receivedBitmap when it is at or below
      // highestSeqNum.
      if (firstSeqNum + bitmapSize - 1 <= highestSeqNum)
         setBit(receivedBitmap, firstSeqNum + bitmapSize - 1, true);
      shiftBitmap(pendingBitmap);
      shiftBitmap(handledBitmap);
   }

   private synchronized void trimWindow() {
      // An arithmetic shift gives -1 when the top bit is set, so this loops while the first number
      // in the window is pending.
      while (pendingBitmap[0] >> 31 != 0)
         advanceWindow();
   }

   private synchronized void setChangeStatus(final long seqnum,
         final int status) {
      // Out-of-window numbers throw in setBit and are only logged, leaving state unchanged.
      try {
         switch (status) {
         case 2:
            setBit(receivedBitmap, seqnum, true);
            setBit(pendingBitmap, seqnum, false);
            break;
         // Status 1 and 3 are stored identically, so getChangeStatus reports both as 3.
         case 3:
         case 1:
            if (seqnum > highestSeqNum)
               highestSeqNum = seqnum;
            setBit(receivedBitmap, seqnum, false);
            setBit(pendingBitmap, seqnum, true);
            notifyAll();
            break;
         default:
            setBit(receivedBitmap, seqnum, false);
            setBit(pendingBitmap, seqnum, false);
            notifyAll();
         }
         trimWindow();
      } catch (ArrayIndexOutOfBoundsException e) {
         logger.trace("Setting out of range seq_num {}", seqnum);
      }
   }

   /**
    * Maps bits back to codes: receivedBitmap set gives 2, pending set gives 3, neither gives 4, as
    * does any number outside the window.
    */
   private synchronized int getChangeStatus(final long seqnum) {
      try {
         if (testBit(receivedBitmap, seqnum))
            return 2;
         if (!testBit(pendingBitmap, seqnum))
            return 4;
         return 3;
      } catch (ArrayIndexOutOfBoundsException e) {
         logger.trace("Setting out of range seq_num {}", seqnum);
         return 4;
      }
   }

   private synchronized void clearHandled(final long seq) {
      try {
         setBit(handledBitmap, seq, false);
      } catch (ArrayIndexOutOfBoundsException e) {
         logger.trace("Setting out of range seq_num {}", seq);
      }
   }

   private synchronized boolean isHandled(final long seqnum) {
      try {
         return testBit(handledBitmap, seqnum);
      } catch (ArrayIndexOutOfBoundsException e) {
         logger.trace("Setting out of range seq_num {}", seqnum);
         // Numbers outside the window count as handled.
         return true;
      }
   }

   @Override
   public final synchronized long getLatestSequence() {
      return firstSeqNum - 1;
   }

   public final synchronized void markIrrelevant(final long seq) {
      setChangeStatus(seq, 3);
      clearHandled(seq);
   }

   /**
    * Processes the first sequence number announced by a Heartbeat of the Writer
    * 
    * @param lastSN
    *            the first sequence number announced by the Writer
    */

   @Override
   public final synchronized void onNewChange(long lastSN) {
      if (heartbeatReceived && firstSeqNum < lastSN)
         logger
               .warn(
                     "Samples loss: received a Heartbeat from {} with a higher firstSN ({}) than expected ({})",
                     remoteGuid, lastSN, firstSeqNum);
      // The bound is re-evaluated as trimWindow advances: with firstSeqNum 1 and lastSN 5, numbers
      // 1 to 4 become pending, the window moves to 5 and highestSeqNum becomes at least 4.
      for (long i = firstSeqNum; i < lastSN && i < firstSeqNum + bitmapSize; i++)
         setChangeStatus(i, 1);
      trimWindow();
   }

   public final synchronized boolean hasMissingSamples() {
      // True while highestSeqNum lies beyond the last number before the window.
      if (getLatestSequence() < highestSeqNum)
         return true;
      return false;
   }

   public final synchronized TLongCollection getReceivedSeqNums() {
      TLongCollection res = new TLongArrayList(bitmapSize);
      long seq;
      for (int i = 0; i < bitmapSize; ++i) {
         seq = firstSeqNum + i;
         if (testBit(receivedBitmap, seq))
            res.add(seq);
      }
      return res;
   }

   public final synchronized SequenceNumberSet getAckSet() {
      // The ack set is fixed at 8 words (256 bits) read from receivedBitmap; words beyond the
      // bitmap stay zero. numSeqNums is rounded up to the end of the last nonzero word; a bit
      // in word 2 gives 96.
      int[] receivedSeqNums = new int[8];
      int numSeqNums = 0;
      final int words = Math.min(receivedSeqNums.length, bitmapWords);
      for (int i = 0; i < words; ++i) {
         receivedSeqNums[i] = receivedBitmap[i];
         if (receivedBitmap[i] != 0)
            numSeqNums = 32 + (i << 5);
      }
      // The base equals firstSeqNum, so the high bit of word 0 stands for the first number in the
      // window.
      return new SequenceNumberSet(getLatestSequence() + 1, numSeqNums,
            receivedSeqNums);
   }

   /**
    * Updates the highest sequence number known for the Writer
    * 
    * @param lastSN
    *            the highest sequence number of the Writer
    */
   public final synchronized void updateLastSN(final long lastSN) {
      // Plain assignment, so a smaller lastSN lowers highestSeqNum.
      highestSeqNum = lastSN;
      // Only numbers reading back as 4 are flagged; pending and already flagged numbers stay as
      // they are.
      for (long i = firstSeqNum; i <= lastSN && i < firstSeqNum + bitmapSize; i++)
         if (getChangeStatus(i) == 4)
            setChangeStatus(i, 2);
      if (lossTracking) {
         int lossPercent = computeLossPercent();
         // With a 10% threshold, going from 5% to 12% warns and traces, and a later 15% only
         // traces.
         if (lossPercent >= lossThresholdPercent) {
            if (lastLossPercent < lossThresholdPercent)
               lossLogger.warn("Messages loss from Writer {} exceeds {}%",
                     remoteGuid, lossThresholdPercent);
            lossLogger.trace("Messages loss from Writer {} = {}%", remoteGuid,
                  lossPercent);
         }
         lastLossPercent = lossPercent;
      }
   }

   /**
    * Updates the status of the given sequence number and the loss statistics
    * 
    * @param seq
    *            the sequence number to update
    */

   @Override
   public final synchronized void tryRemoveChange(final long seq) {
      setChangeStatus(seq, 3);
      // Recomputes loss only while the last figure was at or above the threshold, logging info
      // once it drops below.
      if (lossTracking && lastLossPercent >= lossThresholdPercent) {
         int lossPercent = computeLossPercent();
         if (lossPercent >= lossThresholdPercent) {
            lossLogger.trace("Messages loss from Writer {} = {}%", remoteGuid,
                  lossPercent);
         } else {
            lossLogger.info("Messages loss from Writer {} back to less than {}%",
                  remoteGuid, lossThresholdPercent);
         }
         lastLossPercent = lossPercent;
      }
   }

   /**
    * Adds a CacheChange to the WriterProxy if its sequence number fits in the bitmap
    * 
    * @param i_chan
    *            The CacheChange to be stored in the WriterProxy
    * @return true if the change is successfully added to the WriterProxy and false otherwise
    */

   public final boolean addChange(final CacheChange i_chan) {
      // Accepts numbers less than bitmapSize past the latest one: with latest 9 and size 64, 72
      // fits and 73 is rejected; numbers at or below 9 are always accepted.
      if (bitmapSize < 0 || bitmapSize > i_chan.sequenceNumber
            - getLatestSequence()) {
         // A change that compares equal to one already held leaves the set unchanged.
         changes.add(i_chan);
         return true;
      }
      return false;
   }

   public final Collection<CacheChange> getChanges() {
      return changes;
   }

   public final void markHeartbeatReceived() {
      // Checks the flag before locking, so only the first call takes the lock and wakes waiters.
      if (!heartbeatReceived) {
         synchronized (this) {
            heartbeatReceived = true;
            notifyAll();
         }
      }
   }

   @Override
   public final String toString() {
      StringBuffer buffer = new StringBuffer(Long.toString(firstSeqNum));
      buffer.append("[");
      for (int i = 0; i < bitmapSize; i++) {
         // One letter per window slot: M for status 2, R for 3, U for 4.
         switch (getChangeStatus(firstSeqNum + i)) {
         case 2:
            buffer.append("M");
            break;
         case 3:
            buffer.append("R");
            break;
         case 1:
            buffer.append("L");
            break;
         case 4:
            buffer.append("U");
            break;
         }
      }
      buffer.append("]");
      buffer.append("  lastSN=");
      buffer.append(highestSeqNum);
      return buffer.toString();
   }

   /**
    * Prints two rows over the window, M for set receivedBitmap bits and R for set pendingBitmap
    * bits.
    */
   @SuppressWarnings("unused")
   private synchronized String describeBitmaps() {
      StringBuffer buffer = new StringBuffer(Long.toString(firstSeqNum));
      buffer.append("[");
      for (int i = 0; i < bitmapSize; i++) {
         if (testBit(receivedBitmap, firstSeqNum + i))
            buffer.append("M");
         else
            buffer.append("_");
      }
      buffer.append("]\n");
      buffer.append(firstSeqNum);
      buffer.append("[");
      for (int i = 0; i < bitmapSize; i++) {
         if (testBit(pendingBitmap, firstSeqNum + i))
            buffer.append("R");
         else
            buffer.append("_");
      }
      buffer.append("]");
      buffer.append("  lastSN=");
      buffer.append(highestSeqNum);
      return buffer.toString();
   }
}
