/*
 * Typed configuration entries that each hold a key, a fixed default and a current value, turn text
 * into that value through parseValue and turn it back into text through stringValue. Each nested
 * subclass handles one value type: strings and IP addresses, ints, booleans, char, int and byte
 * arrays, byte order, durations and several forms of network locator list. The locator options use
 * the shared static parseLocators or parseHostnameLocators, which split on commas and a port
 * colon. Their stringValue output uses the same separators, so it can be parsed again. reset puts
 * the default back, and isDefault compares the current value against it.
 */
package com.quavivex.cafe.ddsi.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.omg.dds.core.Duration;

import com.quavivex.cafe.ddsi.core.DurationImpl;
import com.quavivex.cafe.ddsi.entities.struct.HostLocator;
import com.quavivex.cafe.ddsi.entities.struct.Locator;

public abstract class ConfigOption<TYPE> {

	public final String key;
	public final TYPE defaultValue;
	/**
	 * Public and mutable; each subclass's parseValue writes it, and reset restores defaultValue.
	 */
	public TYPE value;

	public ConfigOption(String key, TYPE defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
		value = defaultValue;
	}

	public final void reset() {
		value = defaultValue;
	}

	/**
	 * With a null default, only a null value counts as default; otherwise equals decides, which
	 * for the array-typed subclasses compares references, so a freshly parsed array is not default
	 * even when its contents match.
	 */
	public final boolean isDefault() {
		if (defaultValue == null) {
			return value == null;
		} else {
			return defaultValue.equals(value);
		}
	}

	public String toString() {
		return key + " = " + stringValue();
	}

	abstract public String typeName();

	abstract protected void parseValue(String text)
			throws Exception;

	/**
	 * A null value and a zero-length array both print as empty text; anything else uses its own
	 * toString, which is why the array and collection subclasses override this.
	 */
	public String stringValue() {
		if (value == null
				|| (value.getClass().isArray() && Array.getLength(value) == 0)) {
			return "";
		}
		return value.toString();
	}

	static public class StringOption extends ConfigOption<String> {

		@Override
		public String typeName() {
			return "String";
		}

		public StringOption(String key, String defaultValue) {
			super(key, defaultValue);
		}

		@Override
		protected void parseValue(String text) throws Exception {
			value = text;
		}
	}

	static final public class IpAddressOption extends StringOption {
		@Override
		public String typeName() {
			return "String (IP address)";
		}

		/**
		 * Raw bytes of the resolved value, 4 for IPv4 or 16 for IPv6, kept alongside the text in
		 * value.
		 */
		public byte[] address;

