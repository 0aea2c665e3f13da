/*
 * Holds one named setting with a fixed default and a mutable current value, and converts between
 * that value and text. Each nested subclass supplies a type label, a parser in readFromString that
 * replaces value or throws, and where needed its own stringValue. toString joins the key and
 * stringValue, and reset puts the default back. The shared static helpers at the end split
 * comma-separated lists, cut host from port at the last colon, resolve hosts through InetAddress,
 * and render collections back into the same comma and bracket forms the parsers accept.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.core.DurationImpl;
import com.quavivex.cafe.ddsi.entities.struct.HostnameLocator;
import com.quavivex.cafe.ddsi.entities.struct.Locator;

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

public abstract class ConfigurationProperty<TYPE> {
	public final String key;
	public final TYPE defaultValue;
	/**
	 * Public and mutable; it starts as the default, is replaced by readFromString and is restored
	 * by reset.
	 */
	public TYPE value;

	public ConfigurationProperty(String key, TYPE defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
		this.value = defaultValue;
	}

	public void reset() {
		value = defaultValue;
	}

	public boolean isDefault() {
		// Null-aware comparison: a null default matches only a null value, otherwise the default's
		// equals decides.
		return defaultValue == null ? value == null : defaultValue.equals(value);
	}

	public String toString() {
		return key + " = " + stringValue();
	}

	public abstract String typeName();

	/**
	 * Implementations either assign value from the text or throw an exception describing why the
	 * text was rejected.
	 */
	protected abstract void readFromString(String stringValue) throws Exception;

	/**
	 * Null and zero-length arrays render as an empty string; other values use toString, which for
	 * arrays gives no element text, so array-typed subclasses override this.
	 */
	public String stringValue() {
		if (value == null || (value.getClass().isArray() && Array.getLength(value) == 0))
			return "";
		else
			return value.toString();
	}

	/*****************************************************************************
	 * StringTyped
	 *****************************************************************************/

	public static class StringTyped extends ConfigurationProperty<String> {
		public StringTyped(String key, String defaultValue) {
			super(key, defaultValue);
		}

		public String typeName() {
			return "String";
		}

		protected void readFromString(String stringValue) throws Exception {
			value = stringValue;
		}
	}

	/*****************************************************************************
	 * IntegerTyped
	 *****************************************************************************/

	public static class IntegerTyped extends ConfigurationProperty<Integer> {
		public IntegerTyped(String key, int defaultValue) {
			super(key, defaultValue);
		}

		public String typeName() {
			return "int";
		}

		protected void readFromString(String stringValue) throws Exception {
			// new Integer(String) parses signed decimal text and throws NumberFormatException on
			// anything else, including surrounding spaces.
			value = new Integer(stringValue);
		}
	}

	/*****************************************************************************
	 * UnsignedIntTyped
	 *****************************************************************************/

	public static class UnsignedIntTyped extends IntegerTyped {
		public UnsignedIntTyped(String key, int defaultValue) {
			super(key, defaultValue);
		}

		/**
		 * Parsing stays signed, so any negative result, such as "-1", is stored as
		 * Integer.MAX_VALUE, while text above the int range, such as "4294967295", throws
		 * NumberFormatException.
		 */
		protected void readFromString(String stringValue) throws Exception {
			value = new Integer(stringValue);
			if (value < 0) {
				value = Integer.MAX_VALUE;
			}
		}
	}

	/*****************************************************************************
	 * BooleanTyped
	 *****************************************************************************/

	public static class BooleanTyped extends ConfigurationProperty<Boolean> {
		public BooleanTyped(String key, boolean defaultValue) {
			super(key, defaultValue);
		}

		public String typeName() {
			return "boolean";
		}

		protected void readFromString(String stringValue) throws Exception {
			// new Boolean(String) never throws: only "true" in any letter case gives true, and
			// every other text, null included, gives false.
			value = new Boolean(stringValue);
		}
	}

	/*****************************************************************************
	 * PasswordType
	 *****************************************************************************/

	public static class PasswordType extends ConfigurationProperty<char[]> {
		public PasswordType(String key, char[] defaultValue) {
			super(key, defaultValue);
		}

		public String typeName() {
			return "char[]";
		}

		/**
		 * Null or empty text clears the value to null, which stringValue shows as "" and toString
		 * shows without the mask.
		 */
		protected void readFromString(String stringValue) throws Exception {
			if (stringValue == null || stringValue.isEmpty()) {
				value = null;
			} else {
				value = stringValue.toCharArray();
			}
		}

		/**
		 * Returns the real characters rather than the mask that toString uses.
		 */
		@Override
		public String stringValue() {
			if (value == null)
				return "";
			return new String(value);
		}

		@Override
		public String toString() {
			// The mask is the same fixed run of asterisks whatever the length, so neither the
			// characters nor their count appear in the output.
			return key + (value == null ? " = " : " = ********");
		}
	}

	/*****************************************************************************
	 * IntArrayTyped
	 *****************************************************************************/

	public static class IntArrayTyped extends ConfigurationProperty<int[]> {
		/**
		 * The same comma splits parsed text and joins rendered text, so "1,2,3" parses to {1, 2,
		 * 3} and renders back as "1,2,3".
		 */
		private static String INT_SEPARATOR = ",";

		public IntArrayTyped(String key, int[] defaultValue) {
			super(key, defaultValue);
		}

		public String typeName() {
			return "int[]";
		}

		@Override
		public String stringValue() {
			if (value == null)
				return "";
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < value.length; i++) {
				if (i > 0)
					buf.append(INT_SEPARATOR);
				buf.append(value[i]);
			}
			return buf.toString();
		}

		/**
		 * Items are not trimmed, so "1, 2" fails on " 2"; an empty string splits into one empty
		 * item and throws NumberFormatException as well.
		 */
		protected void readFromString(String stringValue) throws Exception {
			String values[] = stringValue.split(INT_SEPARATOR);
			int[] ints = new int[values.length];
			for (int i = 0; i < values.length; i++) {
				ints[i] = Integer.parseInt(values[i]);
			}
			value = ints;
		}
	}

	/*****************************************************************************
	 * ByteArrayTyped
	 *****************************************************************************/

	public static class ByteArrayTyped extends ConfigurationProperty<byte[]> {
		public ByteArrayTyped(String key, byte[] defaultValue) {
			super(key, defaultValue);
		}

		public String typeName() {
			return "byte[]";
		}

		protected void readFromString(String stringValue) throws Exception {
			// Parity is checked on the raw text with any prefix included; the two-character "0x"
			// leaves parity unchanged, so "0x0aF" fails here just as "0aF" would.
			if ((stringValue.length() % 2) != 0)
				throw new Exception("Not a valid byte array (an even number of chars is expected): " + stringValue);

			// The pattern needs at least one hex digit, so empty text or a bare "0x" is rejected
			// here rather than giving a zero-length array.
			if (!stringValue.matches("(0x)?[0-9a-fA-F]+"))
				throw new Exception(
						"Not a valid hexadecimal number (only 0-9 and A-F characters are expected: " + stringValue);

			// The pattern only admits a lowercase "0x" prefix, and it is removed before decoding.
			if (stringValue.startsWith("0x"))
				stringValue = stringValue.substring(2);
			byte[] bytes = new byte[stringValue.length() / 2];
			// Each pair of characters becomes one byte: "0aFF" gives 0x0a and then 255, which the
			// byte cast stores as -1.
			for (int i = 0; i < stringValue.length(); i += 2)
				bytes[i / 2] = (byte) Integer.parseInt(stringValue.substring(i, i + 2), 16);
			value = bytes;
		}

		public String stringValue() {
			return BufferHelper.BufferToHexaString(value);
		}
	}

	/*****************************************************************************
	 * ByteOrderTyped
	 *****************************************************************************/

	public static class ByteOrderTyped extends ConfigurationProperty<ByteOrder> {
		public ByteOrderTyped(String key, ByteOrder defaultValue) {
			super(key, defaultValue);
		}

		public String typeName() {
			return ByteOrder.class.getName();
		}

		protected void readFromString(String stringValue) throws Exception {
			// Only the two constant names are accepted, in any letter case; anything else throws.
			if (stringValue.equalsIgnoreCase("LITTLE_ENDIAN"))
				this.value = ByteOrder.LITTLE_ENDIAN;
			else if (stringValue.equalsIgnoreCase("BIG_ENDIAN"))
				this.value = ByteOrder.BIG_ENDIAN;
			else
				throw new Exception("Not a valid ByteOrder (" + stringValue + ")");
		}
	}

	/*****************************************************************************
	 * DurationTyped
	 *****************************************************************************/

	public static class DurationTyped extends ConfigurationProperty<Duration> {
		/**
		 * MathContext(10) means ten significant digits in total, not ten after the point, so
		 * "12345.6789012345" is rounded to 12345.67890 before being split.
		 */
		private static MathContext TEN_DECIMALS_PRECISION = new MathContext(10);
		private static BigDecimal GIGA = new BigDecimal("1000000000");

		public DurationTyped(String key, Duration defaultValue) {
			super(key, defaultValue);
		}

		public String typeName() {
			return "Duration";
		}

		protected void readFromString(String stringValue) throws Exception {
			try {
				// Example: "1.5" gives seconds 1, remainder 0.5 and nanos 500000000; text whose
				// truncated integer part is negative, such as "-1" or "-2.5", gives the infinite
				// duration instead.
				BigDecimal decimalSeconds = new BigDecimal(stringValue, TEN_DECIMALS_PRECISION);
				int seconds = decimalSeconds.intValue();
				if (seconds >= 0) {
					BigDecimal remainder = decimalSeconds.add(new BigDecimal(seconds).negate());
					// The remainder times one billion is truncated to whole nanoseconds by
					// intValue.
					long nanos = remainder.multiply(GIGA).intValue();
					value = new DurationImpl(seconds, nanos);
				} else {
					value = DurationImpl.infinite();
				}
			} catch (Exception e) {
				throw new NumberFormatException("Not a valid Duration (" + e.getMessage() + ")");
			}
		}
	}

	/*****************************************************************************
	 * IPAddressTyped
	 *****************************************************************************/

	public static class IPAddressTyped extends StringTyped {
		/**
		 * Raw address bytes of value as returned by InetAddress.getAddress: four for IPv4, sixteen
		 * for IPv6.
		 */
		public byte[] bytesValue;

		public String typeName() {
			return "String (IP address)";
		}

		/**
		 * A lookup failure here is only printed, leaving bytesValue null while value still holds
		 * the default text.
		 */
		public IPAddressTyped(String key, String defaultValue) {
			super(key, defaultValue);
			try {
				bytesValue = stringToIp(value);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void readFromString(String stringValue) throws Exception {
			// The text is stored first so that value is what gets resolved; an
			// UnknownHostException from the lookup propagates to the caller.
			super.readFromString(stringValue);
			bytesValue = stringToIp(value);
		}
	}

	/*****************************************************************************
	 * LocatorListTyped
	 *****************************************************************************/

	public static class LocatorListTyped extends ConfigurationProperty<Collection<Locator>> {
		/**
		 * Kind given to each parsed locator, unless stringToLocators switches a v4 kind for a
		 * longer address.
		 */
		private final int defaultLocatorKind;

		public LocatorListTyped(String key, Collection<Locator> defaultValue, int defaultLocatorKind) {
			super(key, defaultValue);
			this.defaultLocatorKind = defaultLocatorKind;
		}

		public String typeName() {
			return "String (list of locators)";
		}

		@Override
		protected void readFromString(String stringValue) throws Exception {
			// MANDATORY makes every entry end in a colon and a port; an entry with no colon
			// throws.
			value = stringToLocators(stringValue, defaultLocatorKind, Optional.MANDATORY);
		}

		@Override
		public String stringValue() {
			// Two locators render as their toString texts joined by ", ", which the parser trims
			// apart again.
			return collectionStringValue(value);
		}
	}

	/*****************************************************************************
	 * LocatorGroupListTyped
	 *****************************************************************************/

	public static class LocatorGroupListTyped extends ConfigurationProperty<Collection<Collection<Locator>>> {
		private final int defaultLocatorKind;

		public LocatorGroupListTyped(String key, Collection<Collection<Locator>> value, int kind) {
			super(key, value);
			this.defaultLocatorKind = kind;
		}

		public String typeName() {
			return "String (list of list of locators)";
		}

		@Override
		protected void readFromString(String stringValue) throws Exception {
			// Example: "a:1,[b:2,c:3],d:4" gives [[a:1], [b:2, c:3], [d:4]]: loose entries before
			// each '[' become singleton groups, the bracket contents become one group, and after
			// the last ']' the rest is read as singletons. An unclosed '[' makes the substring
			// call throw StringIndexOutOfBoundsException, and empty text leaves an empty list.
			value = new ArrayList<Collection<Locator>>();
			int index = 0;
			while (index < stringValue.length()) {
				int nextOpenBracket = stringValue.indexOf('[', index);
				if (nextOpenBracket != -1) {
					// alone locators found before delimited group of locators
					for (Locator l : stringToLocators(stringValue.substring(index, nextOpenBracket), defaultLocatorKind,
							Optional.MANDATORY)) {
						ArrayList<Locator> list = new ArrayList<Locator>(1);
						list.add(l);
						value.add(list);
					}
					// delimited group of locators found
					int nextCloseBracket = stringValue.indexOf(']', nextOpenBracket);
					value.add(stringToLocators(stringValue.substring(nextOpenBracket + 1, nextCloseBracket),
							defaultLocatorKind, Optional.MANDATORY));
					// Resuming just past ']' makes the next search start after the group, so
					// "[x][y]" gives two groups with no loose entries between them.
					index = nextCloseBracket + 1;
					continue;
				} else {
					// only alone locators
					for (Locator l : stringToLocators(stringValue.substring(index), defaultLocatorKind,
							Optional.MANDATORY)) {
						ArrayList<Locator> list = new ArrayList<Locator>(1);
						list.add(l);
						value.add(list);
					}
					break;
				}
			}
		}

		@Override
		public String stringValue() {
			// Renders each group in brackets with no separator between groups, a form
			// readFromString reads back as the same groups.
			return collectionListStringValue(value);
		}
	}

	/*****************************************************************************
	 * HostnameLocatorListTyped
	 *****************************************************************************/

	public static class HostnameLocatorListTyped extends ConfigurationProperty<Collection<HostnameLocator>> {
		/**
		 * Stamped unchanged on every parsed entry, since hostnames are not resolved and no switch
		 * to a v6 kind happens.
		 */
		private final int defaultLocatorKind;

		public HostnameLocatorListTyped(String key, Collection<HostnameLocator> defaultValue, int defaultLocatorKind) {
			super(key, defaultValue);
			this.defaultLocatorKind = defaultLocatorKind;
		}

		public String typeName() {
			return "String (list of hostnameLocators)";
		}

		@Override
		protected void readFromString(String stringValue) throws Exception {
			// Entries keep the hostname as text without any lookup, and each must contain a colon
			// followed by a number.
			value = stringToHostnameLocators(stringValue, defaultLocatorKind);
		}

		@Override
		public String stringValue() {
			return collectionStringValue(value);
		}
	}

	/*****************************************************************************
	 * HostnameLocatorGroupListTyped
	 *****************************************************************************/

	public static class HostnameLocatorGroupListTyped
			extends ConfigurationProperty<Collection<Collection<HostnameLocator>>> {
		private final int defaultLocatorKind;

		public HostnameLocatorGroupListTyped(String key, Collection<Collection<HostnameLocator>> value, int kind) {
			super(key, value);
			this.defaultLocatorKind = kind;
		}

		public String typeName() {
			return "String (list of list of hostname locators)";
		}

		@Override
		protected void readFromString(String stringValue) throws Exception {
			// Same bracket grouping as LocatorGroupListTyped, with entries parsed by
			// stringToHostnameLocators, so a missing port throws and hostnames stay unresolved.
			value = new ArrayList<Collection<HostnameLocator>>();
			int index = 0;
			while (index < stringValue.length()) {
				int nextOpenBracket = stringValue.indexOf('[', index);
				if (nextOpenBracket != -1) {
					// alone locators found before delimited group of locators
					for (HostnameLocator l : stringToHostnameLocators(stringValue.substring(index, nextOpenBracket),
							defaultLocatorKind)) {
						ArrayList<HostnameLocator> list = new ArrayList<HostnameLocator>(1);
						list.add(l);
						value.add(list);
					}
					// delimited group of locators found
					int nextCloseBracket = stringValue.indexOf(']', nextOpenBracket);
					value.add(stringToHostnameLocators(stringValue.substring(nextOpenBracket + 1, nextCloseBracket),
							defaultLocatorKind));
					index = nextCloseBracket + 1;
					continue;
				} else {
					// only alone locators
					for (HostnameLocator l : stringToHostnameLocators(stringValue.substring(index),
							defaultLocatorKind)) {
						ArrayList<HostnameLocator> list = new ArrayList<HostnameLocator>(1);
						list.add(l);
						value.add(list);
					}
					break;
				}
			}
		}

		@Override
		public String stringValue() {
			return collectionListStringValue(value);
		}
	}

	/*****************************************************************************
	 * PublicLocatorsTyped
	 *****************************************************************************/

	public static class PublicLocatorsTyped extends ConfigurationProperty<PublicLocators> {
		private final int defaultLocatorKind;
		/**
		 * Port rule passed to stringToLocators; OPTIONAL here, and reassigned by subclasses in
		 * their constructors before any text is parsed.
		 */
		protected Optional portoption;

		public PublicLocatorsTyped(String key, PublicLocators defaultValue, int defaultLocatorKind) {
			super(key, defaultValue);
			this.defaultLocatorKind = defaultLocatorKind;
			this.portoption = Optional.OPTIONAL;
		}

		public String typeName() {
			return "String (list of locators)";
		}

		@Override
		protected void readFromString(String stringValue) throws Exception {
			// "none" and "local" match in any letter case and both give an empty list, with the
			// flag true only for "local"; other text is parsed as locators whose port handling
			// follows portoption.
			if (stringValue.equalsIgnoreCase("none"))
				value = new PublicLocators(false, new ArrayList<Locator>(0));
			else if (stringValue.equalsIgnoreCase("local"))
				value = new PublicLocators(true, new ArrayList<Locator>());
			else
				value = new PublicLocators(false,
						stringToLocators(stringValue, defaultLocatorKind, portoption));
		}

		@Override
		public String stringValue() {
			// When the PublicLocators text contains brackets, the list renders without them,
			// keeping only what lies between the first '[' and the first ']'.
			String s_value = value.toString();
			return s_value.indexOf('[') >= 0 ? s_value.substring(s_value.indexOf('[') + 1, s_value.indexOf(']'))
					: s_value;
		}
	}

	/*****************************************************************************
	 * PublicAddressesTyped
	 *****************************************************************************/

	public static class PublicAddressesTyped extends PublicLocatorsTyped {
		public PublicAddressesTyped(String key, PublicLocators defaultValue, int defaultLocatorKind) {
			super(key, defaultValue, defaultLocatorKind);
			portoption = Optional.FORBIDDEN;
		}
	}

	/*****************************************************************************
	 * Others
	 *****************************************************************************/

	private enum Optional {
		/**
		 * MANDATORY requires host:port, OPTIONAL accepts either form with a missing port stored as
		 * -1, and FORBIDDEN accepts a host alone.
		 */
		MANDATORY, OPTIONAL, FORBIDDEN
	};

	private static final String LOCATORS_SEPARATOR = ",";

	private static Collection<Locator> stringToLocators(String s, int defaultLocatorKind, Optional portIsOptional)
			throws Exception {
		Collection<Locator> result = new ArrayList<Locator>();
		// Entries are split on commas, trimmed and skipped when blank, so "a:1, ,b:2" yields two
		// locators.
		String[] locators = s.split(LOCATORS_SEPARATOR);
		for (String locator : locators) {
			locator = locator.trim();
			if (!locator.isEmpty()) {
				try {
					byte[] ip = null;
					long port = -1;
					// The last colon splits host from port, so "[fe80::1]:7400" gives host
					// "[fe80::1]" and port 7400.
					int idx = locator.lastIndexOf(HOST_PORT_SEPARATOR);
					// Without a required port, several colons and no "]:" mean an IPv6 literal with no
					// port.
					if (portIsOptional != Optional.MANDATORY && idx != locator.indexOf(HOST_PORT_SEPARATOR)
							&& locator.charAt(idx - 1) != ']')
						idx = -1;
					// Reached when there is no colon or the IPv6 rule above cleared idx: under
					// OPTIONAL, "fe80::1" is resolved whole and port stays -1.
					if (idx == -1) {
						if (portIsOptional == Optional.MANDATORY)
							throw new Exception("Unable to parse Locator '" + locator + "' (expected format is 'host"
									+ HOST_PORT_SEPARATOR + "port')");
						ip = stringToIp(locator);
					} else {
						ip = stringToIp(locator.substring(0, idx));
						if (portIsOptional != Optional.FORBIDDEN) {
							// Long.parseLong throws on an empty or non-numeric port such as
							// "host:", and the catch below wraps that.
							port = Long.parseLong(locator.substring(idx + 1));
						} else {
							throw new Exception("Problem parsing Locator '" + locator + "' (port is forbidden)");
						}
					}
					int locatorKind = defaultLocatorKind;
					// Only the two v4 kinds are changed, and only for addresses longer than four
					// bytes; every other kind stays as given.
					if (ip.length > 4) {
						if (locatorKind == Locator.LOCATOR_KIND_UDPv4 || locatorKind == Locator.LOCATOR_KIND_TCPv4)
							locatorKind = locatorKind << 1; // IPv4 to IPv6
					}
					result.add(new Locator(locatorKind, port, ip));
				} catch (Throwable t) {
					throw new Exception("Unable to parse Locator '" + locator + "'", t);
				}
			}
		}
		return result;
	}
	
	/**
	 * Same comma handling as stringToLocators, but the host part is kept as text without
	 * resolution and a port is always required.
	 */
	private static Collection<HostnameLocator> stringToHostnameLocators(String s, int defaultLocatorKind) throws Exception{
		Collection<HostnameLocator> result = new ArrayList<HostnameLocator>();
		String[] locators = s.split(LOCATORS_SEPARATOR);
		for (String locator : locators) {
			locator = locator.trim();
			if (!locator.isEmpty()) {
				int idx = locator.lastIndexOf(HOST_PORT_SEPARATOR);
				// This check sits outside the try, so a missing colon throws this message directly
				// instead of wrapped.
				if (idx == -1)
					throw new Exception("Unable to parse Locator '" + locator+"' (expected format is 'hostname" + HOST_PORT_SEPARATOR + "port')");
			
				try {
					long port = Long.parseLong(locator.substring(idx + 1));
					int locatorKind = defaultLocatorKind;
					// Everything before the last colon is the hostname, so "node1:7400" gives
					// hostname "node1" and port 7400.
					result.add(new HostnameLocator(locatorKind, port, locator.substring(0, idx)));
				} catch (Throwable t) {
					throw new Exception("Unable to parse Locator '" + locator + "'", t);
				}
			}
		}
		return result;
	}
		

	private static final String HOST_PORT_SEPARATOR = ":";

	private static byte[] stringToIp(String value) throws UnknownHostException {
		// Literal addresses are parsed directly while names go through the resolver, which may
		// block; the result has four or sixteen bytes, and an unresolvable name throws
		// UnknownHostException.
		return InetAddress.getByName(value).getAddress();
	}

	/**
	 * Example: [[a], [b, c]] renders as "[a][b,c]"; an empty outer collection renders as "".
	 */
	private static <T> String collectionListStringValue(Collection<Collection<T>> value) {
		StringBuffer buf = new StringBuffer();
		for (Collection<T> liste : value) {
			buf.append("[");
			for (Iterator<T> it = liste.iterator(); it.hasNext();) {
				buf.append(it.next().toString());
				if (it.hasNext())
					buf.append(",");
			}
			buf.append("]");
		}
		return buf.toString();
	}

	private static <T> String collectionStringValue(Collection<T> value) {
		// Relies on the bracketed toString of standard collections: a list printing "[a, b]"
		// becomes "a, b", and an empty list gives "".
		String s_value = value.toString();
		assert s_value.indexOf('[') >= 0;
		return s_value.substring(s_value.indexOf('[') + 1, s_value.indexOf(']'));
	}
}
