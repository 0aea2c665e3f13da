/*
 * A reliable writer. A dedicated thread takes new cache changes from the history cache and turns
 * each one into a Data submessage, or into a series of DataFrag submessages when it is too large.
 * It sends them, followed by a heartbeat, to all matched readers. Reader proxies record per-reader
 * pending changes, and incoming acknowledgements and fragment requests update them. These also
 * schedule a RepairTask that, after the response delay, resends requested data or sends Gap
 * submessages. A HeartbeatTask repeats heartbeats while some reader has not acknowledged, and
 * push_change blocks callers while any proxy has pending changes, until updateQueueFull clears
 * queueFull and wakes them.
 */
package com.quavivex.cafe.ddsi.entities;

import static com.quavivex.cafe.ddsi.entities.struct.GUID_t.GUIDPREFIX_UNKNOWN;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.core.ClockImpl;
import com.quavivex.cafe.ddsi.entities.data.DataFrag;
import com.quavivex.cafe.ddsi.entities.struct.EntityIds;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.mem.GuidPool;
import com.quavivex.cafe.ddsi.messages.AckNack;
import com.quavivex.cafe.ddsi.messages.HeartbeatFrag;
import com.quavivex.cafe.ddsi.messages.Submessage;
import com.quavivex.cafe.ddsi.messages.impl.DataFragSubmessage;
import com.quavivex.cafe.ddsi.messages.impl.DataMessage;
import com.quavivex.cafe.ddsi.messages.impl.GapSubmessage;
import com.quavivex.cafe.ddsi.messages.impl.Heartbeat;
import com.quavivex.cafe.ddsi.messages.impl.MessageHeader;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Durability;
import org.slf4j.Logger;

public class ReliableWriter extends WriterBase implements Runnable {
    private static final Logger LOG = Loggers.msgsLogger;
    /**
     * Created in the constructor to run this writer's send loop; it does nothing until startThread
     * or start is called.
     */
    protected Thread thread;
    /**
     * Carried as the count of every heartbeat built by createHeartbeat and incremented after each
     * one, so the first heartbeat carries 0.
     */
    public long heartbeatCount = 0;
    protected final HeartbeatTask heartbeatTask = new HeartbeatTask();
    protected final RepairTask repairTask = new RepairTask();
    /**
     * True while at least one reader proxy reports pending changes; push_change waits on the
     * writer monitor until updateQueueFull sets it back to false.
     */
    protected boolean queueFull = false;
    protected Duration responseDelay;
    protected Duration heartbeatDelay;
    protected Duration heartbeatPeriod;
    /**
     * Largest sequence number the send loop has taken from the history cache; it never decreases
     * and serves as the fallback lower bound and the floor of the upper bound in heartbeats.
     */
    protected long highestSeqNum = 0;
    /**
     * Set only by setHeartbeatPeriod; it ends the send loop and makes scheduleRepair run the
     * repair on the calling thread instead of scheduling it.
     */
    private boolean stopped = false;

    public ReliableWriter(GUID_t guid, Duration response_delay, Duration hb_period, TLongObjectMap<TypedParameter<?>> qos, DdsiParticipant<?, ?, ?> participant, DDSIWriterHistoryCache his, DDSIWriterEventsManager events) {
        super(guid, qos, participant, his, events);
        this.responseDelay = response_delay;
        this.heartbeatPeriod = hb_period;
        // The thread name combines the participant's string form with this writer's entity id
        // name.
        thread = new Thread(this, participant + " WR " + EntityIds.entityIdName(this.guid.getEntityId()));
    }

    public final ReliableWriter startThread() {
        thread.start();
        return this;
    }

    /**
     * Returns null when either heartbeat bound is 0, so no heartbeat is built before there is
     * anything to announce; the final flag tells readers no reply is needed once every proxy is
     * acked.
     */
    private Submessage createHeartbeat() {
        if (get_seq_num_min() != 0 && get_seq_num_max() != 0) {
            Heartbeat hb = new Heartbeat(new MessageHeader(participant.vendorId, guid.getGuidPrefix(), GUIDPREFIX_UNKNOWN, ClockImpl.now()), guid.getEntityId(), get_seq_num_min(), get_seq_num_max(), heartbeatCount);
            hb.setFinal(allReadersAcked());
            heartbeatCount++;
            if (LOG.isTraceEnabled()) LOG.trace("Writer {} send Heartbeat #{}:#{}", guid, hb.getSequenceNumber(), hb.getWriterSequenceNumber());
            return hb;
        } else return null;
    }

