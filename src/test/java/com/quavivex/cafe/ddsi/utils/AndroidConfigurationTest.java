package com.quavivex.cafe.ddsi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * On Android (java.runtime.name "Android Runtime") SystemUtils hands over to SystemUtilsAndroid,
 * which opens configuration files from the app's assets (then res/raw). The test app is
 * src/test/android, packed by aapt into target/android/app.apk (see test_config.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidConfigurationTest {

    private String runtimeName;

    @Before
    public void runAsAndroid() throws Exception {
        // SystemUtils reads java.runtime.name when its class initializes, which happens inside
        // Robolectric's sandbox after this point.
        runtimeName = System.getProperty("java.runtime.name");
        System.setProperty("java.runtime.name", "Android Runtime");
        SystemUtilsAndroid.setContext(RuntimeEnvironment.getApplication());
        resetInstance(); // the instance reads the context once: take this test's application
    }

    @After
    public void restore() throws Exception {
        System.setProperty("java.runtime.name", runtimeName);
        System.clearProperty(DDSIConfiguration.PROPERTIES_PROPERTY_KEY);
        SystemUtilsAndroid.setContext(null);
        resetInstance();
    }

    private static void resetInstance() throws Exception {
        Field instance = SystemUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void configurationIsReadFromTheAppAssets() {
        System.setProperty(DDSIConfiguration.PROPERTIES_PROPERTY_KEY, "vortex_cafe.properties");

        DDSIConfiguration conf = new DDSIConfiguration();

        assertTrue(SystemUtils.Instance() instanceof SystemUtilsAndroid);
        assertEquals(7, conf.UDP_TTL.value.intValue());
        assertEquals(32768, conf.UDP_RECEIVER_BUFFER_SIZE.value.intValue());
    }

    @Test
    public void missingConfigurationFileGivesTheDefaults() {
        System.setProperty(DDSIConfiguration.PROPERTIES_PROPERTY_KEY, "missing_vortex_cafe.properties");

        DDSIConfiguration conf = new DDSIConfiguration();

        assertTrue(SystemUtils.Instance() instanceof SystemUtilsAndroid);
        assertEquals(32, conf.UDP_TTL.value.intValue());
        assertEquals(65536, conf.UDP_RECEIVER_BUFFER_SIZE.value.intValue());
    }
}
