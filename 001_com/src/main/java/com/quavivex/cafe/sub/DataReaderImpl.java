/*
 * Base data reader that holds QoS, topic, parent subscriber, content filter and reader cache, and
 * routes every read and take to that cache. Construction derives the filter, the ownership kind
 * and the minimum separation from QoS and registers four status objects. applyQos re-derives the
 * filter and the separation and refuses a change of ownership kind. A listener is attached by
 * enabling statuses on a second status condition and starting a DataReaderListenerWaitSet over it.
 * Status getters return a copy and reset the stored status. After close, many operations throw
 * AlreadyClosedExceptionImpl. Subclasses supply sample delivery and the historical-data waits.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.DataReaderListenerWaitSet;
import com.quavivex.cafe.core.ImmutablePolicyExceptionImpl;
import com.quavivex.cafe.core.StatusConditionImpl;
import com.quavivex.cafe.core.status.DataAvailableStatusImpl;
import com.quavivex.cafe.core.status.LivelinessChangedStatusImpl;
import com.quavivex.cafe.core.status.RequestedDeadlineMissedStatusImpl;
import com.quavivex.cafe.core.status.SubscriptionMatchedStatusImpl;
import com.quavivex.cafe.dcps.keys.EntityInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.topic.AbstractTopic;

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

public abstract class DataReaderImpl<TYPE> extends StatusManager<DataReader<TYPE>> implements DataReader {
	/**
	 * Filled once in the static block; the default set of statuses enabled for listeners and for
	 * the status condition.
	 */
	protected static Collection<Class<? extends Status>> statusTypes;

	protected final SubscriberImpl parent;
	/**
	 * Set only by enable, and only once the parent subscriber is enabled.
	 */
	protected boolean enabled = false;
	protected final EntityInstanceHandle instanceHandle;
	protected DataReaderQos qos;
	/**
	 * Fixed at construction; applyQos throws if a new QoS differs in ownership kind.
	 */
	protected final boolean exclusiveOwnership;
	protected Duration minSeparation;
	protected DataReader.Filter<TYPE> filter;
	protected final AbstractTopic<TYPE> topic;
	/**
	 * Every read and take delegates here; the consume flag passed decides whether samples are read
	 * or taken.
	 */
	protected DataReaderCache<TYPE> readerCache;
	protected boolean closed = false;
	/**
	 * The running wait set that drives the user listener; null when no listener is attached.
	 */
	protected DataReaderListenerWaitSet<TYPE> listenerRegistration = null;
	protected String name;

	static {
		statusTypes = new ArrayList<Class<? extends Status>>();
		statusTypes.add(DataAvailableStatus.class);
		statusTypes.add(SubscriptionMatchedStatus.class);
		statusTypes.add(LivelinessChangedStatus.class);
		statusTypes.add(RequestedDeadlineMissedStatus.class);
	}

	public DataReaderImpl(final SubscriberImpl parent, final DataReaderQos qos, final AbstractTopic<TYPE> topic,
		final String name) {
		this.parent = parent;
		this.instanceHandle = new EntityInstanceHandle(this);

		this.qos = qos;
		this.topic = topic;
		this.name = name;

		// May throw if the filter's declared data type does not match the topic type name.
		this.filter = this.resolveFilter(this.qos.getContentFilter().getFilter());
		this.exclusiveOwnership = this.qos.getOwnership().getKind() == Ownership.Kind.EXCLUSIVE;
		this.minSeparation = this.qos.getTimeBasedFilter().getMinimumSeparation();

		this.putStatus(DataAvailableStatus.class, new DataAvailableStatusImpl());
		this.putStatus(SubscriptionMatchedStatus.class, new SubscriptionMatchedStatusImpl());
		this.putStatus(LivelinessChangedStatus.class, new LivelinessChangedStatusImpl());
		this.putStatus(RequestedDeadlineMissedStatus.class, new RequestedDeadlineMissedStatusImpl());
	}

	/**
	 * Yields null when no listener is registered.
	 */
	private synchronized DataReaderListener<TYPE> currentListener() {
		if (this.listenerRegistration != null) {
			return this.listenerRegistration.listener;
		}
		return null;
	}

	public void replaceListener(final DataReaderListener<TYPE> newListener) {
		this.applyListener(newListener, DataReaderImpl.statusTypes);
	}

	/**
	 * Order matters: the old secondary condition is released and the old wait set terminated
	 * before a new one starts, so two listeners never run at once. Passing null only removes the
	 * current listener. The secondary condition object is reused and its enabled statuses are
	 * replaced; for example, setListener(l, DataAvailableStatus.class) enables only that status.
	 */
	public synchronized void applyListener(final DataReaderListener<TYPE> newListener,
		final Collection<Class<? extends Status>> statusList) {
		if (this.secondaryListener != null) {
			this.secondaryListener.release();
		}
		if (this.listenerRegistration != null) {
			this.listenerRegistration.terminate();
			this.listenerRegistration = null;
		}
		if (newListener != null) {
			if (this.secondaryListener == null) {
				this.secondaryListener = new StatusConditionImpl<DataReader<TYPE>>(this);
			}
			this.secondaryListener.setEnabledStatuses(statusList);
			this.listenerRegistration = new DataReaderListenerWaitSet<TYPE>(this.secondaryListener, newListener)
				.startListener();
		}
	}

	public void applyListenerForStatuses(final DataReaderListener<TYPE> newListener, final Class<? extends Status>... statusList) {
		this.applyListener(newListener, Arrays.asList(statusList));
	}

	public final DataReaderQos getOpenQos() {
		if (!this.closed) {
			return this.qos;
		} else {
			throw new AlreadyClosedExceptionImpl("DataReader is closed; can't get QoS");
		}
	}

	/**
	 * Each policy of newQos replaces the matching one in the current QoS through withPolicy, so
	 * policies absent from newQos keep their values. The separation is re-read from the merged
	 * QoS.
	 */
	public void applyQos(final DataReaderQos newQos) {
		if (!this.closed) {
			this.filter = this.resolveFilter(newQos.getContentFilter().getFilter());
			if (this.exclusiveOwnership != (newQos.getOwnership().getKind() == Ownership.Kind.EXCLUSIVE)) {
				throw new ImmutablePolicyExceptionImpl("OWNERSHIP policy is immutable");
			}

			for (final QosPolicy.ForDataReader policy : newQos.values()) {
				this.qos = (DataReaderQos) this.qos.withPolicy(policy);
			}
			this.minSeparation = this.qos.getTimeBasedFilter().getMinimumSeparation();
		} else {
			throw new AlreadyClosedExceptionImpl("DataReader is closed; can't set QoS");
		}
	}

	@Override
	public void setQos(final String qosAsXML, final String c) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void enable() {
		// Idempotent: a second call on an enabled reader does nothing, and the parent check
		// applies only to the first successful call.
		if (!this.closed) {
			if (!this.enabled) {
				if (this.parent.isEnabled()) {
					this.enabled = true;
				} else {
					throw new PreconditionNotMetExceptionImpl("Parent subscriber not yet enabled");
				}
			}
		} else {
			throw new AlreadyClosedExceptionImpl("DataReader is closed; can't enable it");
		}
	}

	@Override
	public Set<Class<? extends Status>> getStatusChanges() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public InstanceHandle getInstanceHandle() {
		return this.instanceHandle;
	}


	@Override
	public void retain() {
		if (this.closed) {
			throw new AlreadyClosedExceptionImpl("DataReader is closed; can't retain");
		}
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		if (!this.closed) {
			return DomainParticipantFactoryImpl.getServiceEnvironment();
		} else {
			throw new AlreadyClosedExceptionImpl("DataReader is closed; can't get Environment");
		}
	}

	@Override
	public DataReader cast() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public ReadCondition<TYPE> createReadCondition(final Subscriber.DataState states) {
		final ReadConditionImpl<TYPE> rc = new ReadConditionImpl<TYPE>(this, states);
		// Recorded so that closeContainedEntities can close the condition later.
		this.pendingTriggers.add(rc);
		return rc;
	}

	@Override
	public QueryCondition createQueryCondition(final String query, final List list) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public QueryCondition<TYPE> createQueryCondition(final String query, final String... parms) {
		// Converts the varargs to a list and delegates to the list overload, which throws
		// UnsupportedOperationException.
		return this.createQueryCondition(query, Arrays.asList(parms));
	}

	@Override
	public QueryCondition createQueryCondition(final Subscriber.DataState states, final String query, final List list) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public QueryCondition<TYPE> createQueryCondition(final Subscriber.DataState states, final String query, final String... parms) {
		return this.createQueryCondition(states, query, Arrays.asList(parms));
	}

	@Override
	public synchronized void closeContainedEntities() {
		if (this.pendingTriggers != null) {
			for (final ReadConditionImpl<TYPE> cond : this.pendingTriggers) {
				cond.close();
			}
			this.pendingTriggers.clear();
			this.pendingTriggers = null;
		}
		this.listenerRegistration = null;
		this.listener = null;
		this.secondaryListener = null;
	}

	@Override
	public SampleRejectedStatus getSampleRejectedStatus() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public LivelinessChangedStatus getLivelinessChangedStatus() {
		LivelinessChangedStatusImpl status =
			(LivelinessChangedStatusImpl) this.getStatus(LivelinessChangedStatus.class);
		// The copy is taken before reset, so the caller receives the values as they stood before
		// the reset.
		final LivelinessChangedStatusImpl copy = new LivelinessChangedStatusImpl(status);
		status.reset();
		return copy;
	}

	@Override
	public RequestedDeadlineMissedStatus getRequestedDeadlineMissedStatus() {
		final RequestedDeadlineMissedStatusImpl status =
			(RequestedDeadlineMissedStatusImpl) this.getStatus(RequestedDeadlineMissedStatus.class);
		final RequestedDeadlineMissedStatusImpl copy = new RequestedDeadlineMissedStatusImpl(status);

		status.reset();

		return copy;
	}

	@Override
	public RequestedIncompatibleQosStatus getRequestedIncompatibleQosStatus() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public synchronized SubscriptionMatchedStatus getSubscriptionMatchedStatus() {
		final SubscriptionMatchedStatusImpl status =
			(SubscriptionMatchedStatusImpl) this.getStatus(SubscriptionMatchedStatus.class);
		final SubscriptionMatchedStatusImpl copy = new SubscriptionMatchedStatusImpl(status);
		status.reset();
		return copy;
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
	public PublicationBuiltinTopicData getMatchedPublicationData(final InstanceHandle publicationHandle) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Sample.Iterator<TYPE> read() {
		return this.readIterator(true);
	}

	public final Sample.Iterator<TYPE> readIterator(final boolean onlyValid) {
		// A fresh list for each call, so earlier iterators are unaffected.
		final ArrayList<Sample<TYPE>> msgList = new ArrayList<Sample<TYPE>>();
		final List<Sample<TYPE>> l = this.readSamples(msgList, onlyValid);
		return new SampleImpl.SampleIterator<TYPE>(l);
	}

	@Override
	public Sample.Iterator read(final Selector selector) {
		final List l = this.read(new ArrayList(), selector);
		return new SampleImpl.SampleIterator<TYPE>(l);
	}

	@Override
	public Sample.Iterator<TYPE> read(final int maxSamples) {
		final List l = this.read(new ArrayList(), this.select().maxSamples(maxSamples));
		return new SampleImpl.SampleIterator<TYPE>(l);
	}

	@Override
	public List read(final List samples) {
		return this.read(samples, this.select());
	}

	/**
	 * Uses a default selector from select, which throws once the reader is closed.
	 */
	public List<Sample<TYPE>> readSamples(final List<Sample<TYPE>> sampleList, final boolean onlyValid) {
		return this.readSamplesWith(sampleList, this.select(), onlyValid);
	}

	@Override
	public List read(final List samples, final Selector selector) {
		// Always passes onlyValid as true.
		final List l = this.readSamplesWith(samples, selector, true);
		return l;
	}

	public List<Sample<TYPE>> readSamplesWith(final List<Sample<TYPE>> sampleList, final Selector<TYPE> selector, final boolean onlyValid) {

		if (!this.closed) {
			// Any previous contents of the caller's list are discarded before it is filled.
			sampleList.clear();
			// The third argument is false here and true in take; apart from onlyValid, this is the
			// only difference between the read and take paths.
			this.readerCache.retrieveSamples(sampleList, selector, false, onlyValid);
		} else {
			throw new AlreadyClosedExceptionImpl("DataReader is closed; can't read");
		}
		return sampleList;
	}

	@Override
	public List take(final List samples, final Selector selector) {
		if (!this.closed) {
			samples.clear();
			// Take always passes onlyValid as true, unlike readSamplesWith, which lets the caller
			// choose.
			this.readerCache.retrieveSamples(samples, selector, true, true);
		} else {
			throw new AlreadyClosedExceptionImpl("DataReader is closed; can't take");
		}
		return samples;
	}

	@Override
	public Sample.Iterator<TYPE> take() {
		final List l = this.take(new ArrayList());
		return new SampleImpl.SampleIterator<TYPE>(l);
	}

	@Override
	public Sample.Iterator<TYPE> take(final int maxSamples) {
		final List l = this.take(new ArrayList(), this.select().maxSamples(maxSamples));
		return new SampleImpl.SampleIterator<TYPE>(l);
	}

	@Override
	public Sample.Iterator take(final Selector selector) {
		final List l = this.take(new ArrayList(), selector);
		return new SampleImpl.SampleIterator<TYPE>(l);
	}

	@Override
	public List take(final List samples) {
		return this.take(samples, this.select());
	}

	@Override
	public boolean readNextSample(final Sample sample) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public boolean takeNextSample(final Sample sample) {
		throw new UnsupportedOperationException("Not implemented");
	}

	public AbstractTopic<TYPE> topicChecked() {
		if (!this.closed) {
			return this.topic;
		} else {
			throw new AlreadyClosedExceptionImpl("DataReader is closed; can't get Topic");
		}
	}

	@Override
	public synchronized StatusCondition<DataReader<TYPE>> getStatusCondition() {
		// Created lazily and enabled for the default statuses; it is separate from the secondary
		// condition that listeners use.
		if (this.listener == null) {
			this.listener = new StatusConditionImpl<DataReader<TYPE>>(this);
			this.listener.setEnabledStatuses(DataReaderImpl.statusTypes);
		}
		return this.listener;
	}


	@Override
	public Subscriber getParent() {
		return this.parent;
	}


	@Override
	public DataReader.Selector<TYPE> select() {
		if (!this.closed) {
			return new SelectorImpl<TYPE>(this);
		} else {
			throw new AlreadyClosedExceptionImpl("DataReader is closed; can't select");
		}
	}

	/**
	 * A null filter means no content filtering. A type variable cannot be checked, so the filter
	 * is accepted unchecked. A class type must match the topic type name. Any other Type kind,
	 * such as a parameterized type, is rejected.
	 */
	private DataReader.Filter<TYPE> resolveFilter(final DataReader.Filter<?> filter) {
		if (filter == null) {
			return null;
		}
		final Type t;
		if ((t = this.findFilterDataType(filter.getClass())) == null) {
			throw new RuntimeException("Internal error: can't determine data type for Filter " + t);
		}
		if (t instanceof TypeVariable) {
			return (DataReader.Filter<TYPE>) filter;
		} else if (t instanceof Class) {
			return this.checkFilterType(t, filter);
		} else {
			throw new RuntimeException("Can't create DataReader for type " + this.topicChecked().getTypeName()
				+ " with a ContentFilter QoS for non-class type " + t);
		}
	}

	protected DataReader.Filter<TYPE> checkFilterType(final Type t, final DataReader.Filter<?> filter) {
		final Class<?> c = (Class<?>) t;
		// Compares the fully qualified class name with the topic's type name; for example, a
		// Filter<com.x.Foo> is accepted only when the type name is exactly "com.x.Foo".
		if (this.topicChecked().getTypeName().equals(c.getName())) {
			return (DataReader.Filter<TYPE>) filter;
		} else {
			throw new RuntimeException("Can't create DataReader for type " + this.topicChecked().getTypeName()
				+ " with a ContentFilter QoS for type " + c.getName());
		}
	}

	// Searches the generic interfaces, then the superclass, then the plain interfaces for the Filter's type argument.
	private Type findFilterDataType(final Class<?> c) {
		// Recursive search: for MyFilter extends BaseFilter, where BaseFilter implements
		// Filter<Foo>, MyFilter has no direct Filter interface, so the superclass branch returns
		// Foo. Returns null when no level names a type.
		for (final Type t : c.getGenericInterfaces()) {
			if (t instanceof ParameterizedType) {
				final ParameterizedType p = (ParameterizedType) t;
				if (p.getRawType() instanceof Class
					&& DataReader.Filter.class.isAssignableFrom((Class) p.getRawType())) {
					// Filter has one type parameter, so index 0 is its data type.
					return p.getActualTypeArguments()[0];
				}
			}
		}
		final Type superData;
		if (c.getSuperclass() != null
			&& (superData = this.findFilterDataType(c.getSuperclass())) != null) {
			return superData;
		}
		// Covers interfaces that themselves extend a parameterized Filter.
		for (final Class i : c.getInterfaces()) {
			final Type ifaceData;
			if ((ifaceData = this.findFilterDataType(i)) != null) {
				return ifaceData;
			}
		}
		return null;
	}

	/**
	 * Synchronized so that concurrent deadline misses do not lose increments. Both the total count
	 * and the change count rise by one, the instance is recorded, and the flag is raised before
	 * listeners are notified.
	 */
	public final synchronized void recordDeadlineMissed(final DDSIInstanceHandle lastInstanceHandle) {
		final RequestedDeadlineMissedStatusImpl rdms =
			(RequestedDeadlineMissedStatusImpl) this.getStatus(RequestedDeadlineMissedStatus.class);
		rdms.totalCount++;
		rdms.totalCountChange++;
		rdms.lastInstanceHandle = lastInstanceHandle;
		rdms.setFlag(true);
		this.notifyListeners(rdms);
	}

	@Override
	public void close() {
		// Order: terminate the listener, close the conditions, unregister from the subscriber and
		// the topic, and mark the reader closed last. A second call does nothing.
		if (!this.closed) {
			this.replaceListener(null);
			this.closeContainedEntities();
			this.parent.removeReader(this);
			this.topic.removeReader(this);
			this.closed = true;
		}
	}

	@Override
	public TopicDescription<TYPE> getTopicDescription() {
		// Unlike topicChecked, this works even after close.
		return this.topic;
	}

	public boolean isBuiltIn() {
		return false;
	}

	private String getName() {
		return this.name;
	}

	protected abstract void deliverSample(TYPE data, Object[] optionalParams);

	@Override
	public abstract void waitForHistoricalData(final Duration maxWait) throws TimeoutException;

	@Override
	public abstract void waitForHistoricalData(final long duration, final TimeUnit unit) throws TimeoutException;

	@Override
	public void setQos(final EntityQos qos) {
		// A QoS of any type other than DataReaderQos throws ClassCastException.
		this.applyQos((DataReaderQos) qos);
	}

	@Override
	public EntityQos getQos() {
		return this.getOpenQos();
	}

	@Override
	public void setListener(final EventListener listener,
		@SuppressWarnings("rawtypes") final Class[] statuses) {
		// The raw cast accepts any EventListener at compile time; one that is not a
		// DataReaderListener fails here with ClassCastException.
		this.applyListenerForStatuses((DataReaderListener) listener, statuses);
	}

	@Override
	public void setListener(final EventListener listener,
		@SuppressWarnings("rawtypes") final Collection statuses) {
		this.applyListener((DataReaderListener) listener, statuses);
	}

	@Override
	public void setListener(final EventListener listener) {
		this.replaceListener((DataReaderListener<TYPE>) listener);
	}

	@Override
	public EventListener getListener() {
		return this.currentListener();
	}

}
