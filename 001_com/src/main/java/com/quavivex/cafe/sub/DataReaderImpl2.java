/*
 * Binds a typed DDS data reader to a lower-level DDSI reader. The constructor resolves a
 * reflective deserializer, builds the sample cache from the history, destination-order and
 * resource-limit QoS, then creates the DDSI reader fed by that cache and registers the reader with
 * its topic. The DDSI layer calls back into the match and liveliness methods, which update the
 * shared status objects and notify listeners while holding this reader's lock. The key helpers
 * walk dotted public-field paths named by a KeyList annotation to read or write key values.
 * Closing deletes the DDSI reader and drops the reference to it.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.IllegalOperationExceptionImpl;
import com.quavivex.cafe.core.status.LivelinessChangedStatusImpl;
import com.quavivex.cafe.core.status.SubscriptionMatchedStatusImpl;
import com.quavivex.cafe.dcps.keys.KeyExtractor;
import com.quavivex.cafe.dcps.keys.KeyHashEncoderFactory;
import com.quavivex.cafe.dcps.keys.KeyHashInstance;
import com.quavivex.cafe.dcps.keys.KeyList;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.protobuf.type.TypeSupportProtobuf;
import com.quavivex.cafe.topic.DdsiTopicImpl;
import com.quavivex.cafe.type.AbstractTypeSupport;
import com.quavivex.cafe.type.ClassTypeSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.CORBA.portable.InputStream;
import org.omg.dds.core.Duration;
import org.omg.dds.core.EntityQos;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.core.status.SubscriptionMatchedStatus;
import org.omg.dds.sub.DataReaderQos;
import org.omg.dds.type.TypeSupport;

/**
 * Acts as its own DDSIReaderEventsManager, so the DDSI reader it creates reports matches and
 * liveliness changes back to this object.
 */
public final class DataReaderImpl2<TYPE> extends DataReaderImpl implements DDSIReaderEventsManager {
    /**
     * Set by the constructor, which throws rather than leave it null, and cleared again by close.
     */
    private DDSIReader ddsiReader;
    /**
     * Static read(InputStream) method of the type's Helper class, handed to the cache so it can
     * decode incoming samples.
     */
    private final Method readMethod;

    public DataReaderImpl2(final SubscriberImpl subscriber, final DdsiTopicImpl<TYPE> topic,
            final DataReaderQos qos, final DDSIParticipant partition,
                           final String readerName) {
        super(subscriber, qos, topic, readerName);
        
        // Declared outside the try so the failure message can name the helper class; it is still
        // empty if the failure happens before the name is built.
        String helperClassName = "";

        // Retrieve readMethod method from the serializer class
        Class<?> idlClass = null;
        try {
            final TypeSupport myHelper = topic.getTypeSupport();
            // ClassTypeSupport supplies the class directly and protobuf type support supplies its
            // IDL counterpart; any other TypeSupport is rejected.
            if (myHelper instanceof ClassTypeSupport) {
                idlClass = (myHelper.getType());
            } else if (myHelper instanceof TypeSupportProtobuf) {
                idlClass = ((AbstractTypeSupport) myHelper).getIDLType();
            } else {
                throw new RuntimeException("Internal error: cannot create a DataReader for class "
                        + myHelper.getClass());
            }

            // For example, type a.b.Foo gives a.b.FooHelper, whose public read method taking a
            // CORBA portable InputStream is then looked up.
            helperClassName = idlClass.getName() + "Helper";
            final Class<?> helper = Class.forName(helperClassName);

            final Class<?>[] params = new Class[1];
            params[0] = InputStream.class;
            readMethod = helper.getMethod("read", params);

        } catch (final Exception e) {
            // Any reflection failure, such as a missing helper class or method, is wrapped in a
            // RuntimeException, so no reader is created.
            throw new RuntimeException("Unable to initialize serializer " + helperClassName, e);
        }
        // The key encoder is built from the IDL class and the participant's encoder config; the
        // cast assumes the subscriber's parent is a DomainParticipantImpl.
        KeyExtractor kHash = KeyHashEncoderFactory.createEncoder(idlClass, ((DomainParticipantImpl) subscriber
                .getParent()).encoderConfig);
        // KEEP_ALL passes -1 in place of a depth, while KEEP_LAST passes the history depth, so a
        // depth of 5 gives a cache depth of 5.
        if (this.readerQos.getHistory().getKind() == History.Kind.KEEP_ALL) {
            this.readerCache = new DataReaderCache<TYPE>(
                    this,
                    this.readMethod,
                 kHash,
                    -1,
                    this.readerQos.getDestinationOrder().getKind());
        } else {
            this.readerCache = new DataReaderCache<TYPE>(
                    this,
                    this.readMethod,
                 kHash,
                    this.readerQos.getHistory().getDepth(),
                    this.readerQos.getDestinationOrder().getKind());
        }
        // Limits are set only when at least one of the three differs from -1. For example,
        // maxSamples 100 with the others at -1 calls setResourceLimits(100, -1, -1, reliable),
        // where reliable is true only for RELIABLE. The argument order is samples, instances,
        // per-instance.
        if ((this.readerQos.getResourceLimits().getMaxInstances() != -1) ||
                (this.readerQos.getResourceLimits().getMaxSamples() != -1) ||
                (this.readerQos.getResourceLimits().getMaxSamplesPerInstance() != -1)) {
            this.readerCache.setResourceLimits(this.readerQos.getResourceLimits().getMaxSamples(),
                    this.readerQos.getResourceLimits().getMaxInstances(),
                    this.readerQos.getResourceLimits().getMaxSamplesPerInstance(),
                    ((Reliability) this.readerQos.get(Reliability.class)).getKind() == Reliability.Kind.RELIABLE);
        }

        // Reader policies come first, then subscriber policies, combined into one list for the
        // DDSI layer.
        final List<QosPolicy> allQos = new ArrayList<>();
        allQos.addAll(qos.values());
        allQos.addAll(subscriber.getSubscriberQos().values());

        // The cache must exist before this call because the DDSI reader receives it as its sample
        // sink. This object is passed as the events manager, together with the subscriber's
        // instance handle.
        this.ddsiReader = partition.create_reader(topic.getDdsiTopic(),
                allQos,
                this.readerCache,
                this,
                this.getParent().getInstanceHandle(),
                this.readerName);

        // A null result aborts construction, so only successfully created readers reach the topic
        // registration below.
        if (this.ddsiReader == null) {
            throw new RuntimeException("Unable to create DataReader (ddsiReader is null)");
        }
        // Registers itself with the Topic.
        topic.addReader(this);
    }

