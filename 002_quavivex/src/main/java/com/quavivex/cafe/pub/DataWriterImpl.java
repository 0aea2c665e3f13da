/*
 * Turns application samples into DDSI cache changes and passes them to the DDSI writer. The
 * constructor finds a generated "<type>Helper" class by reflection and uses it to serialize
 * samples. It also builds a key hash encoder, sizes the history cache from the durability and
 * history QoS, registers the two status objects and creates the DDSI writer. Each write, dispose,
 * register or unregister call works out a DDSI instance handle, serializes the sample, sets the
 * change kind and timestamp, and pushes the change. The DDSI layer calls back publicationMatch,
 * publicationUnMatch and deadlineMissed, which update those status objects and trigger conditions.
 * A null ddsiWriter marks the writer as closed, and most operations then throw
 * AlreadyClosedExceptionImpl.
 */
package com.quavivex.cafe.pub;

import com.quavivex.cafe.core.DataWriterListenerWaitSet;
import com.quavivex.cafe.core.StatusConditionImpl;
import com.quavivex.cafe.core.status.OfferedDeadlineMissedStatusImpl;
import com.quavivex.cafe.core.status.PublicationMatchedStatusImpl;
import com.quavivex.cafe.dcps.keys.EntityInstanceHandleImpl;
import com.quavivex.cafe.dcps.keys.InstanceHandleImpl;
import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.dcps.keys.KeyHashEncoderFactory;
import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.ddsi.core.TimeImpl;
import com.quavivex.cafe.ddsi.utils.DDSIPayloadOutputStream;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.sub.EventsManager;
import com.quavivex.cafe.topic.TopicImpl;
import com.quavivex.cafe.utils.Loggers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.CORBA.portable.OutputStream;
import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ModifiableInstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.StatusCondition;
import org.omg.dds.core.Time;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.status.LivelinessLostStatus;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.core.status.OfferedIncompatibleQosStatus;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.pub.DataWriterListener;
import org.omg.dds.pub.DataWriterQos;
import org.omg.dds.pub.Publisher;
import org.omg.dds.topic.SubscriptionBuiltinTopicData;
import org.omg.dds.topic.Topic;
import org.slf4j.Logger;

/**
 * Acts as the public DataWriter and as the events manager the DDSI writer reports to; the status
 * map (put/get), trigger and both status conditions come from EventsManager.
 */
