/*
 * Reads and writes the INFO_DST submessage, id 14, whose 12-octet body is the destination GUID
 * prefix held in MessageHeader.remoteGuidPrefix.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class InfoDestinationCodec {

    private static void readInfoDestination(MessageHeader header, ChannelBuffer buffer) {

        buffer.readerIndex(buffer.readerIndex() + 4); //skip the INFO_DST header
        // The prefix array is created once and then refilled in place.
        if (header.remoteGuidPrefix == null) {
            header.remoteGuidPrefix = new byte[12];
        }
        buffer.readBytes(header.remoteGuidPrefix, 0, 12);
    }

    private static void writeInfoDestination(MessageHeader header, ChannelBuffer buffer) {

        byte flags = ByteOrder.LITTLE_ENDIAN == buffer.order() ? (byte) 0b00000001 : (byte) 0b0;
        buffer.writeByte(14); //write id
        buffer.writeByte(flags); //write flags
        buffer.writeShort(12); //write getOctetsToNextHeader (12)
        if (header.remoteGuidPrefix != null) {
            buffer.writeBytes(header.remoteGuidPrefix, 0, 12); //write guid
        } else {
            // A missing destination is written as 12 zero octets, 8 plus 4, so the stated length
            // of 12 still holds.
            buffer.writeLong(0);
            buffer.writeInt(0);
        }
    }

}
