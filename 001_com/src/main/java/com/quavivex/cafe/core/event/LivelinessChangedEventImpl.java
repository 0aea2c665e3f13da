/*
 * Pairs a data reader with its liveliness-changed status as an event, keeping the status by
 * reference and casting the event source back to a DataReader.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.LivelinessChangedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.LivelinessChangedEvent;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.sub.DataReader;

public final class LivelinessChangedEventImpl<TYPE> extends LivelinessChangedEvent 
{
	private static final long serialVersionUID = -3386843122462666421L;
	LivelinessChangedStatus status;
	public LivelinessChangedEventImpl(DataReader<TYPE> reader, LivelinessChangedStatus status) {
		super(reader);
		this.status = status;
	}
	public final ServiceEnvironment getEnvironment(){
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}
	public final LivelinessChangedStatus getStatus() {
		return status;
	}
	public final LivelinessChangedEvent<TYPE> clone()
	{
		// The copy constructor gives the clone its own counts and handle, so later changes to the
		// original status object don't show in it.
		return new LivelinessChangedEventImpl<TYPE>(getReader(), new LivelinessChangedStatusImpl(status));
	}
	private DataReader<TYPE> getReader() {
		// TYPE is erased, so at run time the cast checks only that the source is a DataReader.
		return (DataReader<TYPE>) this.source;
	}
	@Override
	public final Entity getSource() {
		return getReader();
	}
}
