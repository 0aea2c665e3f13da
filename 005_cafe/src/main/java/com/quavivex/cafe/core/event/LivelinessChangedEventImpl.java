/*
 * Carries a liveliness-changed notification for a DataReader together with its
 * LivelinessChangedStatus. The constructor stores both, and getSource and getStatus hand them
 * back. getEnvironment comes from CafeParticipantFactory. clone builds a new event around the same
 * reader and a copy of the status made by the LivelinessChangedStatusImpl copy constructor.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.LivelinessChangedStatusImpl;
import com.quavivex.cafe.domain.CafeParticipantFactory;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.LivelinessChangedEvent;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.sub.DataReader;

public final class LivelinessChangedEventImpl<TYPE> extends LivelinessChangedEvent<TYPE>{

    private static final long serialVersionUID = -3386843122462666421L;

    LivelinessChangedStatus status;

    public LivelinessChangedEventImpl(DataReader<TYPE> source, LivelinessChangedStatus status)
    {
        super(source);
        this.status=status;
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        return CafeParticipantFactory.getServiceEnvironment();

    }

    @Override
    public final LivelinessChangedStatus getStatus()
    {
        return status;
    }

    @Override
    public final LivelinessChangedEvent<TYPE> clone() {
        // The copy constructor reads every getter of status, so status must be non-null here. The
        // copy's flag starts false whatever the original's was.
        return new  LivelinessChangedEventImpl<TYPE>(getReader(), (LivelinessChangedStatus)  new LivelinessChangedStatusImpl(status));
    }

    @SuppressWarnings("unchecked")
    private DataReader<TYPE> getReader() {
        // The unchecked cast is sound because source can only be set through the constructor,
        // which takes a DataReader<TYPE>.
        return (DataReader<TYPE>) source;
    }

    @Override
    public final Entity getSource() {
        return getReader();
    }

}
