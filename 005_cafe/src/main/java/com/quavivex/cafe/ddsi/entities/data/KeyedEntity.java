package com.quavivex.cafe.ddsi.entities.data;

import org.omg.dds.topic.BuiltinTopicKey;

/**
 * An entity that provides a BuiltinTopicKey.
 */
public interface KeyedEntity {

    /**
     * The key identifying this entity in builtin topic samples.
     */
    public BuiltinTopicKey getKey();

}
