/*
 * Delivers changes from each remote writer to the reader history in sequence order. A change that
 * arrives early is held in the writer proxy's out-of-order list, and reinjectOutOfOrder routes it
 * once the numbers before it are settled. Incoming messages update the proxy's sequence state and
 * mark numbers irrelevant, then trigger the per-proxy AckNackSender. That sender batches one
 * acknowledgement with one fragment nack per partly reassembled sample. Fragments are collected
 * per start sequence number and passed to handleData once complete. waitForHistoricalData first
 * sleeps out a configured pre-timeout counted from creation, then blocks until every writer proxy
 * is up to date.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.core.ClockImpl;
import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberState;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.mem.GuidPool;
import com.quavivex.cafe.ddsi.messages.DataFragMessage;
import com.quavivex.cafe.ddsi.messages.DataMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatMessage;
import com.quavivex.cafe.ddsi.messages.InfoSourceMessage;
import com.quavivex.cafe.ddsi.messages.impl.AckNack;
import com.quavivex.cafe.ddsi.messages.impl.MessageHeader;
import com.quavivex.cafe.ddsi.messages.impl.NackFragSubmessage;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.protocol.handlers.datafragments.FragmentReassembler;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.MessageValidator;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;
import org.omg.dds.core.OutOfResourcesException;
import org.omg.dds.core.policy.Durability;
import org.slf4j.Logger;

/**
 * Most handlers lock on the reader's monitor, handleChange locks on the proxy, and the two message
 * counters have their own locks.
 */
public class  ReaderWithHistory extends ReaderBase{
   private final static Logger LOG = Loggers.msgsLogger;
   
   public Duration suppressDuration;
   /**
    * A zero delay makes both scheduleAckNack and handleNackFrag run the sender on the calling
    * thread. Any other delay schedules the sender on the participant's timer in nanoseconds.
    */
   public Duration nackResponseDelay;
   
   /**
    * Starts at 1 and is read and incremented only under ackLock, so concurrent senders never give
    * two AckNacks the same count.
    */
   protected long ackNackCount = 1;
   private final Object ackLock = new Object();
   /**
    * Same scheme as ackNackCount, but guarded by fragLock and used only for NackFrag submessages.
    */
   protected long fragNackCount = 1;
   private final Object fragLock = new Object();
   
   public ReaderWithHistory(GUID_t guid,
                 boolean isQOSReliable,
                 Duration nackResponseDelay, 
                 TLongObjectMap<TypedParameter<?>> readerQos,
                 DdsiParticipantCore<?, ?, ?> participant,
                 DDSIReaderHistoryCache history,
                 DDSIReaderEventsManager eventManager){
      super(guid,isQOSReliable,readerQos,participant,history,eventManager);
      // Kept in milliseconds because waitForHistoricalData compares it with wall-clock time
      // elapsed since getCreationTime().
      this.historicalPreTimeout = participant.configuration.WAIT_FOR_HISTORICAL_DATA_PRE_TIMEOUT.value.getDuration(TimeUnit.MILLISECONDS);
      this.nackResponseDelay = nackResponseDelay;
   }
   