public class DataWriterImpl<TYPE> extends EventsManager<DataWriter<TYPE>>
		implements
			DataWriter<TYPE>,
			DDSIWriterEventsManager {

	private final static Logger LOG = Loggers.LOGGER_ENCODING;
	/**
	 * Statuses enabled when a listener is set without a list and on a newly created user status
	 * condition; the static block fills it with publication-matched and offered-deadline-missed.
	 */
	private final static Collection<Class<? extends Status>> defaultStatusConditionStatuses = new ArrayList<Class<? extends Status>>();
	
	/**
	 * Set once by the constructor and cleared by close; every public operation that checks it
	 * treats null as closed.
	 */
	protected DDSIWriter ddsiWriter;
	/**
	 * May be null when the factory has no encoder for the type; writes then use a nil handle
	 * instead of a key hash.
	 */
	protected final KeyHashEncoder<TYPE> keyHashEncoder;
	protected final PublisherImpl parent;
	protected DataWriterQos qos;
	protected boolean enabled = false;
	protected final EntityInstanceHandleImpl handle;
	protected final TopicImpl<TYPE> topic;
	/**
	 * Passed to the DDSI writer as its history cache; its depth is fixed at construction from the
	 * durability and history QoS.
	 */
	protected final WriterHistoryCache writer_cache;
	/**
	 * The helper's write(OutputStream, TYPE), called with a null receiver in encodeData.
	 */
	protected final Method helperWriteMethod;
	/**
	 * Non-null only while a listener is installed; its listener field is what getListener returns.
	 */
	protected DataWriterListenerWaitSet<TYPE> listenerWaitSet = null;
	private String writerName;

	static {
		defaultStatusConditionStatuses.add(PublicationMatchedStatus.class);
		defaultStatusConditionStatuses.add(OfferedDeadlineMissedStatus.class);
	}

	@SuppressWarnings("unchecked")
	public DataWriterImpl(final PublisherImpl parent,
			final TopicImpl<TYPE> topic, DataWriterQos qos,
			final DDSIParticipant ddsiParticipant, String writerName) {

		// Declared outside the try so the error message can name the helper class that failed to
		// load.
		String helperName = "";
		try {
			final String typeName = topic.getTypeSupport().getType().getName();
			helperName = typeName + "Helper";
			// The helper must be loadable under the type's binary name plus "Helper", e.g. type
			// com.x.Foo needs class com.x.FooHelper with write(OutputStream, com.x.Foo).
			final Class<?> helperClass = Class.forName(helperName);
			helperWriteMethod = helperClass.getMethod("write",
					OutputStream.class, topic.getTypeSupport().getType());
		} catch (final Exception e) {
			throw new RuntimeException("Unable to initialize serializer "
					+ helperName, e);
		}
		keyHashEncoder = KeyHashEncoderFactory.createEncoder(topic
				.getTypeSupport().getType(),
				((DomainParticipantImpl) parent.getParent()).conf);
		this.parent = parent;
		this.handle = new EntityInstanceHandleImpl(this);
		this.topic = topic;
		this.qos = qos;
		this.writerName = writerName;
		// Writer policies are added first and publisher policies after them; the DDSI writer
		// receives the combined list.
		final Collection<QosPolicy> policies = new ArrayList<QosPolicy>();
		policies.addAll(qos.values());
		policies.addAll(parent.getQos().values());

		// DDSi writer cache creation
		if (qos.getDurability().getKind() == Durability.Kind.VOLATILE) {
			// VOLATILE durability keeps no history (depth 0) whatever the history kind; otherwise
			// KEEP_ALL uses the constructor without a depth, and KEEP_LAST with depth 5 keeps 5.
			writer_cache = new WriterHistoryCache(this, 0);
		} else if (qos.getHistory().getKind() == History.Kind.KEEP_ALL) {
			writer_cache = new WriterHistoryCache(this);
		} else {
			writer_cache = new WriterHistoryCache(this, qos.getHistory()
					.getDepth());
		}
		// Both status objects are stored before create_writer receives this object as events
		// manager, so the callbacks below find them when they call get.
		put(PublicationMatchedStatus.class, new PublicationMatchedStatusImpl());
		put(OfferedDeadlineMissedStatus.class,
				new OfferedDeadlineMissedStatusImpl());

		ddsiWriter = ddsiParticipant.create_writer(topic.getDDSITopic(),
				policies, writer_cache, this, parent.getInstanceHandle(),
				writerName);
		// Fails construction instead of leaving an object whose null ddsiWriter would make it look
		// closed.
		if (ddsiWriter == null) {
			throw new RuntimeException("Unable to create datawriter");
		}
		// The topic learns of this writer only after the DDSI writer exists; close undoes this
		// with remove_associated_writer.
		topic.add_associated_writer(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized DataWriterListener<TYPE> getListener() {
		// Returns null when no listener is installed.
		if (listenerWaitSet != null) {
			return listenerWaitSet.listener;
		}
		return null;
	}

	@Override
	public void setListener(DataWriterListener<TYPE> listener) {
		// Uses the default status list, so only publication-matched and offered-deadline-missed
		// reach the listener.
		setListener(listener, defaultStatusConditionStatuses);
	}

	@Override
	public synchronized void setListener(DataWriterListener<TYPE> listener,
			Collection<Class<? extends Status>> statuses) {
		// Detaches the old condition and terminates the old wait set before installing a new one,
		// so only one wait set dispatches at a time; a null listener just removes the current one.
		if (listenerStatusCondition != null) {
			listenerStatusCondition.detachAllWaitSets();
		}
		if (listenerWaitSet != null) {
			listenerWaitSet.terminate();
			listenerWaitSet = null;
		}
		if (listener != null) {
			// The listener condition is created once and reused across calls; only its enabled
			// statuses change.
			if (listenerStatusCondition == null) {
				listenerStatusCondition = new StatusConditionImpl<DataWriter<TYPE>>(
						this);
			}
			listenerStatusCondition.setEnabledStatuses(statuses);
			// start() returns the wait set, so the assignment holds the running instance.
			listenerWaitSet = new DataWriterListenerWaitSet<TYPE>(
					listenerStatusCondition, listener).start();
		}
	}

	public void setListener(DataWriterListener<TYPE> listener,
			Class<? extends Status>... statuses) {
		// Wraps the varargs array as a fixed-size list and uses the collection overload.
		setListener(listener, Arrays.asList(statuses));
	}

	@Override
	public DataWriterQos getQos() {
		if (ddsiWriter != null) {
			return qos;
		}
		throw new AlreadyClosedExceptionImpl(
				"DataWriter is closed; can't get QoS");
	}

	@Override
	public void setQos(DataWriterQos qos) {
		if (ddsiWriter != null) {
			// Each policy in the argument replaces the policy of the same kind in the stored QoS
			// through withPolicy; policies it does not contain are kept.
			for (final QosPolicy.ForDataWriter policy : qos.values()) {
				this.qos = this.qos.withPolicy(policy);
			}
			ddsiWriter.setQoS(qos.values(), parent.getInstanceHandle(),
					writerName);
		} else {
			throw new AlreadyClosedExceptionImpl(
					"DataWriter is closed; can't set QoS");
		}

	}

	@Override
	public void setQos(String qosLibraryName, String qosProfileName) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void enable() {
		// A second call does nothing; the first call needs an enabled parent publisher and then
		// starts the DDSI writer.
		if (ddsiWriter != null) {
			if (!enabled) {
				if (!parent.isEnabled()) {
					throw new PreconditionNotMetExceptionImpl(
							"Parent publisher not yet enabled");
				}
				ddsiWriter.start();
				enabled = true;
			}
		} else {
			throw new AlreadyClosedExceptionImpl(
					"DataWriter is closed; can't enable it");
		}
	}

	@Override
	public Set<Class<? extends Status>> getStatusChanges() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public InstanceHandle getInstanceHandle() {
		if (ddsiWriter != null) {
			return handle;
		}
		throw new AlreadyClosedExceptionImpl(
				"DataWriter is closed; can't get instance handle");
	}

	@Override
	public void close() {
		// A second close does nothing because ddsiWriter is already null; the listener is removed
		// first, then the DDSI writer is deleted, then the writer is detached from its publisher
		// and topic.
		if (ddsiWriter != null) {
			setListener(null);
			((DomainParticipantImpl) parent.getParent()).getDDSIParticipant()
					.delete_writer(ddsiWriter);
			parent.remove_writer(this);
			ddsiWriter = null;
			topic.remove_associated_writer(this);
		}
	}

	@Override
	public void retain() {
		if (ddsiWriter == null) {
			throw new AlreadyClosedExceptionImpl(
					"DataWriter is closed; can't retain");
		}
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		if (ddsiWriter != null) {
			return DomainParticipantFactoryImpl.getServiceEnvironment();
		}
		throw new AlreadyClosedExceptionImpl(
				"DataWriter is closed; can't get Environment");
	}

	@SuppressWarnings("unchecked")
	@Override
	public <OTHER> DataWriter<OTHER> cast() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Topic<TYPE> getTopic() {
		if (ddsiWriter != null) {
			return topic;
		}
		throw new AlreadyClosedExceptionImpl(
				"DataWriter is closed; can't get Topic");
	}

	@Override
	public void waitForAcknowledgments(Duration maxWait)
			throws TimeoutException {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void waitForAcknowledgments(long maxWait, TimeUnit unit)
			throws TimeoutException {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public LivelinessLostStatus getLivelinessLostStatus() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public OfferedDeadlineMissedStatus getOfferedDeadlineMissedStatus() {
		// Copies the stored status before calling reset on it, so the returned copy keeps the
		// values seen up to this call.
		final OfferedDeadlineMissedStatusImpl status = (OfferedDeadlineMissedStatusImpl) get(OfferedDeadlineMissedStatus.class);
		final OfferedDeadlineMissedStatusImpl result = new OfferedDeadlineMissedStatusImpl(
				status);
		status.reset();
		return result;
	}

	@Override
	public OfferedIncompatibleQosStatus getOfferedIncompatibleQosStatus() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public synchronized PublicationMatchedStatus getPublicationMatchedStatus() {
		// Synchronized like the match callbacks, so the copy and reset cannot interleave with a
		// counter update.
		final PublicationMatchedStatusImpl status = (PublicationMatchedStatusImpl) get(PublicationMatchedStatus.class);
		final PublicationMatchedStatusImpl result = new PublicationMatchedStatusImpl(
				status);
		status.reset();
		return result;
	}

	@Override
	public void assertLiveliness() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Set<InstanceHandle> getMatchedSubscriptions() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public SubscriptionBuiltinTopicData getMatchedSubscriptionData(
			InstanceHandle subscriptionHandle) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public InstanceHandle registerInstance(TYPE instanceData)
			throws TimeoutException {
		return registerInstance(instanceData, TimeImpl.GetCurrentTime());
	}

	@Override
	public InstanceHandle registerInstance(TYPE instanceData,
			Time sourceTimestamp) throws TimeoutException {
		if (ddsiWriter != null) {
			// Uses the key hash of the sample when an encoder exists, otherwise a new nil handle,
			// and records it in the history cache before announcing it.
			final InstanceHandleImpl handle = (keyHashEncoder != null) ? keyHashEncoder
					.encode(instanceData) : new InstanceHandleImpl();
			writer_cache.registerInstance(handle);
			// Registration sends an ALIVE change with no payload, carrying only the handle and
			// timestamp.
			final CacheChange change = ddsiWriter.createCacheChange();
			change.setData_value(null);
			change.setInstanceHandle(handle);
			change.setKind(ChangeKind_t.ALIVE);
			change.setWriterTimestamp(sourceTimestamp != null ? sourceTimestamp
					: TimeImpl.GetCurrentTime());
			// push_change may wait up to the reliability max blocking time, which is why these
			// methods declare TimeoutException.
			ddsiWriter
					.push_change(change, getQos().getReliability()
							.getMaxBlockingTime());
			return handle;
		}
		throw new AlreadyClosedExceptionImpl(
				"DataWriter is closed; can't register an instance");
	}

	@Override
	public InstanceHandle registerInstance(TYPE instanceData,
			long sourceTimestamp, TimeUnit unit) throws TimeoutException {
		return registerInstance(
				instanceData,
				Time.newTime(sourceTimestamp, unit,
						DomainParticipantFactoryImpl.getServiceEnvironment()));
	}

	@Override
	public void unregisterInstance(InstanceHandle handle)
			throws TimeoutException {
		unregisterInstance(handle, null);
	}

	@Override
	public void unregisterInstance(InstanceHandle handle, TYPE instanceData)
			throws TimeoutException {
		unregisterInstance(handle, instanceData, TimeImpl.GetCurrentTime());
	}

	@Override
	public void unregisterInstance(InstanceHandle handle, TYPE instanceData,
			Time sourceTimestamp) throws TimeoutException {
		if (ddsiWriter != null) {
			// Rejects handles that are not DDSI handles; a nil handle becomes the key hash of
			// instanceData when an encoder exists.
			final DDSIInstanceHandle ddsiHandle = toDDSIHandle(handle, instanceData);
			final CacheChange change = ddsiWriter.createCacheChange();
			// The payload is marked invalid (isValid false); a null instanceData gives a null
			// payload.
			change.setData_value(encodeData(instanceData, false));
			change.setInstanceHandle(ddsiHandle);
			// If autodispose-unregistered-instances is set, the change both disposes and
			// unregisters; if reading that policy throws, it falls back to a plain unregister.
			try {
				if (getQos().getWriterDataLifecycle()
						.isAutDisposeUnregisteredInstances()) {
					change.setKind(ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
				} else {
					change.setKind(ChangeKind_t.NOT_ALIVE_UNREGISTERED);
				}
			} catch (final Exception e) {
				change.setKind(ChangeKind_t.NOT_ALIVE_UNREGISTERED);
			}
			change.setWriterTimestamp(sourceTimestamp != null ? sourceTimestamp
					: TimeImpl.GetCurrentTime());
			ddsiWriter
					.push_change(change, getQos().getReliability()
							.getMaxBlockingTime());
			return;
		}
		throw new AlreadyClosedExceptionImpl(
				"DataWriter is closed; can't unregister an instance");
	}

	@Override
	public void unregisterInstance(InstanceHandle handle, TYPE instanceData,
			long sourceTimestamp, TimeUnit unit) throws TimeoutException {
		unregisterInstance(
				handle,
				instanceData,
				Time.newTime(sourceTimestamp, unit,
						DomainParticipantFactoryImpl.getServiceEnvironment()));
	}

	@Override
	public void write(TYPE instanceData) throws TimeoutException {
		write(instanceData, TimeImpl.GetCurrentTime());
	}

	@Override
	public void write(TYPE instanceData, Time sourceTimestamp)
			throws TimeoutException {
		if (ddsiWriter != null) {
			// A null-key handle is used when there is no encoder; the three-argument overload then
			// passes it through toDDSIHandle, where a nil handle stays nil without an encoder.
			InstanceHandle handle = null;
			if (keyHashEncoder != null) {
				handle = keyHashEncoder.encode(instanceData);
			} else {
				LOG.trace(
						"No keyHashEncoder available for type {}, will use null key",
						topic.getTypeSupport().getType());
				handle = new InstanceHandleImpl();
			}
			write(instanceData, handle, sourceTimestamp);
			return;
		}
		throw new AlreadyClosedExceptionImpl(
				"DataWriter is closed; can't write");
	}

	@Override
	public void write(TYPE instanceData, long sourceTimestamp, TimeUnit unit)
			throws TimeoutException {
		write(instanceData, Time.newTime(sourceTimestamp, unit,
				DomainParticipantFactoryImpl.getServiceEnvironment()));
	}

	@Override
	public void write(TYPE instanceData, InstanceHandle handle)
			throws TimeoutException {
		write(instanceData, handle, TimeImpl.GetCurrentTime());
	}

	@Override
	public void write(TYPE instanceData, InstanceHandle handle,
			Time sourceTimestamp) throws TimeoutException {
		if (ddsiWriter != null) {
			final DDSIInstanceHandle ddsiHandle = toDDSIHandle(handle, instanceData);
			final CacheChange change = ddsiWriter.createCacheChange();
			// isValid true marks the payload as a real sample, unlike the dispose and unregister
			// payloads.
			change.setData_value(encodeData(instanceData, true));
			change.setInstanceHandle(ddsiHandle);
			change.setKind(ChangeKind_t.ALIVE);
			change.setWriterTimestamp(sourceTimestamp != null ? sourceTimestamp
					: TimeImpl.GetCurrentTime());
			ddsiWriter
					.push_change(change, getQos().getReliability()
							.getMaxBlockingTime());
			return;
		}
		throw new AlreadyClosedExceptionImpl(
				"DataWriter is closed; can't write");
	}

	@Override
	public void write(TYPE instanceData, InstanceHandle handle,
			long sourceTimestamp, TimeUnit unit) throws TimeoutException {
		write(instanceData, handle,
				Time.newTime(sourceTimestamp, unit,
						DomainParticipantFactoryImpl.getServiceEnvironment()));
	}

	/**
	 * Only DDSI handles are accepted, also held by a modifiable handle. A nil handle is replaced by
	 * the key hash of instanceData when an encoder exists.
	 */
	private DDSIInstanceHandle toDDSIHandle(InstanceHandle handle, TYPE instanceData) {
		// A modifiable handle is replaced by its immutableCopy before the type check, so it passes
		// when that copy is a DDSI handle.
		if (handle instanceof ModifiableInstanceHandle) {
			handle = ((ModifiableInstanceHandle) handle).immutableCopy();
		}
		if (!(handle instanceof DDSIInstanceHandle)) {
			throw new RuntimeException(
					"BAD_PARAMETER: Invalid instance Handle");
		}
		if (handle.isNil() && keyHashEncoder != null) {
			handle = keyHashEncoder.encode(instanceData);
		}
		return (DDSIInstanceHandle) handle;
	}

	/**
	 * Returns null for a null sample, otherwise the helper's serialized bytes wrapped in Data with
	 * the given validity flag.
	 */
	private Data encodeData(TYPE instanceData, boolean isValid) {
		if (ddsiWriter != null) {

			if (instanceData != null) {
				final DDSIPayloadOutputStream stream = new DDSIPayloadOutputStream();
				try {
					// The receiver is null because the helper's write is called as a static
					// method.
					helperWriteMethod.invoke(null, stream, instanceData);
				} catch (final Exception e) {
					e.printStackTrace();
					// Any reflection or serialization failure ends the call with a
					// RuntimeException, and no change is pushed.
					throw new RuntimeException("Unable to encode data");
				} finally {
					try {
						stream.close();
					} catch (final IOException e) {
						throw new RuntimeException(
								"Encoding data : problem closing stream");
					}
				}
				// The buffer is read after the finally block has closed the stream.
				return new Data(stream.getBuffer(), isValid);
			}
			return null;
		}
		throw new AlreadyClosedExceptionImpl(
				"DataWriter is closed; can't encode data");
	}

	@Override
	public void dispose(InstanceHandle instanceHandle) throws TimeoutException {
		dispose(instanceHandle, null);
	}

	@Override
	public void dispose(InstanceHandle instanceHandle, TYPE instanceData)
			throws TimeoutException {
		dispose(instanceHandle, instanceData, TimeImpl.GetCurrentTime());
	}

	@Override
	public void dispose(InstanceHandle instanceHandle, TYPE instanceData,
			Time sourceTimestamp) throws TimeoutException {
		if (ddsiWriter != null) {
			// Same steps as unregister, but the kind is always NOT_ALIVE_DISPOSED and the payload
			// is marked invalid.
			final DDSIInstanceHandle ddsiHandle = toDDSIHandle(instanceHandle, instanceData);
			final CacheChange change = ddsiWriter.createCacheChange();
			change.setData_value(encodeData(instanceData, false));
			change.setInstanceHandle(ddsiHandle);
			change.setKind(ChangeKind_t.NOT_ALIVE_DISPOSED);
			change.setWriterTimestamp(sourceTimestamp != null ? sourceTimestamp
					: TimeImpl.GetCurrentTime());
			ddsiWriter
					.push_change(change, getQos().getReliability()
							.getMaxBlockingTime());
			return;
		}
		throw new AlreadyClosedExceptionImpl(
				"DataWriter is closed; can't dispose an instance");
	}

	@Override
	public void dispose(InstanceHandle instanceHandle, TYPE instanceData,
			long sourceTimestamp, TimeUnit unit) throws TimeoutException {
		dispose(instanceHandle, instanceData,
				Time.newTime(sourceTimestamp, unit,
						DomainParticipantFactoryImpl.getServiceEnvironment()));
	}

	@Override
	public TYPE getKeyValue(TYPE keyHolder, InstanceHandle handle) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public TYPE getKeyValue(InstanceHandle handle) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public InstanceHandle lookupInstance(TYPE keyHolder) {
		if (ddsiWriter != null) {
			// The handle is computed from the key holder's key hash alone; the history cache is
			// not consulted.
			return keyHashEncoder.encode(keyHolder);
		} else {
			throw new AlreadyClosedExceptionImpl(
					"DataWriter is closed; can't lookup an instance");
		}
	}

	@Override
	public ModifiableInstanceHandle lookupInstance(ModifiableInstanceHandle handle, TYPE keyHolder) {
		// Overwrites the caller's handle with the looked-up value and returns the same object.
		handle.copyFrom(lookupInstance(keyHolder));
		return handle;
	}

	@Override
	public StatusCondition<DataWriter<TYPE>> getStatusCondition() {
		// Created lazily once and kept apart from the listener condition, so user wait sets and
		// the listener each have their own enabled statuses.
		if (userStatusCondition == null) {
			userStatusCondition = new StatusConditionImpl<DataWriter<TYPE>>(
					this);
			userStatusCondition.setEnabledStatuses(defaultStatusConditionStatuses);
		}
		return userStatusCondition;
	}

	@Override
	public Publisher getParent() {
		if (ddsiWriter != null) {
			return parent;
		}
		throw new AlreadyClosedExceptionImpl(
				"DataWriter is closed; can't get parent");
	}

	@Override
	protected void finalize() {
		// Releases the DDSI writer if the application never called close; close does nothing on a
		// second call.
		close();
	}

	// Listener related callbacks

	@Override
	public synchronized void publicationMatch(
			DDSIInstanceHandle readerHandle) {
		// Each match raises total and current counts and their change counters by one and records
		// the reader handle, e.g. two matches and one unmatch leave total 2 and current 1.
		final PublicationMatchedStatusImpl status = (PublicationMatchedStatusImpl) get(PublicationMatchedStatus.class);
		status.totalCount++;
		status.totalCountChange++;
		status.currentCount++;
		status.currentCountChange++;
		status.lastSubscriptionHandle = readerHandle;
		status.setFlag(true);
		trigger(status);
	}

	@Override
	public synchronized void publicationUnMatch(
			DDSIInstanceHandle readerHandle) {
		final PublicationMatchedStatusImpl status = (PublicationMatchedStatusImpl) get(PublicationMatchedStatus.class);
		// An unmatch lowers only the current count and its change counter; totals and the last
		// subscription handle stay unchanged.
		status.currentCount--;
		status.currentCountChange--;
		status.setFlag(true);
		trigger(status);
	}

	public synchronized void deadlineMissed(DDSIInstanceHandle instanceHandle) {
		final OfferedDeadlineMissedStatusImpl status = (OfferedDeadlineMissedStatusImpl) get(OfferedDeadlineMissedStatus.class);
		// Counts each missed deadline and remembers the instance that missed it, then wakes the
		// conditions through trigger.
		status.totalCount++;
		status.totalCountChange++;
		status.lastInstanceHandle = instanceHandle;
		status.setFlag(true);
		trigger(status);
	}

	public String getName() {
		return this.writerName;
	}
}