		public IpAddressOption(String key, String defaultValue) {
			super(key, defaultValue);
			// The default is resolved right away, which may mean a name lookup; on failure only a
			// stack trace is printed and address stays null.
			try {
				address = InetAddress.getByName(value).getAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void parseValue(String text) throws Exception {
			// value must be set first because the resolve below reads it; if resolution throws,
			// value already holds the new text while address keeps the previous bytes.
			super.parseValue(text);
			address = InetAddress.getByName(value).getAddress();
		}
	}

	static public class IntOption extends ConfigOption<Integer> {
		@Override
		public final String typeName() {
			return "int";
		}

		public IntOption(String key, int defaultValue) {
			super(key, defaultValue);
		}

		@Override
		protected void parseValue(String text) throws Exception {
			// Integer's string constructor accepts only decimal text with an optional sign and
			// throws NumberFormatException for text such as ' 5' or '5.0'.
			value = new Integer(text);
		}
	}

	static final public class NonNegativeIntOption extends IntOption {

		public NonNegativeIntOption(String key) {
			super(key, 3);
		}

		@Override
		protected void parseValue(String text) throws Exception {
			value = new Integer(text);
			// Any negative input, e.g. '-1', is stored as Integer.MAX_VALUE, so parsing never
			// leaves a negative value.
			if (value < 0) {
				value = Integer.MAX_VALUE;
			}
		}
	}

	static final public class BooleanOption extends ConfigOption<Boolean> {
		@Override
		public String typeName() {
			return "boolean";
		}

		public BooleanOption(String key, boolean defaultValue) {
			super(key, defaultValue);
		}

		@Override
		protected void parseValue(String text) throws Exception {
			// Yields true only for 'true' in any letter case; every other text, including empty,
			// gives false rather than an error.
			value = new Boolean(text);
		}
	}

	static final public class CharArrayOption extends ConfigOption<char[]> {
		@Override
		public String typeName() {
			return "char[]";
		}

		public CharArrayOption(String key) {
			super(key, null);
		}

		@Override
		protected void parseValue(String text) throws Exception {
			// Null or empty text clears the value to null instead of storing an empty array.
			if (text != null && !text.isEmpty()) {
				value = text.toCharArray();
			} else {
				value = null;
			}
		}

		@Override
		public String toString() {
			// Shows a fixed mask whenever a value is set, while stringValue below still returns
			// the plain characters.
			return key + ((value == null) ? " = " : " = ********");
		}

		@Override
		public String stringValue() {
			if (value == null) {
				return "";
			}
			return new String(value);
		}
	}

	static final public class IntArrayOption extends ConfigOption<int[]> {
		@Override
		public String typeName() {
			return "int[]";
		}

		static private String separator = ",";

		private IntArrayOption(String key, int[] defaultValue) {
			super(key, defaultValue);
		}

		@Override
		protected void parseValue(String text) throws Exception {
			// Fields are not trimmed, so '1,2,3' gives {1, 2, 3} but '1, 2' throws
			// NumberFormatException on ' 2'.
			String[] fields = text.split(separator);
			int[] result = new int[fields.length];
			for (int i = 0; i < fields.length; i++) {
				result[i] = Integer.parseInt(fields[i]);
			}
			value = result;
		}

		@Override
		public String stringValue() {
			if (value == null) {
				return "";
			}
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < value.length; i++) {
				if (i > 0) {
					text.append(separator);
				}
				text.append(value[i]);
			}
			return text.toString();
		}
	}

	static final public class ByteArrayOption extends ConfigOption<byte[]> {
		@Override
		public String typeName() {
			return "byte[]";
		}

		public ByteArrayOption(String key, byte[] defaultValue) {
			super(key, defaultValue);
		}

		@Override
		protected void parseValue(String text) throws Exception {
			// Checked before the optional 0x prefix is removed; the prefix has two chars, so
			// removing it does not change parity.
			if (text.length() % 2 != 0) {
				throw new Exception(
						"Not a valid byte array (an even number of chars is expected): "
								+ text);
			}
			if (!text.matches("(0x)?[0-9a-fA-F]+")) {
				throw new Exception(
						"Not a valid hexadecimal number (only 0-9 and A-F characters are expected: "
								+ text);
			}
			if (text.startsWith("0x")) {
				text = text.substring(2);
			}
			byte[] result = new byte[text.length() / 2];
			for (int i = 0; i < text.length(); i += 2) {
				// Each pair of hex digits becomes one byte: '0AFF' gives {10, -1}, since parseInt
				// returns 255 and the byte cast wraps it.
				result[i / 2] = (byte) Integer.parseInt(
						text.substring(i, i + 2), 16);
			}
			value = result;
		}

		@Override
		public String stringValue() {
			return BufferHelper.BufferToHexaString(value);
		}

	}

	static final public class ByteOrderOption extends ConfigOption<ByteOrder> {
		@Override
		public String typeName() {
			return ByteOrder.class.getName();
		}

		public ByteOrderOption(String key, ByteOrder defaultValue) {
			super(key, defaultValue);
		}

		@Override
		protected void parseValue(String text) throws Exception {
			// The two names are matched regardless of case; any other text is rejected.
			if (text.equalsIgnoreCase("LITTLE_ENDIAN")) {
				value = ByteOrder.LITTLE_ENDIAN;
			} else if (text.equalsIgnoreCase("BIG_ENDIAN")) {
				value = ByteOrder.BIG_ENDIAN;
			} else {
				throw new Exception("Not a valid ByteOrder (" + text + ")");
			}
		}
	}

	static final public class DurationOption extends ConfigOption<Duration> {
		@Override
		public String typeName() {
			return "Duration";
		}

		/**
		 * Input is rounded to ten significant digits before being split into seconds and
		 * nanoseconds.
		 */
		static private MathContext mathContext = new MathContext(10);
		static private BigDecimal nanosPerSecond = new BigDecimal(1000000000);

