/*
 * Contract for objects identified by a participant's builtin topic key and an int id.
 */
package com.quavivex.cafe.ddsi.entities.data;

import org.omg.dds.topic.BuiltinTopicKey;

public interface ParticipantIdentifiable {
   BuiltinTopicKey getParticipantId();

   int getId();
}
