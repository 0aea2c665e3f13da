/*
 * Runs a writer that sends new cache changes from its own thread. The constructor only creates the
 * thread, and start() or startThread() launches it. run() waits on the history cache for new
 * changes and turns each one into a DataMessage, or into DataFragSubmessages when the payload is
 * too large. It sends the batch to every matched reader proxy. matchReader and unmatchReader
 * change the proxy map under the same monitor that run() holds per change; matchReader also
 * replays stored changes to a non-volatile reader and starts its heartbeat. setHeartbeatPeriod
 * sets the stop flag and terminates the history cache.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.EntityKind;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.AckNackMessage;
import com.quavivex.cafe.ddsi.messages.GapMessage;
import com.quavivex.cafe.ddsi.messages.impl.DataFragSubmessage;
import com.quavivex.cafe.ddsi.messages.impl.DataMessage;
import com.quavivex.cafe.ddsi.messages.impl.MessageHeader;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.entities.data.DataFrag;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Durability;
import org.slf4j.Logger;

/**
 * Writer that sends new cache changes from its own thread.
 */
public class AsyncWriter extends WriterBase implements Runnable {

    private static final Logger LOG = Loggers.msgsLogger;
    /**
     * Created in the constructor but not started there; it runs run() on this writer.
     */
    protected Thread thread;
    /**
     * Checked at the top of the loop and again after waking, so once set, no further batch is sent
     * and run() returns.
     */
    protected boolean stopped = false;

    /**
     * Instantiates a new AsyncWriter with a specific Writer GUID id.
     *
     * @param g the Writer GUID id
     * @param qos the Writer qos
     * @param outer the participant where the Writer belong to
     * @param whc the Writer HistoryCache
     */
    public AsyncWriter(GUID_t g, TLongObjectMap<TypedParameter<?>> qos, DdsiParticipant<?, ?, ?> outer,
            DDSIWriterHistoryCache whc, DDSIWriterEventsManager eventsManager) {

        super(g, qos, outer, whc, eventsManager);
        // The thread name combines the participant's string form with the name of this writer's
        // entity id.
        this.thread = new Thread(this,
                outer + " WR " + EntityKind.entityIdName(this.guid.getEntityId()));
    }

    /**
     * Start the Thread of execution.
     *
     * @return this
     */
    public final AsyncWriter startThread() {
        // Thread.start may only be called once, so a second call throws
        // IllegalThreadStateException.
        this.thread.start();
        return this;
    }