    @Override
    public synchronized void setHeartbeatPeriod(Duration hbPeriod) {
        synchronized (historyCache) {
            stopped = true;
            historyCache.terminate();
        }
        heartbeatTask.stopAfter(hbPeriod);
        repairTask.cancelRepair();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        Collection<com.quavivex.cafe.ddsi.CacheChange> cc;
        Collection<Reader> rp;
        while (!stopped) {
            // Wait for new cache changes and then get a copy of them
            historyCache.wait_for_new_changes();
            cc = historyCache.take_new_changes();
            // Checked after waking so that changes taken once the writer is stopped are dropped
            // instead of sent.
            if (stopped) return;
            else {
                List messages = new ArrayList();
                // Prepare the messages if we have a list of readers.
                if ((rp = readerProxies.values()) != null && !rp.isEmpty()) {
                    // Process new changes
                    for (com.quavivex.cafe.ddsi.CacheChange item : cc) {
                        CacheChange change = (CacheChange) item;
                        synchronized (this) {
                            // Kept under the writer lock shared with push_change and the heartbeat
                            // bounds; the conditional only raises the value, so changes taken as
                            // #5 then #3 leave 5.
                            highestSeqNum = (change.sequenceNumber > highestSeqNum) ? change.sequenceNumber : highestSeqNum;
                            if (active) {
                                LOG.trace("Writer {} : Sending cache change #{} to ENTITYID_UNKNOWN", guid, change.sequenceNumber);
                                // Earlier sends may have advanced the payload's reader index, so
                                // it is rewound to send the whole payload.
                                if (change.getData_value() != null && change.getData_value().getSerializedPayload() != null) change.getData_value().getSerializedPayload().resetReaderIndex();
                                // The payload limit keeps 256 bytes of headroom below
                                // SENDER_MAXMESSAGESIZE; with a maximum of 1500 a change is
                                // fragmented once it needs more than 1244 bytes.
                                if (!change.isFragmentationNeeded(participant.configuration.SENDER_MAXMESSAGESIZE.value.intValue() - 256)) {
                                    MessageHeader header = new MessageHeader(participant.vendorId, guid.getGuidPrefix(), GUIDPREFIX_UNKNOWN, change.getWriterTimestamp());
                                    // Reader entity id 0 addresses every reader, matching the
                                    // ENTITYID_UNKNOWN in the log line above.
                                    DataMessage dataMsg = new DataMessage(header, 0, guid.getEntityId(), change.getSerializedInlineQoS(), change.sequenceNumber, change.getData_value());
                                    messages.add(dataMsg);
                                } else {
                                    TLongObjectMap<DataFrag> dataFrags = change.fragmentData(participant.configuration.SENDER_MAXMESSAGESIZE.value.intValue() - 256);
                                    if (dataFrags != null) {
                                        // Fragments are expected under keys 1 to size; a missing
                                        // key is logged and skipped, and the remaining fragments
                                        // are still sent.
                                        for (int j = 1; j <= dataFrags.size(); j++) {
                                            DataFrag frag = dataFrags.get(j);
                                            if (frag == null) LOG.error("INTERNAL ERROR: Writer {} : Fragment {} is missing", guid, j);
                                            else {
                                                ChannelBuffer payload = frag.getSerializedPayload();
                                                if (LOG.isTraceEnabled()) LOG.trace("Writer {} : sending fragment #{}:{} to ENTITYID_UNKNOWN", guid, change.sequenceNumber, frag.getFragmentNumber());
                                                MessageHeader header = new MessageHeader(participant.vendorId, guid.getGuidPrefix(), GUIDPREFIX_UNKNOWN, change.getWriterTimestamp());
                                                // Each fragment carries its number, the fragment
                                                // size limit and the full payload length so the
                                                // reader can place it and reassemble the change.
                                                DataFragSubmessage dataFrag = new DataFragSubmessage(header, guid.getEntityId(), change.getSerializedInlineQoS(), change.sequenceNumber, frag.getFragmentNumber(), participant.configuration.SENDER_MAXMESSAGESIZE.value.intValue() - 256, change.getData_value().getSerializedPayload().readableBytes(), payload, (Participant) participant);
                                                messages.add(dataFrag);
                                            }
                                        }
                                    } else LOG.error("INTERNAL ERROR: Writer {} : failed to fragment change #{}", guid, change.sequenceNumber);
                                }
                                // Only an active writer marks the change as sent; while inactive
                                // the change is neither sent nor marked.
                                change.sent = true;
                            }
                        }
                    }
                    // Add a heartbeat to the list of messages to send
                    Submessage hb = createHeartbeat();
                    // The heartbeat goes after the data in the same batch so readers can
                    // acknowledge or request what they just received.
                    if (hb != null) messages.add(hb);
                    // Send messages
                    participant.transportChannel.sendToReaders(messages, rp);
                } else {
                    // Don't send messages if we don't have a list of readers but mark the new changes as "sent"
                    for (com.quavivex.cafe.ddsi.CacheChange item : cc) {
                        CacheChange change = (CacheChange) item;
                        synchronized (this) {
                            highestSeqNum = (change.sequenceNumber > highestSeqNum) ? change.sequenceNumber : highestSeqNum;
                            // With no readers nothing is sent, but the change still counts as sent
                            // whenever the writer is active.
                            change.sent = active;
                        }
                    }
                }
                // A heartbeat was just sent in the batch, so the periodic timer restarts with its
                // first tick one full period from now.
                if (!allReadersAcked()) heartbeatTask.restartHeartbeats();
            }
        }
    }

