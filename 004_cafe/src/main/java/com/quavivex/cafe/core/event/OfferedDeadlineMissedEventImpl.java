/*
 * Event raised on a DataWriter for a missed offered deadline, holding its
 * OfferedDeadlineMissedStatus by reference. getEnvironment defers to the factory's static
 * accessor, and clone wraps the same writer with a copied status.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.OfferedDeadlineMissedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.OfferedDeadlineMissedEvent;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.pub.DataWriter;

public class OfferedDeadlineMissedEventImpl<TYPE> extends OfferedDeadlineMissedEvent<TYPE> {

	private static final long serialVersionUID = 9075276953099964375L;
	
	/**
	 * Not copied in the constructor, so the event and whoever created the status share one object
	 * until clone is used.
	 */
	OfferedDeadlineMissedStatus status;
	
	public OfferedDeadlineMissedEventImpl(DataWriter<TYPE> source,
			OfferedDeadlineMissedStatus status) {
		super(source);
		this.status = status;
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	@Override
	public OfferedDeadlineMissedStatus getStatus() {
		return status;
	}

	@Override
	public OfferedDeadlineMissedEvent<TYPE> clone() {
		// The copy keeps totalCount, totalCountChange and lastInstanceHandle; its flag is false
		// whatever the original's flag was.
		return new OfferedDeadlineMissedEventImpl<TYPE>(getSource(), new OfferedDeadlineMissedStatusImpl(status));
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public DataWriter<TYPE> getSource(){
		// The cast is unchecked; the value was supplied as a DataWriter<TYPE> in the constructor.
		return (DataWriter<TYPE>) this.source;
	}
	
}
