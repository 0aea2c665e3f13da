/*
 * Exposes the owning participant's key and an integer id for discovered entities.
 */
package com.quavivex.cafe.ddsi.entities.data;

import org.omg.dds.topic.BuiltinTopicKey;

public interface CMPubSubTopicData {

    public BuiltinTopicKey getParticipantId();

    public int getId();

}
