package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.status.StatusImpl;
import com.quavivex.cafe.dcps.keys.InstanceHandleImpl;
import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.TopicKind_t;
import com.quavivex.cafe.ddsi.core.ModifiableTimeImpl;
import com.quavivex.cafe.ddsi.utils.CDRInputStream;
import com.quavivex.cafe.ddsi.utils.DDSIPayloadInputStream;
import com.quavivex.cafe.ddsi.utils.TimeHelper;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.TopicImpl;
import com.quavivex.cafe.utils.Loggers;
import com.quavivex.cafe.utils.history.CircularQueue;
import com.quavivex.cafe.utils.history.HistoryMap;
import com.quavivex.cafe.utils.history.LimitedConcurrentSkipListSet;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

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
import org.omg.dds.sub.Filter;
import org.omg.dds.sub.InstanceState;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.SampleState;
import org.omg.dds.sub.ViewState;
import org.slf4j.Logger;

/**
 * This class is an implementation of the {@link HistoryMap} adapted for the
 * needs of a {@link DataReader}.<br/>
 * More particularly, this {@link HistoryMap} will internally manage an
 * instance of {@link ReaderInstance} for each instance handle of the samples
 * the {@link DataReaderImpl} receives.<br/>
 * This structure will be used by the {@link DataReaderImpl} each time the
 * datareader reads or takes samples.
 */
public class ReaderHistoryCache<TYPE> extends HistoryMap<SampleData<TYPE>, ReaderHistoryCache.ReaderInstance<TYPE>> implements DDSIReaderHistoryCache {

	private static final Logger LOG = Loggers.LOGGER_GENERAL;

	static boolean readersIgnoreReceivedKeyHash = false;

	static boolean readersStoreKeyValues = false;

	protected final DestinationOrder.Kind destinationOrder;
	protected final AbstractDataReader<TYPE> reader;
	private final KeyHashEncoder<TYPE> keyHashEncoder;
	private final Method helperReadMethod;
	private final OwnershipStrength defaultOwnershipStrength;



	public static class ReaderInstance<TYPE> extends HistoryMap.Instance<SampleData<TYPE>> implements Runnable  {

		private final ReaderHistoryCache<TYPE> cache;

		public ViewState viewState = ViewState.NEW;
		public InstanceState instanceState = InstanceState.ALIVE;
		public SampleData<TYPE> instanceStateSample = null;
		public Object[] keyValues = null;
		public Map<InstanceHandle, OwnershipStrength> aliveWriters = new ConcurrentHashMap<InstanceHandle, OwnershipStrength>();
		/**
		 * -1 holds until a writer is counted, so the first writer with a non-negative strength
		 * becomes owner.
		 */
		public int maxOwnershipStrength = -1;
		public InstanceHandle currentOwner = null;
		/**
		 * Zero means nothing has been stored yet; see hasTimeSeparationExceeded.
		 */
		public ModifiableTimeImpl lastReceived = new ModifiableTimeImpl(0L);
		/**
		 * Latest available timestamp among samples handed out with a state change; used for
		 * source-timestamp ordering.
		 */
		public Time lastViewed = null;
		public ReaderHistoryCache<?>.InstancePurge purge = null;

		private ScheduledFuture<?> task = null;

		public ReaderInstance(ReaderHistoryCache<TYPE> cache, DDSIInstanceHandle handle, Queue<SampleData<TYPE>> queue) {
			super(handle, queue);
			this.cache = cache;
			// These static flags are shared by every cache and are overwritten each time a
			// ReaderInstance is built, so the most recently built instance's participant
			// configuration applies to all readers. Before the first instance exists, both keep
			// their initial false.
			readersIgnoreReceivedKeyHash = ((DomainParticipantImpl) cache.reader.getParent().getParent()).conf.READERS_IGNORERECEIVEDKEYHASH.value;
			readersStoreKeyValues = ((DomainParticipantImpl) cache.reader.getParent().getParent()).conf.READERS_STOREKEYVALUES.value;
		}

		@Override
		public void run() {
			cache.reader.deadlineMissed(this.handle);
		}