    @Override
    public void matchReader(Reader rp) {
        LOG.trace("Writer {} : New reader proxy {}", guid, rp.remoteGuid);
        readerProxies.put(rp.remoteGuid, rp);
        // A ReliableReaderProxy supplies its own collector, so historical changes are gathered
        // into it; any other reader gets a fresh collector used only for this call.
        ReliableReaderProxy.Collector collector = rp instanceof ReliableReaderProxy ? ((ReliableReaderProxy)rp).getCollector() : new ReliableReaderProxy.Collector();
        // Inspect Durability QoS to check if we need to send Historical changes
        Durability durability = null;
        TypedParameter<?> value;
        // The reader QoS entry under key 29 is read as Durability; with no QoS or no entry
        // durability stays null and the reader is treated like a volatile one.
        if (rp.QoS != null && (value = rp.QoS.get(29L)) != null) durability = (Durability) value.getValue();
        if (durability != null && durability.getKind() != Durability.Kind.VOLATILE) {
            // Get historical cache changes from the cache and send them to the reader
            historyCache.get_historical_changes(collector);
            if (active) {
                CacheChange[] changes = new CacheChange[collector.size()];
                changes = collector.values(changes);
                // The TreeSet sends the changes in CacheChange's natural order and keeps only one
                // of any changes that compare as equal.
                SortedSet<CacheChange> sorted = new TreeSet<CacheChange>(Arrays.asList(changes));
                LOG.debug("Writer {} send historical data ({} samples) to Reader {}", guid, sorted.size(), rp.remoteGuid);
                List messages = new ArrayList();
                // Process historical changes
                for (CacheChange change : sorted) {
                    if (LOG.isTraceEnabled()) LOG.trace("Writer {} : Sending cache change [instHdl : {}][SeqNum : #{}] to {}", guid, change.instanceHandle, change.sequenceNumber, rp.remoteGuid);
                    if (change.getData_value() != null && change.getData_value().getSerializedPayload() != null) change.getData_value().getSerializedPayload().resetReaderIndex();
                    MessageHeader header = new MessageHeader(participant.vendorId, guid.getGuidPrefix(), GUIDPREFIX_UNKNOWN, change.getWriterTimestamp());
                    // Unlike the send loop, historical data is addressed to this reader's own
                    // entity id.
                    DataMessage dataMsg = new DataMessage(header, rp.remoteGuid.getEntityId(), guid.getEntityId(), change.getSerializedInlineQoS(), change.sequenceNumber, change.getData_value());
                    messages.add(dataMsg);
                    change.sent = true;
                }
                // Add a heartbeat to the list of messages to send
                Submessage hb = createHeartbeat();
                if (hb != null) messages.add(hb);
                participant.transportChannel.sendToReader(messages, rp);
                LOG.trace("Writer {} sent historical data to Reader {}", guid, rp.remoteGuid);
            }
            // Heartbeats start for every non-volatile match, even when the writer is inactive and
            // no history was sent.
            heartbeatTask.startHeartbeats();
        }
        if (eventsManager != null) {
            eventsManager.publicationMatch(rp.remoteGuid);
        }
        startAckNack(rp);
    }

