/*
 * Adapts the OMG DDS DataWriter API onto a lower-level DDSI writer. Each write, register,
 * unregister or dispose call keys the sample with a KeyHashEncoder, serializes it to CDR through a
 * generated Helper class found by reflection, wraps it in a CacheChange and pushes it to the
 * DDSIWriter, blocking for at most the reliability QoS max blocking time. The class is also the
 * DDSIWriterEventsManager for that writer: the DDSI layer calls publicationMatch,
 * publicationUnMatch and deadlineMissed, which update status objects kept in the inherited
 * EventsManager map and then trigger status conditions. The ddsiWriter field doubles as the
 * open/closed flag, because close sets it to null and most operations throw
 * AlreadyClosedExceptionImpl once it is null. A writer must be enabled, which needs an enabled
 * parent publisher, before its DDSI writer is started.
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
import com.quavivex.cafe.ddsi.utils.CDROutputStream;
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

public class DataWriterImpl<TYPE> extends EventsManager<DataWriter<TYPE>> implements DataWriter<TYPE>, DDSIWriterEventsManager
{
	private static final Logger LOG = Loggers.LOGGER_ENCODING;

	/**
	 * Statuses enabled by default on both the listener condition and the user status condition;
	 * they are the same two statuses this class stores in its status map and updates from DDSI
	 * callbacks.
	 */
	private static Collection<Class<? extends Status>> defaultStatusConditionStatuses = new ArrayList<Class<? extends Status>>();
	static
	{
		defaultStatusConditionStatuses.add(PublicationMatchedStatus.class);
		defaultStatusConditionStatuses.add(OfferedDeadlineMissedStatus.class);
	}

	/**
	 * Static write(OutputStream, TYPE) method of the type's Helper class, resolved once in the
	 * constructor and invoked with a null receiver in encodeData.
	 */
	protected final Method helperWriteMethod;

	/**
	 * Not final because close sets it to null; that null is the closed marker checked at the start
	 * of most public methods.
	 */
	protected DDSIWriter ddsiWriter;
	/**
	 * Can be null; the write and register paths then use a fresh InstanceHandleImpl instead of a
	 * key hash.
	 */
	protected final KeyHashEncoder<TYPE> keyHashEncoder;

	protected final PublisherImpl parent;
	protected DataWriterQos qos;
	protected boolean enabled = false;
	protected final EntityInstanceHandleImpl handle;
	protected final TopicImpl<TYPE> topic;
	protected final WriterHistoryCache writer_cache;
	protected DataWriterListener<TYPE> listener = null;
	private String writerName;

	public DataWriterImpl (PublisherImpl parent, TopicImpl<TYPE> topic,
			DataWriterQos qos, DDSIParticipant ddsiParticipant, String writerName)
	{
        // Declared outside the try block so the catch can include whatever helper name was built
        // in its error message.
        String helperName = "";
		try
		{
			// The helper name is the topic type's fully qualified class name plus "Helper", so a
			// type com.example.Foo needs a class com.example.FooHelper with a static
			// write(OutputStream, Foo). Any failure here aborts construction before any DDSI
			// resources are created.
			String typeName = topic.getTypeSupport().getType().getName();
			helperName = typeName+"Helper";
			Class<?> helperClass = Class.forName(helperName);
            helperWriteMethod = helperClass.getMethod("write", new Class[] {OutputStream.class, topic.getTypeSupport().getType()});
		}
		catch (Exception e)
		{
			throw new RuntimeException ("Unable to initialize serializer "+helperName, e);
		}
		// The encoder is configured from the configuration of the publisher's parent, which must
		// be a DomainParticipantImpl for this cast to succeed.
		this.keyHashEncoder = KeyHashEncoderFactory.createEncoder(topic.getTypeSupport().getType(),((DomainParticipantImpl)parent.getParent()).conf);
		this.parent = parent;
		this.handle = new EntityInstanceHandleImpl(this);
		this.topic = topic;
		this.qos = qos;
		this.writerName = writerName;
		// The DDSI writer receives the writer's own QoS policies followed by the publisher's
		// policies in a single collection.
		Collection<QosPolicy> policies = new ArrayList<QosPolicy>();
		policies.addAll(qos.values());
		policies.addAll(parent.getQos().values());
		// Sets history depth: a VOLATILE writer gets a cache with depth 0, KEEP_ALL uses the
		// one-argument constructor, and anything else keeps the KEEP_LAST depth, so
		// TRANSIENT_LOCAL with KEEP_LAST depth 5 yields a cache of depth 5.
		if (qos.getDurability().getKind() == Durability.Kind.VOLATILE)
			writer_cache = new WriterHistoryCache(this,0);
		else if (qos.getHistory().getKind() == History.Kind.KEEP_ALL)
			writer_cache = new WriterHistoryCache(this);
		else
			writer_cache = new WriterHistoryCache(this, qos.getHistory().getDepth());
		// Both statuses are stored before create_writer is handed this object as events manager,
		// so match or deadline callbacks always find their status entries in the map.
		put(PublicationMatchedStatus.class, new PublicationMatchedStatusImpl());
		put(OfferedDeadlineMissedStatus.class, new OfferedDeadlineMissedStatusImpl());
		// The DDSI writer shares this writer's history cache and is tied to the parent publisher's
		// handle and the writer name.
		this.ddsiWriter = ddsiParticipant.create_writer(topic.getDDSITopic(), policies, this.writer_cache, this, parent.getInstanceHandle(), writerName);
		if (this.ddsiWriter == null)
			throw new RuntimeException ("Unable to create datawriter");
		// The topic learns of this writer only after the DDSI writer was created successfully, and
		// close undoes this registration.
		topic.add_associated_writer(this);
	}

	/**
	 *	@see Entity#getListener()
	 */
	@Override
	public synchronized DataWriterListener<TYPE> getListener()
	{
		// Synchronized like setListener, so a reader never sees a listener mid-replacement.
		return this.listener;
	}

	/**
	 *	@see Entity#setListener(EntityListener)
	 */
	@Override
	public void setListener(DataWriterListener<TYPE> listener)
	{
		// Uses the two default statuses, publication matched and offered deadline missed.
		setListener(listener, DataWriterImpl.defaultStatusConditionStatuses);
	}

	/**
	 *	@see Entity#setListener(EntityListener, Collection)
	 */
	@Override
	public synchronized void setListener(
			DataWriterListener<TYPE> listener,
			Collection<Class<? extends Status>> statuses)
	{
		this.listener = listener;
		if (listener != null)
		{
			// One listener condition is reused across listener changes; detaching its wait sets
			// first stops the previous listener's wait set from getting further events.
			if (this.listenerStatusCondition == null)
				this.listenerStatusCondition = new StatusConditionImpl<DataWriter<TYPE>>(this);
			else
				this.listenerStatusCondition.detachAllWaitSets();
			this.listenerStatusCondition.setEnabledStatuses(statuses);
			// Each new listener gets its own wait set, started on the listener condition, and
			// trigger then signals the condition.
			new DataWriterListenerWaitSet<TYPE>(this.listenerStatusCondition, listener).start();
			this.trigger();
		}
		else
		{
			// A null listener only detaches wait sets; the condition object is kept for a later
			// listener.
			if (this.listenerStatusCondition != null)
				this.listenerStatusCondition.detachAllWaitSets();
		}
	}

	/**
	 *	@see Entity#setListener(EntityListener, Class...)
	 */
	@Override
	public void setListener(
			DataWriterListener<TYPE> listener,
			Class<? extends Status> ... statuses)
	{
		// Converts the varargs statuses into a list and delegates to the synchronized overload.
		this.setListener(listener, Arrays.asList(statuses));
	}

	/**
	 *	@see Entity#getQos()
	 */
	@Override
	public DataWriterQos getQos()
	{
		if (this.ddsiWriter != null)
			return qos;
		else
			throw new AlreadyClosedExceptionImpl ("DataWriter is closed; can't get QoS");
	}

	/**
	 *	@see Entity#setQos(EntityQos)
	 */
	@Override
	public void setQos(DataWriterQos qos)
	{
		if (this.ddsiWriter != null)
		{
			// Merges the given policies one by one into the current QoS, so policies not in the
			// argument keep their earlier values; only the argument's policies are passed on to
			// the DDSI writer.
			for (QosPolicy.ForDataWriter policy: qos.values())
				this.qos = this.qos.withPolicy(policy);
			ddsiWriter.setQoS(qos.values(),parent.getInstanceHandle(),writerName);
		}
		else
			throw new AlreadyClosedExceptionImpl ("DataWriter is closed; can't set QoS");
	}

	@Override
	public void setQos(String qosLibraryName, String qosProfileName)
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 *	@see Entity#enable()
	 */
	@Override
	public void enable()
	{
		if (this.ddsiWriter != null)
		{
			// Enabling is idempotent; the flag is set only after start returns, so if start throws
			// the writer stays disabled and a later call retries.
			if (!this.enabled)
			{
				if (!this.parent.isEnabled())
					throw new PreconditionNotMetExceptionImpl ("Parent publisher not yet enabled");
				this.ddsiWriter.start();
				this.enabled = true;
			}
		}
		else
			throw new AlreadyClosedExceptionImpl ("DataWriter is closed; can't enable it");
	}

	@Override
	public Set<Class<? extends Status>> getStatusChanges()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 *	@see Entity#getInstanceHandle()
	 */
	@Override
	public InstanceHandle getInstanceHandle()
	{
		if (this.ddsiWriter != null)
			return this.handle;
		else
			throw new AlreadyClosedExceptionImpl ("DataWriter is closed; can't get instance handle");
	}

	/**
	 *	@see Entity#close()
	 */
	@Override
	public void close ()
	{
		// Repeated calls do nothing. Order: delete the DDSI writer, detach from the publisher,
		// mark closed by nulling the field, then detach from the topic.
		if (this.ddsiWriter != null)
		{
			((DomainParticipantImpl)parent.getParent()).getDDSIParticipant().delete_writer(this.ddsiWriter);
			parent.remove_writer(this);
			this.ddsiWriter = null;
			this.topic.remove_associated_writer(this);
		}
	}

	/**
	 *	@see Entity#retain()
	 */
	@Override
	public void retain ()
	{
		// Retain only checks that the writer is still open.
		if (this.ddsiWriter == null)
			throw new AlreadyClosedExceptionImpl ("DataWriter is closed; can't retain");
	}

	/**
	 *	@see Entity#getEnvironment()
	 */
	@Override
	public ServiceEnvironment getEnvironment()
	{
		if (this.ddsiWriter != null)
			return DomainParticipantFactoryImpl.getServiceEnvironment();
		else
			throw new AlreadyClosedExceptionImpl ("DataWriter is closed; can't get Environment");
	}

	@Override
	public <OTHER> DataWriter<OTHER> cast()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * @see DataWriter#getTopic()
	 */
	@Override
	public Topic<TYPE> getTopic()
	{
		if (this.ddsiWriter != null)
			return this.topic;
		else
			throw new AlreadyClosedExceptionImpl ("DataWriter is closed; can't get Topic");
	}

	/**
	 *	@see DataWriter#waitForAcknowledgments(Duration)
	 */
	@Override
	public void waitForAcknowledgments(Duration maxWait)
			throws TimeoutException
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 *	@see DataWriter#waitForAcknowledgments(long, TimeUnit)
	 */
	@Override
	public void waitForAcknowledgments(long maxWait, TimeUnit unit)
			throws TimeoutException
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * @see DataWriter#getLivelinessLostStatus()
	 */
	@Override
	public LivelinessLostStatus getLivelinessLostStatus()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 *	@see DataWriter#getOfferedDeadlineMissedStatus()
	 */
	@Override
	public OfferedDeadlineMissedStatus getOfferedDeadlineMissedStatus()
	{
		// Copies the status before resetting it, so the caller receives the counts as they were
		// and the stored status starts again.
		OfferedDeadlineMissedStatusImpl status = (OfferedDeadlineMissedStatusImpl) super.get(OfferedDeadlineMissedStatus.class);
		OfferedDeadlineMissedStatusImpl result = new OfferedDeadlineMissedStatusImpl(status);
		status.reset();
		return result;
	}

	/**
	 *	@see DataWriter#getOfferedIncompatibleQosStatus()
	 */
	@Override
	public OfferedIncompatibleQosStatus getOfferedIncompatibleQosStatus()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 *	@see DataWriter#getPublicationMatchedStatus()
	 */
	@Override
	public synchronized PublicationMatchedStatus getPublicationMatchedStatus()
	{
		// Synchronized with publicationMatch and publicationUnMatch, so the copy and reset cannot
		// interleave with a count update.
		PublicationMatchedStatusImpl status = (PublicationMatchedStatusImpl) super.get(PublicationMatchedStatus.class);
		PublicationMatchedStatusImpl result = new PublicationMatchedStatusImpl(status);
		status.reset();
		return result;
	}

	/**
	 *	@see DataWriter#assertLiveliness()
	 */
	@Override
	public void assertLiveliness()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 *	@see DataWriter#getMatchedSubscriptions()
	 */
	@Override
	public Set<InstanceHandle> getMatchedSubscriptions()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 *	@see DataWriter#getMatchedSubscriptionData(InstanceHandle)
	 */
	@Override
	public SubscriptionBuiltinTopicData getMatchedSubscriptionData(
			InstanceHandle subscriptionHandle)
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 *	@see DataWriter#registerInstance(Object)
	 */
	@Override
	public InstanceHandle registerInstance(TYPE instanceData)
			throws TimeoutException
	{
		// Uses the current time as the source timestamp.
		return this.registerInstance(instanceData, TimeImpl.GetCurrentTime());
	}

	/**
	 *	@see DataWriter#registerInstance(Object, Time)
	 */
	@Override
	public InstanceHandle registerInstance(TYPE instanceData,
			Time sourceTimestamp)
			throws TimeoutException
	{
		if (this.ddsiWriter != null)
		{
			// The handle comes from the key hash, or is a fresh InstanceHandleImpl when the type
			// has no encoder; it is recorded in the history cache before the change is pushed.
			InstanceHandleImpl handle = (this.keyHashEncoder != null) ? this.keyHashEncoder.encode(instanceData)
					: new InstanceHandleImpl();
			this.writer_cache.registerInstance(handle);
			CacheChange change = ddsiWriter.createCacheChange();
			// A registration carries no payload, only the instance handle with an ALIVE kind.
			change.setData_value(null);
			change.setInstanceHandle(handle);
			change.setKind(ChangeKind_t.ALIVE);
			// A null timestamp falls back to the current time, here and in the unregister, write
			// and dispose paths.
			change.setWriterTimestamp(sourceTimestamp != null ? sourceTimestamp : TimeImpl.GetCurrentTime());
			// May block for up to the reliability QoS max blocking time.
			ddsiWriter.push_change(change, this.getQos().getReliability().getMaxBlockingTime());
			return handle;
		}
		else
			throw new AlreadyClosedExceptionImpl ("DataWriter is closed; can't register an instance");
	}

	/**
	 *	@see DataWriter#registerInstance(Object, long, TimeUnit)
	 */
	@Override
	public InstanceHandle registerInstance(TYPE instanceData,
			long sourceTimestamp, TimeUnit unit) throws TimeoutException
	{
		// Converts the long timestamp and unit into a Time using the service environment, then
		// delegates.
		return this.registerInstance(instanceData,
				Time.newTime(sourceTimestamp, unit, DomainParticipantFactoryImpl.getServiceEnvironment()));
	}

	/**
	 *	@see DataWriter#unregisterInstance(InstanceHandle)
	 */
	@Override
	public void unregisterInstance(InstanceHandle handle)
			throws TimeoutException
	{
		// Passes null instance data, so the change carries no payload and a nil handle cannot be
		// resolved from the sample.
		this.unregisterInstance(handle, null);
	}

	/**
	 * @see DataWriter#unregisterInstance(InstanceHandle, Object)
	 */
	@Override
	public void unregisterInstance(InstanceHandle handle,
			TYPE instanceData)
			throws TimeoutException
	{
		this.unregisterInstance(handle, instanceData, TimeImpl.GetCurrentTime());
	}

	/**
	 * @see DataWriter#unregisterInstance(InstanceHandle, Object, Time)
	 */
	@Override
	public void unregisterInstance(InstanceHandle handle,
			TYPE instanceData,
			Time sourceTimestamp)
			throws TimeoutException
	{
		if (this.ddsiWriter != null)
		{
			// Only DDSI handles are accepted; a nil handle is replaced by the key hash of
			// instanceData when an encoder exists.
			if (!(handle instanceof DDSIInstanceHandle))
				throw new RuntimeException ("BAD_PARAMETER: Invalid instance Handle");
			if (handle.isNil() && this.keyHashEncoder != null)
				handle = this.keyHashEncoder.encode(instanceData);
			CacheChange change = ddsiWriter.createCacheChange();
			// encodeData returns null for null data, so an unregister by handle alone sends no
			// payload.
			change.setData_value(encodeData(instanceData));
			change.setInstanceHandle((DDSIInstanceHandle) handle);
			try
			{
				// With auto-dispose of unregistered instances enabled, one change both disposes
				// and unregisters the instance.
				if (this.getQos().getWriterDataLifecycle().isAutDisposeUnregisteredInstances())
					change.setKind(ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
				else
					change.setKind(ChangeKind_t.NOT_ALIVE_UNREGISTERED);
			}
			catch (Exception e)
			{
				// Fall back to a plain unregister
				change.setKind(ChangeKind_t.NOT_ALIVE_UNREGISTERED);
			}
			change.setWriterTimestamp(sourceTimestamp != null ? sourceTimestamp : TimeImpl.GetCurrentTime());
			ddsiWriter.push_change(change, this.getQos().getReliability().getMaxBlockingTime());
		}
		else
			throw new AlreadyClosedExceptionImpl ("DataWriter is closed; can't unregister an instance");
	}

	/**
	 * @see DataWriter#unregisterInstance(InstanceHandle, Object, long, TimeUnit)
	 */
	@Override
	public void unregisterInstance(InstanceHandle handle,
			TYPE instanceData, long sourceTimestamp, TimeUnit unit)
			throws TimeoutException
	{
		this.unregisterInstance(handle, instanceData,
				Time.newTime(sourceTimestamp, unit, DomainParticipantFactoryImpl.getServiceEnvironment()));
	}

	/**
	 * @see DataWriter#write(Object)
	 */
	@Override
	public void write(TYPE instanceData) throws TimeoutException
	{
		this.write(instanceData, TimeImpl.GetCurrentTime());
	}

	/**
	 * @see DataWriter#write(Object, Time)
	 */
	@Override
	public void write(TYPE instanceData, Time sourceTimestamp)
			throws TimeoutException
	{
		// Picks the instance handle from the sample's key hash, or a new InstanceHandleImpl when
		// no encoder exists, then delegates to the full write, which checks the handle type.
		if (this.ddsiWriter != null)
		{
			InstanceHandle handle = null;
			if (this.keyHashEncoder != null)
				handle = this.keyHashEncoder.encode(instanceData);
			else
			{
                LOG.trace("No keyHashEncoder available for type {}, will use null key", topic.getTypeSupport().getType());
				handle = new InstanceHandleImpl();
			}
			this.write(instanceData, handle, sourceTimestamp);
		}
		else
			throw new AlreadyClosedExceptionImpl ("DataWriter is closed; can't write");
	}

	/**
	 * @see DataWriter#write(Object, long, TimeUnit)
	 */
	@Override
	public void write(TYPE instanceData, long sourceTimestamp, TimeUnit unit)
			throws TimeoutException
	{
		// Converts the long timestamp and unit into a Time using the service environment, then
		// delegates.
		this.write(instanceData,
				Time.newTime(sourceTimestamp, unit, DomainParticipantFactoryImpl.getServiceEnvironment()));
	}

	/**
	 * @see DataWriter#write(Object, InstanceHandle)
	 */
	@Override
	public void write(TYPE instanceData,
			InstanceHandle handle)
			throws TimeoutException
	{
		// Uses the current time as the source timestamp.
		this.write(instanceData, handle, TimeImpl.GetCurrentTime());
	}

	/**
	 * @see DataWriter#write(Object, InstanceHandle, Time)
	 */
	@Override
	public void write(TYPE instanceData,
			InstanceHandle handle,
			Time sourceTimestamp) throws TimeoutException
	{
		if (this.ddsiWriter != null)
		{
			// Rejects non-DDSI handles; a nil handle is recomputed from the sample when an encoder
			// exists, so passing a nil handle acts like write without a handle.
			if (!(handle instanceof DDSIInstanceHandle))
				throw new RuntimeException ("BAD_PARAMETER: Invalid instance Handle");
			if (handle.isNil() && this.keyHashEncoder != null)
				handle = this.keyHashEncoder.encode(instanceData);
			CacheChange change = ddsiWriter.createCacheChange();
			// Serializes the sample into the change's payload; a null sample gives a null payload.
			change.setData_value(encodeData(instanceData));
			change.setInstanceHandle((DDSIInstanceHandle) handle);
			// A write always produces an ALIVE change.
			change.setKind(ChangeKind_t.ALIVE);
			change.setWriterTimestamp(sourceTimestamp != null ? sourceTimestamp : TimeImpl.GetCurrentTime());
			ddsiWriter.push_change(change, this.getQos().getReliability().getMaxBlockingTime());
		}
		else
			throw new AlreadyClosedExceptionImpl ("DataWriter is closed; can't write");
	}

	/**
	 * @see DataWriter#write(Object, InstanceHandle, long, TimeUnit)
	 */
	@Override
	public void write(TYPE instanceData, InstanceHandle handle,
			long sourceTimestamp, TimeUnit unit) throws TimeoutException
	{
		// Converts the long timestamp and unit into a Time using the service environment, then
		// delegates.
		this.write(instanceData, handle,
				Time.newTime(sourceTimestamp, unit, DomainParticipantFactoryImpl.getServiceEnvironment()));
	}

	/**
	 * Serializes the sample through the generated Helper's write method;
	 * returns null for a null sample.
	 */
	private Data encodeData (TYPE instanceData)
	{
		// Also checks the closed marker, so a write racing with close fails here rather than
		// serializing.
		if (this.ddsiWriter != null)
		{
			Data data = null;
			if (instanceData != null)
			{
                // A new CDR stream is created for each call; any reflection or serialization error
                // becomes a RuntimeException.
                CDROutputStream stream = new CDROutputStream();
				try
				{
	                helperWriteMethod.invoke(null,new Object[]{stream, instanceData});
				}
				catch (Exception e)
				{
					e.printStackTrace();
					throw new RuntimeException("Unable to encode data");
				}
				finally
				{
					try {
						// The stream is closed in every case, and a failure while closing is
						// itself reported as a RuntimeException.
						stream.close();
					} catch (IOException e) {
						throw new RuntimeException("Encoding data : problem closing stream");
					}
				}
				// The payload is taken from the stream's buffer after the stream has been closed.
				data = new Data(((CDROutputStream)stream).getBuffer());
			}
			return data;
		}
		else
			throw new AlreadyClosedExceptionImpl ("DataWriter is closed; can't encode data");
	}

	/**
	 * @see DataWriter#dispose(InstanceHandle)
	 */
	@Override
	public void dispose(InstanceHandle instanceHandle)
			throws TimeoutException
	{
		// Passes null instance data, so the dispose carries no payload.
		this.dispose(instanceHandle, null);
	}

	/**
	 * @see DataWriter#dispose(InstanceHandle, Object)
	 */
	@Override
	public void dispose(InstanceHandle instanceHandle,
			TYPE instanceData)
			throws TimeoutException
	{
		// Uses the current time as the source timestamp.
		this.dispose(instanceHandle, instanceData, TimeImpl.GetCurrentTime());
	}

	/**
	 * @see DataWriter#dispose(InstanceHandle, Object, Time)
	 */
	@Override
	public void dispose(InstanceHandle instanceHandle,
			TYPE instanceData,
			Time sourceTimestamp)
			throws TimeoutException
	{
		if (this.ddsiWriter != null)
		{
			// Same handle checks as write: only DDSI handles are accepted, and a nil handle is
			// resolved from the sample when possible.
			if (!(instanceHandle instanceof DDSIInstanceHandle))
				throw new RuntimeException ("BAD_PARAMETER: Invalid instance Handle");
			if (instanceHandle.isNil() && this.keyHashEncoder != null)
				instanceHandle = this.keyHashEncoder.encode(instanceData);
			CacheChange change = ddsiWriter.createCacheChange();
			change.setData_value(encodeData(instanceData));
			change.setInstanceHandle((DDSIInstanceHandle) instanceHandle);
			// Dispose marks the instance NOT_ALIVE_DISPOSED without unregistering it.
			change.setKind(ChangeKind_t.NOT_ALIVE_DISPOSED);
			change.setWriterTimestamp(sourceTimestamp != null ? sourceTimestamp : TimeImpl.GetCurrentTime());
			ddsiWriter.push_change(change, this.getQos().getReliability().getMaxBlockingTime());
		}
		else
			throw new AlreadyClosedExceptionImpl ("DataWriter is closed; can't dispose an instance");
	}

	/**
	 * @see DataWriter#dispose(InstanceHandle, Object, long, TimeUnit)
	 */
	@Override
	public void dispose(InstanceHandle instanceHandle,
			TYPE instanceData, long sourceTimestamp, TimeUnit unit)
			throws TimeoutException
	{
		// Converts the long timestamp and unit into a Time using the service environment, then
		// delegates.
		this.dispose(instanceHandle, instanceData,
				Time.newTime(sourceTimestamp, unit, DomainParticipantFactoryImpl.getServiceEnvironment()));
	}

	/**
	 * @see DataWriter#getKeyValue(Object, InstanceHandle)
	 */
	@Override
	public TYPE getKeyValue(TYPE keyHolder, InstanceHandle handle)
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * @see DataWriter#getKeyValue(InstanceHandle)
	 */
	@Override
	public TYPE getKeyValue(InstanceHandle handle)
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * @see DataWriter#lookupInstance(Object)
	 */
	@Override
	public InstanceHandle lookupInstance(TYPE keyHolder)
	{
		if (this.ddsiWriter != null)
		{
			// The handle comes only from the key hash of keyHolder; the history cache is not
			// consulted.
			InstanceHandle handle = this.keyHashEncoder.encode(keyHolder);
			return handle;
		}
		else
			throw new AlreadyClosedExceptionImpl ("DataWriter is closed; can't lookup an instance");
	}

	/**
	 *	@see Entity#getStatusCondition()
	 */
    @Override
    public StatusCondition<DataWriter<TYPE>> getStatusCondition()
    {
        // Lazily created on first request and separate from the listener condition, enabling the
        // default statuses.
        if (this.userStatusCondition == null)
        {
            this.userStatusCondition = new StatusConditionImpl<DataWriter<TYPE>>(this);
            this.userStatusCondition.setEnabledStatuses(defaultStatusConditionStatuses);
        }
        return this.userStatusCondition;
    }

	/**
	 *	@see Entity#getParent()
	 */
	@Override
	public Publisher getParent()
	{
		// Returns the publisher that created this writer while it is still open.
		if (this.ddsiWriter != null)
			return parent;
		else
			throw new AlreadyClosedExceptionImpl ("DataWriter is closed; can't get parent");
	}

	@Override
	protected void finalize()
	{
		// Closes the writer when it is finalized; close does nothing if the writer is already
		// closed.
		this.close();
	}

	@Override
	public synchronized void publicationMatch(DDSIInstanceHandle readerHandle)
	{
		// Each match raises the total and current counts and their change counters. For example,
		// two matches then one unmatch give total 2 and current 1, with change counters 2 and 1
		// until getPublicationMatchedStatus copies and resets them.
		PublicationMatchedStatusImpl status = (PublicationMatchedStatusImpl) super.get(PublicationMatchedStatus.class);
		status.totalCount++;
		status.totalCountChange++;
		status.currentCount++;
		status.currentCountChange++;
		status.lastSubscriptionHandle = readerHandle;
		status.setFlag(true);
		this.trigger();
	}

	@Override
    public synchronized void publicationUnMatch(DDSIInstanceHandle readerHandle)
	{
		// An unmatch lowers only the current count and its change counter; the total count and
		// last subscription handle stay as they were.
		PublicationMatchedStatusImpl status = (PublicationMatchedStatusImpl) super.get(PublicationMatchedStatus.class);
		status.currentCount--;
		status.currentCountChange--;
		status.setFlag(true);
		this.trigger();
	}

    public synchronized void deadlineMissed(DDSIInstanceHandle instanceHandle)
	{
		// Counts each missed offered deadline and records the instance concerned, then flags and
		// triggers the status like the match callbacks.
		OfferedDeadlineMissedStatusImpl status = (OfferedDeadlineMissedStatusImpl) super.get(OfferedDeadlineMissedStatus.class);
		status.totalCount++;
		status.totalCountChange++;
		status.lastInstanceHandle = instanceHandle;
		status.setFlag(true);
		this.trigger();
	}

    /**
     * Returns the name given at construction, which is also passed to the DDSI writer on creation
     * and on QoS updates.
     */
    public String getName() {
        return writerName;
    }

}
