/*
 * Pairs a data writer with its offered-deadline-missed status as an event. The writer is the event
 * source, read back through a cast, and the environment is fetched from the factory's static
 * lookup on each call.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.OfferedDeadlineMissedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.OfferedDeadlineMissedEvent;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.pub.DataWriter;

public final class OfferedDeadlineMissedEventImpl<TYPE> extends OfferedDeadlineMissedEvent 
{
	private static final long serialVersionUID = 9075276953099964375L;
	OfferedDeadlineMissedStatus status;
	
	public OfferedDeadlineMissedEventImpl(DataWriter<TYPE> writer, OfferedDeadlineMissedStatus status) {
		super(writer);
		this.status = status;
	}
	
	public final ServiceEnvironment getEnvironment(){
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}
	public final OfferedDeadlineMissedStatus getStatus() {
		return status;
	}
	public final OfferedDeadlineMissedEvent<TYPE> clone()
	{
		// Copies the counts and the last instance handle into a new status object, so the clone
		// does not share the original's status.
		return new OfferedDeadlineMissedEventImpl<TYPE>(getWriter(), new OfferedDeadlineMissedStatusImpl(status));
	}
	
	private DataWriter<TYPE> getWriter() {
		// TYPE is erased, so at run time the cast checks only DataWriter.
		return (DataWriter<TYPE>) this.source;
	} //getWriter

	@Override
	public final Entity getSource() {
		return getWriter();
	} //getSource
}
