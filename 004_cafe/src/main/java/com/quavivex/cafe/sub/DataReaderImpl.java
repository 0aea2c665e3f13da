/*
 * Builds a typed reader that ties a reflective decoder, a history cache and a protocol-level
 * reader together, then turns that reader's match and liveliness callbacks into status updates.
 * The constructor finds the static read(InputStream) method of the class named by the topic type's
 * name plus "Helper". It passes that method and a key-hash encoder to a ReaderHistoryCache sized
 * from the History and ResourceLimits policies. It then gives the cache and this object to the
 * participant's create_reader. Each event callback updates a status kept by the base class and
 * calls trigger, and key fields of samples are read and written by reflection over the type's
 * KeyList annotation.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.status.LivelinessChangedStatusImpl;
import com.quavivex.cafe.core.status.SubscriptionMatchedStatusImpl;
import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.dcps.keys.KeyHashEncoderFactory;
import com.quavivex.cafe.dcps.keys.KeyList;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.TopicImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.CORBA.portable.InputStream;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.core.status.SubscriptionMatchedStatus;
import org.omg.dds.sub.DataReaderQos;

/**
 *
 *
 * @param <TYPE>
 *            the type of the associated Topic
 */
public class DataReaderImpl<TYPE> extends AbstractDataReader<TYPE> implements DDSIReaderEventsManager {
    /**
     * Created once in the constructor and set to null by close; setQos forwards policies only
     * while it is non-null.
     */
    private DDSIReader ddsiReader;
    /**
     * Public static read(InputStream) of the helper class, looked up by name and passed to the
     * history cache for decoding samples.
     */
    private final Method helperReadMethod;

    private String readerName;

    /*
     * Constructors
     */
    public DataReaderImpl(SubscriberImpl parent, TopicImpl<TYPE> topic,
            DataReaderQos qos, DDSIParticipant ddsiParticipant, String readerName) {
        // The base constructor runs first; this.qos and this.historyCache, used below, belong to
        // the base class.
        super(parent, qos, topic);

        // Starts as an empty string so the error message can still be built if reading the type
        // name itself throws.
        String helperName = "";
        try {
            String typeName = topic.getTypeSupport().getType().getName();
            helperName = typeName + "Helper";
            // Example: a type named a.b.Foo resolves to class a.b.FooHelper; a missing class or
            // read method becomes a RuntimeException and no reader is created.
            Class<?> helperClass = Class.forName(helperName);
            helperReadMethod = helperClass.getMethod("read",
                    InputStream.class);
        } catch (Exception e) {
            throw new RuntimeException("Unable to initialize serializer "
                    + helperName, e);
        }

        // The subscriber's parent is cast to DomainParticipantImpl to reach its configuration, so
        // the subscriber must belong to this implementation's participant.
        KeyHashEncoder<TYPE> keyHashEncoder = KeyHashEncoderFactory
                .createEncoder(topic.getTypeSupport().getType(),
                        ((DomainParticipantImpl) parent.getParent()).conf);
        // KEEP_ALL uses the cache constructor without a depth; any other kind passes the History
        // depth, so KEEP_LAST with depth 5 gives the cache a depth of 5.
        if (this.qos.getHistory().getKind() == History.Kind.KEEP_ALL) {
            this.historyCache = new ReaderHistoryCache<TYPE>(this,
                    this.helperReadMethod, keyHashEncoder);
        } else {
            this.historyCache = new ReaderHistoryCache<TYPE>(this,
                    this.helperReadMethod, keyHashEncoder, this.qos.getHistory()
                            .getDepth());
        }

        // Check whether some resource limits are configured
        if (this.qos.getResourceLimits().getMaxInstances() != -1
                || this.qos.getResourceLimits().getMaxSamples() != -1
                || this.qos.getResourceLimits().getMaxSamplesPerInstance() != -1) {
            // Here -1 means "not set". All three limits are passed together once any one is set,
            // so maxSamples 100 with the others at -1 still passes -1 for instances and
            // per-instance samples. The flag is true only when Reliability is RELIABLE.
            this.historyCache
                    .withLimits(this.qos.getResourceLimits().getMaxSamples(),
                            this.qos.getResourceLimits().getMaxInstances(),
                            this.qos.getResourceLimits()
                                    .getMaxSamplesPerInstance(),
                            ((Reliability) this.qos.get(Reliability.class))
                                    .getKind() == Reliability.Kind.RELIABLE);
        }

        // Reader policies come first, then the subscriber's, in one list without removing
        // duplicates, so the protocol reader may receive both entries for a policy kind both
        // define.
        List<QosPolicy> policies = new ArrayList<QosPolicy>();
        policies.addAll(qos.values());
        policies.addAll(parent.getQos().values());
        this.readerName = readerName;
        // Passing this object registers it as the DDSIReaderEventsManager, so the protocol layer
        // calls back the match and liveliness methods below. The cache goes along as the store for
        // incoming samples.
        this.ddsiReader = ddsiParticipant.create_reader(
                topic.getDDSITopic(), policies, this.historyCache, this,
                getParent().getInstanceHandle(), readerName);
        // A null result is turned into an exception before the topic is touched, so a failed
        // creation is never registered with the topic.
        if (this.ddsiReader == null) {
            throw new RuntimeException(
                    "Unable to create DataReader (ddsiReader is null)");
        }
        topic.add_associated_reader(this);
    }

