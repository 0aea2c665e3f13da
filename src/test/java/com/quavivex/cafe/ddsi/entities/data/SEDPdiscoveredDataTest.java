/*
 * Checks that SEDP reader and writer discovery data survive serialization to a payload and parsing
 * into a fresh object of the same form. Both forms are filled by one helper and compared by
 * another, so the only field checked separately is expectsInlineQoS, which is set to true before
 * sending in every test. The IPv6 test adds a second unicast locator after the shared one and
 * expects both back in that order.
 */
package com.quavivex.cafe.ddsi.entities.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;

import java.net.InetAddress;

import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.jupiter.api.Test;

/**
 * SEDP endpoint data written as a parameter list and read back: the reader form carries
 * expectsInlineQoS, the writer form never does; an IPv6 locator keeps its address.
 */
class SEDPdiscoveredDataTest {

    private static final byte[] PREFIX = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    private static final Locator UNICAST = new Locator(Locator.LOCATOR_KIND_UDPv4, 7411,
            InetAddress.getLoopbackAddress().getAddress());

    /**
     * Gives either data form the same fixed GUID, names, locator and a true expectsInlineQoS, so
     * any difference after the round trip comes from the form and not from the input.
     */
    private static void fill(SEDPdiscoveredData data) {
        data.setRemoteGuid(new GUID_t(PREFIX, 0x304));
        data.setTopic_name("Topic");
        data.setType_name("Type");
        data.setExpectsInlineQoS(true);
        data.addUnicastLocator(UNICAST);
    }

    /**
     * Compares every field that fill sets except expectsInlineQoS; the locator check is on the
     * whole array, so an extra or duplicated locator fails it.
     */
    private static void assertSameEndpoint(SEDPdiscoveredData read) {
        assertEquals(new GUID_t(PREFIX, 0x304), read.getRemoteGuid());
        assertEquals("Topic", read.getTopic_name());
        assertEquals("Type", read.getType_name());
        assertArrayEquals(new Locator[] {UNICAST}, read.getUnicastLocatorList());
    }

    @Test
    void readerDataRoundTripKeepsExpectsInlineQoS() {
        SEDPdiscoveredReaderData sent = new SEDPdiscoveredReaderData();
        fill(sent);
        ChannelBuffer payload = sent.getSerializedPayload();

        SEDPdiscoveredReaderData read = new SEDPdiscoveredReaderData();
        read.readPayLoad(payload, new ReceiverContextImpl());

        assertSameEndpoint(read);
        assertTrue(read.isExpectsInlineQoS());
    }

    @Test
    void writerDataRoundTripDropsExpectsInlineQoS() {
        SEDPdiscoveredWriterData sent = new SEDPdiscoveredWriterData();
        fill(sent);
        ChannelBuffer payload = sent.getSerializedPayload();

        SEDPdiscoveredWriterData read = new SEDPdiscoveredWriterData();
        read.readPayLoad(payload, new ReceiverContextImpl());

        assertSameEndpoint(read);
        // The writer was filled with true, so false here shows that the flag does not come back
        // through the writer form.
        assertFalse(read.isExpectsInlineQoS());
    }

    @Test
    void ipv6LocatorRoundTrip() throws Exception {
        Locator ipv6 = new Locator(Locator.LOCATOR_KIND_UDPv6, 7411, InetAddress.getByName("::1").getAddress());
        SEDPdiscoveredWriterData sent = new SEDPdiscoveredWriterData();
        fill(sent);
        sent.addUnicastLocator(ipv6);
        ChannelBuffer payload = sent.getSerializedPayload();

        SEDPdiscoveredWriterData read = new SEDPdiscoveredWriterData();
        read.readPayLoad(payload, new ReceiverContextImpl());

        // Order matters: the IPv4 locator from fill must come first and the one added afterwards
        // second, with its 16-byte address unchanged.
        assertArrayEquals(new Locator[] {UNICAST, ipv6}, read.getUnicastLocatorList());
    }
}
