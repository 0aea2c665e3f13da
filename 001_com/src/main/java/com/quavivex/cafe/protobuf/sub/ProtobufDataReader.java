package com.quavivex.cafe.protobuf.sub;

import com.quavivex.cafe.core.IllegalArgumentExceptionImpl;
import com.quavivex.cafe.core.IllegalOperationExceptionImpl;
import com.quavivex.cafe.dcps.keys.KeyList;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredTopic;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.protobuf.type.TypeSupportProtobuf;
import com.quavivex.cafe.sub.CachedSample;
import com.quavivex.cafe.sub.DataReaderImpl;
import com.quavivex.cafe.sub.DataReaderQosImpl;
import com.quavivex.cafe.sub.SampleImpl;
import com.quavivex.cafe.sub.SubscriberImpl;
import com.quavivex.cafe.topic.AbstractTopic;
import com.quavivex.cafe.topic.DdsiTopicImpl;
import com.quavivex.cafe.type.AbstractTypeSupport;
import com.quavivex.cafe.type.ClassTypeSupport;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.ContentFilter;
import org.omg.dds.core.status.Status;
import org.omg.dds.sub.DataReader.Filter;
import org.omg.dds.sub.DataReader.Selector;
import org.omg.dds.sub.DataReaderListener;
import org.omg.dds.sub.DataReaderQos;
import org.omg.dds.sub.ReadCondition;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.Subscriber;

/**
 * Data reader that delivers protobuf samples on top of a DDS data reader for
 * the matching IDL type.
 */
