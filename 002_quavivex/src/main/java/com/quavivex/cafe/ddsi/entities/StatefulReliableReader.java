/*
 * Delivers samples from each matched writer to the history cache strictly in sequence-number
 * order, parking early arrivals in the writer proxy's out-of-order list and flushing them once
 * they become next in line. Heartbeat, Gap, HeartbeatFrag and DataFrag handlers update the proxy's
 * per-sequence state and reassemble fragments. When a reply is needed they run the proxy's
 * AcknackSender, either inline or after heartbeatResponsedelay on the participant timer.
 * waitForHistoricalData first sleeps until the reader is preTimeout milliseconds old, then blocks
 * on each matched proxy's monitor until a deadline.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.core.TimeImpl;
import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberSet;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.mem.MemManager;
import com.quavivex.cafe.ddsi.messages.DataFragSubMessage;
import com.quavivex.cafe.ddsi.messages.DataSubMessage;
import com.quavivex.cafe.ddsi.messages.GapSubMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragSubMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatSubMessage;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.impl.AckNackSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.NackFragSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.protocol.handlers.datafragments.DataFragHandler;
import com.quavivex.cafe.ddsi.utils.CheckData;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;
import org.omg.dds.core.OutOfResourcesException;
import org.omg.dds.core.policy.Durability;
import org.slf4j.Logger;

public class StatefulReliableReader extends Reader {
    
    private static final Logger LOG = Loggers.LOGGER_MESSAGES;
    
    /**
     * A zero delay makes the handlers run the AcknackSender on the receiving thread while still
     * holding the reader lock; any other value schedules it on the participant timer, converted to
     * nanoseconds.
     */
    public Duration heartbeatResponsedelay;
    public Duration heartbeatSuppressionDuration;
    
    /**
     * Starts at 1 and is read and incremented only inside acknackCountMutex, so concurrent timer
     * and inline senders each put a distinct count into their AckNack.
     */
    protected long acknackCount = 1;
    private final Object acknackCountMutex = new Object();
    
    /**
     * Same scheme as acknackCount, but counting NackFrag submessages; a count is consumed only
     * when a NackFrag is actually built.
     */
    protected long nackFragCount = 1;
    private final Object nackFragCountMutex = new Object();

    public StatefulReliableReader(GUID_t Guid_t, Locator[] defaultUnicastLocatorList, Locator[] defaultMulticastLocatorList, int topicKind, boolean expectsInLineQos, Duration heartbeatResponsedelay, Duration heartbeatSuppressionDuration, TLongObjectMap<Parameter<?>> QoS, AbstractDiscoveryParticipant<?, ?, ?> parentParticipant, DDSIReaderHistoryCache cache, DDSIReaderEventsManager eventsManager) {
        super(Guid_t, defaultUnicastLocatorList, defaultMulticastLocatorList, 3, topicKind, expectsInLineQos, QoS, parentParticipant, cache, eventsManager);
        
        // Read once, in milliseconds, as the minimum reader age that waitForHistoricalData sleeps
        // out before checking writers.
        preTimeout = parentParticipant.getConfig().WAIT_FOR_HISTORICAL_DATA_PRE_TIMEOUT.value.getDuration(TimeUnit.MILLISECONDS);

        this.heartbeatSuppressionDuration = heartbeatSuppressionDuration;
        this.heartbeatResponsedelay = heartbeatResponsedelay;
    }

    /**
     * Picks one of three cases by comparing the sequence number with the proxy's
     * available_change_max. For example, with a max of 5: 5 or lower is dropped, 6 is pushed to
     * the cache, and 8 is parked out of order.
     */
    @Override
    public void manageCacheChange(final CacheChange a_change, WriterProxy proxy) {
        // take writer_proxy from the proxy : then we know there's the right type		
        final ReliableWriterProxy writer_proxy = (ReliableWriterProxy) proxy;
        // Holding the proxy monitor keeps the max comparison and the cache push or park together,
        // so no other thread using this proxy changes the max in between.
        synchronized (writer_proxy) {
            if (a_change.sequenceNumber <= writer_proxy.available_change_max()) {
                // There's already something at this sequence number. Drop this sample.
                if (LOG.isTraceEnabled())
                    LOG.trace("Reader {} : Data #{} from {} received : already RECEIVED or LOST : Drop", guid_t,
                        a_change.sequenceNumber, writer_proxy.remoteGuid);
                // The change goes neither to the cache nor to the out-of-order list, so the writer
                // GUID it holds is handed back to MemManager here.
                MemManager.deleteGuid_t(a_change.writerGuid);
            } else if (a_change.sequenceNumber == writer_proxy.available_change_max() + 1) {
                // This is exactly the sample we were waiting for. Inject all out-of-order samples that can also be injected.
                insertOutOfOrderChanges(writer_proxy);
                // If the cache is full, received_change_set is skipped. The sequence number is
                // then not recorded as received, and the sample is only dropped, as the "not
                // acked" log says.
                try {
                    pushChangeToCache(a_change);
                    // Recording the number after a successful push lets the following
                    // insertOutOfOrderChanges call compare parked changes against the updated max.
                    writer_proxy.received_change_set(a_change.sequenceNumber);

                } catch (OutOfResourcesException e) {
                    LOG.debug("{} => sample dropped (not acked)", e.toString());
                }
                // Inject all the out-of-order samples that can be injected now.
                insertOutOfOrderChanges(writer_proxy);
            } else {
                // Let's try to store this sample in the out-of-order list.
                boolean out_of_order_added = writer_proxy.addOutOfOrderChange(a_change);
                // A parked change is recorded as received at once, even though it only reaches the
                // cache later, when insertOutOfOrderChanges finds it next in line.
                if (out_of_order_added) {
                    writer_proxy.received_change_set(a_change.sequenceNumber);
                    if (LOG.isDebugEnabled())
                        LOG.trace("Reader {} : Data #{} from {} received : out of order : put in out-of-order list", guid_t,
                            a_change.sequenceNumber, writer_proxy.remoteGuid);
                } else {
                    // The out-of-order list is full. Drop it.
                    if (LOG.isDebugEnabled())
                        LOG.trace(
                            "Reader {} : Data #{} from {} received : out of order : out-of-order list full : Drop", guid_t,
                            a_change.sequenceNumber, writer_proxy.remoteGuid);
                    // The list refused the change, so the writer GUID is released and the number
                    // stays unrecorded, exactly as in the drop branch above.
                    MemManager.deleteGuid_t(a_change.writerGuid);
                }
            }
        }
    }

    /**
     * Built lazily, once per writer proxy, by the heartbeat handlers and then reused for every
     * reply to that writer. Each run sends one AckNack plus a NackFrag for each missing sequence
     * that has an incomplete fragment reassembly.
     */
    public class AcknackSender implements Runnable
    {
        private final ReliableWriterProxy the_writer_proxy;

        public AcknackSender(ReliableWriterProxy proxy)
        {
            this.the_writer_proxy = proxy;
        }

        @Override
        public void run() {

            final List<SubMessage> messages = new ArrayList<>();

            // The missing set is taken before the counter lock, so the lock covers only building
            // the message and incrementing the count.
            SequenceNumberSet set = the_writer_proxy.missing_changes_set();
            AckNackSubMessageImpl message;
            synchronized(acknackCountMutex)
            {
                message = new AckNackSubMessageImpl(
                                new ReceiverContextImpl(participant
                                .vendorId, guid_t.getGuidPrefix(), the_writer_proxy.remoteGuid.getGuidPrefix(),
                                TimeImpl.GetCurrentTime()), guid_t.getEntityId(), the_writer_proxy
                                .remoteGuid.getEntityId(), set, acknackCount);

                acknackCount++;
            }
            // The final flag is set only when no sequence number is missing; for example, an empty
            // set yields a final AckNack.
            message.setFinalFlag(set.getSet().length == 0);
            
            LOG.trace("Reader {} send {} to {}", guid_t, message, the_writer_proxy.remoteGuid);
            
            messages.add(message);
            
            // Add a NackFrag SubMessage for each current pending DataFrag message
            for (long seqnum : the_writer_proxy.missing_changes().toArray()) {
                // Only missing sequence numbers with a live fragment handler, meaning a DataFrag
                // reassembly in progress, get a NackFrag.
                DataFragHandler handler = the_writer_proxy.getFragHandler(seqnum);
                if (handler != null) {
                    NackFragSubMessageImpl nackFrag = null;
                    synchronized (nackFragCountMutex) {
                        FragmentNumberSet fragSet = handler.getMissingFragments();
                        // Skipping before construction keeps nackFragCount unchanged when a
                        // handler reports no missing fragments.
                        if (fragSet.getFragmentNumbers().length == 0) {
                            // don't send an empty set
                            continue;
                        }
                        nackFrag = new NackFragSubMessageImpl(new ReceiverContextImpl(participant
                                .vendorId, guid_t.getGuidPrefix(), the_writer_proxy.remoteGuid.getGuidPrefix(),
                                TimeImpl.GetCurrentTime()), guid_t.getEntityId(), the_writer_proxy
                                .remoteGuid.getEntityId(), seqnum, fragSet, nackFragCount);

                        nackFragCount++;
                    }
                    
                    messages.add(nackFrag);
                }
            }
            // The AckNack and all of its NackFrags go to the writer proxy in a single send call.
            participant.channelsManager.sendToEntity(messages, the_writer_proxy, true);
        }

    }

    @Override
    public synchronized void treatHeartbeatSubMessage(HeartbeatSubMessage message) {
        // The GUID is taken from MemManager and returned at the end of this method on every normal
        // path.
        final GUID_t writerGuid = MemManager.newGuid_t(message.getGuidPrefix(), message.getWriterId());
        LOG.trace("Reader {} : Heartbeat received from {}", guid_t, writerGuid);
        ReliableWriterProxy writer_proxy = (ReliableWriterProxy) matched_writer_lookup(writerGuid);
        if (writer_proxy != null) {
            LOG.trace("Reader {} received: {}", guid_t, message);

            // The proxy's state is refreshed from the heartbeat's last and first sequence numbers
            // before flushing, so the flush compares parked changes against the updated
            // available_change_max.
            writer_proxy.missing_changes_update(message.getLastSN());
            writer_proxy.lost_changes_update(message.getFirstSN());

            writer_proxy.heartbeat();

            insertOutOfOrderChanges(writer_proxy);

            // The same sender instance is reused for every later reply to this writer.
            if (writer_proxy.ackNackSender == null)
                writer_proxy.ackNackSender = new AcknackSender(writer_proxy);

            // Send an ack-nack to declare which data were received and which are missing.
            if (!message.getFinalFlag()) {
                // A heartbeat without the final flag always gets a reply, even when nothing is
                // missing. Each such heartbeat schedules another run, and earlier scheduled runs
                // are not cancelled.
                if (heartbeatResponsedelay.isZero()) {
                    writer_proxy.ackNackSender.run();
                } else {
                    try {
                        participant.timer.schedule(writer_proxy.ackNackSender, heartbeatResponsedelay.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
                    } catch (RejectedExecutionException ree) {
                        // A rejected schedule is ignored only once the timer has been shut down;
                        // in every other case the exception propagates to the caller.
                        if (!participant.timer.isShutdown()) {
                            throw ree;
                        }
                    }
                }

            } else {
                // FinalFlag is set

                if (!message.getLivelinessFlag()) { // No liveliness notification
                    // A final heartbeat that carries no liveliness flag gets a reply only when
                    // changes are missing; a final heartbeat with the liveliness flag gets none.
                    if (writer_proxy.has_missing_changes()) {
                        if (heartbeatResponsedelay.isZero()) {
                            writer_proxy.ackNackSender.run();
                        } else {
                            try {
                                participant.timer.schedule(writer_proxy.ackNackSender, heartbeatResponsedelay.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
                            } catch (RejectedExecutionException ree) {
                                if (!participant.timer.isShutdown()) {
                                    throw ree;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            LOG.trace("Reader {} : received Heartbeat from {} : writer_proxy not found", guid_t, writerGuid);
        }
        
        MemManager.deleteGuid_t(writerGuid);
    }

    @Override
    public synchronized void treatGapSubMessage(GapSubMessage message) {
        final GUID_t writerGuid = MemManager.newGuid_t(message.getGuidPrefix(), message.getWriterId());
        ReliableWriterProxy writer_proxy = (ReliableWriterProxy) matched_writer_lookup(writerGuid);
        if (writer_proxy != null) {
            // Marks every number from gapStart up to, but not including, the bitmap base as
            // irrelevant, then each number listed in the bitmap. For example, start 4, base 7 and
            // set {9} mark 4, 5, 6 and 9.
            for (long delim_seq_num = message.getGapStart(); delim_seq_num < message.getGapList().getBase(); delim_seq_num++) {
                writer_proxy.irrelevant_change_set(delim_seq_num);
            }

            for (long seq_numb : message.getGapList().getSet()) {
                writer_proxy.irrelevant_change_set(seq_numb);
            }

            // Irrelevant numbers can close the hole in front of parked changes, so a flush is
            // attempted right away.
            insertOutOfOrderChanges(writer_proxy);
        } else {
            LOG.trace("Reader {} : received Gap       from {} : writer_proxy not found", guid_t, writerGuid);
        }
        
        MemManager.deleteGuid_t(writerGuid);
    }
    
    @Override
    public synchronized void treatHeartbeatFragSubMessage(HeartbeatFragSubMessage dataHeartbeatFrag) {
        LOG.trace("Treat HeartBeatFragSubMessage");
        final GUID_t writerGuid = MemManager.newGuid_t(dataHeartbeatFrag.getGuidPrefix(), dataHeartbeatFrag.getWriterId());
        ReliableWriterProxy writer_proxy = (ReliableWriterProxy) matched_writer_lookup(writerGuid);
        if (writer_proxy != null) {
            // Check validity
            if (!CheckData.checkHeartBeatFrag(dataHeartbeatFrag)) {
                return;
            }

            if (writer_proxy.ackNackSender == null)
                writer_proxy.ackNackSender = new AcknackSender(writer_proxy);
            
            // If we know what DataFrag to expect, reset the NackFrag response timer
            long sequenceNumber = dataHeartbeatFrag.getWriterSN();
            DataFragHandler dataHandler = writer_proxy.getFragHandler(sequenceNumber);
            if ((dataHandler != null) && !dataHandler.isDataReady()) {
                if (heartbeatResponsedelay.isZero()) {
                    writer_proxy.ackNackSender.run();
                } else {
                    try {
                        participant.timer.schedule(writer_proxy.ackNackSender, heartbeatResponsedelay.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
                    } catch (RejectedExecutionException ree) {
                        if (!participant.timer.isShutdown()) {
                            throw ree;
                        }
                    }
                }
            }
        } else {
            LOG.trace("Reader {} : received Heartbeat from {} : writer_proxy not found", guid_t, writerGuid);
        }
        
        MemManager.deleteGuid_t(writerGuid);
    }
    
    @Override
    public synchronized void treatDataFragSubMessage(DataFragSubMessage dataFrag) {
        final GUID_t writerGuid = MemManager.newGuid_t(dataFrag.getGuidPrefix(), dataFrag.getWriterId());
        WriterProxy writer_proxy = matched_writer_lookup(writerGuid);
        if (writer_proxy != null) {
            // Invalid fragments are logged and discarded before any handler is created or touched.
            if (!CheckData.checkDataFrag(dataFrag)) {
                LOG.warn("Local Reader {} received an invalid DataFrag message from Writer {}: {}", guid_t, writerGuid, dataFrag);
                MemManager.deleteGuid_t(writerGuid);
                return;
            }
            
            long sequenceNumber = dataFrag.getWriterSN();
            // If message was already received, drop it
            if(sequenceNumber <= writer_proxy.available_change_max()) {
                LOG.trace("Received DataFrag for msg n\u00b0{} (startNum={}) which was already received. Drop it!", Long.valueOf(sequenceNumber), Long.valueOf(dataFrag.getFragmentStartingNum()));
                return;
            }
            
            // One DataFragHandler per sequence number, created by the first fragment that arrives
            // and kept in the proxy until reassembly ends.
            DataFragHandler handler = writer_proxy.getFragHandler(sequenceNumber);
            if (handler == null) {
                handler = new DataFragHandler();
                writer_proxy.putFragHandler(sequenceNumber, handler);
            }
            
            handler.addFragment(dataFrag);
            // Once complete, the rebuilt DataSubMessage takes the ordinary data path. The handler
            // is removed whether or not rebuilding succeeded, so a failed attempt does not keep
            // its state.
            if (handler.isDataReady()) {
                DataSubMessage data = handler.getData();
                if (data != null) {
                    LOG.trace("Reader {} : Data recomposition successful", guid_t);
                    treatDataSubMessage(data);
                } else {
                    LOG.warn("Local Reader {} failed to re-compose fragmented message from remote Writer {}", guid_t, writerGuid);
                }
                writer_proxy.removeFragHandler(sequenceNumber);
            } else {
                LOG.trace("Reader {} : Fragments from {} still missing to recompose data", guid_t, writerGuid);
            }
        } else {
            LOG.trace("Reader {} : Data_frag received from {} : writer_proxy not found", guid_t, writerGuid);
        }
        
        MemManager.deleteGuid_t(writerGuid);
    }

    /**
     * Walks the out-of-order list from its head, pushing and removing each change whose number is
     * at most available_change_max + 1. For example, with a max of 7 and list [7, 9], 7 is pushed
     * and removed, then 9 > 8 ends the loop. Synchronized on the reader; manageCacheChange calls
     * it while holding only the proxy monitor.
     */
    private synchronized void insertOutOfOrderChanges(ReliableWriterProxy writer_proxy) {
        
        for (Iterator<CacheChange> it = writer_proxy.getOutOfOrderChanges().iterator(); it.hasNext(); ) {
            CacheChange outOfOrderChange = it.next();
            
            // The changes in the out-of-order list are sorted in increasing order of sequence numbers.
            // So, if this sample cannot be added, then nothing after it can be added.
            if (outOfOrderChange.sequenceNumber > writer_proxy.available_change_max() + 1) {
                return;
            }
            
            try {
                pushChangeToCache(outOfOrderChange);
                it.remove();
                if (LOG.isTraceEnabled())
                    LOG.trace("Reader {} : Data #{} from {} in out-of-order list : reinjected in history", guid_t,
                            outOfOrderChange.sequenceNumber, writer_proxy.remoteGuid);
            }
            catch (OutOfResourcesException e) {
                // The change that hit the full cache and everything after it stay parked until the
                // next call.
                LOG.trace("Reader cache is full again. Cannot add remaining \"out-of-order\" samples.");
                return;
            }
        }
    }
    
    /**
     * Package-private and in milliseconds, set once in the constructor.
     */
    long preTimeout;
    /**
     * Example: with preTimeout 2000 and a reader age of 500, preWait is 1500. A maxWait of 1000
     * sleeps 1000 and then throws TimeoutException. A maxWait of 5000 sleeps 1500 and leaves 3500
     * for the deadline below.
     */
    @Override
    public void waitForHistoricalData(Duration maxWait) throws TimeoutException {
        // Wait for a reader's age to reach this value before finishing this method.
        long maxWaitMillis = maxWait.getDuration(TimeUnit.MILLISECONDS);
        long now = System.currentTimeMillis();
        long readerAge = now - getCreationDate();
        long preWait = preTimeout - readerAge;
        
        // If the reader age is less than the pre-timeout, then we have to sleep.
        if (0 < preWait) {
            if (maxWaitMillis < preWait) {
                LOG.warn(
                        "Wrong configuration: waitForHistoricalData with a maxWaitTime of {}ms, but the conf property {} is {}ms. maxWaitTime should be greater.",
                        maxWaitMillis, participant.getConfig().WAIT_FOR_HISTORICAL_DATA_PRE_TIMEOUT.key, preWait);

                try {
                    Thread.sleep(maxWaitMillis);
                } catch (InterruptedException e) {
                    // An interrupted sleep is printed and then handled as if the sleep had ended
                    // normally.
                    e.printStackTrace();
                }
                // The caller's maxWaitTime takes priority over the reader age, so time out here
                // even if the pre-timeout has not been reached yet.
                throw new TimeoutException();
            } else {
                // maxWaitMillis > preWait
                // maxWait = maxWaitMillis - preWait
                try {
                    Thread.sleep(preWait);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                maxWaitMillis -= preWait;
            }
        }
        
        final long deadline;
        // An infinite maxWait is passed on as -1, which waitForChanges treats as no deadline.
        if (maxWait.isInfinite()) {
            deadline = -1; // special value for "no timeout"
        } else {
            deadline = System.currentTimeMillis() + maxWaitMillis;
        }
        
        @SuppressWarnings("unchecked")
        Parameter<Durability> durabilityParam = (Parameter<Durability>) getQoS().get(PID.PID_DURABILITY);
        // if no durability parameter, then we simply wait according to pre-timeout
        if (null != durabilityParam) {
            // Wait for the publications discovery reader to be up to date first.
            participant.readersManager.getSEDPbuiltinPublicationsReader().waitForChanges(deadline);
            
            // TRANSIENT_LOCAL: wait for heartbeats and missing changes from all matched writers.
            // Higher durability kinds: also wait for transient/persistent changes first.
            if(Durability.Kind.TRANSIENT_LOCAL == durabilityParam.getValue().getKind()) {
                waitForChanges(deadline);
            } else {
                waitForTransientPersistentChanges(deadline);
                waitForChanges(deadline);
            }
        }
    }

    /**
     * Visits matched writers one after another; each must have receivedHeartbeat set and no
     * missing changes. With -1 it waits without limit and ignores interrupts, relying on the proxy
     * monitor being notified elsewhere. Otherwise a proxy that still has missing changes at the
     * deadline causes TimeoutException. A proxy with no heartbeat but nothing missing does not.
     */
    @Override
    public void waitForChanges(long deadline) throws TimeoutException {
        // deadline is absolute time in ms since UNIX format, or -1 for infinite
        Iterator<WriterProxy> it = getMatched_writers().iterator();
        if (-1 == deadline) { // infinite wait
            while (it.hasNext()) {
                ReliableWriterProxy wProxy = (ReliableWriterProxy) it.next();
                synchronized(wProxy) {
                    while (!wProxy.receivedHeartbeat || wProxy.has_missing_changes()) {
                        try {
                            wProxy.wait();
                        } catch (InterruptedException e) {}
                    }
                }
            }
        } else {// timed wait
            // The clock is re-read only after each wait, so every proxy's wait gets the time still
            // left before the shared deadline. For example, if one proxy takes 100 of 300 ms, the
            // next gets 200.
            long now = System.currentTimeMillis();
            while (it.hasNext()) {
                ReliableWriterProxy wProxy = (ReliableWriterProxy) it.next();
                synchronized(wProxy) {
                    while ((!wProxy.receivedHeartbeat || wProxy.has_missing_changes()) && now < deadline) {
                        try {
                            wProxy.wait(deadline - now);
                        } catch (InterruptedException e) {}
                        now = System.currentTimeMillis();
                    }
                }
                if (wProxy.has_missing_changes()) {
                    throw new TimeoutException();
                }
            }
        }
    }
}