   @Override
   public final void handleChange(CacheChange change, Writer v) {
      // The cast needs every writer passed here to be a WriterProxy, or a ClassCastException
      // follows.
      WriterProxy proxy = (WriterProxy) v;
      synchronized(proxy) { // synchronize other listener threads to avoid
                  // double out of order list modifications
         if (change.sequenceNumber <= proxy.getLatestSequence()) {
            // Duplicate
            if(LOG.isTraceEnabled()) {
               LOG.trace(
                          "Reader {} : Data #{} from {} received : already RECEIVED or LOST : Drop",
                          this.guid, change.sequenceNumber,
                          proxy.remoteGuid);
            }
         }else if (change.sequenceNumber == proxy.getLatestSequence() + 1) {
            // 1. Reinject out of order samples
            reinjectOutOfOrder(proxy);
            // 2. handle new change
            try {
               // The first reinject pass routes any held changes that are already due. If
               // routeChange throws OutOfResourcesException, the change is dropped and
               // tryRemoveChange is skipped. The second pass then routes held changes that have
               // become due after this one.
               routeChange(change);
               proxy.tryRemoveChange(change.sequenceNumber);
            } catch (OutOfResourcesException out) {
               LOG.debug("{} => sample dropped (not acked)", out.toString());
            }
            // 3. Reinject out of order samples again
            reinjectOutOfOrder(proxy);
         } else {
            // Out of order
            // If the put in out-of-order list is full, drop the message
            if (proxy.addChange(change)){
               // The change is put in the list and tryRemoveChange is then called for the same
               // number, still under the proxy lock.
               proxy.tryRemoveChange(change.sequenceNumber);
               if(LOG.isDebugEnabled()) {
                  LOG.trace(
                              "Reader {} : Data #{} from {} received : out of order : put in out-of-order list",
                              this.guid, change.sequenceNumber,
                              proxy.remoteGuid);
               }
            }else{
               if(LOG.isDebugEnabled()) {
                  LOG.trace(
                              "Reader {} : Data #{} from {} received : out of order : out-of-order list full : Drop",
                              this.guid, change.sequenceNumber,
                              proxy.remoteGuid);
               }
            }
         }
      }
   }
   
   /**
    * One instance per writer proxy, created lazily and stored in proxy.listener. It runs either
    * directly or from the participant timer.
    */
   public final class AckNackSender implements Runnable {
      private final WriterProxy writerProxy;
      /**
       * The last scheduled run. A new run is scheduled only when this is null or done, so a burst
       * of triggers within one delay gives a single send.
       */
      ScheduledFuture<?> pendingAck = null;

      public AckNackSender(final WriterProxy writerProxy) {
         this.writerProxy = writerProxy;
      }
      @Override
      public final void run() {
         // Collects the AckNack and any NackFrags so that they go out together in one
         // sendSubmessages call at the end.
         List st = new ArrayList<>();
         SequenceNumberSet sn;
         AckNack ackNack;
         // Read outside ackLock. The lock covers only building the message and taking the next
         // count.
         sn = writerProxy.getAckSet();
         synchronized(ackLock) {
            ackNack = new AckNack(
                  new MessageHeader(participant.vendorId,
                        guid.getGuidPrefix(),
                        writerProxy.remoteGuid.getGuidPrefix(),
                        ClockImpl.now()), guid.getEntityId(),
                  writerProxy.remoteGuid.getEntityId(),
                  sn, ackNackCount);
            ackNackCount++;
         }

         // The message is flagged final exactly when the ack set lists no sequence numbers.
         ackNack.setFinal(sn.getSequenceNumbers().length == 0);

         LOG.trace("Reader {} send {} to {}",
               guid, ackNack,
               writerProxy.remoteGuid);
         st.add(ackNack);
         // Works on an array snapshot of received numbers. A number without a reassembler, or with
         // no missing fragments, adds no NackFrag and uses no fragNackCount value.
         long[] vls = writerProxy.getReceivedSeqNums().toArray();
         for (long key : vls) {
            FragmentReassembler f = writerProxy.getDataFragment(key);
            if (f == null) {
               continue;
            }
            FragmentNumberState fns;
            NackFragSubmessage nackFrag;
            synchronized(fragLock){
               fns = f.getMissingFragments();
               if (fns.getFragmentNumbers().length == 0) {
                  // The continue leaves the synchronized block, so fragLock is released before the
                  // next key.
                  continue;
               }
               nackFrag = new NackFragSubmessage(
                     new MessageHeader(participant.vendorId,
                           guid.getGuidPrefix(),
                           writerProxy.remoteGuid.getGuidPrefix(),
                           ClockImpl.now()), guid.getEntityId(),
                     writerProxy.remoteGuid.getEntityId(), key, fns,
                     fragNackCount);
               fragNackCount++;
            }
            st.add(nackFrag);
         }
         participant.transportChannel.sendSubmessages(st,writerProxy);
      }

