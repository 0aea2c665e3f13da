package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.core.DdsiTime;
import com.quavivex.cafe.ddsi.entities.data.FragmentData;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.EntityKind;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.mem.ByteBlockPool;
import com.quavivex.cafe.ddsi.messages.AckNack;
import com.quavivex.cafe.ddsi.messages.NackFrag;
import com.quavivex.cafe.ddsi.messages.impl.DataFragSubmessage;
import com.quavivex.cafe.ddsi.messages.impl.DataSubmessage;
import com.quavivex.cafe.ddsi.messages.impl.GapSubmessage;
import com.quavivex.cafe.ddsi.messages.impl.HeartbeatSubmessage;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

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

/**
 * DDSI Local Reliable Writer implementation
 */
public class ReliableWriter extends BaseWriter implements Runnable
{
	private static final Logger LOG = com.quavivex.cafe.ddsi.utils.Loggers.msgsLogger;

	/** The current heartbeat message count */
	public long heartbeatCount = 0;
	
	/** The scheduler for heartbeat tasks */
	protected final HeartbeatTask heartbeatTask = new HeartbeatTask();
	/** The scheduler for repair response tasks */
	protected final RepairTask repairTask = new RepairTask();
	/** The flag indicating if the reliability queue is full */
	protected boolean queueFull = false;
	/** The delay between the recepetion of a NackMessage and the resending of the requested changes */
	protected Duration nackResponseDelay;
	/** The delay between the reception of a HeartbeatMessage and sending of an AckNack response */
	protected Duration ackDelay;
	/** The period of heartbeat messages */
	protected Duration heartbeatPeriod;
	/** The highest used sequence number */
	protected long highestSentSeqNum = 0;
	
	private boolean terminated = false;
	
	/**
	 * Creates a new stateful Reliable Writer
	 *
	 * @param entityKey the writer identifier
	 * @param locatorList the list of locators for unicast data
	 * @param nackResponseDelay the delay between the recepetion of a NackMessage and the resending of the requested changes
	 * @param heartbeatPeriod the period of heartbeat messages
	 * @param qos the QoS parameters of this writer
	 * @param participant the participant owning this writer
	 * @param cache the history cache of this writer
	 * @param listener the events manager to notify of events
	 */
	public ReliableWriter(EntityKey entityKey, Locator[] locatorList, Duration nackResponseDelay, Duration heartbeatPeriod, TLongObjectMap<Parameter<?>> qos,
			ManagedParticipant<?, ?, ?> participant, DDSIWriterHistoryCache cache, DDSIWriterEventsManager listener)
	{
		super(entityKey, locatorList, qos, participant, cache, listener);
		this.nackResponseDelay = nackResponseDelay;
		this.heartbeatPeriod = heartbeatPeriod;

		// The thread is created here but only started by start() or startThread(). Starting it
		// twice throws IllegalThreadStateException.
		thread = new Thread(this, participant + " WR " + EntityKind.nameOf(this.entityKey.getEntityId()));
	}
	
	/** The thread for ReliableWriter message processing */
	private Thread thread;

	/** Starts the processing thread */
	public final ReliableWriter startThread()
	{
		this.thread.start();
		// always return itself
		return this;
	}
	
	/** Starts the processing thread */
	@Override
	public DDSIWriter start()
	{
		return startThread();
	}
	
