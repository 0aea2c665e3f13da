/*
 * Carries a data writer and its publication-matched status as an event; getSource and clone both
 * get the writer back by casting the stored event source.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.PublicationMatchedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.PublicationMatchedEvent;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.pub.DataWriter;

public final class PublicationMatchedEventImpl<TYPE> extends PublicationMatchedEvent {
	private static final long serialVersionUID = 6102011398507746000L;
	PublicationMatchedStatus status;
	public PublicationMatchedEventImpl(DataWriter<TYPE> writer, PublicationMatchedStatus status) {
		super(writer);
		// Stored by reference, so any update made to this status object shows through getStatus.
		this.status = status;
	}
	public final ServiceEnvironment getEnvironment(){
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}
	public final PublicationMatchedStatus getStatus() {
		return status;
	}
	public final PublicationMatchedEvent<TYPE> clone()
	{
		// The copy constructor duplicates the total and current counts, their changes and the last
		// subscription handle, giving the clone a status of its own.
		return new PublicationMatchedEventImpl<TYPE>(getWriter(), new PublicationMatchedStatusImpl(status));
	}
	private DataWriter<TYPE> getWriter() {
		return (DataWriter<TYPE>) this.source;
	}
	@Override
	public final Entity getSource() {
		return getWriter();
	}
}
