/*
 * Builds reads and takes for a protobuf reader by configuring a selector obtained from the inner
 * IDL reader. The instance, data state and sample limit settings are applied to that inner
 * selector, and each setter returns this wrapper so calls can be chained. A protobuf content
 * filter is stored here and installed on the inner selector as a ProtobufSelectorFilter, which
 * reads it back through this object and converts each IDL sample before matching. The read and
 * take methods pass this selector back to the reader, which unwraps it into the inner one.
 */
package com.quavivex.cafe.protobuf.sub;

import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.sub.SelectorImpl;

import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.Filter;
import org.omg.dds.sub.DataReader.Selector;
import org.omg.dds.sub.ReadCondition;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.Sample.Iterator;
import org.omg.dds.sub.Subscriber.DataState;

public final class ProtobufSelector<PROTOBUF_TYPE, DDS_TYPE extends IDLEntity>
        implements Selector<PROTOBUF_TYPE> {

    /**
     * Package-visible so ProtobufSelectorFilter can reach the reader's type support.
     */
    ProtobufDataReader<PROTOBUF_TYPE, DDS_TYPE> reader = null;

    /**
     * Set by Content(Filter, ...) and read by ProtobufSelectorFilter at match time, so a later
     * Content call also changes what an earlier installed wrapper matches.
     */
    Filter<PROTOBUF_TYPE> filter = null;

    /**
     * Obtained from the inner reader once, in the constructor; it holds every sample-selection
     * setting.
     */
    private Selector<DDS_TYPE> ddsSelector = null;

    @SuppressWarnings("unchecked")
    public ProtobufSelector(DataReader<PROTOBUF_TYPE> dataReader) {

        // The instanceof test rejects both null and readers that are not protobuf readers.
        if (dataReader instanceof ProtobufDataReader<?, ?>) {
                reader = (ProtobufDataReader<PROTOBUF_TYPE, DDS_TYPE>) dataReader;
                if (reader.ddsReader == null) {
                    throw new PreconditionNotMetExceptionImpl(
                            "Protobuf reader not have DDS reader!");
                }
                this.ddsSelector = reader.ddsReader.select();
        } else {
            throw new PreconditionNotMetExceptionImpl(
                    "Bad protobuf reader provided!");
        }
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        return ddsSelector.getEnvironment();
    }

    @Override
    public final Selector<PROTOBUF_TYPE> instance(InstanceHandle instance) {
        // Changes the inner selector in place and returns this same wrapper.
        ddsSelector.instance(instance);
        return this;
    }

    @Override
    public final Selector<PROTOBUF_TYPE> nextInstance(boolean nextInstance) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final Selector<PROTOBUF_TYPE> dataState(DataState dataState) {
        ddsSelector.dataState(dataState);
        return this;
    }

    @Override
    public final Selector<PROTOBUF_TYPE> Content(String queryExpression,
            List<String> queryParameters) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public final Selector<PROTOBUF_TYPE> Content(String queryExpression,
            String... queryParameters) {
        return Content(queryExpression, Arrays.asList(queryParameters));
    }

    public final Selector<PROTOBUF_TYPE> Content(Filter<PROTOBUF_TYPE> filter,
            Object... params) {
        // The filter is stored before the wrapper is installed because the wrapper reads it from
        // this selector when matching. The cast on the next line requires the inner selector to be
        // a SelectorImpl, and params go to that inner selector.
        this.filter = filter;
        ((SelectorImpl<DDS_TYPE>) ddsSelector).Content(new ProtobufSelectorFilter<DDS_TYPE>(this), params);
        return this;
    }

    @Override
    public final Selector<PROTOBUF_TYPE> maxSamples(int n) {
        ddsSelector.maxSamples(n);
        return this;
    }

    @Override
    public final InstanceHandle getInstance() {
        return ddsSelector.getInstance();
    }

    @Override
    public final boolean retrieveNextInstance() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final DataState getDataState() {
        return ddsSelector.getDataState();
    }

    @Override
    public final String getQueryExpression() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final List<String> getQueryParameters() {
        throw new UnsupportedOperationException("Not implemented");
    }

    public final Filter<PROTOBUF_TYPE> getFilter() {
        return filter;
    }

    public final Object[] getFilterParameters() {
        // The parameters are read from the inner selector, where Content stored them.
        return ((SelectorImpl<DDS_TYPE>) ddsSelector).getFilterParameters();
    }

    @Override
    public final int getMaxSamples() {
        return ddsSelector.getMaxSamples();
    }

    @Override
    public final ReadCondition<PROTOBUF_TYPE> getCondition() {
        // Each call creates a new condition using only this selector's data state; the instance,
        // filter and sample limit are not carried over.
        return reader.createReadCondition(getDataState());
    }

    @Override
    public final Iterator<PROTOBUF_TYPE> read() {
        // The reader unwraps this selector into the inner one, so the settings above apply to the
        // inner read.
        return reader.read(this);
    }

    @Override
    public final List<Sample<PROTOBUF_TYPE>> read(
            List<Sample<PROTOBUF_TYPE>> samples) {
        return reader.read(samples, this);
    }

    @Override
    public final Iterator<PROTOBUF_TYPE> take() {
        return reader.take(this);
    }

    @Override
    public final List<Sample<PROTOBUF_TYPE>> take(
            List<Sample<PROTOBUF_TYPE>> samples) {
        return reader.take(samples, this);
    }

    public final Selector<DDS_TYPE> getDdsSelector() {
        return ddsSelector;
    }

}
