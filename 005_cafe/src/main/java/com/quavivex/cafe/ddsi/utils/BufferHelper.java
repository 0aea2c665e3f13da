/*
 * Renders bytes as text for logs: plain hex strings, a hex-and-ASCII dump of 16 bytes per line,
 * and a printable-ASCII view. The ChannelBuffer variant prints the buffer's indices, then feeds
 * its backing array to the array dump.
 */
package com.quavivex.cafe.ddsi.utils;

import org.jboss.netty.buffer.ChannelBuffer;

public class BufferHelper {

    /**
     * Lowercase hex digit for each nibble value 0 to 15.
     */
    final static char[] TAB_BYTE_HEX = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
        'b', 'c', 'd', 'e', 'f'
    };

    public static String BufferToHexaString(byte[] array) {
        return BufferToHexaString(array, 0, array.length);
    }

    /**
     * Two digits per byte with no separators, e.g. {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static String BufferToHexaString(byte[] array, int offset, int length) {
        StringBuilder readableOutput = new StringBuilder(length << 1);
        for (int i = offset; i < offset + length; i++) {
            // Bytes are signed, so >>> sign-extends a negative one first; the 0x0F mask keeps only
            // the high nibble, giving 'f' for 0xFF.
            readableOutput.append(TAB_BYTE_HEX[array[i] >>> 4 & 0x0F]);
            readableOutput.append(TAB_BYTE_HEX[array[i] & 0x0F]);
        }

        return readableOutput.toString();
    }

    /**
     * Reads buf.array(), so the buffer must be backed by an array.
     */
    public static String BufferToReadableString(ChannelBuffer buf) {
        StringBuilder readableOutput = new StringBuilder(300);
        readableOutput.append(buf.getClass().getSimpleName());
        readableOutput.append('@');
        readableOutput.append(System.identityHashCode(buf));
        readableOutput.append(" (array=@");
        readableOutput.append(System.identityHashCode(buf.array()));
        readableOutput.append(" offset=");
        readableOutput.append(buf.arrayOffset());
        readableOutput.append(" ridx=");
        readableOutput.append(buf.readerIndex());
        readableOutput.append(" readable=");
        readableOutput.append(buf.readableBytes());
        readableOutput.append(" cap=");
        readableOutput.append(buf.capacity());
        readableOutput.append("):\n");
        // Bytes before the reader index, from the start of the backing array, get their own dump,
        // kept apart from the readable bytes.
        if ((buf.arrayOffset()+buf.readerIndex()) > 0) {
            readableOutput.append(BufferToReadableString(buf.array(), 0, buf.arrayOffset()+buf.readerIndex()));
            readableOutput.append('\n');
        }
        readableOutput.append(BufferToReadableString(buf.array(), buf.arrayOffset() + buf.readerIndex(), buf.readableBytes()));
        return readableOutput.toString();
    }

    public static String BufferToReadableString(byte[] array, int offset, int length) {

        // A length running past the array is cut to the bytes that exist; zero then gives an empty
        // string.
        if (length > (array.length - offset))
            length = array.length - offset;

        if (length == 0)
            return "";

        StringBuilder workHex = new StringBuilder(50);
        StringBuilder workChar = new StringBuilder(18);
        StringBuilder readableOutput = new StringBuilder((length / 8 + 1) * (workHex.capacity() + workChar.capacity() + 1));

        for (int i = offset;i < offset + length;i++) {
            workHex.append(TAB_BYTE_HEX[array[i] >>> 4 & 0x0F]);
            workHex.append(TAB_BYTE_HEX[array[i] & 0x0F]);
            workHex.append(' ');
            // Only values 32 to 126 print as characters; all others print as '.'.
            if ((array[i] > 31) && (array[i] < 127))
                workChar.append((char) array[i]);
            else
                workChar.append('.');
            if (i != offset) {
                // Grouping counts from offset, not zero: an extra space after every 8 bytes and a
                // line break after every 16.
                if (((i + 1) % 8) == (offset % 8)) {
                    workHex.append(' ');
                    workChar.append(' ');
                }
                if (((i + 1) % 16) == (offset % 16)){
                    readableOutput.append(workHex.toString() + workChar.toString() + '\n');
                    workHex.setLength(0);
                    workChar.setLength(0);
                }
            }

        }

        // Pads a short last line with three spaces per missing byte, plus one more at the first
        // and ninth padding slot; length 20 leaves 4 bytes and 12 padding slots.
        if ((length % 16) != 0) {
            for (int i = 0; i < (16 - length % 16); i++) {
                workHex.append("   ");
                workChar.append(' ');
                if ((i % 8) == 0) {
                    workHex.append(' ');
                    workChar.append(' ');
                }
            }
            readableOutput.append(workHex.toString() + workChar.toString() + '\n');
        }

        return readableOutput.toString();
    }

    /**
     * Always starts at index 0; length is capped at the array size, and bytes print as in the
     * dump.
     */
    public static String getASCIIString(byte[] array, int length) {
        if (length > array.length) {
            length = array.length;
        }

        if (length == 0) {
            return "";
        }

        StringBuilder workChar = new StringBuilder(18);
        for (int i = 0;i < length;i++) {
            if ((array[i] > 31) && (array[i] < 127)) {
                workChar.append((char) array[i]);
            } else {
                workChar.append('.');
            }
        }
        return workChar.toString();
    }
}
