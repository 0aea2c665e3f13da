/*
 * Holds host helpers: operating-system flags read once from os.name at class load, a Windows
 * lookup from interface name to NetworkInterface, and rounding up to a power of two. The lookup
 * scans ipconfig output as a small state machine that skips lines up to the named interface's
 * header, then reads on until an IP line or the next header.
 */
package com.quavivex.cafe.ddsi.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class SystemUtils {
    /**
     * Lowercased so the prefix checks below ignore case; the prefixes differ, so at most one flag
     * is true.
     */
    private static final String osName = System.getProperty("os.name").toLowerCase();
    public static final boolean IS_WINDOWS = osName.startsWith("windows");
    public static final boolean IS_MAC = osName.startsWith("mac");
    public static final boolean IS_LINUX = osName.startsWith("linux");

    private static final Logger LOG = Loggers.LOGGER_GENERAL;

	/*
	 * Inspects the output of the ipconfig command to find the IP of the named
	 * interface and returns the network interface bound to that IP.
	 */
    public static NetworkInterface findWindowsInterface(String interfaceName) {

        // A header starts with a word character, contains the name plus optional word characters,
        // and ends with a colon; the name is used as regex text.
        final String IFACE_DECL_REGEX    = "\\w.* "+interfaceName+"\\w*:";
        final String ANY_IFACE_DECL_REGEX = "\\w.*:";
        final String IP_REGEX             = ".*\\sIP.* : (\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?)";
        final Pattern ipPattern        = Pattern.compile(IP_REGEX);
        NetworkInterface iface = null;
        try {
            LOG.debug("Try to find interface {} using ipconfig", interfaceName);
            Process result = Runtime.getRuntime().exec( "ipconfig" );
            BufferedReader output = new BufferedReader(new InputStreamReader(result.getInputStream(),"UTF-8"));
            String line = null;
            boolean found = false;
            while((line = output.readLine()) != null) {
                if (line.matches(IFACE_DECL_REGEX)) {
                    found = true;
                    continue;
                }
                else if (!found)
                    continue;
                else if (line.matches(ANY_IFACE_DECL_REGEX))
                    // One interface declared that is not the one we are looking for
                    break;
                else {
                    Matcher m = ipPattern.matcher(line);
                    // Matches a line containing "IP", then " : ", then four dot-separated groups
                    // of one to three digits, which group 1 captures.
                    if (m.matches()) {
                        // We have check the interface name and we have found the IP
                        String ip = m.group(1);
                        LOG.debug("Found interface \"{}\" with IP: {}", interfaceName, ip);
                        return NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
                    }
                }
            }
            if (found)
                LOG.debug("Interface \"{}\" was found but not its IP", interfaceName);
            else
                LOG.debug("Interface \"{}\" was not found", interfaceName);
        } catch (Throwable e) {
            LOG.warn("Exception executing ipconfig: {}", e );
        }
        // Still null here when no header or IP line was found or anything was thrown.
        return iface;
    }

    /**
     * Smears the highest set bit of x-1 into every lower bit and adds one, e.g. 5 becomes 4, then
     * 7, then 8; 8 stays 8, and 0 gives 0.
     */
    public static int pow2roundup(int x)  {
        if (x < 0)
            return 0;
        --x;
        x |= x >> 1;
        x |= x >> 2;
        x |= x >> 4;
        x |= x >> 8;
        x |= x >> 16;
        return x+1;
    }
}
