/*
 * Converts ints and longs to and from byte arrays in big- or little-endian order, and renders
 * bytes as text for debugging. The text forms are compact lowercase hex, a hex dump with an ASCII
 * column and 16 bytes per row, and a printable-ASCII view. The overloads without an order argument
 * use big-endian. The ChannelBuffer dump prints a header describing the buffer, then passes
 * regions of its backing array to the byte-array dump. TAB_BYTE_HEX maps each 4-bit nibble to its
 * hex digit and is shared by the hex and dump routines.
 */
package com.quavivex.cafe.ddsi.utils;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public class BufferHelper {
    
    public static int bytesToInt(byte [] buffer, int offset) {
        return bytesToInt(buffer, offset, ByteOrder.BIG_ENDIAN);
    }
    
    public static int bytesToInt(byte [] buffer, int offset, ByteOrder order) {
        // The read needs offset + 4 <= length; for example, offset 6 in an 8-byte array needs 10
        // bytes and throws here.
        if (buffer.length < offset + 4) {
            throw new IllegalArgumentException("Cannot read 4 bytes at offset " + offset + " in a " + buffer.length + " bytes length buffer");
        }
        
        // Any order other than BIG_ENDIAN, including null, takes the little-endian branch.
        if (order == ByteOrder.BIG_ENDIAN) {
            // Masking with 0xff turns each signed byte into 0..255 before the shift, so sign
            // extension cannot fill the high bits; bytes 00 00 01 ff give 511 rather than -1.
            return ((0xff & buffer[offset + 0]) << 24) |
                   ((0xff & buffer[offset + 1]) << 16) |
                   ((0xff & buffer[offset + 2]) <<  8) |
                    (0xff & buffer[offset + 3]);
        } else {
            // In little-endian order the byte at offset is the least significant, so bytes ff 01
            // 00 00 give 511.
            return ((0xff & buffer[offset + 3]) << 24) |
                   ((0xff & buffer[offset + 2]) << 16) |
                   ((0xff & buffer[offset + 1]) <<  8) |
                    (0xff & buffer[offset + 0]);
        }
    }
    
    public static long bytesToLong(byte [] buffer, int offset) {
        return bytesToLong(buffer, offset, ByteOrder.BIG_ENDIAN);
    }
    
    public static long bytesToLong(byte [] buffer, int offset, ByteOrder order) {
        if (buffer.length < offset + 8) {
            throw new IllegalArgumentException("Cannot read 8 bytes at offset " + offset + " in a " + buffer.length + " bytes length buffer");
        }
        
        if (order == ByteOrder.BIG_ENDIAN) {
            // The 0xffL mask widens each byte to long before shifting, because an int shift by 56
            // would only shift by 56 % 32 = 24.
            return ((0xffL & buffer[offset + 0]) << 56) |
                   ((0xffL & buffer[offset + 1]) << 48) |
                   ((0xffL & buffer[offset + 2]) << 40) |
                   ((0xffL & buffer[offset + 3]) << 32) |
                   ((0xffL & buffer[offset + 4]) << 24) |
                   ((0xffL & buffer[offset + 5]) << 16) |
                   ((0xffL & buffer[offset + 6]) << 8) |
                    (0xffL & buffer[offset + 7]);
        } else {
            // This is the little-endian mirror of the branch above: the byte at offset + 7 becomes
            // the most significant.
            return ((0xffL & buffer[offset + 7]) << 56) |
                   ((0xffL & buffer[offset + 6]) << 48) |
                   ((0xffL & buffer[offset + 5]) << 40) |
                   ((0xffL & buffer[offset + 4]) << 32) |
                   ((0xffL & buffer[offset + 3]) << 24) |
                   ((0xffL & buffer[offset + 2]) << 16) |
                   ((0xffL & buffer[offset + 1]) << 8) |
                    (0xffL & buffer[offset + 0]);

        }
    }
    
    public static void copyIntToBytes(int value, byte [] buffer, int offset) {
        copyIntToBytes(value, buffer, offset, ByteOrder.BIG_ENDIAN);
    }
    
    public static void copyIntToBytes(int value, byte [] buffer, int offset, ByteOrder order) {
        // This is the same bound as the read: offset + 4 must not exceed the array length.
        if (buffer.length - offset < 4) {
            throw new IllegalArgumentException("Cannot copy an int (4 bytes) at offset " + offset + " in a " + buffer.length + " bytes length buffer");
        }
        
        if (order == ByteOrder.BIG_ENDIAN) {
            // The cast keeps only the low 8 bits of each shifted value, so -2 (0xfffffffe) is
            // written as ff ff ff fe.
            buffer[offset + 0] = (byte) (value >> 24);
            buffer[offset + 1] = (byte) (value >> 16);
            buffer[offset + 2] = (byte) (value >>  8);
            buffer[offset + 3] = (byte) (value >> 0);
        } else {
            // The least significant byte goes first, mirroring the little-endian read, so
            // bytesToInt with the same order returns the value written.
            buffer[offset + 0] = (byte) (value >> 0);
            buffer[offset + 1] = (byte) (value >>  8);
            buffer[offset + 2] = (byte) (value >> 16);
            buffer[offset + 3] = (byte) (value >> 24);
        }
    }
    
    public static void copyLongToBytes(long value, byte [] buffer, int offset) {
        copyLongToBytes(value, buffer, offset, ByteOrder.BIG_ENDIAN);
    }
    
    public static void copyLongToBytes(long value, byte [] buffer, int offset, ByteOrder order) {
        if (buffer.length - offset < 8) {
            throw new IllegalArgumentException("Cannot copy a long (8 bytes) at offset " + offset + " in a " + buffer.length + " bytes length buffer");
        }
        
        // This follows the same layout as copyIntToBytes over 8 bytes; a long written here reads
        // back unchanged through bytesToLong with the same order.
        if (order == ByteOrder.BIG_ENDIAN) {
            buffer[offset + 0] = (byte) (value >> 56);
            buffer[offset + 1] = (byte) (value >> 48);
            buffer[offset + 2] = (byte) (value >> 40);
            buffer[offset + 3] = (byte) (value >> 32);
            buffer[offset + 4] = (byte) (value >> 24);
            buffer[offset + 5] = (byte) (value >> 16);
            buffer[offset + 6] = (byte) (value >>  8);
            buffer[offset + 7] = (byte) (value >> 0);
        } else {
            buffer[offset + 0] = (byte) (value >> 0);
            buffer[offset + 1] = (byte) (value >>  8);
            buffer[offset + 2] = (byte) (value >> 16);
            buffer[offset + 3] = (byte) (value >> 24);
            buffer[offset + 4] = (byte) (value >> 32);
            buffer[offset + 5] = (byte) (value >>  40);
            buffer[offset + 6] = (byte) (value >> 48);
            buffer[offset + 7] = (byte) (value >> 56);
        }
    }
    
    /**
     * This table indexes nibble values 0..15 to lowercase hex digits.
     */
    static final char [] TAB_BYTE_HEX = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    
    public static String BufferToHexaString(byte [] buffer) {
        return BufferToHexaString(buffer, 0, buffer.length);
    }
    
    /**Renvoie le buffer passé en paramètre sous forme d'une String en valeur hexa.
     * 
     * @param buffer Le buffer à convertir en string hexa
     * @param readerIndex L'offset du premier byte à convertir
     * @param readableBytes Le nombre de bytes à convertir
     * @return buffer vu comme du texte hexa */
    public static String BufferToHexaString(byte [] buffer, int readerIndex, int readableBytes) {
        
        // Each byte yields exactly two characters, hence a capacity of readableBytes * 2.
        StringBuilder buf = new StringBuilder(readableBytes << 1);
        for (int i = readerIndex ; i < readerIndex + readableBytes; i++) {
            // The byte is sign-extended to int before >>>, so the 0x0F mask is needed to keep only
            // the high nibble; byte 0xab becomes 0xffffffab, shifts to 0x0ffffffa, and masks to
            // 0xa.
            buf.append(TAB_BYTE_HEX[buffer[i] >>> 4 & 0x0F]);
            buf.append(TAB_BYTE_HEX[buffer[i] & 0x0F]);
        }
        
        return buf.toString();
    }
    
    /**
     * A null buffer yields a marker string instead of throwing; otherwise the header shows
     * identity hashes, offsets, indices and capacity.
     */
    public static String BufferToReadableString(ChannelBuffer buffer) {
        if (buffer != null) {
            StringBuilder sb = new StringBuilder(300);
            sb.append(buffer.getClass().getSimpleName());
            sb.append('@');
            sb.append(System.identityHashCode(buffer));
            sb.append(" (array=@");
            sb.append(System.identityHashCode(buffer.array()));
            sb.append(" offset=");
            sb.append(buffer.arrayOffset());
            sb.append(" ridx=");
            sb.append(buffer.readerIndex());
            sb.append(" readable=");
            sb.append(buffer.readableBytes());
            sb.append(" cap=");
            sb.append(buffer.capacity());
            sb.append("):\n");
            // Bytes in the backing array before the reader index are dumped as a separate block,
            // so the readable bytes start their own rows.
            if (buffer.arrayOffset() + buffer.readerIndex() > 0) {
                sb.append(BufferToReadableString(buffer.array(), 0, buffer.arrayOffset() + buffer.readerIndex()));
                sb.append('\n');
            }
            // The reader index is relative to the buffer, so the position in the backing array is
            // arrayOffset + readerIndex.
            sb.append(BufferToReadableString(buffer.array(), buffer.arrayOffset() + buffer.readerIndex(), buffer.readableBytes()));
            return sb.toString();
        } else {
            return "Null ChannelBuffer !!";
        }
    }
    
    public static String BufferToReadableString(byte [] buffer, int readerIndex, int readableBytes) {
        // The count is clamped to what remains in the array; start 10 with count 20 on a 16-byte
        // array dumps 6 bytes.
        if (readableBytes > buffer.length - readerIndex) {
            readableBytes = buffer.length - readerIndex; 
        }
        
        // An empty range returns an empty string with no padded row.
        if (readableBytes == 0) {
            return "";
        }
        
        // The capacity estimate allows one hex part plus one ASCII part plus a newline per 8
        // bytes, which covers the 16-byte rows.
        StringBuilder currentHex = new StringBuilder(50), currentASCII = new StringBuilder(18), all = new StringBuilder((readableBytes / 8 + 1) * (currentHex.capacity() + currentASCII.capacity() + 1));        
        for (int i = readerIndex ; i < readerIndex + readableBytes; i++) {
            currentHex.append(TAB_BYTE_HEX[buffer[i] >>> 4 & 0x0F]);
            currentHex.append(TAB_BYTE_HEX[buffer[i] & 0x0F]);
            currentHex.append(' ');
            
            // Only 0x20..0x7e print as themselves; bytes of 0x80 and above are negative in Java
            // and fail the first test, so they become '.'.
            if ((buffer[i] > 0x1F) && (buffer[i] < 0x7F)) {
                currentASCII.append((char)buffer[i]);
            } else {
                currentASCII.append('.');
            }
            
            if (i != readerIndex) {
                // Groups are counted from readerIndex, not from array position: starting at 3, the
                // extra space follows bytes 3..10.
                if ((i + 1) % 8 == readerIndex % 8) {
                    currentHex.append(' ');
                    currentASCII.append(' ');
                }            
                // Every 16 bytes from the start, the row is flushed and both builders are reset
                // for the next row.
                if ((i + 1) % 16 == readerIndex%16) {
                    all.append( currentHex.toString() + currentASCII.toString() + '\n');
                    currentHex.setLength(0);
                    currentASCII.setLength(0);
                }
            }
        }
        
        // The last partial row is padded so its ASCII column lines up. For example, 5 bytes leave
        // 11 slots of three spaces, with group spaces added at slots 0 and 8.
        if (readableBytes % 16 != 0) {
            for (int i = 0 ; i < (16 - (readableBytes % 16)) ; i++) {
                currentHex.append("   ");
                currentASCII.append(' ');
                if ( i % 8 == 0) {
                    currentHex.append(' ');
                    currentASCII.append(' ');
                }
            }
            
            all.append( currentHex.toString() + currentASCII.toString() + '\n');
        }
        
        return all.toString();
    }
    
    /**
     * This always starts at index 0, clamps length to the array, and uses the same printable test
     * as the dump.
     */
    public static String getASCIIString(byte [] buffer, int length) {
        if (length > buffer.length) {
            length = buffer.length;
        }
        
        if (length == 0) {
            return "";
        }
        
        StringBuilder buf = new StringBuilder(18);  
        for (int i = 0 ; i < length; i++) {
            if ((buffer[i] > 0x1F) && (buffer[i] < 0x7F)) {
                buf.append((char)buffer[i]);
            } else {
                buf.append('.');
            }
        }
        
        return buf.toString();
    }
}