		public synchronized void cancelDeadline() {
			if (task != null) {
				task.cancel(false);
				((DomainParticipantImpl) cache.reader.getParent().getParent()).timer.purge();
			}
		}

		public synchronized void scheduleDeadline(Duration period) {
			// The first run comes one period after scheduling, then once per period until
			// cancelled, reporting a missed deadline for this handle each time.
			task = ((DomainParticipantImpl) cache.reader.getParent().getParent()).timer.scheduleAtFixedRate(this,
					period.getDuration(TimeUnit.NANOSECONDS),
					period.getDuration(TimeUnit.NANOSECONDS),
					TimeUnit.NANOSECONDS);
		}
	}


	/**
	 * Constructor for class {@value ReaderHistoryCache}.
	 *
	 * @param reader The {@see DataReaderImpl} using this instance.
	 * @param method The method {@value readData} which should be used to
	 *          create instances of data received from this
	 *          {@see DataReaderImpl}.
	 * @param encoder A reference to an actual {@see KeyHashEncoder} in order to
	 *          retrieve keys from the received serialized form.
	 * @param historyDepth The history depth of each instance (-1 for unlimited).
	 */
	public ReaderHistoryCache(AbstractDataReader<TYPE> reader, Method method, KeyHashEncoder<TYPE> encoder, int historyDepth) {
		this(reader, method, encoder, historyDepth, DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP);
	}


	/**
	 * Constructor for class {@value ReaderHistoryCache}.
	 *
	 * @param reader The {@see DataReaderImpl} using this instance.
	 * @param method The method {@value readData} which should be used to
	 *          create instances of data received from this
	 *          {@see DataReaderImpl}.
	 * @param encoder A reference to an actual {@see KeyHashEncoder} in order to
	 *          retrieve keys from the received serialized form.
	 * @param historyDepth The history depth of each instance (-1 for unlimited).
	 * @param dOrder The destination order kind used to order samples.
	 */
	public ReaderHistoryCache(AbstractDataReader<TYPE> reader, Method method, KeyHashEncoder<TYPE> encoder, int historyDepth, DestinationOrder.Kind dOrder) {
		super(historyDepth);
		this.reader = reader;
		this.helperReadMethod = method;
		keyHashEncoder = encoder;
		destinationOrder = dOrder;
		defaultOwnershipStrength = PolicyFactory.getPolicyFactory(DomainParticipantFactoryImpl.getServiceEnvironment()).OwnershipStrength().withValue(0);
	}




	/**
	 * Each run unregisters the instance. schedule cancels any earlier task first, so at most one
	 * purge is pending per object.
	 */
	public class InstancePurge implements Runnable {

		private DDSIInstanceHandle handle;
		private ScheduledFuture<?> task = null;

		public InstancePurge(DDSIInstanceHandle handle) {
			this.handle = handle;
		}

		@Override
		public void run() {
			unregisterInstance(handle);
		}

		public synchronized void cancel(boolean mayInterruptIfRunning){
			if(task!=null){
				task.cancel(false);
				((DomainParticipantImpl) reader.getParent().getParent()).timer.purge();
				task = null;
			}
		}

		public synchronized void schedule(Duration d) {
			cancel(false);
			task = ((DomainParticipantImpl) reader.getParent().getParent()).timer.schedule(this, d.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
		}
	}


	@Override
	public void unregister_writer(DDSIInstanceHandle writerHandle, boolean auto_dispose) {

		Lock lock = this.lock;
		lock.lock();
		try {

			// A null change is passed, so the resulting state samples refer to no change.
			for (InstanceHandleImpl handle : map.keySet()) {


				ReaderInstance<TYPE> instance = map.get(handle);
				unregister_writer_for_instance(writerHandle, auto_dispose, instance, null);

			}
			reader.trigger_rd_cond();
		} finally {
			lock.unlock();
		}

	}

