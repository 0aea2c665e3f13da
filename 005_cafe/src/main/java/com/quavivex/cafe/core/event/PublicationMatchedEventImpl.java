/*
 * Packages a publication-matched notification, binding a DataWriter to its
 * PublicationMatchedStatus. The constructor stores both, getSource and getStatus return them, and
 * getEnvironment delegates to CafeParticipantFactory. clone returns a new event over the same
 * writer with a copy of the status, so the copy's counters can be changed independently.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.PublicationMatchedStatusImpl;
import com.quavivex.cafe.domain.CafeParticipantFactory;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.PublicationMatchedEvent;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.pub.DataWriter;

public final class PublicationMatchedEventImpl<TYPE> extends PublicationMatchedEvent<TYPE> {

    private static final long serialVersionUID = 6102011398507746000L;

    PublicationMatchedStatus status;

    public PublicationMatchedEventImpl(DataWriter<TYPE> source, PublicationMatchedStatus status)
    {
        super(source);
        this.status=status;
    }


    @Override
    public final ServiceEnvironment getEnvironment() {
        return CafeParticipantFactory.getServiceEnvironment();

    }

    @Override
    public final PublicationMatchedStatus getStatus()
    {
        return status;
    }

    @Override
    public final PublicationMatchedEvent<TYPE> clone() {
        // The copy carries the totals, current counts and subscription handle over, but its flag
        // starts false. status must not be null.
        return new  PublicationMatchedEventImpl<TYPE>(getWriter(), (PublicationMatchedStatus)  new PublicationMatchedStatusImpl(status));
    }

    @SuppressWarnings("unchecked")
    private DataWriter<TYPE> getWriter() {
        // The unchecked cast relies on the constructor having received a DataWriter<TYPE>.
        return (DataWriter<TYPE>) source;
    }

    @Override
    public final Entity getSource() {
        return getWriter();
    }

}
