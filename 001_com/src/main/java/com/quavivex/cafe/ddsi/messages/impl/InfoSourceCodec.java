/*
 * Reads and writes the INFO_SRC submessage, id 12, whose version, vendor id and GUID prefix
 * replace those held in MessageHeader.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class InfoSourceCodec {
    private static void readInfoSource(MessageHeader header, ChannelBuffer buffer) {
        buffer.readerIndex(buffer.readerIndex() + 8); //skip the INFO_SRC header and the unused field
        header.versionMajor = buffer.readByte();
        header.versionMinor = buffer.readByte();
        header.vendorIdMajor = buffer.readByte();
        header.vendorIdMinor = buffer.readByte();
        // Filled in place, so header.guidPrefix must already hold at least 12 bytes.
        buffer.readBytes(header.guidPrefix, 0, 12);
    }

    private static void writeInfoSource(MessageHeader header, ChannelBuffer buffer) {
        byte flags = ByteOrder.LITTLE_ENDIAN == buffer.order() ? (byte) 0b00000001 : (byte) 0b0;
        buffer.writeByte(12); //write id
        buffer.writeByte(flags); //write flags
        buffer.writeShort(20); //write getOctetsToNextHeader (20)
        // The 20 body octets are this unused word, the four version and vendor octets and the
        // 12-octet prefix.
        buffer.writeInt(0); //unused
        buffer.writeByte(header.versionMajor);
        buffer.writeByte(header.versionMinor);
        buffer.writeByte(header.vendorIdMajor);
        buffer.writeByte(header.vendorIdMinor);
        buffer.writeBytes(header.guidPrefix, 0, 12);
    }

}
