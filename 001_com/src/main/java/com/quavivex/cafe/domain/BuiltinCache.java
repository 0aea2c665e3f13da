/*
 * A shared map of builtin topic keys, with two flags marking which reader kinds still hold it.
 */
package com.quavivex.cafe.domain;

import java.util.HashMap;

import org.omg.dds.topic.BuiltinTopicKey;

final class BuiltinCache {
    HashMap<Object, BuiltinTopicKey> entries;
    boolean cmFlag = false;
    boolean builtinFlag = false;

    BuiltinCache() {
        entries = new HashMap<Object, BuiltinTopicKey>();
    }
}
