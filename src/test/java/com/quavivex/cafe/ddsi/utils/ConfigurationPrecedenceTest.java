package com.quavivex.cafe.ddsi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfigurationPrecedenceTest {

    @Test
    void fileThenSystemPropertiesThenPassedProperties() throws Exception {
        File file = File.createTempFile("vortex_cafe", ".properties");
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file)) {
            w.write("ddsi.network.udp.ttl = 1\n");
            w.write("ddsi.network.receiver.threadPool.size = 1\n");
            w.write("ddsi.network.interface = fromFile\n");
        }
        System.setProperty(DDSIConfiguration.PROPERTIES_PROPERTY_KEY, file.getAbsolutePath());
        System.setProperty("ddsi.network.receiver.threadPool.size", "2");
        System.setProperty("ddsi.network.interface", "fromSystem");
        try {
            Properties passed = new Properties();
            passed.setProperty("ddsi.network.interface", "passed");

            DDSIConfiguration conf = new DDSIConfiguration(passed);

            assertEquals(1, conf.UDP_TTL.value.intValue());
            assertEquals(2, conf.RECEIVER_THREAD_POOL_SIZE.value.intValue());
            assertEquals("passed", conf.NETWORK_INTERFACE.value);
        } finally {
            System.clearProperty(DDSIConfiguration.PROPERTIES_PROPERTY_KEY);
            System.clearProperty("ddsi.network.receiver.threadPool.size");
            System.clearProperty("ddsi.network.interface");
        }
    }
}
