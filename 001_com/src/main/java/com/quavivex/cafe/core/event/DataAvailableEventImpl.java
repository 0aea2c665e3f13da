/*
 * Wraps a data reader and its data-available status as an event. The status is held by reference,
 * and the reader is read back from the event source with a cast. The environment comes from the
 * factory's static lookup.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.DataAvailableStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.DataAvailableEvent;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.sub.DataReader;

public final class DataAvailableEventImpl<TYPE> extends DataAvailableEvent
{
	private static final long serialVersionUID = 3388490430340908410L;
	DataAvailableStatus status;
	public DataAvailableEventImpl(DataReader<TYPE> reader, DataAvailableStatus status) {
		super(reader);
		this.status = status;
	}
	public final ServiceEnvironment getEnvironment(){
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}
	public final DataAvailableStatus getStatus() {
		return status;
	}
	public final DataAvailableEvent<TYPE> clone()
	{
		// The clone gets a new status whose flag starts false, not a copy of this event's status.
		return new DataAvailableEventImpl<TYPE>(getReader(), new DataAvailableStatusImpl());
	}
	private DataReader<TYPE> getReader() {
		return (DataReader<TYPE>) this.source;
	}
	@Override
	public final Entity getSource() {
		return getReader();
	}
}