	/**
	 * The owner is recomputed from the remaining writers. If none remain, maxOwnershipStrength
	 * falls back to -1 but currentOwner keeps the last handle.
	 */
	private void unregister_writer_for_instance(DDSIInstanceHandle writerHandle, boolean auto_dispose, ReaderInstance<TYPE> instance, CacheChange change) {
		// Update alive writers handles
		instance.aliveWriters.remove(writerHandle);
		// And update ownership, if any
		instance.maxOwnershipStrength = -1;
		for(InstanceHandle a_handle:instance.aliveWriters.keySet()) {
			int strength = instance.aliveWriters.get(a_handle).getValue();
			if(strength>instance.maxOwnershipStrength) {
				instance.maxOwnershipStrength = strength;
				instance.currentOwner = a_handle;
			}
		}
		if(auto_dispose){
			if(instance.aliveWriters.size() == 0){
				instance.cancelDeadline();
			}
			instanceToDispose(instance, change);
		}else{
			instanceToNotAlive(instance, change);
		}
	}

	/**
	 * Once disposed, a second dispose does nothing: no new state sample, no purge rescheduling and
	 * no notification. A NOT_ALIVE_DISPOSED_UNREGISTERED change relies on this, because it calls
	 * this method twice.
	 */
	private void instanceToDispose(ReaderInstance<TYPE> instance, CacheChange change){
		try{
			if(instance.instanceState != InstanceState.NOT_ALIVE_DISPOSED) {
				instance.instanceState = InstanceState.NOT_ALIVE_DISPOSED;

				// The state sample carries no data and no read method. Read and take return it
				// only when the queue is empty and no filter is set.
				instance.instanceStateSample = new SampleData<TYPE>(null, change, null);
				if(!reader.getQos().getReaderDataLifecycle().getAutoPurgeDisposedSamplesDelay().isInfinite()){
					if(instance.purge == null){
						instance.purge = new InstancePurge(instance.getHandle());
					}
					instance.purge.schedule(reader.getQos().getReaderDataLifecycle().getAutoPurgeDisposedSamplesDelay());
				}
				notifyReaderOfDataAvailable();
			}
		}catch(AlreadyClosedException e){
			LOG.debug("Caught an AlreadyClosedException while receiving a dispose message: drop it.");
		}
	}

	private void instanceToNotAlive(ReaderInstance<TYPE> instance, CacheChange change){
		// Disposal takes precedence over no-writers. The purge is scheduled only on the first move
		// to NOT_ALIVE_NO_WRITERS, but the state sample and the notification are produced on every
		// call that gets this far.
		if(instance.aliveWriters.size() == 0 && (instance.instanceState != InstanceState.NOT_ALIVE_DISPOSED)){
			instance.cancelDeadline();
			try{
				if(instance.instanceState != InstanceState.NOT_ALIVE_NO_WRITERS){
					if(!reader.getQos().getReaderDataLifecycle().getAutoPurgeNoWriterSamplesDelay().isInfinite()){
						if(instance.purge == null){
							instance.purge = new InstancePurge(instance.getHandle());
						}
						instance.purge.schedule(reader.getQos().getReaderDataLifecycle().getAutoPurgeNoWriterSamplesDelay());
					}
				}
			}catch(NullPointerException e){
			}
			instance.instanceState = InstanceState.NOT_ALIVE_NO_WRITERS;
			instance.instanceStateSample = new SampleData<TYPE>(null, change, null);
			notifyReaderOfDataAvailable();
		}
	}

