/*
 * Best-effort writer that sends samples and ignores AckNack and NackFrag replies. A thread made in
 * the constructor and started by start() waits on the history cache for new changes. In push mode
 * it turns each change into data submessages addressed to ENTITYID_UNKNOWN and sends one batch to
 * all matched readers. When a reader is matched, a reader whose durability is not volatile gets
 * the cache's historical changes sent only to it. terminate sets the flag the loop checks and
 * terminates the cache.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.AckNackSubMessage;
import com.quavivex.cafe.ddsi.messages.NackFragSubMessage;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Durability;
import org.slf4j.Logger;

public class BesteffortWriter extends Writer implements Runnable {

    private static final Logger LOG = Loggers.LOGGER_MESSAGES;
    /**
     * Runs run(); it is created in the constructor but does nothing until start() is called.
     */
    protected Thread thread;

    public BesteffortWriter(GUID_t guid_t,
            Locator[] unicastLocatorList,
            Locator[] multicastLocatorList,
            int topicKind,
            boolean pushMode,
            TLongObjectMap<Parameter<?>> QoS,
            AbstractDiscoveryParticipant<?, ?, ?> parentParticipant,
            DDSIWriterHistoryCache historyCache,
            DDSIWriterEventsManager eventsManager) {
        super(guid_t,
                unicastLocatorList,
                multicastLocatorList,
                1, // best-effort reliability kind
                topicKind,
                pushMode,
                QoS,
                parentParticipant,
                historyCache,
                eventsManager);

        // The thread name joins the participant's string form with this writer's entity id, so
        // each writer's loop can be told apart in logs.
        this.thread = new Thread(
                this,
                parentParticipant + " WR " + EntityId_t.entityIdToString(this.guid_t.getEntityId()));
    }

    @Override
    public BesteffortWriter start() {
        // A Java Thread can be started only once, so a second start() call throws
        // IllegalThreadStateException.
        this.thread.start();
        return this;
    }

    /**
     * Set by terminate and read by run both before waiting and after a batch is taken; once it is
     * true, no further batch is sent and the loop ends.
     */
    protected boolean terminated = false;

    @Override
    public void terminate(
            Duration timeout) {
        // The flag is set before the cache is terminated, so when the wait in run returns, the
        // check after take_new_changes skips sending that batch.
        this.terminated = true;
        synchronized (this.writer_cache) {
            this.writer_cache.terminate();
        }
    }

    @Override
    public void run() {
        // Each pass handles one batch of changes taken from the cache, so a change taken here is
        // not handed out again by take_new_changes.
        while (!this.terminated) {
            this.writer_cache.wait_for_new_changes();
            Collection<? extends com.quavivex.cafe.ddsi.CacheChange> changes = this.writer_cache.take_new_changes();
            // This second check drops a batch taken after terminate was called, so nothing is sent
            // during shutdown.
            if (!this.terminated) {
                // ---------------------------------------------------------------
                // 1. IF PUSH MODE switch all the unsent new changes from the
                //     history cache and send them to proxies with known locators
                // ---------------------------------------------------------------
                List<SubMessage> messages = new ArrayList<>();

                // Connect to readers if there is no locators for the user
                // or if the WRITERS_CONNECT_TO_READERS config is set
                boolean connect =
                        this.participant.getConfig().WRITERS_CONNECT_TO_READERS.value.booleanValue()
                                ||
                                this.unicastLocatorList == null ||
                                this.unicastLocatorList.length == 0;

                // The proxies are read once per batch and passed to sendToEntities together with
                // all the messages built for that batch.
                Collection<ReaderProxy> proxies = this.matched_readers.values();
                for (com.quavivex.cafe.ddsi.CacheChange public_change : changes) {
                    CacheChange change = (CacheChange) public_change;
                    synchronized (this) {
                        // The check runs per change while holding this writer's lock, the same
                        // lock matched_reader_add holds. Outside push mode no message is built and
                        // the change stays unsent.
                        if (this.pushMode) {
                            // With no matched readers nothing is queued, yet the change is still
                            // marked sent below. A reader matched later gets it only through the
                            // historical path, and only if that reader's durability is not
                            // volatile.
                            if (proxies.size() > 0) {
                                LOG.trace("Writer {} : Sending cache change #{} to ENTITYID_UNKNOWN",
                                        this.guid_t,
                                        change.sequenceNumber);

                                // ENTITYID_UNKNOWN lets one set of submessages serve every matched
                                // reader instead of one copy per reader.
                                addDataSubMessages(messages, change, EntityId_t.ENTITYID_UNKNOWN);
                            }
                            change.sent = true;
                        }
                    }
                }
                // send messages
                this.participant.channelsManager.sendToEntities(messages, proxies, connect);
            }
        }
    }

    // Here add the policy for durability (when and for which reader's proxies
    // the data is sent...
    @Override
    public synchronized void matched_reader_add(
            ReaderProxy a_reader_proxy) {
        // The proxy is registered first, then history is sent if needed. The match event and
        // matched_reader_update come after, all under this writer's lock, so the live loop cannot
        // interleave a batch mid-match.
        LOG.trace("Writer {} : New reader proxy {}",
                this.guid_t,
                a_reader_proxy.remoteGuid);
        // 1. Add proxy to list of proxies
        this.matched_readers.put(a_reader_proxy.remoteGuid, a_reader_proxy);
        // 2. Get the history cache according to the durability QoS
        ReliableReaderProxy.ReliabilityQueue queue = new ReliableReaderProxy.ReliabilityQueue();
        // It stays null when the reader sent no QoS or no PID_DURABILITY entry. Such a reader is
        // treated like a volatile one and gets no history.
        Durability readerDurability = null;
        if (a_reader_proxy.QoS != null) {
            @SuppressWarnings("unchecked")
            Parameter<Durability> durabilityParam = (Parameter<Durability>) a_reader_proxy.QoS.get(PID.PID_DURABILITY);
            if (durabilityParam != null) {
                readerDurability = durabilityParam.getValue();
            }
        }

        if (readerDurability != null &&
                readerDurability.getKind() != Durability.Kind.VOLATILE) {

            // The queue is filled with the changes the cache keeps as history; this happens even
            // outside push mode, where the queue is then not used.
            this.writer_cache.get_historical_changes(queue);
            // 3. In push mode, send the historical changes to the new reader
            if (this.pushMode) {
                // The TreeSet sorts changes by CacheChange's natural ordering and keeps only one
                // of any changes that compare equal.
                SortedSet<CacheChange> changes = new TreeSet<>(queue.valueCollection());
                LOG.debug("Writer {} send historical data ({} samples) to Reader {}",
                        this.guid_t,
                        changes.size(),
                        a_reader_proxy.remoteGuid);
                List<SubMessage> messages = new ArrayList<>();
                // Connect to readers if there is no locators for the user
                // or if the WRITERS_CONNECT_TO_READERS config is set
                boolean connect =
                        this.participant.getConfig().WRITERS_CONNECT_TO_READERS.value.booleanValue()
                                ||
                                this.unicastLocatorList == null ||
                                this.unicastLocatorList.length == 0;
                // Unlike the live path, historical changes are addressed to this reader's entity
                // id. A change too big for one message is fragmented as on the live path.
                for (CacheChange change : changes) {
                    // The guard skips building the trace arguments, including the GUID's toString,
                    // for each change when trace logging is off.
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Writer {} : Sending cache change [instHdl : {}][SeqNum : #{}] to {}",
                                this.guid_t,
                                change.instanceHandle,
                                change.sequenceNumber,
                                a_reader_proxy.remoteGuid.toString());
                    }
                    // Unlike the live path, the submessages are addressed to this reader's entity
                    // id, because they go only to this reader.
                    addDataSubMessages(messages, change, a_reader_proxy.remoteGuid.getEntityId());
                    change.sent = true;
                }
                // The messages go only to the new proxy, never to the other matched readers.
                this.participant.channelsManager.sendToEntity(messages, a_reader_proxy, connect);
                LOG.trace("Writer {} sent historical data to Reader {}",
                        this.guid_t,
                        a_reader_proxy.remoteGuid);
            }
        }

        // The events manager is optional; without it, matching happens without notification.
        if (this.eventsManager != null) {
            this.eventsManager.publicationMatch(a_reader_proxy.remoteGuid);
        }

        this.matched_reader_update(a_reader_proxy);

    }

    @Override
    public synchronized void matched_reader_remove(
            ReaderProxy a_reader_proxy) {
        LOG.trace("Writer {} : reader proxy {} removed",
                this.guid_t,
                a_reader_proxy.remoteGuid);
        // The unmatch event fires only when a proxy was actually removed, so removing an unknown
        // or already removed reader raises no event.
        ReaderProxy removed = this.matched_readers.remove(a_reader_proxy.remoteGuid);
        if (this.eventsManager != null && removed != null) {
            this.eventsManager.publicationUnMatch(a_reader_proxy.remoteGuid);
        }
    }

    /**
     * This operation manages the reception of a new AckNack submessage
     */
    @Override
    public void treatAckNackSubMessage(AckNackSubMessage message) {
        // DO NOTHING
    }

    /**
     * This operation manages the reception of a new NackFrag submessage
     */
    @Override
    public void treatNackFragSubMessage(NackFragSubMessage message) {
        // DO NOTHING
    }
}
