/*
 * Implements a best-effort stateful writer that runs its own thread. The thread takes each batch
 * of new changes from the writer history cache and, in push mode, sends every change to all
 * matched reader proxies at once. A change goes out as one Data submessage, or as a series of
 * DataFrag submessages when it exceeds WRITERS_MAXDATASIZE. When a reader is added and its
 * durability is not VOLATILE, the cached history is sent to that reader alone. The writer's own
 * monitor serializes the sending loop with matched_reader_add and matched_reader_remove, so they
 * share matched_readers and seqNumMax safely. The loop does nothing until start is called, and
 * terminate stops it.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.entities.data.FragmentData;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.AckNackSubMessage;
import com.quavivex.cafe.ddsi.messages.NackFragSubMessage;
import com.quavivex.cafe.ddsi.messages.impl.DataFragSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.DataSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Durability;
import org.slf4j.Logger;

/**
 * Reader acknowledgements are ignored, so nothing is ever resent; sending happens only in run and
 * in matched_reader_add.
 */
public class StatefulBesteffortWriter extends StatefulWriter implements Runnable {
    
    private final static Logger LOG = Loggers.LOGGER_MESSAGES;
    
    /** Reference to the Thread running the writer event loop. */
    protected Thread thread;

  
    /**
     * Fixes the reliability level at 1 and creates, but does not start, the thread that will
     * execute run; its name combines the participant and this writer's entity id.
     */
    public StatefulBesteffortWriter(
            GUID_t guid,
            Locator[] unicastLocatorList,
            Locator[] multicastLocatorList,
            int topicKind,
            boolean pushMode,
            TLongObjectMap<Parameter<?>> QoS,
            AbstractDiscoveryParticipant<?,?,?> parentParticipant,
            DDSIWriterHistoryCache historyCache, DDSIWriterEventsManager eventsManager) {
        
        // reliability level 1: best effort
        super(guid, unicastLocatorList, multicastLocatorList, 1,
                topicKind, pushMode, QoS, parentParticipant, historyCache, eventsManager);
        
        // Prepare writer thread
        this.thread = new Thread(this, parentParticipant + " WR " + EntityId_t.entityIdToString(guid_t.getEntityId()));
    }
    
    @Override
    public StatefulBesteffortWriter start() {
        // Returns this so construction and start can be chained.
        this.thread.start(); return this;
    }
    
    /**
     * Best effort: AckNack submessages are accepted and discarded.
     */
    @Override
    public void treatAckNackSubMessage(AckNackSubMessage message) {
        
    }
    
    /**
     * Fragment-level negative acknowledgements are discarded for the same reason.
     */
    @Override
    public void treatNackFragSubMessage(NackFragSubMessage message) {
        
    }

    /**
     * Set once by terminate; run checks it before each wait and again after taking a batch.
     */
    protected boolean terminated = false;
    
    
    @Override
    public void terminate(Duration timeout) {
        // The flag is set before the cache is terminated, so when the loop wakes it sees the flag
        // and drops the batch.
        this.terminated = true;
        synchronized(this.writer_cache) {
            // Terminating the cache while holding its monitor is the step meant to release the
            // thread blocked in wait_for_new_changes.
            this.writer_cache.terminate();
        }
    }
  
