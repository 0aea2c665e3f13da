/*
 * Base data reader that derives its content filter, ownership flag and minimum separation from
 * QoS, and answers read, take, key and status queries from a history cache that subclasses supply.
 * The constructor registers four status objects through put, which the status getters and
 * deadlineMissed later fetch back by class. Every read and take overload funnels into read(List,
 * Selector, boolean) or take(List, Selector), which clear the caller's list and fill it through
 * historyCache.getSamples. Listener delivery uses its own StatusCondition and a
 * DataReaderListenerWaitSet, separate from the user StatusCondition returned by
 * getStatusCondition. close detaches the listener, closes read conditions and unregisters from
 * subscriber and topic; afterwards most operations throw AlreadyClosedExceptionImpl.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.DataReaderListenerWaitSet;
import com.quavivex.cafe.core.IllegalOperationExceptionImpl;
import com.quavivex.cafe.core.ImmutablePolicyExceptionImpl;
import com.quavivex.cafe.core.StatusConditionImpl;
import com.quavivex.cafe.core.status.DataAvailableStatusImpl;
import com.quavivex.cafe.core.status.LivelinessChangedStatusImpl;
import com.quavivex.cafe.core.status.RequestedDeadlineMissedStatusImpl;
import com.quavivex.cafe.core.status.SubscriptionMatchedStatusImpl;
import com.quavivex.cafe.dcps.keys.EntityInstanceHandleImpl;
import com.quavivex.cafe.dcps.keys.InstanceHandleImpl;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.TopicKind_t;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.topic.AbstractTopic;
import com.quavivex.cafe.topic.TopicImpl;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ModifiableInstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.StatusCondition;
import org.omg.dds.core.policy.ContentFilter;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.core.status.RequestedDeadlineMissedStatus;
import org.omg.dds.core.status.RequestedIncompatibleQosStatus;
import org.omg.dds.core.status.SampleLostStatus;
import org.omg.dds.core.status.SampleRejectedStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.core.status.SubscriptionMatchedStatus;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.DataReaderListener;
import org.omg.dds.sub.DataReaderQos;
import org.omg.dds.sub.Filter;
import org.omg.dds.sub.QueryCondition;
import org.omg.dds.sub.ReadCondition;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.Subscriber;
import org.omg.dds.topic.PublicationBuiltinTopicData;
import org.omg.dds.topic.TopicDescription;

/*
 * Common base for DataReader implementations
 */
