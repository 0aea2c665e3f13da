/*
 * Collects read/take criteria for an AbstractDataReader. The criteria are an instance handle, a
 * data state, a filter with its parameters, and a sample limit. Each setter stores its value on
 * this object and returns this, so calls chain before a read or take. read and take hand the
 * selector itself to the reader, which reads the criteria back through the getters. A fresh
 * selector accepts any instance, sample and view state, has no instance or filter, and has
 * maxSamples -1.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import java.util.Arrays;
import java.util.List;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.Filter;
import org.omg.dds.sub.ReadCondition;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.Subscriber;

public class SelectorImpl<T> implements DataReader.Selector<T> {
    private InstanceHandle instance = null;
    /**
     * Stays -1 until maxSamples(int) is called; getMaxSamples passes the value to the reader
     * unchanged.
     */
    private int maxSamples = -1;
    private AbstractDataReader<T> reader;
    private Subscriber.DataState dataState;
    private Filter<T> filter = null;
    private Object[] filterParameters = new Object[0];

    public SelectorImpl(AbstractDataReader<T> reader) {
        this.reader = reader;
        // Starts from a data state built by the reader's subscriber with all three state sets
        // filled, so a fresh selector does not narrow by state.
        this.dataState = reader.getParent().createDataState().
                withAnyInstanceState().
                withAnySampleState().
                withAnyViewState();
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public DataReader.Selector<T> instance(InstanceHandle handle) {
        instance = handle;
        return this;
    }

    @Override
    public DataReader.Selector<T> nextInstance(boolean retrieveNextInstance) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public DataReader.Selector<T> dataState(Subscriber.DataState state) {
        dataState = state;
        return this;
    }

    @Override
    public DataReader.Selector<T> Content(String queryExpression, List<String> queryParameters) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public DataReader.Selector<T> Content(String queryExpression, String... queryParameters) {
        return Content(queryExpression, Arrays.asList(queryParameters));
    }

    /**
     * Keeps the filter and the parameter array by reference; the reader fetches them through
     * getFilter and getFilterParameters. Calling this with no parameters stores an empty array.
     */
    public DataReader.Selector<T> Content(Filter<T> filter, Object... filterParameters) {
        this.filter = filter;
        this.filterParameters = filterParameters;
        return this;
    }

    @Override
    public DataReader.Selector<T> maxSamples(int max) {
        maxSamples = max;
        return this;
    }

    @Override
    public InstanceHandle getInstance() {
        return instance;
    }

    @Override
    public boolean retrieveNextInstance() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Subscriber.DataState getDataState() {
        return dataState;
    }

    @Override
    public String getQueryExpression() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public List<String> getQueryParameters() {
        throw new UnsupportedOperationException("Not implemented");
    }

    public Filter<T> getFilter() {
        return filter;
    }

    public Object[] getFilterParameters() {
        return filterParameters;
    }

    @Override
    public int getMaxSamples() {
        return maxSamples;
    }

    @Override
    public ReadCondition<T> getCondition() {
        // Each call asks the reader for a condition built from the data state held at that moment.
        return reader.createReadCondition(getDataState());
    }

    @Override
    public Sample.Iterator<T> read() {
        // Passes this selector, so the reader sees every criterion set so far; later changes
        // affect later calls too.
        return reader.read(this);
    }

    @Override
    public List<Sample<T>> read(List<Sample<T>> samples) {
        // The caller's list goes to the reader along with this selector, and the reader returns
        // the result list.
        return reader.read(samples, this);
    }

    @Override
    public Sample.Iterator<T> take() {
        return reader.take(this);
    }

    @Override
    public List<Sample<T>> take(List<Sample<T>> samples) {
        return reader.take(samples, this);
    }
}