    @Override
    public synchronized void unmatchReader(Reader rp) {
        LOG.trace("Writer {} : reader proxy {} removed", guid, rp.remoteGuid);
        if (readerProxies.remove(rp.remoteGuid) != null) {
            updateQueueFull();
            if (allReadersAcked()) heartbeatTask.stopHeartbeats();
            if (eventsManager != null) eventsManager.publicationUnMatch(rp.remoteGuid);
        }
    }

    @Override
    public final synchronized void handleAckNack(AckNack message) {
        // The GUID taken from the pool is released at the end on both the known- and
        // unknown-reader paths.
        GUID_t readerGuid = GuidPool.acquire(message.getGuidPrefix(), message.getLength());
        if (LOG.isTraceEnabled()) LOG.trace("Writer {} : AckNack message received from {} : {}", guid, readerGuid, message.getTimestamp());
        Reader rp;
        if ((rp = readerProxies.get(readerGuid)) != null) {
            // Changes up to one below the bitmap base are dropped from the proxy; a base of 8
            // removes through #7.
            rp.removeChange(message.getTimestamp().getBitmapBase()-1);
            rp.acknowledge(message.getTimestamp().getBitmap());
            updateQueueFull();
            // A repair is scheduled after every acknowledgement from a known reader, whatever it
            // requested; scheduleRepair keeps at most one repair pending.
            repairTask.scheduleRepair();
            // Heartbeats keep running while any proxy still holds an unacknowledged sequence; once
            // none does, a last final heartbeat is sent and the timer stops.
            if (!allReadersAcked()) {
                heartbeatTask.startHeartbeats();
            } else {
                heartbeatTask.stopHeartbeats();
            }
        } else LOG.debug("Local Writer {} received an AckNack message from an unknown Reader: {}", guid, readerGuid);
        GuidPool.release(readerGuid);
    }

    @Override
    public final synchronized void handleHeartbeatFrag(HeartbeatFrag message) {
        GUID_t readerGuid = GuidPool.acquire(message.getGuidPrefix(), message.getLength());
        if (LOG.isTraceEnabled()) LOG.trace("Writer {} : NackFrag message received from {} : #{} FragSet {}", guid, readerGuid, message.getBaseSequenceNumber(), message.getSequenceNumberSet());
        Reader rp;
        if ((rp = readerProxies.get(readerGuid)) != null) {
            CacheChange cache = rp.getChange(message.getBaseSequenceNumber());
            if (cache != null) {
                // The proxy lock is the same one RepairTask holds while reading and clearing that
                // fragment set.
                synchronized (rp) {
                    for (long seqNum : message.getSequenceNumberSet().getFragmentNumbers()) {
                        DataFrag fragment = (DataFrag) cache.getFragments().get(seqNum);
                        if (fragment != null) rp.getMatchedWriters().add(fragment);
                        else LOG.warn("Local Writer {} received a NackFrag message from Reader {} for an inexisting fragment: #{}:{}", guid, rp.remoteGuid, message.getBaseSequenceNumber(), seqNum);
                    }
                }
                repairTask.scheduleRepair();
            } else LOG.debug("Local Writer {} received a NackFrag message from Reader {} for an already Acked change: #{}", guid, rp.remoteGuid, message.getBaseSequenceNumber());
        }
        GuidPool.release(readerGuid);
    }

    /**
     * Stops at the first proxy with pending changes and leaves queueFull true; only the false
     * outcome calls notifyAll to release callers waiting in push_change.
     */
    private synchronized void updateQueueFull() {
        for (Reader reader : readerProxies.values()) {
            if (reader.hasPendingChanges()) {
                queueFull = true;
                return;
            }
        }
        queueFull = false;
        notifyAll();
    }