		public DurationOption(String key, Duration defaultValue) {
			super(key, defaultValue);
		}

		@Override
		protected void parseValue(String text) throws Exception {
			try {
				BigDecimal duration = new BigDecimal(text, mathContext);
				int seconds = duration.intValue();
				// The integer part becomes the seconds and the fraction times one billion becomes
				// the nanoseconds, so '1.5' gives 1 s and 500000000 ns; a negative integer part
				// such as '-1' selects the infinite duration instead.
				if (seconds >= 0) {
					long nanos = duration.add(new BigDecimal(seconds).negate()).multiply(nanosPerSecond).intValue();
					value = new DurationImpl(seconds, nanos);
				} else {
					value = DurationImpl.infinite();
				}
			} catch (Exception e) {
				throw new NumberFormatException("Not a valid Duration ("
						+ e.getMessage() + ")");
			}
		}
	}

	static final public class PlainLocatorListOption extends
			ConfigOption<Collection<Locator>> {

		@Override
		public String typeName() {
			return "String (list of locators)";
		}

		private int locatorKind;

		public PlainLocatorListOption(String key,
				Collection<Locator> defaultValue) {
			super(key, defaultValue);
		}

		@Override
		final protected void parseValue(String text) throws Exception {
			// A port is required and kind 1 is passed, so parseLocators stores IPv6 addresses with
			// kind 2.
			value = ConfigOption.parseLocators(text,
					1,
					ConfigOption.PortPolicy.MANDATORY);
		}

		@Override
		public final String stringValue() {
			return formatListContents(value);
		}

	}

	static final public class LocatorListsOption
			extends
				ConfigOption<Collection<Collection<Locator>>> {

		@Override
		public String typeName() {
			return "String (list of list of locators)";
		}

		private int locatorKind;

		public LocatorListsOption(String key,
				Collection<Collection<Locator>> defaultValue) {
			super(key, defaultValue);
		}

		@Override
		final protected void parseValue(String text) throws Exception {
			// Text outside brackets yields one single-entry list per locator, and each bracketed
			// group yields one list holding all its locators, in input order. For example,
			// 'a:1,b:2[c:3,d:4]e:5' gives [a:1], [b:2], [c:3,d:4], [e:5]. Every locator needs a
			// port and uses kind 4, or 8 for IPv6.
			value = new ArrayList<Collection<Locator>>();
			int i = 0;
			while (i < text.length()) {
				int openOption = text.indexOf('[', i);
				if (openOption != -1) {
					Collection<Locator> reachableTheOtherWay = ConfigOption
							.parseLocators(text.substring(i, openOption),
									4, PortPolicy.MANDATORY);
					for (Locator r : reachableTheOtherWay) {
						Collection<Locator> intIfHead = new ArrayList<Locator>(
								1);
						intIfHead.add(r);
						value.add(intIfHead);
					}
					int closedOption = text.indexOf(']', openOption);
					value.add(ConfigOption.parseLocators(
							text.substring(openOption + 1, closedOption),
							4, PortPolicy.MANDATORY));
					// Resume after the closing bracket so that the next unbracketed stretch and
					// group are handled on the next pass.
					i = closedOption + 1;

				} else {
					Collection<Locator> unshieldedInterfaces = ConfigOption
							.parseLocators(text.substring(i),
									4, PortPolicy.MANDATORY);
					for (Locator r : unshieldedInterfaces) {
						Collection<Locator> intIfHead = new ArrayList<Locator>(
								1);
						intIfHead.add(r);
						value.add(intIfHead);
					}
					// No further '[' remains, so the whole rest of the text was consumed in this
					// branch.
					break;
				}
			}
		}

		@Override
		public final String stringValue() {
			// Each inner list is printed in brackets, e.g. '[a:1][c:3,d:4]', which parseValue
			// reads back to the same lists because a bracketed single entry parses like an
			// unbracketed one.
			return formatNestedLists(value);
		}
	}

