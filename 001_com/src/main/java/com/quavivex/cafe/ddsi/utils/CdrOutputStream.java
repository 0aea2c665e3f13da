/*
 * Builds CDR output whose buffer starts with a big-endian encapsulation header, and can hand back
 * the bytes written so far as an input stream. The constructor writes the header into the
 * inherited buffer before any caller data, so every payload begins with those four bytes.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.DDSIException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.CORBA.portable.InputStream;

public final class CdrOutputStream extends CdrOutputStream2{
    
    static final short bigEndianId = 0x0000;
    static final short littleEndianId = 0x0001;
    
    public CdrOutputStream() 
    {
       writeEncapsulationHeader(ByteOrder.BIG_ENDIAN, buffer);
    }

    /**
     * Emits four bytes: a short byte-order id, 0 for big-endian and 1 for any other order, then a
     * zero short.
     */
    public static void writeEncapsulationHeader(ByteOrder order, ChannelBuffer buffer)
    {
        if(order == ByteOrder.BIG_ENDIAN)
            buffer.writeShort(bigEndianId);
        else
            buffer.writeShort(littleEndianId);

        buffer.writeShort((short)0x0000);
    }

    @Override
    public final InputStream create_input_stream() {
      try {
         // ByteBuffer.wrap shares the backing array and covers only the unread span from
         // readerIndex to writerIndex; the checked DDSIException is rethrown unchecked.
         return new PayloadHeaderBuffer(ByteBuffer.wrap(this.buffer.array(), this.buffer.readerIndex(),
               this.buffer.writerIndex() - this.buffer.readerIndex()));
      } catch (DDSIException e) {
         throw new RuntimeException(e);
      }
    }
}
