package com.quavivex.cafe.core.status;

import org.omg.dds.core.status.Status;

/**
 * Every status here implements this, so its state can be flagged, cleared and mapped back to its
 * status type.
 */
public interface ResettableStatus {
    /**
     * Return set/not-set status
     * 
     * @return Whether this status is set.
     */
    public boolean getFlag();

    /**
     * Set/reset this status.
     * 
     * @param set whether this status is set
     */
    public void setFlag(boolean set);

    /**
     * Clears the flag and the change counters of this status.
     */
    public void reset();

    /**
     * @return The Java class that corresponds to this status
     */
    public Class<? extends Status> getStatusClass();
}
