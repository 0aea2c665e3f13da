/*
 * Keeps the samples a data reader has received, grouped into per-instance queues, and serves read
 * and take requests from them while holding the lock it shares with HistoryCache. add_change works
 * out each sample's instance handle. It drops samples that arrive out of source-timestamp order,
 * creates instances on first sight, tracks writer ownership strength and enqueues the samples that
 * pass the reader's filter. retrieveSamples visits one instance or every instance and hands each
 * to takeSamples, which polls samples out of the queue, or to readSamples, which leaves them
 * queued. It then clears the data-available flag. Most paths end by calling the reader's
 * triggerPending.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.utils.CdrBuffer;
import com.quavivex.cafe.ddsi.utils.PayloadHeaderBuffer;
import com.quavivex.cafe.core.status.MutableStatus;
import com.quavivex.cafe.dcps.keys.KeyExtractor;
import com.quavivex.cafe.dcps.keys.KeyHashInstance;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.DdsiTopicImpl;
import com.quavivex.cafe.utils.CafeLoggers;
import com.quavivex.cafe.utils.history.BoundedSkipListQueue;
import com.quavivex.cafe.utils.history.HistoryCache;
import com.quavivex.cafe.utils.history.RingBuffer;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.omg.dds.core.AlreadyClosedException;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.OutOfResourcesException;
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

/**
 * 
 * Implements a Reader Cache.
 * 
 *
 * @param <TYPE> The data type
 */
public class DataReaderCache<TYPE> extends HistoryCache implements DDSIReaderHistoryCache 
{
    private static final Logger LOG = CafeLoggers.DDS;
    /**
     * Set from the participant's configuration in the constructor; when true, add_change
     * recomputes the instance handle even if the change already carries one.
     */
    boolean useChangeHandle = false;
	boolean useSourceTimestamp = false;

	/**
	 * Picks the queue type in createInstance2 and, when BY_SOURCE_TIMESTAMP, turns on the
	 * out-of-order drop in add_change.
	 */
	protected final DestinationOrder.Kind destinationOrder;
    protected final DataReaderImpl<TYPE> reader;
	private final KeyExtractor<TYPE> keyBuilder;
	/**
	 * Called reflectively with a null receiver on the decoded payload, so it must be a static
	 * method; it is also handed to every CachedSample.
	 */
	private final Method keyExtractor;
	/**
	 * Strength 0, used for any change that carries no ownership strength of its own.
	 */
	private final OwnershipStrength defaultStrength;


	/**
	 * Shorter form with no key-extraction method and reception-timestamp ordering.
	 */
	public DataReaderCache(DataReaderImpl<TYPE> dataReader, KeyExtractor<TYPE> keyBuilder, int historyDepth){
		this(dataReader, null, keyBuilder, historyDepth, DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP);
	}

	public DataReaderCache(DataReaderImpl<TYPE> dataReader, Method keyExtractor, KeyExtractor<TYPE> keyBuilder, int historyDepth, DestinationOrder.Kind destinationOrder){
		super(historyDepth);
		this.reader           = dataReader;
		this.keyExtractor     = keyExtractor;
		this.keyBuilder       = keyBuilder;
		this.destinationOrder = destinationOrder;
		defaultStrength = PolicyFactory.getPolicyFactory(DomainParticipantFactoryImpl.getServiceEnvironment()).
		        OwnershipStrength().
		        withValue(0);
		        // The reader's parent's parent is cast to DomainParticipantImpl to reach its
		        // configuration options.
		        useChangeHandle = ((DomainParticipantImpl) dataReader.getParent().getParent()).configOptions.changeHandleOption.value;
		        useSourceTimestamp = ((DomainParticipantImpl) dataReader.getParent().getParent()).configOptions.sourceTimestampOption.value;
	}
	
	/**
	 * Removes the given writer from every instance
	 */
	@Override
	public void unregister_writer(DDSIInstanceHandle writerInstance, boolean disposeFlag)
	{
		// Each instance drops the samples of this writer, and triggerPending runs once per
		// instance inside the loop.
		lock.lock();
		try{
			for(KeyHashInstance key : map.keySet()){
				map.get(key).removeSample(writerInstance, disposeFlag, null);
				reader.triggerPending();
			}
		}finally{
			lock.unlock();
		}
	}


