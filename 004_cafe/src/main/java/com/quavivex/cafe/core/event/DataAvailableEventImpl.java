/*
 * Wraps a data-available notification as an event tied to the DataReader that raised it, holding
 * the given DataAvailableStatus by reference. The environment comes from the factory's static
 * accessor, and clone yields an event on the same reader with a fresh status.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.DataAvailableStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.DataAvailableEvent;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.sub.DataReader;

public class DataAvailableEventImpl<TYPE> extends DataAvailableEvent<TYPE>{

	private static final long serialVersionUID = 3388490430340908410L;
	
	/**
	 * Stored as passed, with no copy, so getStatus reflects any later changes made to that object.
	 */
	DataAvailableStatus status;
	
	public DataAvailableEventImpl(DataReader<TYPE> source,
			DataAvailableStatus status) {
		super(source);
		this.status = status;
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	@Override
	public DataAvailableStatus getStatus() {
		return status;
	}

	@Override
	public DataAvailableEvent<TYPE> clone() {
		// The clone shares the source reader but gets a new DataAvailableStatusImpl, whose flag
		// starts false.
		return new DataAvailableEventImpl<TYPE>(getSource(), new DataAvailableStatusImpl());
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public DataReader<TYPE> getSource(){
		return (DataReader<TYPE>) this.source;
	}

}
