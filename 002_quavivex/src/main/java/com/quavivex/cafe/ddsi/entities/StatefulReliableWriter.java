package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.core.TimeImpl;
import com.quavivex.cafe.ddsi.entities.data.FragmentData;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberSet;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.mem.MemManager;
import com.quavivex.cafe.ddsi.messages.AckNackSubMessage;
import com.quavivex.cafe.ddsi.messages.NackFragSubMessage;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.impl.DataFragSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.DataSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.GapSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.HeartbeatSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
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

import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Durability;
import org.slf4j.Logger;

/**
 * Reliable writer that keeps one ReaderProxy per matched reader. Its own thread drains new changes
 * from the writer cache and pushes them. Heartbeats and repairs run as tasks on the participant
 * timer.
 */
public class StatefulReliableWriter extends Writer implements Runnable {
    private static final Logger LOG = Loggers.LOGGER_MESSAGES;
	private Thread thread;
	public long heartbeatCount = 0;
	protected final HeartbeatSender heartbeatSender;
	protected final RepairSender repairSender;
	/**
	 * True while at least one matched reader's reliability queue is full. push_change blocks while
	 * it is set, and checkFullReliabilityQueues clears it and wakes those waiters.
	 */
	protected boolean fullReliabilityQueue = false;		
	
	/**
	 * The delay to wait from the reception of an ACKNACK message
	 * that requests a set of changes before sending the set of Data/Gap messages.
	 */
	protected Duration nackResponseDelay;
	protected Duration nackSuppressionDuration;
	protected Duration heartbeatPeriod;

	/**
	 * Highest sequence number the send loop has taken from the cache. It only grows, so heartbeats
	 * can still announce a range after the cache has dropped its changes.
	 */
	protected long seqNumMax = 0;

	
	/**
	 * Creates a writer in reliable and stateful mode.
	 * 
	 * @param guid
	 *            This Writer's Global Identifier.
	 * @param unicast_locator_list 
	 *            List of unicast locators (transport, address, port) available for this Writer.
	 *            Can be an empty list.
	 * @param multicast_locator_list 
	 *            List of multicast locators (transport, address, port) available for this Writer.
	 *            Can be an empty list.
	 * @param topic_kind 
	 *            The kind of topic this Writer is used to communicate data for, as defined by the
	 *            RTPS Protocol. 
	 *            Values can be NO_KEY or WITH_KEY.
	 * @param push_mode
	 *            In push mode, the Writer sends the data changes to the Reader as part of the
	 *            protocol. In pull mode, the Writer does not send the changes. It waits for the Reader
	 *            to ask for them.
	 * @param nackResponseDelay
	 *            The delay to wait from the reception of an ACKNACK message that requests
	 *            a set of changes before sending the set of Data/Gap messages.
	 * @param nackSuppressionDuration
	 *            The duration, when the message is received, indicating that the same
	 *            requests for sequence numbers from an Reader are likely part of the same
	 *            uni-/multicast packet sent by that Reader and therefore do not need to be
	 *            responded to separately.
	 * @param heartbeatPeriod
	 *            The period to send Heartbeat Message(s).
	 */
	public StatefulReliableWriter(
			GUID_t guid,
			Locator[] unicast_locator_list,
			Locator[] multicast_locator_list,
			int topic_kind,
			boolean push_mode,
			
			Duration nackResponseDelay,
			Duration nackSuppressionDuration,
			Duration heartbeatPeriod,
			TLongObjectMap<Parameter<?>> QoS,
			
			AbstractDiscoveryParticipant<?,?,?> parentParticipant,
			DDSIWriterHistoryCache writerCache,
			DDSIWriterEventsManager eventsManager) {
		super(	guid,
				unicast_locator_list,
				multicast_locator_list,
				3,
				topic_kind,
				push_mode,
				QoS,
				parentParticipant,
				writerCache,
				eventsManager);
		this.nackResponseDelay = nackResponseDelay;
		this.nackSuppressionDuration = nackSuppressionDuration;
		this.heartbeatPeriod = heartbeatPeriod;
		this.heartbeatSender = new HeartbeatSender();
		this.repairSender = new RepairSender();
		// The thread is only created here; start() launches it.
		thread = new Thread (this, parentParticipant + " WR " + EntityId_t.entityIdToString(super.guid_t.getEntityId()));
	}

