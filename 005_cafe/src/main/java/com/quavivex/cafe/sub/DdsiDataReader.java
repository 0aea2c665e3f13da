/*
 * Links a typed DDS data reader to the DDSI layer. The constructor finds the generated helper for
 * the topic's type, builds a keyed reader cache from the history, destination order and resource
 * limit policies, and creates a DDSI reader that feeds the cache and reports events back here.
 * Match and liveliness events update this reader's status objects and notify its conditions.
 * Reflection over the type's KeyList annotation reads key fields out of a sample and writes key
 * values into one.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.status.LivelinessChangedStatusImpl;
import com.quavivex.cafe.core.status.SubscriptionMatchedStatusImpl;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.dcps.keys.KeyEncoderFactory;
import com.quavivex.cafe.dcps.keys.KeyList;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.DdsiTopicImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.CORBA.portable.InputStream;
import org.omg.dds.core.Duration;
import org.omg.dds.core.EntityQos;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.core.status.SubscriptionMatchedStatus;
import org.omg.dds.sub.DataReaderQos;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class DdsiDataReader<TYPE>
    extends AbstractDataReader
    implements DDSIReaderEventsManager
{

    private DDSIReader ddsiReader;
    private String readerName;
	// The helper's read(InputStream) method, which is passed to the reader cache.
	private final Method readMethod;

    /**
     * Create a new DataReader for the given Subscriber.
     * The created reader is registered with its Topic.
     *
     * @param subscriber
     *            The Subscriber with which this reader is associated.
     * @param topic
     *            The specific Topic of the DataReader.
     */
	public DdsiDataReader(final SubscriberImpl subscriber,
			final DdsiTopicImpl<TYPE> topic, 
			final DataReaderQos qos,
			final DDSIParticipant participant,
			final String readerName) {
		super(subscriber, qos, topic);
		
		String helperClassName="";
		try {
			// The helper class name is the type's name plus Helper, so type a.b.Pos gives
			// a.b.PosHelper. If the class or its read method is missing, construction fails and
			// the message includes that name.
			helperClassName = topic.getTypeSupport().getType().getName()+"Helper";
			@SuppressWarnings("rawtypes")
			final Class helper = Class.forName(helperClassName);
			readMethod=helper.getMethod("read", InputStream.class);
		} catch (Exception e) {
			throw new RuntimeException("Unable to initialize serializer "+helperClassName,e);
		}
		
		// The key encoding is taken from the subscriber's parent, which must therefore be a
		// DomainParticipantImpl.
		KeyEncoder encoder = KeyEncoderFactory.createEncoder(topic.getTypeSupport().getType() , ((DomainParticipantImpl)subscriber.getParent()).keyEncoding);
		// KEEP_ALL is given to the cache as depth -1; any other history kind passes its depth, so
		// KEEP_LAST with depth 5 gives 5.
		if (this.readerQos.getHistory().getKind() == History.Kind.KEEP_ALL) { 
				this.readerCache = new KeyedReaderCache<>(this, readMethod, encoder, -1,
						this.readerQos.getDestinationOrder().getKind());
		} else {
			this.readerCache = new KeyedReaderCache<>(this, readMethod, encoder, this.readerQos.getHistory().getDepth(),
					this.readerQos.getDestinationOrder().getKind());
		}
		// Limits are set on the cache only when at least one of the three differs from -1; the
		// last argument is true only for RELIABLE reliability.
		if (this.readerQos.getResourceLimits().getMaxInstances() != -1
				|| this.readerQos.getResourceLimits().getMaxSamples() != -1
				|| this.readerQos.getResourceLimits().getMaxSamplesPerInstance() != -1) {
			this.readerCache.setResourceLimits(
					this.readerQos.getResourceLimits().getMaxSamples(), this.readerQos.getResourceLimits().getMaxInstances(), this.readerQos.getResourceLimits().getMaxSamplesPerInstance(),
							((Reliability) this.readerQos.get(Reliability.class)).getKind() == Reliability.Kind.RELIABLE);
		}

		//We merge subscriber and reader Qos
		List sorted_qos=new ArrayList();
		
		// The reader's policies come first in the list and the subscriber's follow; the list is
		// passed to the DDSI layer in this order.
		sorted_qos.addAll(qos.values());		
		sorted_qos.addAll(subscriber.getQosImpl().values());
			
		this.readerName = readerName;
		// This reader is passed in as the events manager, so DDSI events arrive through the
		// methods below.
		this.ddsiReader = participant.create_reader(
				topic.getDdsiTopic(), 
				sorted_qos, 
				this.readerCache, 
				this,
				this.getParent().getInstanceHandle(),
				readerName);
		// topic.addReader is reached only after the DDSI reader has been created.
		if(this.ddsiReader==null) throw new RuntimeException("Unable to create DataReader (ddsiReader is null)");
		topic.addReader(this);
	}

	@Override
	public final void applyQos(DataReaderQos qos) {
		// The base class stores the QoS first, and the DDSI reader is updated afterwards; that
		// update is skipped while ddsiReader is null, as it is after close.
		super.applyQos(qos);
		if (this.ddsiReader != null) {
			this.ddsiReader.setQoS(qos.values());
		}
	}
    
    /**
     * Close the reader and delete its DDSI reader from the participant.
     */
	@Override
	public final void close() {
		// The participant deletes the DDSI reader before the field is cleared, and getDdsiReader
		// returns null afterwards.
		super.close();
		((DomainParticipantImpl)subscriber.getParent()).getDdsiParticipant().delete_reader(this.ddsiReader);
		this.ddsiReader = null;
	}
    
    /**
     * Block until this DataReader has received all historical data or
     * until the specified amount of time elapses, whichever happens first.
     *
     * @param maxWait The maximum time to wait for this DataReader
     *            to receive all historical data
     * @throws TimeoutException if time elapses before this DataReader has
     *            received all historical data
     */
	@Override
	public final void waitForHistoricalData(final Duration maxWait) throws TimeoutException {
		this.ddsiReader.waitForHistoricalData(maxWait);
	}
	
    @Override
    public final void waitForHistoricalData(
            final long maxWait, final TimeUnit unit) throws TimeoutException {
        // Turns the count and unit into a Duration through the environment's SPI, for example 2
        // and SECONDS, then waits through the Duration overload.
        this.waitForHistoricalData(
             this.getEnvironment().getSPI().newDuration(maxWait, unit));
    }

	// Called when a writer matches. The total and current counts and their change counters each
	// rise by one, so a second match moves currentCount from 1 to 2. The status is then flagged
	// and passed to notifyStatus.
	@Override
	public final synchronized void subscriptionMatch(DDSIInstanceHandle lastPublicationHandle) {
		final SubscriptionMatchedStatusImpl status = (SubscriptionMatchedStatusImpl) this
				.getStatus(SubscriptionMatchedStatus.class);
		status.totalCount++;
		status.totalCountChange++;
		status.currentCount++;
		status.currentCountChange++;
		status.lastPublicationHandle = lastPublicationHandle;
		status.setFlag(true);
		this.notifyStatus(status);
	}

	// Only the current count and its change counter fall; totalCount keeps every match ever
	// counted.
	@Override
	public final synchronized void subscriptionUnMatch(DDSIInstanceHandle lastPublicationHandle) {
		final SubscriptionMatchedStatusImpl status = (SubscriptionMatchedStatusImpl) this
				.getStatus(SubscriptionMatchedStatus.class);
		status.currentCount--;
		status.currentCountChange--;
		status.lastPublicationHandle = lastPublicationHandle;
		status.setFlag(true);
		this.notifyStatus(status);
	}
	
	@Override
	public final void livelinessChangedAlive(DDSIInstanceHandle lastPublicationHandle) {
		final LivelinessChangedStatusImpl status = (LivelinessChangedStatusImpl) this
				.getStatus(LivelinessChangedStatus.class);
		status.aliveCount++;
		status.aliveCountChange++;
		status.lastPublicationHandle = lastPublicationHandle;
		status.setFlag(true);
		this.notifyStatus(status);
	}
	
	// The reverse of livelinessChangedAlive: both alive counters fall by one, and the writer's
	// handle is recorded before the status is flagged and notified.
	@Override
	public final void livelinessChangedNotAlive(DDSIInstanceHandle lastPublicationHandle) {
		final LivelinessChangedStatusImpl status = (LivelinessChangedStatusImpl) this
				.getStatus(LivelinessChangedStatus.class);
		status.aliveCount--;
		status.aliveCountChange--;
		status.lastPublicationHandle = lastPublicationHandle;
		status.setFlag(true);
		this.notifyStatus(status);
	}

	// Returns key values in KeyList order by following dotted paths through public fields, so keys
	// {"id", "pos.x"} give {data.id, data.pos.x}. The result is null for null data, a class
	// without the annotation, or any reflection failure, which includes a null value anywhere
	// along a path, the key value itself among them.
	static Object[] getKeyFields(Object data) {
		if (data==null) return null;
		try {
			Class<?> clazz = data.getClass();
			KeyList annotation = clazz.getAnnotation(KeyList.class);
			if (annotation != null) {
				Object[] values = new Object[annotation.keys().length];
				int index = 0;
				for (String keyField : annotation.keys()) {
					Object sample = data;
					Class<?> fieldClass = clazz;
					String[] f = keyField.split("\\.");
					int fi = 0;
					while (fi<f.length) {
						Field field = fieldClass.getField(f[fi]);
						sample = field.get(sample);
						// The next field is looked up on the runtime class of the value just read,
						// so fields declared only on a subclass are found.
						fieldClass = sample.getClass();
						fi++;
					}
					values[index] = sample;
					index++;
				}
				return values;
			}
		} catch (Exception e) {
			// just ignore
		}
		return null;
	}
    
    private com.quavivex.cafe.topic.DdsiTopicImpl<TYPE> getTopicImpl2() {
		if (!this.closed) {
			return (com.quavivex.cafe.topic.DdsiTopicImpl<TYPE>) this.topic;
		}
		throw new AlreadyClosedExceptionImpl("DataReader is closed; can't get Topic");
	}

    public final DDSIReader getDdsiReader() {
		return this.ddsiReader;
	}
    
	@Override
	protected final void fillKeyValue(Object data, Object[] values) {
		try {
			Class<?> clazz = data.getClass();
			KeyList annotation = clazz.getAnnotation(KeyList.class);
			if (annotation != null) {
				int valueIndex = 0;
				for (String keyField : annotation.keys()) {
					Object sample = data;
					Class<?> fieldClass = clazz;
					String[] f = keyField.split("\\.");
					int fi = 0;
					while (fi<f.length-1) {
						Field field = fieldClass.getField(f[fi]);
						Object o = field.get(sample);
						if (o == null) {
							field.set(sample, field.getType().newInstance());
							o = field.get(sample);
						}
						sample = o;
						fieldClass = sample.getClass();
						fi++;
					}
					Field field = fieldClass.getField(f[fi]);
					field.set(sample, values[valueIndex]);
					valueIndex++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Problem filling key fields");
		}
	}
    
    @Override
	public final KeyedReaderCache<TYPE> getReaderCache() {
    	return this.readerCache;
	}
    
    private String getName() {
		return this.readerName;
	}
    
	// Once closed is set, this throws AlreadyClosedExceptionImpl instead of returning the topic.
	@Override
	public final com.quavivex.cafe.topic.BaseTopic getTopicImpl() {
		if (!this.closed) {
			return (com.quavivex.cafe.topic.DdsiTopicImpl) this.topic;
		}
		throw new AlreadyClosedExceptionImpl("DataReader is closed; can't get Topic");
	}

	@Override
	public final void setQos(EntityQos qosImpl) {
    	// Any EntityQos that is not a DataReaderQos fails the cast.
    	applyQos((DataReaderQos) qosImpl);
		
	}

}