	/**
	 * Implements the <b>main</b> {@link DDSIReaderHistoryCache} method in order
	 * to add a {@value CacheChange} instance to this
	 * {@value ReaderHistoryCache}.
	 */
	@Override
	public void add_change(CacheChange change) throws OutOfResourcesException {
		Lock lock = this.lock;
		lock.lock();


		try {

			DDSIInstanceHandle handle = null;
			// The handle is computed locally, rather than taken from the change, when the ignore
			// flag is set, when the change has no handle, or when this flag is true. With the flag
			// true, null is encoded and no payload is deserialized.
			boolean isKeyless = ((TopicImpl) reader.getTopic()).getDDSITopic().hasKey() == TopicKind_t.NO_KEY;

			if (((DomainParticipantImpl) reader.getParent().getParent()).conf.READERS_IGNORERECEIVEDKEYHASH.value || change.getInstanceHandle() == null || isKeyless) { // key hash is not present in received data.

				TYPE instanceData = null;
				// the data needs to be deserialized before InstanceHandle can be un/computed.
				if (!isKeyless) {
					CDRInputStream stream = null;
					try {
						stream = new DDSIPayloadInputStream(change.getData_value().getSerializedPayload().toByteBuffer());
						instanceData = (TYPE) helperReadMethod.invoke(null, stream);
						// compute the instance handle from keyed sample
						handle = keyHashEncoder.encode(instanceData);

					} catch (Exception e) {
						LOG.error("Unable to find instance from received sample value. The sample will NOT be inserted in the reader cache.");
						// The return still goes through the finally blocks, so the stream is
						// closed and the lock released, and the sample is dropped.
						return;
					}finally{
						try {
							if (null != stream) {
								stream.close();
							}
						} catch (Exception e) {
						}
					}

				}else{
					// compute the instance handle from keyless topic (i.e. encode null data)
					handle = keyHashEncoder.encode(null);
				}
			}else{
				// use the instance handle fetched from the change.
				handle = change.getInstanceHandle();
			}


			// The resolved handle is written back so the stored change carries it even when it was
			// computed here.
			change.setInstanceHandle(handle);
			ReaderInstance<TYPE> instance = map.get(handle);
			// With BY_SOURCE_TIMESTAMP, a sample whose writer timestamp is strictly older than the
			// latest one already read or taken is dropped. A sample with an equal timestamp is
			// kept. Nothing is dropped before the first read, while lastViewed is still null.
			if(destinationOrder == DestinationOrder.Kind.BY_SOURCE_TIMESTAMP && instance!=null && instance.lastViewed!=null){
				if(instance.lastViewed.compareTo(change.getWriterTimestamp())>0){
					LOG.warn("Received sample with writer timestamp lower than a previously read sample. Drop it (SAMPLE_LOST) !");
					return;
				}
			}


			// An unregister for an unknown instance is ignored and never creates one.
			if(change.getKind() == ChangeKind_t.NOT_ALIVE_UNREGISTERED){
				if(instance!=null){
					unregister_writer_for_instance(change.getWriterInstanceHandle(), false, instance, change);
				}
			}else{
				if (instance == null) {
					InstanceHandleImpl coreHandle = new InstanceHandleImpl(handle.getKeyHash1(), handle.getKeyHash2(), null);
					// The limit check runs before the instance is created and put in the map, so
					// if it throws, the map is unchanged.
					limitMgr.checkMaxInstances();

					// create a new instance. it (may) continue(s) and use its reference to the actual instance to retrieve sample infos, and to drop old values.
					instance = createNewInstance(coreHandle);
					map.put(coreHandle, instance);
					if(coreHandle != null){
						coreHandle.setInstance(instance);
					}
				}

				// Changes without a strength count as strength 0.
				OwnershipStrength strength = change.getStrength()!=null?change.getStrength():defaultOwnershipStrength;
				InstanceHandle writerHandle = change.getWriterInstanceHandle();
				// The old strength must be read before the put below, otherwise the change test
				// always sees equal values.
				OwnershipStrength oldStrength = instance.aliveWriters.get(writerHandle);
				// First store strength for later uses
				instance.aliveWriters.put(writerHandle, strength);
				if(reader.exclusiveOwnership) {
					// Ownership is recomputed only when this writer is new or its strength
					// changed. Example: A=10 owns and B=5; if A re-announces 3, then 3 is not
					// above 10 and A is the owner, so the rescan picks B with 5. A tie never takes
					// ownership away from the current owner.
					if(oldStrength==null || strength.getValue()!=oldStrength.getValue()) { // handle only if ownership strength may have changed
						if(strength.getValue()>instance.maxOwnershipStrength) { // New owner
							instance.maxOwnershipStrength = strength.getValue();
							instance.currentOwner = writerHandle;
						} else if(writerHandle.equals(instance.currentOwner)) { // Current owner's strength may have decreased, search for new owner
							instance.maxOwnershipStrength = -1;
							for(InstanceHandle a_handle:instance.aliveWriters.keySet()) {
								int strengthVal = instance.aliveWriters.get(a_handle).getValue();
								if(strengthVal>instance.maxOwnershipStrength) {
									instance.maxOwnershipStrength = strengthVal;
									instance.currentOwner = a_handle;
								}
							}
						}
					}
				}

				// Now we filter sample if there is an "exclusive ownership", which means
				// that writer whose handle is not the owner one must not be taken into
				// account
				if(!reader.exclusiveOwnership || writerHandle.equals(instance.currentOwner)) {
					if(change.getData_value()!=null && change.getData_value().isValid()){
						// New valid data stops any pending purge, so a revived instance is not
						// unregistered later.
						if(instance.purge!=null){
							instance.purge.cancel(false);
						}
						if(change.getData_value().getSerializedPayload()!=null){
							Duration minimum_separation = reader.minimum_separation;
							// A sample passes when the separation is zero, nothing was stored yet,
							// or the separation has passed. lastReceived is updated only when a
							// sample passes the content filter, so filtered-out samples do not
							// restart the window.
							if(minimum_separation.isZero() || hasTimeSeparationExceeded(minimum_separation, instance.lastReceived)){
								SampleData<TYPE> sample  = new SampleData<TYPE>(helperReadMethod, change, null);
								// Key values are captured once, from the first stored sample of
								// the instance.
								if (readersStoreKeyValues && (instance.keyValues == null)) {
									instance.keyValues = ((DataReaderImpl<TYPE>) reader).getKeyValues(sample.getData());
								}
								Filter<TYPE> contentFilter = reader.contentFilter;
								if(contentFilter==null || isFilterMatching(sample, contentFilter)){
									instance.lastReceived.setCurrentTime();
									Queue<SampleData<TYPE>> queue = instance.getQueue();
									if (null != queue) {
										limitMgr.tryToAdd(sample, queue);
									}
									notifyReaderOfDataAvailable();
								}
							}

						}

						// The deadline is restarted for every valid sample that passed ownership,
						// even if the payload is null or the sample was dropped by separation or
						// filter. The cancel must come first, because scheduleDeadline replaces
						// the task reference without cancelling the old one.
						if(!reader.getQos().getDeadline().getPeriod().isInfinite()){
							instance.cancelDeadline();
							instance.scheduleDeadline(reader.getQos().getDeadline().getPeriod());
						}

					}

					if ((change.getKind() == ChangeKind_t.ALIVE)) {
						instance.instanceState = InstanceState.ALIVE;

					}else if(change.getKind() == ChangeKind_t.NOT_ALIVE_DISPOSED){
						instanceToDispose(instance, change);
					}else if(change.getKind() == ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED){
						// Dispose runs first, so the unregister that follows finds the instance
						// already disposed and only updates writers, ownership and the deadline.
						instanceToDispose(instance, change);
						unregister_writer_for_instance(change.getWriterInstanceHandle(), true, instance, change);
					}
				}

			}


			reader.trigger_rd_cond();

		} catch(AlreadyClosedException e){
			LOG.debug("Caught an AlreadyClosedException while receiving a sample: drop it.");
		}finally {
			lock.unlock();
		}
	}