	/**
	 * Adds a cache change to the cache
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void add_change(CacheChange change) throws OutOfResourcesException
	{
		// The lock is held for the whole method; the early returns below still release it through
		// the finally block, but they skip triggerPending.
		lock.lock();
		try{
			DDSIInstanceHandle ih = null;
			/**
			 * Get the InstanceHandle for the sample
			 */
			boolean isKeyed = (((DdsiTopicImpl<?>) reader.topicChecked()).getDdsiTopic().hasKey() == 1)?true:false;
			// The handle is recomputed when the configuration asks for it, when the change has
			// none, or when the topic is keyed; otherwise the handle already on the change is used
			// as is.
			if(useChangeHandle || (change.getInstanceHandle() == null) || isKeyed == true){
				if(isKeyed == false){
					CdrBuffer payload = null;
					TYPE value;
					try{
						// The serialized payload is wrapped so the static extractor can decode a
						// value, and the key builder then turns that value into a handle.
						payload = new PayloadHeaderBuffer((change.getData_value().getSerializedPayload().toByteBuffer()));
						value = (TYPE) this.keyExtractor.invoke(null, payload);
						ih = keyBuilder.extractInstanceHandle(value);
					} catch (Exception e) {
					    LOG.error("Unable to find instance from received sample value. The sample will NOT be inserted in the reader cache.");
						// The sample is dropped: the inner finally still closes the payload and
						// the outer one unlocks, but triggerPending is not called.
						return;
					} finally{
                        try {
                            if(payload != null){
                                payload.close();
                            }
                        } catch (Exception e) {
                            // ignore errors while releasing the buffer
                        }
                    }
				}else{
					/* 
					 * In this case a valid key has been calculated into the KeyHash.
					 * Pass null since the value can't be used inside the method.
					 */
					ih = keyBuilder.extractInstanceHandle(null);
				}
			}else{
				ih = change.getInstanceHandle();
			}

			// The resolved handle is written back onto the change, so everything that sees the
			// change afterwards uses the same handle.
			change.setInstanceHandle(ih);

			ReaderInstance<TYPE> instance = map.get(ih);            
			if (destinationOrder == DestinationOrder.Kind.BY_SOURCE_TIMESTAMP && change.getWriterTimestamp() == null) {
			    LOG.warn("DataReader on topic {} has QoS DestinationOrder(BY_SOURCE_TIMESTAMP) and it received a sample without writer timestamp. The ordering of this sample cannot be guaranteed.", reader.topicChecked().getName());
			}

			// Source-order drop: for example, if the instance timestamp is 10 and the writer
			// timestamp is 8, compareTo is positive and the sample is discarded. An equal
			// timestamp is accepted. The instance timestamp only moves when samples are read or
			// taken.
			if (   (destinationOrder == DestinationOrder.Kind.BY_SOURCE_TIMESTAMP)
			    && (instance != null) 
			    && (instance.timestamp != null)
			    && (change.getWriterTimestamp() != null)
			    && (instance.timestamp.compareTo(change.getWriterTimestamp()) > 0)){
				LOG.warn("Received sample with writer timestamp lower than a previously read sample. Drop it (SAMPLE_LOST) !");
				return;
			}

