/*
 * Checks GUID_t packing: its main method must print three lines whose first and last agree, and a
 * GUID rebuilt from its two long values must equal the original in both equals and hashCode.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class GUIDRoundTripTest {

    @Test
    void mainPrintsTheSameGuidBeforeAndAfterTheRoundTrip() throws Exception {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is swapped for a UTF-8 capture and restored in finally, so a failing main
        // does not leave the real stream redirected.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            GUID_t.main(new String[0]);
        } finally {
            System.setOut(out);
        }

        // \R splits on any line break, so the three-line check holds whatever separator the
        // platform prints.
        String[] lines = captured.toString("UTF-8").trim().split("\\R");
        assertEquals(3, lines.length);
        assertEquals("[640ab201.00002d9b.00000001 00000307]", lines[0]);
        assertEquals("640ab20100002d9b  100000307", lines[1]);
        assertEquals(lines[0], lines[2]);
    }

    @Test
    void guidRebuiltFromItsTwoLongsIsEqual() {
        // An entity id with its top bit set, as the secure builtin endpoints have.
        GUID_t guid = new GUID_t(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, 0xff0003c2);

        // As an int the entity id is negative, so packing it into a long and back must keep its
        // top bits for equality and the hash to match.
        GUID_t back = new GUID_t(guid.getLong1(), guid.getLong2());

        assertEquals(guid, back);
        assertEquals(guid.hashCode(), back.hashCode());
    }
}
