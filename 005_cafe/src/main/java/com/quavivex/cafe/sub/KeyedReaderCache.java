/*
 * Keeps the reader-side history for a keyed topic. add_change resolves each incoming change to an
 * instance and creates the instance the first time it is seen. It then records writer ownership
 * strengths and either stores the sample in that instance's queue or moves the instance to a
 * disposed or no-writers state. collectSamples serves read and take requests by walking one or all
 * instances through readSamples or takeSamples, marking samples READ and updating view and
 * instance state. Each instance owns a deadline timer on the participant scheduler and, once not
 * alive, may get an auto-purge timer there too; the inherited lock serialises add_change,
 * unregister_writer and collectSamples.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.status.ResettableStatus;
import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.core.FixedTime;
import com.quavivex.cafe.ddsi.utils.CdrStream;
import com.quavivex.cafe.ddsi.utils.EncapsulatedCdrPayload;
import com.quavivex.cafe.dcps.keys.ByteKeyHash;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.domain.CafeParticipantFactory;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.DdsiTopicImpl;
import com.quavivex.cafe.utils.CafeLoggers;
import com.quavivex.cafe.utils.history.BoundedSkipListQueue;
import com.quavivex.cafe.utils.history.InstanceHistory;
import com.quavivex.cafe.utils.history.RingBufferQueue;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.AlreadyClosedException;
import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.OutOfResourcesException;
import org.omg.dds.core.Time;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.OwnershipStrength;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.InstanceState;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.SampleState;
import org.omg.dds.sub.ViewState;
import org.slf4j.Logger;

public class KeyedReaderCache<TYPE>
extends InstanceHistory
implements DDSIReaderHistoryCache {

	private static final Logger LOG = CafeLoggers.mainLogger;
	/**
	 * Both flags are static and so shared by every cache in the JVM; each InstanceCache
	 * constructor overwrites them from its participant's config, so the instance created last
	 * decides their values.
	 */
	static boolean bypassInstanceHandle = false;
	static boolean cacheFilterData = false;

	/**
	 * Per-instance state: the base entry's sample queue, view and instance state, a pending
	 * invalid sample reporting a dispose or loss of writers, ownership bookkeeping and the
	 * deadline timer that calls run on each missed period.
	 */
	public static final class InstanceCache<TYPE>
	extends InstanceHistory.InstanceEntry<SampleRecord<TYPE>> implements Runnable {
		private final KeyedReaderCache<TYPE> cache;
		public ViewState viewState = ViewState.NEW;
		public InstanceState instanceState = InstanceState.ALIVE;
		/**
		 * Data-less record carrying the dispose or unregister change; read and take return it only
		 * while the queue is empty and the instance is not ALIVE.
		 */
		public SampleRecord<TYPE> invalidSample = null;
		/**
		 * Filled once, from the key fields of the first sample that reaches the caching step, when
		 * cacheFilterData is on.
		 */
		public Object [] filterData = null;

		/**
		 * Latest strength reported by each writer of this instance; a strongestStrength of -1
		 * means no writer has been counted.
		 */
		public Map<InstanceHandle, OwnershipStrength> writerStrengths = new ConcurrentHashMap<InstanceHandle, OwnershipStrength>();
		public int strongestStrength = -1;
		public InstanceHandle strongestWriter = null;

		/**
		 * Arrival time of the last sample that passed the filters, used for the minimum-separation
		 * check; the zero start makes the first sample always pass isExpired.
		 */
		public FixedTime sampleTime = new FixedTime(0);
		/**
		 * Newest source timestamp among samples already read or taken; under BY_SOURCE_TIMESTAMP
		 * ordering add_change drops any change older than it.
		 */
		public Time lastSourceTimestamp = null;

		public KeyedReaderCache<?>.AutoPurgeTask purgeTask = null;
		/**
		 * Reassigned on every startDeadline and not set to null by cancelDeadline.
		 */
		private ScheduledFuture<?> deadlineFuture = null;

		public InstanceCache(
				KeyedReaderCache<TYPE> cache,
				DDSIInstanceHandle h,
				Queue<SampleRecord<TYPE>> sQueue) {
			super(h, sQueue);
			this.cache = cache;
			// The participant is reached as the reader's parent's parent, and its config supplies
			// both static flags.
			bypassInstanceHandle = ((DomainParticipantImpl)cache.reader.getParent().getParent()).config.bypassInstanceHandle.value;
			cacheFilterData = ((DomainParticipantImpl)cache.reader.getParent().getParent()).config.cacheFilterData.value;
		}

		/**
		 * Runs once per deadline period until an ALIVE change restarts the timer, reporting the
		 * missed deadline for this instance's handle.
		 */
		@Override
		public final void run() {
			// Fire Request Deadline missed
			this.cache.reader.notifyDeadlineMissed(handle);
		}

		/**
		 * Cancels without interrupting a notification already running, then asks the participant
		 * scheduler to purge.
		 */
		public final synchronized void cancelDeadline() {
			if (this.deadlineFuture != null) {
				this.deadlineFuture.cancel(false);
				((DomainParticipantImpl)cache.reader.getParent().getParent()).scheduler.purge();
			}
		}

		/**
		 * The deadline period is both the initial delay and the interval; add_change calls
		 * cancelDeadline first, so the previous future is stopped before a new one replaces it.
		 */
		public final synchronized void startDeadline(Duration d) {
			this.deadlineFuture =
					((DomainParticipantImpl)cache.reader.getParent().getParent()).scheduler.scheduleAtFixedRate(
							this,
							d.getDuration(TimeUnit.NANOSECONDS),
							d.getDuration(TimeUnit.NANOSECONDS),
							TimeUnit.NANOSECONDS);
		}
	}

	/**
	 * Source of QoS, content filter, minimum separation, ownership mode and the status and
	 * listener hooks.
	 */
	protected final AbstractDataReader<TYPE> reader;
	private final KeyEncoder<TYPE> keyFactory;
	/**
	 * Invoked as a static method on a CDR stream to extract the key, and also handed to every
	 * stored SampleRecord.
	 */
	private final Method keyAccessor;
	protected final DestinationOrder.Kind destinationOrder;

	/**
	 * Strength 0, used for changes that carry no strength.
	 */
	private final OwnershipStrength defaultStrength;

	/**
	 * Shorthand with no key accessor and reception-time ordering.
	 */
	public KeyedReaderCache(
			AbstractDataReader<TYPE> reader,
			KeyEncoder<TYPE> keyFactory,
			int HistoryDepth) {

		this(reader, null, keyFactory, HistoryDepth, DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP);
	}

	public KeyedReaderCache(
			AbstractDataReader<TYPE> reader,
			Method keyAccessor,
			KeyEncoder<TYPE> keyFactory,
			int HistoryDepth,
			DestinationOrder.Kind destinationOrder) {

		super(HistoryDepth);
		this.reader = reader;
		this.keyAccessor = keyAccessor;
		this.keyFactory = keyFactory;
		this.destinationOrder = destinationOrder;

		this.defaultStrength = PolicyFactory.getPolicyFactory(CafeParticipantFactory.getServiceEnvironment()).OwnershipStrength().
				withValue(0);
	}

	/**
	 * Applies a writer's departure to every known instance with a null change, so the invalid
	 * samples it creates carry no change; listeners are triggered once per instance.
	 */
	@Override
	public void unregister_writer(
			DDSIInstanceHandle writerInstanceHandle,
			boolean disposeSamples) {

		this.lock.lock();
		try {
			for(ByteKeyHash h:this.map.keySet()){
				unregisterWriter(writerInstanceHandle, disposeSamples, this.map.get(h), null);
				this.reader.triggerListeners();
			}
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * Drops the writer's strength and rescans the rest: with {A:5, B:9}, removing A leaves 9 from
	 * B, and removing both leaves -1. Ties keep whichever writer the map iteration meets first,
	 * since only a strictly greater value replaces it.
	 */
	private void unregisterWriter(
			DDSIInstanceHandle writerInstanceHandle,
			boolean disposeSamples,
			InstanceCache<TYPE> instance,
			CacheChange change)
	{
		int value;
		instance.writerStrengths.remove(writerInstanceHandle);
		instance.strongestStrength = -1;
		for (InstanceHandle ih : instance.writerStrengths.keySet()) {
			if((value = instance.writerStrengths.get(ih).getValue()) > instance.strongestStrength){
				instance.strongestStrength = value;
				instance.strongestWriter = ih;
			}
		}

		// On dispose the deadline stops only once no writers remain, yet the instance is disposed
		// either way; without dispose, markNoWriters changes nothing while other writers are left.
		if (disposeSamples) {
			if (instance.writerStrengths.size() == 0) {
				instance.cancelDeadline();
			}

			disposeInstance(instance, change);
		} else {
			markNoWriters(instance, change);
		}
	}

	/**
	 * Does nothing for an instance already NOT_ALIVE_DISPOSED, so no second data-available signal
	 * is raised.
	 */
	private void disposeInstance(
			InstanceCache<TYPE> instance,
			CacheChange change) {

		try {
			if (instance.instanceState != InstanceState.NOT_ALIVE_DISPOSED) {
				instance.instanceState = InstanceState.NOT_ALIVE_DISPOSED;
				// Null data marks this as an invalid sample that only reports the state change.
				instance.invalidSample = new SampleRecord<TYPE>(null, change, null);

				// An infinite auto-purge delay leaves the disposed instance until it is taken;
				// otherwise one AutoPurgeTask per instance is reused and rescheduled.
				if (!this.reader.getQosChecked().getReaderDataLifecycle().getAutoPurgeDisposedSamplesDelay().isInfinite()) {
					if (instance.purgeTask == null) {
						instance.purgeTask = new KeyedReaderCache.AutoPurgeTask(instance.getHandle());
					}
					instance.purgeTask.schedulePurge(this.reader.getQosChecked().getReaderDataLifecycle().getAutoPurgeDisposedSamplesDelay());
				}
				signalDataAvailable();
			}
		} catch (AlreadyClosedException e) {
			LOG.debug("Caught an AlreadyClosedException while receiving a dispose message: drop it.");
		}
	}

	/**
	 * Moves an instance to NOT_ALIVE_NO_WRITERS only when its last writer is gone and it was not
	 * disposed; a disposed instance keeps that state.
	 */
	private void markNoWriters(
			InstanceCache<TYPE> instance,
			CacheChange change) {

		if (instance.writerStrengths.size() == 0) {
			if (instance.instanceState != InstanceState.NOT_ALIVE_DISPOSED) {
				instance.cancelDeadline();

				try {
					// The purge is scheduled only on entering the no-writers state, so a repeated
					// unregister does not push it back, though the state and invalid sample are
					// set again and data-available is signalled again.
					if (instance.instanceState != InstanceState.NOT_ALIVE_NO_WRITERS) {
						if (!this.reader.getQosChecked().getReaderDataLifecycle().getAutoPurgeNoWriterSamplesDelay().isInfinite()) {
							if (instance.purgeTask == null) {
								instance.purgeTask = new KeyedReaderCache.AutoPurgeTask(instance.getHandle());
							}
							instance.purgeTask.schedulePurge(this.reader.getQosChecked().getReaderDataLifecycle().getAutoPurgeNoWriterSamplesDelay());
						}
					}
				} catch (NullPointerException npe) {
					// ignored
				}

				instance.instanceState = InstanceState.NOT_ALIVE_NO_WRITERS;
				instance.invalidSample = new SampleRecord<TYPE>(null, change, null);
				signalDataAvailable();
			}
		}
	}

	/**
	 * Runs entirely under the lock. The handle is resolved and written back into the change before
	 * lookup; out-of-order source timestamps are rejected before any state changes; unregisters
	 * are handled before an instance could be created for them.
	 */
	@Override
	public void add_change(CacheChange change)
			throws OutOfResourcesException {

		this.lock.lock();
		try {
			DDSIInstanceHandle handle;

			boolean hasKey = ((DdsiTopicImpl)(this.reader.getTopicImpl())).getDdsiTopic().hasKey() == 1;

			// Reuses the change's own handle, unless bypassed, when the topic reports no key;
			// calls encode(null) when the topic reports a key; otherwise decodes the key from the
			// serialized payload with keyAccessor.
			if (!bypassInstanceHandle &&
					change.getInstanceHandle() != null &&
					!hasKey) {
				handle = change.getInstanceHandle();
			} else if (hasKey) {
				handle = this.keyFactory.encode(null);
			} else {
				TYPE key = null;
				CdrStream eh = null;

				try {

					eh = new EncapsulatedCdrPayload(change.getData_value().getSerializedPayload().toByteBuffer());
					// Any failure here, including an absent payload, logs and drops the change
					// without touching the cache.
					key = (TYPE) keyAccessor.invoke(null, eh);
					handle = this.keyFactory.encode(key);
				} catch (Exception e) {
					LOG.error("Unable to find instance from received sample value. The sample will NOT be inserted in the reader cache.");
					return;
				} finally {
					// The empty catch also absorbs eh still being null when the payload could not
					// be wrapped.
					try { eh.close(); } catch (Exception e) {}
				}
			}

			change.setInstanceHandle(handle);

			InstanceCache<TYPE> instance = this.map.get(handle);

			// lastSourceTimestamp moves only on read or take, so after reading a sample stamped 10
			// a change stamped 8 is dropped and one stamped 10 is kept. The check runs for every
			// change kind, disposes and unregisters included.
			if (this.destinationOrder == DestinationOrder.Kind.BY_SOURCE_TIMESTAMP) {
				if ((instance != null) && (instance.lastSourceTimestamp != null)) {
					if (instance.lastSourceTimestamp.compareTo(change.getWriterTimestamp()) > 0) {
						LOG.warn("Received sample with writer timestamp lower than a previously read sample. Drop it (SAMPLE_LOST) !");
						return;
					}
				}
			}

			// An unregister for an unknown instance creates nothing; listeners are still
			// triggered.
			if (change.getKind() == ChangeKind_t.NOT_ALIVE_UNREGISTERED) {
				if (instance != null) {
					unregisterWriter(change.getWriterInstanceHandle(), false, instance, change);
				}

				this.reader.triggerListeners();
				return;
			}

			// The history policy hears of the new instance first; the entry is keyed by a
			// ByteKeyHash built from the handle's two key-hash parts, and setHistory links that
			// key back to its entry.
			if (instance == null) {
				ByteKeyHash keyedHandle = new ByteKeyHash(handle.getKeyHash1(),handle.getKeyHash2());
				this.historyPolicy.onNewInstance();
				instance = createInstance2(keyedHandle);
				this.map.put(keyedHandle, instance);
				keyedHandle.setHistory(instance);
			}

			// Always store the writer strength internally.
			OwnershipStrength strength = change.getStrength() != null ? change.getStrength() : this.defaultStrength;
			DDSIInstanceHandle writerHandle = change.getWriterInstanceHandle();
			OwnershipStrength previousStrength = instance.writerStrengths.get(writerHandle);
			instance.writerStrengths.put(writerHandle, strength);
			// Check on exclusive mode
			if (this.reader.exclusiveOwnership) {
				// The strongest writer is recomputed only when a writer is new or its strength
				// changed. A greater value takes over at once; if the current strongest writer
				// reports less, all writers are rescanned, so A:10 dropping to 3 with B:7 hands
				// ownership to B. A newcomer equal to the current maximum does not take over.
				if ((previousStrength == null) || (strength.getValue() != previousStrength.getValue())) {
					if (strength.getValue() > instance.strongestStrength) {
						instance.strongestStrength = strength.getValue();
						instance.strongestWriter = writerHandle;
					} else if (writerHandle.equals(instance.strongestWriter)) {
						instance.strongestStrength = -1;
						for (InstanceHandle ih : instance.writerStrengths.keySet()) {
							int value;
							if ((value = instance.writerStrengths.get(ih).getValue()) > instance.strongestStrength) {
								instance.strongestStrength = value;
								instance.strongestWriter = ih;
							}
						}
					}
				}
			}

			// Insert the sample only if no exclusive reader or from the strongest writer.
			if (!this.reader.exclusiveOwnership || writerHandle.equals(instance.strongestWriter)) {
				// In exclusive mode, changes from weaker writers stop here after their strength is
				// recorded. An ALIVE change revives the instance and cancels any pending purge,
				// even if its payload is absent or it is filtered out.
				if (change.getKind() == ChangeKind_t.ALIVE) {
					instance.instanceState = InstanceState.ALIVE;

					if (instance.purgeTask != null) {
						instance.purgeTask.cancelPurge();
					}

					if (change.getData_value().getSerializedPayload() != null) {
						Duration minSeparation = this.reader.minSeparation;
						// With a 100 ms separation and the last stored sample at t, a sample
						// arriving at t+40 ms is discarded and one at t+150 ms is stored; a zero
						// separation stores everything.
						if (minSeparation.isZero() || isExpired(minSeparation, instance.sampleTime)) {
							SampleRecord<TYPE> sample = new SampleRecord<TYPE>(keyAccessor, change, null);

							if (cacheFilterData &&
									instance.filterData == null) {
								instance.filterData = DdsiDataReader.getKeyFields(sample.getData());
							}

							// sampleTime advances only for samples that pass the reader's filter,
							// so rejected samples do not restart the separation window.
							if (this.reader.filter == null || matchesFilter(sample, this.reader.filter)) {
								instance.sampleTime.setToNow();
								Queue<SampleRecord<TYPE>> sQueue = instance.getQueue();
								if(sQueue != null){
									// the history policy inserts the sample into the queue
									this.historyPolicy.insert(sample, sQueue);
								}
								signalDataAvailable();
							}
						}
					}

					// The deadline restarts on every ALIVE change from an accepted writer, whether
					// or not its sample was stored.
					if (!this.reader.getQosChecked().getDeadline().getPeriod().isInfinite()) {
						instance.cancelDeadline();
						instance.startDeadline(this.reader.getQosChecked().getDeadline().getPeriod());
					}
				} else if (change.getKind() == ChangeKind_t.NOT_ALIVE_DISPOSED) {
					disposeInstance(instance, change);
				} else if (change.getKind() == ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED) {
					// The writer is removed first, then the instance is disposed.
					unregisterWriter(change.getWriterInstanceHandle(), true, instance, change);
				}
			}

			this.reader.triggerListeners();
		} catch (AlreadyClosedException e) {
			LOG.debug("Caught an AlreadyClosedException while receiving a sample: drop it.");
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * Wall-clock milliseconds scaled to nanoseconds are compared with since plus duration; a since
	 * of exactly zero means nothing was stored yet, and equality counts as not expired.
	 */
	private static boolean isExpired(Duration duration, Time since) {
		if (since.getTime(TimeUnit.NANOSECONDS) == 0) {
			/* This is the first record being received */
			return true;
		}

		if ((System.currentTimeMillis() * 1000000)
				> (since.getTime(TimeUnit.NANOSECONDS) + duration.getDuration(TimeUnit.NANOSECONDS)))
		{
			/* It has been a long honourable wait, expired. */
			return true;
		} else {
			/* Bad timing, try again later */
			return false;
		}
	}

	/**
	 * historyDepth -1 means unbounded. Reception ordering gets a ConcurrentLinkedQueue, or a
	 * RingBufferQueue of historyDepth when bounded; source-timestamp ordering always gets a
	 * BoundedSkipListQueue, sized by historyDepth when bounded.
	 */
	protected final InstanceCache<TYPE> createInstance2(DDSIInstanceHandle h) {
		if (this.historyDepth == -1) {
			if (this.destinationOrder == DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP) {
				return new InstanceCache<TYPE>(this, h, new ConcurrentLinkedQueue<SampleRecord<TYPE>>());
			} else {
				return new InstanceCache<TYPE>(this, h, new BoundedSkipListQueue<SampleRecord<TYPE>>());
			}
		} else {
			if (this.destinationOrder == DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP) {
				return new InstanceCache<TYPE>(this, h, new RingBufferQueue<SampleRecord<TYPE>>(this.historyDepth));
			} else {
				return new InstanceCache<TYPE>(this, h, new BoundedSkipListQueue<SampleRecord<TYPE>>(this.historyDepth));
			}
		}
	}

	/**
	 * Copies matching samples of one instance into result without removing them and returns the
	 * running count, which the caller threads through so maxSamples spans all instances. The
	 * handle must be in the map; collectSamples either checks it or takes it from the key set.
	 */
	private int readSamples(
			List<Sample<TYPE>> result,
			DataReader.Selector<TYPE> selector,
			InstanceHandle handle,
			int count,
			boolean stateChange) {

		InstanceCache<TYPE> i = this.map.get(handle);

		if (selector.getDataState().getViewStates().contains(i.viewState) &&
				selector.getDataState().getInstanceStates().contains(i.instanceState)) {
			Queue<SampleRecord<TYPE>> sQueue = i.getQueue();
			if(sQueue != null){
				// An empty, not-ALIVE instance is reported through its invalid sample only when
				// there is no filter, since the record has no data to test; it is not cleared
				// here, so later reads return it again.
				if ((sQueue.size() == 0) && (i.instanceState != InstanceState.ALIVE) && (i.invalidSample != null)) {
					if (selector.getFilter() == null) {
						SampleRecord<TYPE> s = i.invalidSample;
						SampleInfo info = new SampleInfo(s.getSampleState(), i);
						result.add(new ReadSample<TYPE>(s, info));
						count++;
						if (stateChange) {
							s.setSampleState(SampleState.READ);
							if (i.lastSourceTimestamp == null || (i.lastSourceTimestamp.compareTo(s.getTimestamp()) < 0)) {
								i.lastSourceTimestamp = s.getTimestamp();
							}
						}
					}
				} else {
					// The queue's monitor is held while iterating. Collection stops at maxSamples,
					// where -1 means no limit; samples with a non-matching state or failing the
					// filter are skipped.
					synchronized (sQueue){
						for(SampleRecord<TYPE> s:sQueue){
							if (selector.getMaxSamples() != -1 &&
									count >= selector.getMaxSamples()) {
								break;
							}
							if (selector.getDataState().getSampleStates().contains(s.getSampleState()) &&
									matchesFilter(s, selector.getFilter(), selector.getFilterParameters())) {
								SampleInfo info = new SampleInfo(s.getSampleState(), i);
								result.add(new ReadSample<TYPE>(s, info));
								count++;
								if (stateChange) {
									s.setSampleState(SampleState.READ);
									if (i.lastSourceTimestamp == null || (i.lastSourceTimestamp.compareTo(s.getTimestamp()) < 0)) {
										i.lastSourceTimestamp = s.getTimestamp();
									}
									// Reading a real sample makes the instance NOT_NEW and
									// discards its pending invalid sample.
									i.viewState = ViewState.NOT_NEW;
									i.invalidSample = null;
								}
							}
						}
					}
				}
			}
		}

		this.reader.triggerListeners();
		return count;
	}

	/**
	 * Like readSamples but removes what it returns and always marks it READ; an invalid sample is
	 * handed out once, then cleared.
	 */
	private int takeSamples(
			List<Sample<TYPE>> result,
			DataReader.Selector<TYPE> selector,
			InstanceHandle h,
			int count,
			Iterator<ByteKeyHash> it) {

		InstanceCache<TYPE> i = this.map.get(h);

		if (i != null) {
			Queue<SampleRecord<TYPE>> sQueue = i.getQueue();
			if ((sQueue != null) &&
					selector.getDataState().getViewStates().contains(i.viewState) &&
					selector.getDataState().getInstanceStates().contains(i.instanceState)) {
				if ((sQueue.size() == 0) && (i.instanceState != InstanceState.ALIVE) && (i.invalidSample != null)) {
					if (selector.getFilter() == null) {
						SampleRecord<TYPE> s = i.invalidSample;
						SampleInfo info = new SampleInfo(s.getSampleState(), i);
						result.add(new ReadSample<TYPE>(s, info));
						count++;
						s.setSampleState(SampleState.READ);
						if (i.lastSourceTimestamp == null || (i.lastSourceTimestamp.compareTo(s.getTimestamp()) < 0)) {
							i.lastSourceTimestamp = s.getTimestamp();
						}
						i.invalidSample = null;
					}
				} else {
					// Rotates the queue: each sample present at the start is polled and either
					// taken or offered back, with the loop bounded by the starting size. Once
					// maxSamples is reached, the remaining samples are just offered back.
					int previousCount = sQueue.size();
					for (int queueCount = 0; queueCount < previousCount; queueCount++) {
						SampleRecord<TYPE> s;
						if ((s = sQueue.poll()) != null) {
							if (selector.getDataState().getSampleStates().contains(s.getSampleState()) &&
									matchesFilter(s, selector.getFilter(), selector.getFilterParameters()) &&
									(selector.getMaxSamples() == -1 || count < selector.getMaxSamples())) {
								// Keeps the inherited sampleCount in step with each sample
								// removed.
								this.sampleCount--;
								SampleInfo info = new SampleInfo(s.getSampleState(), i);
								result.add(new ReadSample<TYPE>(s, info));
								count++;
								s.setSampleState(SampleState.READ);
								if (i.lastSourceTimestamp == null || (i.lastSourceTimestamp.compareTo(s.getTimestamp()) < 0)) {
									i.lastSourceTimestamp = s.getTimestamp();
								}
								i.viewState = ViewState.NOT_NEW;
								i.invalidSample = null;
							} else {
								sQueue.offer(s);
							}
						}
					}
					// A not-ALIVE instance whose queue is now empty is removed; removeInstance
					// gets the caller's key iterator, which is null when a single instance was
					// selected.
					if ((sQueue.size() == 0) &&
							(i.instanceState != InstanceState.ALIVE)) {
						removeInstance(h, it);
					}
				}
			}
		}

		this.reader.triggerListeners();
		return count;
	}

	/**
	 * Read when takeSamples is false, take otherwise. A selected instance must be non-nil and
	 * present, or IllegalArgumentException is thrown; without one, instances are visited in
	 * key-set order until maxSamples is met. resetState only affects reads.
	 */
	@SuppressWarnings("unchecked")
	public final int collectSamples(
			List<Sample<TYPE>> dst,
			org.omg.dds.sub.DataReader.Selector<TYPE> selector,
			boolean takeSamples,
			boolean resetState) {

		this.lock.lock();
		try {
			int count = 0;
			if (selector.getInstance() != null) {
				if (selector.getInstance().isNil()) {
					throw new IllegalArgumentException("Cannot use a Selector with a nilHandle");
				}
				if (this.map.get((ByteKeyHash) selector.getInstance()) == null) {
					throw new IllegalArgumentException("Invalid InstanceHandle for this DataReader: " + selector.getInstance());
				}
				if (takeSamples) {
					count = takeSamples(dst, selector, selector.getInstance(), 0, null);
				} else {
					count = readSamples(dst, selector, selector.getInstance(), 0, resetState);
				}
			} else {
				Iterator<ByteKeyHash> it = this.map.keySet().iterator();
				InstanceHandle handle;
				while (it.hasNext() &&
						(selector.getMaxSamples() == -1 || count < selector.getMaxSamples())) {
					handle = it.next();
					if (takeSamples) {
						count = takeSamples(dst, selector, handle, count, it);
					} else {
						count = readSamples(dst, selector, handle, count, resetState);
					}
				}
			}

			// The flag is cleared under the reader's monitor, the same monitor signalDataAvailable
			// holds while setting it.
			synchronized (this.reader) {
				Status status = this.reader.getStatus(DataAvailableStatus.class);
				((ResettableStatus)status).setFlag(false);;
			}

			this.reader.triggerListeners();
			return count;
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * A null filter accepts every record; add_change passes no parameters, so the varargs array is
	 * empty there.
	 */
	private static boolean matchesFilter(
			SampleRecord record,
			DataReader.Filter filter,
			Object... filterParameters) {

		if (filter == null) {
			return true;
		}

		return filter.match(record.getData(), filterParameters);
	}

	public final KeyEncoder<TYPE> getKeyFactory() {
		return this.keyFactory;
	}

	/**
	 * Sets the DataAvailable flag and notifies the reader; collectSamples clears it again after
	 * each read or take.
	 */
	protected final void signalDataAvailable() {
		Status s;
		synchronized (this.reader) {
			s = this.reader.getStatus(DataAvailableStatus.class);
			((ResettableStatus)s).setFlag(true);
			this.reader.notifyStatus(s);
		}
	}

	/**
	 * Non-static so it can use the owning cache's reader; one per instance, run once after the
	 * auto-purge delay to unregister that instance through the inherited unregisterInstance.
	 */
	public final class AutoPurgeTask implements Runnable {
		private DDSIInstanceHandle instanceHandle;
		private ScheduledFuture<?> purgeFuture = null;

		public AutoPurgeTask(DDSIInstanceHandle ih) {
			this.instanceHandle = ih;
		}

		@Override
		public final void run() {
			unregisterInstance(this.instanceHandle);
		}

		/**
		 * Nulling the future makes a repeated call do nothing.
		 */
		public final synchronized void cancelPurge() {
			if (this.purgeFuture != null) {
				this.purgeFuture.cancel(false);
				((DomainParticipantImpl)reader.getParent().getParent()).scheduler.purge();
				purgeFuture = null;
			}
		}

		/**
		 * Cancelling first keeps at most one pending purge per task, so a later dispose or
		 * no-writers transition replaces the earlier schedule.
		 */
		public final synchronized void schedulePurge(Duration d) {
			cancelPurge();
			purgeFuture = ((DomainParticipantImpl)reader.getParent().getParent()).scheduler.schedule(
					this,
					d.getDuration(TimeUnit.NANOSECONDS),
					TimeUnit.NANOSECONDS);
		}
	}

	/**
	 * Routes the base-class hook to createInstance2 so both paths pick the same queue type.
	 */
	@Override
	protected final InstanceEntry createInstance(DDSIInstanceHandle h) {
		return createInstance2(h);
	}

	/**
	 * Returns null for a handle the cache does not hold.
	 */
	public final InstanceCache<TYPE> getInstance(InstanceHandle i) {
		return (InstanceCache<TYPE>) this.map.get(i);
	}
}