	/** Starts the heartbeat task */
	protected final void startHeartbeat()
	{
		synchronized(heartbeatTask)
		{
			// If there is no pending heartbeat task, start it
			if (heartbeatTask.heartbeatFuture == null)
				try
				{
					// The first heartbeat goes out immediately and then every heartbeatPeriod. A
					// non-null future keeps it to a single scheduled task. If the executor is shut
					// down, the rejection is ignored and the future stays null.
					heartbeatTask.heartbeatFuture = participant.timerExecutor.scheduleAtFixedRate(heartbeatTask, 0, heartbeatPeriod.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
				}
				catch(RejectedExecutionException e)
				{
					// Rethrow unless the executor was shut down
					if(!participant.timerExecutor.isShutdown())
						throw e;
				}
		}
	}

	/**
	 * Stops the heartbeat task
	 */
	private void stopHeartbeat()
	{
		synchronized(heartbeatTask)
		{
			// Cancel the heartbeat task if any
			if(heartbeatTask.heartbeatFuture != null)
			{
				// Do not interrupt the running task
				heartbeatTask.heartbeatFuture.cancel(false);
				// The future is cleared so a later startHeartbeat can schedule a new task. The
				// purge drops the cancelled task from the executor queue.
				heartbeatTask.heartbeatFuture = null;
				participant.timerExecutor.purge();
			}
			// This wakes terminate(), which may be waiting on this monitor for the heartbeat task
			// to stop, even if no task was scheduled.
			heartbeatTask.notifyAll();
		}
	}

	/** Schedule a pending repair task */
	private void scheduleRepair()
	{
		synchronized(repairTask)
		{
			if(!terminated)
			{
				if(repairTask.repairFuture == null)
					try
					{
						repairTask.repairFuture = participant.timerExecutor.schedule(repairTask, nackResponseDelay.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
					}
					catch(RejectedExecutionException e)
					{
						// Rethrow unless the executor was shut down
						if(!participant.timerExecutor.isShutdown())
							throw e;
					}
			}
			else
				repairTask.run();
		}
	}

	/**
	 * Terminates this writer, waiting at most the given time for the heartbeat task to stop
	 *
	 * @param timeout the maximum time to wait for the heartbeat task
	 */
	@Override
	public synchronized void terminate(Duration timeout)
	{
		// Terminate the history cache to notify the reading thread
		synchronized(historyCache)
		{
			// The flag is set under the history cache lock before the cache is terminated, so the
			// run loop sees it when its wait for new changes returns.
			terminated = true;
			historyCache.terminate();
		}
		
		// Stop the current heartbeat task
		synchronized(heartbeatTask)
		{
			if(heartbeatTask.heartbeatFuture != null)
			{
				long delay = timeout.getDuration(TimeUnit.MILLISECONDS);
				try
				{
					// Wait until the heartbeat task is stopped or the timeout expires
					if(delay != 0)
						heartbeatTask.wait(delay);
				}
				catch(InterruptedException e)
				{
					// Just continue
				}
			}
			// The heartbeat is cancelled here if it is still scheduled after the wait, whether the
			// wait timed out or was skipped.
			if(heartbeatTask.heartbeatFuture != null)
			{
				heartbeatTask.heartbeatFuture.cancel(false);
				participant.timerExecutor.purge();
			}
		}
		synchronized(repairTask)
		{
			if(repairTask.repairFuture != null)
			{
				repairTask.repairFuture.cancel(false);
				participant.timerExecutor.purge();
				// A pending repair is cancelled and then run directly, so requested data still go
				// out before the writer stops.
				repairTask.run();
			}
		}
	}

	/**
	 * The <code>run</code> method data dispatching.
	 */
	@Override
	public void run()
	{
		while(!terminated)
		{
			// Wait for new changes in the HistoryCache
			historyCache.wait_for_new_changes();
			Collection newChanges = historyCache.take_new_changes();

			// Check termination
			if(!terminated)
			{
				List dataMessages = new ArrayList();
				Locator[] targetLocators = participant.getConfiguration().WRITERS_CONNECT_TO_READERS.value ? null : unicastLocatorList;
				Collection<ReaderProxy> readerProxies2 = readerProxies.values();
				for(com.quavivex.cafe.ddsi.CacheChange data : (Collection<com.quavivex.cafe.ddsi.CacheChange>) newChanges)
				{
					CacheChange cacheChange =  (CacheChange) data;
					synchronized(this)
					{
						// Handle sequence number range information
						if(cacheChange.sequenceNumber > highestSentSeqNum)
							highestSentSeqNum = cacheChange.sequenceNumber;

						// If the engine is still enabled
						if(enabled)
						{
							// If there is at least one reader
							if(readerProxies2.size() > 0)
							{
								LOG.trace("Writer {} : Sending cache change #{} to ENTITYID_UNKNOWN", entityKey, cacheChange.sequenceNumber);

								// The reader index is rewound to its mark so a payload buffer
								// consumed by an earlier send goes out in full.
								if(cacheChange.getData_value() != null && cacheChange.getData_value().getSerializedPayload() != null)
									cacheChange.getData_value().getSerializedPayload().resetReaderIndex();
								// If fragmentation is needed (normal or big data)
								if(cacheChange.isFragmentationNeeded(participant.getConfiguration().SENDER_MAXMESSAGESIZE.value - 256))
								{
									TLongObjectMap fragments;
									// Fragment the change
									if((fragments = cacheChange.fragmentData(participant.getConfiguration().SENDER_MAXMESSAGESIZE.value - 256)) != null)
									{
										// Deliver DataFrag messages
										for(int fragNum = 1; fragNum <= fragments.size(); fragNum++)
										{
											FragmentData fragment;
											if((fragment = (FragmentData) fragments.get(fragNum)) == null)
												LOG.error("INTERNAL ERROR: Writer {} : Fragment {} is missing", entityKey, fragNum);
											else
											{
												ChannelBuffer buffer = fragment.getSerializedPayload();

												if(LOG.isTraceEnabled())
													LOG.trace("Writer {} : sending fragment #{}:{} to ENTITYID_UNKNOWN", entityKey, cacheChange.sequenceNumber, fragment.getFragmentNumber());

												// Add a Data Message context to the message list
												RtpsHeader rtpsHeader = new RtpsHeader(participant.vendorId, entityKey.getGuidPrefix(),
														EntityKey.ZERO_PREFIX, cacheChange.getWriterTimestamp());
												dataMessages.add(new DataFragSubmessage(rtpsHeader, entityKey.getEntityId(), cacheChange.getSerializedInlineQoS(), cacheChange.sequenceNumber, fragment.getFragmentNumber(), participant.getConfiguration().SENDER_MAXMESSAGESIZE.value - 256, cacheChange.getData_value().getSerializedPayload().readableBytes(), buffer, (LocalParticipant)participant));
											}
										}
									}
									else
										LOG.error("INTERNAL ERROR: Writer {} : failed to fragment change #{}", entityKey, cacheChange.sequenceNumber);
								}
								else
								{
									// Add it without fragmentation to avoid extra copy.
									RtpsHeader rtpsHeader = new RtpsHeader(participant.vendorId, entityKey.getGuidPrefix(),
											EntityKey.ZERO_PREFIX, cacheChange.getWriterTimestamp());
									dataMessages.add(new DataSubmessage(rtpsHeader, 0, entityKey.getEntityId(),
											cacheChange.getSerializedInlineQoS(), (short)0, cacheChange.sequenceNumber, cacheChange.getData_value() != null ? cacheChange.getData_value().getSerializedPayload() : null));
								}
							}
							// Mark the CacheChange as sent for all ReaderProxies
							cacheChange.sent = true;
						}
					}
				}

				// Sending happens outside the writer lock, after the whole batch of changes is
				// built.
				participant.channels.sendMessages(dataMessages, readerProxies2);

				// Start the heartbeat task if not all messages are acked
				if(!isAllAcked())
					startHeartbeat();
			}
		}
	}	

	/**
	 * A new remote Reader is declarred matching by the owning LocalParticipant 
	 */
	@Override
	public void onReaderMatched(ReaderProxy readerProxy)
	{
		LOG.trace("Writer {} : New reader proxy {}", entityKey, readerProxy.remoteGuid);

		// Add this ReaderProxy to the list
		readerProxies.put(readerProxy.remoteGuid, readerProxy);

		RemoteProxy.ChangeMap matchChanges;
		if (readerProxy instanceof RemoteProxy) {
			matchChanges = ((RemoteProxy) readerProxy).getChangeMap();
		} else {
			matchChanges = new RemoteProxy.ChangeMap();
		}
		Parameter durabilityParam;
		Durability durability = null;
		// 29 is the durability parameter id
		if (readerProxy.QoS != null &&
			(durabilityParam = readerProxy.QoS.get(29L)) != null) {
			durability = (Durability)durabilityParam.getValue();
		}
		// Check if the reader is not VOLATILE
		if (durability != null && durability.getKind() != Durability.Kind.VOLATILE) {
			historyCache.get_historical_changes(matchChanges);

			// Send all Changes from historical data
			if(enabled)
			{
				// The changes are sorted before sending, so the reader receives them in order.
				SortedSet historyData = new TreeSet(matchChanges.valueCollection());
				LOG.debug("Writer {} send historical data ({} samples) to Reader {}", entityKey, historyData.size(), readerProxy.remoteGuid);

				// send the changes and fill the list of sent
				List messageList = new ArrayList();
				Locator[] targetLocators = participant.getConfiguration().WRITERS_CONNECT_TO_READERS.value ? null : unicastLocatorList;
				for(CacheChange change : (SortedSet<CacheChange>) historyData)
				{
					if(LOG.isTraceEnabled())
						LOG.trace("Writer {} : Sending cache change [instHdl : {}][SeqNum : #{}] to {}", entityKey, change.instanceHandle, change.sequenceNumber, readerProxy.remoteGuid);

					// Add a Data Message context to the message list
					if(change.getData_value() != null && change.getData_value().getSerializedPayload() != null)
						change.getData_value().getSerializedPayload().resetReaderIndex();
					RtpsHeader rtpsHeader = new RtpsHeader(participant.vendorId, entityKey.getGuidPrefix(), EntityKey.ZERO_PREFIX, change.getWriterTimestamp());

					messageList.add(new DataSubmessage(rtpsHeader, readerProxy.remoteGuid.getEntityId(), entityKey.getEntityId(), change.getSerializedInlineQoS(), (short)0, change.sequenceNumber, change.getData_value() != null ? change.getData_value().getSerializedPayload() : null));
					change.sent = true;
				}
				this.participant.channels.sendMessagesTo(messageList, readerProxy);
				LOG.trace("Writer {} sent historical data to Reader {}", entityKey, readerProxy.remoteGuid);
			}
			// The heartbeat starts for a durable reader even when the writer is disabled and no
			// historical data were sent.
			startHeartbeat();
		}

		// Call the listeners
		if(eventsManager != null)
			eventsManager.publicationMatch(readerProxy.remoteGuid);

		// Mark this ReaderProxy as requesting data
		sendToReaderAsync(readerProxy);
	}

	/**
	 * A remote Reader is declared unmatching by the owning LocalParticipant 
	 */
	@Override
	public synchronized void onReaderUnmatched(ReaderProxy readerProxy)
	{
		// Remove the remote process
		LOG.trace("Writer {} : reader proxy {} removed", entityKey, readerProxy.remoteGuid);
		if(readerProxies.remove(readerProxy.remoteGuid) != null)
		{
			// Update the reliable queue status
			updateQueueFullFlag();

			// Removing a reader can leave every remaining change acknowledged. In that case one
			// last heartbeat is sent directly, with the final flag set, after periodic heartbeats
			// stop.
			if(isAllAcked())
			{
				// Stop the heartbeat task and send a last heartbeat with the final flag set
				stopHeartbeat();
				heartbeatTask.run();
				LOG.trace("Writer {} : All messages acked by all known readers : send a last heartbeat with finalFlag to true then stop sending heartbeats", entityKey);				
			}

			// Call the listener
			if(eventsManager != null)
				eventsManager.publicationUnMatch(readerProxy.remoteGuid);
		}
	}

	/**
	* Handles a received AckNack message
	* @param ackNack the received AckNack message
	*/
	@Override
	public final synchronized void handleAckNack(AckNack ackNack)
	{
		// The pooled key must be released on the known-reader and unknown-reader paths alike.
		EntityKey readerId = ByteBlockPool.acquire(ackNack.getGuidPrefix(), ackNack.getReaderId());
		if(LOG.isTraceEnabled())
			LOG.trace("Writer {} : AckNack message received from {} : {}", entityKey, readerId, ackNack.getReaderSNState());

		// Get the targeted reader proxy
		ReaderProxy readerProxy;
		if((readerProxy = readerProxies.get(readerId)) != null)
		{
			// Ask the cache change to update its acked status
			readerProxy.removeChange(ackNack.getReaderSNState().getBase() - 1);

			// Add all requested for repair
			readerProxy.requestChanges(ackNack.getReaderSNState().getSequenceNumbers());

			// Update the reliable queue status
			updateQueueFullFlag();

			// Resend requested data
			scheduleRepair();
			
			// Start the heartbeat task if this acknack did not ack all pending changes
			if(! isAllAcked())
				startHeartbeat();
			else
			{
				// All data are acked for the readers, stop the heartbeat task and send a last heartbeat message
				stopHeartbeat();
				// The task runs on the caller's thread after being stopped, so exactly one
				// final-flag heartbeat goes out.
				heartbeatTask.run();
				LOG.trace("Writer {} : All messages acked by all known readers : send a last heartbeat with finalFlag to true then stop sending heartbeats", entityKey);
			}
		}
		else
			LOG.warn("Local Writer {} received an AckNack message from an unknown Reader: {}", entityKey, readerId);

		ByteBlockPool.release(readerId);
	}

	/**
	 * Receives and handles a NackFrag message
	 * 
	 * @param nackFrag the received NackFrag message
	 */
	@Override
	public final synchronized void handleNackFrag(NackFrag nackFrag)
	{
		EntityKey readerId = ByteBlockPool.acquire(nackFrag.getGuidPrefix(), nackFrag.getReaderId());
		
		if(LOG.isTraceEnabled())
			LOG.trace("Writer {} : NackFrag message received from {} : #{} FragSet {}", entityKey, readerId, nackFrag.getWriterSN(), nackFrag.getFragmentNumberState());
			
		ReaderProxy readerProxy;
		if((readerProxy = readerProxies.get(readerId)) != null)
		{
			CacheChange cacheChange;
			// A null change means the reader no longer has that sequence number pending, so no
			// fragment is queued and no repair is scheduled.
			if((cacheChange = readerProxy.getChange(nackFrag.getWriterSN())) != null)
			{
				// Register the requested fragments
				synchronized(readerProxy)
				{
					for(long fragNum: nackFrag.getFragmentNumberState().getFragmentNumbers())
					{
						FragmentData fragment;
						if((fragment = (FragmentData)cacheChange.getFragments().get(fragNum)) != null)
							readerProxy.getChangeFragments().add(fragment);
						else
							LOG.warn("Local Writer {} received a NackFrag message from Reader {} for an inexisting fragment: #{}:{}", entityKey, readerProxy.remoteGuid, nackFrag.getWriterSN(), fragNum);
					}
				}
				// Schedule the repair
				scheduleRepair();
			}
			else
				LOG.debug("Local Writer {} received a NackFrag message from Reader {} for an already Acked change: #{}", entityKey, readerProxy.remoteGuid, nackFrag.getWriterSN());
		}
		ByteBlockPool.release(readerId);
	}
	
	/**
	 * Updates the local queueFull flag
	 */	
	private synchronized void updateQueueFullFlag()
	{
		// Update the reliable queue status
		for(ReaderProxy r: readerProxies.values())
		{
			// The first pending reader sets the flag and returns without notifying. Waiters are
			// woken only when every reader is clear.
			if(r.isPending())
			{
				// One queue is full, set the global flag
				queueFull = true;
				// and return
				return;
			}
		}

		// All queues are non full, clear the global flag
		queueFull = false;

		// Signal for those who wait a non full queue
		notifyAll();
	}
	
	/**
	* Adds a new CacheChange in the history cache.
	*
	* @param change the new change to add in the history cache
	 * @param timeout the maximum time to wait on reliable transport
	 * @throws TimeoutException if the reliability queue is still full after the timeout
	*/
	@Override
	public synchronized void push_change(com.quavivex.cafe.ddsi.CacheChange change, Duration timeout) throws TimeoutException
	{
		// If the queue is full and the timeout is infinite
		if(timeout == Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment()))
		{
			// This waits on the writer monitor and is woken by notifyAll in updateQueueFullFlag
			// once no reader is pending.
			while(queueFull)
				try { wait(); } catch(InterruptedException e) { /* Ignore and continue.*/ }
		}
		else
		{
			long t0 = System.currentTimeMillis();
			long end = t0 + timeout.getDuration(TimeUnit.MILLISECONDS);
			long t = t0;

			// While the queue is full and timeout is not reached
			while(queueFull && t < end)
			{
				// The wait uses the time still left before the deadline, which is always positive
				// inside the loop: a 200 ms timeout woken after 150 ms waits 50 ms more.
				// Interrupts do not end the wait.
				try { wait(end - t); } catch(InterruptedException e) { /* Ignore and continue.*/ }
				t = System.currentTimeMillis();
			}

			// If we timed out, throw a timeout execption
			if(queueFull)
				throw new TimeoutException("The reliability queue is still full after " + timeout.getDuration(TimeUnit.MILLISECONDS) + "ms");
		}

		// Let's call the super behaviour
		super.push_change(change, timeout);		
		
		// Then send this change
		for(ReaderProxy readerProxy: readerProxies.values())
		{
			synchronized(readerProxy)
			{
				// A reader that becomes pending sets queueFull here, so the next push_change
				// blocks. Only updateQueueFullFlag clears it.
				readerProxy.sendChange((CacheChange)change);
				if(readerProxy.isPending())
					queueFull = true;
			}
		}
	}

	/**
	  * Query the min sequence number
	  *
	  * @return the min sequence number
	  */
	public final long get_seq_num_min()
	{
		long seqNumMin = Long.MAX_VALUE;
		long[] missingSeqList;
		// Go through the list of readers
		for(ReaderProxy readerProxy: readerProxies.values())
		{
			// There is an ack response list 
			if(readerProxy.getMissingSeqNums() != null)
			{
				missingSeqList = readerProxy.getMissingSeqNums();
				for(long missingSeq: missingSeqList)
					seqNumMin = Math.min(seqNumMin, missingSeq);
			}
		}
		// If no reader reports missing changes, the lowest announced number falls back to the
		// highest one sent.
		if(seqNumMin == Long.MAX_VALUE)
			seqNumMin = highestSentSeqNum;

		// Check from the cache
		if(getCache().get_seq_num_min() != 0)
			return Math.min(seqNumMin, getCache().get_seq_num_min());

		return seqNumMin;
	}

	/**
	  * Query the max sequence number
	  *
	  * @return the max sequence number
	  */
	public final long get_seq_num_max()
	{
		// The result is the larger of the highest number sent and the cache maximum, so the range
		// still covers changes that were queued but not yet dispatched.
		return Math.max(highestSentSeqNum, getCache().get_seq_num_max());
	}

	/**
	 * Returns true if all readers have the given message
	 * 
	 * @param seqNum the message sequence number
	 *
	 * @return true if all readers have the given message
	 */
	private boolean isAckedByAll(long seqNum)
	{
		// Go through all readers and check the acked list
		for(ReaderProxy readerProxy: readerProxies.values())
			if(!readerProxy.hasChange(seqNum))
				return false;

		// at this stage, all readers have this message
		return true;
	}

	/**
	 * Returns true if all readers acked all sent messages
	 * 
	 * @return true if no reader has unacked messages
	 */
	public final boolean isAllAcked()
	{
		// Go through all readers and check the acked list
		for(ReaderProxy rp: readerProxies.values())
			if(rp.getUnackedCount() != 0)
				return false;

		// at this stage, all readers have acked all messages
		return true;
	}
	
	/**
	 * The executor task in charge of all repair actions 
	 */
	final class RepairTask implements Runnable
	{
		/** The scheduled task response */
		ScheduledFuture<?> repairFuture = null;

		private RepairTask() {}

		/**
		 * Sends all the requested changes
		 */
		@Override
		public final void run()
		{
			try
			{
				Collection<ReaderProxy> values;
				// Synchronize on the LocalWriter
				synchronized(ReliableWriter.this)
				{
					// First handle the received requests
					values = readerProxies.values();
				}
				for(ReaderProxy readerProxy: values)
				{
					// Get changes from the readerProxy
					if(readerProxy instanceof RemoteProxy)
					{
						List messageList = new ArrayList();
						Locator[] targetLocators = participant.getConfiguration().WRITERS_CONNECT_TO_READERS.value ? null : unicastLocatorList;
						// Ensure the sequence is sorted
						long[] sortedChanges = readerProxy.getRequestedSeqNums().toArray();
						Arrays.sort(sortedChanges);
						for(long seqNum: sortedChanges)
						{
							CacheChange change;
							if((change = readerProxy.getChange(seqNum)) != null)
							{
								// Resend the requested CacheChange with INFO_DST set to the readerproxy
								if(change.getData_value() != null && change.getData_value().getSerializedPayload() != null)
									change.getData_value().getSerializedPayload().resetReaderIndex();
								if(change.isFragmentationNeeded(participant.getConfiguration().SENDER_MAXMESSAGESIZE.value - 256))
								{
									// The change is fragmented, resend the first fragment
									// The other ones will be resent thanks to the NackFrag
									if(change.getFragments() != null)
									{
										LOG.trace("Writer {} : Resending first fragment of DataMessage #{}", entityKey, change.sequenceNumber);
										// Only the first fragment of a fragmented change is
										// resent. The reader asks for the rest with NackFrag.
										FragmentData fragment = change.getFragmentData(1);
										fragment.getSerializedPayload().resetReaderIndex();
										RtpsHeader rtpsHeader = new RtpsHeader(participant.vendorId, entityKey.getGuidPrefix(), EntityKey.ZERO_PREFIX, change.getWriterTimestamp());
										messageList.add(new DataFragSubmessage(rtpsHeader, entityKey.getEntityId(), fragment.getReferenceCache().getSerializedInlineQoS(), fragment.getReferenceCache().sequenceNumber, fragment.getFragmentNumber(), fragment.getSerializedPayload().readableBytes(), fragment.getReferenceCache().getData_value().getSerializedPayload().readableBytes(), fragment.getSerializedPayload(), (LocalParticipant)participant));
									}
								}
								else
								{
									// Resend the data as it fits in one message
									if(LOG.isTraceEnabled())
										LOG.trace("Writer {} : Resending DataMessage #{} to {}", entityKey, change.sequenceNumber, readerProxy.remoteGuid);

									// Send the message
									RtpsHeader rtpsHeader = new RtpsHeader(participant.vendorId, entityKey.getGuidPrefix(), readerProxy.remoteGuid.getGuidPrefix(), change.getWriterTimestamp());
									// A repair of unfragmented data is addressed to the reader's
									// GUID prefix and entity id. Fragment repairs use the zero
									// prefix.
									DataSubmessage submessage = new DataSubmessage(rtpsHeader, readerProxy.remoteGuid.getEntityId(), entityKey.getEntityId(), change.getSerializedInlineQoS(), (short)0, change.sequenceNumber, change.getData_value() != null ? change.getData_value().getSerializedPayload() : null);
									messageList.add(submessage);
								}
							}
							else
							{
								if(LOG.isTraceEnabled())
									LOG.trace("Writer {} : Sending GapMessage #{} to {}", entityKey, seqNum, readerProxy.remoteGuid);

								// Create a Gap Message
								RtpsHeader rtpsHeader = new RtpsHeader(participant.vendorId, entityKey.getGuidPrefix(), readerProxy.remoteGuid.getGuidPrefix(), null);
								// The gap covers only seqNum. The trailing set starts at seqNum +
								// 1 with no bits, so for seqNum 7 it announces 7 as irrelevant and
								// nothing after it.
								GapSubmessage submessage = new GapSubmessage(rtpsHeader, readerProxy.remoteGuid.getEntityId(), entityKey.getEntityId(), seqNum, new SequenceNumberSet(seqNum + 1, 0, new int[0]));
								messageList.add(submessage);
							}
						}

						// Handled all the fragment data
						synchronized(readerProxy)
						{
							// The requested fragments are copied into a sorted set before sending,
							// and the requests are cleared under the same lock.
							for(FragmentData fragment: new TreeSet<FragmentData>(readerProxy.getChangeFragments()))
							{
								if(LOG.isTraceEnabled())
									LOG.trace("Writer {} : Resending DataFragMessage #{}[{}] to {}", entityKey, fragment.getReferenceCache().sequenceNumber, fragment.getFragmentNumber(), readerProxy.remoteGuid);
								fragment.getSerializedPayload().resetReaderIndex();
								RtpsHeader rtpsHeader = new RtpsHeader(participant.vendorId, entityKey.getGuidPrefix(), EntityKey.ZERO_PREFIX, null);
								messageList.add(new DataFragSubmessage(rtpsHeader, entityKey.getEntityId(), fragment.getReferenceCache().getSerializedInlineQoS(), fragment.getReferenceCache().sequenceNumber, fragment.getFragmentNumber(), participant.getConfiguration().SENDER_MAXMESSAGESIZE.value - 256, fragment.getReferenceCache().getData_value().getSerializedPayload().readableBytes(), fragment.getSerializedPayload(), (LocalParticipant)participant));
							}
							readerProxy.clearRequests();
						}

						// Send all messages for this readerProxy
						participant.channels.sendMessagesTo(messageList, readerProxy);
					}
				}
			}
			catch(Throwable e)
			{
				LOG.error("Local Writer {} failed to send repair messages : {} {}",entityKey, e.getClass().getName(), e.getMessage()!=null?e.getMessage():"");
				LOG.debug("StackTrace : ", e);
			}
			finally
			{
				// This is cleared on every exit, including after an error, so scheduleRepair can
				// schedule the next repair. Until then, new requests pile up in the reader proxies
				// and go out with this run.
				repairFuture = null;
			}
		}
	}	
	
	/**
	 * The executor task in charge of sending a heartbeat message 
	 */
	public final class HeartbeatTask implements Runnable
	{
		/** The scheduled task response */
		protected ScheduledFuture<?> heartbeatFuture = null;

		protected HeartbeatTask() {}

		/**
		 * Sends a heartbeat message
		 */
		@Override
		public final void run()
		{
			try
			{
				// Nothing to announce without a valid sequence number range
				if(get_seq_num_min() == 0 || get_seq_num_max() == 0)
					return;

				// Create a Heartbeat Message
				RtpsHeader rtpsHeader = new RtpsHeader(participant.vendorId, entityKey.getGuidPrefix(), EntityKey.ZERO_PREFIX, DdsiTime.now());
				// The count is read before it is incremented, so the first heartbeat carries count
				// 0.
				HeartbeatSubmessage heartbeat = new HeartbeatSubmessage(rtpsHeader, entityKey.getEntityId(), get_seq_num_min(), get_seq_num_max(), heartbeatCount);
				// And set the final flag if all messages are ack
				heartbeat.setFinalFlag(isAllAcked());

				// Increment the heartbeat count
				heartbeatCount++;

				if(LOG.isTraceEnabled())
					LOG.trace("Writer {} send Heartbeat #{}:#{}", entityKey, heartbeat.getFirstSeqNum(), heartbeat.getLastSeqNum());

				// Send this message to all readers
				Collection<ReaderProxy> values;
				synchronized(ReliableWriter.this)
				{
					values = readerProxies.values();
				}
				Locator[] targetLocators = participant.getConfiguration().WRITERS_CONNECT_TO_READERS.value ? null : unicastLocatorList;

				// Send the messages (without dest values)
				List messageList = new ArrayList(1);
				messageList.add(heartbeat);
				participant.channels.sendMessages(messageList, values);
			}
			catch(Throwable e)
			{
				// Throwable is caught because a periodic task scheduled at fixed rate stops
				// running for good once one run throws.
				LOG.error("Local Writer {} failed to send a HeartBeat message: {}",entityKey, e);
			}
		}
	}

}
