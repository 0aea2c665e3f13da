/*
 * Round-trips agent types through their Helper write and read methods. Each test writes into a
 * DDSIPayloadOutputStream and reads back from a DDSIPayloadInputStream over the written bytes,
 * then checks every field. Covered are NodeInfo's two strings, each branch of the MicrosvcAction
 * union, and UpgradeMicrosvc's string, boolean and byte array.
 */
package com.quavivex.agentv.core.types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quavivex.cafe.ddsi.utils.DDSIPayloadInputStream;
import com.quavivex.cafe.ddsi.utils.DDSIPayloadOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Writes agent IDL types through their Helpers into a payload CDR stream, as a DataWriter does,
 * and reads them back, as a DataReader does.
 */
class AgentTypesCdrTest {

    /**
     * Wraps whatever the output stream's buffer holds at the time of the call, so writing must be
     * finished before this is called.
     */
    private static DDSIPayloadInputStream reread(DDSIPayloadOutputStream out) throws Exception {
        return new DDSIPayloadInputStream(out.getBuffer().toByteBuffer());
    }

    @Test
    void nodeInfoRoundTrip() throws Exception {
        DDSIPayloadOutputStream out = new DDSIPayloadOutputStream();
        NodeInfoHelper.write(out, new NodeInfo("node-1", "4 cores"));
        NodeInfo back = NodeInfoHelper.read(reread(out));
        assertEquals("node-1", back.uuid);
        assertEquals("4 cores", back.info);
    }

    @Test
    void microsvcActionStartRoundTrip() throws Exception {
        MicrosvcActionCase start = new MicrosvcActionCase();
        start.start(new StartMicrosvc("a.jar"));
        DDSIPayloadOutputStream out = new DDSIPayloadOutputStream();
        MicrosvcActionHelper.write(out, new MicrosvcAction(start));
        MicrosvcAction back = MicrosvcActionHelper.read(reread(out));
        // The discriminator must come back as A_START for start() to give the branch value that
        // was written.
        assertEquals(MicrosvcActionKind.A_START, back.action.discriminator());
        assertEquals("a.jar", back.action.start().microsvc);
    }

    @Test
    void microsvcActionStopRoundTrip() throws Exception {
        MicrosvcActionCase stop = new MicrosvcActionCase();
        stop.stop(new StopMicrosvc("b.jar"));
        DDSIPayloadOutputStream out = new DDSIPayloadOutputStream();
        MicrosvcActionHelper.write(out, new MicrosvcAction(stop));
        MicrosvcAction back = MicrosvcActionHelper.read(reread(out));
        assertEquals(MicrosvcActionKind.A_STOP, back.action.discriminator());
        assertEquals("b.jar", back.action.stop().microsvc);
    }

    @Test
    void upgradeMicrosvcRoundTrip() throws Exception {
        DDSIPayloadOutputStream out = new DDSIPayloadOutputStream();
        // Exercises a string, a boolean and an octet array in one struct, in declaration order.
        UpgradeMicrosvcHelper.write(out, new UpgradeMicrosvc("c.jar", true, new byte[] {1, 2, 3}));
        UpgradeMicrosvc back = UpgradeMicrosvcHelper.read(reread(out));
        assertEquals("c.jar", back.microsvc);
        assertEquals(true, back.backup);
        assertArrayEquals(new byte[] {1, 2, 3}, back.payload);
    }
}