    @Override
    public synchronized void push_change(com.quavivex.cafe.ddsi.CacheChange change, Duration timeOut) throws TimeoutException {
        if (timeOut.isInfinite()) {
            while (queueFull) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Ignore exception
                }
            }
        } else {
            long startTime = System.currentTimeMillis();
            // Deadline example: a 100 ms timeout starting at 1000 gives 1100; each wait only lasts
            // the time remaining, so spurious wakeups or interrupts do not extend it.
            long timeOutTimestamp = startTime + timeOut.getDuration(MILLISECONDS);
            long now = startTime;
            while (queueFull && now < timeOutTimestamp) {
                try {
                    wait(timeOutTimestamp - now);
                } catch (InterruptedException e) {
                    // Ignore exception
                }
                now = System.currentTimeMillis();
            }
            if (queueFull) throw new TimeoutException("The reliability queue is still full after " + timeOut.getDuration(MILLISECONDS) + "ms");
        }
        super.push_change(change, timeOut);
        // Every proxy gets the change under its own lock; queueFull is only raised here and is
        // cleared solely by updateQueueFull after acknowledgements or unmatching.
        for (Reader reader : readerProxies.values()) {
            synchronized (reader) {
                reader.addChange((CacheChange) change);
                if (reader.hasPendingChanges()) queueFull = true;
            }
        }
    }

    /**
     * Lower heartbeat bound: the smallest sequence any reader is missing, or highestSeqNum when
     * none is missing, further lowered by the cache minimum when that is nonzero. Missing {4, 7}
     * with cache minimum 2 gives 2; nothing missing, highest 10 and cache minimum 0 gives 10.
     */
    private long get_seq_num_min() {
        long min = Long.MAX_VALUE;
        for (Reader reader : readerProxies.values()) {
            if (reader.getMissingSequences() != null) {
                for (long seqNum : reader.getMissingSequences()) min = Math.min(min, seqNum);
            }
        }
        min = (min == Long.MAX_VALUE) ? highestSeqNum : min;
        return (getCache().get_seq_num_min() != 0) ? Math.min(min, getCache().get_seq_num_min()) : min;
    }

    /**
     * Upper heartbeat bound: the larger of the highest sequence taken by the send loop and the
     * cache's own maximum.
     */
    public final long get_seq_num_max() {
        return Math.max(highestSeqNum, getCache().get_seq_num_max());
    }

    /**
     * True only when every proxy contains the given sequence number; with no readers it returns
     * true.
     */
    private boolean isAckedByAll(long seqNum) {
        for (Reader reader : readerProxies.values()) {
            if (!reader.containsChange(seqNum)) return false;
        }
        return true;
    }

    /**
     * A proxy whose highest sequence is nonzero counts as not acked; with no readers it returns
     * true, so heartbeats are marked final.
     */
    private boolean allReadersAcked() {
        for (Reader reader : readerProxies.values()) {
            if (reader.getHighestSequence() != 0) return false;
        }
        return true;
    }

    @Override
    public DDSIWriter start() {
        return startThread();
    }

    /**
     * Resends what readers asked for. future is non-null while a run is scheduled and is cleared
     * in the finally block, so the next scheduleRepair can schedule again.
     */
    final class RepairTask implements Runnable {
        ScheduledFuture<?> future = null;

        private RepairTask() {}

        @Override
        public final void run() {
            try {
                Collection<Reader> readers;
                // The reader collection is read under the writer lock, then iterated without it
                // while messages are built.
                synchronized (ReliableWriter.this) {readers = readerProxies.values();}
                for (Reader reader : readers) {
                    if (reader instanceof ReliableReaderProxy) {
                        List messages = new ArrayList();
                        long sequenceSet [] = reader.getSequenceSet().toArray();
                        // Requested sequence numbers are sent in ascending order so the reader
                        // receives repairs in sequence.
                        Arrays.sort(sequenceSet);
                        for (long seqNum : sequenceSet) {
                            if (seqNum != 0) {
                                CacheChange cache = reader.getChange(seqNum);
                                if (cache != null) {
                                    if (cache.getData_value() != null && cache.getData_value().getSerializedPayload() != null) cache.getData_value().getSerializedPayload().resetReaderIndex();
                                    if (!cache.isFragmentationNeeded(participant.configuration.SENDER_MAXMESSAGESIZE.value.intValue() - 256)) {
                                        if (LOG.isTraceEnabled()) LOG.trace("Writer {} : Resending DataMessage #{} to {}", guid, cache.sequenceNumber, reader.remoteGuid);
                                        DataMessage data = new DataMessage(new MessageHeader(participant.vendorId, guid.getGuidPrefix(), reader.remoteGuid.getGuidPrefix(), cache.getWriterTimestamp()), reader.remoteGuid.getEntityId(), guid.getEntityId(), cache.getSerializedInlineQoS(), cache.sequenceNumber, cache.getData_value());
                                        messages.add(data);
                                    } else {
                                        if (cache.getFragments() != null) {
                                            LOG.trace("Writer {} : Resending first fragment of DataMessage #{}", guid, cache.sequenceNumber);
                                            // Only fragment 1 of a fragmented change is resent
                                            // here; later fragments go out when the reader
                                            // requests them and they arrive through the fragment
                                            // set below.
                                            DataFrag frag = cache.getFragmentData(1);
                                            frag.getSerializedPayload().resetReaderIndex();
                                            DataFragSubmessage dataFrag = new DataFragSubmessage(new MessageHeader(participant.vendorId, guid.getGuidPrefix(), GUIDPREFIX_UNKNOWN, cache.getWriterTimestamp()), guid.getEntityId(), frag.getReferenceCache().getSerializedInlineQoS(), frag.getReferenceCache().sequenceNumber, frag.getFragmentNumber(), frag.getSerializedPayload().readableBytes(), frag.getReferenceCache().getData_value().getSerializedPayload().readableBytes(), frag.getSerializedPayload(), (Participant) participant);
                                            messages.add(dataFrag);
                                        }
                                    }
                                } else {
                                    if (LOG.isTraceEnabled()) LOG.trace("Writer {} : Sending GapMessage #{} to {}", guid, seqNum, reader.remoteGuid);
                                    // A change no longer held is answered with a Gap covering just
                                    // that number, with an empty set based at the next number.
                                    GapSubmessage gap = new GapSubmessage(new MessageHeader(participant.vendorId, guid.getGuidPrefix(), reader.remoteGuid.getGuidPrefix(), null), reader.remoteGuid.getEntityId(), guid.getEntityId(), seqNum, new SequenceNumberSet(seqNum + 1, 0, new int[0]));
                                    messages.add(gap);
                                }
                            } else {
                                LOG.warn("Sequence number 0 was requested : don't try to repair.");
                            }
                        }
                        // Need to resend (all or specific) DataFrag submessages
                        synchronized (reader) {
                            SortedSet<DataFrag> sorted = new TreeSet<DataFrag>(reader.getMatchedWriters());    // Use a TreeSet to sort fragments
                            for (DataFrag frag : sorted) {
                                if (LOG.isTraceEnabled()) LOG.trace("Writer {} : Resending DataFragMessage #{}[{}] to {}", guid, frag.getReferenceCache().sequenceNumber, frag.getFragmentNumber(), reader.remoteGuid);
                                frag.getSerializedPayload().resetReaderIndex();
                                DataFragSubmessage dataFrag = new DataFragSubmessage(new MessageHeader(participant.vendorId, guid.getGuidPrefix(), GUIDPREFIX_UNKNOWN, null), guid.getEntityId(), frag.getReferenceCache().getSerializedInlineQoS(), frag.getReferenceCache().sequenceNumber, frag.getFragmentNumber(), participant.configuration.SENDER_MAXMESSAGESIZE.value.intValue() - 256, frag.getReferenceCache().getData_value().getSerializedPayload().readableBytes(), frag.getSerializedPayload(), (Participant) participant);
                                messages.add(dataFrag);
                            }
                            // The proxy's changes are cleared while still holding the lock
                            // handleHeartbeatFrag uses when adding fragments.
                            reader.clearChanges();
                        }
                        Submessage hb = createHeartbeat();
                        if (hb != null) messages.add(hb);
                        participant.transportChannel.sendToReader(messages, reader);
                    }
                }
            } catch (Throwable e) {
                LOG.error("Local Writer {} failed to send repair messages : {} {}", guid, e.getClass().getName(), e.getMessage() != null ? e.getMessage() : "");
                LOG.debug("StackTrace : ", e);
            } finally {
                future = null;
            }
        }

        /**
         * Coalesces requests: while one repair is pending further calls do nothing, and a
         * rejection is rethrown only if the executor is not shut down. After the writer stops, the
         * repair runs on the caller's thread.
         */
        public final synchronized void scheduleRepair() {
            if (!stopped) {
                if (future == null) {
                    try {
                        future = participant.timerExecutor.schedule(this, responseDelay.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
                    } catch (RejectedExecutionException e) {
                        if (!participant.timerExecutor.isShutdown()) throw e;
                    }
                }
            } else run();
        }

        /**
         * Does nothing when no repair is pending; otherwise the scheduled run is cancelled and the
         * repair is performed at once so requested data still goes out.
         */
        public final synchronized void cancelRepair() {
            if (future != null) {
                future.cancel(false);
                participant.timerExecutor.purge();
                run();
            }
        }
    }

    /**
     * Periodic heartbeat sender; future is non-null while a fixed-delay schedule is active, and
     * its monitor lets stopAfter wait for stopHeartbeats.
     */
    public final class HeartbeatTask implements Runnable {
        protected ScheduledFuture<?> future = null;

        protected HeartbeatTask() {}

        @Override
        public final void run() {
            try {
                Submessage hb = createHeartbeat();
                if (hb != null) {
                    Collection<Reader> rp;
                    synchronized (ReliableWriter.this) {
                        rp = readerProxies.values();
                    }
                    List messages = new ArrayList(1);
                    messages.add(hb);
                    participant.transportChannel.sendToReaders(messages, rp);
                }
            } catch (Throwable e) {
                LOG.error("Local Writer {} failed to send a HeartBeat message: {}", guid, e);
            }
        }

        /**
         * Idempotent while a schedule exists; the first heartbeat goes out immediately, then one
         * per heartbeat period.
         */
        public final synchronized void startHeartbeats() {
            if (future == null) {
                try {
                    future = participant.timerExecutor.scheduleWithFixedDelay(this, 0, heartbeatPeriod.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
                } catch (RejectedExecutionException e) {
                    if (!participant.timerExecutor.isShutdown()) throw e;
                }
            }
        }

        /**
         * Replaces any existing schedule with one whose first heartbeat comes a full period later,
         * used right after a heartbeat has gone out with data.
         */
        public final synchronized void restartHeartbeats() {
            if (future != null) {
                future.cancel(false);
                participant.timerExecutor.purge();
            }
            try {
                future = participant.timerExecutor.scheduleWithFixedDelay(this, heartbeatPeriod.getDuration(TimeUnit.NANOSECONDS), heartbeatPeriod.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
            } catch (RejectedExecutionException e) {
                if (!participant.timerExecutor.isShutdown()) throw e;
            }
        }

        /**
         * When a schedule exists it is cancelled and one last heartbeat is sent, final when all
         * readers are acked; notifyAll always wakes a caller blocked in stopAfter.
         */
        public final synchronized void stopHeartbeats() {
            if (future != null) {
                future.cancel(false);
                future = null;
                participant.timerExecutor.purge();
                run();
                LOG.trace("Writer {} : All messages acked by all known readers : send a last heartbeat with finalFlag to true then stop sending heartbeats", guid);
            }
            notifyAll();
        }

        /**
         * Waits up to the given period for stopHeartbeats, which both clears future and notifies,
         * then cancels any schedule still present. The wait releases this monitor so
         * stopHeartbeats can enter, and a zero period skips waiting.
         */
        public final synchronized void stopAfter(Duration period) {
            if (future != null) {
                long millis = period.getDuration(MILLISECONDS);
                try {
                    if (millis != 0) wait(millis);
                } catch (InterruptedException e) {
                    // Ignore exception
                }
            }
            if (future != null) {
                future.cancel(false);
                participant.timerExecutor.purge();
            }
        }
    }
}