	@Override
	public StatefulReliableWriter start() {
		thread.start();
		return this;
	}
	
	/**
	 * Send the heartbeats (with frequency heartbeatPeriod) to readers matched
	 * in the Data Distribution Service.
	 */
	protected void startHeartbeat () {
		synchronized (heartbeatSender) {
			// A non-null task means heartbeats are already scheduled. The initial delay of 0 makes
			// the first heartbeat go out at once.
			if (heartbeatSender.task == null) { /* so not already started */
				try {
					heartbeatSender.task = participant.timer.scheduleAtFixedRate( 
							heartbeatSender, 0, heartbeatPeriod.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS
							);
				} catch (RejectedExecutionException ree) {
					/* a rejection is ignored only if the participant timer is shut down */
					if (participant.timer.isShutdown() == false) throw ree;
				}
			}
		}
	}
	
	private void stopHeartbeat () {
		synchronized (heartbeatSender) {
			if (heartbeatSender.task != null) {
				// cancel(false) lets a heartbeat that is already running finish. purge then drops
				// the cancelled task from the timer queue.
				heartbeatSender.task.cancel(false);
				heartbeatSender.task = null;
				participant.timer.purge();
			}
			// Wakes terminate(), which waits on this monitor for the last acknowledgement. It runs
			// even when no task was scheduled.
			heartbeatSender.notifyAll();
		}
	}
	
	protected class HeartbeatSender implements Runnable {
		protected ScheduledFuture<?> task = null;	
		
		public void run () {
			try {
				// A 0 bound means there is no range to announce, so no heartbeat is sent.
				if (get_seq_num_min() != 0 && get_seq_num_max() != 0) {

					HeartbeatSubMessageImpl message = new HeartbeatSubMessageImpl (
							new ReceiverContextImpl(participant.vendorId,guid_t.getGuidPrefix(),GUID_t.GUIDPREFIX_UNKNOWN,TimeImpl.GetCurrentTime()),
							EntityId_t.ENTITYID_UNKNOWN,
							guid_t.getEntityId(),					   
							get_seq_num_min(),
							get_seq_num_max(),
							heartbeatCount);
					// The final flag tells readers no reply is needed once every matched reader
					// has acknowledged everything.
					message.setFinalFlag(all_changes_acked());
					heartbeatCount++;
					
					if (LOG.isTraceEnabled()) LOG.trace("Writer {} send Heartbeat #{}:#{}",guid_t,message.getFirstSN(),message.getLastSN());

					Collection<ReaderProxy> proxies;
					synchronized (StatefulReliableWriter.this) {
						proxies = matched_readers.values();
					}
					
					// Connect when the configuration asks for it, or when this writer has no
					// unicast locator of its own.
					boolean connect =
							participant.getConfig().WRITERS_CONNECT_TO_READERS.value
							|| (unicastLocatorList == null || unicastLocatorList.length == 0);
					List<SubMessage> messages = new ArrayList<SubMessage>(1);
					messages.add(message);
					participant.channelsManager.sendToEntities(messages, proxies, connect);
				}
			}
			catch (Throwable t) {
				// Throwable is caught so the fixed-rate schedule survives. A periodic task that
				// throws gets no further executions.
				LOG.error("Local Writer {} failed to send a HeartBeat message: {}",guid_t,t);
			}
		}
	}
	
	private void scheduleRepair () {
		synchronized (repairSender) {
			if (!terminated) {
				// Only one repair is pending at a time. Requests that arrive before it fires
				// accumulate on the proxies and go out in that single run.
				if (repairSender.task == null) { // so not already scheduled
					try {
						repairSender.task = participant.timer.schedule(repairSender,nackResponseDelay.getDuration(TimeUnit.NANOSECONDS),TimeUnit.NANOSECONDS);
					} catch (RejectedExecutionException ree) {
						/* a rejection is ignored only if the participant timer is shut down */
						if (participant.timer.isShutdown() == false) throw ree;
					}
				}
			} else {
				// If the writer is terminated, send the repair now.
				repairSender.run();
			}
		}
	}