			// An unregister never creates an instance; it only strips this writer's samples from
			// an instance that already exists.
			if(change.getKind() != ChangeKind_t.NOT_ALIVE_UNREGISTERED){
				if (null == instance)
				{
					// create instance from cache
					DDSIInstanceHandle ddsiIH = new KeyHashInstance(ih.getKeyHash1(), ih.getKeyHash2());

					// make room if there are resource limits
					limits.enforceLimits();

					instance = createInstance2(ddsiIH);

					map.put((KeyHashInstance)ddsiIH, instance);
					((KeyHashInstance)ddsiIH).setHistory(instance);
				}

				// The per-writer strength is recorded on every change, and the previous value is
				// kept so the next step can tell whether it changed.
				OwnershipStrength writerStrength = (change.getStrength() != null)?change.getStrength():defaultStrength;
				DDSIInstanceHandle owner = change.getWriterInstanceHandle();
				OwnershipStrength previousStrength = instance.ownershipStrengths.get(owner);
				instance.ownershipStrengths.put(owner, writerStrength);

				// The owner is recomputed only under exclusive ownership, and only when the writer
				// is new or its strength changed. A strictly higher strength takes over outright.
				// If the current owner weakened, every writer is rescanned from -1. For example,
				// owner A=5 and B=3; A drops to 2, so the rescan picks B. On ties the first writer
				// met in iteration wins.
				if(reader.exclusiveOwnership && ((previousStrength == null) || (writerStrength.getValue() != previousStrength.getValue()))){
					if (writerStrength.getValue() > instance.topStrength){
						instance.topStrength=writerStrength.getValue();
						instance.topOwner = owner;
					}else{
						if(owner.equals(instance.topOwner)){
							int strength = instance.topStrength;
							instance.topStrength = -1;
							for (InstanceHandle i_iter : instance.ownershipStrengths.keySet()){
								strength = instance.ownershipStrengths.get(i_iter).getValue();
								if(strength > instance.topStrength){
									instance.topStrength = strength;
									instance.topOwner = i_iter;
								}
							}
						}
					}
				}

				// Under exclusive ownership, changes from writers other than the top owner are
				// ignored completely, state changes included.
				if (!reader.exclusiveOwnership || owner.equals(instance.topOwner)){
					// Valid data resets the purge timer. It enqueues the sample when it has a
					// payload and passes the reader's filter, which is called with no parameters.
					// It restarts the deadline timer when the deadline is finite.
					if (change.getData_value() != null && change.getData_value().isValid()){
						if (instance.purgeTimer != null){
							instance.purgeTimer.reset();
						}
						if (change.getData_value().getSerializedPayload() != null){
							CachedSample<TYPE> sample = new CachedSample<TYPE>(keyExtractor, change, null);
							DataReader.Filter<? super TYPE> filter = reader.filter;

							if((null == filter) || DataReaderCache.<TYPE>matchesFilter(sample, filter)){
								instance.enqueue(sample);
							}
						}
						if (!reader.getOpenQos().getDeadline().getPeriod().isInfinite()){
							instance.cancelPeriodic();
							instance.startPeriodic(reader.getOpenQos().getDeadline().getPeriod());
						}
					}if (change.getKind() == ChangeKind_t.ALIVE){
						instance.instanceState = InstanceState.ALIVE;
					}else if (change.getKind() == ChangeKind_t.NOT_ALIVE_DISPOSED){
						instance.onDispose(change);
					}else if (change.getKind() == ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED){
						instance.onDispose(change);
						// Disposed-and-unregistered both marks the dispose and removes this
						// writer's samples with the dispose flag set.
						instance.removeSample(change.getWriterInstanceHandle(), true, change);
					}
				}
			}else{
				if (instance != null){
					instance.removeSample(change.getWriterInstanceHandle(), false, change);
				}
			}