	private boolean hasTimeSeparationExceeded(Duration minimum_separation, Time lastReceived) {

		// A lastReceived of 0 means nothing has been stored yet. Otherwise, with lastReceived =
		// 1_000_000_000 ns and a 100 ms separation, only times after 1_100_000_000 ns pass;
		// equality fails.
		if(lastReceived.getTime(TimeUnit.NANOSECONDS)==0){
			return true;
		}


		long currentTime = TimeHelper.GetCurrentTimeNano();

		return currentTime > lastReceived.getTime(TimeUnit.NANOSECONDS) + minimum_separation.getDuration(TimeUnit.NANOSECONDS);
	}

	/**
	 * Depth -1 means unlimited. Reception order uses a FIFO queue and source order a skip-list
	 * set; a limited depth uses a CircularQueue or a bounded set of that size.
	 */
	@Override
	protected ReaderInstance<TYPE> createNewInstance(DDSIInstanceHandle handle) {
		if(historyDepth==-1) {
			if(destinationOrder == DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP){
				return new ReaderInstance<TYPE>(this, handle, new ConcurrentLinkedQueue<SampleData<TYPE>>());
			}
			return new ReaderInstance<TYPE>(this, handle, new LimitedConcurrentSkipListSet<SampleData<TYPE>>());
		}

		if(destinationOrder == DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP){
			return new ReaderInstance<TYPE>(this, handle, new CircularQueue<SampleData<TYPE>>(historyDepth));
		}
		return new ReaderInstance<TYPE>(this, handle, new LimitedConcurrentSkipListSet<SampleData<TYPE>>(historyDepth));

	}

