/*
 * Presents a protobuf-typed data reader that keeps no samples of its own. The constructor builds
 * an inner reader for the IDL type on the same topic, and almost every call is forwarded to it.
 * Data arrives at the inner reader. Reads and takes collect its IDL samples and convert each one,
 * through the topic's protobuf type support, into a ProtobufSample that keeps the IDL sample's
 * metadata. Filters, listeners, selectors and read conditions go the other way: they are wrapped
 * so user code sees protobuf values while the inner reader works on IDL values.
 */
package com.quavivex.cafe.protobuf.sub;

import com.quavivex.cafe.core.IllegalOperationExceptionImpl;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.protobuf.type.TypeSupportProtobuf;
import com.quavivex.cafe.sub.AbstractDataReader;
import com.quavivex.cafe.sub.DataReaderImpl;
import com.quavivex.cafe.sub.DataReaderQoSImpl;
import com.quavivex.cafe.sub.ReaderHistoryCache;
import com.quavivex.cafe.sub.SubscriberImpl;
import com.quavivex.cafe.topic.AbstractTopic;
import com.quavivex.cafe.topic.TopicImpl;
import com.quavivex.cafe.type.TypeSupportImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ModifiableInstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.Time;
import org.omg.dds.core.policy.ContentFilter;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.core.status.RequestedDeadlineMissedStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.core.status.SubscriptionMatchedStatus;
import org.omg.dds.sub.Filter;
import org.omg.dds.sub.DataReader.Selector;
import org.omg.dds.sub.InstanceState;
import org.omg.dds.sub.DataReaderListener;
import org.omg.dds.sub.DataReaderQos;
import org.omg.dds.sub.ReadCondition;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.SampleState;
import org.omg.dds.sub.Subscriber;
import org.omg.dds.sub.ViewState;

/**
 * Data reader that delivers protobuf samples on top of a DDS data reader for
 * the matching IDL type.
 */
