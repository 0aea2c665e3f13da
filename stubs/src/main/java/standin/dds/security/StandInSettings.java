/*
 * Stand-in for the DDS Security plugins (Authentication, AccessControl, Cryptography), which no
 * registry serves. This package is a small but working replacement, loaded by class name from the
 * ddsi.security.authClassName / accessCtrlClassName / cryptoClassName settings.
 */
package standin.dds.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.omg.dds.security.DataHolder;
import org.omg.dds.security.Property;

/**
 * Settings of the stand-in plugins. The plugins are built through no-argument constructors, so
 * they read their settings (prefix "dds.sec.standin.") from system properties, or else from the
 * configuration file the program reads: the file or URL named by the system property
 * "vortex_cafe.properties", otherwise "vortex_cafe.properties" on the classpath.
 * <ul>
 * <li>dds.sec.standin.auth.identity - subject name of the local participant (required)</li>
 * <li>dds.sec.standin.auth.psk - pre-shared secret proving membership in the handshake (required)</li>
 * <li>dds.sec.standin.auth.trusted - comma-separated subject patterns accepted as remote identities (default any)</li>
 * <li>dds.sec.standin.access.allow - comma-separated subject patterns granted access (default any)</li>
 * <li>dds.sec.standin.access.deny - comma-separated subject patterns refused (default none)</li>
 * <li>dds.sec.standin.access.domains - comma-separated domain ids a local participant may join (default any)</li>
 * <li>dds.sec.standin.access.allow_unauthenticated - true to let unauthenticated participants in (default false)</li>
 * </ul>
 * Patterns are subject names where '*' matches any run of characters.
 */
public final class StandInSettings {

    public static final String PREFIX = "dds.sec.standin.";
    /** System property naming the configuration file, and the file's default name on the classpath. */
    public static final String CONFIG_FILE_PROPERTY = "vortex_cafe.properties";

    public static final String AUTH_IDENTITY = PREFIX + "auth.identity";
    public static final String AUTH_PSK = PREFIX + "auth.psk";
    public static final String AUTH_TRUSTED = PREFIX + "auth.trusted";
    public static final String ACCESS_ALLOW = PREFIX + "access.allow";
    public static final String ACCESS_DENY = PREFIX + "access.deny";
    public static final String ACCESS_DOMAINS = PREFIX + "access.domains";
    public static final String ACCESS_ALLOW_UNAUTHENTICATED = PREFIX + "access.allow_unauthenticated";

    private StandInSettings() {
    }

    public static String get(String key) {
        String v = System.getProperty(key);
        if (v == null) {
            v = configFile().getProperty(key);
        }
        return v == null ? "" : v.trim();
    }

    /** The configuration file, read on each call so that a changed file applies to the next participant. */
    private static Properties configFile() {
        Properties p = new Properties();
        String name = System.getProperty(CONFIG_FILE_PROPERTY);
        InputStream in = null;
        try {
            if (name == null) {
                in = StandInSettings.class.getResourceAsStream("/" + CONFIG_FILE_PROPERTY);
            } else if (new File(name).isFile()) {
                in = new FileInputStream(name);
            } else {
                in = new URL(name).openStream();
            }
            if (in != null) {
                p.load(in);
            }
        } catch (IOException e) {
            // no readable file: system properties only
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return p;
    }

    public static List<String> list(String key) {
        List<String> result = new ArrayList<String>();
        for (String s : get(key).split(",")) {
            if (!s.trim().isEmpty()) {
                result.add(s.trim());
            }
        }
        return result;
    }

    /** True if the name matches one of the patterns ('*' is a wildcard). */
    public static boolean matchesAny(String name, List<String> patterns) {
        for (String p : patterns) {
            if (matches(name, p)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matches(String name, String pattern) {
        String[] parts = pattern.split("\\*", -1);
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                re.append(".*");
            }
            re.append(java.util.regex.Pattern.quote(parts[i]));
        }
        return name != null && name.matches(re.toString());
    }

    /** String property of a token, or null. */
    public static String property(DataHolder token, String key) {
        if (token == null || token.stringProperties == null) {
            return null;
        }
        Set<Property> props = token.stringProperties;
        for (Property p : props) {
            if (key.equals(p.key)) {
                return p.value;
            }
        }
        return null;
    }
}