	private class RepairSender implements Runnable {
		    ScheduledFuture<?> task = null;
			public void run () {
				
				try {
					Collection<ReaderProxy> proxies;
					synchronized (StatefulReliableWriter.this) {
						proxies = matched_readers.values();
					}
					
					for (ReaderProxy proxy : proxies) {
						if (proxy instanceof ReliableReaderProxy == false) continue;
						
						// Messages list to send to this matched reader.
						List<SubMessage> messages = new ArrayList<SubMessage>();
						
						// Use unicast or multicast?
						boolean connect =
								participant.getConfig().WRITERS_CONNECT_TO_READERS.value
								|| (unicastLocatorList == null || unicastLocatorList.length == 0);

						// Repair changes.
						long [] requestedNumbers = proxy.requested_changes().toArray();
						// Sorting makes repairs go out in ascending sequence order.
						Arrays.sort(requestedNumbers);
						for ( long seq_num : requestedNumbers ) {
							CacheChange change = proxy.getChange(seq_num);
							if (change != null) {
								// The payload buffer may already have been read by an earlier
								// send. Rewinding it makes the resend start at the first byte.
								if (change.getData_value() != null && change.getData_value().getSerializedPayload() != null)
									change.getData_value().getSerializedPayload().resetReaderIndex();
								// The same 256-byte margin below the maximum message size is used
								// wherever fragmentation is decided.
								if (change.isFragmentationNeeded(participant.getConfig().SENDER_MAXMESSAGESIZE.value - 256) == false) {
									if (LOG.isTraceEnabled()) LOG.trace("Writer {} : Resending DataMessage #{} to {}",guid_t,change.sequenceNumber,proxy.remoteGuid);
									messages.add( 
											new DataSubMessageImpl(
													new ReceiverContextImpl(participant.vendorId,guid_t.getGuidPrefix(),proxy.remoteGuid.getGuidPrefix(), change.getWriterTimestamp()),
													proxy.remoteGuid.getEntityId(),
													guid_t.getEntityId(),
													change.getSerializedInlineQoS(),
													(short) 0,
													change.sequenceNumber,
													change.getData_value())
											);
								} else {
									// Resend only first fragment
									if (change.getFragments() != null) {
										LOG.trace("Writer {} : Resending first fragment of DataMessage #{}",guid_t,change.sequenceNumber);
										// Only fragment 1 is resent. The reader asks for any other
										// missing fragments with NACK_FRAG, and those are served
										// by the fragment loop below.
										FragmentData fragment = change.getFragmentData(1);
										fragment.getSerializedPayload().resetReaderIndex();
										messages.add( 
												new DataFragSubMessageImpl(
														new ReceiverContextImpl(participant.vendorId,guid_t.getGuidPrefix(),GUID_t.GUIDPREFIX_UNKNOWN, change.getWriterTimestamp()),
														EntityId_t.ENTITYID_UNKNOWN,
														guid_t.getEntityId(),
														fragment.getReferenceCache().getSerializedInlineQoS(),
														(short) 0,
														fragment.getReferenceCache().sequenceNumber,
														fragment.getFragmentNumber(),
														1,
														fragment.getSerializedPayload().readableBytes(),
														fragment.getReferenceCache().getData_value().getSerializedPayload().readableBytes(),
														fragment.getSerializedPayload(),
														(Participant) participant
														)
												);
									}
								}
							} else {
								// The requested change is not into the cache...
								// send a GAP message
								if (LOG.isTraceEnabled()) LOG.trace("Writer {} : Sending GapMessage #{} to {}",guid_t,seq_num,proxy.remoteGuid);
								// The gap starts at seq_num, and its list has base seq_num + 1
								// with no bits set. For example, seq_num 7 gives start 7 and base
								// 8, so only change 7 is declared irrelevant.
								messages.add(
										new GapSubMessageImpl(
												new ReceiverContextImpl(participant.vendorId,guid_t.getGuidPrefix(),proxy.remoteGuid.getGuidPrefix(),null),
												proxy.remoteGuid.getEntityId(),
												guid_t.getEntityId(),
												seq_num,
												new SequenceNumberSet(seq_num + 1,0,new int[]{})
												)
										);
							}
						}

						// Repair fragments.
						synchronized (proxy) {
							// Copying into a TreeSet sends the fragments in their natural order
							// and iterates over a copy rather than the proxy's live collection.
							SortedSet<FragmentData> fragments = new TreeSet <FragmentData>(proxy.requested_fragments());
							for (FragmentData fragment : fragments) {
								if (LOG.isTraceEnabled()) LOG.trace("Writer {} : Resending DataFragMessage #{}[{}] to {}",guid_t,fragment.getReferenceCache().sequenceNumber,fragment.getFragmentNumber(),proxy.remoteGuid);
								fragment.getSerializedPayload().resetReaderIndex();
								messages.add(
										new DataFragSubMessageImpl(
												new ReceiverContextImpl(participant.vendorId,guid_t.getGuidPrefix(),GUID_t.GUIDPREFIX_UNKNOWN,null),
												EntityId_t.ENTITYID_UNKNOWN,
												guid_t.getEntityId(),
												fragment.getReferenceCache().getSerializedInlineQoS(),
												(short) 0,
												fragment.getReferenceCache().sequenceNumber,
												fragment.getFragmentNumber(),
												1,
												participant.getConfig().SENDER_MAXMESSAGESIZE.value - 256,
												fragment.getReferenceCache().getData_value().getSerializedPayload().readableBytes(),
												fragment.getSerializedPayload(),
												(Participant) participant
												)
										);							
							}

							// Remove all the requests of the fragment of the requested changes
							proxy.clean_requested_changes();
						}

						// Now send it
						participant.channelsManager.sendToEntity(messages,proxy,connect);	
					}
				}
				catch (Throwable t) {
					LOG.error("Local Writer {} failed to send repair messages : {} {}", guid_t,t.getClass().getName(),t.getMessage() != null?t.getMessage():"");
					LOG.debug("StackTrace : ",t);
				} finally {
					// Cleared even after a failure, so the next scheduleRepair can schedule again.
					task = null;
				}
			}
		}
	
