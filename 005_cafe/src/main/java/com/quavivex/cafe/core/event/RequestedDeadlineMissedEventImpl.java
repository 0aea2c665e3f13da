/*
 * Represents a reader-side missed-deadline notification, joining a DataReader with its
 * RequestedDeadlineMissedStatus. The constructor records both, getSource and getStatus return
 * them, and the service environment comes from CafeParticipantFactory. clone keeps the reader but
 * duplicates the status through the RequestedDeadlineMissedStatusImpl copy constructor, so counter
 * edits on the clone stay local to it.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.RequestedDeadlineMissedStatusImpl;
import com.quavivex.cafe.domain.CafeParticipantFactory;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.RequestedDeadlineMissedEvent;
import org.omg.dds.core.status.RequestedDeadlineMissedStatus;
import org.omg.dds.sub.DataReader;

public final class RequestedDeadlineMissedEventImpl<TYPE> extends RequestedDeadlineMissedEvent<TYPE> {

    private static final long serialVersionUID = 9075276953099964375L;

    RequestedDeadlineMissedStatus status;

    public RequestedDeadlineMissedEventImpl(DataReader<TYPE> source, RequestedDeadlineMissedStatus status)
    {
        super(source);
        this.status=status;
    }


    @Override
    public final ServiceEnvironment getEnvironment() {
        return CafeParticipantFactory.getServiceEnvironment();

    }

    @Override
    public final RequestedDeadlineMissedStatus getStatus()
    {
        return status;
    }

    @Override
    public final RequestedDeadlineMissedEvent<TYPE> clone() {
        // The copy takes totalCount, totalCountChange and the last instance handle. Its flag
        // starts false, and a null status throws at the first getter.
        return new  RequestedDeadlineMissedEventImpl<TYPE>(getReader(), (RequestedDeadlineMissedStatus)  new RequestedDeadlineMissedStatusImpl(status));
    }

    @SuppressWarnings("unchecked")
    private DataReader<TYPE> getReader() {
        // The unchecked cast is valid because source can only arrive through the constructor as a
        // DataReader<TYPE>.
        return (DataReader<TYPE>) source;
    }

    @Override
    public final Entity getSource() {
        return getReader();
    }


}
