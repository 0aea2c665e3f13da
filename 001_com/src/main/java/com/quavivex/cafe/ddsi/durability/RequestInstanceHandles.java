/*
 * Turns a ReadSelector into a DDSI instance handle by building a KeyHash_t from the prefix and
 * suffix of its request's client id.
 */
package com.quavivex.cafe.ddsi.durability;

import dds.qos.ReadSelector;

import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.KeyHash_t;

public final class RequestInstanceHandles {

    private static DDSIInstanceHandle toInstanceHandle(ReadSelector key) {
        return new KeyHash_t(key.requestId.clientId.prefix, key.requestId.clientId.suffix);
    }

}