	private boolean terminated = false;
	@Override
	public void terminate(Duration timeout) {
		
		synchronized (writer_cache) {
			// The flag is set under the cache lock, together with the cache's own termination, so
			// that both happen under one lock.
			terminated = true;
			writer_cache.terminate();
		}

		// First stop the heart beat task...
		synchronized (heartbeatSender) {
			if (heartbeatSender.task != null) {
				long millisecondsTimeout = timeout.getDuration(TimeUnit.MILLISECONDS);
				try {
					// Waits up to the timeout for stopHeartbeat, which runs once all changes are
					// acked. A 0 timeout means no wait.
					if (millisecondsTimeout != 0) heartbeatSender.wait(millisecondsTimeout);
				} catch (InterruptedException e) {}
			}			
			if (heartbeatSender.task != null) {
				heartbeatSender.task.cancel(false);
				participant.timer.purge();
			}
		}
		// May be there is a pending repair task: run it now
		synchronized (this) {
			synchronized (repairSender) {
				// A pending repair is run on this thread instead of being dropped. Any later
				// scheduleRepair also runs synchronously because terminated is set.
				if (repairSender.task != null) {
					repairSender.task.cancel(false);
					participant.timer.purge();
					repairSender.run();				
				}
			}
		}
	}
	
	
	/**
	 * Main loop entry point:
	 * 
	 * wait for new messages and send it to the remote readers.
	 * 
	 **/
	public void run () {
		while (terminated == false) {
			writer_cache.wait_for_new_changes();

			Collection<? extends com.quavivex.cafe.ddsi.CacheChange> changes = writer_cache.take_new_changes();
			// Changes taken while the writer is terminating are not sent.
			if (terminated == false) {
				/* to be done once for all for each change */
				List<SubMessage> messages = new ArrayList<SubMessage>();
				boolean connect =
						participant.getConfig().WRITERS_CONNECT_TO_READERS.value
						|| (unicastLocatorList == null || unicastLocatorList.length == 0);

				// All changes go in one batch addressed to ENTITYID_UNKNOWN and
				// GUIDPREFIX_UNKNOWN, so the same messages serve every matched reader.
				Collection<ReaderProxy> proxies = matched_readers.values();
				for (com.quavivex.cafe.ddsi.CacheChange public_change : changes) {
					CacheChange change = (CacheChange) public_change;
					synchronized (StatefulReliableWriter.this) {	
						// Updated whether or not push mode is on, so heartbeats still announce the
						// change in pull mode.
						if (change.sequenceNumber > seqNumMax) seqNumMax = change.sequenceNumber;

						// Push mode enable ?
						if (pushMode) {
							// if any matched reader then send the message
							if (proxies.size() > 0) {
								LOG.trace("Writer {} : Sending cache change #{} to ENTITYID_UNKNOWN",guid_t,change.sequenceNumber);
								addDataSubMessages(messages, change, EntityId_t.ENTITYID_UNKNOWN);
							}
							// Set in push mode even when no reader is matched.
							change.sent = true;
						}
					} // synchronized
				} // for all changes
				participant.channelsManager.sendToEntities(messages,proxies,connect);
				
				// Heartbeats keep running until every reader has acknowledged everything.
				if (all_changes_acked() == false) {
					startHeartbeat();
				}
			}
		} // while
	}

