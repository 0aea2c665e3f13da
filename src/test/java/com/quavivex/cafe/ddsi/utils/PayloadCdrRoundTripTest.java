/*
 * Writes values through DDSIPayloadOutputStream and reads them back through the input stream it
 * creates. The test checks the length of the 4-byte header, that CDR alignment is counted from
 * after that header, and that every value reads back in order with nothing left over.
 */
package com.quavivex.cafe.ddsi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.portable.InputStream;

class PayloadCdrRoundTripTest {

    @Test
    void payloadIsHeaderThenCdrAlignedAfterTheHeader() throws Exception {
        DDSIPayloadOutputStream out = new DDSIPayloadOutputStream();
        out.write_octet((byte) 7);
        out.write_longlong(123456789012345L);
        out.write_string("h\u00e9llo");
        out.write_short((short) -3);

        // 4 header bytes, octet, 7 padding bytes (8-alignment counted after the header), long long,
        // string (length, 6 UTF-8 bytes, NUL), 1 padding byte, short.
        assertEquals(4 + 1 + 7 + 8 + 4 + 7 + 1 + 2, out.getBuffer().readableBytes());
        // The first two bytes of the header read as 0.
        assertEquals(0, out.getBuffer().getShort(0));

        InputStream in = out.create_input_stream();
        assertEquals(7, in.read_octet());
        assertEquals(123456789012345L, in.read_longlong());
        assertEquals("h\u00e9llo", in.read_string());
        assertEquals(-3, in.read_short());
        // Nothing is left after the last read, so the reads used up the padding and no extra bytes
        // were written.
        assertEquals(0, in.available());
    }
}
