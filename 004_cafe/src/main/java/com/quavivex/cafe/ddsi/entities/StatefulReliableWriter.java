/*
 * Implements a reliable stateful writer: a dedicated thread drains new changes from the writer
 * cache and, in push mode, sends each one to all matched readers, whole or split into fragments.
 * It starts a fixed-rate heartbeat while any change is unacknowledged. AckNack and NackFrag
 * messages record requested changes and fragments on the reader proxies and schedule a delayed
 * repair task that resends them, or sends a Gap for changes the proxy no longer holds. push_change
 * applies flow control by blocking while any proxy reports a full reliability queue. The writer's
 * own monitor guards the reader map and that flag; heartbeatSender and repairSender serve as
 * monitors for their timer tasks. start() must be called to launch the sending thread, and
 * terminate() stops it.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.entities.data.FragmentData;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberSet;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.mem.MemManager;
import com.quavivex.cafe.ddsi.messages.AckNackSubMessage;
import com.quavivex.cafe.ddsi.messages.NackFragSubMessage;
import com.quavivex.cafe.ddsi.messages.impl.DataFragSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.DataSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.GapSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.HeartbeatSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Durability;
import org.slf4j.Logger;

/**
 * Runs as its own thread through run(), while the timer tasks and incoming acknowledgement
 * messages act on the same proxies under the locks described below.
 */
public class StatefulReliableWriter extends StatefulWriter implements Runnable {

    private static final Logger LOG = Loggers.LOGGER_MESSAGES;

	/**
	 * Created in the constructor but launched only by start().
	 */
	private Thread t;

    /**
     * Placed into each heartbeat and incremented after it is built, so the first heartbeat carries
     * count 0.
     */
    public long heartbeatCount = 0;

    /**
     * Also serves as the lock around scheduling and cancelling the heartbeat task, and as the
     * object terminate() waits on until stopHeartbeat() calls notifyAll.
     */
    protected final HeartbeatSender heartbeatSender = new HeartbeatSender();
    
    protected final RepairSender repairSender = new RepairSender();
	
    /**
     * True while at least one matched proxy reports a full reliability queue; set in push_change
     * and recomputed in checkFullReliabilityQueues, always under this writer's monitor, which
     * push_change also waits on.
     */
    protected boolean fullReliabilityQueue = false;

    /**
     * Delay between receiving a nack and running the repair task, so that several nacks arriving
     * close together are served by one repair pass.
     */
    protected Duration nackResponseDelay;

    protected Duration nackSuppressionDuration;

    /**
     * Period of the fixed-rate heartbeat task scheduled in startHeartbeat.
     */
    protected Duration heartbeatPeriod;
    

    public StatefulReliableWriter(
            GUID_t guid_t,
            Locator[] unicastLocatorList,
            Locator[] multicastLocatorList,
            int topicKind,
            boolean pushMode,
            Duration nackResponseDelay,
            Duration nackSuppressionDuration,
            Duration heartbeatPeriod,
            TLongObjectMap<Parameter<?>> QoS,
            AbstractDiscoveryParticipant<?,?,?> parentParticipant,
            DDSIWriterHistoryCache historyCache,
    		DDSIWriterEventsManager eventsManager) {
        // The reliability level is fixed at 3, the value marked reliable here, rather than taken
        // from a parameter.
        super(
        		guid_t,
        		unicastLocatorList,
        		multicastLocatorList,
                3, // reliable
        		topicKind,
        		pushMode,
        		QoS,
        		parentParticipant,
        		historyCache,
        		eventsManager);
        this.nackResponseDelay = nackResponseDelay;
        this.nackSuppressionDuration = nackSuppressionDuration;
        this.heartbeatPeriod = heartbeatPeriod;
        // The thread name is built from the participant's string form and the entity id, which
        // helps when reading thread dumps.
        this.t = new Thread(this, parentParticipant + " WR " + EntityId_t.entityIdToString(this.guid_t.getEntityId()));
    }
    

