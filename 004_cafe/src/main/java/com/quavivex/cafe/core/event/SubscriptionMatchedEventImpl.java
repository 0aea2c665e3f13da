/*
 * Event raised on a DataReader when its subscription-matched status changes, wrapping the
 * SubscriptionMatchedStatus it was given. The environment lookup goes through the factory's static
 * accessor, and clone yields an event on the same reader with a copy of the status.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.SubscriptionMatchedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.SubscriptionMatchedEvent;
import org.omg.dds.core.status.SubscriptionMatchedStatus;
import org.omg.dds.sub.DataReader;

public class SubscriptionMatchedEventImpl<TYPE> extends SubscriptionMatchedEvent<TYPE> {

	private static final long serialVersionUID = 2375756281547788321L;
	
	SubscriptionMatchedStatus status;
	
	public SubscriptionMatchedEventImpl(DataReader<TYPE> source,
			SubscriptionMatchedStatus status) {
		super(source);
		this.status = status;
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	@Override
	public SubscriptionMatchedStatus getStatus() {
		return status;
	}

	@Override
	public SubscriptionMatchedEvent<TYPE> clone() {
		// The copy carries over the total and current counts, both changes and the last
		// publication handle; its flag starts false.
		return new SubscriptionMatchedEventImpl<TYPE>(getSource(), new SubscriptionMatchedStatusImpl(status));
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public DataReader<TYPE> getSource(){
		// Unchecked cast back to the reader type the constructor required.
		return (DataReader<TYPE>) this.source;
	}
	
}
