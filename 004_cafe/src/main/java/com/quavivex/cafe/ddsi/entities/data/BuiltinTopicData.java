/*
 * Declares the one accessor that built-in topic data types use to expose their built-in topic key.
 */
package com.quavivex.cafe.ddsi.entities.data;

import org.omg.dds.topic.BuiltinTopicKey;

public interface BuiltinTopicData {

    public abstract BuiltinTopicKey getKey();

}