    @Override
    public StatefulReliableWriter start(){
    	// Thread.start throws IllegalThreadStateException if called a second time, so this writer
    	// can only be started once.
    	this.t.start();
    	return this;
    }

    /**
     * Idempotent: it schedules only when no heartbeat task exists and the timer is still running.
     * The initial delay of 0 sends the first heartbeat at once; a one-second heartbeatPeriod
     * becomes a period of 1,000,000,000 ns.
     */
    protected void startHeartbeat(){
    	synchronized(heartbeatSender){
	    	if (heartbeatSender.task == null && !this.participant.timer.isShutdown()){
	        	heartbeatSender.task = participant.timer.scheduleAtFixedRate(
	        			heartbeatSender,
	        			0,
	        			heartbeatPeriod.getDuration(TimeUnit.NANOSECONDS),
	        			TimeUnit.NANOSECONDS);
	    	}
    	}
    }

    /**
     * cancel(false) lets a heartbeat already in progress finish, and purge drops the cancelled
     * task from the timer queue. notifyAll runs even when no task was scheduled, so a terminate()
     * waiting on this object is always woken.
     */
    private void stopHeartbeat(){
    	synchronized(heartbeatSender){
    		if (heartbeatSender.task != null){
    			heartbeatSender.task.cancel(false);
    			heartbeatSender.task = null;
    			participant.timer.purge();
    		}
    		heartbeatSender.notifyAll();
    	}
    }

    /** Task used to periodically send Heartbeat messages to Readers
     */
    protected class HeartbeatSender implements Runnable{
        /**
         * Non-null while a periodic heartbeat is scheduled; only read or written under the
         * heartbeatSender monitor, except in the direct run() calls.
         */
        protected ScheduledFuture<?> task = null;

