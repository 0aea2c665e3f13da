/*
 * Submessage carrying a single entity id that can be read and replaced.
 */
package com.quavivex.cafe.ddsi.messages;

public interface EntityIdSubMessage extends SubMessage {
    public int getEntityId();
    public void setEntityId(int entityId);    
}
