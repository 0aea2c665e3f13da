/*
 * Base for submessages addressed by both a reader entity id and a writer entity id. Subclasses
 * call readIds and writeIds at matching points in their layouts, and both methods use
 * reader-then-writer order through EntityKind.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.EntityKind;
import com.quavivex.cafe.ddsi.messages.EntityMessage;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Base class for submessages addressed by a reader entity id and a writer entity id.
 */
public abstract class ReaderWriterSubmessage extends AbstractSubMessage implements EntityMessage {
    /**
     * Both ids are set by the constructor, by readIds or by the setters, and writeIds emits them.
     */
    protected int readerId;
    protected int writerId;

    protected ReaderWriterSubmessage(final RtpsHeader h) {super(h);}

    /**
     * Used by the sending constructors of subclasses; the single-argument form leaves both ids at
     * 0 until readIds runs.
     */
    protected ReaderWriterSubmessage(final RtpsHeader h,final int readerId, final int writerId){
        super(h);
        this.readerId = readerId;
        this.writerId = writerId;
    }

    @Override
    public final int getReaderId() { return readerId; }

    @Override
    public final int getWriterId() { return writerId; }

    @Override
    public final void setReaderId(int id) {readerId=id;}

    @Override
    public final void setWriterId(int id) {writerId=id;}

    @Override
    public String toString()
    {
        // EntityKind.nameOf turns each raw id into readable text for logs.
        return super.toString() +
                " , Reader Id: " + EntityKind.nameOf(readerId) +
                " , WriterId: " + EntityKind.nameOf(writerId);
    }

    protected final void readIds(final ChannelBuffer socket) {
        // The reader id must come first to match writeIds and the wire layout the subclasses
        // expect.
        readerId = EntityKind.readInt(socket);
        writerId = EntityKind.readInt(socket);
    }

    protected final void writeIds(final ChannelBuffer socket) {
        EntityKind.writeInt(socket, readerId);
        EntityKind.writeInt(socket, writerId);
    }
}