    /*
     * Overriding DataReader interface
     */
    @Override
    public void setQos(DataReaderQos qos) {
        // The base copy of the QoS is updated first; after close only that copy changes, because
        // the protocol reader is gone.
        super.setQos(qos);
        if (this.ddsiReader != null) {
            this.ddsiReader.setQoS(qos.values());
        }
    }

    /**
     * Closes the DataReader and deletes the underlying DDSI reader.
     */
    @Override
    public void close() {
        // The base close runs first, then the protocol reader is deleted through the participant.
        // The field is cleared so that later setQos calls skip forwarding.
        super.close();
        ((DomainParticipantImpl) this.parent.getParent())
                .getDDSIParticipant().delete_reader(this.ddsiReader);
        this.ddsiReader = null;
    }

    @Override
    public void waitForHistoricalData(Duration maxWait)
            throws TimeoutException {
        // Passes the wait straight to the protocol reader, which declares the TimeoutException
        // thrown here.
        this.ddsiReader.waitForHistoricalData(maxWait);
    }

    @Override
    public void waitForHistoricalData(long maxWait, TimeUnit unit) throws TimeoutException {
        // Converts the amount and unit to a Duration through the environment's SPI, for example 2
        // and SECONDS, then uses the Duration overload.
        this.waitForHistoricalData(this.getEnvironment().getSPI().newDuration(maxWait, unit));
    }

    /*
     * Methods implementing DDSIReaderEventsManager interface.
     */

    /**
     * Updates SUBSCRIPTION_MATCHED for a newly matched writer and sets the flag.
     */
    @Override
    public synchronized void subscriptionMatch(final DDSIInstanceHandle writerHandle) {
        // Synchronized with subscriptionUnMatch so that updates to the same counters don't
        // interleave. Both total and current counts rise by one, so two matches from zero give
        // currentCount 2 and totalCount 2.
        SubscriptionMatchedStatusImpl status = (SubscriptionMatchedStatusImpl) this
                .get(SubscriptionMatchedStatus.class);
        status.totalCount++;
        status.totalCountChange++;
        status.currentCount++;
        status.currentCountChange++;
        status.lastPublicationHandle = writerHandle;
        status.setFlag(true);
        this.trigger();
    }

    /**
     * Updates SUBSCRIPTION_MATCHED for an unmatched writer and sets the flag.
     */
    @Override
    public synchronized void subscriptionUnMatch(
            final DDSIInstanceHandle writerHandle) {
        // Only the current count and its change drop while the totals stay; after two matches and
        // one unmatch, currentCount is 1 and totalCount is still 2.
        SubscriptionMatchedStatusImpl status = (SubscriptionMatchedStatusImpl) this
                .get(SubscriptionMatchedStatus.class);
        status.currentCount--;
        status.currentCountChange--;
        status.lastPublicationHandle = writerHandle;
        status.setFlag(true);
        this.trigger();
    }

    /**
     * Updates LIVELINESS_CHANGED for a writer that became alive and sets the
     * flag.
     */
    @Override
    public void livelinessChangedAlive(final DDSIInstanceHandle writerHandle) {
        // Only aliveCount and aliveCountChange rise; the writer handle is kept as the last
        // publication, and trigger wakes the status conditions.
        LivelinessChangedStatusImpl status = (LivelinessChangedStatusImpl) this
                .get(LivelinessChangedStatus.class);
        status.aliveCount++;
        status.aliveCountChange++;
        status.lastPublicationHandle = writerHandle;
        status.setFlag(true);
        this.trigger();
    }

