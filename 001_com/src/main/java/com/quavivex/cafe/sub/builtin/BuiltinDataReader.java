/*
 * Reads the builtin discovery and CM topics through the general DataReaderImpl machinery, and
 * hands the per-topic sample work to a BuiltinTopicReader cache. The constructor starts from the
 * subscriber's default reader QoS and picks the cache class from the topic name. It registers that
 * cache with the participant under the same name, pushes any resource limits to it and then adds
 * itself to the topic. close removes the registration by that name again. Instance lookup goes
 * through the cache's key builder and handle table, and every attempt to change QoS is rejected.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.core.IllegalOperationExceptionImpl;
import com.quavivex.cafe.dcps.keys.KeyHashInstance;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.sub.DataReaderImpl;
import com.quavivex.cafe.topic.AbstractTopic;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;
import org.omg.dds.core.EntityQos;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.sub.DataReaderQos;

import com.quavivex.cafe.topic.builtin.BuiltinTopic;

public final class BuiltinDataReader<TYPE> extends DataReaderImpl {
    public BuiltinDataReader(
            BuiltinSubscriber subscriber,
            BuiltinTopic<TYPE> topic)
    {
        super(subscriber,
                subscriber.getDefaultDataReaderQos(),
                topic,
                "BuiltinDataReader on " + topic.getName());
        // This is the history depth handed to the cache: KEEP_ALL maps to -1 and anything else
        // uses the configured depth, so KEEP_LAST with depth 1 gives 1.
        int depth = (qos.getHistory().getKind() == History.Kind.KEEP_ALL) ?
                            -1 :
                            qos.getHistory().getDepth();
        BuiltinTopicReader<?> cache;

        // The cache class is chosen by exact, case-sensitive topic name. Any other name, such as
        // "dcpsparticipant", ends construction with IllegalArgumentException before anything is
        // registered.
        if("DCPSParticipant".equals(topic.getName())){
            cache = new DCPSParticipantReader(this, depth);
        } else if("DCPSPublication".equals(topic.getName())){
            cache = new PublicationBuiltinReader(this, depth);
        } else if("DCPSSubscription".equals(topic.getName())){
            cache = new SubscriptionBuiltinReader(this, depth);
        } else if("DCPSTopic".equals(topic.getName())){
            cache = new TopicBuiltinReader(this, depth);
        } else if("CMParticipant".equals(topic.getName())){
            cache = new ParticipantBuiltinReader(this, depth);
        } else if("CMPublisher".equals(topic.getName())) {
            cache = new CMPublisherReader(this, depth);
        } else if("CMSubscriber".equals(topic.getName())) {
            cache = new CMSubscriberReader(this, depth);
        } else if("CMDataWriter".equals(topic.getName())) {
            cache = new CMDataWriterBuiltinReader(this, depth);
        } else if("CMDataReader".equals(topic.getName())) {
            cache = new CMDataReaderBuiltinReader(this, depth);
        } else if("CMTopic".equals(topic.getName())) {
            cache = new CMTopicReader(this, depth);
        } else {
            throw new IllegalArgumentException("Topic " + topic.getName() + " is not recognized as a builtin topic");
        }
        // The cache is stored as readerCache and registered with the participant, so
        // lookupInstance and the participant both reach the same object. The registration key is
        // the topic name, which close uses to remove it.
        this.readerCache = (BuiltinTopicReader) cache;
        ((DomainParticipantImpl)this.getParent().getParent()).getParticipant().addBuiltinReaderCache(cache, topic.getName());

        // -1 means unlimited; only push limits to the cache when one is set
        if(qos.getResourceLimits().getMaxInstances() != -1 ||
           qos.getResourceLimits().getMaxSamples() != -1 ||
           qos.getResourceLimits().getMaxSamplesPerInstance() != -1){
            // The three limits are passed together. If only max samples is 100, the cache gets
            // 100, -1 for instances and -1 per instance, plus whether reliability is RELIABLE.
            cache.setResourceLimits(qos.getResourceLimits().getMaxSamples(), qos.getResourceLimits().getMaxInstances(),
                    qos.getResourceLimits().getMaxSamplesPerInstance(),
                    qos.get(Reliability.class).getKind() == Reliability.Kind.RELIABLE);
        }

        List<QosPolicy> allPolicies = new ArrayList<QosPolicy>();
        allPolicies.addAll(qos.values());
        allPolicies.addAll(subscriber.getSubscriberQos().values());
        topic.addReader(this);
    }

    @Override
    public final boolean isBuiltIn(){
        return true;
    }

    @SuppressWarnings("unchecked")
    private BuiltinTopic<TYPE> getBuiltinTopic(){
        return (BuiltinTopic<TYPE>)this.topic;
    }

    /**
     * Builds a new cache with the same name-to-class mapping and depth rule as the constructor,
     * but neither stores nor registers it. The result is cast unchecked to the reader's TYPE.
     */
    @SuppressWarnings("unchecked")
    private BuiltinTopicReader<TYPE> createBuiltinReader(){
        BuiltinTopicReader<?> result;
        int depth = (qos.getHistory().getKind() == History.Kind.KEEP_ALL) ?
                -1 :
                qos.getHistory().getDepth();

        if("DCPSParticipant".equals(topic.getName())){
            result = new DCPSParticipantReader(this, depth);
        } else if("DCPSPublication".equals(topic.getName())){
            result = new PublicationBuiltinReader(this, depth);
        } else if("DCPSSubscription".equals(topic.getName())){
            result = new SubscriptionBuiltinReader(this, depth);
        } else if("DCPSTopic".equals(topic.getName())){
            result = new TopicBuiltinReader(this, depth);
        } else if("CMParticipant".equals(topic.getName())){
            result = new ParticipantBuiltinReader(this, depth);
        } else if("CMPublisher".equals(topic.getName())) {
            result = new CMPublisherReader(this, depth);
        } else if("CMSubscriber".equals(topic.getName())) {
            result = new CMSubscriberReader(this, depth);
        } else if("CMDataWriter".equals(topic.getName())) {
            result = new CMDataWriterBuiltinReader(this, depth);
        } else if("CMDataReader".equals(topic.getName())) {
            result = new CMDataReaderBuiltinReader(this, depth);
        } else if("CMTopic".equals(topic.getName())) {
            result = new CMTopicReader(this, depth);
        } else {
            throw new IllegalArgumentException("Topic " + topic.getName() + " is not recognized as a builtin topic");
        }

        return (BuiltinTopicReader<TYPE>) result;
    }

    /**
     * Writes key values into a sample by reflection, choosing the layout by the sample's class
     * name. One-field keys go into the public field key from fields[0]. CM publisher and
     * subscriber keys go into participantId from fields[0] and id from fields[1], the order their
     * readers' extractKeyFields use. Class names not listed leave the sample unchanged.
     */
    @Override
    protected final void fillKeyFields(Object sample, Object[] fields) {
        try {
            Class<?> typeClass = sample.getClass();
            String topicName = typeClass.getName();
            if("DCPSParticipant".equals(topicName) ||
               "DCPSPublication".equals(topicName) ||
               "DCPSSubscription".equals(topicName) ||
               "DCPSTopic".equals(topicName) ||
               "CMParticipant".equals(topicName) ||
               "CMDataWriter".equals(topicName) ||
               "CMDataReader".equals(topicName) ||
               "CMTopic".equals(topicName)){
                Field field = typeClass.getField("key");
                if(field != null){
                    field.set(sample, fields[0]);
                }
            } else if("CMPublisher".equals(topicName) ||
                      "CMSubscriber".equals(topicName)) {
               Field field1 = typeClass.getField("participantId");
               Field field2 = typeClass.getField("id");

               if(field1 != null){
                   field1.set(sample, fields[0]);
               }
               if(field2 != null){
                   field2.set(sample, fields[1]);
               }
            }
        } catch (Exception e) {
            // Any reflection failure, such as a missing public field, is printed and rethrown as
            // an unchecked exception without the original cause.
            e.printStackTrace();
            throw new RuntimeException("Problem filling key fields");
        }
    }

    /**
     * Builds a key hash from keyHolder with the cache's key builder and asks the cache for its
     * handle. An unknown key yields the nil handle, never null. Calling this on a closed reader
     * throws AlreadyClosedExceptionImpl.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final InstanceHandle lookupInstance(Object keyHolder) {
        InstanceHandle result = null;

        if(!closed){
            KeyHashInstance instance = readerCache.getKeyBuilder().buildKey((TYPE)keyHolder);
            if((result = readerCache.lookupHandle(instance)) == null){
                result = InstanceHandle.nilHandle(getEnvironment());
            }
        } else {
            throw new AlreadyClosedExceptionImpl("DataReader is closed; can't lookup instance");
        }
        return result;
    }

    @Override
    public final Object getKeyValue(Object arg0, InstanceHandle arg1) {
        throw new UnsupportedOperationException("Not supported operation");
    }

    /**
     * Returns at once without blocking or throwing TimeoutException, as does the TimeUnit overload
     * below.
     */
    @Override
    public final void waitForHistoricalData(Duration arg0) throws TimeoutException {
    }

    @Override
    public final void waitForHistoricalData(long arg0, TimeUnit arg1)
            throws TimeoutException {
    }

    /**
     * Each QoS change path ends here or in the profile overload and throws, so the QoS fixed at
     * construction stays in force. setQos(EntityQos) below only casts and delegates here.
     */
    @Override
    public final void applyQos(DataReaderQos qos) {
        throw new IllegalOperationExceptionImpl("QoS cannot be set on BuiltinDataReader");
    }

    @Override
    public final void setQos(String profileName, String libraryName) {
        throw new IllegalOperationExceptionImpl("QoS cannot be set on BuiltinDataReader");
    }

    @Override
    public final void setQos(EntityQos qos) {
        this.applyQos((DataReaderQos) qos);
    }

    /**
     * Returns the stored topic narrowed to BuiltinTopic, with no other checks.
     */
    @Override
    public final AbstractTopic topicChecked() {
        return (BuiltinTopic<?>)this.topic;
    }

    /**
     * The superclass close runs first, then the participant drops the cache registered under this
     * topic name by the constructor.
     */
    @Override
    public final void close(){
        super.close();
        ((DomainParticipantImpl)this.getParent().getParent()).removeBuiltinReaderCache(topic.getName());
    }

    /**
     * Reads key values by reflection in the layout fillKeyFields writes: a one-element array
     * holding key, or participantId followed by id for the CM publisher and subscriber names. Null
     * input, an unlisted class name or any swallowed reflection failure gives null.
     */
    private static Object[] readKeyFields(Object bibd) {
        Object[] result = null;
        if (bibd != null) {
            try {
                Class<?> typeClass = bibd.getClass();
                String topicName = typeClass.getName();
                if ("DCPSParticipant".equals(topicName) ||
                    "DCPSPublication".equals(topicName) ||
                    "DCPSSubscription".equals(topicName) ||
                    "DCPSTopic".equals(topicName) ||
                    "CMParticipant".equals(topicName) ||
                    "CMDataWriter".equals(topicName) ||
                    "CMDataReader".equals(topicName) ||
                    "CMTopic".equals(topicName)){

                    result = new Object[]{typeClass.getField("key").get(bibd)};
                } else if ("CMPublisher".equals(topicName) ||
                           "CMSubscriber".equals(topicName)) {

                    result = new Object[2];
                    Field field1 = typeClass.getField("participantId");
                    Field field2 = typeClass.getField("id");

                    Object obj1 = field1.get(bibd);
                    Object obj2 = field2.get(bibd);

                    result[0] = obj1;
                    result[1] = obj2;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }
}