	@Override
	public void matched_reader_add(ReaderProxy a_reader_proxy) {
		LOG.trace("Writer {} : New reader proxy {}",guid_t,a_reader_proxy.remoteGuid);
		matched_readers.put(a_reader_proxy.remoteGuid, a_reader_proxy);

		// Get all HISTORICAL data from the DataDistributionService
		// according to the Reader's durability policy.
	    ReliableReaderProxy.ReliabilityQueue queue = null;
	    // A proxy that is not reliable gets a throwaway queue, so the historical lookup below
	    // still has somewhere to go.
	    if (a_reader_proxy instanceof ReliableReaderProxy)
	    	queue = ((ReliableReaderProxy)a_reader_proxy).unacked_changesMap();
	    else
	    	queue = new ReliableReaderProxy.ReliabilityQueue();
	    Durability readerDurability = null;
	    if (a_reader_proxy.QoS != null) {
	    	@SuppressWarnings("unchecked")
			Parameter<Durability> durabilityParam = (Parameter<Durability>) a_reader_proxy.QoS.get(PID.PID_DURABILITY);
	    	if (durabilityParam != null) readerDurability = durabilityParam.getValue();
	    }
	    // Historical changes are fetched only for a reader whose durability is not VOLATILE. If
	    // the reader sent no durability parameter, it is treated like VOLATILE.
	    if (readerDurability != null && readerDurability.getKind() != Durability.Kind.VOLATILE) {
	    	writer_cache.get_historical_changes(queue);
	    	// Send historical data to the new reader...
			// if push mode is enabled...
			if (pushMode) {
				SortedSet<CacheChange> changes = new TreeSet<CacheChange>(queue.valueCollection());
				LOG.debug("Writer {} send historical data ({} samples) to Reader {}",guid_t,changes.size(),a_reader_proxy.remoteGuid);
				List<SubMessage> messages = new ArrayList<SubMessage>();
				boolean connect =
						participant.getConfig().WRITERS_CONNECT_TO_READERS.value
						|| (unicastLocatorList == null || unicastLocatorList.length == 0);
				for (CacheChange change : changes) {
					if (LOG.isTraceEnabled()) LOG.trace("Writer {} : Sending cache change [instHdl : {}][SeqNum : #{}] to {}",guid_t,change.instanceHandle,change.sequenceNumber,a_reader_proxy.remoteGuid);
					// Unlike the send loop, these messages are addressed to this reader's entity
					// id. A change too big for one message is fragmented as in the send loop.
					addDataSubMessages(messages, change, a_reader_proxy.remoteGuid.getEntityId());
					change.sent = true;
				}
				participant.channelsManager.sendToEntity(messages, a_reader_proxy, connect);
				LOG.trace("Writer {} sent historical data to Reader {}", guid_t, a_reader_proxy.remoteGuid);
			}
	    	
	    	// Send a HEARTBEAT to ensure the reader receive all the data...
			startHeartbeat();
		}
	    
	    if (eventsManager != null)
	    	eventsManager.publicationMatch(a_reader_proxy.remoteGuid);
		this.matched_reader_update(a_reader_proxy);
	}
	