    /**
     * Updates LIVELINESS_CHANGED for a writer that is no longer alive and sets
     * the flag.
     */
    @Override
    public void livelinessChangedNotAlive(
            final DDSIInstanceHandle writerHandle) {
        LivelinessChangedStatusImpl status = (LivelinessChangedStatusImpl) this
                .get(LivelinessChangedStatus.class);
        // Only aliveCount and aliveCountChange are lowered here; no other counter of the status is
        // touched by this method.
        status.aliveCount--;
        status.aliveCountChange--;
        status.lastPublicationHandle = writerHandle;
        status.setFlag(true);
        this.trigger();
    }

    /**
     * Returns key values in KeyList order. It returns null for null data, for a type without
     * KeyList, or on any reflection failure such as a missing public field or a null object midway
     * along a path.
     */
    Object[] getKeyValues(TYPE data) {
        if (null == data)
            return null;

        try {
            Class<?> c = data.getClass();
            KeyList keylist = c.getAnnotation(KeyList.class);
            if (keylist == null)
                return null;
            else {
                Object[] result = new Object[keylist.keys().length];

                int keypos = 0;
                for (String fieldName : keylist.keys()) {
                    // A dotted key such as header.id is followed one public field at a time,
                    // data.header and then its id; currentClass follows the runtime class of each
                    // value reached.
                    String[] fieldPathName = fieldName.split("\\.");
                    Object obj = data;
                    Class<?> currentClass = c;
                    for (int i = 0; i < fieldPathName.length; i++) {
                        Field field = currentClass.getField(fieldPathName[i]);
                        obj = field.get(obj);
                        currentClass = obj.getClass();
                    }
                    result[keypos] = obj;
                    keypos++;
                }
                return result;
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public TopicImpl<TYPE> getTopic() {
        // A closed reader throws instead of returning its topic.
        if (!closed) {
            return (TopicImpl<TYPE>) this.topic;
        } else
            throw new AlreadyClosedExceptionImpl(
                    "DataReader is closed; can't get Topic");
    }

    /**
     * Returns null once close has run.
     */
    public DDSIReader getDDSIReader() {
        return ddsiReader;
    }

    /**
     * Inverse of getKeyValues: keyValues must follow KeyList order and be at least as long as the
     * key list. Null objects along a dotted path are created before the last field is set.
     */
    @Override
    protected void fillKeyFields(TYPE data, Object[] keyValues) {
        try {
            Class<?> c = data.getClass();
            KeyList keylist = c.getAnnotation(KeyList.class);
            if (keylist != null) {
                int keypos = 0;
                for (String fieldName : keylist.keys()) {
                    String[] fieldPathName = fieldName.split("\\.");
                    Object obj = data;
                    Class<?> currentClass = c;
                    int i;
                    for (i = 0; i < fieldPathName.length - 1; i++) {
                        Field field = currentClass.getField(fieldPathName[i]);
                        Object fieldObj = field.get(obj);
                        if (fieldObj == null) {
                            // The missing object is built from the declared field type, so that
                            // type needs an accessible no-arg constructor; for header.id with
                            // header null, a new header object is made and id is then set on it.
                            field.set(obj, field.getType().newInstance());
                            fieldObj = field.get(obj);
                        }
                        obj = fieldObj;
                        currentClass = obj.getClass();
                    }
                    // Now we are sure i == fieldPathName.length-1
                    Field field = currentClass.getField(fieldPathName[i]);
                    field.set(obj, keyValues[keypos]);
                    keypos++;
                }
            }
        } catch (Exception e) {
            // Any failure becomes a RuntimeException after the stack trace is printed, including
            // null data or keyValues shorter than the key list.
            e.printStackTrace();
            throw new RuntimeException("Problem filling key fields");
        }
    }

    @Override
    public ReaderHistoryCache<TYPE> getHistoryCache() {
        return this.historyCache;
    }

    /**
     * The same name that was passed to create_reader at construction.
     */
    public String getName(){
    	return this.readerName;
    }
}
