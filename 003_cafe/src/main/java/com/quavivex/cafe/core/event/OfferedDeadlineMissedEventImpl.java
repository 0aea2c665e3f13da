package com.quavivex.cafe.core.event;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.OfferedDeadlineMissedEvent;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.pub.DataWriter;
import com.quavivex.cafe.core.status.OfferedDeadlineMissedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

/**
 * Offered deadline missed event for the pub package.
 * Instances of this class or its subclasses can be used to propagate dynamic
 * pub information associated with the Publication.
 * This class is parametrized type of the data, and the related writer. 
 */
public final class OfferedDeadlineMissedEventImpl<TYPE> extends OfferedDeadlineMissedEvent 
{
    private static final long serialVersionUID = 9075276953099964375L;
    /**
     * Held by reference; getStatus returns this exact object, so changes made to it after
     * construction show through the event.
     */
    OfferedDeadlineMissedStatus status;
    
    /**
     * Creates a new offered deadline missed event.
     * @param writer   the writer that is the source of this event.
     * @param status   the status related to this event
     */
    public OfferedDeadlineMissedEventImpl(DataWriter<TYPE> writer, OfferedDeadlineMissedStatus status)
    {
        super(writer);
        this.status = status;
    }
    
    @Override
    public final ServiceEnvironment getEnvironment()
    {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public final OfferedDeadlineMissedStatus getStatus()
    {
        return this.status;
    }

    @Override
    public final OfferedDeadlineMissedEvent<TYPE> clone()
    {
        // The clone shares the writer but gets its own status copy, so resetting one event's
        // status leaves the other's counts alone. A null status makes this throw
        // NullPointerException.
        return new OfferedDeadlineMissedEventImpl<TYPE>(this.getWriter(), new OfferedDeadlineMissedStatusImpl(this.status));
    }

    private DataWriter<TYPE> getWriter()
    {
        // The cast holds because source is the writer given to super in the constructor.
        return (DataWriter<TYPE>) this.source;
    }

    @Override
    public final Entity getSource()
    {
        return (DataWriter<TYPE>) this.source;
    }

}