	@Override
	public synchronized void matched_reader_remove(ReaderProxy a_reader_proxy) {
		LOG.trace("Writer {} : reader proxy {} removed",guid_t,a_reader_proxy.remoteGuid);
		ReaderProxy removed = matched_readers.remove(a_reader_proxy.remoteGuid);
		if (removed != null) {
			// Removing a reader may free the last full queue or the last unacked change. Blocked
			// writers are then woken and a final heartbeat is sent.
			checkFullReliabilityQueues();
			if (all_changes_acked()) {
				stopHeartbeat();
				heartbeatSender.run();
				LOG.trace("Writer {} : All messages acked by all known readers : send a last heartbeat with finalFlag to true then stop sending heartbeats",guid_t);				
			}
			if (eventsManager != null)
				eventsManager.publicationUnMatch(a_reader_proxy.remoteGuid);
		}
	}
	
	@Override
	public synchronized void	treatAckNackSubMessage(final AckNackSubMessage message) {
		GUID_t remote_guid = MemManager.newGuid_t(message.getGuidPrefix(),message.getReaderId());
		if (LOG.isTraceEnabled()) LOG.trace("Writer {} : AckNack message received from {} : {}",guid_t,remote_guid,message.getReaderSNState());

		// Check the guid
		ReaderProxy the_reader_proxy = matched_readers.get(remote_guid);

		// The proxy is matched...
		if (the_reader_proxy != null) {
			// 1/ Update proxy with the acknack received.
			the_reader_proxy.acked_changes_set(message.getReaderSNState().getBase() - 1);
			
			// 2/ Handle the requested changes...
			the_reader_proxy.requested_changes_set(message.getReaderSNState().getSet());
			
			// 3/ Recheck the flag: for each matched reader check the queue size
			// and update the flag
			checkFullReliabilityQueues();
			
			// 4/ Repair task.
			scheduleRepair();
			
			if (all_changes_acked() == false) {
				// It remain some changes not acknowledged...
				startHeartbeat();
			} else {
				// Periodic heartbeats stop first. The direct run then sends one last heartbeat
				// with the final flag set.
				stopHeartbeat();
				heartbeatSender.run();
				LOG.trace("Writer {} : All messages acked by all known readers : send a last heartbeat with finalFlag to true then stop sending heartbeats",guid_t);				
			}
		}
		// Non matched Proxy...
		else {
			LOG.warn("Local Writer {} received an AckNack message from an unknown Reader: {}",guid_t,remote_guid);
		}
		// Each guid taken from MemManager at the top is handed back on every path.
		MemManager.deleteGuid_t(remote_guid);
	}
	@Override
	public synchronized void	treatNackFragSubMessage(final NackFragSubMessage message) {
		GUID_t remote_guid = MemManager.newGuid_t(message.getGuidPrefix(),message.getReaderId());
		if (LOG.isTraceEnabled()) LOG.trace("Writer {} : NackFrag message received from {} : #{} FragSet {}",guid_t,remote_guid,message.getWriterSN(),message.getFragmentNumberState());

		// Check the guid
		ReaderProxy the_reader_proxy = matched_readers.get(remote_guid);

		// The proxy is matched...
		if (the_reader_proxy != null) {
			// check the change still in the cache (may be it is already acknowledge...)
			CacheChange cacheChange = the_reader_proxy.getChange(message.getWriterSN());
			// A null change means it is no longer held for this reader, so no repair is scheduled.
			if (cacheChange != null) {
				synchronized (the_reader_proxy) {
					// Insert the request into the requested_fragments
					FragmentNumberSet sequence = message.getFragmentNumberState();
					for (long key : sequence.getFragmentNumbers()) {
						FragmentData fragment = cacheChange.getFragments().get(key);
						if (fragment != null)
							the_reader_proxy.requested_fragments().add(fragment);
						else
							LOG.warn("Local Writer {} received a NackFrag message from Reader {} for an inexisting fragment: #{}:{}",guid_t,the_reader_proxy.remoteGuid,message.getWriterSN(),key);
					}
				}
				
				// Prepare the reply
				scheduleRepair();
			}
			else
				LOG.debug("Local Writer {} received a NackFrag message from Reader {} for an already Acked change: #{}",guid_t,the_reader_proxy.remoteGuid,message.getWriterSN());
		}
		MemManager.deleteGuid_t(remote_guid);
	}
	