    @Override
    public void run() {
        
        // Each pass waits for the cache, takes every pending change, then sends them one by one.
        while (!this.terminated) {
            
            // wait for notification from the History Cache
            this.writer_cache.wait_for_new_changes();
            Collection<? extends com.quavivex.cafe.ddsi.CacheChange> changes = this.writer_cache.take_new_changes();
            
            // A batch taken after terminate is never sent; continue re-tests the loop condition,
            // which then exits.
            if (this.terminated) continue;
            
            // goes through each elements in the sequence
            for (com.quavivex.cafe.ddsi.CacheChange public_change : changes) {
            
                // The cast exposes this package's CacheChange, which carries the sequence number,
                // the sent flag and the fragmentation helpers.
                CacheChange change = (CacheChange) public_change;
                
                // Lock on the writer
                synchronized (this) {
                
                    // Retrieve reader list
                    Collection<ReaderProxy> proxies = this.matched_readers.values();
                
                    // Keeps the highest sequence number handled so far; if changes 5 and then 3
                    // arrive, seqNumMax stays 5.
                    if ( change.sequenceNumber > this.seqNumMax ) this.seqNumMax = change.sequenceNumber;
                
                    // send only data message in data-push mode
                    if (this.pushMode) {
                    
                        // Notify each matchedReader
                        if (proxies.size() > 0) {
                        
                            // The log says ENTITYID_UNKNOWN because the submessage below uses
                            // reader entity id 0, so each matched reader can accept it.
                            LOG.trace("Writer {} : Sending cache change #{} to ENTITYID_UNKNOWN", 
                                    this.guid_t, change.sequenceNumber);
                            
                            // reset ChannelBuffer reader index if any
                            if (change.getData_value() != null && change.getData_value().getSerializedPayload() != null) {
                                // Rewinds the payload buffer to its marked reader index, so a
                                // buffer read by an earlier send is read again from the start.
                                change.getData_value().getSerializedPayload().resetReaderIndex();
                            }

                            // No need to fragment message
                            if (!change.isFragmentationNeeded(this.participant.getConfig().WRITERS_MAXDATASIZE.value.intValue())) {
                           
                                // A connection is requested when the configuration asks writers to
                                // connect to readers, or when this writer has no unicast locator
                                // of its own.
                                boolean connect = this.participant.getConfig().WRITERS_CONNECT_TO_READERS.value.booleanValue() || 
                                		this.unicastLocatorList == null ||
                                		this.unicastLocatorList.length == 0;
                            
                                
                                // The context carries the participant's vendor id and this
                                // writer's GUID prefix as source, and an unknown destination
                                // prefix, so one message suits every reader.
                                ReceiverContextImpl ctx = new ReceiverContextImpl(
                    					this.participant.vendorId, 
                    					this.guid_t.getGuidPrefix(), 
                    					GUID_t.GUIDPREFIX_UNKNOWN, true);
                                
                                // Without a writer timestamp, the context keeps whatever default
                                // timestamp it was built with.
                                if(change.getWriterTimestamp() != null) {
                                    ctx.timestamp = change.getWriterTimestamp();
                                }
                                
                                // One submessage goes to the whole proxy collection: reader id 0,
                                // the change's inline QoS, flags 0, its sequence number, and a
                                // null payload when the change has no data value.
                                this.participant.channelsManager.sendToEntities(new DataSubMessageImpl(
                                		ctx,
                                		0,
                                		this.guid_t.getEntityId(),
                                		change.getSerializedInlineQoS(),
                                		(short) 0,
                                		change.sequenceNumber,
                                		(change.getData_value() != null) ? change.getData_value().getSerializedPayload() : null),
                                  		proxies,connect);
                            }
                            // Need to fragment message
                            else {
                            
                                // Get fragment map
                                TLongObjectMap<FragmentData> fragments = change.fragmentData(this.participant.getConfig().WRITERS_MAXDATASIZE.value.intValue());
                            
                                // A null fragment map is only logged; the change is still marked
                                // sent below.
                                if (fragments != null) {
                            
                                    // Fragments are looked up by number from 1 to the map size; a
                                    // map of 3 entries sends fragments 1, 2 and 3 in that order.
                                    for (int i = 1; i <= fragments.size(); i++) {
                                        
                                        // Only the keys 1 through the map size are read.
                                        FragmentData fragment = fragments.get(i);
                                        
                                        // A missing fragment is logged and skipped, so the
                                        // remaining fragments are still sent.
                                        if (fragment == null) {
                                        	LOG.error("INTERNAL ERROR: Writer {} : Fragment {} is missing", this.guid_t, i);
                                        	
                                        	continue;
                                        }
                                        
                                        ChannelBuffer payload = fragment.getSerializedPayload();
                                        
                                        
                                        // The check is on debug level, but the message is logged
                                        // at trace level.
                                        if (LOG.isDebugEnabled())
                                        	LOG.trace("Writer {} : sending fragment #{}:{} to ENTITYID_UNKNOWN", this.guid_t, change.sequenceNumber, fragment.getFragmentNumber());
                                        
                                        // The same connect rule as the unfragmented path,
                                        // evaluated again for each fragment.
                                        boolean connect = this.participant.getConfig().WRITERS_CONNECT_TO_READERS.value.booleanValue() || 
                                        		this.unicastLocatorList == null ||
                                        		this.unicastLocatorList.length == 0;
                                      
                                        // A new context is built for each fragment, with the same
                                        // fields as in the unfragmented case.
                                        ReceiverContextImpl ctx = new ReceiverContextImpl(
                                				this.participant.vendorId, 
                                				this.guid_t.getGuidPrefix(), 
                                				GUID_t.GUIDPREFIX_UNKNOWN, true);
                                		
                                		if(change.getWriterTimestamp() != null) {
                                			ctx.timestamp = change.getWriterTimestamp();
                                		}
                                        
                                        // Each DataFrag carries a single fragment, starting at its
                                        // own number, with WRITERS_MAXDATASIZE as the fragment
                                        // size and the full payload's readable bytes as the sample
                                        // size.
                                        this.participant.channelsManager.sendToEntities(
                                        		new DataFragSubMessageImpl(
                                        				ctx, 
                                        				0,
                                        				this.guid_t.getEntityId(), 
                                        				change.getSerializedInlineQoS(), 
                                        				(short) 0, 
                                        				change.sequenceNumber, 
                                        				fragment.getFragmentNumber(), 
                                        				1, 
                                        				this.participant.getConfig().WRITERS_MAXDATASIZE.value.intValue(), 
                                        				change.getData_value().getSerializedPayload().readableBytes(), 
                                        				payload,
                                        				(Participant) this.participant),
                                        		         proxies,connect);

                                    }
                                }
                                else {
                                	
                                	// The change is still marked sent and not retried, as best
                                	// effort allows.
                                	LOG.error("INTERNAL ERROR: Writer {} : failed to fragment change #{}", this.guid_t, change.sequenceNumber);
                                }
                            }
                        }
                    
                        // Set for every change handled in push mode, even when no reader was
                        // matched and nothing went out; outside push mode the flag is left as it
                        // was.
                        change.sent = true;
                    } // send only data message in data-push mode
                } // Lock on the writer
            }
        }
    }
    
