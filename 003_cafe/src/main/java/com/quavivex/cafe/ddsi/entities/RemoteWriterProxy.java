/*
 * Tracks only the highest sequence number seen from a remote writer, with every read and update
 * guarded by the proxy's monitor.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;

import gnu.trove.map.TLongObjectMap;

public final class RemoteWriterProxy extends RemoteEndpoint {

    /**
     * Starts at Long.MIN_VALUE, so any first number, even a negative one, is accepted.
     */
    long lastSeqNum = Long.MIN_VALUE;

    public RemoteWriterProxy(Guid guid,
                             Locator[] unicastLocators,
                             Locator[] multicastLocators,
                             TLongObjectMap<PidValue<?>> QoS) {
        super(unicastLocators, multicastLocators, QoS, guid);
    }
    
    @Override
    public final synchronized long getLastSeqNum() {
        return lastSeqNum;
    }
    
    @Override
    public final synchronized void advanceSeqNum(long newSeqNum) {
        if (newSeqNum > lastSeqNum) {
            lastSeqNum = newSeqNum;
        }
    }

    @Override
    public final synchronized void advanceSeqNumFromHeartbeat(long newSeqNum) {
        if (newSeqNum > lastSeqNum) {
            lastSeqNum = newSeqNum;
        }
    }

}
