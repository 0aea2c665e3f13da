/*
 * Reads and writes the 16 octets of message header fields in a fixed order: major and minor
 * version, major and minor vendor id, then the 12-octet GUID prefix.
 */
package com.quavivex.cafe.ddsi.messages.header;

import com.quavivex.cafe.ddsi.messages.impl.MessageHeader;

import org.jboss.netty.buffer.ChannelBuffer;

public final class RtpsHeaderCodec {

    public static final int PROTOCOL_VERSION_MAJOR = 2;

    public static final int GUID_PREFIX_LENGTH = 12;

    private static void readHeader(ChannelBuffer buffer, MessageHeader header) {

        header.versionMajor = buffer.readByte();
        header.versionMinor = buffer.readByte();
        header.vendorIdMajor = buffer.readByte();
        header.vendorIdMinor = buffer.readByte();
        // The prefix is filled in place, so header.guidPrefix must already hold at least 12 bytes.
        buffer.readBytes(header.guidPrefix, 0, GUID_PREFIX_LENGTH);
    }

    private static void writeHeader(ChannelBuffer buffer, MessageHeader header) {

        buffer.writeByte(header.versionMajor);
        buffer.writeByte(header.versionMinor);
        buffer.writeByte(header.vendorIdMajor);
        buffer.writeByte(header.vendorIdMinor);
        buffer.writeBytes(header.guidPrefix, 0, GUID_PREFIX_LENGTH);
    }

}