public final class ProtobufDataReader<PROTOBUF_TYPE, DDS_TYPE extends IDLEntity>
        extends AbstractDataReader<PROTOBUF_TYPE> {

    /**
     * Converts between protobuf and IDL values; besides this class, ProtobufFilterWrapper and
     * ProtobufSelectorFilter read it directly when matching samples.
     */
    protected TypeSupportProtobuf<PROTOBUF_TYPE, DDS_TYPE> protobufTypeSupport;
    protected TypeSupportImpl<DDS_TYPE> ddsTypeSupport;
    /**
     * Holds the samples, statuses and listener; ProtobufReadCondition and ProtobufSelector build
     * their inner condition and selector on it.
     */
    protected DataReaderImpl<DDS_TYPE> ddsReader;

    public ProtobufDataReader(
            SubscriberImpl subscriber,
            DataReaderQos qos,
            AbstractTopic<?> topic,
            String name) {

        // The unchecked cast changes only the compile-time type; the null check on the topic runs
        // after the base constructor.
        super(subscriber, qos, (AbstractTopic<PROTOBUF_TYPE>) topic);
        if (topic != null) {
            // The cast is checked at runtime against the raw TypeSupportProtobuf class, so a topic
            // with any other type support fails here with ClassCastException.
            @SuppressWarnings("unchecked")
            TypeSupportProtobuf<PROTOBUF_TYPE, DDS_TYPE> tsp = 
                    (TypeSupportProtobuf<PROTOBUF_TYPE,DDS_TYPE>) topic.getTypeSupport();
            this.protobufTypeSupport = tsp;
            ddsTypeSupport = protobufTypeSupport.getDDSTypeSupport();

            // protobufTypeSupport is assigned above, so the filter wrapper, which keeps this
            // reader, can convert samples once matching starts; the QoS must be final before the
            // inner reader is built from it.
            qos = applyContentFilter(qos);

            // The topic's type support names the DDS type (TypeSupportProtobuf.getType()), so a
            // plain reader on the same topic decodes the DDS samples.
            ddsReader   = new DataReaderImpl<DDS_TYPE>(subscriber, 
                    (TopicImpl<DDS_TYPE>) topic, qos, ((DomainParticipantImpl)subscriber.getParent()).getDDSIParticipant(), name);
            if (ddsReader == null) {
                throw new NullPointerException("DDS DataReader is null");
            }
        } else {
            // A null topic ends construction here.
            throw new IllegalArgumentException(
                    "Supplied Topic is null.");
        }

    }

    // Wraps the QoS content filter so that it is applied to protobuf samples
    private DataReaderQos applyContentFilter(DataReaderQos qos) {
        // The wrapped filter is put into a copy of the QoS, which is then returned; the caller's
        // QoS keeps the original filter.
        Filter lFilter = qos.get(ContentFilter.class).getFilter();

        // With no filter the caller's QoS object is passed on unchanged, so the inner reader
        // receives the same instance.
        if (lFilter == null ) {
            return qos;
        } else {
            // hide original filter
            Filter ddsFilter = new ProtobufFilterWrapper<DDS_TYPE>(this, lFilter);
            ContentFilter cf = qos.get(ContentFilter.class).withFilter(ddsFilter);

            DataReaderQoSImpl filteredQos = new DataReaderQoSImpl();
            filteredQos.putAll(qos);
            // The ContentFilter entry is replaced after putAll; in the reverse order, copying
            // would put the unwrapped filter back.
            filteredQos.put(ContentFilter.class, cf);
            return filteredQos;
        }

    }

    /**
     * Returns null for a null listener instead of wrapping it, so the inner reader receives null.
     */
    private DataReaderListener<DDS_TYPE> wrapListener(DataReaderListener<PROTOBUF_TYPE> listener) {
        DataReaderListener<DDS_TYPE> dataReaderListener = null;
        if(listener != null){
            getEnvironment();
            // The wrapper keeps both the user listener and this reader.
            dataReaderListener = new ProtobufDataReaderListener<>(listener, this);
        }
        return dataReaderListener;
    }

    @Override
    public final void setListener(DataReaderListener<PROTOBUF_TYPE> listener) {
        // Only the inner reader is given the listener, because it is the reader that receives the
        // events.
        ddsReader.setListener(wrapListener(listener));
    }

    public final void setListener(DataReaderListener<PROTOBUF_TYPE> listener,
            Class<? extends Status>... mask) {
        // A new wrapper is created on each call, even when the same listener is passed again.
        ddsReader.setListener(wrapListener(listener), mask);
    }

    @Override
    public final synchronized void setListener(
            DataReaderListener<PROTOBUF_TYPE> listener,
            Collection<Class<? extends Status>> mask) {
        ddsReader.setListener(wrapListener(listener), mask);

    }

    /**
     * The DDSI events reach the inner reader, so the statuses are the inner reader's.
     */
    @Override
    public final SubscriptionMatchedStatus getSubscriptionMatchedStatus() {
        return ddsReader.getSubscriptionMatchedStatus();
    }

    @Override
    public final LivelinessChangedStatus getLivelinessChangedStatus() {
        return ddsReader.getLivelinessChangedStatus();
    }

    @Override
    public final RequestedDeadlineMissedStatus getRequestedDeadlineMissedStatus() {
        return ddsReader.getRequestedDeadlineMissedStatus();
    }

    @Override
    public final Set<InstanceHandle> getMatchedPublications() {
        return ddsReader.getMatchedPublications();
    }

    @Override
    public final ReadCondition<PROTOBUF_TYPE> createReadCondition(Subscriber.DataState states) {
        // The condition is registered on the inner reader, so it triggers on IDL samples but
        // reports this reader as its parent.
        return new ProtobufReadCondition<PROTOBUF_TYPE, DDS_TYPE>(this, states);
    }

    @Override
    public final PROTOBUF_TYPE getKeyValue(PROTOBUF_TYPE keyHolder, InstanceHandle handle) {
        PROTOBUF_TYPE keyValue = null;

        // The key travels as IDL: it is converted here, filled by the inner reader, and converted
        // back with ddsKeyToProtobuf, so the caller receives a new object rather than its own
        // keyHolder.
        DDS_TYPE ddsKeyHolder = protobufTypeSupport.protobufToDds(keyHolder);

        ddsKeyHolder = ddsReader.getKeyValue(ddsKeyHolder, handle);
        // If the inner reader returns null, the result is null.
        if(ddsKeyHolder != null){
            keyValue = protobufTypeSupport.ddsKeyToProtobuf(ddsKeyHolder);
        }
        return keyValue;
        
    }

    @Override
    public final InstanceHandle lookupInstance(PROTOBUF_TYPE key) {
        // The key is converted to IDL so the inner reader can find the instance handle from its
        // own key fields.
        return ddsReader.lookupInstance(protobufTypeSupport.protobufToDds(key));
    }

    @Override
    public final Sample.Iterator<PROTOBUF_TYPE> read(Selector<PROTOBUF_TYPE> selector) {
        // unwrapSelector throws PreconditionNotMetExceptionImpl unless the selector came from
        // select().
        Sample.Iterator<DDS_TYPE> ddsIterator = ddsReader.read(unwrapSelector(selector));
        // The IDL iterator is wrapped together with this reader, which supplies the conversion.
        return new ProtobufSampleIterator<PROTOBUF_TYPE, DDS_TYPE>(
                ddsIterator, this);
    }

    @Override
    public final Sample.Iterator<PROTOBUF_TYPE> read(int maxSamples) {

        // maxSamples goes to the inner reader unchanged; no selector is involved, so nothing is
        // unwrapped.
        Sample.Iterator<DDS_TYPE> ddsIterator = ddsReader.read(maxSamples);
        return new ProtobufSampleIterator<PROTOBUF_TYPE, DDS_TYPE>(
                ddsIterator, this);
    }

    /**
     * Samples are gathered into a fresh IDL list and converted into the caller's list, which is
     * cleared first and returned.
     */
    @Override
    public final List<Sample<PROTOBUF_TYPE>> read(List<Sample<PROTOBUF_TYPE>> samples) {
        List<Sample<DDS_TYPE>> ddsSamples = new ArrayList<Sample<DDS_TYPE>>();
        return toSamples(ddsReader.read(ddsSamples), samples);
    }

    /**
     * The other read forms of the base class end here.
     */
    @Override
    public final List<Sample<PROTOBUF_TYPE>> read(
            List<Sample<PROTOBUF_TYPE>> samples, Selector<PROTOBUF_TYPE> selector,
            boolean changeState) {

        List<Sample<DDS_TYPE>> ddsSamples = new ArrayList<Sample<DDS_TYPE>>();
        // changeState is passed through unchanged, so the inner reader decides whether the samples
        // are marked as read.
        return toSamples(ddsReader.read(ddsSamples, unwrapSelector(selector),
                        changeState), samples);
    }

    @Override
    public final List<Sample<PROTOBUF_TYPE>> take(List<Sample<PROTOBUF_TYPE>> samples) {
        List<Sample<DDS_TYPE>> ddsSamples = new ArrayList<Sample<DDS_TYPE>>();
        // The inner cache is the only one, so samples taken here are removed from the inner
        // reader.
        return toSamples(ddsReader
                .take(ddsSamples), samples);
    }

    @Override
    public final Sample.Iterator<PROTOBUF_TYPE> take(int maxSamples) {
        // Same as take with a list, except the samples arrive through a wrapped iterator.
        Sample.Iterator<DDS_TYPE> ddsIterator = ddsReader.take(maxSamples);
        return new ProtobufSampleIterator<PROTOBUF_TYPE, DDS_TYPE>(
                ddsIterator, this);
    }

    @Override
    public final List<Sample<PROTOBUF_TYPE>> take(List<Sample<PROTOBUF_TYPE>> samples,
            Selector<PROTOBUF_TYPE> selector) {
        List<Sample<DDS_TYPE>> ddsSamples = new ArrayList<Sample<DDS_TYPE>>();
        // The selector's instance, state, limit and filter settings all live in the inner selector
        // that unwrapSelector returns.
        return toSamples(ddsReader.take(
                ddsSamples, unwrapSelector(selector)), samples);
    }

    @Override
    public final Selector<PROTOBUF_TYPE> select() {
        // closed is the base class's flag; close() below closes the inner reader before calling
        // the base close.
        if (!closed) {
            return new ProtobufSelector<PROTOBUF_TYPE, DDS_TYPE>(this);
        }
        throw new AlreadyClosedExceptionImpl("DataReader is closed; can't select");
    }

    /**
     * Raw types let one static method serve every type pair. A null selector fails the instanceof
     * test and is rejected the same way as a foreign one.
     */
    private static final Selector unwrapSelector(Selector selector) {
        if (selector instanceof ProtobufSelector<?, ?>) {
            return ((ProtobufSelector<?, ?>) selector).getDdsSelector();
        } else {
            throw new PreconditionNotMetExceptionImpl("Bad selector type provided.");
        }
    }

    private List<Sample<PROTOBUF_TYPE>> toSamples(List<Sample<DDS_TYPE>> ddsSamples,
            List<Sample<PROTOBUF_TYPE>> samples) {
        // Clearing first leaves only this call's samples, in the inner list's order; if a
        // conversion throws partway through, the list holds the samples converted before it.
        samples.clear();
        for (Sample<DDS_TYPE> ddsSample : ddsSamples) {
            samples.add(toProtobufSample(ddsSample));
        }
        return samples;
    }

    /**
     * Every sample is converted eagerly, one ddsToProtobuf call each. The protobuf sample reuses
     * the IDL sample's states, handles and timestamps.
     */
    public final Sample<PROTOBUF_TYPE> toProtobufSample(Sample<DDS_TYPE> ddsSample) {
        // A null inner sample produces null, so a null element of an inner list stays null in the
        // protobuf list.
        if (ddsSample == null) {
            return null;
        }
        // The data is converted once per sample, here; later getData calls return that stored
        // value.
        PROTOBUF_TYPE data = protobufTypeSupport.ddsToProtobuf(ddsSample
                .getData());
        return new ProtobufSample<PROTOBUF_TYPE, DDS_TYPE>(ddsSample, data);
    }

    /**
     * A DDS sample with its data converted to protobuf; the states, handles, timestamps and ranks
     * are the DDS sample's.
     */
    private static final class ProtobufSample<PROTOBUF_TYPE, DDS_TYPE> implements Sample<PROTOBUF_TYPE> {
        private static final long serialVersionUID = 1L;
        /**
         * Every getter except getData reads from this sample.
         */
        private final Sample<DDS_TYPE> ddsSample;
        /**
         * Returned by getData without copying, so every call returns the same object.
         */
        private final PROTOBUF_TYPE data;

        ProtobufSample(Sample<DDS_TYPE> ddsSample, PROTOBUF_TYPE data) {
            this.ddsSample = ddsSample;
            this.data = data;
        }

        @Override
        public ServiceEnvironment getEnvironment() {
            return ddsSample.getEnvironment();
        }

        @Override
        public PROTOBUF_TYPE getData() {
            return data;
        }

        @Override
        public SampleState getSampleState() {
            return ddsSample.getSampleState();
        }

        @Override
        public ViewState getViewState() {
            return ddsSample.getViewState();
        }

        @Override
        public InstanceState getInstanceState() {
            return ddsSample.getInstanceState();
        }

        @Override
        public Time getSourceTimestamp() {
            return ddsSample.getSourceTimestamp();
        }

        @Override
        public ModifiableInstanceHandle getInstanceHandle() {
            return ddsSample.getInstanceHandle();
        }

        @Override
        public ModifiableInstanceHandle getPublicationHandle() {
            return ddsSample.getPublicationHandle();
        }

        @Override
        public int getDisposedGenerationCount() {
            return ddsSample.getDisposedGenerationCount();
        }

        @Override
        public int getNoWritersGenerationCount() {
            return ddsSample.getNoWritersGenerationCount();
        }

        @Override
        public int getSampleRank() {
            return ddsSample.getSampleRank();
        }

        @Override
        public int getGenerationRank() {
            return ddsSample.getGenerationRank();
        }

        @Override
        public int getAbsoluteGenerationRank() {
            return ddsSample.getAbsoluteGenerationRank();
        }

        @Override
        public Sample<PROTOBUF_TYPE> clone() {
            // The IDL sample is cloned, but the converted data object is shared with the original.
            return new ProtobufSample<PROTOBUF_TYPE, DDS_TYPE>(ddsSample.clone(), data);
        }
    }

    @Override
    protected final void fillKeyFields(PROTOBUF_TYPE instance, Object[] keys) {
        throw new IllegalOperationExceptionImpl("fillKeyFields not yet Implemented");
    }

    @Override
    public final AbstractTopic<PROTOBUF_TYPE> getTopic() {
        return topic;
    }

    /**
     * The samples are kept by the inner reader's cache; this reader has none.
     */
    @Override
    protected final ReaderHistoryCache<PROTOBUF_TYPE> getHistoryCache() {
        return null;
    }

    /**
     * The inner reader is enabled with this one, so it starts taking samples.
     */
    @Override
    public final void enable() {
        // The base enable runs first; if it throws, the inner reader stays disabled.
        super.enable();
        ddsReader.enable();
    }

    @Override
    public final void waitForHistoricalData(Duration maxWait)
            throws TimeoutException {
        // The wait happens in the inner reader, and its TimeoutException reaches the caller
        // unchanged.
        ddsReader.waitForHistoricalData(maxWait);
    }

    @Override
    public final void waitForHistoricalData(long timeout, TimeUnit unit)
            throws TimeoutException {
        ddsReader.waitForHistoricalData(timeout, unit);
    }

    @Override
    public final void close() {
        // The inner reader is closed first; if that throws, the base close does not run.
        ddsReader.close();
        super.close();
    }
    
}
