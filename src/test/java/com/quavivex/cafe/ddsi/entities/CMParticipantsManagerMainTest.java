/*
 * Swaps System.out for a UTF-8 buffer while CMParticipantsManager.main runs, then compares the
 * first two captured lines with InetAddress.getLocalHost() and its getHostName().
 */
package com.quavivex.cafe.ddsi.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * CMParticipantsManager.main prints the local host (name/address) and then its host name.
 */
public class CMParticipantsManagerMainTest {

    @Test
    void mainPrintsTheLocalHostName() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            CMParticipantsManager.main(new String[0]);
        } finally {
            // Restored in finally, so a main that throws does not leave later tests writing into
            // the capture buffer.
            System.setOut(out);
        }
        // \R matches any line break, so LF and CRLF output split the same way.
        String[] lines = captured.toString(StandardCharsets.UTF_8.name()).split("\\R");
        InetAddress local = InetAddress.getLocalHost();
        assertTrue(lines.length >= 2, "two lines expected, got: " + captured);
        assertEquals(local.toString(), lines[0]);
        assertEquals(local.getHostName(), lines[1]);
    }
}
