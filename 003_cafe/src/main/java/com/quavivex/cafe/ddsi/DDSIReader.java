package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.messages.parameters.PidValue;

import gnu.trove.map.TLongObjectMap;

import java.util.Collection;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;

/**
 * QoS goes in as DDS policy objects but comes back as a Trove map keyed by primitive long with
 * PidValue entries, so the two forms are not interchangeable.
 */
public interface DDSIReader {

    void setQoS(Collection<? extends QosPolicy> qos);

    TLongObjectMap<PidValue<?>> getQoS();

    /**
     * Each DataReader has a reader history cache which is a history cache
     * managed by the middleware.
     * @return Reader history cache for this reader.
     */
    DDSIReaderHistoryCache getCache();

    /**
     * Block the caller until either the reader received historical data from every matched writer or the specified
     * duration expires.
     *
     * @param maxWaitTime The maximum duration to block for the reader to receive the
     *                    historical data.
     * @throws java.util.concurrent.TimeoutException If the timeout expired before the historical data was received.
     */
    void waitForHistoricalData(Duration maxWaitTime)
            throws TimeoutException;
}
