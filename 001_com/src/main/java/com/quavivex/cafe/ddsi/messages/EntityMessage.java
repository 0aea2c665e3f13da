package com.quavivex.cafe.ddsi.messages;

/**
 * Message relating to a specific entity.
 */
public interface EntityMessage extends RtpsHeader
{
    public int getEntityId();

    /**
     * The entity id uses the four-byte big-endian form produced by EntityKind.readEntityId.
     */
    public void setEntityId( int entityId );

}
