/*
 * Reader handle that sets QoS from policies, reads it back as parameters keyed by long, exposes
 * its history cache, and waits for historical data.
 */
package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;

public interface DDSIReader
{
    public void setQoS(java.util.Collection<? extends QosPolicy> qos);

    public TLongObjectMap<Parameter<?>> getQoS();

    public DDSIReaderHistoryCache getCache();

    public void waitForHistoricalData(Duration max_wait) throws TimeoutException;
}