    @Override
    public void setHeartbeatPeriod(Duration period) {
        // The flag is set before the cache is terminated, so when the loop next resumes it skips
        // sending and exits.
        this.stopped = true;
        synchronized(this.historyCache) {
            this.historyCache.terminate();
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        while (!this.stopped) {
            Collection<com.quavivex.cafe.ddsi.CacheChange> cacheList;

            // Blocks until the history cache reports new changes, then takes the whole pending
            // batch in one call.
            this.historyCache.wait_for_new_changes();
            cacheList = this.historyCache.take_new_changes();

            // The stop flag may have been set while waiting, so a batch taken during shutdown is
            // dropped rather than sent.
            if (!this.stopped) {
                CacheChange change;
                // holds both DataMessage and DataFragSubmessage entries
                List list = new java.util.ArrayList();
                // A view of the proxy map's values, handed to the transport together with the
                // whole batch after the loop.
                Collection<Reader> reader_proxies = this.readerProxies.values();

                for (com.quavivex.cafe.ddsi.CacheChange wchange : cacheList) {

                    change = (CacheChange) wchange;

                    // This is the monitor that matchReader and unmatchReader hold, so active and
                    // the proxy map cannot change while one change is encoded.
                    synchronized (this) {
                        if (this.active) {
                            // With no proxies no message is built, but the change is still marked
                            // sent below, so it is not sent later to readers that match
                            // afterwards.
                            if (reader_proxies.size() > 0) {
                                LOG.trace("Writer {} : Sending cache change #{} to ENTITYID_UNKNOWN", this.guid, change.sequenceNumber);

                                if (change.getData_value() != null
                                        && change.getData_value().getSerializedPayload() != null) {
                                    // Rewinds the payload so it is read from its start even if an
                                    // earlier send advanced the reader index.
                                    change.getData_value().getSerializedPayload().resetReaderIndex();
                                }

                                // The fragment size is the configured maximum minus 256. For
                                // example, a maximum of 65000 gives fragments of at most 64744
                                // bytes.
                                if (change.isFragmentationNeeded(this.participant.configuration.SENDER_MAXMESSAGESIZE.value.intValue() - 256)) {

                                    DataFragSubmessage msg;
                                    DataFrag dfrag;
                                    TLongObjectMap<DataFrag> frags;
                                    if ((frags = change.fragmentData(this.participant.configuration.SENDER_MAXMESSAGESIZE.value.intValue() - 256)) != null) {
                                        // Fragments are looked up by number from 1 to the map
                                        // size. A missing number is logged and skipped, so the
                                        // batch then lacks that fragment.
                                        for (int i = 1; i <= frags.size(); i++) {
                                            dfrag = frags.get(i);
                                            if (dfrag == null) {
                                                LOG.error("INTERNAL ERROR: Writer {} : Fragment {} is missing", this.guid, i);
                                                continue;
                                            }
                                            ChannelBuffer fb = dfrag.getSerializedPayload();

                                            if (LOG.isDebugEnabled()) {
                                                LOG.trace("Writer {} : sending fragment #{}:{} to ENTITYID_UNKNOWN", this.guid, change.sequenceNumber, dfrag.getFragmentNumber());
                                            }
                                            // Each fragment gets its own header, with an unknown
                                            // destination prefix and the change's writer
                                            // timestamp.
                                            MessageHeader msghdr = new MessageHeader(this.participant.vendorId, this.guid.getGuidPrefix(),
                                                    GUID_t.GUIDPREFIX_UNKNOWN, change.getWriterTimestamp());

                                            // Each fragment carries its number, the fragment size
                                            // and the total length of the whole payload, which is
                                            // taken from the rewound payload's readable bytes.
                                            msg = new DataFragSubmessage(msghdr,
                                                    /* Writer EntityId */ this.guid.getEntityId(),
                                                    /* inline-Qos */ change.getSerializedInlineQoS(),
                                                    change.sequenceNumber, dfrag.getFragmentNumber(),
                                                    this.participant.configuration.SENDER_MAXMESSAGESIZE.value.intValue() - 256,
                                                    change.getData_value().getSerializedPayload().readableBytes(), fb,
                                                    (Participant) this.participant);
                                            list.add(msg);
                                        }
                                    } else {
                                        LOG.error("INTERNAL ERROR: Writer {} : failed to fragment change #{}", this.guid, change.sequenceNumber);
                                    }
                                } else {
                                    DataMessage msg;

                                    MessageHeader msghdr = new MessageHeader(this.participant.vendorId, this.guid.getGuidPrefix(),
                                            GUID_t.GUIDPREFIX_UNKNOWN, change.getWriterTimestamp());

                                    // Reader entity id 0 together with the unknown destination
                                    // prefix lets the one message serve every proxy in the batch.
                                    msg = new DataMessage(msghdr,
                                            /* Reader EntityId */ 0, this.guid.getEntityId(),
                                            /* inline-Qos */ change.getSerializedInlineQoS(),
                                            change.sequenceNumber, change.getData_value());
                                    list.add(msg);
                                }
                            }
                            // Only reached while active, so changes taken while inactive keep
                            // their sent flag unchanged.
                            change.sent = true;
                        }
                    }
                }
                /* Send the messages list */
                this.participant.transportChannel.sendMessagesToReaders(list, reader_proxies);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.quavivex.cafe.ddsi.entities.WriterBase#matchReader(com.quavivex.cafe.ddsi.entities.Reader)
     */
    @Override
    public synchronized void matchReader(Reader reader) {

        LOG.trace("Writer {} : New reader proxy {}", this.guid, reader.remoteGuid);
        // A proxy with the same remote GUID replaces the earlier entry.
        this.readerProxies.put(reader.remoteGuid, reader);

        /* Send all previous historical data. */
        ReliableReaderProxy.Collector cl = new ReliableReaderProxy.Collector();
        // Stays null when the reader has no QoS or no durability entry, which counts the same as
        // VOLATILE below.
        Durability dur = null;
        TypedParameter<?> pp;
        // 29 is the durability QoS key
        if (reader.QoS != null && (pp = reader.QoS.get(29L)) != null) {
            dur = (Durability) pp.getValue();
        }
        if (dur != null && dur.getKind() != Durability.Kind.VOLATILE) {
            // The collector is filled from the history cache, and then the active check decides
            // whether anything is sent.
            this.historyCache.get_historical_changes(cl);
            if (this.active) {
                // The TreeSet orders changes by CacheChange's natural ordering. Changes that
                // compare equal collapse to one entry.
                SortedSet<CacheChange> sortedSet = new TreeSet<CacheChange>(cl.valueCollection());
                LOG.debug("Writer {} send historical data ({} samples) to Reader {}", this.guid, sortedSet.size(), reader.remoteGuid);
                CacheChange z;
                List<DataMessage> list = new java.util.ArrayList<DataMessage>();
                for (CacheChange wchange : sortedSet) {
                    z = (CacheChange) wchange;
                    if (z.getData_value() != null && z.getData_value().getSerializedPayload() != null) {
                        z.getData_value().getSerializedPayload().resetReaderIndex();
                    }

                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Writer {} : Sending cache change [instHdl : {}][SeqNum : #{}] to {}",
                                this.guid, z.instanceHandle, z.sequenceNumber, reader.remoteGuid.toString());
                    }
                    DataMessage msg;

                    MessageHeader msghdr = new MessageHeader(this.participant.vendorId, this.guid.getGuidPrefix(),
                            GUID_t.GUIDPREFIX_UNKNOWN, z.getWriterTimestamp());
                    // Addressed to this reader's entity id and sent only to it, unlike the
                    // broadcast messages built in run().
                    msg = new DataMessage(msghdr,
                            /* ReaderId */ reader.remoteGuid.getEntityId(),
                            this.guid.getEntityId(), z.getSerializedInlineQoS(), z.sequenceNumber, z.getData_value());
                    list.add(msg);
                    z.sent = true;
                }
                this.participant.transportChannel.sendMessagesToReader(list, reader);
                LOG.trace("Writer {} sent historical data to Reader {}", this.guid, reader.remoteGuid);
            }
        }

        /* Trigger suitable call in user space */
        if (this.eventsManager != null) {
            // The events manager is optional, so user code is told about the match only when one
            // was supplied.
            this.eventsManager.publicationMatch(reader.remoteGuid);
        }

        // Runs after the historical replay and the match notification.
        startHeartbeat(reader);
    }

    /* (non-Javadoc)
     * @see com.quavivex.cafe.ddsi.entities.WriterBase#unmatchReader(com.quavivex.cafe.ddsi.entities.Reader)
     */
    @Override
    public synchronized void unmatchReader(Reader reader) {
        LOG.trace("Writer {} : reader proxy {} removed", this.guid, reader.remoteGuid);
        // remove returns null for an unknown reader, so a repeated unmatch does not notify user
        // code a second time.
        Reader p = this.readerProxies.remove(reader.remoteGuid);
        if (this.eventsManager != null && p != null) {
            this.eventsManager.publicationUnMatch(reader.remoteGuid);
        }
    }

    /* (non-Javadoc)
     * @see com.quavivex.cafe.ddsi.entities.WriterBase#handleAckNack(com.quavivex.cafe.ddsi.messages.GapMessage)
     */
    @Override
    public final void handleAckNack(GapMessage msg) {
        // Ignored by this writer.
    }

    /* (non-Javadoc)
     * @see com.quavivex.cafe.ddsi.entities.WriterBase#handleHeartbeatFrag(com.quavivex.cafe.ddsi.messages.AckNackMessage)
     */
    @Override
    public final void handleHeartbeatFrag(AckNackMessage msg) {
        // Ignored by this writer.
    }

    @Override
    public DDSIWriter start() {
        // Starts the sending thread and returns this writer.
        return startThread();
    }
}
