/*
 * Publishes typed samples through a DDSI writer. The constructor finds the topic type's generated
 * Helper class and its static write(OutputStream, type) method by reflection. It then builds a
 * history cache from the durability and history QoS and asks the participant for a DDSIWriter
 * bound to that cache. Each write, register, unregister and dispose call resolves an instance
 * handle, serializes the sample through encode and pushes a CacheChange of the matching kind. The
 * DDSI layer calls back publicationMatch, publicationUnMatch and onOfferedDeadlineMissed, which
 * update the shared status objects under this object's monitor; close deletes and nulls the
 * writer, after which the open checks throw AlreadyClosedExceptionImpl.
 */
package com.quavivex.cafe.pub;

import com.quavivex.cafe.core.status.OfferedDeadlineMissedStatusImpl;
import com.quavivex.cafe.core.status.PublicationMatchedStatusImpl;
import com.quavivex.cafe.dcps.keys.KeyExtractor;
import com.quavivex.cafe.dcps.keys.KeyHashEncoderFactory;
import com.quavivex.cafe.dcps.keys.KeyHashInstance;
import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.ClockImpl;
import com.quavivex.cafe.ddsi.utils.CdrOutputStream;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.protobuf.type.TypeSupportProtobuf;
import com.quavivex.cafe.topic.DdsiTopicImpl;
import com.quavivex.cafe.type.ClassTypeSupport;
import com.quavivex.cafe.type.IDLTypeSupport;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeoutException;

import org.omg.CORBA.portable.OutputStream;
import org.omg.dds.core.EntityQos;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.Time;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.pub.DataWriterQos;
import org.omg.dds.type.TypeSupport;

/**
 * DataWriter implementation that serializes samples with the generated IDL helper
 * class of the topic type and pushes them as cache changes to a DDSIWriter.
 *
 * @param <TYPE> data handle by this DataWriterImpl
 *
 */
public final class DataWriterImpl2<TYPE>  extends DataWriterImpl implements DDSIWriterEventsManager {
	/**
	 * Null after close; each data or lookup operation in this class checks it before doing
	 * anything else.
	 */
	protected DDSIWriter writer;
	/**
	 * Static write(OutputStream, type) method of the generated Helper class, invoked with a null
	 * receiver in encode.
	 */
	protected final Method writeMethod;
	/**
	 * Computes the key hash used as instance handle; when it is null, the register and untyped
	 * write paths fall back to an empty KeyHashInstance.
	 */
	protected KeyExtractor<TYPE> keyEncoder;


	@SuppressWarnings("unchecked")
	public DataWriterImpl2(PublisherImpl publisher,
			DdsiTopicImpl<TYPE> topic,
			DataWriterQos qos,
			DDSIParticipant participant,
			String partition) {
		super(publisher,topic,qos, partition);

		// The class whose Helper serializes samples: the type itself for class-based type support,
		// the IDL type for protobuf type support.
		Class typeClazz;
		String helperClazzName = "";
		try {
			TypeSupport<TYPE> typeSupport = topic.getTypeSupport();
			if (typeSupport instanceof ClassTypeSupport) {
				typeClazz = typeSupport.getType();
			} else if (typeSupport instanceof TypeSupportProtobuf) {
				// For protobuf topics the serializer comes from the IDL type behind the message,
				// not from the message class.
				typeClazz = ((IDLTypeSupport) typeSupport).getIDLType();
			} else {
				throw new RuntimeException("Internal error: cannot create a DataWriter for class " + typeSupport.getClass());
			}


			// Example: a type a.b.Foo needs a class a.b.FooHelper with write(OutputStream,
			// a.b.Foo); any lookup failure is rethrown as a RuntimeException naming the helper.
			helperClazzName = typeClazz.getName() + "Helper";
			Class<?> helperClazz = Class.forName(helperClazzName);
			writeMethod  = helperClazz.getMethod("write", new Class[]{OutputStream.class, typeClazz});
		} catch (Exception e) {
			throw new RuntimeException("Unable to initialize serializer " + helperClazzName, e);
		}

		keyEncoder = KeyHashEncoderFactory.createEncoder(typeClazz,((DomainParticipantImpl)publisher.getParent()).keyHashConfig);

		// VOLATILE durability gives a depth-0 cache; otherwise KEEP_ALL uses the unbounded
		// constructor and KEEP_LAST passes its depth, e.g. depth 5 passes 5.
		if (qos.getDurability().getKind() == Durability.Kind.VOLATILE)
			historyCache = new WriterHistoryCacheImpl(this, 0);
		else{
			if(qos.getHistory().getKind() == History.Kind.KEEP_ALL)
				historyCache = new WriterHistoryCacheImpl(this);
			else
				historyCache = new WriterHistoryCacheImpl(this,qos.getHistory().getDepth());
		}
		// The DDSI writer gets the writer's policies followed by the publisher's in one flat
		// collection.
		Collection collProperty = new ArrayList();
		collProperty.addAll(qos.values());
		collProperty.addAll(publisher.currentQos().values());

		// Registered before the DDSI writer exists so that the match and deadline callbacks find
		// them through getStatus.
		this.addStatus(PublicationMatchedStatus.class, new PublicationMatchedStatusImpl());
		this.addStatus(OfferedDeadlineMissedStatus.class, new OfferedDeadlineMissedStatusImpl());

		// create writer
		writer = participant.create_writer(topic.getDdsiTopic(),collProperty, historyCache,this,publisher.getInstanceHandle(),this.partition);
		if(this.writer == null)
			throw new RuntimeException("Unable to create datawriter");

		// The topic learns of this writer only after create_writer has succeeded.
		topic.addWriter(this);
	}


