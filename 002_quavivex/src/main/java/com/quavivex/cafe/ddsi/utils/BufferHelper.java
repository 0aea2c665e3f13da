package com.quavivex.cafe.ddsi.utils;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Tools to manipulate buffers.
 */
public class BufferHelper 
{
    /**
     * Read a big-Endian integer from a bytes array.<br>
     * @param bytes     Buffer
     * @param offset    Index of first integer datum
     * @return          Integer read from buffer.
     * @throws IllegalArgumentException If buffer size is too short to contain a integer at execution time.
     */
    public static int bytesToInt(byte[] bytes, int offset)
    {
        return bytesToInt(bytes, offset, ByteOrder.BIG_ENDIAN);
    }
    
    /**
     * Read a integer from a bytes array.<br>
     * @param bytes     Buffer
     * @param offset    Index of first integer datum
     * @param endianness    Endianness of values to read.
     * @return          Integer read from buffer.
     * @throws IllegalArgumentException If buffer size is too short to contain a integer at execution time.
     */
    public static int bytesToInt(byte[] bytes, int offset, ByteOrder endianness)
    {
        // An offset past the end is rejected here with IllegalArgumentException. A negative offset
        // passes this check and fails on array access instead.
        if(bytes.length < offset+4)
        {
            throw new IllegalArgumentException("Cannot read 4 bytes at offset "+offset+" in a "+
                    bytes.length + " bytes length buffer");
        }
        
        // Any order other than BIG_ENDIAN is read as little-endian.
        if (endianness == ByteOrder.BIG_ENDIAN) {        
            // Masking with 0xff stops negative bytes from sign-extending. Bytes 12 34 56 78 give
            // 0x12345678 here and 0x78563412 in the little-endian branch.
            return ((0xff & bytes[offset]) << 24) | 
                    ((0xff & bytes[offset+1]) << 16) | 
                    ((0xff & bytes[offset+2]) << 8) | 
                    (0xff & bytes[offset+3]); 
        } else {
            return ((0xff & bytes[offset+3]) << 24) | 
                    ((0xff & bytes[offset+2]) << 16) | 
                    ((0xff & bytes[offset+1]) << 8) | 
                    (0xff & bytes[offset]); 

        }
        
    }
    
    /**
     * Read a big-Endian long from a bytes array.<br>
     * @param bytes     Buffer
     * @param offset    Index of first long datum
     * @return      Long read from buffer.
     * @throws IllegalArgumentException If buffer size is too short to contain a long at execution time.
     */
    public static long bytesToLong(byte[] bytes, int offset)
    {
        return bytesToLong(bytes, offset, ByteOrder.BIG_ENDIAN);
    }
    
    /**
     * Read a long from a bytes array.<br>
     * @param bytes     Buffer
     * @param offset    Index of first long datum
     * @param endianness    Endianness of values to read.
     * @return      Long read from buffer.
     * @throws IllegalArgumentException If buffer size is too short to contain a long at execution time.
     */
    public static long bytesToLong(byte[] bytes, int offset, ByteOrder endianness)
    {
        if(bytes.length < offset+8)
        {
            throw new IllegalArgumentException("Cannot read 8 bytes at offset "+offset+" in a "+
                    bytes.length + " bytes length buffer");
        }
        
        if (endianness == ByteOrder.BIG_ENDIAN) {        
            // The mask must be 0xffL. With an int, shift counts of 32 or more wrap modulo 32 and
            // the high bytes would land in the wrong place.
            return ((0xffL & bytes[offset]) << 56) |
                    ((0xffL & bytes[offset + 1]) << 48) |
                    ((0xffL & bytes[offset + 2]) << 40) |
                    ((0xffL & bytes[offset + 3]) << 32) |
                    ((0xffL & bytes[offset + 4]) << 24) |
                    ((0xffL & bytes[offset + 5]) << 16) |
                    ((0xffL & bytes[offset + 6]) << 8) |
                    (0xffL & bytes[offset + 7]);
        } else {
            return ((0xffL & bytes[offset + 7]) << 56) |
                    ((0xffL & bytes[offset + 6]) << 48) |
                    ((0xffL & bytes[offset + 5]) << 40) |
                    ((0xffL & bytes[offset + 4]) << 32) |
                    ((0xffL & bytes[offset + 3]) << 24) |
                    ((0xffL & bytes[offset + 2]) << 16) |
                    ((0xffL & bytes[offset + 1]) << 8) |
                    (0xffL & bytes[offset]);            
        }
    }
    
    
    /**
     * Copy a big-Endian integer into the provided array from the given offset
     * @param i         Integer to write.
     * @param buffer    Buffer.
     * @param offset    Index of first integer datum
     * @throws IllegalArgumentException If buffer size is too short to contain a integer at execution time. 
     */
    public static void copyIntToBytes(int value, byte[] buffer, int offset)
    {
        copyIntToBytes(value, buffer, offset, ByteOrder.BIG_ENDIAN);
    }
    
