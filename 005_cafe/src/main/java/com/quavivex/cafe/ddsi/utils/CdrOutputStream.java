package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.DDSIException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.CORBA.portable.InputStream;

/**
 * This CDR buffer is used to marshal streams of DDSI bytes when no payload is
 * already known. It sets up the buffer in a needed order and provides utility
 * functions for the specific datatypes.
 */
public final class CdrOutputStream extends CdrBufferStream {

    static final short SMALL_BIG_ENDIAN_FLAG = 0x0000;

    static final short LITTLE_ENDIAN_FLAG = 0x0001;

    /**
     * Construct a new output stream and write the encapsulation header.
     */
    public CdrOutputStream() {
        super();

        /* Write the encapsulation header in big endian order */
        ByteOrder order = ByteOrder.BIG_ENDIAN;
        ChannelBuffer buf = buffer;

        if(order == ByteOrder.BIG_ENDIAN) {
            buf.writeShort(SMALL_BIG_ENDIAN_FLAG);
        } else {
            buf.writeShort(LITTLE_ENDIAN_FLAG);
        }
        buf.writeShort(0x0000);
    }

    /**
     * Create a new input stream from the buffer contents.
     */
    @Override
    public final InputStream create_input_stream() {
		InputStream is = null;
		try {
			is = new EncapsulatedCdrPayload(
					ByteBuffer.wrap(buffer.array(), buffer.readerIndex(),
							buffer.writerIndex() - buffer.readerIndex()));
		} catch (DDSIException e) {
			throw new RuntimeException(e);
		}
		return is;
	}

    private static void writeEncapsulationHeader(final ByteOrder order, ChannelBuffer buf) {
        /* Byte order identifier followed by options 0 */
        if(order == ByteOrder.BIG_ENDIAN) {
            buf.writeShort(SMALL_BIG_ENDIAN_FLAG);
        } else {
            buf.writeShort(LITTLE_ENDIAN_FLAG);
        }
        buf.writeShort(0x0000);
    }
}
