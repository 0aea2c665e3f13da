/*
 * Reads and writes a submessage holding a primary locator list and an optional secondary list,
 * stored in RtpsHeader.locators and RtpsHeader.secondaryLocators. Each list is a 32-bit count
 * followed by that many Locator encodings. Flag bit 0x2 marks that the secondary list is present,
 * and the writer sets it only when that list is non-empty, which keeps reader and writer in step.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.Locator;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Codes and decodes locator list submessages from the {@link ChannelBuffer}
 */
public final class ParameterListCodec {

    private static void readParameterList(RtpsHeader ctx, ChannelBuffer buf) {
        // Flags are read relative to the reader index, so the reader index must be at the
        // submessage header.
        byte infoFlags = buf.getByte(buf.readerIndex() + 1);
        // Skips the 4-byte header after the flags have been peeked.
        buf.readerIndex(buf.readerIndex() + 4);
        long locatorCount = buf.readUnsignedInt();
        // A count larger than the remaining bytes cannot fit, so it is rejected before the array
        // is allocated; this also keeps the int cast below in range.
        if (locatorCount > buf.readableBytes())
        {
            throw new IndexOutOfBoundsException();
        }
        ctx.locators = new Locator[(int) locatorCount];
        for (int i = 0; i < locatorCount; i++)
        {
            ctx.locators[i] = Locator.readLocator(buf);
        }
        // The secondary list is read only when flag bit 0x2 is set; otherwise
        // ctx.secondaryLocators is left as it was.
        if ((infoFlags & 0x2) == 2)
        {
            long secondaryLocatorCount = buf.readUnsignedInt();
            if (secondaryLocatorCount > buf.readableBytes())
            {
                throw new IndexOutOfBoundsException();
            }
            ctx.secondaryLocators = new Locator[(int) secondaryLocatorCount];
            for (int i = 0; i < secondaryLocatorCount; i++)
            {
                ctx.secondaryLocators[i] = Locator.readLocator(buf);
            }
        }

    }

    private static void writeParameterList(RtpsHeader ctx, ChannelBuffer buf) {
        final boolean littleEndian = (buf.order() == ByteOrder.LITTLE_ENDIAN);
        // Bit 0 is set for little-endian buffers; bit 0x2 is added below when a non-empty
        // secondary list will follow.
        byte flags = (byte) (littleEndian ? 0x01 : 0x00);
        if (ctx.secondaryLocators != null && ctx.secondaryLocators.length > 0)
        {
            flags = (byte) (flags | 0x2);
        }

        buf.writeByte(15);
        buf.writeByte(flags);
        // Placeholder for the length, patched once the body is written.
        buf.writeShort(0);
        // start is just past the length field, so start - 2 addresses it; with no locators at all
        // the body is one 4-byte count and the length becomes 4.
        int start = buf.writerIndex();
        if (ctx.locators != null)
        {
            buf.writeInt(ctx.locators.length);
            for (Locator loc : ctx.locators)
            {
                loc.writeTo(buf);
            }
        }
        else
        {
            // A null list is written as count 0, which reads back as an empty array.
            buf.writeInt(0);
        }
        // Same condition as the 0x2 flag, so the list is written exactly when readers expect it.
        if (ctx.secondaryLocators != null && ctx.secondaryLocators.length > 0)
        {
            buf.writeInt(ctx.secondaryLocators.length);
            for (Locator loc : ctx.secondaryLocators)
            {
                loc.writeTo(buf);
            }
        }

        // now set the octetsToNextHeader field
        buf.setShort(start - 2, buf.writerIndex() - start);

    }

}