	/**
	 * Offers support for a "locator list" option that provides for literals
	 * "none" and "local"
	 */
	static public class LocatorListOption
			extends
				ConfigOption<ReachableLocators> {

		@Override
		public final String typeName() {
			return "String (list of locators)";
		}

		protected PortPolicy portPolicy;
		private final int locatorKind;

		public LocatorListOption(String key, ReachableLocators defaultValue,
				int locatorKind) {
			super(key, defaultValue);
			this.locatorKind = locatorKind;
			// Ports are optional by default; a subclass may replace this policy after this
			// constructor runs.
			portPolicy = PortPolicy.OPTIONAL;
		}

		@Override
		final protected void parseValue(String text) throws Exception {
			// Both keywords are checked case-insensitively before any locator parsing: 'none'
			// gives an empty list with the flag false, 'local' an empty list with the flag true.
			if (text.equalsIgnoreCase("none")) {
				value = new ReachableLocators(false,
						new ArrayList<Locator>(0));
				return;
			}
			if (text.equalsIgnoreCase("local")) {
				value = new ReachableLocators(true, new ArrayList<Locator>());
				return;
			}
			Collection<Locator> interfaces = ConfigOption.parseLocators(text,
					locatorKind, portPolicy);
			value = new ReachableLocators(false, interfaces);
		}

		@Override
		public final String stringValue() {
			// If the value's text contains '[', only the part between the first '[' and the first
			// ']' is returned, dropping the brackets of a list rendering; otherwise the whole text
			// is returned.
			String asString = value.toString();
			if (asString.indexOf('[') >= 0) {
				return asString.substring(asString.indexOf('[') + 1,
						asString.indexOf(']'));
			}
			return asString;
		}
	}

	public static final class ForbiddenPortLocatorListOption extends LocatorListOption {

		private ForbiddenPortLocatorListOption(String key, ReachableLocators defaultValue, int locatorKind) {
			super(key, defaultValue, locatorKind);
			// Set after super so it replaces the OPTIONAL policy chosen there; parsing then
			// rejects any locator that carries a port.
			this.portPolicy = PortPolicy.FORBIDDEN;
		}

	}

	static private final String LIST_SEPARATOR = ",";
	static private final String PORT_SEPARATOR = ":";

	/**
	 * MANDATORY rejects locators without a port, FORBIDDEN rejects locators with one, and OPTIONAL
	 * accepts both.
	 */
	static enum PortPolicy {
		MANDATORY, OPTIONAL, FORBIDDEN, ;
	}

	/**
	 * Splits on commas, trims each entry and skips empty ones, so ' a:1 , ,b:2 ' yields two
	 * locators. Each host is resolved to raw address bytes, which may involve a name lookup, and
	 * any error is wrapped in an Exception naming the entry.
	 */
	static protected Collection<Locator> parseLocators(String text,
			int locatorKind, ConfigOption.PortPolicy portPolicy)
			throws Exception {
		Collection<Locator> addresses = new ArrayList<Locator>();
		for (String locator : text.split(LIST_SEPARATOR)) {
			locator = locator.trim();
			if (!locator.isEmpty()) {
				try {
					// The last ':' separates host from port, except in an unbracketed IPv6
					// literal, which carries no port.
					int portIndex = locator.lastIndexOf(PORT_SEPARATOR);
					// Without a required port, several colons and no "]:" mean a bare IPv6 address.
					if (portPolicy != PortPolicy.MANDATORY
							&& locator.indexOf(PORT_SEPARATOR) != portIndex
							&& locator.charAt(portIndex - 1) != ']') {
						// For example, '::1' has colons at 0 and 1 and no ']' before the last one,
						// so it is taken whole as an address; in '[::1]:7400' a ']' precedes the
						// last colon, so the port is kept.
						portIndex = -1;
					}
					byte[] address;
					long port = -1L;
					if (portIndex == -1) {
						// This exception is thrown inside the try, so the catch below wraps it
						// again under the generic message.
						if (portPolicy == PortPolicy.MANDATORY) {
							throw new Exception(
									"Unable to parse Locator '"
											+ locator
											+ "' (expected format is 'host:port')");
						}
						address = InetAddress.getByName(locator)
								.getAddress();
					} else {
						address = InetAddress
								.getByName(
										locator.substring(0, portIndex))
								.getAddress();
						if (portPolicy == PortPolicy.FORBIDDEN) {
							throw new Exception(
									"Problem parsing Locator '"
											+ locator
											+ "' (port is forbidden)");
						} else {
							// The text after the last colon must parse as a long; otherwise the
							// catch wraps the NumberFormatException.
							port = Long
									.parseLong(locator.substring(portIndex + 1));
						}
					}
					int effectiveLocatorKind = locatorKind;
					// Kinds 1 and 4 become 2 and 8 when the address has more than four bytes; any
					// other kind passes through unchanged.
					if (address.length > 4
							&& ((locatorKind == 1) || (locatorKind == 4))) {
						// should be for IPv6
						effectiveLocatorKind = locatorKind << 1;
					}
					addresses.add(new Locator(effectiveLocatorKind,
							port, address));
				} catch (Throwable t) {
					throw new Exception("Unable to parse Locator '"
							+ locator + "'", t);
				}
			}
		}
		return addresses;
	}

