package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.DDSIException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * CDR payload preceded by an encapsulation header whose encoding flag selects
 * the byte order of the data.
 */
public final class EncapsulatedCdrPayload extends CdrStream
{

    public EncapsulatedCdrPayload(ByteBuffer buffer) throws DDSIException
    {
        super(buffer);
        // read the encapsulation header
        short encoding = (short) ((this.buffer.get()) << 8 | (this.buffer.get() & 0xff));
        // Options is a 16-bit value of which the low bits are shared by all
        // encodings and the high byte is specific to the encoding. So just
        // skip.
        this.buffer.get();
        this.buffer.get();
        if (encoding == 0) {
            this.buffer.order(ByteOrder.BIG_ENDIAN);
        } else if (encoding == 1) {
            this.buffer.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            throw new DDSIException("Unsupported encoding flag (" + encoding
                    + ") for CacheChange payload.");
        }
        // This is recorded after the 4-byte header, so positions count from the start of the data.
        startPosition = this.buffer.position();
    }

    private EncapsulatedCdrPayload(byte[] serializedPayload) throws Exception
    {
        this(ByteBuffer.wrap(serializedPayload));
    }

    /**
     * This repeats the constructor's header handling but leaves startPosition unchanged.
     */
    private void readEncodingHeader() throws DDSIException
    {
        short encoding =
                (short) ((buffer.get()) << 8 | (buffer.get() & 0xff));
        // Options is a 16-bit value of which the low bits are shared by all
        // encodings and the high byte is specific to the encoding. So just
        // skip.
        buffer.get();
        buffer.get();
        if (encoding == 0) {
            buffer.order(ByteOrder.BIG_ENDIAN);
        } else if (encoding == 1) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            throw new DDSIException("Unsupported encoding flag (" + encoding
                    + ") for CacheChange payload.");
        }
    }
}
