/*
 * Represents a writer-side missed-deadline notification, pairing a DataWriter with its
 * OfferedDeadlineMissedStatus. The constructor stores both, and getSource and getStatus return
 * them. getEnvironment is taken from CafeParticipantFactory. clone reuses the writer but copies
 * the status, so later changes to the copy's public counters do not reach the original.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.OfferedDeadlineMissedStatusImpl;
import com.quavivex.cafe.domain.CafeParticipantFactory;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.OfferedDeadlineMissedEvent;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.pub.DataWriter;

public final class OfferedDeadlineMissedEventImpl<TYPE> extends OfferedDeadlineMissedEvent<TYPE> {

    private static final long serialVersionUID = 9075276953099964375L;

    OfferedDeadlineMissedStatus status;

    public OfferedDeadlineMissedEventImpl(DataWriter<TYPE> source, OfferedDeadlineMissedStatus status)
    {
        super(source);
        this.status=status;
    }


    @Override
    public final ServiceEnvironment getEnvironment() {
        return CafeParticipantFactory.getServiceEnvironment();

    }

    @Override
    public final OfferedDeadlineMissedStatus getStatus()
    {
        return status;
    }

    @Override
    public final OfferedDeadlineMissedEvent<TYPE> clone() {
        // The status copy takes the counters and handle but not the flag. A null status fails here
        // on the first getter call.
        return new  OfferedDeadlineMissedEventImpl<TYPE>(getWriter(), (OfferedDeadlineMissedStatus)  new OfferedDeadlineMissedStatusImpl(status));
    }

    @SuppressWarnings("unchecked")
    private DataWriter<TYPE> getWriter() {
        // Safe only because the constructor admits nothing but a DataWriter<TYPE> as the source.
        return (DataWriter<TYPE>) source;
    }

    @Override
    public final Entity getSource() {
        return getWriter();
    }

}
