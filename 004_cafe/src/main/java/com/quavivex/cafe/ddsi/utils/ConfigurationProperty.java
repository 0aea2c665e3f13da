/*
 * Typed configuration entries, each holding a key, a default and a current value, with one nested
 * subclass per value type that parses text into that type and prints it back. Every subclass
 * supplies typeName and readFromString, and some override stringValue so the printed text can be
 * parsed again. The shared mutable state is the value field: readFromString replaces it and reset
 * puts the default back. The static helpers at the end split comma-separated host:port text into
 * Locator or HostnameLocator objects, resolving hosts through InetAddress, and the group-list
 * types also use square brackets to group locators.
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
  public final TYPE   defaultValue;
  /**
   * Starts as the same reference as defaultValue, with no copy, and is replaced only by reset,
   * readFromString or direct assignment, since it is public.
   */
  public TYPE         value;

  public ConfigurationProperty(String key, TYPE defaultValue) {
    this.key = key;
    this.defaultValue = defaultValue;
    this.value = defaultValue;
  }

  public void reset() {
    this.value = defaultValue;
  }

  public boolean isDefault() {
    // For the char[] and int[] subclasses, equals on arrays compares references, so this is true
    // only while value is the very default array, for example right after reset, and not for a
    // parsed array with the same contents.
    return (defaultValue == null) ? null == value : defaultValue.equals(value);
  }

  public String toString() {
    return key + " = " + value;
  }

  public abstract String typeName();

  protected abstract void readFromString(String stringValue) throws Exception;

  public String stringValue() {
    // Null and zero-length arrays both print as an empty string; any other value uses its own
    // toString.
    return (value == null || (value.getClass().isArray() && Array.getLength(value) == 0)) ? ""
            : value.toString();
  }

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

  public static class IntegerTyped extends ConfigurationProperty<Integer> {
    public IntegerTyped(String key, int defaultValue) {
      super(key, new Integer(defaultValue));
    }

    public String typeName() {
      return "int";
    }

    protected void readFromString(String stringValue) throws Exception {
      // Non-numeric text such as "12a" makes the Integer constructor throw NumberFormatException,
      // which propagates to the caller.
      value = new Integer(stringValue);
    }
  }

  public static class UnsignedIntTyped extends IntegerTyped {
    public UnsignedIntTyped(String key, int defaultValue) {
      super(key, defaultValue);
    }

    protected void readFromString(String stringValue) throws Exception {
      // Parsing is signed, so text above Integer.MAX_VALUE, such as "4294967295", throws instead
      // of being clamped.
      value = new Integer(stringValue);
      // negative numbers on unsigned configuration value are considered as
      // MAX_INT
      if (value < 0) {
        value = Integer.MAX_VALUE;
      }
    }
  }

  public static class BooleanTyped extends ConfigurationProperty<Boolean> {
    public BooleanTyped(String key, boolean defaultValue) {
      super(key, new Boolean(defaultValue));
    }

    public String typeName() {
      return "boolean";
    }

    protected void readFromString(String stringValue) throws Exception {
      // The Boolean constructor never throws: only "true" in any letter case gives true, and any
      // other text, "yes" included, gives false.
      value = new Boolean(stringValue);
    }
  }

  public static class CharArrayTyped extends ConfigurationProperty<char[]> {

    public CharArrayTyped(String key, char[] defaultValue) {
      super(key, defaultValue);
    }

    public String typeName() {
      return "String";
    }

    protected void readFromString(String stringValue) throws Exception {
      value = stringValue.toCharArray();
    }

    public String stringValue() {
      // Builds a String from the characters, because the array's own toString would print an
      // identity value and not the text; null falls back to the base class and gives "".
      return (value == null) ? super.stringValue() : new String(value);
    }
  }

  public static class IntArrayTyped extends ConfigurationProperty<int[]> {
    private static String INT_SEPARATOR = ",";

    public IntArrayTyped(String key, int[] defaultValue) {
      super(key, defaultValue);
    }

    public String typeName() {
      return "int[]";
    }

    protected void readFromString(String stringValue) throws Exception {
      // Pieces are not trimmed, so "1, 2" fails in parseInt on " 2"; split drops trailing empty
      // pieces, so "1,2," gives [1, 2], while an empty string gives one empty piece and throws.
      String values[] = stringValue.split(INT_SEPARATOR);
      int ints[] = new int[values.length];
      for (int i = 0; i < values.length; i++) {
        ints[i] = Integer.parseInt(values[i]);
      }
      value = ints;
    }

    public String stringValue() {
      if (value == null) {
        return super.stringValue();
      }
      // Joins with the same separator readFromString splits on, so [1, 2, 3] prints as "1,2,3" and
      // parses back unchanged; a zero-length array prints as "".
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < value.length; i++) {
        if (i > 0) {
          buf.append(INT_SEPARATOR);
        }
        buf.append(value[i]);
      }
      return buf.toString();
    }
  }

  public static class ByteOrderTyped extends ConfigurationProperty<ByteOrder> {
    public ByteOrderTyped(String key, ByteOrder defaultValue) {
      super(key, defaultValue);
    }

    public String typeName() {
      return ByteOrder.class.getName();
    }

    protected void readFromString(String stringValue) throws Exception {
      // Matching ignores case, so "little_endian" is accepted; ByteOrder.toString prints these
      // same two names, so the inherited stringValue output parses back.
      if (stringValue.equalsIgnoreCase("LITTLE_ENDIAN")) {
        value = ByteOrder.LITTLE_ENDIAN;
      }
      else if (stringValue.equalsIgnoreCase("BIG_ENDIAN")) {
        value = ByteOrder.BIG_ENDIAN;
      }
      else {
        throw new Exception("Not a valid ByteOrder (" + stringValue + ")");
      }
    }
  }

  public static class DurationTyped extends ConfigurationProperty<Duration> {
    /**
     * MathContext(10) rounds to ten significant digits, not ten digits after the point, so
     * "1.23456789012" is read as 1.234567890.
     */
    private static MathContext TEN_DECIMALS_PRECISION = new MathContext(10);
    private static BigDecimal  GIGA                   = new BigDecimal(1000000000);

    public DurationTyped(String key, Duration defaultValue) {
      super(key, defaultValue);
    }

    public String typeName() {
      return "Duration";
    }

    protected void readFromString(String stringValue) throws Exception {
      // parse a Duration
      try {
        BigDecimal f = new BigDecimal(stringValue, TEN_DECIMALS_PRECISION);
        // intValue truncates toward zero, so "2.5" gives 2, "-0.23" gives 0 and takes the first
        // branch, and "-1.5" gives -1.
        int seconds = f.intValue();
        if (seconds >= 0) {
          // retrieve positive AND also negative values less than 1s ex:
          // -0.23 seconds
          BigDecimal remainder = f.add(new BigDecimal(seconds).negate());
          // For "2.5" the remainder is 0.5 and nanos becomes 500000000; for "-0.23" the remainder
          // is -0.23 and nanos becomes -230000000 with zero seconds.
          long nanos = remainder.multiply(GIGA).intValue();
          value = new DurationImpl(seconds, nanos);
        }
        else {
          // Any text whose integer part is -1 or lower, such as "-1" or "-7.2", becomes the
          // infinite duration.
          value = DurationImpl.infinite();
        }
      }
      catch (Exception e) {
        // Parse errors from BigDecimal, for example on "abc", are rethrown as
        // NumberFormatException with the original message included.
        throw new NumberFormatException("Not a valid Duration (" + e.getMessage() + ")");
      }
    }
  }

  public static class IPAddressTyped extends StringTyped {
    /**
     * Raw address bytes resolved from value, 4 bytes for IPv4 and 16 for IPv6, kept alongside the
     * text by the constructor and by readFromString.
     */
    public byte[] bytesValue;

    public String typeName() {
      return "String (IP address)";
    }

    public IPAddressTyped(String key, String defaultValue) {
      super(key, defaultValue);
      try {
        // A default that cannot be resolved only prints the stack trace, so construction still
        // succeeds and bytesValue stays null.
        bytesValue = stringToIp(value);
      }
      catch (UnknownHostException e) {
        e.printStackTrace();
      }
    }

    protected void readFromString(String stringValue) throws Exception {
      // The text is stored before resolution, so if stringToIp throws, value already holds the new
      // text while bytesValue still holds the previous bytes.
      super.readFromString(stringValue);
      bytesValue = stringToIp(value);
    }
  }

  public static class LocatorListTyped extends ConfigurationProperty<Collection<Locator>> {
    private final int defaultLocatorKind;

    public LocatorListTyped(String key, Collection<Locator> defaultValue, int defaultLocatorKind) {
      super(key, defaultValue);
      this.defaultLocatorKind = defaultLocatorKind;
    }

    public String typeName() {
      return "String (list of locators)";
    }

    protected void readFromString(String stringValue) throws Exception {
      value = stringToLocators(stringValue, defaultLocatorKind, false);
    }

    public String stringValue() {
      // The collection's bracketed toString is stripped to "a, b"; the space after each comma is
      // harmless because stringToLocators trims each piece.
      return collectionStringValue(value);
    }
  }

  public static class LocatorGroupListTyped extends ConfigurationProperty<Collection<Collection<Locator>>> {
    private final int defaultLocatorKind;

    public LocatorGroupListTyped(String key,
                                 Collection<Collection<Locator>> value,
                                 int kind) {
      super(key, value);
      this.defaultLocatorKind = kind;
    }

    public String typeName() {
      return "String (list of list of locators)";
    }

    protected void readFromString(String stringValue) throws Exception {

      // initialization
      value = new ArrayList<Collection<Locator>>();
      // Scans left to right: locators before each '[' become one-element groups, the bracketed
      // text becomes one group, and text after the last ']' is handled by the else branch.
      // "a:1,[b:2,c:3],d:4" gives [[a:1], [b:2, c:3], [d:4]].
      int index = 0;
      int nextOpenBracket, nextCloseBracket;

      while (index < stringValue.length()) {
        nextOpenBracket = stringValue.indexOf('[', index);

        // an new bracket is found
        if (nextOpenBracket != -1) {
          // save previous Locator outside brackets into a separate
          // Collection<Locator>
          for (Locator l : stringToLocators(stringValue.substring(index, nextOpenBracket),
                                            this.defaultLocatorKind,
                                            false)) {
            ArrayList<Locator> list = new ArrayList<Locator>(1);
            list.add(l);
            value.add(list);
          }
          // read upto close bracket
          nextCloseBracket = stringValue.indexOf(']', nextOpenBracket);
          value.add(stringToLocators(stringValue.substring(nextOpenBracket + 1, nextCloseBracket),
                                     this.defaultLocatorKind,
                                     false));
          // Resumes just past ']'; the comma that usually follows leaves an empty piece, which
          // stringToLocators skips.
          index = nextCloseBracket + 1;
        }
        // no more brackets to read
        else {
          for (Locator l : stringToLocators(stringValue.substring(index),
                                            this.defaultLocatorKind,
                                            false)) {
            ArrayList<Locator> list = new ArrayList<Locator>(1);
            list.add(l);
            value.add(list);
          }
          break;
        }
      }
    }

    public String stringValue() {
      // String builder
      StringBuffer buf = new StringBuffer();
      // Every group is bracketed, one-element groups included, and elements are joined with a bare
      // comma, so [[x], [y, z]] prints as "[x][y,z]".
      for (Collection<Locator> liste : value) {
        buf.append("[");
        Iterator<Locator> it = liste.iterator();
        while (it.hasNext()) {
          buf.append(it.next().toString());
          if (it.hasNext()) {
            buf.append(LOCATORS_SEPARATOR);
          }
        }
        buf.append("]");
      }
      return buf.toString();
    }
  }

  /**
   * Same text form as LocatorListTyped, but hosts are kept as written and never resolved to
   * addresses.
   */
  public static class HostnameLocatorListTyped extends ConfigurationProperty<Collection<HostnameLocator>> {

    private final int defaultLocatorKind;

    public HostnameLocatorListTyped(String key, Collection<HostnameLocator> defaultValue, int defaultLocatorKind) {
      super(key, defaultValue);
      this.defaultLocatorKind = defaultLocatorKind;
    }

    public String typeName() {
      return "String (list of hostnameLocators)";
    }

    protected void readFromString(String stringValue) throws Exception {
      // Port is always required here; there is no port-optional mode for hostname locators.
      value = stringToHostnameLocators(stringValue, this.defaultLocatorKind);
    }

    public String stringValue() {
      return collectionStringValue(value);
    }
  }

  public static class HostnameLocatorGroupListTyped extends ConfigurationProperty<Collection<Collection<HostnameLocator>>> {
    private final int defaultLocatorKind;

    public HostnameLocatorGroupListTyped(String key, Collection<Collection<HostnameLocator>> value, int kind) {
      super(key, value);
      this.defaultLocatorKind = kind;
    }

    public String typeName() {
      return "String (list of list of hostname locators)";
    }

    protected void readFromString(String stringValue) throws Exception {
      // initialization
      value = new ArrayList<Collection<HostnameLocator>>();
      int index = 0;
      int nextOpenBracket, nextCloseBracket;

      // Follows the same bracket-scanning steps as LocatorGroupListTyped, with the same
      // one-element grouping for entries outside brackets and the same failure on an unmatched
      // '['.
      while (index < stringValue.length()) {
        nextOpenBracket = stringValue.indexOf('[', index);

        // an new bracket is found
        if (nextOpenBracket != -1) {
          // save previous Locator outside brackets into a separate
          // Collection<Locator>
          for (HostnameLocator l : stringToHostnameLocators(stringValue.substring(index, nextOpenBracket),
                                                            this.defaultLocatorKind)) {
            ArrayList<HostnameLocator> list = new ArrayList<HostnameLocator>(1);
            list.add(l);
            value.add(list);
          }
          // read upto close bracket
          nextCloseBracket = stringValue.indexOf(']', nextOpenBracket);
          value.add(stringToHostnameLocators(stringValue.substring(nextOpenBracket + 1,
                                                                   nextCloseBracket),
                                             this.defaultLocatorKind));
          index = nextCloseBracket + 1;
        }
        // no more brackets to read
        else {
          for (HostnameLocator l : stringToHostnameLocators(stringValue.substring(index),
                                                            this.defaultLocatorKind)) {
            ArrayList<HostnameLocator> list = new ArrayList<HostnameLocator>(1);
            list.add(l);
            value.add(list);
          }
          break;
        }
      }
    }

    public String stringValue() {
      return collectionListStringValue(value);
    }
  }

  public static class PublicLocatorsTyped extends ConfigurationProperty<PublicLocators> {

    private final int defaultLocatorKind;

    public PublicLocatorsTyped(String key, PublicLocators defaultValue, int defaultLocatorKind) {
      super(key, defaultValue);
      this.defaultLocatorKind = defaultLocatorKind;
    }

    public String typeName() {
      return "String (list of locators)";
    }

    protected void readFromString(String stringValue) throws Exception {
      // "none" and "local" are matched ignoring case and both carry an empty list; only "local"
      // sets the first constructor argument to true.
      if (stringValue.equalsIgnoreCase("none")) {
        value = new PublicLocators(false, new ArrayList<Locator>(0));
      }
      else if (stringValue.equalsIgnoreCase("local")) {
        value = new PublicLocators(true, new ArrayList<Locator>());
      }
      else {
        value = new PublicLocators(false,
                                   stringToLocators(stringValue, defaultLocatorKind, true));
      }
    }

    public String stringValue() {
      String s_value = this.value.toString();
      // Keeps the text between the first '[' and the first ']' of the value's toString, or the
      // whole text when it has no '['.
      return (s_value.indexOf('[') >= 0) ? s_value.substring(s_value.indexOf('[') + 1,
                                                             s_value.indexOf(']'))
              : s_value;
    }

  }

  // utils
  private static final String LOCATORS_SEPARATOR = ",";
  /**
   * Splits host from port; the last occurrence is used so that colons inside an IPv6 host stay in
   * the host part.
   */
  private static final String HOST_PORT_SEPARATOR = ":";

  private static Collection<Locator> stringToLocators(String stringValue,
                                                      int defaultLocatorKind,
                                                      boolean portIsOptional) throws Exception {
    Collection<Locator> result = new ArrayList<Locator>();
    // Pieces are trimmed and empty ones skipped, so "" yields an empty collection and "a:1,,b:2"
    // yields two locators.
    String[] locators = stringValue.split(LOCATORS_SEPARATOR);
    for (String locator : locators) {
      locator = locator.trim();
      if (!locator.isEmpty()) {
        try {
          byte ip[] = null;
          // -1 marks a locator read without a port, which only happens when portIsOptional is
          // true.
          long port = -1;
          // The last colon splits host from port, so colons inside an IPv6 literal stay in the
          // host part, e.g. "::1:7400" gives host "::1" and port 7400 when a port is required.
          int idx = locator.lastIndexOf(HOST_PORT_SEPARATOR);
          // Without a required port, several colons and no "]:" mean an IPv6 literal with no port.
          if (portIsOptional && idx != locator.indexOf(HOST_PORT_SEPARATOR) && locator.charAt(idx - 1) != ']')
            idx = -1;
          if (idx == -1) {
            if (!portIsOptional) {
              // Thrown inside the try, so the catch below wraps it in a second exception that also
              // names the locator.
              throw new Exception("Unable to parse Locator '" + locator
                      + "' (expected format is 'host:port')");
            }
            else {
              ip = stringToIp(locator);
            }
          }
          else {
            ip = stringToIp(locator.substring(0, idx));
            port = Long.parseLong(locator.substring(idx + 1));
          }
          int locatorKind = defaultLocatorKind;
          // A 16-byte address is IPv6; kind 1 becomes 2 and kind 4 becomes 8, and any other kind
          // is left as given.
          if (ip.length > 4) {
            // IPv6 address: kinds 1 and 4 are shifted to their IPv6 counterpart
            if (locatorKind == 1
                    || locatorKind == 4)
              locatorKind = locatorKind << 1;
          }
          result.add(new Locator(locatorKind, port, ip));
        }
        catch (Throwable t) {
          // Catching Throwable wraps resolution failures, bad port numbers and the missing-port
          // error alike, keeping the original as the cause.
          throw new Exception("Unable to parse Locator '" + locator + "'", t);
        }
      }
    }
    return result;
  }

  /**
   * Like stringToLocators but with no address resolution and no IPv6 kind change; the host is
   * stored as text, so "node-a:7400" gives host "node-a" and port 7400.
   */
  private static Collection<HostnameLocator> stringToHostnameLocators(String stringValue,
                                                                      int defaultLocatorKind) throws Exception {
    Collection<HostnameLocator> result = new ArrayList<HostnameLocator>();
    String[] hostnameLocators = stringValue.split(LOCATORS_SEPARATOR);
    for (String locator : hostnameLocators) {
      locator = locator.trim();
      if (!locator.isEmpty()) {
        int idx = locator.lastIndexOf(HOST_PORT_SEPARATOR);
        if (idx == -1) {
          // Thrown outside the try, so a missing colon is reported directly rather than wrapped.
          throw new Exception("Unable to parse Locator '" + locator
                  + "' (expected format is 'hostname:port')");
        }
        try {
          // A non-numeric port, as in "node-a:x", throws NumberFormatException, which the catch
          // wraps.
          long port = Long.parseLong(locator.substring(idx + 1));
          int locatorKind = defaultLocatorKind;
          result.add(new HostnameLocator(locatorKind,
                                         port,
                                         locator.substring(0, idx)));
        }
        catch (Throwable t) {
          throw new Exception("Unable to parse Locator '" + locator + "'", t);
        }
      }
    }
    return result;
  }

  private static byte[] stringToIp(String value) throws UnknownHostException {
    // getByName parses an address literal directly and otherwise looks the name up, throwing
    // UnknownHostException when that fails; getAddress gives 4 bytes for IPv4 and 16 for IPv6.
    return InetAddress.getByName(value).getAddress();
  }

  private static <T> String collectionListStringValue(Collection<Collection<T>> value) {
    // String builder
    StringBuffer buf = new StringBuffer();
    // Brackets each inner collection and joins its elements with a bare comma, so [[a], [b, c]]
    // prints as "[a][b,c]", and an empty outer collection prints as "".
    for (Collection<T> liste : value) {
      buf.append("[");
      Iterator<T> it = liste.iterator();
      while (it.hasNext()) {
        buf.append(it.next().toString());
        if (it.hasNext()) {
          buf.append(LOCATORS_SEPARATOR);
        }
      }
      buf.append("]");
    }
    return buf.toString();
  }

  private static <T> String collectionStringValue(Collection<T> value) {
    // Relies on a toString of the form "[x, y]", as the standard collections produce, and returns
    // "x, y"; an empty collection gives "". The assert runs only when assertions are enabled.
    String s_value = value.toString();
    assert (s_value.indexOf('[') >= 0);
    return s_value.substring(s_value.indexOf('[') + 1, s_value.indexOf(']'));
  }

}
