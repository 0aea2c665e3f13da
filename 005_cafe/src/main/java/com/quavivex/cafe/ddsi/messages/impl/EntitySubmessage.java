/*
 * Models submessage id 0x82, written as the signed byte -126, whose body is a single 32-bit entity
 * id exposed through the interface's fragment-number accessors. read() parses a received buffer
 * into a fresh instance. writeTo emits a 4-byte header with a zero length, then the id, and then
 * patches the length. The length comes to 4 because the id is the only body field.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.EntityKind;
import com.quavivex.cafe.ddsi.messages.NackFrag;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 Submessage with id 0x82 that carries a single entity id.
 */
public final class EntitySubmessage extends AbstractSubMessage implements NackFrag
{	
    /**
     * Starts at 0x1c1 in the public constructor; readFrom and setFragmentNum replace it.
     */
    protected int entityId;

    /*------------------------------------------------------------------------*/
    /*                              Instantiation                             */
    /*------------------------------------------------------------------------*/

    private EntitySubmessage(final RtpsHeader h) {super(h);}

    /**
     * Flags keep their inherited value here, and the id starts at 0x1c1 until setFragmentNum
     * changes it.
     */
    public EntitySubmessage(final RtpsHeader h, final byte flags) {super(h);entityId=0x1c1;}

    public static EntitySubmessage read(final RtpsHeader header, final ChannelBuffer buffer) {
        EntitySubmessage entity = new EntitySubmessage(header);
        entity.readFrom(buffer);
        return entity;
    }

    /*------------------------------------------------------------------------*/
    /*                              Inherited                                 */
    /*------------------------------------------------------------------------*/

    @Override
    public final int getFragmentNum() { return entityId; }

    /**
     * Stores the entity id that writeTo will emit.
     */
    @Override
    public final void setFragmentNum(final int entityId) { this.entityId = entityId; }

    @Override
    public final String toString()
    {
        return super.toString() + " , Entity Id: " + EntityKind.nameOf(entityId);
    }

    /*------------------------------------------------------------------------*/
    /*                          Submessage Parts                              */
    /*------------------------------------------------------------------------*/

    private void readEntityId(final ChannelBuffer socket) {
        this.entityId = EntityKind.readInt(socket);
    }

    private void writeEntityId(final ChannelBuffer socket) {
        EntityKind.writeInt(socket,this.entityId);
    }

    /*------------------------------------------------------------------------*/
    /*                               I/O Methods                              */
    /*------------------------------------------------------------------------*/

    @Override
    public final byte getSubmessageId() { return -126; }

    private void setEndianFlag(final boolean isBigEndian) {
        // True sets bit 1 and false clears it with ~0x01; writeTo passes true for little-endian
        // buffers.
        flags = (byte) (isBigEndian ? flags |  0x01
                : flags & ~0x01);
    }

    @Override
    public final void readFrom(final ChannelBuffer socket) {
        this.readSubmessageHeader(socket);

        // A plain readInt is used, so the byte order of the buffer decides how the 4 bytes are
        // combined.
        entityId= socket.readInt();
    }

    @Override
    public final void writeTo(final ChannelBuffer socket)
    {
        // Must precede writing the flags byte so the endian bit matches the buffer order.
        this.setEndianFlag(socket.order() == ByteOrder.LITTLE_ENDIAN);

        socket.writeByte(-126);
        socket.writeByte(flags);
        socket.writeShort(0);

        int startIndex = socket.writerIndex();

        socket.writeInt(entityId);

        // The body is only the 4-byte id, so the patched value is 4.
        octetsToNextHeader = socket.writerIndex()-startIndex;
        socket.setShort(startIndex -2,octetsToNextHeader);
    }
}