	/**
	 * Tries to add to {@code result} samples of a particular instance matching some selection criteria
	 *
	 * @param result         The list to which add matched samples
	 * @param selector       The selection criteria (contains a filter instance)
	 * @param handle         The handle of the considered instance
	 * @param nbReadSamples  The cumulative number of samples read by successive calls to {@link #getSamples(List, org.omg.dds.sub.DataReader.Selector, boolean, boolean)} .
	 * @param changeState    Whether matched samples must be actually flaged as {@link SampleState#READ}
	 * @return               The updated cumulative number of samples read
	 */
	private int getSamples(List<Sample<TYPE>> result, DataReader.Selector<TYPE> selector, InstanceHandle handle, int nbReadSamples, boolean changeState) {
		ReaderInstance<TYPE> instance = map.get(handle);
		if(selector.getDataState().getViewStates().contains(instance.viewState)
				&& selector.getDataState().getInstanceStates().contains(instance.instanceState)){
			Queue<SampleData<TYPE>> queue = instance.getQueue();
			if (null != queue) {
				// An instance that is not ALIVE and has no samples left still yields its data-less
				// state sample, so the application sees the state change. Read leaves
				// instanceStateSample set, so later reads return it again; take clears it.
				if(queue.size()==0
						&& instance.instanceState != InstanceState.ALIVE
						&& instance.instanceStateSample!=null){

					if(((SelectorImpl<TYPE>) selector).getFilter()==null){
						SampleData<TYPE> sampleData = instance.instanceStateSample;
						SampleInfo info = new SampleInfo(sampleData.getSampleState(), instance);
						result.add(new SampleImpl<TYPE>(sampleData,info));
						nbReadSamples++;
						if(changeState){
							sampleData.setSampleState(SampleState.READ);
							if(instance.lastViewed==null || instance.lastViewed.compareTo(sampleData.getAvailableTimestamp())<0){
								instance.lastViewed = sampleData.getAvailableTimestamp();
							}
						}
					}


				}else{
					int nbBefore = nbReadSamples;
					synchronized(queue) {
						Iterator<SampleData<TYPE>> it = queue.iterator();
						while (it.hasNext()) {
							// Parsing all available samples from the concerned DDSI cache (for the 'instance handle' at stake).
							if (selector.getMaxSamples() == -1 || nbReadSamples < selector.getMaxSamples()) {
								SampleData<TYPE> sampleData = it.next();
								// Create applicable SampleInfos in case the current SampleData matches the state
								if(selector.getDataState().getSampleStates().contains(sampleData.getSampleState())){
									// Apply filter if necessary
									if (isFilterMatching(sampleData, ((SelectorImpl<TYPE>) selector).getFilter(), ((SelectorImpl<TYPE>) selector).getFilterParameters())) {

										SampleInfo info = new SampleInfo(sampleData.getSampleState(), instance);
										result.add(new SampleImpl<TYPE>(sampleData, info));
										nbReadSamples++;

										if(changeState){
											// only read/take may change the sample state and trigger instance related data.
											sampleData.setSampleState(SampleState.READ);
											if(instance.lastViewed==null || instance.lastViewed.compareTo(sampleData.getAvailableTimestamp())<0){
												instance.lastViewed = sampleData.getAvailableTimestamp();
											}
											// Only a real data sample discards the pending state
											// sample (and marks the instance NOT_NEW below).
											instance.instanceStateSample = null;
										}
									}
								}
							} else {
								break;
							}
						}
					}
					// Set after the loop, so every sample read shows the view state from before.
					if(changeState && nbReadSamples > nbBefore){
						instance.viewState = ViewState.NOT_NEW;
					}
				}

			}
		}

		return nbReadSamples;
	}