      /**
       * Synchronized on the sender, so two callers cannot both find pendingAck done and schedule
       * twice.
       */
      public final synchronized void scheduleAckNack() {
         if (nackResponseDelay.isZero()) {
            run();
         } else if (pendingAck == null || pendingAck.isDone()) {
            try {
               pendingAck = participant.timerExecutor.schedule(this,
                     nackResponseDelay.getDuration(TimeUnit.NANOSECONDS),
                     TimeUnit.NANOSECONDS);
            } catch (RejectedExecutionException r) {
               // A rejection is ignored only while the timer executor is shutting down. In any
               // other case it is rethrown to the caller.
               if (!participant.timerExecutor.isShutdown()) {
                  throw r;
               }
            }
         }
      }
   }
   
   @Override
   public final synchronized void handleGap(DataMessage msg) {
      GUID_t srcGuid = GuidPool.acquire(msg.getGuidPrefix(),
            msg.getWriterId());
      LOG.trace("Reader {} : Heartbeat received from {}",
            this.guid,srcGuid);

      final WriterProxy proxy = (WriterProxy) getWriterProxy(srcGuid);
      if (proxy != null) {
         LOG.trace("Reader {} received: {}",
               this.guid,msg);
         proxy.updateLastSN(msg.getWriterSequenceNumber());
         proxy.onNewChange(msg.getSequenceNumber());
         proxy.markHeartbeatReceived();
         // Reinjects before acknowledging, so the ack set reflects any held changes this message
         // made deliverable.
         reinjectOutOfOrder(proxy);
         if (proxy.listener == null){
            proxy.listener = new AckNackSender(proxy);
         }
         // The ack is scheduled when the message has no inline QoS, or when it carries no data and
         // samples are still missing. An example is a data-less message with inline QoS while a
         // sample is missing.
         if (!msg.hasInlineQos() || (!msg.hasData() && proxy.hasMissingSamples())){
            proxy.listener.scheduleAckNack();
         }
      } else {
         LOG.trace(
                "Reader {} : received Heartbeat from {} : writer_proxy not found",
                this.guid, srcGuid);
      }
      GuidPool.release(srcGuid);
   }
   
   @Override
   public final synchronized void handleHeartbeat(InfoSourceMessage msg) {
      GUID_t srcGuid = GuidPool.acquire(msg.getGuidPrefix(),
            msg.getWriterId());

      final WriterProxy proxy = (WriterProxy) getWriterProxy(srcGuid);
      if (proxy != null) {
         // update sequence bases and missing set
         for (long i = msg.getSourceSequenceNumber(); i < msg.getTimestamp().getBitmapBase(); i++) {
            proxy.markIrrelevant(i);
         }
         for (long i : msg.getTimestamp().getSequenceNumbers()) {
            proxy.markIrrelevant(i);
         }
         reinjectOutOfOrder(proxy);
      } else {
         LOG.trace(
              "Reader {} : received Gap       from {} : writer_proxy not found",
              this.guid, srcGuid);
      }
      GuidPool.release(srcGuid);
   }
   
   /**
    * The HeartbeatFragMessage describes the current state of fragments being
    * transmitted for a certain data.
    * 
    * @param msg
    *           The HeartbeatFragMessage
    */
   @Override
   public final synchronized void handleNackFrag(HeartbeatMessage msg) {
      LOG.trace("Treat HeartBeatFragSubMessage");

      GUID_t srcGuid = GuidPool.acquire(msg.getGuidPrefix(),
            msg.getWriterId());
      final WriterProxy proxy = (WriterProxy) getWriterProxy(srcGuid);
      if (proxy != null) {
         // Non-positive first or last sequence numbers end handling at once, and no nack is
         // scheduled.
         if (msg.getFirstSequenceNumber() <= 0
               || msg.getLastSequenceNumber() <= 0) {
            return;
         }
         if(proxy.listener == null){
            proxy.listener = new AckNackSender(proxy);
         }
         // A nack is sent or scheduled only when a reassembler exists for the first sequence
         // number and still cannot assemble.
         FragmentReassembler fr = proxy
               .getDataFragment(msg.getFirstSequenceNumber());
         // Nothing to request if the data has already been re-assembled or dropped
         if (fr != null && !fr.tryAssemble()) {
            // Otherwise schedule NackFrag
            if(nackResponseDelay.isZero()){
               proxy.listener.run();
            }else {
               try{
                  // Unlike scheduleAckNack, this does not check or record pendingAck, so repeated
                  // messages can each queue a separate run.
                  participant.timerExecutor.schedule(
                        proxy.listener,
                        nackResponseDelay.getDuration(TimeUnit.NANOSECONDS),
                        TimeUnit.NANOSECONDS);
               } catch (RejectedExecutionException r){
                  if(!participant.timerExecutor.isShutdown()){
                     throw r;
                  }
               }
            }
         }
      } else {
         LOG.trace(
               "Reader {} : received Heartbeat from {} : writer_proxy not found",
               this.guid, srcGuid);
      }
      GuidPool.release(srcGuid);
   }
   