    /**
     * Copy a integer into the provided array from the given offset
     * @param value     Integer to write.
     * @param buffer    Buffer.
     * @param offset    Index of first integer datum
     * @param endianness    Endianness of values to write.
     * @throws IllegalArgumentException If buffer size is too short to contain a integer at execution time. 
     */
    public static void copyIntToBytes(int value, byte[] buffer, int offset, ByteOrder endianness)
    {
        // In this difference form the check cannot overflow for large offsets.
        if(buffer.length - offset < 4)
        {
            throw new IllegalArgumentException("Cannot copy an int (4 bytes) at offset "+offset+" in a "+
                    buffer.length + " bytes length buffer");
        }
        
        // Each cast keeps only the low 8 bits, so the shifts select bytes. 0x12345678 is stored as
        // 12 34 56 78 here and as 78 56 34 12 in the little-endian branch.
        if (endianness == ByteOrder.BIG_ENDIAN) {        
            buffer[offset] = (byte)(value >> 24);
            buffer[offset+1] = (byte)(value >> 16);
            buffer[offset+2] = (byte)(value >> 8);
            buffer[offset+3] = (byte)value;
        } else {
            buffer[offset] = (byte)value;
            buffer[offset+1] = (byte)(value >> 8);
            buffer[offset+2] = (byte)(value >> 16);
            buffer[offset+3] = (byte)(value >> 24);
        }
    }
    
    /**
     * Copy a big-Endian long into the provided array from the given offset
     * @param value     Long to write.
     * @param buffer    Buffer.     
     * @param offset    Index of first long datum
     * @throws IllegalArgumentException If buffer size is too short to contain a long at execution time.
     */
    public static void copyLongToBytes(long value, byte[] buffer, int offset)
    {
        copyLongToBytes(value, buffer, offset, ByteOrder.BIG_ENDIAN);
    }
    
    /**
     * Copy a long into the provided array from the given offset
     * @param value     Long to write.
     * @param buffer    Buffer.     
     * @param offset    Index of first long datum
     * @param endianness    Endianness of values to write.
     * @throws IllegalArgumentException If buffer size is too short to contain a long at execution time.
     */
    public static void copyLongToBytes(long value, byte[] buffer, int offset, ByteOrder endianness)
    {
        if(buffer.length - offset < 8)
        {
            throw new IllegalArgumentException("Cannot copy a long (8 bytes) at offset "+offset+" in a "+
                    buffer.length + " bytes length buffer");
        }
        
        // Same scheme as copyIntToBytes over 8 bytes; each cast keeps the low 8 bits of its shift.
        if (endianness == ByteOrder.BIG_ENDIAN) {        
            buffer[offset] = (byte)(value >> 56);
            buffer[offset+1] = (byte)(value >> 48);
            buffer[offset+2] = (byte)(value >> 40);
            buffer[offset+3] = (byte)(value >> 32);
            buffer[offset+4] = (byte)(value >> 24);
            buffer[offset+5] = (byte)(value >> 16);
            buffer[offset+6] = (byte)(value >> 8);
            buffer[offset+7] = (byte)value;
        } else {
            buffer[offset] = (byte)value;
            buffer[offset+1] = (byte)(value >> 8);
            buffer[offset+2] = (byte)(value >> 16);
            buffer[offset+3] = (byte)(value >> 24);
            buffer[offset+4] = (byte)(value >> 32);
            buffer[offset+5] = (byte)(value >> 40);
            buffer[offset+6] = (byte)(value >> 48);
            buffer[offset+7] = (byte)(value >> 56);
        }
    }
    
