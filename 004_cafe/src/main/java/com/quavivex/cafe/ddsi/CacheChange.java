/*
 * Describes one change held in a history cache: its kind, instance handle and payload, which
 * callers can set, plus writer and reader timestamps, read flag, writer handle, ownership strength
 * and sequence number.
 */
package com.quavivex.cafe.ddsi;

import java.io.Serializable;

import org.omg.dds.core.Time;
import org.omg.dds.core.policy.OwnershipStrength;

public interface CacheChange extends Serializable
{
    /**
     * One of the four ChangeKind_t values.
     */
    ChangeKind_t getKind();
    void setKind(ChangeKind_t kind);

    DDSIInstanceHandle getInstanceHandle();
    void setInstanceHandle(DDSIInstanceHandle handle);

    void setData_value(Data data);
    Data getData_value();

    Time getWriterTimestamp();
    void setWriterTimestamp(Time timeStamp);

    Time getReaderTimestamp();

    boolean isRead();

    DDSIInstanceHandle getWriterInstanceHandle();

    OwnershipStrength getStrength();

    long getSequenceNumber();

    /**
     * Certificate subject name of the publication sender, when it came over a secured channel.
     */
    String getPeerPrincipalName();
}