    @Override
    public final void applyQos(final DataReaderQos qos) {
        // Applies the QoS locally first, then forwards the policy values to the DDSI reader only
        // while one exists; after close there is none.
        super.applyQos(qos);
        if (this.ddsiReader != null) {
            this.ddsiReader.setQoS(qos.values());
        }
    }

    @Override
    public final void close() {
        // The base close runs before the DDSI reader is deleted from the participant, which is
        // reached through the subscriber's parent.
        super.close();

        final DomainParticipantImpl dpi = (DomainParticipantImpl) this.parent.getParent();
        dpi.getParticipant().delete_reader(this.ddsiReader);
        // Cleared so that applyQos no longer forwards policies to the deleted reader.
        this.ddsiReader = null;
    }

    @Override
    public final void waitForHistoricalData(final Duration minTime) throws TimeoutException {
        // Delegates the blocking wait to the DDSI reader, which signals expiry with
        // TimeoutException.
        this.ddsiReader.waitForHistoricalData(minTime);
    }

    @Override
    public final void waitForHistoricalData(final long delay, final TimeUnit timeunit) throws TimeoutException {
        // Converts the delay and unit to a Duration through the environment's SPI, for example (2,
        // SECONDS), then reuses the Duration overload.
        final Duration d = getEnvironment().getSPI().newDuration(delay, timeunit);
        this.waitForHistoricalData(d);
    }

    @Override
    public final synchronized void subscriptionMatch(final DDSIInstanceHandle lastPublicationHandle) {
        // Each match increments the total and current counts and their change counters; for
        // example, currentCount goes from 1 to 2 and currentCountChange from 0 to 1. It then flags
        // the status and notifies listeners.
        final SubscriptionMatchedStatusImpl s = (SubscriptionMatchedStatusImpl) this
                .getStatus(SubscriptionMatchedStatus.class);
        s.totalCount++;
        s.totalCountChange++;
        s.currentCount++;
        s.currentCountChange++;
        s.lastPublicationHandle = lastPublicationHandle;
        s.setFlag(true);
        this.notifyListeners(s);
    }

    @Override
    public final synchronized void subscriptionUnMatch(final DDSIInstanceHandle lastPublicationHandle) {
        // An unmatch decrements only the current count and its change counter and leaves the
        // totals alone, so after one match and one unmatch totalCount is 1 and currentCount is 0.
        final SubscriptionMatchedStatusImpl s = (SubscriptionMatchedStatusImpl) this
                .getStatus(SubscriptionMatchedStatus.class);
        s.currentCount--;
        s.currentCountChange--;
        s.lastPublicationHandle = lastPublicationHandle;
        s.setFlag(true);
        this.notifyListeners(s);
    }

    @Override
    public final synchronized void livelinessChangedAlive(final DDSIInstanceHandle lastPublicationHandle) {
        final LivelinessChangedStatusImpl s = (LivelinessChangedStatusImpl) this
                .getStatus(LivelinessChangedStatus.class);
        // Increments only the alive counters; the status's other fields keep their values apart
        // from the handle and flag.
        s.aliveCount++;
        s.aliveCountChange++;
        s.lastPublicationHandle = lastPublicationHandle;
        s.setFlag(true);
        this.notifyListeners(s);
    }

    @Override
    public final synchronized void livelinessChangedNotAlive(final DDSIInstanceHandle lastPublicationHandle) {
        final LivelinessChangedStatusImpl l = (LivelinessChangedStatusImpl) this
                .getStatus(LivelinessChangedStatus.class);
        // Mirrors livelinessChangedAlive by decrementing aliveCount and aliveCountChange.
        l.aliveCount--;
        l.aliveCountChange--;
        l.lastPublicationHandle = lastPublicationHandle;
        l.setFlag(true);
        this.notifyListeners(l);
    }