    /**
     * Lowercase hex digit for each nibble value from 0 to 15.
     */
    static final char[] TAB_BYTE_HEX = {
            '0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e',
            'f' 
    };
    
    /**
     * Return a buffer value into an hexadecimal string.<br>
     * In this rendering, the following buffer is rendered into <i>2bf0</i>.<br>
     * +--------+ <br>    
     * +  0   2b +<br> 
     * +  1   f0 +<br>
     * +--------+ <br>
     * @param buffer Buffer to render.
     * @return String containing hexadecimal rendering of buffer.
     */
    public static String BufferToHexaString(byte[] buffer)
    {
        return BufferToHexaString(buffer,0,buffer.length);
    }
    
    /**
     * Return a buffer value into an hexadecimal string.<br>
     * In this rendering, the following buffer is rendered into <i>2bf0</i>.<br>
     * +--------+ <br>    
     * +  0   2b +<br> 
     * +  1   f0 +<br>
     * +--------+ <br>
     * @param buffer Buffer to render.
     * @param offset    Read from this offset. 
     * @param size  Number of bytes to render.
     * @return String containing hexadecimal rendering of buffer.
     */
    public static String BufferToHexaString(byte[] buffer, int offset, int size)
    {
        // Two characters per byte. There is no clamping, so a range past the end of buffer throws
        // ArrayIndexOutOfBoundsException.
        StringBuilder hexString = new StringBuilder(size*2);
        
        for (int  i = offset; i < (offset + size); i++) {
            // The byte is sign-extended to int, so the mask after >>>4 is needed. (byte)0xf0 is
            // -16, >>>4 gives 0x0fffffff, and &0x0F leaves f.
            hexString.append(TAB_BYTE_HEX[(buffer[i]>>>4)&0x0F]);
            hexString.append(TAB_BYTE_HEX[buffer[i]&0x0F]);
        }
        
        return hexString.toString();
    }
    
    /**
     * Return buffer value as a readable ASCII string.<br>
     * Non-printable bytes are shown as <i>.</i>.<br>
     * @param buffer    Buffer to render.
     * @param size  Shows readable buffer for the given size. Values greater than buffer size are silently truncated.
     * @return readable buffer.
     */
    public static String getASCIIString(byte[] buffer, int size) {
        
        // Always reads from index 0. Printable means 32 to 126. Anything else, including bytes 128
        // and up, which are negative here, shows as '.'.
        if (size > (buffer.length)) {
            size = (buffer.length);
        }
        
        if (size == 0) {
            return "";
        }
        
        // Only an initial capacity; the builder grows for longer input.
        StringBuilder asciiString = new StringBuilder(2+8+1+8);
        
        for (int i=0; i<size; i++) {
            
            if (buffer[i]>31 && buffer[i] < 127) {
                asciiString.append((char)buffer[i]);
            } else {
                asciiString.append('.');
            }
        }
        
        return asciiString.toString();
    }
    
