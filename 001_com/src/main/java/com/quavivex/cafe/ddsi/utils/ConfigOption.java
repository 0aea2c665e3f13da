/*
 * Defines typed configuration options, each holding a key, a default and a current value that
 * starts as the default. A subclass turns external text into its typed value through parseValue,
 * renders it back through stringValue, and toString pairs that text with the key. Shared static
 * helpers split comma-separated lists of host and port entries into Locator objects, whose hosts
 * are resolved to address bytes, or into HostnameLocator objects, whose hosts stay as text. They
 * also format collections back to text. Locator options pass a port mode that makes the port
 * required, optional or forbidden, and nested list options turn each bracketed group into one
 * inner list and each loose entry into a list of its own.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.core.NanoDuration;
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

@SuppressWarnings("rawtypes")
public abstract class ConfigOption<TYPE> {

	/**
	 * Separates list entries on input; the nested formatter also joins group members with it.
	 */
	private static final String LIST_SEPARATOR = ",";
	/**
	 * Only the last occurrence in an entry splits host from port, so colons earlier in the host
	 * survive.
	 */
	private static final String PORT_SEPARATOR = ":";
	
	// Identifier for this config file option
	public final String key;
	// Value of this configuration option
	public TYPE value;
	/**
	 * Kept apart from value so reset can restore it and isDefault can compare against it.
	 */
	public final TYPE defaultValue;
	
	/**
	 * value starts as the very object passed as the default; every parseValue here assigns a new
	 * object rather than changing it in place.
	 */
	public ConfigOption(final String key, final TYPE defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
		this.value = defaultValue;
	}

	private void reset() {
		this.value = this.defaultValue;
	}

	/**
	 * A null default matches only a null value; otherwise the default's equals decides, which for
	 * array types compares identity, not contents.
	 */
	private boolean isDefault() {
		if (this.defaultValue == null) {
			return (this.value == null);
		} else {
			return this.defaultValue.equals(this.value);
		}
	}

	/**
	 * Subclasses holding secrets override this, because stringValue returns the real text.
	 */
	public String toString() {
		return this.key + " = " + stringValue();
	}
	
	public abstract String typeName();

	/**
	 * Attempt to derive a strongly typed value from the external string
	 * representation.
	 * 
	 * @param externalValue
	 *            The string representation of the value
	 * @throws Exception
	 *             If the string fails to parse.
	 * @throws NumberFormatException
	 *             The error was likely caused because a bad value was supplied
	 *             that could not be parsed.
	 **/
	protected abstract void parseValue(String externalValue) throws Exception;

	/**
	 * Generate a string representation of the current typed vlue.
	 **/
	public String stringValue() {
	    if (value == null)
	        return "";
	    // An empty array prints as an empty string instead of the array's identity-based text.
	    if (value.getClass().isArray() && (Array.getLength(value) == 0))
	        return "";
	    return value.toString();
	}
	
	// modeArg 1: a port is required, 3: a port is forbidden
	private static Collection parseLocators(String locatorStr, int locatorKind, int modeArg) throws Exception{
		
		final Collection ret = new ArrayList();
		final String[] locsStr = locatorStr.split(LIST_SEPARATOR);
		for (String string : locsStr) {
			string = string.trim();
			if (string.isEmpty())
				continue;

			byte[] addr;
			
			try {
				long port = -1;
				// In a mode other than 1, an IPv6 literal with several colons and no port is
				// resolved whole with port -1, while a bracketed literal followed by ":7400" is
				// still split, giving the bracketed host and port 7400. When the only colon is at
				// position 0, the first and last colons coincide, so charAt(index - 1) is not
				// reached.
				int index = string.lastIndexOf(PORT_SEPARATOR);
				// Without a required port, several colons and no "]:" mean a bare IPv6 address.
				if (modeArg != 1 && string.indexOf(PORT_SEPARATOR) != index && string.charAt(index - 1) != ']')
					index = -1;
				// In mode 1 the reset above is skipped, so a bracket-less IPv6 literal is split at
				// its last colon.
				if (index == -1) {
					if(modeArg == 1)
						throw new Exception("Unable to parse Locator '"+string+"' (expected format is 'host:port')");
					addr = resolveIpAddress(string);
				}
				else {
					// The host is resolved before the forbidden-port check, so in mode 3 an
					// unresolvable host reports its resolution error first.
					addr = resolveIpAddress(string.substring(0, index));
					if(modeArg == 3)
						throw new Exception("Problem parsing Locator '"+string+"' (port is forbidden)");
					// A non-numeric port throws NumberFormatException, which the catch below
					// wraps.
					port = Long.parseLong(string.substring(index + 1));
				}
				// Kinds 1 and 4 are doubled for addresses longer than four bytes
				int l_kind;
				// Example: a 16-byte address with kind 1 gives kind 2, and with kind 4 gives kind
				// 8; 4-byte addresses and other kinds keep the given kind.
				if(addr.length>4 && (locatorKind == 1 || locatorKind == 4))
					l_kind = locatorKind << 1;
				else
					l_kind = locatorKind;
				ret.add(new Locator(l_kind, port, addr));
			} catch (Throwable e) {
				throw new Exception("Unable to parse Locator '"+string+"'", e);
			}
		}
		return ret;
	}
	
	/**
	 * Uses the same comma splitting, trimming and blank skipping as parseLocators, but keeps the
	 * host as text without resolving it and always requires a port: "h1:7400" gives host "h1" and
	 * port 7400. A missing colon is reported before the try, so that error carries no cause.
	 */
	private static Collection<HostnameLocator> parseHostnameLocators(String locatorStr, int locatorKind) throws Exception{
		
		final Collection<HostnameLocator> ret = new ArrayList<HostnameLocator>();
		final String[] locsStr = locatorStr.split(LIST_SEPARATOR);
		for (String string : locsStr) {
			string = string.trim();
			if (string.isEmpty())
				continue;

			int index = string.lastIndexOf(PORT_SEPARATOR);
			if (index == -1) {
				throw new Exception("Unable to parse Locator '"+string+"' (expected format is 'hostname:port')");
			}
			try {
				long port = Long.parseLong(string.substring(index + 1));
				ret.add(new HostnameLocator(locatorKind, port, string.substring(0, index)));
			} catch (Throwable e) {
				throw new Exception("Unable to parse Locator '"+string+"'", e);
			}
			
		}
		return ret;
	}
	
	private static byte[] resolveHostAddress(final String addressStr) throws UnknownHostException {
		return InetAddress.getByName(addressStr).getAddress();
	}
	
	/**
	 * Writes each inner collection as a bracketed, comma-joined group with nothing between groups.
	 * For example, [[a],[b,c]] becomes "[a][b,c]", which the nested parsers accept as one
	 * single-element group and one two-element group.
	 */
	private static <T> String formatNestedLocators(final Collection<Collection<T>> locators) {
		final StringBuffer buf = new StringBuffer();
		for (final Collection<T> list : locators) {
			buf.append("[");
			for (final Iterator<T> itr = list.iterator(); itr.hasNext(); ) {
				buf.append(itr.next().toString());
				if (itr.hasNext()) {
					buf.append(LIST_SEPARATOR);
				}
			}
			buf.append("]");
		}
		return buf.toString();
	}
	
	/**
	 * Relies on Collection.toString producing "[a, b]" and returns the text between the first '['
	 * and the first ']', here "a, b"; list parsing trims each entry, so the ", " separator reads
	 * back.
	 */
	private static <T> String formatLocators(final Collection<T> addresses) {
		final String str = addresses.toString();
		// Strip leading and trailing braces
		assert(str.indexOf('[') >= 0);
		return str.substring(str.indexOf('[') + 1, str.indexOf(']'));
	}
	
	/**
	 * Accepts a host name or a literal address; a name that cannot be resolved throws
	 * UnknownHostException.
	 */
	private static byte[] resolveIpAddress(final String addressStr) throws UnknownHostException {
		return InetAddress.getByName(addressStr).getAddress();
	}

	// ==========================================================================

	public final static class BooleanOption extends ConfigOption<Boolean> {

		public BooleanOption(final String key, final boolean defaultValue) {
			super(key, defaultValue);
		}

		public String typeName() {
			return "boolean";
		}

		protected void parseValue(String valueStr) throws Exception {
			// new Boolean(String) gives true only for "true" in any letter case; any other text,
			// null included, gives false instead of an error.
			this.value = new Boolean(valueStr);
		}
	}

	// ==========================================================================

	public static class IntegerOption extends ConfigOption<Integer> {

		public IntegerOption(final String key,
				final int defaultValue) {
			super(key, defaultValue);
		}

		public final String typeName() {
			return "int";
		}

		protected void parseValue(String valueStr) throws Exception{
			// Non-numeric or out-of-range text throws NumberFormatException.
			this.value = new Integer(valueStr);
		}
	}

	// ==========================================================================

	public final static class CappedIntegerOption extends IntegerOption {

		public CappedIntegerOption(final String key) {
			// The default is fixed at 3.
			super(key, 3);
		}

		@Override
		protected void parseValue(String valueStr) throws Exception {
			this.value = new Integer(valueStr);
			// A negative number means no cap: "-1" is stored as Integer.MAX_VALUE, while 0 and
			// positive values are kept as given.
			if (this.value < 0) {
				this.value = Integer.MAX_VALUE;
			}
		}
	}

	// ==========================================================================

	public static class StringOption extends ConfigOption<String> {

		public StringOption(final String key, final String defaultValue) {
			super(key, defaultValue);
		}

		public String typeName() {
			return "String";
		}

		protected void parseValue(String valueStr) throws Exception{
			this.value = valueStr;
		}
	}

	// ==========================================================================

	/**
	 * Representation of a char[] value that is sensitive to security: when
	 * the option is printed with toString(), a row of '*' is shown instead
	 * of the real value.
	 */
	public final static class CharArrayOption extends ConfigOption<char[]> {

		public CharArrayOption(final String key) {
			super(key, /* defaultValue */null);
		}

		public String typeName() {
			return "char[]";
		}

		protected void parseValue(String valueStr) throws Exception{
			// Null or empty text clears the value to null, and toString then shows it without the
			// mask.
			if ((valueStr == null) || valueStr.isEmpty()) {
				this.value = null;
			} else {
				this.value = valueStr.toCharArray();
			}
		}

		@Override
		public String stringValue() {
			if (this.value == null) {
				return "";
			} else {
				return new String(this.value);
			}
		}

		@Override
		public String toString() {
			// Always eight asterisks, so the real length is not shown either.
			return this.key + (this.value == null ? " = " : " = ********");
		}
	}
	
	// ==========================================================================

	public final static class IntArrayOption extends ConfigOption<int[]> {
		private static String ARRAY_SEPARATOR = ",";

		private IntArrayOption(final String key,
				final int[] defaultValue) {
			super(key, defaultValue);
		}

		public String typeName() {
			return "int[]";
		}

		protected void parseValue(String valueStr) throws Exception{
			// Entries are not trimmed: "1,2,3" gives {1,2,3}, but "1, 2" fails on " 2" with
			// NumberFormatException.
			String[] strings = valueStr.split(ARRAY_SEPARATOR);
			int[] ints = new int[strings.length];
			for (int i = 0; i < strings.length; i++) {
				ints[i] = Integer.parseInt(strings[i]);
			}
			this.value = ints;
		}

		@Override
		public String stringValue() {
			if (this.value == null) {
				return "";
			}
			final StringBuilder buf = new StringBuilder();
			for (int i = 0; i < this.value.length; i++) {
				if (i > 0) {
					buf.append(ARRAY_SEPARATOR);
				}
				buf.append(this.value[i]);
			}
			return buf.toString();
		}
	}

	// ==========================================================================

	public final static class ByteArrayOption
	extends ConfigOption<byte[]> {

		public ByteArrayOption(final String key,
				final byte[] defaultValue) {
			super(key, defaultValue);
		}

		public String typeName() {
			return "byte[]";
		}

		protected void parseValue(String valueStr) throws Exception{	
			// Parity is checked before the optional "0x" is stripped, and the prefix has two
			// characters, so parity is unchanged. For example, "0x0A1B" passes, becomes "0A1B" and
			// yields {0x0A, 0x1B}, while "ABC" fails on odd length. An empty string is rejected by
			// the pattern, which needs at least one digit.
			if (valueStr.length() % 2 != 0) {
				throw new Exception("Not a valid byte array (an even number of chars is expected): " + valueStr);	
			}
			if (!valueStr.matches("(0x)?[0-9a-fA-F]+")) {
				throw new Exception("Not a valid hexadecimal number (only 0-9 and A-F characters are expected: " + valueStr);	
			}
			if (valueStr.startsWith("0x")) {
				valueStr = valueStr.substring(2);
			}
			final byte[] bytes = new byte[valueStr.length() / 2];
			for (int i = 0; i < valueStr.length(); i += 2) {
				// parseInt with radix 16 gives 0 to 255, and the cast keeps the low eight bits, so
				// "FF" is stored as -1.
				bytes[i / 2] = (byte) Integer.parseInt(valueStr.substring(i, i + 2), 16);
			}			
			this.value = bytes;
		}

		@Override
		public String stringValue() {			
			return BufferHelper.BufferToHexaString(value);
		}
	}

	// ==========================================================================

	public final static class ByteOrderOption
	extends ConfigOption<ByteOrder> {

		public ByteOrderOption(final String key,
				final ByteOrder defaultValue) {
			super(key, defaultValue);
		}

		public String typeName() {
			return ByteOrder.class.getName();
		}

		protected void parseValue(String valueStr) throws Exception{
			// Matched case-insensitively, so "little_endian" is accepted; any other text throws.
			if (valueStr.equalsIgnoreCase("LITTLE_ENDIAN")) {
				this.value = ByteOrder.LITTLE_ENDIAN;
			} else if (valueStr.equalsIgnoreCase("BIG_ENDIAN")) {
				this.value = ByteOrder.BIG_ENDIAN;
			} else {
				throw new Exception("Not a valid ByteOrder ("+valueStr+")");
			}
		}
	}

	// ==========================================================================

	public final static class DurationOption
	extends ConfigOption<Duration> {

		/**
		 * Keeps ten significant digits: "1.123456789012" is rounded to 1.123456789 before it is
		 * split.
		 */
		private static MathContext MATH_CONTEXT = new MathContext(10);
		private static BigDecimal NANOS_SCALE = new BigDecimal(1000000000);

		public DurationOption(final String key,
				final Duration defaultValue) {
			super(key, defaultValue);
		}

		public String typeName() {
			return "Duration";
		}

		protected void parseValue(String valueStr) throws Exception{		
			try {
				// Reads decimal seconds: "1.5" gives 1 whole second and a fraction of 0.5, which
				// times 1000000000 is 500000000, so the result is NanoDuration(1, 500000000). A
				// negative whole part such as "-2" selects an infinite duration. Any parse error
				// is rethrown as NumberFormatException carrying the original message.
				final BigDecimal seconds = new BigDecimal(valueStr, MATH_CONTEXT);
				final int secondsValue = seconds.intValue();
				if (secondsValue >= 0) {
					long nanosValue = seconds.add(new BigDecimal(secondsValue).negate())
							.multiply(NANOS_SCALE).intValue();
					this.value = new NanoDuration(secondsValue, nanosValue);
				} else {
					this.value = NanoDuration.infinite();
				}
			} catch (Exception e) {
				throw new NumberFormatException("Not a valid Duration (" + e.getMessage() + ")");
			}
		}
	}

	// ==========================================================================

	public final static class IpAddressOption
	extends StringOption {

		/**
		 * Raw bytes resolved from value; null if the default could not be resolved at
		 * construction.
		 */
		public byte[] addressBytes;

		public String typeName() {
			return "String (IP address)";
		}

		public IpAddressOption(final String key,
				final String defaultValue) {
			super (key, defaultValue);

			// Print the stack trace if the value can't be resolved, but don't barf
			try {
				// A resolution failure is only printed, so construction still succeeds with
				// addressBytes left null.
				this.addressBytes = InetAddress.getByName(this.value).getAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void parseValue(String valueStr) throws Exception {
			// value is assigned before resolution, so an unresolvable name throws with value
			// already holding the new text and addressBytes still holding its previous bytes.
			super.parseValue(valueStr);
			this.addressBytes = InetAddress.getByName(this.value).getAddress();
		}
	}

	// ==========================================================================
	public final static class LocatorListOption extends ConfigOption<Collection<Locator>> {
		private int locatorKind;

		public LocatorListOption(final String key, final Collection<Locator> defaultValue) {
			super(key, defaultValue);
		}

		@Override
		public final String typeName() {
			return "String (list of locators)";
		}

		@Override
		protected final void parseValue(final String valueStr) throws Exception {
			// Uses kind 1 and mode 1, so every entry must be host:port.
			value = (Collection<Locator>) parseLocators(valueStr, 1, 1);
		}

		@Override
		public final String stringValue() {
			return formatLocators(value);
		}

	}
	
	// ==========================================================================
	public final static class NestedLocatorListOption extends ConfigOption<Collection<Collection<Locator>>> {
		private int locatorKind;

		public NestedLocatorListOption(final String key, final Collection<Collection<Locator>> defaultValue) {
			super(key, defaultValue);
		}

		@Override
		public final String typeName() {
			return "String (list of list of locators)";
		}

		@Override
		protected final void parseValue(final String valueStr) throws Exception {
			value = new ArrayList();
			// Example: "h1:7400,[h2:7401,h3:7402],h4:7403" gives [[h1],[h2,h3],[h4]]. Text before
			// each '[' yields one single-element list per entry, the bracketed part becomes one
			// list, and scanning resumes after ']'. Every entry uses kind 4 and needs a port.
			int start = 0;
			while (start < valueStr.length()) {
				int index = valueStr.indexOf('[', start);
				if (index == -1) {
					final Collection<Locator> addresses = (Collection<Locator>) parseLocators(valueStr.substring(start), 4, 1);
					for (final Locator address : addresses) {
						final ArrayList<Locator> list = new ArrayList<Locator>(1);
						list.add(address);
						value.add(list);
					}
					break;
				} else {
					final Collection<Locator> addresses = (Collection<Locator>) parseLocators(valueStr.substring(start, index), 4, 1);
					for (final Locator address : addresses) {
						final ArrayList<Locator> list = new ArrayList<Locator>(1);
						list.add(address);
						value.add(list);
					}
					// The search starts at the '[', and brackets do not nest. An unclosed '['
					// makes endIndex -1, so the substring call throws
					// StringIndexOutOfBoundsException.
					final int endIndex = valueStr.indexOf(']', index);
					final Collection<Locator> innerAddresses = (Collection<Locator>) parseLocators(valueStr.substring(index + 1, endIndex), 4, 1);
					value.add(innerAddresses);
					// Resuming after ']' leaves a leading comma on the next segment, which the
					// blank-entry skip in parseLocators absorbs.
					start = endIndex + 1;
				}
			}
		}

		@Override
		public final String stringValue() {
			return formatNestedLocators(value);
		}

	}
	
	// ==========================================================================
	public final static class HostnameLocatorListOption extends ConfigOption<Collection<HostnameLocator>> {
		private final int locatorKind;

		private HostnameLocatorListOption(final String key, final Collection<HostnameLocator> defaultValue, final int locatorKind) {
			super(key, defaultValue);
			// Fixed per option and given to every HostnameLocator parsed by this option.
			this.locatorKind = locatorKind;
		}

		@Override
		public final String typeName() {
			return "String (list of hostnameLocators)";
		}

		@Override
		protected final void parseValue(final String valueStr) throws Exception {
			value = (Collection<HostnameLocator>) parseHostnameLocators(valueStr, locatorKind);
		}

		@Override
		public final String stringValue() {
			return formatLocators(value);
		}

	}
		
	// ==========================================================================	
	public final static class HostnameNestedLocatorsOption extends ConfigOption<Collection<Collection<HostnameLocator>>> {
		private final int locatorKind;

		private HostnameNestedLocatorsOption(final String key, final Collection<Collection<HostnameLocator>> defaultValue, final int locatorKind) {
			super(key, defaultValue);
			this.locatorKind = locatorKind;
		}

		@Override
		public final String typeName() {
			return "String (list of list of hostname locators)";
		}

		@Override
		protected final void parseValue(final String valueStr) throws Exception {
			// Uses the same bracket scanning as NestedLocatorListOption, but hosts stay as names
			// and take this option's kind.
			value = new ArrayList();
			int start = 0;
			while (start < valueStr.length()) {
				int index = valueStr.indexOf('[', start);
				if (index == -1) {
					final Collection<HostnameLocator> addresses = (Collection<HostnameLocator>) parseHostnameLocators(valueStr.substring(start), locatorKind);
					for (final HostnameLocator address : addresses) {
						final ArrayList<HostnameLocator> list = new ArrayList<HostnameLocator>(1);
						list.add(address);
						value.add(list);
					}
					break;
				} else {
					final Collection<HostnameLocator> addresses = (Collection<HostnameLocator>) parseHostnameLocators(valueStr.substring(start, index), locatorKind);
					for (final HostnameLocator address : addresses) {
						final ArrayList<HostnameLocator> list = new ArrayList<HostnameLocator>(1);
						list.add(address);
						value.add(list);
					}
					final int endIndex = valueStr.indexOf(']', index);
					final Collection<HostnameLocator> innerAddresses = (Collection<HostnameLocator>) parseHostnameLocators(valueStr.substring(index + 1, endIndex), locatorKind);
					value.add(innerAddresses);
					start = endIndex + 1;
				}
			}
		}

		@Override
		public final String stringValue() {
			return formatNestedLocators(value);
		}
	}
	
	// ==========================================================================
	public static class LocatorSetOption extends ConfigOption<LocatorSet> {
		private final int locatorKind;
		/**
		 * Passed to parseLocators as modeArg: 2 makes the port optional, and
		 * NoPortLocatorSetOption sets 3 to forbid it.
		 */
		protected int portMode;

		public LocatorSetOption(final String key, final LocatorSet defaultValue, final int locatorKind) {
			super(key, defaultValue);
			this.locatorKind = locatorKind;
			portMode = 2;
		}

		@Override
		public final String typeName() {
			return "String (list of locators)";
		}

		@Override
		protected final void parseValue(String valueStr) throws Exception {
			// "none" and "local" are checked case-insensitively before any list parsing. Both give
			// an empty locator list and differ only in the boolean given to LocatorSet.
			if (valueStr.equalsIgnoreCase("none")){
				value = new LocatorSet(false, new ArrayList<Locator>(0));
			}else if (valueStr.equalsIgnoreCase("local")){
				value = new LocatorSet(true, new ArrayList<Locator>());
			}else{
				value = new LocatorSet(false, (Collection<Locator>) parseLocators(valueStr, locatorKind, portMode));
			}
		}

		@Override
		public final String stringValue() {
			// Depends on LocatorSet.toString: when it contains '[', only the text between the
			// first '[' and the first ']' is returned; otherwise the whole string is.
			final String str = value.toString();
			if(str.indexOf('[')>=0){
				return str.substring(str.indexOf('[') + 1, str.indexOf(']'));
			}else{
				return str;
			}
			
		}

	}
	
	// ==========================================================================
	public final static class NoPortLocatorSetOption extends LocatorSetOption {
		private NoPortLocatorSetOption(final String key, final LocatorSet defaultValue, final int locatorKind) {
			super(key, defaultValue, locatorKind);
			// Replaces the mode set by the parent constructor; parseValue reads portMode when it
			// runs, so setting it after super is enough.
			portMode = 3;
		}	
	}

	static final class ModeSet {
		public static int MODE_ONE;
		public static int MODE_TWO;
		public static int MODE_THREE;

		private static final int[] MODE_VALUES = { 1, 2, 3 };

		/**
		 * Returns a clone so callers cannot change MODE_VALUES.
		 */
		private static int[] copyModes() {
			return MODE_VALUES.clone();
		}
	}
	
}
