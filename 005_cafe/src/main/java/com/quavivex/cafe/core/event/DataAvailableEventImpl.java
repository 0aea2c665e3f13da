/*
 * Wraps a DataReader and its DataAvailableStatus as a single event object. The constructor stores
 * both. getStatus returns the held status, getSource recovers the reader from the inherited source
 * field through the private getReader, and getEnvironment defers to CafeParticipantFactory. Unlike
 * the other event types, clone does not copy the held status.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.DataAvailableStatusImpl;
import com.quavivex.cafe.domain.CafeParticipantFactory;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.DataAvailableEvent;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.sub.DataReader;

public final class DataAvailableEventImpl<TYPE> extends DataAvailableEvent<TYPE> {

    private static final long serialVersionUID = 3388490430340908410L;

    /**
     * Package-visible and set only by the constructor, so getStatus returns this exact object.
     */
    DataAvailableStatus status;



    public DataAvailableEventImpl(DataReader<TYPE> source, DataAvailableStatus status)
    {
        super(source);
        this.status=status;
    }


    @Override
    public final ServiceEnvironment getEnvironment() {
        return CafeParticipantFactory.getServiceEnvironment();

    }

    @Override
    public final DataAvailableStatus getStatus()
    {
        return status;
    }

    @Override
    public final DataAvailableEvent<TYPE> clone() {
        // Keeps the same reader but pairs it with a new DataAvailableStatusImpl whose flag starts
        // false, so the original status is not carried over.
        return new  DataAvailableEventImpl<TYPE>(getReader(), (DataAvailableStatus)  new DataAvailableStatusImpl());
    }

    @SuppressWarnings("unchecked")
    private DataReader<TYPE> getReader() {
        // The unchecked cast holds because the only constructor accepts a DataReader<TYPE> as the
        // source.
        return (DataReader<TYPE>) source;
    }

    @Override
    public final Entity getSource() {
        return getReader();
    }
}