	/**
	 * Uses the writer's monitor, the same one push_change waits on. An early return keeps the flag
	 * set without waking anyone. Waiters are notified only when every queue has room.
	 */
	private synchronized void checkFullReliabilityQueues() {
		Collection<ReaderProxy> proxies = matched_readers.values();
		for (ReaderProxy proxy : proxies) {
			if (proxy.isReliabilityQueueFull()) {
				// One switches to true only
				fullReliabilityQueue = true;
				return;
			}
		}
		fullReliabilityQueue = false;
		notifyAll();
	}

	@Override
	public synchronized void push_change(com.quavivex.cafe.ddsi.CacheChange change, Duration timeout) throws TimeoutException {
    	if (timeout.isInfinite()) {
    		// Blocks with no time limit. Interrupts are swallowed and the wait resumes.
    		while (fullReliabilityQueue) {
    			try {wait(); } catch (InterruptedException e) {}
    		}
    	}
    	else {
    		long now = System.currentTimeMillis();
    		// Deadline in milliseconds: a 500 ms timeout at now = 1000 gives 1500. Each wakeup
    		// waits only for the remainder, which the loop condition keeps positive.
    		long deadline = now + timeout.getDuration(TimeUnit.MILLISECONDS);
    		while (fullReliabilityQueue && now < deadline) {
    			try {wait(deadline - now); } catch (InterruptedException e) {}
    			now = System.currentTimeMillis();
    		}
    		if (fullReliabilityQueue)
    			throw new TimeoutException("The reliability queue is still full after "+timeout.getDuration(TimeUnit.MILLISECONDS)+"ms");
    	}		
		super.push_change(change, timeout);
		Collection<ReaderProxy> proxies = matched_readers.values();
		for (ReaderProxy proxy : proxies) {
			synchronized (proxy) {
				// Every matched reader now owes an acknowledgement for this change. If any queue
				// fills, the next push_change blocks.
				proxy.unacked_change_set((CacheChange)change, timeout);
				if (proxy.isReliabilityQueueFull()) fullReliabilityQueue = true;
			}
		}
	}
	
	/**
	 * Lowest sequence number a heartbeat should announce. It takes the smallest unacked number
	 * over all readers, falls back to seqNumMax, and lowers that to the cache minimum when the
	 * cache is not empty (cache minimum 0 means empty). For example, unacked {5, 7} with cache
	 * minimum 3 gives 3. It gives 0 only when nothing has been sent and the cache is empty, and
	 * then no heartbeat is sent.
	 */
	public long get_seq_num_min() {
		long result = Long.MAX_VALUE;
		for (ReaderProxy proxy : matched_readers.values()) {
			long [] unacked_changes = proxy.unacked_changes();
			// Get the min 
			if (unacked_changes != null)
				for (long seq_num : proxy.unacked_changes())
					result = Math.min(result, seq_num);
		}
		// Case result is Long.MAX_VALUE: all changes are acked by all the matched readers.
		// We have to find the first available change into the history cache
		// (or seqNumMax if no more change is in the history cache)
		if (result == Long.MAX_VALUE)
			result = seqNumMax;
		long cache_min = getCache().get_seq_num_min();
		if (cache_min != 0)
			return Math.min(result,getCache().get_seq_num_min());
		return result;
	}

	public long get_seq_num_max() {
		// Covers changes the cache has already dropped as well as ones the loop has not yet taken.
		return Math.max(seqNumMax,getCache().get_seq_num_max());
	}
	
	/**
	 * True when no reader is matched.
	 */
	public boolean is_acked_by_all(long seq_num) {
		for (ReaderProxy proxy : matched_readers.values())
			if (proxy.is_acked(seq_num) == false)
				return false;
		return true;
	}
	
	/**
	 * True when no reader is matched, which lets heartbeats stop once the last reader leaves.
	 */
	public boolean all_changes_acked() {
		for (ReaderProxy proxy : matched_readers.values())
			if (proxy.nb_unacked_changes() != 0)
				return false;
		return true;
	}
}
