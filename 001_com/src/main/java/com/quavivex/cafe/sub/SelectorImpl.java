package com.quavivex.cafe.sub;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import java.util.Arrays;
import java.util.List;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.ReadCondition;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.Subscriber;

/**
 * This class is used to configure and execute a Selector which in turn can control which instances and samples are read or taken by the DataReader.
 * 
 * @param <T> The topic type name managed by the parent DataReader
 */
public final class SelectorImpl<T> implements DataReader.Selector<T> {
	
	/** Specific instance to be read or taken */
	private InstanceHandle instanceHandle = null;
	/** the maximum number of samples to be returned, -1 for no limit */
	private int maxSamples = -1;
	/** The DataReader to read or take from */
	private DataReaderImpl<T> reader;	   
    /** The data state filter */
    private Subscriber.DataState dataState;
    /** The content filter for the SelectorImpl */
    private DataReader.Filter<T> filter = null;
    /** The content filter parameters for the SelectorImpl */
    private Object[] filterParameters = new Object[0]; 
	
	/**
	 * Create a new SelectorImpl for the parent DataReader
	 * @param reader The parent DataReaderImpl
	 */
	public SelectorImpl(DataReaderImpl<T> reader){
		this.reader = reader;
		// Starts with a data state that accepts any instance, sample and view state, so an
		// unconfigured selector matches every sample. Requires reader.getParent() to be non-null.
		this.dataState = reader.getParent().createDataState().withAnyInstanceState().withAnySampleState().withAnyViewState();
	}
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#getEnvironment()
	 */
	@Override
	public final ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#instance(org.omg.dds.core.InstanceHandle)
	 */
	@Override
	public final DataReader.Selector<T> instance(InstanceHandle instanceHandle) {
		// Null means all instances: DataReaderCache.retrieveSamples then iterates the whole map. A
		// nil handle or a handle unknown to the reader is rejected there with
		// IllegalArgumentException.
		this.instanceHandle = instanceHandle;
		return this;
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#nextInstance(boolean)
	 */
	@Override
	public final DataReader.Selector<T> nextInstance(boolean nextHandle) {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#dataState(org.omg.dds.sub.Subscriber.DataState)
	 */
	@Override
	public final DataReader.Selector<T> dataState(Subscriber.DataState dataState) {
		this.dataState = dataState;
		return this;
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#Content(java.lang.String, java.util.List)
	 */
	@Override
	public final DataReader.Selector<T> Content(String queryExpression, List<String> queryParameters) {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#Content(java.lang.String, java.lang.String[])
	 */
	@Override
	public final DataReader.Selector<T> Content(String queryExpression, String... queryParameters) {
		// Delegates to the list form, so this overload throws UnsupportedOperationException as
		// well.
		return Content(queryExpression, Arrays.asList(queryParameters));
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#Content(org.omg.dds.sub.DataReader.Filter, java.lang.Object[])
	 */
	@Override
	public final DataReader.Selector<T> Content(DataReader.Filter<T> filter, Object... filterParameters) {
		// A null filter disables content filtering, because matchesFilter returns true for it. The
		// parameters are stored as given and passed to the filter on every match.
		this.filter     = filter; 
		this.filterParameters = filterParameters;
		return this;
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#maxSamples(int)
	 */
	@Override
	public final DataReader.Selector<T> maxSamples(int maxSamples) {
		// Not validated here. -1 means no limit; any other value caps the running count. That
		// count carries across instances in DataReaderCache, so the cap applies to the whole call.
		this.maxSamples = maxSamples;
		return this;
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#getInstance()
	 */
	@Override
	public final InstanceHandle getInstance() {
		return this.instanceHandle;
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#retrieveNextInstance()
	 */
	@Override
	public final boolean retrieveNextInstance() {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#getDataState()
	 */
	@Override
	public final Subscriber.DataState getDataState() {
		return dataState;
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#getQueryExpression()
	 */
	@Override
	public final String getQueryExpression() {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#getQueryParameters()
	 */
	@Override
	public final List<String> getQueryParameters() {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#getFilter()
	 */
	@Override
	public final DataReader.Filter<T> getFilter() {
		return this.filter;
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#getFilterParameters()
	 */
	@Override
	public final Object[] getFilterParameters() {
		return this.filterParameters;
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#getMaxSamples()
	 */
	@Override
	public final int getMaxSamples() {
		return this.maxSamples;
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#getCondition()
	 */
	@Override
	public final ReadCondition<T> getCondition() {
		// Builds a new ReadCondition on every call from the current data state only. The instance,
		// filter and maxSamples settings are not part of it.
		return getReader().createReadCondition(getDataState());
	}
	
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#read()
	 */
	@Override
	public final Sample.Iterator<T> read() {
		// The reader reads this selector's settings at call time. The builder methods mutate this
		// object and return it, so changes to a shared selector affect every later read or take.
		return getReader().read(this);
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#read(java.util.List)
	 */
	@Override
	public final List<Sample<T>> read(List<Sample<T>> target) {
		return getReader().read(target, this);
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#take()
	 */
	@Override
	public final Sample.Iterator<T> take() {
		return getReader().take(this);
	}
	
	/* (non-Javadoc)
	 * @see org.omg.dds.sub.DataReader.Selector#take(java.util.List)
	 */
	@Override
	public final List<Sample<T>> take(List<Sample<T>> target) {
		return getReader().take(target, this);
	}
	
	private DataReaderImpl<T> getReader() {
		return reader;
	}
}