public abstract class AbstractDataReader<TYPE> extends EventsManager<DataReader<TYPE>> implements
		DataReader<TYPE> {

	/**
	 * Static list shared by every reader instance; it is the status set used by the one-argument
	 * setListener and by a newly created user StatusCondition.
	 */
	protected static Collection<Class<? extends Status>> defaultStatusConditionStatuses = new ArrayList<>();
	static {
		// The four classes listed here match the four status objects the constructor stores, so
		// any of these statuses can be looked up with get.
		defaultStatusConditionStatuses.add(DataAvailableStatus.class);
		defaultStatusConditionStatuses.add(SubscriptionMatchedStatus.class);
		defaultStatusConditionStatuses.add(LivelinessChangedStatus.class);
		defaultStatusConditionStatuses.add(RequestedDeadlineMissedStatus.class);
	}

	/**
	 * Subscriber that owns this reader; enable checks it and close unregisters from it.
	 */
	protected final SubscriberImpl parent;
	protected boolean enabled = false;
	/**
	 * Handle wraps this reader itself and is returned unchanged by getInstanceHandle.
	 */
	protected final EntityInstanceHandleImpl handle;
	protected DataReaderQos qos;
	/**
	 * Fixed at construction from the OWNERSHIP policy; setQos throws if a new QoS would change it.
	 */
	protected final boolean exclusiveOwnership;
	/**
	 * Taken from the TIME_BASED_FILTER policy; refreshed whenever setQos merges a new QoS.
	 */
	protected Duration minimum_separation;
	protected org.omg.dds.sub.Filter<TYPE> contentFilter;
	protected final AbstractTopic<TYPE> topic;
	/**
	 * Read and take use this field directly and do not go through getHistoryCache, so a subclass
	 * must assign it before the first read or take.
	 */
	protected ReaderHistoryCache<TYPE> historyCache;
	protected boolean closed = false;
        
	/**
	 * Null whenever no listener is attached; getListener relies on that to return null.
	 */
	protected DataReaderListenerWaitSet<TYPE> listenerWaitSet=null;

	public AbstractDataReader(SubscriberImpl subscriberImpl,
			                  DataReaderQos qos,
			                  AbstractTopic<TYPE> topicDescription) {
		this.parent = subscriberImpl;
		this.handle = new EntityInstanceHandleImpl(this);
		this.qos = qos;

		this.topic = topicDescription;
		// A ContentFilter QoS with a null filter leaves contentFilter null; a filter for another
		// data type makes construction throw.
		contentFilter = checkFilterType(this.qos.get(ContentFilter.class)
				.getFilter());
		exclusiveOwnership = (this.qos.getOwnership().getKind() == Ownership.Kind.EXCLUSIVE);
		minimum_separation = this.qos.getTimeBasedFilter()
				.getMinimumSeparation();
		// Stored by class so later get(SomeStatus.class) calls can be cast back to these concrete
		// Impl types.
		put(DataAvailableStatus.class, new DataAvailableStatusImpl());
		put(SubscriptionMatchedStatus.class, new SubscriptionMatchedStatusImpl());
		put(LivelinessChangedStatus.class, new LivelinessChangedStatusImpl());
		put(RequestedDeadlineMissedStatus.class,
				new RequestedDeadlineMissedStatusImpl());
	}

	// -----------------------------
	// Methods defined in DataReader
	// -----------------------------
        
        
    /**
     * Returns the listener currently attached to this {@code DataReader}.
     *
     * @return the attached listener, or {@code null} if there is none.
     */
    @Override
    public synchronized DataReaderListener<TYPE> getListener() {
        // The listener is kept only inside the wait set, so it is read from there.
        if(listenerWaitSet!=null){
            return listenerWaitSet.listener;
        }
        return null;
    }
        
        /**
     * Attaches a {@code DataReaderListener} to the {@code DataReader} for the
     * default set of statuses.
     *
     * @param listener The listener to attach to the {@code DataReader}.
     */
    @Override
    public void setListener(DataReaderListener<TYPE> listener) {
        // Uses the shared default status list, so the listener receives data-available,
        // subscription-matched, liveliness-changed and deadline-missed changes.
        this.setListener(listener,defaultStatusConditionStatuses);
    }

    /**
     * Attaches a {@code DataReaderListener} to the {@code DataReader} for the
     * given statuses. A previously attached listener is stopped first; a
     * {@code null} listener only detaches the current one.
     *
     * @param listener The listener to attach to the {@code DataReader}.
     * @param statuses The statuses of interest.
     */
    @Override
    public synchronized void setListener(DataReaderListener<TYPE> listener,Collection<Class<? extends Status>> statuses){
        // Wait sets are detached from the condition before the old wait set is terminated, so the
        // old listener stops receiving triggers first.
        if(listenerStatusCondition!=null){
            listenerStatusCondition.detachAllWaitSets();
        }        
        if (listenerWaitSet!=null){
            listenerWaitSet.terminate();
            listenerWaitSet=null;
        }
        if (listener!=null){
            // The listener StatusCondition is created once and reused, and its enabled statuses
            // are replaced on every call with a non-null listener.
            if(listenerStatusCondition==null){
                listenerStatusCondition=new StatusConditionImpl<>(this);
            }
            listenerStatusCondition.setEnabledStatuses(statuses);
            // The wait set is started before being stored, and a null listener leaves
            // listenerWaitSet null, which detaches the listener.
            listenerWaitSet=new DataReaderListenerWaitSet<>(listenerStatusCondition, listener).start();
        }        
    }
    
    /**
     * @see DataReader#setListener(DataReaderListener,Collection)
     */
    public void setListener(DataReaderListener<TYPE> listener,Class<? extends Status>... statuses){
        // For example, setListener(l, DataAvailableStatus.class) becomes a one-element list passed
        // to the synchronized overload.
        setListener(listener,Arrays.asList(statuses));
    }

	@Override
	public DataReaderQos getQos() {
		if (!closed) {
			return qos;
		} else {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't get QoS");
		}
	}

	@Override
	public void setQos(DataReaderQos newQos) {
		if (!closed) {
			// The filter is checked first, so a filter for the wrong type throws before the
			// ownership check and before any policy is merged.
			contentFilter = checkFilterType(newQos.get(ContentFilter.class)
					.getFilter());
			// Compares only whether the kind is EXCLUSIVE: switching SHARED to EXCLUSIVE, or the
			// reverse, throws ImmutablePolicyExceptionImpl.
			if (exclusiveOwnership != (newQos.getOwnership().getKind() == Ownership.Kind.EXCLUSIVE)) {
				throw new ImmutablePolicyExceptionImpl(
						"OWNERSHIP policy is immutable");
			}
			// Each policy of the new QoS is merged into a copy of the qos, which then replaces
			// the stored qos that getQos hands out.
			for (QosPolicy.ForDataReader policy : newQos.values()) {
				qos = qos.withPolicy(policy);
			}
			// Recomputed from the merged qos rather than from newQos, so it reflects the combined
			// result.
			minimum_separation = qos.getTimeBasedFilter().getMinimumSeparation();
		} else {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't set QoS");
		}

	}

	@Override
	public void setQos(String library_name, String profile_name) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void enable() {
		if (!closed) {
			// Calling enable again on an enabled reader does nothing and does not recheck the
			// parent.
			if (!enabled) {
				// A reader can be enabled only after its subscriber is enabled.
				if (!parent.isEnabled()) {
					throw new PreconditionNotMetExceptionImpl(
							"Parent publisher not yet enabled");
				}
				enabled = true;
			}
		} else {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't enable it");
		}
	}

	@Override
	public Set<Class<? extends Status>> getStatusChanges() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public InstanceHandle getInstanceHandle() {
		return handle;
	}

	@Override
	public void retain() {
		// Only checks that the reader is open; nothing else is recorded.
		if (closed) {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't retain");
		}
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		if (!closed) {
			return DomainParticipantFactoryImpl.getServiceEnvironment();
		} else {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't get Environment");
		}

	}

	@Override
	public <OTHER> DataReader<OTHER> cast() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@SuppressWarnings("unchecked")
	@Override
	public ReadCondition<TYPE> createReadCondition(Subscriber.DataState states) {
		// The raw cast is needed because ReadConditionImpl is parameterized by the reader type
		// rather than by the data type.
		ReadConditionImpl<DataReader<TYPE>> res = new ReadConditionImpl<DataReader<TYPE>>(
				(DataReader) this, states);
		// Recording the condition lets closeContainedEntities close it later.
		userReadConditions.add(res);
		return (ReadCondition<TYPE>) res;
	}

	@Override
	public QueryCondition<TYPE> createQueryCondition(String query_expression,
			List<String> query_parameters) {
		throw new UnsupportedOperationException("Not implemented");
	}

	public QueryCondition<TYPE> createQueryCondition(String query_expression,
			String... query_parameters) {
		return createQueryCondition(query_expression,
				Arrays.asList(query_parameters));
	}

	@Override
	public QueryCondition<TYPE> createQueryCondition(Subscriber.DataState sample_states,
			String query_expression, List<String> query_parameters) {
		throw new UnsupportedOperationException("Not implemented");
	}

	public QueryCondition<TYPE> createQueryCondition(Subscriber.DataState sample_states,
			String query_expression, String... query_parameters) {
		return createQueryCondition(sample_states, query_expression,
				Arrays.asList(query_parameters));
	}

	@Override
	public synchronized void closeContainedEntities() {
		// The list is set to null below, so a second call skips this block.
		if (null != userReadConditions) {
			@SuppressWarnings("unchecked")
			Iterator<ReadConditionImpl<DataReader<TYPE>>> itr = userReadConditions
					.iterator();
			while (itr.hasNext()) {
				itr.next().close();
			}
			userReadConditions.clear();
			userReadConditions = null;
		}
                // Only references are dropped here; close first calls setListener(null), which
                // terminates the wait set.
                listenerWaitSet=null;
		userStatusCondition = null;
                listenerStatusCondition=null;
	}

	@Override
	public SampleRejectedStatus getSampleRejectedStatus() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public LivelinessChangedStatus getLivelinessChangedStatus() {
		// A copy is taken before reset, so the caller gets the values accumulated up to this call
		// while the stored status starts again from whatever reset leaves.
		LivelinessChangedStatusImpl status = (LivelinessChangedStatusImpl) get(LivelinessChangedStatus.class);
		LivelinessChangedStatusImpl result = new LivelinessChangedStatusImpl(
				status);
		status.reset();
		return result;
	}

	@Override
	public RequestedDeadlineMissedStatus getRequestedDeadlineMissedStatus() {
		RequestedDeadlineMissedStatusImpl status = (RequestedDeadlineMissedStatusImpl) get(RequestedDeadlineMissedStatus.class);
		RequestedDeadlineMissedStatusImpl result = new RequestedDeadlineMissedStatusImpl(
				status);
		status.reset();
		return result;
	}

	@Override
	public RequestedIncompatibleQosStatus getRequestedIncompatibleQosStatus() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public synchronized SubscriptionMatchedStatus getSubscriptionMatchedStatus() {
		SubscriptionMatchedStatusImpl status = (SubscriptionMatchedStatusImpl) get(SubscriptionMatchedStatus.class);
		SubscriptionMatchedStatusImpl result = new SubscriptionMatchedStatusImpl(
				status);
		status.reset();
		return result;
	}

	@Override
	public SampleLostStatus getSampleLostStatus() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Set<InstanceHandle> getMatchedPublications() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public PublicationBuiltinTopicData getMatchedPublicationData(
			InstanceHandle publicationHandle) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Sample.Iterator<TYPE> read() {
		// The plain read marks returned samples as read; read(false) leaves their state unchanged.
		return read(true);
	}

	public Sample.Iterator<TYPE> read(boolean changeState) {
		List<Sample<TYPE>> list = new ArrayList<>();
		list = read(list, changeState);
		return new SampleImpl.SampleIterator<>(list);
	}

	@Override
	public Sample.Iterator<TYPE> read(DataReader.Selector<TYPE> query) {
		List<Sample<TYPE>> list = new ArrayList<>();
		list = read(list, query);
		return new SampleImpl.SampleIterator<>(list);
	}

	@Override
	public Sample.Iterator<TYPE> read(int N) {
		List<Sample<TYPE>> list = new ArrayList<>();
		// Builds a selector limited to N samples, so read(5) returns at most five samples.
		list = read(list, select().maxSamples(N));
		return new SampleImpl.SampleIterator<>(list);
	}

	@Override
	public List<Sample<TYPE>> read(List<Sample<TYPE>> samples) {
		return read(samples, select());
	}

	public List<Sample<TYPE>> read(List<Sample<TYPE>> samples,
			boolean changeState) {
		return read(samples, select(), changeState);
	}

	@Override
	public List<Sample<TYPE>> read(List<Sample<TYPE>> samples,
			DataReader.Selector<TYPE> selector) {
		return read(samples, selector, true);
	}

	public List<Sample<TYPE>> read(List<Sample<TYPE>> samples,
			DataReader.Selector<TYPE> selector, boolean changeState) {
		if (!closed) {
			// Any samples already in the caller's list are discarded before filling.
			samples.clear();
			// The third argument is the take flag: false here keeps samples in the cache, while
			// take passes true.
			historyCache.getSamples(samples, selector, false, changeState);
			return samples;
		} else {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't read");
		}
	}

	@Override
	public List<Sample<TYPE>> take(List<Sample<TYPE>> samples,
			DataReader.Selector<TYPE> query) {
		if (!closed) {
			samples.clear();
			// Take always removes samples and always changes their state, unlike read, which lets
			// the caller choose.
			historyCache.getSamples(samples, query, true, true);
			return samples;
		} else {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't take");
		}
	}

	@Override
	public Sample.Iterator<TYPE> take() {
		List<Sample<TYPE>> list = new ArrayList<>();
		list = take(list);
		return new SampleImpl.SampleIterator<>(list);
	}

	@Override
	public Sample.Iterator<TYPE> take(int N) {
		List<Sample<TYPE>> list = new ArrayList<>();
		list = take(list, select().maxSamples(N));
		return new SampleImpl.SampleIterator<>(list);
	}

	@Override
	public Sample.Iterator<TYPE> take(DataReader.Selector<TYPE> query) {
		List<Sample<TYPE>> list = new ArrayList<>();
		list = take(list, query);
		return new SampleImpl.SampleIterator<>(list);
	}

	@Override
	public List<Sample<TYPE>> take(List<Sample<TYPE>> samples) {
		return take(samples, select());
	}

	@Override
	public boolean readNextSample(Sample<TYPE> sample) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public boolean takeNextSample(Sample<TYPE> sample) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public TYPE getKeyValue(TYPE key, InstanceHandle handle) {
		// Checks run in this order: a keyless topic, then a nil handle, then an unknown handle,
		// then an instance that has no key values yet.
		if (((TopicImpl) getTopic()).getDDSITopic().hasKey() == TopicKind_t.NO_KEY) {
			throw new IllegalOperationExceptionImpl(
					"No keys defined for this topic !");
		} else if (handle.isNil()) {
			throw new IllegalArgumentException("Illegal nil handle !");
		} else {
			ReaderHistoryCache.ReaderInstance<TYPE> instance = getHistoryCache().getReaderInstance(
					handle);
			if (instance == null) {
				throw new IllegalArgumentException("Invalid handle !");
			} else if (instance.keyValues != null) {
				// The key fields are written into the caller's key object, and that same object is
				// returned.
				fillKeyFields(key, instance.keyValues);
				return key;
			} else {
				throw new PreconditionNotMetExceptionImpl(
						"Unable to return key values : no data has been received for this instance.");
			}
		}
	}

	@Override
	public synchronized StatusCondition<DataReader<TYPE>> getStatusCondition() {
		// Created lazily and kept; it is a separate object from the listener's StatusCondition, so
		// enabling statuses on one does not affect the other.
		if(userStatusCondition==null){
			userStatusCondition=new StatusConditionImpl<>(this);
			userStatusCondition.setEnabledStatuses(defaultStatusConditionStatuses);
		}
		return userStatusCondition;
	}

	@Override
	public Subscriber getParent() {
		return parent;
	}

	@Override
	public DataReader.Selector<TYPE> select() {
		if (!closed) {
			// Each call returns a fresh selector bound to this reader.
			return new SelectorImpl<TYPE>(this);
		} else {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't select");
		}
	}

	protected Filter<TYPE> checkFilterType(Filter<?> filter) {
		// A null filter means no content filtering and passes unchecked.
		if (filter == null) {
			return null;
		}
		// For class FooFilter implements Filter<Foo>, this returns Foo.class, and the filter is
		// accepted only if the topic type name equals Foo's fully qualified class name.
		Type filterType = findFilterType(filter.getClass());
		if (filterType == null) {
			throw new RuntimeException(
					"Internal error: can't determine data type for Filter "
							+ filterType);
		} else if (filterType instanceof TypeVariable) {
			// This should only happen if the filter is defined to use a generic
			// type instead of a concrete type.
			return (Filter<TYPE>) filter;
		} else if (filterType instanceof Class) {
			Class<?> filterClass = (Class<?>) filterType;
			// Types are compared by name string, not by Class identity.
			if (getTopic().getTypeName().equals(filterClass.getName())) {
				return (Filter<TYPE>) filter;
			} else {
				throw new RuntimeException("Can't create DataReader for type "
						+ getTopic().getTypeName()
						+ " with a ContentFilter QoS for type "
						+ filterClass.getName());
			}
		} else {
			// Reached for parameterized or array type arguments, such as Filter<List<Foo>>.
			throw new RuntimeException("Can't create DataReader for type "
					+ getTopic().getTypeName()
					+ " with a ContentFilter QoS for non-class type "
					+ filterType);
		}
	}

	// Searches the class hierarchy for the type argument given to Filter
	private Type findFilterType(Class<?> filterClass) {
		Type result = null;
		// First checks generic interfaces declared directly on this class.
		for (Type t : filterClass.getGenericInterfaces()) {
			if (t instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType) t;
				if (pt.getRawType() instanceof Class
						&& Filter.class
								.isAssignableFrom((Class<?>) pt.getRawType())) {
					// Filter takes a single type argument, so index 0 is the data type.
					return pt.getActualTypeArguments()[0];
				}
			}
		}
		// Then searches superclasses: for B extends A where A implements Filter<Foo>, B has no
		// generic interfaces and the recursion into A finds Foo.
		if (filterClass.getSuperclass() != null) {
			result = findFilterType(filterClass.getSuperclass());
			if (result != null) {
				return result;
			}
		}
		// Last, it searches through interfaces, which handles an interface that itself extends
		// Filter<Foo>.
		for (Class<?> t : filterClass.getInterfaces()) {
			result = findFilterType(t);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Records a missed deadline for one instance and notifies listeners and conditions through
	 * trigger.
	 */
	public void deadlineMissed(DDSIInstanceHandle instanceHandle) {
		RequestedDeadlineMissedStatusImpl status = (RequestedDeadlineMissedStatusImpl) get(RequestedDeadlineMissedStatus.class);
		// Both counters are incremented; the change counter goes back to its reset value when
		// getRequestedDeadlineMissedStatus is called.
		status.totalCount++;
		status.totalCountChange++;
		status.lastInstanceHandle = instanceHandle;
		// The flag is set before trigger so conditions that check it see the status as changed.
		status.setFlag(true);
		trigger(status);
	}

	@Override
	public InstanceHandle lookupInstance(TYPE instance_data) {
		if (!closed) {
			// The sample is encoded to a key-hash handle, and that handle is then looked up among
			// the handles the cache has registered.
			InstanceHandleImpl handle = getHistoryCache().getKeyHashEncoder()
					.encode(instance_data);
			handle = getHistoryCache().getRegisteredHandle(handle);
			// An unregistered instance yields the environment's nil handle rather than null.
			return (handle != null ? handle
					: InstanceHandle.nilHandle(getEnvironment()));
		} else {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't lookup instance");
		}
	}

	@Override
	public ModifiableInstanceHandle lookupInstance(ModifiableInstanceHandle handle, TYPE instance_data) {
		// Copies the lookup result into the caller's handle, so a nil result makes that handle
		// nil.
		handle.copyFrom(lookupInstance(instance_data));
		return handle;
	}

	@Override
	public void close() {
		// A second close does nothing.
		if (!closed) {
			// The listener is detached first so its wait set is terminated before the references
			// are cleared.
			setListener(null);
			closeContainedEntities();
			parent.remove_reader(this);
			topic.remove_associated_reader(this);
			// closed is set last, so the cleanup steps above still run on an open reader.
			closed = true;
		}
	}

	@Override
	public TopicDescription<TYPE> getTopicDescription() {
		return topic;
	}

	// useful to distinguish between builtin readers
	public boolean isBuiltinDataReader() {
		// Always false here.
		return false;
	}

	/**
	 * Used by getKeyValue and checkFilterType, and checkFilterType calls it from the constructor.
	 */
	public abstract AbstractTopic<TYPE> getTopic();

	/**
	 * Called by getKeyValue to copy the stored key values of an instance into the key object.
	 */
	protected abstract void fillKeyFields(TYPE key, Object[] key_values);

	/**
	 * Gives getKeyValue and lookupInstance their cache, while read and take use the historyCache
	 * field.
	 */
	protected abstract ReaderHistoryCache<TYPE> getHistoryCache();

	@Override
	public abstract void waitForHistoricalData(Duration maxWait)
			throws TimeoutException;

	@Override
	public abstract void waitForHistoricalData(long timeout, TimeUnit unit)
			throws TimeoutException;

}
