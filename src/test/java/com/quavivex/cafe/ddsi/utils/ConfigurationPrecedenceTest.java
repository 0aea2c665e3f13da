/*
 * Checks where DDSIConfiguration takes its settings from and which source wins: a properties file
 * named by a system property, system properties over that file, and Properties passed to the
 * constructor over both. Each key is set at just the levels needed to show the winner. A second
 * test passes an external network address given as a bare IPv6 literal and checks the locator
 * built from it.
 */
package com.quavivex.cafe.ddsi.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quavivex.cafe.ddsi.entities.struct.Locator;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfigurationPrecedenceTest {

    private static final String FILE_KEY = DDSIConfiguration.PROPERTIES_PROPERTY_KEY;
    private static final String POOL_KEY = "ddsi.network.receiver.threadPool.size";
    private static final String IFACE_KEY = "ddsi.network.interface";

    @Test
    void fileThenSystemPropertiesThenPassedProperties() throws Exception {
        // A temporary file that plays the properties file; it is deleted when the JVM exits.
        File file = File.createTempFile("vortex_cafe", ".properties");
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file)) {
            // The TTL is set only in the file, so the file's value 1 must survive.
            w.write("ddsi.network.udp.ttl = 1\n");
            w.write(POOL_KEY + " = 1\n");
            w.write(IFACE_KEY + " = fromFile\n");
        }
        // The build may set some of these keys itself (e.g. the loopback interface): put them back.
        Properties saved = (Properties) System.getProperties().clone();
        // Point the configuration at the temporary file, then set the pool size and interface here
        // so they compete with the file.
        System.setProperty(FILE_KEY, file.getAbsolutePath());
        System.setProperty(POOL_KEY, "2");
        System.setProperty(IFACE_KEY, "fromSystem");
        try {
            Properties passed = new Properties();
            passed.setProperty(IFACE_KEY, "passed");

            DDSIConfiguration conf = new DDSIConfiguration(passed);

            // The TTL comes from the file, the pool size from the system property (2 over 1), and
            // the interface from the passed Properties over both others.
            assertEquals(1, conf.UDP_TTL.value.intValue());
            assertEquals(2, conf.RECEIVER_THREAD_POOL_SIZE.value.intValue());
            assertEquals("passed", conf.NETWORK_INTERFACE.value);
        } finally {
            // Restores only the three keys this test touched: a saved value is put back and a key
            // that was absent is cleared.
            for (String key : new String[] {FILE_KEY, POOL_KEY, IFACE_KEY}) {
                if (saved.getProperty(key) != null) {
                    System.setProperty(key, saved.getProperty(key));
                } else {
                    System.clearProperty(key);
                }
            }
        }
    }

    @Test
    void externalAddressMayBeAnIpv6LiteralWithoutPort() throws Exception {
        Properties passed = new Properties();
        passed.setProperty("ddsi.discovery.externalNetworkAddresses", "::1");

        DDSIConfiguration conf = new DDSIConfiguration(passed);

        // One address gives exactly one locator.
        assertEquals(1, conf.PUBLIC_LOCATORS.value.locators.size());
        Locator locator = conf.PUBLIC_LOCATORS.value.locators.iterator().next();
        assertArrayEquals(InetAddress.getByName("::1").getAddress(), locator.getAddress());
        // The literal has no port, so the locator keeps -1; the colons in ::1 must not be read as
        // a host:port separator.
        assertEquals(-1, locator.getPort());
    }
}
