/*
 * Turns a HistoricalData value into a DDSI instance handle by building a KeyHash_t from the prefix
 * and suffix of its server id.
 */
package com.quavivex.cafe.ddsi.durability;

import DDS.HistoricalData;

import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.KeyHash_t;

public final class ServerInstanceHandles {

    private static DDSIInstanceHandle toInstanceHandle(HistoricalData key) {
        return new KeyHash_t(key.serverId.prefix, key.serverId.suffix);
    }

}