	/**
	 * Same function as {@link #getSamples}, but remove matched samples from {@code instance}
	 *
	 * @param result         The list to which add matched samples
	 * @param selector       The selection criteria
	 * @param handle         The handle of the considered instance
	 * @param nbReadSamples  The cumulative number of samples read by successive calls to {@link #getSamples(List, org.omg.dds.sub.DataReader.Selector, boolean, boolean)} .
	 * @param iterator       An iterator over the records that identify the different instances of
	 *                       the {@code DataReader}. This iterator is used in an opportunistic way:
	 *                       if we loop over all samples for the instance under consideration, then the
	 *                       iterator will be positioned on the next instance record.
	 * @return               The updated cumulative number of samples read and removed from cache.
	 */
	private int removeSamples(List<Sample<TYPE>> result, DataReader.Selector<TYPE> selector, InstanceHandle handle, int nbReadSamples, Iterator<InstanceHandleImpl> iterator) {
		ReaderInstance<TYPE> instance = map.get(handle);
		if (instance != null) {
			Queue<SampleData<TYPE>> queue = instance.getQueue();
			if (null != queue && selector.getDataState().getViewStates().contains(instance.viewState)
					&& selector.getDataState().getInstanceStates().contains(instance.instanceState)) {


				if(queue.size()==0
						&& instance.instanceState != InstanceState.ALIVE
						&& instance.instanceStateSample!=null){

					if(((SelectorImpl<TYPE>) selector).getFilter()==null){
						SampleData<TYPE> sampleData = instance.instanceStateSample;

						SampleInfo info = new SampleInfo(sampleData.getSampleState(), instance);
						result.add(new SampleImpl<TYPE>(sampleData,info));
						nbReadSamples++;

						sampleData.setSampleState(SampleState.READ);
						if(instance.lastViewed==null || instance.lastViewed.compareTo(sampleData.getAvailableTimestamp())<0){
							instance.lastViewed = sampleData.getAvailableTimestamp();
						}
						// Taking the state sample does not remove the instance; removal happens
						// only through the queue branch below.
						instance.instanceStateSample = null;
					}


				}else{



					// Take walks the queue exactly once by snapshotting its size: each sample is
					// polled and either returned or kept aside, and kept samples are offered back
					// once the loop ends. In a FIFO queue the kept samples end in their original
					// order, and no sample is visited twice. Once maxSamples is reached the loop
					// still runs to the end, only keeping samples aside.
					int nbSamples = queue.size();
					List<SampleData<TYPE>> kept = new ArrayList<SampleData<TYPE>>();
					int nbBefore = nbReadSamples;
					for (int i = 0; i < nbSamples; i++) {
						SampleData<TYPE> sampleData = queue.poll();
						if (null != sampleData) {
							if(selector.getDataState().getSampleStates().contains(sampleData.getSampleState())){
								if (isFilterMatching(sampleData, ((SelectorImpl<TYPE>) selector).getFilter(), ((SelectorImpl<TYPE>) selector).getFilterParameters())
										&& (selector.getMaxSamples() == -1 || nbReadSamples < selector.getMaxSamples())) {
									samplesCount--;
									SampleInfo info = new SampleInfo(sampleData.getSampleState(), instance);
									result.add(new SampleImpl<TYPE>(sampleData, info));
									nbReadSamples++;

									sampleData.setSampleState(SampleState.READ);
									if(instance.lastViewed==null || instance.lastViewed.compareTo(sampleData.getAvailableTimestamp())<0){
										instance.lastViewed = sampleData.getAvailableTimestamp();
									}
									instance.instanceStateSample = null;
								} else {
									kept.add(sampleData);
								}

							}else{
								kept.add(sampleData);
							}
						}
					}
					for (SampleData<TYPE> keptSample : kept) {
						queue.offer(keptSample);
					}
					// Set after the loop, so every sample taken shows the view state from before.
					if(nbReadSamples > nbBefore){
						instance.viewState = ViewState.NOT_NEW;
					}
					// Only take removes an instance from the cache, and only once its queue is
					// empty and it is no longer ALIVE. The iterator is passed so removal can go
					// through it while getSamples is still looping over the key set.
					if(queue.size()==0 && instance.instanceState != InstanceState.ALIVE){
						unregisterInstance(handle, iterator);
					}



				}
			}
		}
		return nbReadSamples;
	}

