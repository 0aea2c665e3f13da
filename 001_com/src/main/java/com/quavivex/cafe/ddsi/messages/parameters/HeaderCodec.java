/*
 * Serializes a DataHeader as five four-byte words followed by a string encoded by StringCodec. The
 * words are version, flags, and three words written as zero and skipped on read. Reading and
 * writing must walk these fields in the same order, because nothing in the layout marks where one
 * field ends.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.data.DataHeader;

import org.jboss.netty.buffer.ChannelBuffer;

public final class HeaderCodec extends ParameterCodec {

    private static final HeaderCodec instance = new HeaderCodec();

    private HeaderCodec() {
    }

    public static HeaderCodec getInstance() {
        return instance;
    }

    private static DataHeader readHeader(ChannelBuffer buffer) {
        DataHeader header = new DataHeader();
        // readUnsignedInt yields a value from 0 to 4294967295, so a word of 0xFFFFFFFF reads back
        // as a positive number, not -1.
        header.version = buffer.readUnsignedInt();
        header.flags = buffer.readUnsignedInt();
        buffer.readUnsignedInt();       // Unused
        buffer.readUnsignedInt();       // Unused
        buffer.readUnsignedInt();       // Unused
        header.internals = StringCodec.getInstance().readString(buffer);
        return header;
    }

    private static void writeHeader(ChannelBuffer buffer, DataHeader header) {
        buffer.writeInt((int) header.version);
        buffer.writeInt((int) header.flags);
        buffer.writeInt(0);                                    // unused
        buffer.writeInt(0);                                    // unused
        buffer.writeInt(0);                                    // unused
        StringCodec.getInstance().writeString(buffer, header.internals);
    }

    public final void writeValue(ChannelBuffer buffer, Object value) {
        DataHeader header = (DataHeader) value;
        // The cast to int keeps the low 32 bits, so any value that readValue produced is written
        // back with the same bytes.
        buffer.writeInt((int) header.version);
        buffer.writeInt((int) header.flags);
        buffer.writeInt(0);                                    // unused
        buffer.writeInt(0);                                    // unused
        buffer.writeInt(0);                                    // unused
        StringCodec.getInstance().writeString(buffer, header.internals);
    }

    public final Object readValue(ChannelBuffer buffer) {
        DataHeader header = new DataHeader();
        header.version = buffer.readUnsignedInt();
        header.flags = buffer.readUnsignedInt();
        // These three words are discarded whatever they contain; only the writer guarantees they
        // are zero.
        buffer.readUnsignedInt();       // Unused
        buffer.readUnsignedInt();       // Unused
        buffer.readUnsignedInt();       // Unused
        header.internals = StringCodec.getInstance().readString(buffer);
        return header;
    }

}
