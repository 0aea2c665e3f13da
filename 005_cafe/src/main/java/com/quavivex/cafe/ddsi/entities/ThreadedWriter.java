/*
 * Writer that runs its own thread: the thread blocks on the history cache, takes each batch of new
 * changes, turns them into DATA or DATA_FRAG submessages and sends the batch to every matched
 * reader proxy in one call. Matching a reader whose durability is not volatile first sends it
 * every change the cache holds. Both paths synchronize on the writer, so a match and the
 * per-change step of a batch do not interleave. Acknowledgements and heartbeats are ignored, and
 * setHeartbeatPeriod is what stops the thread.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.entities.data.FragmentData;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.EntityKind;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.AckNack;
import com.quavivex.cafe.ddsi.messages.InfoTimestamp;
import com.quavivex.cafe.ddsi.messages.impl.DataFragSubmessage;
import com.quavivex.cafe.ddsi.messages.impl.DataSubmessage;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Durability;
import org.slf4j.Logger;

public class ThreadedWriter extends BaseWriter implements Runnable 
{
    private static final Logger LOG = Loggers.msgsLogger;
    /**
     * Created in the constructor but not started; startThread or start runs run() on it, and
     * starting it a second time throws IllegalThreadStateException.
     */
    protected Thread thread;
    /**
     * Set by setHeartbeatPeriod; run checks it both before waiting and after taking a batch, so a
     * batch taken after a stop request is dropped unsent.
     */
    protected boolean stopRequested = false;

    public ThreadedWriter(EntityKey entityKey, Locator[] unicastLocatorList, TLongObjectMap<Parameter<?>> parameters, ManagedParticipant<?, ?, ?> participant, DDSIWriterHistoryCache historyCache, DDSIWriterEventsManager eventsManager) 
    {
    	super(entityKey, unicastLocatorList, parameters, participant, historyCache, eventsManager);
        // The thread name combines the participant's string form with the entity kind name, which
        // makes it identifiable in logs and thread dumps.
        thread = new Thread(this, participant + " WR " + EntityKind.nameOf(this.entityKey.getEntityId())  );
    }
    
    public final ThreadedWriter startThread()
    {
        thread.start();
        return this;
    }
        
    @Override
    public void setHeartbeatPeriod(Duration _heartbeatPeriod) {
        // The flag is set before the cache is terminated, so the run loop, woken from its wait by
        // terminate, sees the request and exits.
        stopRequested = true;
        synchronized (historyCache) {
            historyCache.terminate();
        }
    }
        
    @Override
    public void run()
    {
        List streamMsgs;
        Collection<com.quavivex.cafe.ddsi.CacheChange> newCacheChanges;
        while (!stopRequested) {
            // Returns once changes are queued or the cache is terminated; the result is ignored
            // because a terminated cache yields an empty or dropped batch anyway.
            historyCache.wait_for_new_changes();
            // Takes ownership of the queued list; changes added afterwards go to a fresh list for
            // the next pass.
            newCacheChanges = historyCache.take_new_changes();
            if (!stopRequested) {
                streamMsgs = new ArrayList<>();
                Locator[] aLocators = participant.getConfiguration().WRITERS_CONNECT_TO_READERS.value ? null : super.unicastLocatorList;
                Collection<ReaderProxy> readers = readerProxies.values();
            
                for (com.quavivex.cafe.ddsi.CacheChange change: newCacheChanges) {
                    CacheChange thisChange = (CacheChange) change;
                    // Locking per change lets onReaderMatched run between changes of a batch; a
                    // disabled writer skips the change without marking it sent.
                    synchronized (this) {
                        if (!enabled) {
                            // writer was asynchronously disabled, so don't do anything
                            continue;
                        }
                        // With no matched reader nothing is built, yet the change is still marked
                        // sent below.
                        if (readers.size() > 0) {
                            LOG.trace("Writer {} : Sending cache change #{} to ENTITYID_UNKNOWN", entityKey, thisChange.sequenceNumber);
                            if (thisChange.getData_value() != null && thisChange.getData_value().getSerializedPayload() != null) {
                                // Rewinds the payload buffer so a payload already read by an
                                // earlier send is serialized and measured from its start.
                                thisChange.getData_value().getSerializedPayload().resetReaderIndex();
                            }
                            // The limit is the configured message size minus 256; e.g. a size of
                            // 1500 gives 1244, and the same figure is passed below as the fragment
                            // size.
                            if (!thisChange.isFragmentationNeeded(participant.getConfiguration().SENDER_MAXMESSAGESIZE.value - 256)) {
                                // Reader id 0 and a zero destination prefix address the data to no
                                // particular reader; the timestamp is the change's writer time,
                                // not the send time.
                                RtpsHeader header = new RtpsHeader(participant.vendorId, entityKey.getGuidPrefix(), EntityKey.ZERO_PREFIX, thisChange.getWriterTimestamp());
                                streamMsgs.add(
                                    new DataSubmessage(
                                        header,
                                        0,
                                        entityKey.getEntityId(),
                                            thisChange.getSerializedInlineQoS(),
                                            (short)0,
                                            thisChange.sequenceNumber,
                                            thisChange.getData_value() != null? thisChange.getData_value().getSerializedPayload() : null
                                            )
                                );
                            } else {
                                TLongObjectMap<FragmentData> fragments = thisChange.fragmentData(participant.getConfiguration().SENDER_MAXMESSAGESIZE.value - 256);
                                if (fragments != null) {
                                    // Fragments are looked up by number from 1 up to the map size,
                                    // so keys 1..n are expected; a missing number is logged and
                                    // skipped, leaving a gap in the sequence.
                                    for (int i = 1; i <= fragments.size(); i++) {
                                        FragmentData fragment = fragments.get((long)i);
                                        if (fragment == null) {
                                            LOG.error("INTERNAL ERROR: Writer {} : Fragment {} is missing", entityKey, i);
                                            continue;
                                        }
                                        ChannelBuffer fragmentPayload = fragment.getSerializedPayload();
        
                                        if (LOG.isDebugEnabled()) {
                                            LOG.trace("Writer {} : sending fragment #{}:{} to ENTITYID_UNKNOWN", entityKey, thisChange.sequenceNumber, fragment.getFragmentNumber());
                                        }
                                        RtpsHeader header = new RtpsHeader(participant.vendorId, entityKey.getGuidPrefix(), EntityKey.ZERO_PREFIX, thisChange.getWriterTimestamp());
                                        // Each fragment carries the full payload length from
                                        // readableBytes, which spans the whole payload because the
                                        // reader index was reset above.
                                        streamMsgs.add(
                                                new DataFragSubmessage(
                                                		header,
                                                        entityKey.getEntityId(),
                                                        thisChange.getSerializedInlineQoS(),
                                                        thisChange.sequenceNumber,
                                                        fragment.getFragmentNumber(),
                                                        participant.getConfiguration().SENDER_MAXMESSAGESIZE.value - 256,
                                                        thisChange.getData_value().getSerializedPayload().readableBytes(),
                                                        fragmentPayload,
                                                        (LocalParticipant) participant
                                                        ));
                                    }
                                } else {
                                    LOG.error("INTERNAL ERROR: Writer {} : failed to fragment change #{}", entityKey, thisChange.sequenceNumber);
                                }
                            }
                        }
                        // Also set when no readers are matched or fragmentation failed; only a
                        // disabled writer skips it.
                        thisChange.sent = true;
                    }
                }
                // Sends the whole batch in one call after the loop, outside the writer lock; the
                // list may be empty.
                participant.channels.sendMessagesToReaders(streamMsgs, readers);
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public synchronized void onReaderMatched(ReaderProxy proxy)
    {
        LOG.trace("Writer {} : New reader proxy {}", entityKey, proxy.remoteGuid);
        // Registered before the history is sent, so batches built after this call include the new
        // reader.
        readerProxies.put(proxy.remoteGuid, proxy);
        
        // if the reader is durable, the Writer sends it the historical data
        ChangeCollections.ChangeMap historicalChanges = new ChangeCollections.ChangeMap();
        Parameter<?> oParameterDurability = null;
        Durability QoSDurability = null;
        // 29 is the durability parameter id
        if((proxy.QoS != null) && ((oParameterDurability = proxy.QoS.get(29L))) != null)
        {
            QoSDurability = (Durability) oParameterDurability.getValue();
        }
        // A missing durability parameter is treated like volatile, so no history is sent.
        if((QoSDurability != null) && (QoSDurability.getKind() != Durability.Kind.VOLATILE))
        {
        	historyCache.get_historical_changes(historicalChanges);
            if (enabled) {
                Collection changes = historicalChanges.valueCollection();
                // TreeSet orders the changes by CacheChange's natural ordering, which it requires,
                // and keeps only one of any changes that compare equal.
                SortedSet<CacheChange> sortedChanges = new TreeSet<CacheChange>(changes);
                LOG.debug("Writer {} send historical data ({} samples) to Reader {}", entityKey, sortedChanges.size(), proxy.remoteGuid);
                List streamMsgs = new ArrayList<>();
                Locator[] aLocators = participant.getConfiguration().WRITERS_CONNECT_TO_READERS.value ? null : super.unicastLocatorList;
                
                for (CacheChange thisChange: sortedChanges) {
                    if (thisChange.getData_value() != null && thisChange.getData_value().getSerializedPayload() != null) {
                        thisChange.getData_value().getSerializedPayload().resetReaderIndex();
                    }
                    if (LOG.isTraceEnabled()) {
                    	LOG.trace("Writer {} : Sending cache change [instHdl : {}][SeqNum : #{}] to {}", entityKey, thisChange.instanceHandle, thisChange.sequenceNumber, proxy.remoteGuid.toString());
                    }
                    ChannelBuffer payload = thisChange.getData_value()!=null?thisChange.getData_value().getSerializedPayload():null;
                    // Unlike the live path, history is always sent unfragmented and addressed to
                    // this reader's entity id, while the header's destination prefix stays zero.
                    RtpsHeader header = new RtpsHeader(participant.vendorId, entityKey.getGuidPrefix(), EntityKey.ZERO_PREFIX, thisChange.getWriterTimestamp());
                    streamMsgs.add(
                        new DataSubmessage(
                            header,
                            proxy.remoteGuid.getEntityId(),
                                entityKey.getEntityId(),
                                thisChange.getSerializedInlineQoS(),
                                (short)0,
                                thisChange.sequenceNumber,
                                payload)
                            );
                    // Marked sent here as well, even though only this one reader received it.
                    thisChange.sent = true;
                }
                // Sent only to the new proxy, and before the match event is raised.
                participant.channels.sendMessagesToReader(streamMsgs, proxy);
                LOG.trace("Writer {} sent historical data to Reader {}", entityKey, proxy.remoteGuid);
            }
        }
        // The events manager is optional; the match is reported whether or not history was sent.
        if (eventsManager != null) eventsManager.publicationMatch(proxy.remoteGuid);
        sendToReaderAsync(proxy);
    }
    
    @Override
    public synchronized void onReaderUnmatched(ReaderProxy proxy)
    {
        LOG.trace("Writer {} : reader proxy {} removed", entityKey, proxy.remoteGuid);
        // The unmatch event fires only when the proxy was actually registered, so a repeated
        // unmatch reports nothing.
        ReaderProxy removed = readerProxies.remove(proxy.remoteGuid);
        if (eventsManager != null && removed != null) eventsManager.publicationUnMatch(proxy.remoteGuid);
    }

    @Override
    public final void handleAckNack(AckNack message) {};

    @Override
    public final void handleHeartbeat(InfoTimestamp message) {};

    @Override
    public DDSIWriter start()
    {
        // Returns this writer once its thread has been started on the send loop.
        return startThread();
    }


}
