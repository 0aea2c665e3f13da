/*
 * Base for typed DDS data readers: it holds the reader's QoS, content filter and ownership kind,
 * owns its status objects, and sends every read and take down one path. That path checks the
 * closed flag, clears the caller's list and asks the reader cache to collect samples under a
 * selector. A listener is driven by a separate status condition whose enabled statuses are set
 * before a dispatcher is started on it. A second, lazily built condition is what
 * getStatusCondition returns. close cancels the listener, closes contained conditions and detaches
 * from subscriber and topic, after which many operations throw AlreadyClosedExceptionImpl.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.DataReaderDispatcher;
import com.quavivex.cafe.core.IllegalOperationExceptionImpl;
import com.quavivex.cafe.core.ImmutablePolicyExceptionImpl;
import com.quavivex.cafe.core.StatusConditionImpl;
import com.quavivex.cafe.core.status.DataAvailableStatusImpl;
import com.quavivex.cafe.core.status.LivelinessChangedStatusImpl;
import com.quavivex.cafe.core.status.RequestedDeadlineMissedStatusImpl;
import com.quavivex.cafe.core.status.SubscriptionMatchedStatusImpl;
import com.quavivex.cafe.dcps.keys.ByteKeyHash;
import com.quavivex.cafe.dcps.keys.InstanceHandleImpl;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.CafeParticipantFactory;
import com.quavivex.cafe.topic.BaseTopic;
import com.quavivex.cafe.topic.DdsiTopicImpl;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventListener;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;
import org.omg.dds.core.EntityQos;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.StatusCondition;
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
import org.omg.dds.sub.QueryCondition;
import org.omg.dds.sub.ReadCondition;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.Subscriber;
import org.omg.dds.topic.PublicationBuiltinTopicData;
import org.omg.dds.topic.TopicDescription;

public abstract class AbstractDataReader<TYPE>
extends StatusManager<DataReader<TYPE>>
implements DataReader<TYPE>
{
	protected final SubscriberImpl subscriber;
	/**
	 * Set only by enable(), which requires the parent subscriber to be enabled; nothing in this
	 * class clears it.
	 */
	protected boolean enabled = false;
	/**
	 * Handle object built in the constructor around this reader and returned unchanged by
	 * getInstanceHandle.
	 */
	protected final InstanceHandleImpl instanceKeys;
	protected DataReaderQos qos;
	/**
	 * Fixed at construction from the OWNERSHIP policy; applyQos compares the new kind against it
	 * and rejects any change.
	 */
	protected final boolean exclusiveOwnership;
	/**
	 * Taken from the TIME_BASED_FILTER policy at construction and again after every applyQos
	 * merge.
	 */
	protected Duration minSeparation;
	/**
	 * Null when the QoS has no content filter; otherwise the QoS filter once resolveFilter has
	 * checked its data type.
	 */
	protected Filter<TYPE> filter;
	protected final BaseTopic<TYPE> topic;
	/**
	 * Cache that every read and take path collects from; it is not assigned in this class and is
	 * dereferenced directly, so it has to be set before the first read or take.
	 */
	protected KeyedReaderCache<TYPE> readerCache;
	/**
	 * Set only at the end of close(); most public operations check it first and throw
	 * AlreadyClosedExceptionImpl.
	 */
	protected boolean closed = false;
	/**
	 * Running dispatcher for the current listener, or null when no listener is attached.
	 */
	protected DataReaderDispatcher<TYPE> listenerRegistration = null;
	
	/**
	 * Statuses enabled when a listener is set without an explicit list and on the condition from
	 * getStatusCondition; the same four get status objects in the constructor.
	 */
	protected static Collection<Class<? extends Status>> defaultStatuses;
	static {
		defaultStatuses = new ArrayList<Class<? extends Status>>();
		defaultStatuses.add(DataAvailableStatus.class);
		defaultStatuses.add(SubscriptionMatchedStatus.class);
		defaultStatuses.add(LivelinessChangedStatus.class);
		defaultStatuses.add(RequestedDeadlineMissedStatus.class);
	}

	public AbstractDataReader(
			SubscriberImpl sub, DataReaderQos qos,
			BaseTopic<TYPE> topic)
	{
		this.subscriber = sub;
		this.instanceKeys = new InstanceHandleImpl(this);
		this.qos = qos;
		this.topic = topic;
		this.filter = resolveFilter(this.qos.getContentFilter().getFilter());
		
		this.exclusiveOwnership =
				(this.qos.getOwnership().getKind() ==
				Ownership.Kind.EXCLUSIVE);
		this.minSeparation = this.qos.getTimeBasedFilter().getMinimumSeparation();
		
		// Each default status gets its implementation object here, so the casts in the status
		// getters and in notifyDeadlineMissed find the class they expect.
		setStatus(DataAvailableStatus.class, new DataAvailableStatusImpl());
		setStatus(SubscriptionMatchedStatus.class, new SubscriptionMatchedStatusImpl());
		setStatus(LivelinessChangedStatus.class, new LivelinessChangedStatusImpl());
		setStatus(RequestedDeadlineMissedStatus.class, new RequestedDeadlineMissedStatusImpl());
	}
	
	/**
	 * Synchronized like attachListenerWithStatuses, so it never reads the registration while it is
	 * being swapped.
	 */
	final private synchronized DataReaderListener<TYPE> currentListener() {
		if (listenerRegistration != null) {
		    return listenerRegistration.listener;
		} else {
		    return null;
		}
	}

	final private void attachListener(DataReaderListener<TYPE> l) {
		attachListenerWithStatuses(l, defaultStatuses);
	}
	
	/**
	 * Replaces any current listener: the listener condition is released and the old dispatcher
	 * terminated first. For a non-null listener the condition is reused if still present,
	 * otherwise created, and given the requested statuses. Passing null leaves no listener
	 * attached, which close() uses.
	 */
	final private synchronized void attachListenerWithStatuses(
			DataReaderListener<TYPE> l, Collection<Class<? extends Status>> statuses)
	{
		if (secondaryListener != null) {
			secondaryListener.release();
		}
		if (listenerRegistration != null) {
			listenerRegistration.terminate();
			listenerRegistration = null;
		}
		if (l != null) {
            if (secondaryListener == null) {
            	secondaryListener = new StatusConditionImpl<DataReader<TYPE>>(this);
            }
            secondaryListener.setEnabledStatuses(statuses);
			// Statuses are set on the condition before the dispatcher is created and started on
			// it.
			listenerRegistration = new DataReaderDispatcher<TYPE>(secondaryListener, l).start();
		}
	}
	
	final private void attachListenerForStatuses(
			DataReaderListener<TYPE> l, Class<? extends Status>... statuses)
	{
		attachListenerWithStatuses(l, Arrays.asList(statuses));
	}

	final public DataReaderQos getQosChecked() {
		if (closed) {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't get QoS");
		}
		return this.qos;
	}

	/**
	 * The new QoS is merged policy by policy into the current one with withPolicy, so a current
	 * policy stays unless newQos carries one of the same kind. The OWNERSHIP kind must equal the
	 * one fixed at construction.
	 */
	public void applyQos(DataReaderQos newQos) {
		if (closed) {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't set QoS");
		}

		this.filter = resolveFilter(newQos.getContentFilter().getFilter());
		if (this.exclusiveOwnership != (newQos.getOwnership().getKind() ==
					Ownership.Kind.EXCLUSIVE))
		{
			throw new ImmutablePolicyExceptionImpl(
					"OWNERSHIP policy is immutable");
		}
		for (QosPolicy.ForDataReader qp :
			newQos.<QosPolicy.ForDataReader>values())
		{
			this.qos = this.qos.withPolicy(qp);
		}
		// Read from the merged QoS rather than newQos, so it reflects the policy actually in
		// effect.
		this.minSeparation = this.qos.getTimeBasedFilter().getMinimumSeparation();
	}

	@Override
	public void setQos(String qosPolicy, String qosValue) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void enable() {
		if (closed) {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't enable it");
		}
		// Enabling an enabled reader does nothing; under a disabled subscriber it throws and the
		// reader stays disabled.
		if (!enabled) {
			if (subscriber.isEnabled()) {
				this.enabled = true;  // TODO: When do we need to revoke enabled?
			} else {
				throw new PreconditionNotMetExceptionImpl(
						"Parent publisher not yet enabled");
			}
		}
	}

	@Override
	public Set<Class<? extends Status>> getStatusChanges() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public InstanceHandle getInstanceHandle() {
		return this.instanceKeys;
	}

	@Override
	public void retain() {
		if (closed) {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't retain");
		}
		// TODO: Implement retain()?
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		if (closed) {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't get Environment");
		}
		return CafeParticipantFactory.getServiceEnvironment();
	}

	@Override
	public DataReader cast() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public ReadCondition<TYPE> createReadCondition(Subscriber.DataState dataState) {
		// Recorded in pendingTriggers so closeContainedEntities can close it later.
		ConditionTrigger<TYPE> condition =
				new ConditionTrigger<TYPE>(this, dataState);
		this.pendingTriggers.add(condition);
		return condition;
	}

	@Override
	public QueryCondition createQueryCondition(String query,
			List queryParameters) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public QueryCondition<TYPE> createQueryCondition(
			String query, String ... queryParameters)
	{
		return createQueryCondition(query, Arrays.asList(queryParameters));
	}

	@Override
	public QueryCondition createQueryCondition(Subscriber.DataState dataState, String query,
			List queryParameters) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public QueryCondition<TYPE> createQueryCondition(
			Subscriber.DataState dataState, String query, String ... queryParameters)
	{
		return createQueryCondition(dataState, query, Arrays.asList(queryParameters));
	}

	/**
	 * Closes each recorded read condition, then drops the trigger list, the dispatcher reference
	 * and both conditions. pendingTriggers ends up null, and the null check makes a second call do
	 * nothing.
	 */
	@Override
	public synchronized void closeContainedEntities() {
		if (pendingTriggers != null) {
    		for (ConditionTrigger<TYPE> t : pendingTriggers) {
    			t.close();
    		}
    		pendingTriggers.clear();
    		pendingTriggers = null;
		}
		this.listenerRegistration = null;
		this.primaryListener = null;
		this.secondaryListener = null;
	}

	@Override
	public SampleRejectedStatus getSampleRejectedStatus() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public LivelinessChangedStatus getLivelinessChangedStatus() {
		// Returns a copy of the stored status and then resets the stored object, so each change is
		// handed out once; the other two implemented status getters follow the same
		// copy-then-reset order.
		LivelinessChangedStatusImpl lcStatus = (LivelinessChangedStatusImpl)
				getStatus(LivelinessChangedStatus.class);
		LivelinessChangedStatusImpl result = new LivelinessChangedStatusImpl(lcStatus);
		lcStatus.reset();
		return result;
	}

	@Override
	public RequestedDeadlineMissedStatus getRequestedDeadlineMissedStatus() {
		RequestedDeadlineMissedStatusImpl dmStatus = (RequestedDeadlineMissedStatusImpl)
				getStatus(RequestedDeadlineMissedStatus.class);
		RequestedDeadlineMissedStatusImpl result = new RequestedDeadlineMissedStatusImpl(dmStatus);
		dmStatus.reset();
		return result;
	}

	@Override
	public RequestedIncompatibleQosStatus getRequestedIncompatibleQosStatus() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public synchronized SubscriptionMatchedStatus getSubscriptionMatchedStatus() {
		SubscriptionMatchedStatusImpl smStatus = (SubscriptionMatchedStatusImpl)
				getStatus(SubscriptionMatchedStatus.class);
		SubscriptionMatchedStatusImpl result = new SubscriptionMatchedStatusImpl(smStatus);
		smStatus.reset();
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
			InstanceHandle handle) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Sample.Iterator<TYPE> read()
	{
		return readIterator(true);
	}
	
	/**
	 * markRead is passed straight to the cache; read() passes true.
	 */
	final public Sample.Iterator<TYPE> readIterator(boolean markRead)
	{
		List<Sample<TYPE>> returnList =
				readSamplesWith(new ArrayList<Sample<TYPE>>(), select(), markRead);
		return new SampleImpl.SampleIterator<TYPE>(returnList);
	}

	@Override
	public Sample.Iterator read(Selector selector) {
		List read = read(new ArrayList(), selector);
		return new SampleImpl.SampleIterator(read);
	}

	@Override
	public Sample.Iterator<TYPE> read(int maxSamples) {
		List returnList = read(new ArrayList(), select().maxSamples(maxSamples));
		return new SampleImpl.SampleIterator<TYPE>(returnList);
	}

	@Override
	public List read(List sampleList) {
		return read(sampleList, select());
	}

	final private List<Sample<TYPE>> readSamples(
			List<Sample<TYPE>> sampleList, boolean markAsRead)
	{
		return readSamplesWith(sampleList, select(), markAsRead);
	}
	
	@Override
	public List read(List sampleList, Selector selector) {
		return readSamplesWith(sampleList, selector, true);
	}
	
	/**
	 * Shared by all read variants: it passes take=false to the cache and clears the target list
	 * first, so the result holds only this call's samples. It returns the same list object it was
	 * given.
	 */
	final private List<Sample<TYPE>> readSamplesWith(
			List<Sample<TYPE>> targetList, Selector<TYPE> selector, boolean markRead)
	{
		if (closed) {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't read");
		}
		targetList.clear();
		readerCache.collectSamples(targetList, selector, false, markRead);
		return targetList;
	}

	/**
	 * Same path as the read variants but with the cache's take flag and markRead both true.
	 */
	@Override
	public List take(List sampleList, Selector selector) {
		if (closed) {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't take");
		}
		sampleList.clear();
		readerCache.collectSamples(sampleList, selector, true, true);
		return sampleList;
	}

	@Override
	public Sample.Iterator<TYPE> take() {
		List returnList = take(new ArrayList());
		return new SampleImpl.SampleIterator<TYPE>(returnList);
	}

	@Override
	public Sample.Iterator<TYPE> take(int maxSamples) {
		// The sample limit travels inside a fresh selector, e.g. take(5) collects at most what
		// select().maxSamples(5) allows.
		List returnList = take(new ArrayList(), select().maxSamples(maxSamples));
		return new SampleImpl.SampleIterator<TYPE>(returnList);
	}

	@Override
	public Sample.Iterator take(Selector selector) {
		List taken = take(new ArrayList(), selector);
		return new SampleImpl.SampleIterator(taken);
	}

	@Override
	public List take(List sampleList) {
		return take(sampleList, select());
	}

	@Override
	public boolean readNextSample(Sample sample) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public boolean takeNextSample(Sample sample) {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	/**
	 * keyHolder is filled in place from the key values stored on the instance's cache entry and
	 * then returned. Checks run in order: the topic's hasKey() value of 1, a nil handle, a handle
	 * unknown to the cache, then an entry with no filterData yet; each throws.
	 */
	@Override
	public Object getKeyValue(Object keyHolder, InstanceHandle handle) {
		if (((DdsiTopicImpl) getTopicImpl()).getDdsiTopic().hasKey() == 1) {
			throw new IllegalOperationExceptionImpl(
					"No keys defined for this topic !");
		}
		if (handle.isNil()) {
			throw new IllegalArgumentException(
					"Illegal nil handle !");
		}
		KeyedReaderCache.InstanceCache<?> cacheEntry;
		if ((cacheEntry = getReaderCache().getInstance(handle)) == null) {
			throw new IllegalArgumentException(
					"Invalid handle !");
		}
		if (cacheEntry.filterData != null) {
			fillKeyValue((TYPE) keyHolder, cacheEntry.filterData);
		} else {
			throw new PreconditionNotMetExceptionImpl(
					"Unable to return key values : no data has been received for this instance.");
		}
		return keyHolder;
	}
	
	protected abstract void fillKeyValue(TYPE keyHolder, Object[] keyValues);

	/**
	 * Built lazily and kept, so every call returns the same condition, separate from the one
	 * driving the listener; it enables the four default statuses.
	 */
	@Override
	public synchronized StatusCondition<DataReader<TYPE>> getStatusCondition() {
		if (primaryListener == null) {
    		primaryListener = new StatusConditionImpl<DataReader<TYPE>>(this);
    		primaryListener.setEnabledStatuses(defaultStatuses);
		}
		return primaryListener;
	}

	public boolean isFilterable() {
		return false;
	}

	@Override
	public Subscriber getParent() {
		return subscriber;
	}

	/**
	 * The listener is cancelled and contained entities are closed before the reader is removed
	 * from subscriber and topic. closed is set last, so a second call does nothing.
	 */
	@Override
	public void close() {
		if (!closed) {
			attachListener(null);  // Cancel listener
			closeContainedEntities();
			subscriber.removeReader(this);
			topic.removeReader(this);
			closed = true;
		}
	}

	abstract public BaseTopic<TYPE> getTopicImpl();
	
	protected abstract KeyedReaderCache<TYPE> getReaderCache();

	/**
	 * A new DataReaderSelector bound to this reader on each call; the no-argument read and take
	 * variants all start from one.
	 */
	@Override
	public Selector<TYPE> select() {
		if (closed) {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't select");
		}
		return new DataReaderSelector<TYPE>(this);
	}

	@Override
	public abstract void waitForHistoricalData(Duration maxWait) throws TimeoutException;

	@Override
	public abstract void waitForHistoricalData(long maxWait, TimeUnit unit) throws TimeoutException;

	/**
	 * Finds the type argument the filter's class gives to Filter. A type variable is accepted as
	 * is, a class only if its name equals the topic's type name, and anything else throws.
	 * Example: a filter implementing Filter<Foo> on a topic whose type name is Foo's fully
	 * qualified name passes; on any other topic it throws.
	 */
	private Filter<TYPE> resolveFilter(Filter<?> filter) {
		// This casts any type of filter as a Filter<TYPE>, but throws an exception if
		// the filter is for a different type
		if (filter == null) {return null;}
		Type t;
		if ((t = findFilterDataType(filter.getClass())) == null) {
			throw new RuntimeException("Internal error: can't determine data type for Filter " + t);
		}
		if (t instanceof TypeVariable) {
			return (Filter<TYPE>) filter;
		} else if (!(t instanceof Class)) {
			throw new RuntimeException("Can't create DataReader for type " + getTopicImpl().getTypeName() +
					" with a ContentFilter QoS for non-class type " + t);
		}
		Class tClass = (Class) t;
		if (getTopicImpl().getTypeName().equals(tClass.getName())) {
			return (Filter<TYPE>) filter;
		} else {
			throw new RuntimeException("Can't create DataReader for type " + getTopicImpl().getTypeName() +
					" with a ContentFilter QoS for type " + tClass.getName());
		}
	}

    /**
     * Depth-first search: first this class's generic interfaces for a parameterized subtype of
     * Filter, taking its first type argument, then the superclass chain, then each implemented
     * interface recursively; null if nothing matches. Example: class A extends B, with B
     * implementing Filter<Foo>, yields Foo through the superclass step.
     */
    private Type findFilterDataType(Class<?> clazz) {
	    for (Type iface : clazz.getGenericInterfaces()) {
	    	if (iface instanceof ParameterizedType) {
	    		ParameterizedType pt = (ParameterizedType) iface;
	    		if (pt.getRawType() instanceof Class) {
		    		Class ptClass = (Class) pt.getRawType();
		    		if (Filter.class.isAssignableFrom(ptClass)) {
		    			return pt.getActualTypeArguments()[0];
		    		}
	    		}
	    	}
	    }
	    Type dt;
	    if (clazz.getSuperclass() != null) {
			if ((dt = findFilterDataType(clazz.getSuperclass())) != null) {
				return dt;
			}
	    }
	    for (Class interfaceClass : clazz.getInterfaces()) {
	    	if ((dt = findFilterDataType(interfaceClass)) != null) {
	    		return dt;
	    	}
	    }
	    return null;
    }

    /**
     * Total and change counters both rise by one per call, so three calls with no getter call in
     * between leave both at 3 above their starting values; the status is then flagged and passed
     * to notifyStatus.
     */
    final public void notifyDeadlineMissed(DDSIInstanceHandle handle) {
    	RequestedDeadlineMissedStatusImpl status =
    			(RequestedDeadlineMissedStatusImpl)
    			getStatus(RequestedDeadlineMissedStatus.class);
    	status.totalCount++;
    	status.totalCountChange++;
    	status.lastInstanceHandle = handle;
    	status.setFlag(true);
    	notifyStatus(status);
    }

    @Override
	public InstanceHandle lookupInstance(Object keyHolder) {
		if (closed) {
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't lookup instance");
		}

		// The key holder is encoded to a hash with the cache's key factory and looked up by that
		// hash; an unknown key yields the nil handle rather than an exception.
		ByteKeyHash instanceHash = getReaderCache().getKeyFactory().encode((TYPE) keyHolder);
		ByteKeyHash handle;
		if ((handle = getReaderCache().lookupInstance(instanceHash)) != null) {
			return handle;
		} else {
			return InstanceHandle.nilHandle(getEnvironment());
		}
	}

    // Generic container object interface

    @Override
	public void setQos(EntityQos qos) {
		applyQos((DataReaderQos) qos);
	}

	@Override
	public EntityQos getQos() {
		return getQosChecked();
	}

	/**
	 * The listener is cast to DataReaderListener; any other EventListener makes the cast throw
	 * ClassCastException.
	 */
	@Override
	public void setListener(EventListener l, Class[] statuses) {
		attachListenerWithStatuses((DataReaderListener<TYPE>) l, Arrays.asList(statuses));
	}

	@Override
	public void setListener(EventListener l, Collection statuses) {
		attachListenerWithStatuses((DataReaderListener<TYPE>) l, statuses);
	}

	@Override
	public void setListener(EventListener l) {
		attachListener((DataReaderListener<TYPE>) l);
	}

	@Override
	public EventListener getListener() {
		return currentListener();
	}
}
