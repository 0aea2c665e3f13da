package com.quavivex.cafe.core.status;

import org.omg.dds.core.status.Status;

/**
 * Status implementations expose an internal flag through this interface,
 * together with a reset of that flag and of the change counters.
 */
public interface ResettableStatus
{

    /**
     * Reads the flag associated to this status.
     * @return The flag for this status.
     */
    boolean getFlag();

    /**
     * Set the flag associated to this status.
     * @param aFlag The flag to set.
     */
    void setFlag(boolean aFlag);

    /**
     * Resets the status: sets the flag to false and the change counters
     * to zero.
     */
    void reset();

    /**
     * Returns the Class of the status type.
     * @return the status type class
     */
    Class<? extends Status> getStatusType();

}
