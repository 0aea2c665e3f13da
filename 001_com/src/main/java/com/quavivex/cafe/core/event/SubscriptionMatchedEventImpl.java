/*
 * Holds a data reader and its subscription-matched status as an event; the reader is stored as the
 * event source and read back through a cast.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.SubscriptionMatchedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.SubscriptionMatchedEvent;
import org.omg.dds.core.status.SubscriptionMatchedStatus;
import org.omg.dds.sub.DataReader;

public final class SubscriptionMatchedEventImpl<TYPE> extends SubscriptionMatchedEvent 
{
	private static final long serialVersionUID = 2375756281547788321L;
	SubscriptionMatchedStatus status;
	public SubscriptionMatchedEventImpl(DataReader<TYPE> reader, SubscriptionMatchedStatus status) {
		super(reader);
		// Kept by reference, not copied; only clone makes a separate status.
		this.status = status;
	}
	public final ServiceEnvironment getEnvironment(){
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}
	public final SubscriptionMatchedStatus getStatus() {
		return status;
	}
	public final SubscriptionMatchedEvent<TYPE> clone()
	{
		// Builds a separate status holding the same counts and last publication handle, so the
		// clone and the original share no counters.
		return new SubscriptionMatchedEventImpl<TYPE>(getReader(), new SubscriptionMatchedStatusImpl(status));
	}
	private DataReader<TYPE> getReader() {
		return (DataReader<TYPE>) this.source;
	}
	@Override
	public final Entity getSource() {
		return getReader();
	}
}
