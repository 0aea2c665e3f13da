/*
 * Event tied to a DataReader that carries a LivelinessChangedStatus by reference. getStatus hands
 * back that same object, and clone builds a new event on the same reader around a copy made by
 * LivelinessChangedStatusImpl's copy constructor.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.LivelinessChangedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.LivelinessChangedEvent;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.sub.DataReader;

public class LivelinessChangedEventImpl<TYPE> extends LivelinessChangedEvent<TYPE> {

	private static final long serialVersionUID = -3386843122462666421L;
	
	LivelinessChangedStatus status;
	
	public LivelinessChangedEventImpl(DataReader<TYPE> source,
			LivelinessChangedStatus status) {
		super(source);
		this.status = status;
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	@Override
	public LivelinessChangedStatus getStatus() {
		return status;
	}

	@Override
	public LivelinessChangedEvent<TYPE> clone() {
		// The copied status takes the counts and the last publication handle, but its flag starts
		// false; a null status makes that constructor throw NullPointerException.
		return new LivelinessChangedEventImpl<TYPE>(getSource(), new LivelinessChangedStatusImpl(status));
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public DataReader<TYPE> getSource(){
		// The constructor accepts only a DataReader<TYPE>, which the superclass keeps as source,
		// so the unchecked cast restores that type.
		return (DataReader<TYPE>) this.source;
	}

}