	/**
	 * <b>Main</b> method for {@link DataReaderImpl}
	 *
	 * @param result  The structure into which samples will be returned to the application
	 * @param selector The Selector object, containing all the necessary
	 *                parameters to ready/take samples from the collection.
	 * @param remove {@code true} means take, {@code false} means read
	 * @param changeState Only applies when {@code remove==false}: whether to flag matched samples as {@link SampleState#READ}
	 * @return The number of samples actually read/removed.
	 */
	public int getSamples(List<Sample<TYPE>> result, DataReader.Selector<TYPE> selector, boolean remove, boolean changeState) {

		Lock lock = this.lock;
		lock.lock();
		try {
			int nbReadSamples = 0;
			// A specific instance must be non-nil and present in this cache, otherwise
			// IllegalArgumentException is thrown.
			if (selector.getInstance() != null) {
				if (selector.getInstance().isNil()) {
					throw new IllegalArgumentException("Cannot use a Selector with a nilHandle");
				}

				if(null == map.get(selector.getInstance())){
					throw new IllegalArgumentException("Invalid InstanceHandle for this DataReader: " + selector.getInstance());
				}

				nbReadSamples = remove
						? removeSamples(result, selector, selector.getInstance(), nbReadSamples, null)
						: getSamples(result, selector, selector.getInstance(), nbReadSamples, changeState);
			} else {
				Iterator<InstanceHandleImpl> iterator = map.keySet().iterator();
				// Only one branch of the ternary runs, so next() is called once per pass. The loop
				// stops as soon as the limit is reached.
				while (iterator.hasNext() &&
						(selector.getMaxSamples() == -1
						|| nbReadSamples < selector.getMaxSamples())) {
					nbReadSamples = remove
							? removeSamples(result, selector, iterator.next(), nbReadSamples, iterator)
							: getSamples(result, selector, iterator.next(), nbReadSamples, changeState);
				}
			}
			// A read that changes no state (a read condition's check) leaves the flag and the read
			// conditions alone.
			if (!changeState) {
				return nbReadSamples;
			}
			// The flag is reset after every other read or take, even one that returned nothing.
			// Holding the reader monitor keeps this from interleaving with notifyReaderOfDataAvailable.
			synchronized(reader){
				// Reset the data available status flag.
				((StatusImpl)reader.get(DataAvailableStatus.class)).setFlag(false);
			}
			reader.trigger_rd_cond();
			return nbReadSamples;

		} finally {
			lock.unlock();
		}
	}

	/**
	 * Checks whether sample's content matches provided filter
	 *
	 * @param sampleData       The sample to be checked
	 * @param filter           The filter under consideration. Can be {@code null}, in which case  {@code true} is returned
	 * @param filterParameters Parameters of the filter. Can be null.
	 * @return {@code true} if {@code filter} is null or if sample matches {@code filter}.
	 */
	private boolean isFilterMatching(SampleData<TYPE> sampleData, Filter<TYPE> filter, Object... filterParameters) {
		if (filter == null) {
			return true;
		}
		return filter.match(sampleData.getData(), filterParameters);
	}

	public KeyHashEncoder<TYPE> getKeyHashEncoder() {
		return keyHashEncoder;
	}

    /**
     * The flag is set and the status triggered under the reader monitor, the same monitor
     * getSamples uses to reset it.
     */
    protected void notifyReaderOfDataAvailable() {
        synchronized(reader){
            Status status = reader.get(DataAvailableStatus.class);
            ((StatusImpl)status).setFlag(true);
            reader.trigger(status);
        }

    }


    public ReaderInstance<TYPE> getReaderInstance(InstanceHandle handle){
    	return map.get(handle);
    }

	public interface Matcher<TYPE> {
		boolean matches(TYPE value);
	}
}