public final class ProtobufDataReader<PROTOBUF_TYPE, DDS_TYPE extends IDLEntity>
        extends DataReaderImpl<PROTOBUF_TYPE> {

    protected TypeSupportProtobuf<PROTOBUF_TYPE, DDS_TYPE> protobufTypeSupport;
    protected ClassTypeSupport<DDS_TYPE> ddsTypeSupport;
    protected DataReaderImpl<DDS_TYPE> ddsReader;

    /**
     * Every call is answered by ddsReader, an inner reader for the IDL type, and results are
     * converted to protobuf. The topic must carry a TypeSupportProtobuf, or the cast below fails.
     */
    public ProtobufDataReader(
            SubscriberImpl subscriber,
            DataReaderQos qos,
            AbstractTopic<?> topic,
            String name) {

        // super runs before the null check, so a null topic reaches the base constructor first and
        // is rejected only afterwards.
        super(subscriber, qos, topic, name);
        if (topic != null) {
            @SuppressWarnings("unchecked")
            TypeSupportProtobuf<PROTOBUF_TYPE, DDS_TYPE> tsp = 
                    (TypeSupportProtobuf<PROTOBUF_TYPE,DDS_TYPE>) topic.getTypeSupport();
            // This must be set before applyContentFilter: the filter wrapper reads
            // protobufTypeSupport from this reader each time it matches.
            this.protobufTypeSupport = tsp;
            ddsTypeSupport = protobufTypeSupport.getDDSTypeSupport();

            // The DDSI topic's key flag has to be set before the inner reader is created from this
            // topic.
            topic = prepareTopicKeys(topic);
            // The inner reader must be created with the wrapped filter, because it hands its
            // filter IDL objects, not protobuf ones.
            qos = applyContentFilter(qos);

            ddsReader   = ddsTypeSupport.createDataReader(subscriber, 
                    topic, qos, ((DomainParticipantImpl)subscriber.getParent()).getParticipant(), name);
            if (ddsReader == null) {
                throw new NullPointerException("DDS DataReader is null");
            }
        } else {
            throw new IllegalArgumentExceptionImpl(getEnvironment(),
                    "Supplied Topic is null.");
        }

    }

    // Wraps the QoS content filter so that it is applied to protobuf samples
    private DataReaderQos applyContentFilter(DataReaderQos qos) {
        // The wrapped filter is put into the same QoS instance that is then returned. The QoS must
        // be a DataReaderQosImpl when a filter is present.
        Filter lFilter = qos.getContentFilter().getFilter();

        if (lFilter == null ) {
            return qos;
        } else {
            // hide original filter
            Filter ddsFilter = new ProtobufFilterWrapper(this, lFilter);
            ContentFilter cf = qos.getContentFilter().withFilter(ddsFilter);

            @SuppressWarnings("unchecked")
            DataReaderQosImpl temp = (DataReaderQosImpl)qos;
            temp.put(ContentFilter.class, cf);
        }

        return qos;
    }

    /**
     * A null listener maps to null, so passing null clears the listener on the inner reader.
     */
    private DataReaderListener<DDS_TYPE> wrapListener(DataReaderListener<PROTOBUF_TYPE> listener) {
        DataReaderListener<DDS_TYPE> dataReaderListener = null;
        if(listener != null){
            getEnvironment();
            dataReaderListener = new ProtobufDataReaderListener<>(listener, this);
        }
        return dataReaderListener;
    }

    /**
     * Listeners are installed on the inner reader only, wrapped so that they receive protobuf
     * samples. All setListener overloads below also go through here.
     */
    @Override
    public final void replaceListener(DataReaderListener<? super PROTOBUF_TYPE> listener) {
        DataReaderListener<DDS_TYPE> dataReaderListener = wrapListener((DataReaderListener<PROTOBUF_TYPE>) listener);
        ddsReader.replaceListener(dataReaderListener);
    }

    @Override
    public final void applyListenerForStatuses(DataReaderListener<? super PROTOBUF_TYPE> listener,
            Class<? extends Status>... mask) {
        DataReaderListener<DDS_TYPE> dataReaderListener = wrapListener((DataReaderListener<PROTOBUF_TYPE>) listener);
        ddsReader.applyListenerForStatuses(dataReaderListener, (Class<? extends Status>[]) mask);
    }

    @Override
    public final synchronized void applyListener(
            DataReaderListener<? super PROTOBUF_TYPE> listener,
            Collection<? extends Class<? extends Status>> mask) {
        DataReaderListener<DDS_TYPE> dataReaderListener = wrapListener((DataReaderListener<PROTOBUF_TYPE>) listener);
        ddsReader.applyListener(dataReaderListener, mask);

    }

    @Override
    public final ReadCondition<PROTOBUF_TYPE> createReadCondition(Subscriber.DataState states) {
        return new ProtobufReadCondition<PROTOBUF_TYPE, DDS_TYPE>(this, states);
    }

    /**
     * The key holder is converted to IDL, filled by the inner reader and converted back with
     * ddsKeyToProtobuf. The result is a new object, not keyHolder, and is null when the inner
     * reader returns null.
     */
    @Override
    public final Object getKeyValue(Object keyHolder, InstanceHandle handle) {
        Object r = null;

        @SuppressWarnings("unchecked")
        TypeSupportProtobuf<PROTOBUF_TYPE, DDS_TYPE> p = 
                (TypeSupportProtobuf<PROTOBUF_TYPE, DDS_TYPE>) protobufTypeSupport;
        DDS_TYPE t = p.protobufToDds((PROTOBUF_TYPE) keyHolder);

        t = ddsReader.getKeyValue(t, handle);
        if(t != null){
            r = (PROTOBUF_TYPE) p.ddsKeyToProtobuf(t);
        }
        return r;
        
    }

    @Override
    public final InstanceHandle lookupInstance(Object key) {
        DDS_TYPE t = protobufTypeSupport.protobufToDds((PROTOBUF_TYPE)key);
        
        return ddsReader.lookupInstance(t);
    }

    /**
     * Only selectors obtained from select() on this kind of reader are accepted; anything else,
     * including null, is rejected by unwrapSelector.
     */
    @Override
    public final Sample.Iterator<PROTOBUF_TYPE> read(Selector<PROTOBUF_TYPE> selector) {
        Sample.Iterator<DDS_TYPE> ddsIterator = ddsReader.read(unwrapSelector(selector));
        Sample.Iterator<PROTOBUF_TYPE> iterator = new ProtobufSampleIterator<PROTOBUF_TYPE, DDS_TYPE>(
                ddsIterator, this);
        return iterator;
    }

    @Override
    public final Sample.Iterator<PROTOBUF_TYPE> read(int maxSamples) {

        Sample.Iterator<DDS_TYPE> ddsIterator = ddsReader.read(maxSamples);
        Sample.Iterator<PROTOBUF_TYPE> iterator = new ProtobufSampleIterator<PROTOBUF_TYPE, DDS_TYPE>(
                ddsIterator, this);
        return iterator;
    }

    /**
     * Samples are gathered into a fresh IDL list and converted into a new list, and that new list
     * is what is returned.
     */
    @Override
    public final List<Sample<PROTOBUF_TYPE>> read(List<Sample<PROTOBUF_TYPE>> samples) {
        List<Sample<DDS_TYPE>> ddsSamples = new ArrayList<Sample<DDS_TYPE>>();
        List<Sample<PROTOBUF_TYPE>> result = toSamples(ddsReader.read(ddsSamples));
        return result;
    }

    @Override
    public final List<Sample<PROTOBUF_TYPE>> readSamples(
            List<Sample<PROTOBUF_TYPE>> samples, boolean exactOrder) {
        List<Sample<DDS_TYPE>> ddsSamples = new ArrayList<Sample<DDS_TYPE>>();
        List<Sample<PROTOBUF_TYPE>> result = toSamples(ddsReader.readSamples(
                ddsSamples, exactOrder));
        return result;
    }

    @Override
    public final List<Sample<PROTOBUF_TYPE>> readSamplesWith(
            List<Sample<PROTOBUF_TYPE>> samples, Selector<PROTOBUF_TYPE> selector,
            boolean exactOrder) {

        List<Sample<DDS_TYPE>> ddsSamples = new ArrayList<Sample<DDS_TYPE>>();
        List<Sample<PROTOBUF_TYPE>> result = toSamples(ddsReader.readSamplesWith(ddsSamples, unwrapSelector(selector),
                        exactOrder));
        return result;
    }

    @Override
    public final List<Sample<PROTOBUF_TYPE>> take(List<Sample<PROTOBUF_TYPE>> samples) {
        List<Sample<DDS_TYPE>> ddsSamples = new ArrayList<Sample<DDS_TYPE>>();
        List<Sample<PROTOBUF_TYPE>> result = toSamples(ddsReader
                .take(ddsSamples));
        return result;
    }

    @Override
    public final Sample.Iterator<PROTOBUF_TYPE> take(int maxSamples) {
        Sample.Iterator<DDS_TYPE> ddsIterator = ddsReader.take(maxSamples);
        Sample.Iterator<PROTOBUF_TYPE> iterator = new ProtobufSampleIterator<PROTOBUF_TYPE, DDS_TYPE>(
                ddsIterator, this);
        return iterator;
    }

    @Override
    public final List<Sample<PROTOBUF_TYPE>> take(List<Sample<PROTOBUF_TYPE>> samples,
            Selector<PROTOBUF_TYPE> selector) {
        List<Sample<DDS_TYPE>> ddsSamples = new ArrayList<Sample<DDS_TYPE>>();
        List<Sample<PROTOBUF_TYPE>> result = toSamples(ddsReader.take(
                ddsSamples, unwrapSelector(selector)));
        return result;
    }

    @Override
    public final Selector<PROTOBUF_TYPE> select() {
        if (!closed) {
            return new ProtobufSelector<PROTOBUF_TYPE, DDS_TYPE>(this);
        }
        throw new AlreadyClosedExceptionImpl("DataReader is closed; can't select");
    }

    /**
     * A null selector fails the instanceof test and is rejected too.
     */
    private static final Selector unwrapSelector(Selector selector) {
        if (selector instanceof ProtobufSelector<?, ?>) {
            return ((ProtobufSelector<?, ?>) selector).getDdsSelector();
        } else {
            throw new PreconditionNotMetExceptionImpl("Bad selector type provided.");
        }
    }

    private List<Sample<PROTOBUF_TYPE>> toSamples(List<Sample<DDS_TYPE>> ddsSamples) {
        List<Sample<PROTOBUF_TYPE>> samples = new ArrayList<Sample<PROTOBUF_TYPE>>();
        for (Sample<DDS_TYPE> ddsSample : ddsSamples) {
            Sample<PROTOBUF_TYPE> sample = toProtobufSample(ddsSample);
            samples.add(sample);
        }
        return samples;
    }

    /**
     * Every sample is converted eagerly, one ddsToProtobuf call each. The sample must be a
     * SampleImpl, or the cast throws ClassCastException. The protobuf sample reuses the IDL
     * sample's change and SampleInfo.
     */
    public final Sample<PROTOBUF_TYPE> toProtobufSample(Sample<DDS_TYPE> ddsSample) {
        if (ddsSample == null) {
            return null;
        }
        SampleImpl<DDS_TYPE> sampleImpl = (SampleImpl<DDS_TYPE>) ddsSample;
        PROTOBUF_TYPE data = protobufTypeSupport.ddsToProtobuf(sampleImpl
                .getData());
        CachedSample<DDS_TYPE, PROTOBUF_TYPE> cf = new CachedSample<DDS_TYPE, PROTOBUF_TYPE>(
                null, sampleImpl.getSampleData().getChange(), data);
        SampleImpl<PROTOBUF_TYPE> protobufSample = 
                new SampleImpl<PROTOBUF_TYPE>(cf, sampleImpl.getSampleInfo());
        return protobufSample;
    }

    // Marks the DDSI topic as keyed or keyless from the KeyList annotation of the IDL type
    private static AbstractTopic prepareTopicKeys(AbstractTopic topicBase) {
        DDSITopic tx;
        if ((tx = (((DdsiTopicImpl<?>) topicBase).getDdsiTopic())) instanceof DiscoveredTopic<?>) {
        	KeyList keyList = (KeyList) ((AbstractTypeSupport)topicBase.getTypeSupport()).getIDLType().getAnnotation(KeyList.class);
        	// 2 for a keyed topic, 1 for a topic without keys
        	int annotationType;
        	// A KeyList with an empty keys array counts as keyless.
        	if (keyList != null && keyList.keys().length > 0)
        		annotationType = 2;
        	else
        		annotationType = 1;
        	((DiscoveredTopic<?>) tx).hasKey(annotationType);
            ((DdsiTopicImpl<?>)topicBase).setDdsiTopic(tx);
    	}
        return topicBase;
    }
    

    @Override
    protected final void fillKeyFields(Object instance, Object[] keys) {
        throw new IllegalOperationExceptionImpl("fillKeyFields not yet Implemented");
    }

    /**
     * Types are compared by class name, so targetType must be a Class; a parameterized Type makes
     * the cast fail.
     */
    @Override
    protected final Filter checkFilterType(Type targetType, Filter filter) {
            Class<?> sourceClass = (Class<?>) targetType;
            if (!(topicChecked().getTypeSupport().getType().getName().equals(sourceClass.getName()))) {
                throw new RuntimeException("Can't create DataReader for type " + protobufTypeSupport.getType().getName()
                        + " with a ContentFilter QoS for type " + sourceClass.getName());
        }
        return filter;
    }

    @Override
    public final void setListener(EventListener eventListener, Class<? extends Status>[] mask) {
        applyListenerForStatuses((DataReaderListener<PROTOBUF_TYPE>) eventListener, mask);
    }

    @Override
    public final void setListener(EventListener eventListener, Collection<Class<? extends Status>> mask) {
        applyListener((DataReaderListener<PROTOBUF_TYPE>)eventListener,(Collection)mask);
        
    }

    @Override
    public final void setListener(EventListener eventListener) {
        replaceListener((DataReaderListener<PROTOBUF_TYPE>)eventListener);
        
    }

    @Override
    public final void waitForHistoricalData(Duration maxWait)
            throws TimeoutException {
        ddsReader.waitForHistoricalData(maxWait);
    }

    @Override
    public final void waitForHistoricalData(long timeout, TimeUnit unit)
            throws TimeoutException {
        ddsReader.waitForHistoricalData(timeout, unit);
    }

    /**
     * The inner reader is closed before this reader's own state.
     */
    @Override
    public final void close() {
        ddsReader.close();
        super.close();
    }
    
}
