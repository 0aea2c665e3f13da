/*
 * Finds a NetworkInterface by its adapter name on Windows by running ipconfig and scanning its
 * output. The scan finds the line that declares the named adapter and reads the lines below it up
 * to the next declaration. The first IPv4 address found there is resolved with
 * NetworkInterface.getByInetAddress.
 */
package com.quavivex.cafe.ddsi.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/******************************************************************************
 * 
 * SystemUtilsWindows - Windows specific implementation for the SystemUtils class for Windows based systems
 * 
 ***************************************************************************/
public final class SystemUtilsWindows extends SystemUtils {
	private final static Logger LOG = Loggers.LOGGER_GENERAL;

	/******************************************************************************
	 * find an interface using its alias name on Windows
	 *
	 * @param interfaceName
	 *            - the interface we are looking for
	 * @return - the discovered interface
	 ***************************************************************************/
	@Override
	public NetworkInterface findInterfaceWithAliasName(String interfaceName) {
		// Used with String.matches, so the whole line must match. For the name "Ethernet",
		// "Ethernet adapter Ethernet:" matches, but "Ethernet adapter Ethernet 2:" does not,
		// because the space is not a word character.
		final String IFACE_DECL_REGEX = "\\w.* " + Pattern.quote(interfaceName) + "\\w*:";
		final String ANY_IFACE_DECL_REGEX = "\\w.*:";
		final String IP_REGEX = ".*\\sIP.* : (\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?)";

		final Pattern ipPattern = Pattern.compile(IP_REGEX);
		BufferedReader output;
		NetworkInterface iface = null;

		try {
			LOG.debug("Try to find interface {} using ipconfig", interfaceName);
			Process ipconfig = Runtime.getRuntime().exec("ipconfig");

			output = new BufferedReader(new InputStreamReader(ipconfig.getInputStream(), "UTF-8"));
			boolean found = false;
			String line;
			while ((line = output.readLine()) != null) {

				if (line.matches(IFACE_DECL_REGEX)) {
					found = true;
					continue;
				}

				if (!found) {
					continue;
				}

				// The target's own declaration line was already consumed by the continue above.
				// Any later declaration therefore ends the search for this adapter.
				if (line.matches(ANY_IFACE_DECL_REGEX)) {
					// next interface reached: no IP address for this interface
					break;
				}

				Matcher m = ipPattern.matcher(line);
				if (m.matches()) {
					String ip = m.group(1);
					LOG.debug("Found interface \"{}\" with IP: {}", interfaceName, ip);
					InetAddress inetAddress = InetAddress.getByName(ip);
					return NetworkInterface.getByInetAddress(inetAddress);
				}
			}
			if (found) {
				LOG.debug("Interface \"{}\" was found but not its IP", interfaceName);
			} else {
				LOG.debug("Interface \"{}\" was not found", interfaceName);
			}
		} catch (Throwable e) {
			LOG.warn("Exception executing ipconfig: {}", e);
		}

		// The variable is never assigned, so the result is null when no address line matched or
		// when an exception was logged.
		return iface;
	}
}
