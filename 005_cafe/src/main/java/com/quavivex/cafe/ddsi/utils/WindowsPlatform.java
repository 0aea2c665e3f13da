/*
 * Finds a network interface on Windows. It runs the ipconfig command, finds the output section
 * whose header names the interface, and maps the first address in that section that looks like
 * IPv4 back to a NetworkInterface. Any failure gives null.
 */
package com.quavivex.cafe.ddsi.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class WindowsPlatform extends PlatformSupport {

    private static final Logger LOG = Loggers.ROOT;

    @Override
    public final NetworkInterface findInterfaceByName(String interfaceName) {
        // EXTERNAL COMMAND EXECUTION:
        //     try to use command line ipconfig utility in order to
        //     get interface ip address given name, then lookup interface.

        String interfaceFound = "\\w.* " + Pattern.quote(interfaceName) + "\\w*:";
        String ip = ".*\\sIP.* : (\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?)";

        Pattern pattern = Pattern.compile(ip);
        Matcher matcher = null;

        try {
            LOG.debug("Try to find interface {} using ipconfig", interfaceName);
            Process ipconfig = Runtime.getRuntime().exec("ipconfig");
            BufferedReader br = new BufferedReader(new InputStreamReader(ipconfig.getInputStream(), "UTF-8"));

            boolean isFound = false;
            String line = ""; // EOF becomes null

            while ((line = br.readLine()) != null) {
                // interfaceName is quoted, so its metacharacters match literally. "Ethernet" also
                // matches "Ethernet adapter Ethernet2:".
                if (line.matches(interfaceFound)) {
                    isFound = true;
                }
                else if (!isFound) {
                    continue;
                }
                else if (line.matches("\\w.*:")) {
                    break;
                }
                else if ((matcher = pattern.matcher(line)).matches()) {
                    String ipFromCommand = matcher.group(1);
                    LOG.debug("Found interface \"{}\" with IP: {}", interfaceName, ipFromCommand);
                    return NetworkInterface.getByInetAddress(InetAddress.getByName(ipFromCommand));
                }
            }

            if (isFound) {
                LOG.debug("Interface \"{}\" was found but not its IP", interfaceName);
            }
            else {
                LOG.debug("Interface \"{}\" was not found", interfaceName);
            }

        }
        catch (Throwable t) {
            // Throwable is caught, so any failure to start the command, read its output or resolve
            // the address is only logged, and null follows.
            LOG.warn("Exception executing ipconfig: {}", t);
        }
        return null;
    }
}