	/**
	 * Unlike parseLocators, host names are kept as text and never resolved, and every entry must
	 * carry a port.
	 */
	static protected Collection<HostLocator> parseHostnameLocators(
			String text, int locatorKind) throws Exception {
		Collection<HostLocator> addresses = new ArrayList<HostLocator>();
		for (String locator : text.split(LIST_SEPARATOR)) {
			locator = locator.trim();
			if (!locator.isEmpty()) {
				int portIndex = locator.lastIndexOf(PORT_SEPARATOR);
				// This check sits outside the try, so its message reaches the caller unwrapped:
				// 'host' fails here, while 'host:abc' fails inside the try on the port.
				if (portIndex == -1) {
					throw new Exception(
							"Unable to parse Locator '"
									+ locator
									+ "' (expected format is 'hostname:port')");
				}
				try {
					long port = Long.parseLong(locator
							.substring(portIndex + 1));
					String hostname = locator.substring(0, portIndex);
					addresses.add(new HostLocator(locatorKind,
							port, hostname));
				} catch (Throwable t) {
					throw new Exception("Unable to parse Locator '"
							+ locator + "'", t);
				}
			}
		}
		return addresses;
	}

	static final public class HostnameLocatorListOption extends
			ConfigOption<Collection<HostLocator>> {

		@Override
		public String typeName() {
			return "String (list of hostnameLocators)";
		}

		private final int locatorKind;

		private HostnameLocatorListOption(String key,
				Collection<HostLocator> defaultValue, int locatorKind) {
			super(key, defaultValue);
			this.locatorKind = locatorKind;
		}

		@Override
		final protected void parseValue(String text) throws Exception {
			value = ConfigOption.parseHostnameLocators(text, locatorKind);
		}

		@Override
		public final String stringValue() {
			return formatListContents(value);
		}
	}

	/**
	 * Both helpers return 4 bytes for an IPv4 address and 16 for IPv6.
	 */
	static private byte[] resolveAddress(String text) throws UnknownHostException {
		return InetAddress.getByName(text).getAddress();
	}

	static private byte[] lookupAddress(String text) throws UnknownHostException {
		return InetAddress.getByName(text).getAddress();
	}


	/**
	 * Brackets each inner collection and joins its elements with commas and no spaces, so
	 * [[a],[b,c]] prints as '[a][b,c]', and an empty outer collection prints as empty text.
	 */
	final static private <T> String formatNestedLists(
			Collection<Collection<T>> value) {
		StringBuffer asString = new StringBuffer();
		for (Collection<T> element : value) {
			asString.append("[");
			Iterator<T> iterator = element.iterator();
			while (iterator.hasNext()) {
				asString.append(iterator.next().toString());
				if (iterator.hasNext()) {
					asString.append(LIST_SEPARATOR);
				}
			}
			asString.append("]");
		}
		return asString.toString();
	}

	/**
	 * Relies on a collection rendering such as '[a, b]' and keeps the text between the first '['
	 * and the first ']', giving 'a, b'; the space after each comma is harmless because the parsers
	 * trim every entry.
	 */
	final static private <T> String formatListContents(Collection<T> value) {
		String asString = value.toString();
		assert asString.indexOf('[') >= 0;
		return asString.substring(asString.indexOf('[') + 1,
				asString.indexOf(']'));
	}
}