	/**
	 * Computes the handle from the key fields of the given sample rather than searching the
	 * history cache, so it also returns a handle for an instance that was never registered.
	 */
	@Override
	public final InstanceHandle lookupInstance(final Object key)
	{
		if(this.writer == null)
			throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't lookup an instance");
		return this.keyEncoder.extractKey((TYPE) key);
	}


	/**
	 * The base QoS is applied first; the DDSI writer is updated only while open, with the same
	 * publisher handle and partition it was created with.
	 */
	@Override
	public final void applyQos(final DataWriterQos qos) {
		super.applyQos(qos);
		if (this.writer!=null) {
			this.writer.setQoS(qos.values(), this.publisher.getInstanceHandle(), this.partition);
		}
	}

	/**
	 * The parent may leave enabled false, in which case the DDSI writer is not started.
	 */
	@Override
	public final void enable() {
		super.enable();
		if (super.enabled) {
			this.writer.start();
		}
	}

	/**
	 * Deletes the DDSI writer through the domain participant's participant and nulls the field, so
	 * a second close skips this block.
	 */
	@Override
	public final void close() {
		super.close();
		if (this.writer != null) {
			((DomainParticipantImpl)this.publisher.getParent()).getParticipant().delete_writer(writer);
			this.writer = null;
		}
	}

	@Override
	public final synchronized void publicationMatch(DDSIInstanceHandle ddsiInstanceHandle) {
		// A match raises both total and current counts and their change counters; e.g. two matches
		// then one unmatch leave totalCount 2 and currentCount 1.
		PublicationMatchedStatusImpl s = ((PublicationMatchedStatusImpl)this.getStatus(PublicationMatchedStatus.class));
		s.totalCount++;
		s.totalCountChange++;
		s.currentCount++;
		s.currentCountChange++;
		s.lastSubscriptionHandle =ddsiInstanceHandle;
		s.setFlag(true);
		this.notifyStatusChange(s);
	}

	@Override
	public final synchronized void publicationUnMatch(DDSIInstanceHandle ddsiInstanceHandle)
	{
		// Only the current count and its change counter drop; totalCount and
		// lastSubscriptionHandle keep their values.
		PublicationMatchedStatusImpl s =((PublicationMatchedStatusImpl)this.getStatus(PublicationMatchedStatus.class));
		s.currentCount--;
		s.currentCountChange--;
		s.setFlag(true);
		this.notifyStatusChange(s);
	}


	/**
	 * Bumps the total and change counters, records the instance that missed its deadline, sets the
	 * flag and notifies listeners.
	 */
	public final synchronized void onOfferedDeadlineMissed(DDSIInstanceHandle lastInstanceHandle) {
		OfferedDeadlineMissedStatusImpl s =((OfferedDeadlineMissedStatusImpl)this.getStatus(OfferedDeadlineMissedStatus.class));
		s.totalCount++;
		s.totalCountChange++;
		s.lastInstanceHandle = lastInstanceHandle;
		s.setFlag(true);
		this.notifyStatusChange(s);
	}

	/**
	 * Serialize the data into a {@link Data} payload.
	 *
	 * @param data the sample to serialize, may be null
	 * @param aliveData whether the payload carries alive data
	 * @return the serialized payload, or null when data is null
	 */
	private Data encode(TYPE data, boolean aliveData) {
		if(this.writer == null)
			throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't encode data");
		if (data == null)
			return null;

		// A fresh stream per call; it is closed in finally before its bytes are taken.
		CdrOutputStream writeCdr = new CdrOutputStream();
		try{
			writeMethod.invoke(null, writeCdr, data);
		} catch (Exception e){
			// The cause is printed to standard error; the thrown exception carries only its
			// message.
			e.printStackTrace();
			throw new RuntimeException("Unable to encode data");
		} finally{
			try {
				writeCdr.close();
			} catch (IOException e) {
				throw new RuntimeException("Encoding data : problem closing stream");
			}
		}
		byte[] buffer = writeCdr.toByteArray();

		// aliveData is true for write and false for dispose and unregister.
		return new Data(buffer, aliveData);
	}


