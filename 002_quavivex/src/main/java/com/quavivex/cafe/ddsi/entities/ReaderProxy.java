/*
 * Writer-side record of one matched remote reader. The base Proxy stores its GUID, locators and
 * QoS, and this class adds whether the reader expects inline QoS. Subclasses supply the
 * acknowledgement bookkeeping a writer queries: requested and unacknowledged sequence numbers,
 * requested fragments and queue fullness.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.data.FragmentData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.set.TLongSet;

import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;

/**
 * Abstract class for Writers to maintain information about matched readers
 * 
 */
public abstract class ReaderProxy extends Proxy {

    /**
     * Public and set only by the constructor, so a writer can check it per reader when building
     * messages.
     */
    public boolean expectsInlineQos;

    public ReaderProxy(Locator[] unicastLocatorList, Locator[] multicastLocatorList, TLongObjectMap<Parameter<?>> QoS,
            GUID_t remoteReaderGuid, boolean expectsInlineQos) {
        super(remoteReaderGuid, unicastLocatorList, multicastLocatorList, QoS);
        this.expectsInlineQos = expectsInlineQos;
    }

    public abstract TLongSet requested_changes();

    public abstract void requested_changes_set(long[] req_seq_num_set);

    public abstract void clean_requested_changes();

    public abstract void unacked_change_set(CacheChange seq_num, Duration timeout) throws TimeoutException;

    public abstract void acked_changes_set(long committed_seq_num);

    public abstract long[] unacked_changes();

    public abstract long nb_unacked_changes();

    public abstract boolean is_acked(long sn);

    public abstract CacheChange getChange(Long sn);

    public abstract Set<FragmentData> requested_fragments();

    /**
     * @return <code>true</code> if the reliability queue is full and cannot
     *         accept more {@link CacheChange}s
     */
    public abstract boolean isReliabilityQueueFull();
}
