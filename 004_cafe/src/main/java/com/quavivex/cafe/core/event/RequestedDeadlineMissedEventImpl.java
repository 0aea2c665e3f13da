/*
 * Event raised on a DataReader for a missed requested deadline, holding its
 * RequestedDeadlineMissedStatus by reference. getStatus returns that shared object, while clone
 * pairs the same reader with a copy, so the clone's counts stay fixed even if the original status
 * is updated afterwards.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.RequestedDeadlineMissedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.RequestedDeadlineMissedEvent;
import org.omg.dds.core.status.RequestedDeadlineMissedStatus;
import org.omg.dds.sub.DataReader;

public class RequestedDeadlineMissedEventImpl<TYPE> extends RequestedDeadlineMissedEvent<TYPE> {

	private static final long serialVersionUID = 9075276953099964375L;

	/**
	 * Assigned directly from the constructor argument; a null here only surfaces when clone reads
	 * it.
	 */
	RequestedDeadlineMissedStatus status;
	
	public RequestedDeadlineMissedEventImpl(DataReader<TYPE> source,
			RequestedDeadlineMissedStatus status) {
		super(source);
		this.status = status;
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	@Override
	public RequestedDeadlineMissedStatus getStatus() {
		return status;
	}

	@Override
	public RequestedDeadlineMissedEvent<TYPE> clone() {
		// The copy takes totalCount, totalCountChange and lastInstanceHandle, and starts with flag
		// false.
		return new RequestedDeadlineMissedEventImpl<TYPE>(getSource(), new RequestedDeadlineMissedStatusImpl(status));
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public DataReader<TYPE> getSource(){
		return (DataReader<TYPE>) this.source;
	}
}