   @Override
   public final synchronized void handleDataFrag(HeartbeatFragMessage msg) {
      /*
       * First, ignore data fragment if data already available
       */
      GUID_t srcGuid = GuidPool.acquire(msg.getGuidPrefix(),
            msg.getWriterId());
      Writer aWP = getWriterProxy(srcGuid);
      if (aWP != null) {
         // When the validator returns true, fragments for numbers at or below the proxy's latest
         // sequence are dropped. When it returns false, the message is logged as invalid and
         // dropped.
         if (MessageValidator.exceedsFragmentSize(msg)){
            long startNum = msg.getFirstSequenceNumber();
            if (startNum <= aWP.getLatestSequence()) {
               LOG.trace(
                        "Received DataFrag for msg n°{} (startNum={}) which was already received. Drop it!",
                        startNum, msg.getFragmentStartingNum());
               GuidPool.release(srcGuid);
               return;
            }
         } else {
            LOG.warn("Local Reader {} received an invalid DataFrag message from Writer {}: {}",
                  guid, srcGuid, msg);
            GuidPool.release(srcGuid);
            return;
         }

         long startNum = msg.getFirstSequenceNumber();
         // Reassemblers are keyed by start sequence number and created on the first fragment seen
         // for that number.
         FragmentReassembler fr = aWP.getDataFragment(startNum);
         if (fr == null) {
            fr = new FragmentReassembler();
            aWP.putDataFragment(startNum, fr);
         }
         fr.addFragment(msg);
         // When assembly succeeds, the reassembler is removed whether or not getMessage returns a
         // message. A later fragment for the same number then either starts a new reassembler or
         // is dropped by the latest-sequence check.
         if (fr.tryAssemble()) {
            DataFragMessage f = fr.getMessage();
            if (f != null) {
               LOG.trace(
                     "Reader {} : Data recomposition successful",
                     this.guid);
               // The rebuilt message goes through the same handleData path as unfragmented data.
               handleData(f);
            }else{
               LOG.warn(
                           "Local Reader {} failed to re-compose fragmented message from remote Writer {}",
                           this.guid, srcGuid);
            }
            aWP.removeDataFragment(startNum);
         } else {
            LOG.trace(
                        "Reader {} : Fragments from {} still missing to recompose data",
                        this.guid, srcGuid);
         }
      } else {
         LOG.trace(
                     "Reader {} : Data_frag received from {} : writer_proxy not found",
                     this.guid, srcGuid);
      }
      GuidPool.release(srcGuid);
   }
   
   /**
    * Walks the held changes in the list's iteration order and routes each one numbered at or below
    * latest+1. It stops at the first later number, or when routing throws OutOfResourcesException.
    * In both cases the remaining changes stay held for a later pass.
    */
   private synchronized void reinjectOutOfOrder(final WriterProxy proxy) {
      Iterator<CacheChange> i = proxy.getChanges().iterator();
      while (i.hasNext()) {
         CacheChange c = i.next();
         if (c.sequenceNumber <= (proxy.getLatestSequence() + 1)) {
            try {
               routeChange(c);
               // Removes through the iterator only after routing succeeds, so a change that fails
               // stays in the list.
               i.remove();
               if(LOG.isTraceEnabled()) {
                  LOG.trace(
                              "Reader {} : Data #{} from {} in out-of-order list : reinjected in history",
                              this.guid, c.sequenceNumber,
                              proxy.remoteGuid);
               }
            } catch (OutOfResourcesException out) {
               LOG.trace("Reader cache is full again. Cannot add remaining \"out-of-order\" samples.");
               break;
            }
         } else {
            break;
         }
      }
   }

