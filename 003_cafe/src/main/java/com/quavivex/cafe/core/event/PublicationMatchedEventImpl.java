package com.quavivex.cafe.core.event;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.PublicationMatchedEvent;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.pub.DataWriter;
import com.quavivex.cafe.core.status.PublicationMatchedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

/**
 * Publication matched event for the pub package.
 * Instances of this class or its subclasses can be used to propagate dynamic
 * pub information associated with the Publication.
 * This class is parametrized type of the data, and the related writer. 
 */
public final class PublicationMatchedEventImpl<TYPE> extends PublicationMatchedEvent 
{    
    private static final long serialVersionUID = 6102011398507746000L;
    /**
     * Held by reference; getStatus returns this exact object, so later changes to it show through
     * the event.
     */
    PublicationMatchedStatus status;
    
    /**
     * Creates a new publication matched event.
     * @param writer   the writer that is the source of this event.
     * @param status   the status related to this event
     */
    public PublicationMatchedEventImpl(DataWriter<TYPE> writer, PublicationMatchedStatus status)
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
    public final PublicationMatchedStatus getStatus()
    {
        return this.status;
    }

    @Override
    public final PublicationMatchedEvent<TYPE> clone()
    {
        // The clone shares the writer but owns a status copy, so resetting one event's counters
        // does not touch the other. A null status makes this throw NullPointerException.
        return new PublicationMatchedEventImpl<TYPE>(this.getWriter(), new PublicationMatchedStatusImpl(this.status));
    }

    private DataWriter<TYPE> getWriter()
    {
        // The cast holds because source is the writer given to super.
        return (DataWriter<TYPE>) this.source;
    }

    @Override
    public final Entity getSource()
    {
        return (DataWriter<TYPE>) this.source;
    }

}
