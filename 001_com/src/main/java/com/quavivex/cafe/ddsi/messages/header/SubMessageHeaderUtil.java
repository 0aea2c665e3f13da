/*
 * Decodes a submessage's octetsToNextHeader field according to the byte order tied to its flags,
 * and tests the endianness bit.
 */
package com.quavivex.cafe.ddsi.messages.header;

import com.quavivex.cafe.utils.history.HistoryUtils;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class SubMessageHeaderUtil {

    private static int readOctetsToNextHeader(ChannelBuffer buffer, byte subflags) {
        if (HistoryUtils.BoundedLimits.isLittleEndian(subflags) == (buffer.order() == ByteOrder.LITTLE_ENDIAN)) {
            return buffer.readUnsignedShort();
        } else {
            // Otherwise the first octet is the low byte and the second the high byte; octets 0x10,
            // 0x00 give 16.
            return buffer.readUnsignedByte() + (buffer.readUnsignedByte() << 8);
        }
    }

    private static boolean hasEndianFlag(byte subFlags) {
        return (subFlags & 0x1) == 1;
    }
}
