/*
 * Reads and writes the INFO_REPLY submessage, id 15: a unicast locator list always, then a
 * multicast list only when flag bit 1 is set. Decoded lists replace the locator arrays on
 * MessageHeader; encoding derives the flags from the buffer's order and from whether multicast
 * locators exist, then back-patches the padded length.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.Locator;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class InfoReplyCodec {

    private static void readLocators(MessageHeader header, ChannelBuffer buffer) {

        // The flags octet is read relative to the reader index, which must be at this
        // submessage's header.
        byte flags = buffer.getByte(buffer.readerIndex() + 1);
        buffer.readerIndex(buffer.readerIndex() + 4); //skip the INFO_REPLY header

        long unicastLocCount = buffer.readUnsignedInt(); //32b -  unicastLocCount
        if (unicastLocCount > buffer.readableBytes()) { //each locator occupies at least one octet
            // A count larger than the remaining octets is rejected before the array is allocated;
            // e.g. 1000000 with 200 octets left throws.
            throw new IndexOutOfBoundsException();
        }
        header.unicastLocators = new Locator[(int) unicastLocCount];
        for (int i = 0; i < unicastLocCount; i++) {
            header.unicastLocators[i] = Locator.readLocator(buffer);
        }
        // Bit 1 (value 2) says a multicast list follows; the count variable is reused for it.
        if ((flags & 0b00000010) == 2) {
            unicastLocCount = buffer.readUnsignedInt(); //Multicast locator count
            if (unicastLocCount > buffer.readableBytes()) { //each locator occupies at least one octet
                throw new IndexOutOfBoundsException();
            }
            header.multicastLocators = new Locator[(int) unicastLocCount];
            for (int i = 0; i < unicastLocCount; i++) {
                header.multicastLocators[i] = Locator.readLocator(buffer);
            }
        }
    }

    private static void writeLocators(MessageHeader header, ChannelBuffer buffer) {

        byte flags = ByteOrder.LITTLE_ENDIAN == buffer.order() ? (byte) 0b00000001 : (byte) 0b0;
        // The multicast bit is set only for a non-empty array, the same condition that writes the
        // list below.
        flags = (header.multicastLocators != null && header.multicastLocators.length > 0) ? (byte) (flags | 0b00000010) : flags;
        buffer.writeByte(15); //write id
        buffer.writeByte(flags); //write  Flags
        buffer.writeShort(0);
        final int before = buffer.writerIndex();
        if (header.unicastLocators != null) {
            buffer.writeInt(header.unicastLocators.length);
            for (Locator unicastLocator : header.unicastLocators) {
                unicastLocator.write(buffer);
            }
        } else {
            // A null unicast array is written as an empty list, because readLocators always reads
            // this count.
            buffer.writeInt(0);
        }

        if (header.multicastLocators != null && header.multicastLocators.length > 0) {
            buffer.writeInt(header.multicastLocators.length);
            for (Locator multicastLocator : header.multicastLocators) {
                multicastLocator.write(buffer);
            }
        }
        int padding;
        int contentLength = buffer.writerIndex() - before;
        // Pads the body to a multiple of 4; with no locators the body is just the 4-octet count,
        // so no padding is added and 4 is patched into the length.
        if ((padding = contentLength % 4) != 0) {
            for (int i = 0; i < 4 - padding; i++) {
                buffer.writeByte(0);
            }
        }
        buffer.setShort(before - 2, buffer.writerIndex() - before);
    }

}
