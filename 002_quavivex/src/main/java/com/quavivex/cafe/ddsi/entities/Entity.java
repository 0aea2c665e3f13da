/*
 * Base for DDSI entities: holds an entity's GUID and a link to its owning discovery participant.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

public class Entity {

    protected Entity(GUID_t guid, AbstractDiscoveryParticipant<?, ?, ?> parentParticipant) {
        guid_t = guid;
        participant = parentParticipant;
    }

    protected Entity(GUID_t guid) {
        guid_t = guid;
        // A participant built with only its GUID becomes its own parent; any other entity built
        // this way gets a null participant.
        if (this instanceof AbstractDiscoveryParticipant) {
            participant = (AbstractDiscoveryParticipant<?,?,?>)this;
        } else {
            participant = null;
        }
    }

    /**
     * The Entity GUID_t
     */
    protected GUID_t guid_t;
    /**
     * The parent participant
     */
    protected AbstractDiscoveryParticipant<?,?,?> participant;

    /**
     * @return the entity GUID.
     */
    public final GUID_t getGUID_t() {
        return guid_t;
    }
}
