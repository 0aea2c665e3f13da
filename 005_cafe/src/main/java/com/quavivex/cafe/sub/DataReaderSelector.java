/*
 * Gathers the criteria for one read or take on a reader: an instance handle, a data state, a
 * filter with its parameters, and a sample limit. Each setter stores its value and returns this
 * same selector so that calls can be chained. read and take then pass the selector itself to the
 * owning reader's overloads that accept one. Inputs are stored without copying, so a selector
 * changed after it is built affects later reads through it.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.domain.ServiceEnvironmentHolder;

import java.util.Arrays;
import java.util.List;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.ReadCondition;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.Subscriber;

public final class DataReaderSelector<T> implements DataReader.Selector<T>
{
	private AbstractDataReader<T> parent;
	private InstanceHandle instanceHandle = null;
	private Subscriber.DataState dataState;
	private DataReader.Filter<T> filter = null;
	private Object[] filterParameters = new Object[0];
	/**
	 * Stays -1 until maxSamples is called; the value is not checked here and reaches the reader
	 * unchanged.
	 */
	private int maxSamples = -1;

	public DataReaderSelector(AbstractDataReader<T> parent)
	{
		this.parent = parent;
		// The default data state allows any instance, sample and view state; it comes from the
		// reader's parent.
		this.dataState = this.parent.getParent().createDataState().withAnyInstanceState().withAnySampleState().withAnyViewState();
	}

	@Override
	public ServiceEnvironment getEnvironment()
	{
		return ServiceEnvironmentHolder.getServiceEnvironment();
	}

	@Override
	public DataReader.Selector<T> instance(InstanceHandle instanceHandle)
	{
		this.instanceHandle = instanceHandle;
		return this;
	}

	@Override
	public DataReader.Selector<T> nextInstance(boolean advance)
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public DataReader.Selector<T> dataState(Subscriber.DataState dataState)
	{
		this.dataState = dataState;
		return this;
	}

	@Override
	public DataReader.Selector<T> Content(String query, List<String> queryParameters)
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public DataReader.Selector<T> Content(String query, String... queryParameters)
	{
		return this.Content(query, Arrays.asList(queryParameters));
	}

	@Override
	public DataReader.Selector<T> Content(DataReader.Filter<T> filter, Object... filterParameters)
	{
		this.filter = filter;
		// The varargs array is kept by reference, so if the caller later changes that array, the
		// selector's parameters change too.
		this.filterParameters = filterParameters;
		return this;
	}

	@Override
	public DataReader.Selector<T> maxSamples(int maxSamples)
	{
		this.maxSamples = maxSamples;
		return this;
	}

	@Override
	public InstanceHandle getInstance()
	{
		return this.instanceHandle;
	}

	@Override
	public boolean retrieveNextInstance()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Subscriber.DataState getDataState()
	{
		return this.dataState;
	}

	@Override
	public String getQueryExpression()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public List<String> getQueryParameters()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public DataReader.Filter<T> getFilter()
	{
		return this.filter;
	}

	@Override
	public Object[] getFilterParameters()
	{
		return this.filterParameters;
	}

	@Override
	public int getMaxSamples()
	{
		return this.maxSamples;
	}

	@Override
	public ReadCondition<T> getCondition()
	{
		// Each call builds a new read condition from the data state alone; the instance, filter
		// and sample limit are not part of it.
		return this.parent.createReadCondition(this.getDataState());
	}

	@Override
	public Sample.Iterator<T> read()
	{
		// The reader receives the selector itself, so it sees the criteria as they stand at the
		// time of the call.
		return this.parent.read(this);
	}

	@Override
	public List<Sample<T>> read(List<Sample<T>> samples)
	{
		return this.parent.read(samples, this);
	}

	@Override
	public Sample.Iterator<T> take()
	{
		return this.parent.take(this);
	}

	@Override
	public List<Sample<T>> take(List<Sample<T>> samples)
	{
		return this.parent.take(samples, this);
	}

}