    @Override
    public synchronized void matched_reader_add(ReaderProxy a_reader_proxy) {
        
        // The proxy is stored before history is sent, keyed by remote GUID; a second add with the
        // same GUID replaces the first proxy.
        LOG.trace("Writer {} : New reader proxy {}", this.guid_t, a_reader_proxy.remoteGuid);
        
        this.matched_readers.put(a_reader_proxy.remoteGuid, a_reader_proxy);
        
        // Empty container that get_historical_changes fills with the cached changes.
        ReliableReaderProxy.ReliabilityQueue queue = new ReliableReaderProxy.ReliabilityQueue();
        
		// Stays null when the reader sent no QoS or no durability parameter, and a null value is
		// treated like VOLATILE: no history is sent.
		Durability readerDurability = null;
		if (a_reader_proxy.QoS != null) {
			// 29: durability parameter id
			@SuppressWarnings("unchecked")
			Parameter<Durability> durabilityParam = (Parameter<Durability>) a_reader_proxy.QoS.get(29L);
			if (durabilityParam != null) {
				readerDurability = durabilityParam.getValue();
			}
		}
        
        // Any non-VOLATILE durability kind makes the writer replay history to this reader.
        if(readerDurability != null && readerDurability.getKind() != Durability.Kind.VOLATILE) {
            this.writer_cache.get_historical_changes(queue);
            
            // History is collected even outside push mode, but only sent in push mode.
            if (this.pushMode) {
                
                // The TreeSet orders the changes by CacheChange's compareTo; entries that compare
                // equal are kept once.
                SortedSet<CacheChange> changes = new TreeSet<CacheChange>(queue.valueCollection());
                
                LOG.debug("Writer {} send historical data ({} samples) to Reader {}", 
                        this.guid_t, changes.size(), a_reader_proxy.remoteGuid);

                for (CacheChange change : changes) {
                    
                    // reset ChannelBuffer reader index if any
                    if (change.getData_value() != null && change.getData_value().getSerializedPayload() != null) {
                        // Rewinds buffers the run loop may already have read, so each historical
                        // sample goes out in full.
                        change.getData_value().getSerializedPayload().resetReaderIndex();
                    }
                   
                    if (LOG.isTraceEnabled())
                        LOG.trace("Writer {} : Sending cache change [instHdl : {}][SeqNum : #{}] to {}", 
                                this.guid_t, change.instanceHandle, change.sequenceNumber, a_reader_proxy.remoteGuid.toString());
                    
                    // Null when the change has no data value; the Data submessage then carries no
                    // payload.
                    ChannelBuffer payload = null;
                    if (change.getData_value() != null)
                        payload = change.getData_value().getSerializedPayload();

					// The same connect rule as in run.
					boolean connect = this.participant.getConfig().WRITERS_CONNECT_TO_READERS.value.booleanValue() || 
							this.unicastLocatorList == null ||
							this.unicastLocatorList.length == 0;
				                
                    // One context per change, shared by every fragment of that change.
                    ReceiverContextImpl ctx = new ReceiverContextImpl(
                    		this.participant.vendorId, 
                    		this.guid_t.getGuidPrefix(), 
                    		GUID_t.GUIDPREFIX_UNKNOWN, true);
                    if(change.getWriterTimestamp() != null) {
                        ctx.timestamp = change.getWriterTimestamp();
                    }
                    
                    
                    // Addressed to this one reader's entity id. History goes out as a single Data
                    // submessage, or as DataFrag submessages when it exceeds WRITERS_MAXDATASIZE.
                    int maxDataSize = this.participant.getConfig().WRITERS_MAXDATASIZE.value.intValue();
                    // Unlike the run loop, these submessages carry the reader's own entity id and
                    // go through sendToEntity to this single proxy.
                    if (change.isFragmentationNeeded(maxDataSize)) {
                        TLongObjectMap<FragmentData> fragments = change.fragmentData(maxDataSize);
                        // A failed fragmentation is only logged; the change is still marked sent.
                        if (fragments == null) {
                            LOG.error("INTERNAL ERROR: Writer {} : failed to fragment change #{}", this.guid_t, change.sequenceNumber);
                        } else {
                            // Fragment numbering follows the same 1-to-size rule as in run.
                            for (int i = 1; i <= fragments.size(); i++) {
                                FragmentData fragment = fragments.get(i);
                                if (fragment == null) {
                                    LOG.error("INTERNAL ERROR: Writer {} : Fragment {} is missing", this.guid_t, i);
                                    continue;
                                }
                                // The sample size is read from payload, which was rewound above.
                                this.participant.channelsManager.sendToEntity(new DataFragSubMessageImpl(
                                        ctx,
                                        a_reader_proxy.remoteGuid.getEntityId(),
                                        this.guid_t.getEntityId(),
                                        change.getSerializedInlineQoS(),
                                        (short) 0,
                                        change.sequenceNumber,
                                        fragment.getFragmentNumber(),
                                        1,
                                        maxDataSize,
                                        payload.readableBytes(),
                                        fragment.getSerializedPayload(),
                                        (Participant) this.participant),
                                a_reader_proxy,connect);
                            }
                        }
                    } else
                    this.participant.channelsManager.sendToEntity(new DataSubMessageImpl(
                            ctx,                            
                            a_reader_proxy.remoteGuid.getEntityId(),
                            this.guid_t.getEntityId(),
                            change.getSerializedInlineQoS(),
                            (short) 0,
                            change.sequenceNumber,
                            payload),
                    a_reader_proxy,connect);
                    
                    // Marks each replayed change as sent, whichever path it took.
                    change.sent = true;
                }
                
                // Logged after the sends, even if some fragments were skipped.
                LOG.debug("Writer {} finished to send historical data to Reader {}", 
                        this.guid_t, a_reader_proxy.remoteGuid);
                
            }
        }
        
        // The events manager is optional; with none, matching is silent.
        if (this.eventsManager != null) {
            this.eventsManager.publicationMatch(a_reader_proxy.remoteGuid);
        }
        
        // Runs after the history replay and the match event, still inside the writer lock.
        matched_reader_update(a_reader_proxy);
        
    }

    @Override
    public synchronized void matched_reader_remove(ReaderProxy a_reader_proxy) {
        // Removal needs no flush: the proxy simply stops appearing in later pushes.
        LOG.trace("Writer {} : reader proxy {} removed", this.guid_t, a_reader_proxy.remoteGuid);
        // Removing a GUID that is not matched leaves the map unchanged, but the unmatch event
        // below still fires.
        this.matched_readers.remove(a_reader_proxy.remoteGuid);
        if (this.eventsManager != null) {
            this.eventsManager.publicationUnMatch(a_reader_proxy.remoteGuid);
        }
    }
    
    
}