   /**
    * Pre-timeout in milliseconds, set once in the constructor from the participant configuration.
    */
   long historicalPreTimeout;

   @Override
   public void waitForHistoricalData(Duration duration) throws TimeoutException {
      long initial = duration.getDuration(TimeUnit.MILLISECONDS);
      long current = System.currentTimeMillis();

      long elapsed = current - getCreationTime();
      long historicalRest = historicalPreTimeout - elapsed;
      if (0 < historicalRest) {
         if (initial < historicalRest) {
            LOG.warn(
                  "Wrong configuration: waitForHistoricalData with a maxWaitTime of {}ms, but the conf property {} is {}ms. maxWaitTime should be greater.", 
                  initial, participant.configuration.WAIT_FOR_HISTORICAL_DATA_PRE_TIMEOUT.key, historicalRest);
            try {
               Thread.sleep(initial);
            } catch (InterruptedException e) {
               // An interrupt only prints the stack trace; the TimeoutException is still thrown.
               e.printStackTrace();
            }
            throw new TimeoutException();
         }
         try {
            Thread.sleep(historicalRest);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
         // The time spent sleeping out the pre-timeout is taken off the caller's budget, and the
         // clock is read again to fix the deadline.
         initial -= (historicalRest);
         current = System.currentTimeMillis();
      }
      // historPre OK, convert duration to allowed maxWaitTime
      long maxWaitTime;
      if (duration.isInfinite()) {
         // -1 is the sentinel that waitUntil reads as an unbounded wait.
         maxWaitTime = -1;
      } else {
         maxWaitTime = current + initial;
      }
      TypedParameter<?> tp;

      // 29: durability QoS parameter
      tp = getQoS().get(29L);

      // Without a durability parameter, nothing is waited for beyond the pre-timeout.
      if ((tp) != null) {
         // Waits on the built-in reader first, with the same absolute deadline. For a
         // non-TRANSIENT_LOCAL kind, waitUntilAlive runs before this reader's own waitUntil.
         participant.subManager.getBuiltinReader().waitUntil(maxWaitTime);

         if (Durability.Kind.TRANSIENT_LOCAL == ((Durability) tp.getValue())
               .getKind()) {
            // STEP 1: if durability == TRANSIENT_LOCAL
            waitUntil(maxWaitTime);
         } else {
            // STEP 2:
            waitUntilAlive(maxWaitTime);
            // STEP 3
            waitUntil(maxWaitTime);
         }
      }
   }

   @Override
   public final void waitUntil(long maxWaitTime) throws TimeoutException {
      // a maxWaitTime of -1 means waiting without time limit
      Collection<? extends Writer> proxies = getWriterProxies();
      Iterator<? extends Writer> it = proxies.iterator();

      if (-1 == maxWaitTime) {
         while (it.hasNext()) {
            final WriterProxy proxy = (WriterProxy) it.next();
            synchronized (proxy) {
               while (!proxy.heartbeatReceived || proxy.hasMissingSamples()) {
                  try {
                     proxy.wait();
                  } catch (InterruptedException e) {
                  }
               }
            }
         }
      } else {
         // The deadline is absolute and shared by all proxies, so time spent on one proxy reduces
         // the time left for the rest.
         long now = System.currentTimeMillis();
         while (it.hasNext()) {
            final WriterProxy proxy = (WriterProxy) it.next();
            synchronized (proxy) {
               while ((!proxy.heartbeatReceived || proxy.hasMissingSamples())
                     && now < maxWaitTime) {
                  try {
                     // The timed wait is given the time left until the deadline and is woken by
                     // notification, by timeout or by interrupt. The clock is then read again
                     // before the condition is rechecked.
                     proxy.wait(maxWaitTime - now);
                  } catch (InterruptedException e) {
                  }
                  now = System.currentTimeMillis();
               }
            }
            // After waiting, only missing samples lead to TimeoutException. A proxy that never got
            // a heartbeat but has nothing missing lets the loop go on.
            if (proxy.hasMissingSamples()) {
               throw new TimeoutException();
            }
         }
      }
      // success: all historical data has been fetched
   }
}