	@Override
	public final void dispose(InstanceHandle handle, Object data, Time timestamp)
			throws TimeoutException {
		if(this.writer == null)
			throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't dispose an instance");

		// Only DDSI handles are accepted; a nil handle is replaced by the key hash of data when a
		// key encoder exists.
		if (!(handle instanceof DDSIInstanceHandle)) {
			throw new RuntimeException("BAD_PARAMETER: Invalid instance Handle");
		}

		if (handle.isNil() && this.keyEncoder != null){
			handle = this.keyEncoder.extractKey((TYPE) data) ;
		}

		CacheChange ch = this.writer.createCacheChange();
		// Carries the encoded sample, or no payload when data is null; a null timestamp means the
		// current clock time.
		ch.setData_value(this.encode((TYPE) data, false));
		ch.setInstanceHandle((DDSIInstanceHandle) handle);
		ch.setKind(ChangeKind_t.NOT_ALIVE_DISPOSED);
		ch.setWriterTimestamp(timestamp != null ? timestamp : ClockImpl.now());

		// May block up to the reliability QoS max blocking time.
		this.writer.push_change(ch, this.writerQos().getReliability().getMaxBlockingTime());
	}

	@Override
	public final InstanceHandle registerInstance(Object instanceData, Time timestamp)
			throws TimeoutException {
		if(this.writer == null)
			throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't register an instance");

		// The key is registered in the local history cache before an ALIVE change with no payload
		// is sent; the returned key hash is the handle for later write, unregister and dispose
		// calls.
		KeyHashInstance key = (this.keyEncoder != null) ? this.keyEncoder.extractKey((TYPE) instanceData)
				: new KeyHashInstance() ;
		this.historyCache.registerInstance(key) ;

		CacheChange ch = this.writer.createCacheChange();
		ch.setData_value(null);
		ch.setInstanceHandle(key);
		ch.setKind(ChangeKind_t.ALIVE);
		ch.setWriterTimestamp(timestamp != null ? timestamp : ClockImpl.now());

		this.writer.push_change(ch, this.writerQos().getReliability().getMaxBlockingTime());
		return key;
	}

	@Override
	public final void unregisterInstance(InstanceHandle handle, Object data, Time timestamp)
			throws TimeoutException {
		if(this.writer == null)
			throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't unregister an instance");

		if (!(handle instanceof DDSIInstanceHandle)) {
			throw new RuntimeException("BAD_PARAMETER: Invalid instance Handle");
		}

		if (handle.isNil() && this.keyEncoder != null){
			handle = this.keyEncoder.extractKey((TYPE) data) ;
		}

		CacheChange ch = this.writer.createCacheChange();
		ch.setData_value(this.encode((TYPE) data, false));
		ch.setInstanceHandle((DDSIInstanceHandle) handle);

		try
		{
			// With autodispose set, unregistering also disposes; if reading the lifecycle policy
			// throws, the plain unregistered kind is used.
			if (this.writerQos().getWriterDataLifecycle().isAutDisposeUnregisteredInstances())
				ch.setKind(ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
			else
				ch.setKind(ChangeKind_t.NOT_ALIVE_UNREGISTERED);
		}
		catch (Exception e)
		{
			ch.setKind(ChangeKind_t.NOT_ALIVE_UNREGISTERED);
		}
		ch.setWriterTimestamp(timestamp != null ? timestamp : ClockImpl.now());

		this.writer.push_change(ch, this.writerQos().getReliability().getMaxBlockingTime());
	}

	// Write methods

	@Override
	public final void write(Object data, Time timestamp) throws TimeoutException {
		if(this.writer == null)
			throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't write");
		KeyHashInstance key;
		// Without a key encoder every sample maps to the same empty KeyHashInstance handle.
		if (this.keyEncoder != null)
			key = this.keyEncoder.extractKey((TYPE) data);
		else {
			LOG.trace("No keyHashEncoder available for type {}, will use null key", this.topic.getTypeSupport().getType());
			key = new KeyHashInstance() ;
		}
		// Delegates to the handle-based overload, which repeats the open and handle checks.
		this.write((TYPE)data, key, timestamp) ;
	}

	@Override
	public final void write(Object data, InstanceHandle handle, Time timestamp) throws TimeoutException {
		if(this.writer == null)
			throw new AlreadyClosedExceptionImpl("DataWriter is closed; can't write");

		if (!(handle instanceof DDSIInstanceHandle)) {
			throw new RuntimeException("BAD_PARAMETER: Invalid instance Handle");
		}

		if (handle.isNil() && this.keyEncoder != null){
			handle = this.keyEncoder.extractKey((TYPE) data) ;
		}

		CacheChange ch = this.writer.createCacheChange();
		ch.setData_value(this.encode((TYPE) data, true));
		ch.setInstanceHandle((DDSIInstanceHandle) handle);
		// ALIVE change with the encoded sample, same handle resolution and blocking rules as
		// dispose.
		ch.setKind(ChangeKind_t.ALIVE);
		ch.setWriterTimestamp(timestamp != null ? timestamp : ClockImpl.now());

		this.writer.push_change(ch, this.writerQos().getReliability().getMaxBlockingTime());
	}





	//   Getters


	private DDSIWriter getWriter() {
		return this.writer;
	}


	@Override
	public final void setQos(EntityQos qos) {
		// Any EntityQos is accepted but cast to DataWriterQos, so another QoS type fails with
		// ClassCastException.
		this.applyQos((DataWriterQos)qos);
	}

}