			// Runs once per accepted or ignored change, but not after either early return.
			reader.triggerPending();
		}catch (AlreadyClosedException e){
		    // A change that arrives after the reader has closed is discarded with only a debug
		    // log.
		    LOG.debug("Caught an AlreadyClosedException while receiving a sample: drop it.");
		}finally{
			lock.unlock();
		}
	}
	


	final void enqueueSample(CachedSample<TYPE> sample, Queue<CachedSample<TYPE>> queue)
	{
		// Samples enter a queue through the cache's limits object rather than being offered to the
		// queue directly.
		limits.add(sample, queue);
	}
	

 	/**
 	 * The queue kind depends on depth and ordering. Depth -1 gives an unbounded queue: a
 	 * ConcurrentLinkedQueue for reception order, or an unbounded BoundedSkipListQueue otherwise.
 	 * Any other depth gives a RingBuffer or a BoundedSkipListQueue sized to that depth.
 	 */
 	protected final ReaderInstance<TYPE> createInstance2(DDSIInstanceHandle handle)
	{
			// -1 means an unlimited history depth
			if (this.historyDepth == -1)
			{
				if (destinationOrder == DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP)
				{
					return new ReaderInstance<TYPE>(this, handle, 
						new ConcurrentLinkedQueue<CachedSample<TYPE>>());
				}
				else
				{
					return new ReaderInstance<TYPE>(this, handle, 
						new BoundedSkipListQueue<CachedSample<TYPE>>());
				}
			}
			else
			{
				if (destinationOrder == DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP)
				{
					return new ReaderInstance<TYPE>(this, handle, 
						new RingBuffer<CachedSample<TYPE>>(this.historyDepth));
				}
				else
				{
					return new ReaderInstance<TYPE>(this, handle, 
						new BoundedSkipListQueue<CachedSample<TYPE>>(this.historyDepth));
				}
			}
	}
	
	/**
	 * count is the running total carried across instances and is returned updated. When remove is
	 * true, samples are marked READ but stay in the queue. The caller must pass a handle that is
	 * present in the map.
	 */
	private int readSamples(
			List<Sample<TYPE>> collection,
			DataReader.Selector<TYPE> selector,
			InstanceHandle instance, 
			int count,
			boolean remove)
	{
		ReaderInstance<TYPE> readerInstance = map.get(instance);
		Queue<CachedSample<TYPE>> samples;

		if( (selector.getDataState().getViewStates().contains(readerInstance.viewState) == true                      ) &&
				(selector.getDataState().getInstanceStates().contains(readerInstance.instanceState) == true) &&
				((samples = readerInstance.getSamples()) != null)
				)
		{
			// An empty queue on a not-alive instance that still has a lastChange yields that
			// change as one sample, but only when no filter is set. This branch does not clear
			// lastChange, so later reads return it again.
			if((samples.size() == 0) && readerInstance.instanceState != InstanceState.ALIVE && readerInstance.lastChange != null){
				// Provide the disposed sample
				if(selector.getFilter() == null){
					CachedSample<TYPE> disposedAll;
					disposedAll = readerInstance.lastChange;
					SampleInfoImpl<TYPE> disposedInfo = new SampleInfoImpl<TYPE>(disposedAll.getSampleState(), readerInstance);
					collection.add(new SampleImpl<TYPE>(disposedAll, disposedInfo));
					count++;
					if(remove == true){
						disposedAll.setSampleState(SampleState.READ);
						// Update the instance timestamp only in case it's greater than the existing one
						if( readerInstance.timestamp == null || (readerInstance.timestamp.compareTo(disposedAll.getOrderingTime()) < 0) ){
							readerInstance.timestamp = disposedAll.getOrderingTime();
						}
					}
				}
			}else{
				// Lock the queue while iterating over it
				synchronized(samples)
				{
					Iterator<CachedSample<TYPE>> iter = samples.iterator();
					// -1 means no limit. Otherwise the total across instances is capped: with max
					// 5 and count already 3, at most two more samples are added here.
					while (iter.hasNext() && 
							((selector.getMaxSamples() == -1) || (count < selector.getMaxSamples())))
					{
						CachedSample<TYPE> sample = iter.next();
						DataReader.Filter<? super TYPE> filter = selector.getFilter();

						// A sample qualifies only if its sample state is among those selected and
						// it passes the selector's filter with the selector's parameters.
						if (selector.getDataState().getSampleStates().contains(sample.getSampleState()) == true &&
								matchesFilter(sample, filter, selector.getFilterParameters()))
						{
							SampleInfoImpl<TYPE> info = new SampleInfoImpl<TYPE>(sample.getSampleState(), readerInstance);
							collection.add(new SampleImpl<TYPE>(sample, info));
							count++;
							if(remove == true){

								// Mark the sample as read and checks if the timestamp need to be updated
								sample.setSampleState(SampleState.READ);
								// Update the instance timestamp only in case it's greater than the existing one
								if( readerInstance.timestamp == null || (readerInstance.timestamp.compareTo(sample.getOrderingTime()) < 0) ){
									readerInstance.timestamp = sample.getOrderingTime();
								}

								// A sample has been read
								// The ViewState must be turned to NOT_NEW
								readerInstance.viewState = ViewState.NOT_NEW;
								// Clear the lastChange pointer
								readerInstance.lastChange = null;
							}

						}
					}//while
				}
			}
		}
		reader.triggerPending();
		return count;
	}


	/**
	 * Each sample is polled once. A match is handed out, and anything else is offered back at the
	 * tail. iter is the caller's key iterator, or null when a single instance was requested.
	 */
	private int takeSamples(
			List<Sample<TYPE>> collection, 
			DataReader.Selector<TYPE> selector, 
			InstanceHandle instance, 
			int count,
			Iterator<KeyHashInstance> iter){
		ReaderInstance<TYPE> instanceElement;
		Queue<CachedSample<TYPE>> samples;
		if(((instanceElement = map.get(instance)) != null) && ((samples = instanceElement.getSamples()) != null) && 
				selector.getDataState().getViewStates().contains(instanceElement.viewState) == true &&
				selector.getDataState().getInstanceStates().contains(instanceElement.instanceState) == true )
		{
			// The dispose is delivered through lastChange just as in readSamples, but here
			// lastChange is cleared, so a take returns the dispose only once.
			if((samples.size() == 0) && instanceElement.instanceState != InstanceState.ALIVE && instanceElement.lastChange != null){
				// Provide the disposed sample
				if(selector.getFilter() == null){
					CachedSample<TYPE> disposedAll;
					disposedAll = instanceElement.lastChange; 
					SampleInfoImpl<TYPE> disposedInfo = new SampleInfoImpl<TYPE>(disposedAll.getSampleState(), instanceElement);
					collection.add(new SampleImpl<TYPE>(disposedAll, disposedInfo));
					count++;
					disposedAll.setSampleState(SampleState.READ);
					
					// Update the instance timestamp only in case it's greater than the existing one
					if( instanceElement.timestamp == null || (instanceElement.timestamp.compareTo(disposedAll.getOrderingTime()) < 0) ){
						instanceElement.timestamp = disposedAll.getOrderingTime();
					}
					// Clear lastChange so the dispose event is delivered only once
					instanceElement.lastChange = null;
				}
			}else{
				int numberOfSamples;
				// The size is taken as a snapshot so that each original sample is visited exactly
				// once, even though rejected samples are put back. For example, if [a,b,c] has
				// only b rejected, the queue ends as [b].
				numberOfSamples = samples.size();
				CachedSample<TYPE> sample;

				for (int i = 0; i < numberOfSamples; i++)
				{
					sample = samples.poll();
					if (sample == null)
					{
						// A null poll means the queue ran out early; the remaining iterations
						// simply skip.
						continue;
					}
					DataReader.Filter<? super TYPE> filter = selector.getFilter();
					// The maxSamples test sits inside the match, so once the limit is reached the
					// remaining samples are offered back rather than lost.
					if (selector.getDataState().getSampleStates().contains(sample.getSampleState()) && 
						   matchesFilter(sample, filter, selector.getFilterParameters()) &&
						   ( (selector.getMaxSamples() == -1) || (count < selector.getMaxSamples())))
					   {
							// The cache-wide sampleCount drops by one for each sample taken out.
							sampleCount--;
							SampleInfoImpl<TYPE> info = new SampleInfoImpl<TYPE>(sample.getSampleState(), instanceElement);
							collection.add(new SampleImpl<TYPE>(sample, info));
							count++;

							// Mark the sample as read and checks if the timestamp need to be updated
							sample.setSampleState(SampleState.READ);
							// Update the instance timestamp only in case it's greater than the existing one
							if( instanceElement.timestamp == null || (instanceElement.timestamp.compareTo(sample.getOrderingTime()) < 0) ){
								instanceElement.timestamp = sample.getOrderingTime();
							}
							// A sample has been read
							// The ViewState must be turned to NOT_NEW
							instanceElement.viewState = ViewState.NOT_NEW;
							// Clear the lastChange pointer
							instanceElement.lastChange = null;
							
							
					   }else{
						   samples.offer(sample);
					   }
				}
				// An emptied, not-alive instance is removed. The key iterator is passed along so
				// the removal can go through the iteration retrieveSamples is running.
				if((samples.size() == 0) && instanceElement.instanceState != InstanceState.ALIVE){
					removeInstance(instance, iter);
				}
			}
		}
		reader.triggerPending();
		return count;
	}


	/**
	 * readThenLock true means take; otherwise ignoreState becomes readSamples' flag that marks
	 * samples READ.
	 */
	public final int retrieveSamples(
			List<Sample<TYPE>> samples, 
			DataReader.Selector<TYPE> selector,
			boolean readThenLock, 
			boolean ignoreState)
	{
		lock.lock();
		try{
			int result = 0;

			if (null != selector.getInstance())
			{

				// A nil handle, or one with no instance in this cache, is rejected with
				// IllegalArgumentException before any sample is touched.
				if (selector.getInstance().isNil()){
					throw new IllegalArgumentException("Cannot use a Selector with a nilHandle");
				}
				
				Object instance = map.get((KeyHashInstance)selector.getInstance());

				if (null == instance)
				{
					throw new IllegalArgumentException("Invalid InstanceHandle for this DataReader: " + selector.getInstance());
				}
				else
				{
					result = readThenLock ? 
							takeSamples(samples, selector, selector.getInstance(), 0, null) : 
								readSamples(samples, selector, selector.getInstance(), 0, ignoreState);
				}
			}
			else // iterate all instances
			{
				Iterator<KeyHashInstance> iter = map.keySet().iterator();
				// The loop stops visiting instances once the accumulated result reaches
				// maxSamples, unless maxSamples is -1.
				while (iter.hasNext() && 
						(selector.getMaxSamples() == -1 ||
						result < selector.getMaxSamples()))
				{
					InstanceHandle instance = iter.next();

					result = readThenLock ? 
							takeSamples(samples, selector, instance, result, iter) : 
								readSamples(samples, selector, instance, result, ignoreState);
				}
			}
			// The data-available flag is cleared under the reader's monitor, the same monitor
			// notifyDataAvailable holds when it sets the flag.
			synchronized (reader)
			{
				Status dataAvailableStatus = reader.getStatus(DataAvailableStatus.class);
				((MutableStatus<?>) dataAvailableStatus).setFlag(false);
			}
			reader.triggerPending();
			return result;
		}finally{
			lock.unlock();
		}
	}


	@SuppressWarnings({"rawtypes", "unchecked"})
	private static boolean matchesFilter(
			CachedSample sample,
			DataReader.Filter filter,
			Object... queryParameters)
					{
		// A null filter matches every sample; add_change's call passes no parameters, so its
		// filter receives an empty array.
		if (filter == null)
		{
			return true;
		}

		return filter.match(sample.getData(), queryParameters);
					}


	public final KeyExtractor<TYPE> getKeyBuilder()
	{
		return keyBuilder;
	}

	/**
	 * The flag is set and listeners are notified inside one synchronized block on the reader, so
	 * retrieveSamples cannot clear the flag between the two steps.
	 */
	protected final void notifyDataAvailable()
	{
		synchronized (reader)
		{
			Status dataAvailableStatus = reader.getStatus(DataAvailableStatus.class);
			((MutableStatus<?>) dataAvailableStatus).setFlag(true);

			reader.notifyListeners(dataAvailableStatus);
		}
	}

    public final ReaderInstance<TYPE> findInstance(InstanceHandle i)
    {
        // Returns null when the handle has no instance here.
        return map.get(i);
    }

	/**
	 * Instances created from HistoryCache's side go through createInstance2, so they get the same
	 * queue kinds as add_change.
	 */
	@Override
	protected final InstanceRecord createInstance(DDSIInstanceHandle handle)
	{
		return createInstance2(handle);
	}


	
}
