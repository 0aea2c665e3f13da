/*
 * Event raised on a DataWriter when its publication-matched status changes, carrying that
 * PublicationMatchedStatus by reference. clone builds a separate event on the same writer whose
 * status is a field-by-field copy, so later changes to the original's counts do not show through
 * the clone.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.PublicationMatchedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.PublicationMatchedEvent;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.pub.DataWriter;

public class PublicationMatchedEventImpl<TYPE> extends PublicationMatchedEvent<TYPE> {

	private static final long serialVersionUID = 6102011398507746000L;
	
	PublicationMatchedStatus status;
	
	public PublicationMatchedEventImpl(DataWriter<TYPE> source,
			PublicationMatchedStatus status) {
		super(source);
		this.status = status;
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	@Override
	public PublicationMatchedStatus getStatus() {
		return status;
	}

	@Override
	public PublicationMatchedEvent<TYPE> clone() {
		// The copy keeps the total and current counts, their changes and the last subscription
		// handle, with flag false.
		return new PublicationMatchedEventImpl<TYPE>(getSource(), new PublicationMatchedStatusImpl(status));
	}

	@Override
	@SuppressWarnings("unchecked")
	public DataWriter<TYPE> getSource(){
		// The unchecked cast returns the writer given to the constructor.
		return (DataWriter<TYPE>) this.source;
	}

	
}