    /**
     * Return a description of the channel buffer followed by a readable dump of its backing array.<br>
     * Bytes before the reader index are dumped separately from the readable part.<br>
     * @param buffer    Buffer to render.
     * @return readable buffer.
     */
   public static String BufferToReadableString(ChannelBuffer buffer)
   {        
       StringBuilder sb = new StringBuilder(300);
       // Identity hash codes tell buffers apart and show when two buffers share one backing array.
       // array() needs a buffer backed by an array; Netty throws UnsupportedOperationException
       // otherwise.
       sb.append(buffer.getClass().getSimpleName()).append('@').append(System.identityHashCode(buffer));
       sb.append(" (array=@").append(System.identityHashCode(buffer.array()));
       sb.append(" offset=").append(buffer.arrayOffset());
       sb.append(" ridx=").append(buffer.readerIndex());
       sb.append(" readable=").append(buffer.readableBytes());
       sb.append(" cap=").append(buffer.capacity()).append("):\n");
       // The reader index sits at arrayOffset plus readerIndex in the backing array. Bytes before
       // it are dumped as a separate block.
       if (buffer.arrayOffset() + buffer.readerIndex() > 0) {
           sb.append(BufferToReadableString(buffer.array(), 0, buffer.arrayOffset() + buffer.readerIndex())).append('\n');
       }
       sb.append(BufferToReadableString(buffer.array(), buffer.arrayOffset() + buffer.readerIndex(), buffer.readableBytes()));
       return sb.toString(); 
    }
    
    /**
     * Return buffer value as a readable string.<br>
     * In this rendering, each line shows at max 16 bytes in hexa and in ascii.<br>
     * Non-printable bytes are shown as <i>.</i> in ASCII.<br>
     * @param buffer    Buffer to render.
     * @param offset    Read from this offset.
     * @param size  Shows readable buffer for the given size. Values greater than buffer size are silently truncated.
     * @return readable buffer.
     */
    public static String BufferToReadableString(byte[] buffer, int offset, int size)
    {
        // size is clamped to the bytes left after offset, and a size of 0 returns "".
        if (size > (buffer.length - offset)) {
            size = (buffer.length - offset);
        }
        
        if (size == 0) {
            return "";
        }
        
        StringBuilder hexString = new StringBuilder(2+8+1+8+1+2);
        StringBuilder asciiString = new StringBuilder(2+8+1+8);
        // Rough capacity from the byte count, meant only to limit regrowth.
        StringBuilder sbuffer = new StringBuilder((size / 8 + 1) * (hexString.capacity() + asciiString.capacity() + 1));
        
        for (int  i = offset; i < (offset + size); i++) {
            hexString.append(TAB_BYTE_HEX[(buffer[i]>>>4)&0x0F]);
            hexString.append(TAB_BYTE_HEX[buffer[i]&0x0F]);
            hexString.append(' '); //interleaf
            if (buffer[i]>31 && buffer[i] < 127) {
                asciiString.append((char)buffer[i]);
            } else {
                asciiString.append('.');
            }
            if (i == offset) {
                continue; //skip blank line before first datum
            }
            // Grouping counts from offset, not from 0: an extra space follows every 8 bytes and a
            // line break every 16. With offset 3 the first line ends after the byte at index 18.
            if ((i + 1) % 8 == offset % 8) {
                hexString.append(' ');
                asciiString.append(' ');
            }
            if ((i + 1) % 16 == offset % 16) {
                sbuffer.append(hexString.toString() + asciiString.toString() + "\n");
                hexString.setLength(0);
                asciiString.setLength(0);
            }
        }
        
        
        // A partial last line is padded with three hex spaces and one ASCII space per missing
        // byte, plus group spaces at j 0 and 8, then flushed. With size 20 the last line holds 4
        // bytes and gets 12 padding slots. When size is a multiple of 16 the loop has already
        // flushed every line.
        if ( size % 16 != 0) {
            for (int j = 0; j < 16 - size % 16; j++) {
                hexString.append("   ");
                asciiString.append(' ');
                if (j % 8 == 0) {
                    hexString.append(' ');
                    asciiString.append(' ');
                }
            }
            sbuffer.append(hexString.toString() + asciiString.toString() + "\n");
        }
        
        return sbuffer.toString();
    }

}