    /**
     * Returns a sample's key values in KeyList order. It returns null when the sample is null,
     * when its class has no KeyList, or when any field lookup fails.
     */
    static Object[] extractKeyValues(final Object sample) {
        if (sample == null) {
            return null;
        }
        final Class<?> cls = sample.getClass();
        try {
            final KeyList keyList = cls.getAnnotation(KeyList.class);
            if (keyList == null) {
                return null;
            }
            final Object keyValues[] = new Object[keyList.keys().length];
            int i = 0;
            for (final String field : keyList.keys()) {
                // Each key is a dotted path; for example, "header.id" reads sample.header and then
                // .id. getField finds public fields only.
                final String[] fields = field.split("\\.");
                Object o = sample;
                Class<?> c = cls;
                for (int j = 0; j < fields.length; j++) {
                    final Field f = c.getField(fields[j]);
                    o = f.get(o);
                    // The next class is taken from the runtime value, so a null intermediate field
                    // makes getClass throw; that exception is caught below and yields null.
                    c = o.getClass();
                }
                keyValues[i] = o;
                i++;
            }
            return keyValues;
        } catch (final Exception e) {
            return null;
        }
    }

    public final DDSIReader getDdsiReader() {
        return ddsiReader;
    }

    /**
     * Inverse of extractKeyValues: writes values[i] into the i-th KeyList path of instance, so
     * values needs at least as many entries as there are keys.
     */
    @Override
    protected final void fillKeyValues(final Object instance, final Object[] values) {
    	try
    	{
    		final Class<?> cls = instance.getClass();
    		final KeyList keyList = cls.getAnnotation(KeyList.class);
    		if (keyList != null) {
    			int i = 0;
    			for (final String field : keyList.keys()) {
    				final String[] fields = field.split("\\.");
    				Object o = instance;
    				Class<?> c = cls;
    				int j = 0;
    				// Walks every segment except the last, creating missing intermediate objects
    				// with the field type's no-arg constructor so the leaf can be set. When the
    				// loop ends, j indexes the leaf segment.
    				for (j = 0; j < fields.length - 1; j++) {
    					final Field f = c.getField(fields[j]);
    					Object o1 = f.get(o);
    					if (o1 == null) {
    						f.set(o, f.getType().newInstance());
    						o1 = f.get(o);
    					}
    					o = o1;
    					c = o.getClass();
    				}
    				final Field f = c.getField(fields[j]);
    				f.set(o, values[i]);
    				i++;
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		// Prints any failure, then rethrows it as a RuntimeException that does not carry the
    		// original cause.
    		e.printStackTrace();
    		throw new RuntimeException("Problem filling key fields");
    	}
    }

	/**
	 * Throws once the reader is closed. Otherwise it hashes the key fields of the given sample
	 * with the cache's key builder and looks up a known instance, returning the nil handle rather
	 * than null for unknown keys. The cast to TYPE is unchecked.
	 */
	@Override
	public final InstanceHandle lookupInstance(Object key)
    {
		if (closed) {
			throw new AlreadyClosedExceptionImpl("DataReader is closed; can't lookup instance");
		}
		final KeyHashInstance element = this.readerCache.getKeyBuilder().extractKey((TYPE)key);
		final KeyHashInstance instance = this.readerCache.lookupHandle(element);
		if(instance != null)
		{
			return instance;
		}
		else
		{
			return InstanceHandle.nilHandle(getEnvironment());
		}
    }
	
    @Override
     public final Object getKeyValue(Object key,InstanceHandle ih) {
    	 // Continues only when the topic's hasKey() returns something other than 1; a value of 1
    	 // leads to IllegalOperationException.
    	 if(((DdsiTopicImpl)this.topicChecked()).getDdsiTopic().hasKey()!=1)
    	 {
    		 if(ih.isNil())
    			 throw new IllegalArgumentException("Illegal nil handle !");
    		 // A nil handle, an unknown handle and an instance with no data each raise a different
    		 // exception. Otherwise the instance's stored data array fills the key fields of the
    		 // caller's object, and that same object is returned.
    		 ReaderInstance<TYPE> rinstance = this.readerCache.findInstance(ih);
    		 if(rinstance!=null){
    			 if(rinstance.data != null){
    				 fillKeyValues((TYPE)key, rinstance.data);
    				 return key;
    			 }else{
    				 throw new PreconditionNotMetExceptionImpl("Unable to return key values : no data has been received for this instance.");
    			 }
    		 }else{
    			 throw new IllegalArgumentException("Invalid handle !");
    		 }
    	 }else{
    		 throw new IllegalOperationExceptionImpl("No keys defined for this topic !");
    	 }
     }

	/**
	 * Accepts only a DataReaderQos; any other EntityQos fails on the cast.
	 */
	@Override
	public final void setQos(EntityQos qos) {
		applyQos((DataReaderQos)qos);
	}
}