        @Override
        public void run() {
        	try {
        		// Nothing is sent while either sequence number bound is 0.
        		if (get_seq_num_min() != 0 && get_seq_num_max() != 0){
        			HeartbeatSubMessageImpl message = new HeartbeatSubMessageImpl(
        					new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), GUID_t.GUIDPREFIX_UNKNOWN, true),
        					0,
        					guid_t.getEntityId(),
        					get_seq_num_min(),
        					get_seq_num_max(),
        					heartbeatCount
        					);
        			// The final flag is set once every matched reader has acknowledged every
        			// change; matched_reader_remove and treatAckNackSubMessage depend on this to
        			// send one last final heartbeat.
        			message.setFinalFlag(all_changes_acked());

        			heartbeatCount++;

        			if (LOG.isDebugEnabled())
        				LOG.trace("Writer {} send Heartbeat #{}:#{}", guid_t, message.getFirstSN(), message.getLastSN());

        			Collection<ReaderProxy> proxies = null;
        			// The reader map is read under the writer's monitor, the same lock its add and
        			// remove methods hold.
        			synchronized (StatefulReliableWriter.this) {
        				proxies = matched_readers.values();
        			}
        			// Sending connects to the readers when configuration asks for it, or when this
        			// writer has no unicast locator to be reached on.
        			boolean connect = participant.getConfig().WRITERS_CONNECT_TO_READERS.value ||
        					unicastLocatorList == null || unicastLocatorList.length == 0;
        			// One heartbeat addressed with reader entity id 0 (unknown) is sent to all
        			// proxies at once, instead of one message per reader.
        			participant.channelsManager.sendToEntities(message, proxies, connect);
        		}
        	} catch (Throwable t) {
    			LOG.error("Local Writer {} failed to send a HeartBeat message: {}", guid_t ,t);
    		}
        }
    }

    /**
     * Schedule the repair depending on current nackResponseDelay.
     */
    private void scheduleRepair(){
    	synchronized(repairSender){
    		if (!terminated){
    			if (repairSender.task == null && !this.participant.timer.isShutdown()){
    				repairSender.task = participant.timer.schedule(
    						repairSender,
    						nackResponseDelay.getDuration(TimeUnit.NANOSECONDS),
    						TimeUnit.NANOSECONDS);
    			}
    		} else {
    			// Everything is interrupted, repair everything right now
    			repairSender.run();
    		}
    	}
    }

    /**
     * Task used to send requested datas to readers
     *
     */
    private class RepairSender implements Runnable {

    	/**
    	 * Set under the repairSender lock in scheduleRepair and cleared in run's finally block,
    	 * which lets the next nack schedule a new pass.
    	 */
    	ScheduledFuture<?> task = null;

		@Override
		public void run(){
			try {
			    Collection<ReaderProxy> proxies = null;
			    synchronized (StatefulReliableWriter.this) {
			        proxies = matched_readers.values();
			    }
	
			    for (ReaderProxy proxy : proxies){
			        boolean connect = participant.getConfig().WRITERS_CONNECT_TO_READERS.value ||
			                unicastLocatorList == null || unicastLocatorList.length == 0;
			        // Requested sequence numbers are sorted so that each reader receives repairs
			        // in ascending order.
			        long[] requestedNumbers = proxy.requested_changes().toArray();
			        Arrays.sort(requestedNumbers);
			        for (long seq_num : requestedNumbers){
			            // A null change means the proxy no longer holds that number, so a Gap is
			            // sent instead of data.
			            CacheChange change = proxy.getChange(seq_num);
			            if (change != null){
			            	if (change.getData_value() != null && change.getData_value().getSerializedPayload() != null){
			            		// Rewinds the shared payload buffer to its marked reader index (0
			            		// unless marked), since an earlier send advanced it and the same
			            		// buffer is written again here.
			            		change.getData_value().getSerializedPayload().resetReaderIndex();
			                }
			            	// A change that fits in WRITERS_MAXDATASIZE is resent as one Data
			            	// message addressed to this reader's entity id; larger ones resend
			            	// only fragment 1, and further fragments go out only when a NackFrag
			            	// puts them into requested_fragments.
			            	if (!change.isFragmentationNeeded(participant.getConfig().WRITERS_MAXDATASIZE.value)){
				            	if (LOG.isDebugEnabled()) {
				            		LOG.trace("Writer {} : Resending DataMessage #{} to {}", guid_t, change.sequenceNumber, proxy.remoteGuid);
				            	}            	
				                participant.channelsManager.sendToEntity(
				                        new DataSubMessageImpl(
				                                new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), proxy.remoteGuid.getGuidPrefix(), true),
				                                proxy.remoteGuid.getEntityId(),
				                                guid_t.getEntityId(),
				                                change.getSerializedInlineQoS(),
				                                (short)0,
				                                change.sequenceNumber,
				                                change.getData_value() != null ? change.getData_value().getSerializedPayload() : null
				                                ),
				                                proxy, 
				                                connect
				                        );
			            	} else {
			            		LOG.trace("Writer {} : Resending first fragment of DataMessage #{}", guid_t, change.sequenceNumber);
			            		// we can assume safely that there is at least one fragment as isFragmentationNeeded
			            		FragmentData fragment = change.getFragmentData(1);
			            		fragment.getSerializedPayload().resetReaderIndex();
				                participant.channelsManager.sendToEntity(
				                		new DataFragSubMessageImpl(
				                                new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), GUID_t.GUIDPREFIX_UNKNOWN, true),
				                                0,
				                                guid_t.getEntityId(),
				                                fragment.getReferenceCache().getSerializedInlineQoS(),
				                                (short)0,
				                                fragment.getReferenceCache().sequenceNumber,
				                                fragment.getFragmentNumber(),
				                                1,
				                                (int)fragment.getSerializedPayload().readableBytes(),
				                                fragment.getReferenceCache().getData_value().getSerializedPayload().readableBytes(),
				                                fragment.getSerializedPayload(),
				                                (Participant) participant
				                                ),
				                                proxy, 
				                                connect
				                        );
			            	}
			            } else {
			            	if (LOG.isDebugEnabled()) {
			            		LOG.trace("Writer {} : Sending GapMessage #{} to {}", guid_t, seq_num, proxy.remoteGuid);
			            	}
			                // The Gap starts at seq_num and its list base is seq_num+1 with zero
			                // bits; for seq_num 7, only number 7 is declared irrelevant and the
			                // list starts at 8.
			                participant.channelsManager.sendToEntity(
			                        new GapSubMessageImpl(
			                                new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), proxy.remoteGuid.getGuidPrefix(), true),
			                                proxy.remoteGuid.getEntityId(),
			                                guid_t.getEntityId(),
			                                seq_num,
			                                new SequenceNumberSet(seq_num+1, 0, new int[0])
			                                ),
			                                proxy, 
			                                connect
			                        );
			            }
			        }
			        // The requested fragments are copied into a TreeSet while holding the proxy
			        // lock, so they are sent in FragmentData's natural order.
			        // treatNackFragSubMessage adds to the same set under the same lock and cannot
			        // change it during iteration.
			        SortedSet<FragmentData> fragments;
			        synchronized (proxy){
			            // requested fragments are resent in sorted order
			            fragments = new TreeSet<FragmentData>(proxy.requested_fragments());
			            for (FragmentData fragment : fragments){
			            	if (LOG.isTraceEnabled()) {
			            		LOG.trace("Writer {} : Resending DataFragMessage #{}[{}] to {}",
			            				guid_t, fragment.getReferenceCache().sequenceNumber, fragment.getFragmentNumber(), proxy.remoteGuid);
			            	}
			            	fragment.getSerializedPayload().resetReaderIndex();
			                participant.channelsManager.sendToEntity(
			                		new DataFragSubMessageImpl(
			                                new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), GUID_t.GUIDPREFIX_UNKNOWN, true),
			                                0,
			                                guid_t.getEntityId(),
			                                fragment.getReferenceCache().getSerializedInlineQoS(),
			                                (short)0,
			                                fragment.getReferenceCache().sequenceNumber,
			                                fragment.getFragmentNumber(),
			                                1,
			                                participant.getConfig().WRITERS_MAXDATASIZE.value,
			                                fragment.getReferenceCache().getData_value().getSerializedPayload().readableBytes(),
			                                fragment.getSerializedPayload(),
			                                (Participant) participant
			                                ),
			                                proxy, 
			                                connect
			                        );
			            }
			            // Called once per proxy, only after both the requested changes and the
			            // requested fragments have been resent.
			            proxy.clean_requested_changes();
			        }
			    }
			} catch (Throwable t) {
			    LOG.error("Local Writer {} failed to send repair messages : {} {}", guid_t, t.getClass().getName(), t.getMessage() != null ? t.getMessage() : "");
			} finally {
				task = null;
			}
		}
	}

    /**
     * Set by terminate() while holding the writer_cache lock; run() and scheduleRepair() check it.
     */
    private boolean terminated = false;
	@Override
	public void terminate(Duration timeout) {
		synchronized(writer_cache){
			terminated = true;
			writer_cache.terminate();
		}
		synchronized(heartbeatSender){
			if (heartbeatSender.task != null){
				long millisecondsTimeout = timeout.getDuration(TimeUnit.MILLISECONDS);
				try {
					if (millisecondsTimeout != 0)
						heartbeatSender.wait(millisecondsTimeout);
				} catch (InterruptedException e) {}
			}
			// The task field stays non-null after this cancel, so a later startHeartbeat() call
			// finds a task and schedules nothing.
			if (heartbeatSender.task != null){
				heartbeatSender.task.cancel(false);
				participant.timer.purge();
			}
		}
		// Locks are taken in the order writer, then repairSender. A pending repair is cancelled
		// and run at once in this thread, so requested data is still delivered during shutdown.
		synchronized(this){
		synchronized(repairSender){
			if (repairSender.task != null){
				repairSender.task.cancel(false);
				participant.timer.purge();
				// send pending repair data right now
				repairSender.run();
			}
		}
		}
	}

	@Override
	public void run() {
		// Each pass blocks until the cache reports new changes, then takes all of them as one
		// batch.
		while(!terminated){
           writer_cache.wait_for_new_changes();
            Collection<? extends com.quavivex.cafe.ddsi.CacheChange> changes = writer_cache.take_new_changes();
            // Rechecked because terminate() may have set the flag while this thread was blocked,
            // in which case the batch is dropped.
            if (!terminated){
	            for (com.quavivex.cafe.ddsi.CacheChange public_change : changes){
	                CacheChange change = (CacheChange)public_change;
	                synchronized (this) {
	                    Collection<ReaderProxy> proxies = matched_readers.values();
	                    // seqNumMax only grows, so a batch that arrives out of order cannot lower
	                    // the advertised highest sequence number.
	                    if (change.sequenceNumber > seqNumMax)
	                        seqNumMax = change.sequenceNumber;
	                    // Without push mode nothing is sent here; readers learn about the change
	                    // from heartbeats and request it by AckNack, and the repair task sends it.
	                    if (pushMode) {
	                        if (proxies.size() > 0){
	                    		LOG.trace("Writer {} : Sending cache change #{} to ENTITYID_UNKNOWN", guid_t, change.sequenceNumber);	                        	
	                            // sending data to every proxies
	                        	if (change.getData_value() != null && change.getData_value().getSerializedPayload() != null){
	                        		change.getData_value().getSerializedPayload().resetReaderIndex();
	                            }
	                        	if (!change.isFragmentationNeeded(participant.getConfig().WRITERS_MAXDATASIZE.value)){
		                            boolean connect = participant.getConfig().WRITERS_CONNECT_TO_READERS.value ||
		                                    unicastLocatorList == null || unicastLocatorList.length == 0;
		                            ReceiverContextImpl ctx = new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), GUID_t.GUIDPREFIX_UNKNOWN, true);
		                            if (change.getWriterTimestamp() != null)
		                            	ctx.timestamp = change.getWriterTimestamp();
		                            participant.channelsManager.sendToEntities(
		                                    new DataSubMessageImpl(
		                                            ctx,
		                                            0, // entityId Unknown
		                                            guid_t.getEntityId(),
		                                            change.getSerializedInlineQoS(),
		                                            (short)0,
		                                            change.sequenceNumber,
		                                            change.getData_value() != null ? change.getData_value().getSerializedPayload() : null
		                                            ),
	                                        proxies, 
	                                        connect
	                                        );
	                        	} else {
	                        		// The fragment map is keyed from 1 to size; with 3 fragments
	                        		// the loop fetches keys 1, 2 and 3, and a missing key is
	                        		// logged and skipped, not resent.
	                        		TLongObjectMap<FragmentData> fragments = change.fragmentData(participant.getConfig().WRITERS_MAXDATASIZE.value);
	                        		if (fragments != null){
		                        		for (int i = 1; i <= fragments.size() ; i++){
		                        			FragmentData fragment = fragments.get(i);
	                        				if (fragment == null){
	                        					LOG.error("INTERNAL ERROR: Writer {} : Fragment {} is missing", guid_t, i);
	                        				} else {
	                            				ChannelBuffer payload = fragment.getSerializedPayload();
	                            				if (LOG.isDebugEnabled()) {
	                            					LOG.trace("Writer {} : sending fragment #{}:{} to ENTITYID_UNKNOWN", guid_t, change.sequenceNumber, fragment.getFragmentNumber());
	                            				}              
	                                            boolean connect = participant.getConfig().WRITERS_CONNECT_TO_READERS.value ||
	                                                    unicastLocatorList == null || unicastLocatorList.length == 0;
	                    	                    ReceiverContextImpl ctx = new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), GUID_t.GUIDPREFIX_UNKNOWN, true);
	                    	                    if (change.getWriterTimestamp() != null)
	                    	                    	ctx.timestamp = change.getWriterTimestamp();
	                            				// Each fragment message carries one fragment of size
	                            				// WRITERS_MAXDATASIZE, plus the total sample size
	                            				// from the full payload.
	                            				participant.channelsManager.sendToEntities(
	                            						new DataFragSubMessageImpl(
	                            								ctx,
	                            								0, // entityId Unknown
	                            								guid_t.getEntityId(),
	                            								change.getSerializedInlineQoS(),
	                            								(short)0,
	                            								change.sequenceNumber,
	                            								fragment.getFragmentNumber(),
	                            								1,
	                            								participant.getConfig().WRITERS_MAXDATASIZE.value,
	                            								change.getData_value().getSerializedPayload().readableBytes(),
	                            								payload,
	                            								(Participant) participant
	                            								),
	                                                        proxies, 
	                                                        connect
	                                                        );
	                        				}
		                        		}
	                        		} else {
	                        			LOG.error("INTERNAL ERROR: Writer {} : failed to fragment change #{}", guid_t, change.sequenceNumber);
	                        		}
	                        	}
	                        }
	                        // Marked as sent in push mode even when no proxy was matched and
	                        // nothing went out.
	                        change.sent = true;
	                    }
	                }
	            }
	            // Heartbeats are started only after the whole batch is sent, and only if some
	            // change is still unacknowledged.
	            if (!all_changes_acked())
	                startHeartbeat();
            }
        }
	}

	@Override
	public synchronized void matched_reader_add(ReaderProxy a_reader_proxy) {
		LOG.trace("Writer {} : New reader proxy {}", guid_t, a_reader_proxy.remoteGuid);

	    matched_readers.put(a_reader_proxy.remoteGuid, a_reader_proxy);

        // A non-reliable proxy gets a fresh queue, used only to collect the historical changes
        // sent below.
        ReliableReaderProxy.ReliabilityQueue queue = null;
	    if (a_reader_proxy instanceof ReliableReaderProxy ){
	        queue = ((ReliableReaderProxy)a_reader_proxy).unacked_changesMap();
	    } else {
            queue = new ReliableReaderProxy.ReliabilityQueue();
	    }

        Durability readerDurability = null;
        if (a_reader_proxy.QoS != null) {
            // 29: durability parameter id
            Parameter<Durability> durabilityParam = (Parameter<Durability>)a_reader_proxy.QoS.get(29L);
            if (durabilityParam != null) {
                readerDurability = durabilityParam.getValue();
            }
        }
        
	    if (readerDurability != null && readerDurability.getKind() != Durability.Kind.VOLATILE){
            // The queue is filled with the cache's historical changes.
            writer_cache.get_historical_changes(queue);
            if (pushMode){
                // The changes are sorted by CacheChange's natural order before sending, and each
                // goes out as one Data message addressed to this reader, without the fragmentation
                // path used in run().
                SortedSet<CacheChange> changes = new TreeSet<CacheChange>(queue.valueCollection());
	    		LOG.debug("Writer {} send historical data ({} samples) to Reader {}", guid_t, changes.size(), a_reader_proxy.remoteGuid);
	    		for (CacheChange change : changes){
	                if (LOG.isTraceEnabled()) {
	    			    LOG.trace("Writer {} : Sending cache change [instHdl : {}][SeqNum : #{}] to {}", guid_t, change.instanceHandle, change.sequenceNumber, a_reader_proxy.remoteGuid);
	                }
                	if (change.getData_value() != null && change.getData_value().getSerializedPayload() != null){
                		change.getData_value().getSerializedPayload().resetReaderIndex();
                    }	    			
                    boolean connect = participant.getConfig().WRITERS_CONNECT_TO_READERS.value ||
                            unicastLocatorList == null || unicastLocatorList.length == 0;
                    ReceiverContextImpl ctx = new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), GUID_t.GUIDPREFIX_UNKNOWN, true);
                    if (change.getWriterTimestamp() != null)
                    	ctx.timestamp = change.getWriterTimestamp();
                    participant.channelsManager.sendToEntity(
                            new DataSubMessageImpl(
                                    ctx,
                                    a_reader_proxy.remoteGuid.getEntityId(), 
                                    guid_t.getEntityId(),
                                    change.getSerializedInlineQoS(),
                                    (short)0,
                                    change.sequenceNumber,
                                    change.getData_value() != null ? change.getData_value().getSerializedPayload() : null
                                    ),
                            a_reader_proxy, 
                            connect
                            );
                    change.sent = true;
	    		}
				LOG.debug("Writer {} finished to send historical data to Reader {}", guid_t, a_reader_proxy.remoteGuid);
            }
			// Heartbeats start for any durable reader, push mode or not, so a pull-mode reader can
			// learn which historical changes it should request.
			startHeartbeat();
	    }

		if (eventsManager != null)
			eventsManager.publicationMatch(a_reader_proxy.remoteGuid);

	    // Called last, after history was sent and the events manager was told of the match.
	    matched_reader_update(a_reader_proxy);
	}

	@Override
	public synchronized void matched_reader_remove(ReaderProxy a_reader_proxy) {
	    LOG.trace("Writer {} : reader proxy {} removed", guid_t, a_reader_proxy.remoteGuid);
	    matched_readers.remove(a_reader_proxy.remoteGuid);
	    // A full queue on the removed reader no longer counts, which can release threads blocked
	    // in push_change.
	    checkFullReliabilityQueues();
	    if (all_changes_acked()){
	        stopHeartbeat();
	        // send last heartbeat with flags FinalFlag to true
	        heartbeatSender.run();
	        LOG.trace("Writer {} : All messages acked by all known readers : send a last heartbeat with finalFlag to true then stop sending heartbeats", guid_t);
	    }

	    if (eventsManager != null)
	    	eventsManager.publicationUnMatch(a_reader_proxy.remoteGuid);
	}

	@Override
	public synchronized void treatAckNackSubMessage(AckNackSubMessage message) {
	    // The temporary GUID is only a lookup key and is returned to MemManager at the end of both
	    // branches.
	    GUID_t remote_guid = MemManager.newGuid_t(message.getGuidPrefix(), message.getReaderId());
	    if (LOG.isTraceEnabled())
	    	LOG.trace("Writer {} : AckNack message received from {} : {}", guid_t, remote_guid, message.getReaderSNState());
	    ReaderProxy the_reader_proxy ;
	    the_reader_proxy = matched_readers.get(remote_guid);
	    if (the_reader_proxy != null){

	        the_reader_proxy.acked_changes_set(message.getReaderSNState().getBase()-1);

	        the_reader_proxy.requested_changes_set(message.getReaderSNState().getSet());

	        // New acknowledgements can empty a full queue, so the flag is recomputed, which may
	        // wake push_change.
	        checkFullReliabilityQueues();

	        // A repair pass is scheduled for every AckNack from a known reader, even one that
	        // requests nothing.
	        scheduleRepair();

	        // Heartbeats continue while any change is unacknowledged; otherwise they stop after
	        // one last heartbeat carrying the final flag.
	        if (!all_changes_acked())
	            startHeartbeat();
	        else {
	            stopHeartbeat();
	            // send last heartbeat with flags FinalFlag to true
	            heartbeatSender.run();
	            LOG.trace("Writer {} : All messages acked by all known readers : send a last heartbeat with finalFlag to true then stop sending heartbeats", guid_t);
	        }
	    } else {
	        LOG.warn("Local Writer {} received an AckNack message from an unknown Reader: {}", guid_t, remote_guid);
	    }
	    MemManager.deleteGuid_t(remote_guid);
	}
	
	@Override
	public synchronized void treatNackFragSubMessage(NackFragSubMessage message) {
        // Convert the Given ReaderId and the Container to a GUID
        GUID_t remote_guid = MemManager.newGuid_t(message.getGuidPrefix(), message.getReaderId());
        if (LOG.isTraceEnabled())
        	LOG.trace("Writer {} : NackFrag message received from {} : {}", guid_t, remote_guid, message.getReaderId());
        ReaderProxy the_reader_proxy ;
        the_reader_proxy = matched_readers.get(remote_guid);
        if (the_reader_proxy != null){
        	// The change is looked up through the proxy; null means the proxy no longer holds it,
        	// and the request is logged as already acknowledged.
        	CacheChange cacheChange = the_reader_proxy.getChange(message.getWriterSN());
        	if (cacheChange != null){
	        	// The proxy lock is taken because RepairSender reads requested_fragments under the
	        	// same lock.
	        	synchronized(the_reader_proxy){
	        		FragmentNumberSet sequence = message.getFragmentNumberState();
	        		long[] keys = sequence.getFragmentNumbers();
	        		for (long key : keys){
	        			// Each requested fragment number is looked up in the change's fragment
	        			// map; numbers that were never produced are logged and not added.
	        			FragmentData fragment = (FragmentData) cacheChange.getFragments().get(key);
	        			if (fragment != null){
	        				the_reader_proxy.requested_fragments().add(fragment);
	        			} else {
	    	        		LOG.warn("Local Writer {} received a NackFrag message from Reader {} for an inexisting fragment: #{}:{}",
	    	        				guid_t, the_reader_proxy.remoteGuid, message.getWriterSN(), key);	        				
	        			}
	        		}
	        	}
	        	scheduleRepair();
        	} else {
        		LOG.debug("Local Writer {} received a NackFrag message from Reader {} for an already Acked change: #{}",
        				guid_t, the_reader_proxy.remoteGuid, message.getWriterSN());
        	}
        }
        MemManager.deleteGuid_t(remote_guid);
    }

	/**
	 * Stops at the first proxy with a full queue, leaving the flag true without notifying anyone.
	 * Only when no proxy is full, including when none is matched, does it clear the flag and wake
	 * push_change waiters.
	 */
	private synchronized void checkFullReliabilityQueues(){
	    Collection<ReaderProxy> proxies = matched_readers.values();
		for (ReaderProxy proxy : proxies)
			if (proxy.isReliabilityQueueFull()){
				fullReliabilityQueue = true;
				return;
			}
		fullReliabilityQueue = false;
		notifyAll();
	}

	@Override
	public synchronized void push_change(com.quavivex.cafe.ddsi.CacheChange change, Duration timeout) throws TimeoutException {
	    // Only an infinite duration that is the same object as the factory's passes this == test;
	    // any other duration takes the deadline branch.
	    if (timeout == org.omg.dds.core.Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment())){
	        while (fullReliabilityQueue)
	            try {
	                wait();
	            } catch (InterruptedException e) {
	            // go on waiting
	        }
	    } else {
            long now = System.currentTimeMillis();
            // For a 500 ms timeout started at 1000 ms, the deadline is 1500 ms, and each wait
            // lasts only the time left.
            long deadline = now+timeout.getDuration(TimeUnit.MILLISECONDS);
            // The now < deadline condition keeps the wait argument positive, since wait(0) would
            // block with no limit.
            while (fullReliabilityQueue && now < deadline)
                try {
                    wait(deadline-now);
                    now = System.currentTimeMillis();
                } catch (InterruptedException e) {
                    // go on waiting
                    now = System.currentTimeMillis();
                }
            if (fullReliabilityQueue)
                throw new TimeoutException("The reliability queue is still full after "+timeout.getDuration(TimeUnit.MILLISECONDS)+"ms");
	    }
		// The change is first stored by the parent class, then recorded as unacknowledged on every
		// matched proxy.
		super.push_change(change, timeout);
	    Collection<ReaderProxy> proxies = matched_readers.values();
		for (ReaderProxy proxy : proxies){
			synchronized(proxy){
				proxy.unacked_change_set((CacheChange) change, timeout);
				// Any proxy whose queue fills here sets the flag, so the next push_change call
				// blocks until an acknowledgement or a reader removal clears it.
				if (proxy.isReliabilityQueueFull())
					fullReliabilityQueue = true;
			}
		}
	}
}
