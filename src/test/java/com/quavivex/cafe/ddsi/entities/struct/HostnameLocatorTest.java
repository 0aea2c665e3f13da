package com.quavivex.cafe.ddsi.entities.struct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class HostnameLocatorTest {

    private static final byte[] LOOPBACK = { 127, 0, 0, 1 };

    @Test
    void toInetAddressGivesTheResolvedAddress() throws Exception {
        HostnameLocator l = new HostnameLocator(Locator.LOCATOR_KIND_UDPv4, 7400, "localhost");
        assertEquals(InetAddress.getByAddress(LOOPBACK), l.toInetAddress());
    }

    @Test
    void setPortAndSetKindTakeEffect() {
        // The port starts at -1, so equality with the port-7410 locator shows setPort replaced it.
        HostnameLocator l = new HostnameLocator(Locator.LOCATOR_KIND_UDPv4, -1, "localhost");
        l.setKind(Locator.LOCATOR_KIND_TCPv4);
        l.setPort(7410);
        assertEquals(new Locator(Locator.LOCATOR_KIND_TCPv4, 7410, LOOPBACK), l);
    }

    @Test
    void equalPlainLocatorHashesTheSame() {
        HostnameLocator l = new HostnameLocator(Locator.LOCATOR_KIND_UDPv4, 7400, "localhost");
        Locator plain = new Locator(Locator.LOCATOR_KIND_UDPv4, 7400, LOOPBACK);
        assertEquals(plain, l);
        assertEquals(plain.hashCode(), l.hashCode());
    }
}
