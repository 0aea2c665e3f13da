/*
 * Pairs a data reader with its requested-deadline-missed status as an event. The reader is the
 * event source, cast back when needed, and the environment is fetched from the factory's static
 * lookup on each call.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.RequestedDeadlineMissedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.RequestedDeadlineMissedEvent;
import org.omg.dds.core.status.RequestedDeadlineMissedStatus;
import org.omg.dds.sub.DataReader;

public final class RequestedDeadlineMissedEventImpl<TYPE> extends RequestedDeadlineMissedEvent 
{ 
	private static final long serialVersionUID = 9075276953099964375L;
	RequestedDeadlineMissedStatus status;
	
	public RequestedDeadlineMissedEventImpl(DataReader<TYPE> reader, RequestedDeadlineMissedStatus status) {
		super(reader);
		this.status = status;
	}
	
	public final ServiceEnvironment getEnvironment(){
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}
	public final RequestedDeadlineMissedStatus getStatus() {
		return status;
	}
	public final RequestedDeadlineMissedEvent<TYPE> clone()
	{
		// The clone's status comes from the copy constructor, so its counts are a snapshot that
		// won't follow later changes to this event's status.
		return new RequestedDeadlineMissedEventImpl<TYPE>(getReader(), new RequestedDeadlineMissedStatusImpl(status));
	}
	
	private DataReader<TYPE> getReader() {
		// TYPE is erased, so at run time the cast checks only DataReader.
		return (DataReader<TYPE>) this.source;
	} //getReader

	@Override
	public final Entity getSource() {
		return getReader();
	} //getSource
}
