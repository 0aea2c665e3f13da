/*
 * Typed configuration settings, each holding a key, a default and a current value. The current
 * value starts at the default and is overwritten when a subclass parses text. Each subclass
 * supplies typeName and parseValue; parseValue stores its result in the shared value field and
 * reports bad input by throwing. The locator options share static helpers that split
 * comma-separated "host:port" items, resolve hosts through InetAddress and build Locator or
 * HostnameLocator objects. stringValue turns the current value back into text, and the collection
 * options reformat their collection's toString output.
 */
package com.quavivex.cafe.ddsi.utils;

import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.quavivex.cafe.ddsi.core.DurationImpl;
import com.quavivex.cafe.ddsi.entities.struct.HostnameLocator;
import com.quavivex.cafe.ddsi.entities.struct.Locator;

/**
 * Holds mutable state: key and defaultValue are fixed at construction, while the public value
 * field is replaced by parseValue, by reset or by direct writes from callers.
 */
public abstract class ConfigOption<TYPE> {

    public final String key;
    public final TYPE defaultValue;
    /**
     * Every constructor starts this equal to defaultValue, so isDefault is true until something
     * assigns a different value.
     */
    public TYPE value;

    private static final String listSeparator = ",";
    private static final String portSeparator = ":";

    public ConfigOption(String key, TYPE defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public final void reset() {
        this.value = this.defaultValue;
    }

    /**
     * Compares with equals, so for the array types an array parsed to the same contents as the
     * default is not reported as default; only the same array instance matches. A null default
     * matches only a null value.
     */
    public final boolean isDefault() {
        if (defaultValue == null) {
            return value == null;
        } else {
            return defaultValue.equals(value);
        }
    }

    @Override
    public String toString() {
        return key + " = " + value;
    }

    public abstract String typeName();

    protected abstract void parseValue(String src) throws Exception;

    /**
     * Null and zero-length arrays both give an empty string. A char[] is rebuilt as text, and an
     * int[] is joined with commas: {1, 20, 3} gives "1,20,3", the form IntArrayOption.parseValue
     * splits again. Every other type uses its own toString.
     */
    public String stringValue() {
        if (value == null || (value.getClass().isArray() && Array.getLength(value) == 0)) {
            return "";
        }
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        if (value instanceof int[]) {
            StringBuilder sb = new StringBuilder();
            for (int v : (int[]) value) {
                if (sb.length() > 0) {
                    sb.append(listSeparator);
                }
                sb.append(v);
            }
            return sb.toString();
        }
        return value.toString();
    }

    /**
     * Splits on commas, trims each item and skips blank ones, so "a:1, ,b:2" yields two locators.
     * When defaultToMulticastUDPdefault is false, every item must carry a port after its last
     * colon. When it is true, an item with no port is resolved whole and keeps port -1. Any
     * failure in an item, including a failed host lookup, is rethrown with the item text in the
     * message.
     */
    private static Collection<Locator> parseLocators(String value, int defaultKind, boolean defaultToMulticastUDPdefault) throws Exception {
        Collection<Locator> locs = new ArrayList<Locator>();
        for (String item : value.split(listSeparator)) {
            item = item.trim();
            if (!item.isEmpty()) {
                try {
                    long port = -1;
                    byte[] address;
                    // Taking the last colon means a host part that contains colons itself still
                    // leaves the port as the text after the final one.
                    int colon = item.lastIndexOf(portSeparator);
                    // Without a required port, several colons and no "]:" mean a bare IPv6 address.
                    if (defaultToMulticastUDPdefault && item.indexOf(portSeparator) != colon && item.charAt(colon - 1) != ']')
                        colon = -1;
                    if (colon == -1) {
                        if (defaultToMulticastUDPdefault) {
                            address = InetAddress.getByName(item).getAddress();
                        } else {
                            throw new Exception("Unable to parse Locator '" + item + "' (expected format is 'host:port')");
                        }
                    } else {
                        String hostname = item.substring(0, colon);
                        address = resolveAddress(hostname);
                        // Long.parseLong rejects an empty or non-numeric port, as in "host:", and
                        // the catch below turns that into a parse error for the item.
                        port = Long.parseLong(item.substring(colon+1));
                    }

                    // addresses longer than 4 bytes (IPv6) use the doubled kind value
                    int kind = defaultKind;
                    // Only kinds 1 and 4 are doubled: kind 1 with a 16-byte address becomes 2, and
                    // kind 4 becomes 8. Any other kind passes through unchanged, whatever the
                    // address length.
                    if (address.length>4 && (defaultKind == 1 || defaultKind == 4))
                        kind *= 2;

                    locs.add(new Locator(kind,port,address));
                } catch (Throwable e) {
                    throw new Exception("Unable to parse Locator '"+item+"'", e);
                }
            }
        }
        return locs;
    }

    /**
     * Works like parseLocators, except that it keeps the hostname text unresolved and always
     * requires a port. An item with no colon is rejected before the try; other failures, such as a
     * non-numeric port, are rethrown with the item text.
     */
    private static Collection<HostnameLocator> parseHostnameLocators(String value, int kind) throws Exception {
        Collection<HostnameLocator> hostnameLocators = new ArrayList<HostnameLocator>();
        for (String item : value.split(listSeparator)) {
            item = item.trim();
            if (!item.isEmpty()) {
                int colon = item.lastIndexOf(portSeparator);
                if (colon == -1) {
                    throw new Exception("Unable to parse Locator '" + item + "' (expected format is 'hostname:port')");
                }
                try {
                    long port = Long.parseLong(item.substring(colon+1));
                    String hostname = item.substring(0, colon);
                    HostnameLocator hostnameL = new HostnameLocator(kind,port,hostname);                              
                    hostnameLocators.add(hostnameL);
                } catch (Throwable e) {
                    throw new Exception("Unable to parse Locator '"+item+"'", e);
                }
            }
        }
        return hostnameLocators;
    }

    private static byte[] resolveAddress(String hostname) throws UnknownHostException {
        return InetAddress.getByName(hostname).getAddress();
    }

    /**
     * Writes each inner collection as a bracketed comma list, with nothing between groups: groups
     * {a,b} and {c} give "[a,b][c]", the shape the nested options' parseValue reads. An empty
     * outer collection gives an empty string.
     */
    private static <T> String formatNested(Collection<Collection<T>> value) {
        StringBuffer result = new StringBuffer();
        for (Collection<T> subList : value) {
            result.append("[");
            Iterator<T> it = subList.iterator();
            while (it.hasNext()) {
                result.append(it.next().toString());
                if (it.hasNext()) {
                    result.append(listSeparator);
                }
            }
            result.append("]");
        }
        return result.toString();
    }

    /**
     * Relies on the collection's toString wrapping its elements in brackets, and keeps the text
     * between the first '[' and the first ']': "[x, y]" becomes "x, y". The spaces left after the
     * commas are trimmed again when that text is parsed.
     */
    private static <T> String joinFlat(Collection<T> value) {
        String result = value.toString();
        assert result.indexOf('[') >= 0;
        result = result.substring(result.indexOf('[') + 1, result.indexOf(']'));
        return result;
    }

    /* ********************************
     * Subclasses
     **********************************/
    
    private static byte[] resolveHostAddress(String value) throws UnknownHostException {
        return InetAddress.getByName(value).getAddress();
    }

    public static class StringOption extends ConfigOption<String> {
        
        public StringOption(String key, String defaultValue){
            super(key, defaultValue);
        }
          
        public String typeName() {
            return "String";
        }
            
        /**
         * Stores the text exactly as given, with no trimming or validation.
         */
        protected void parseValue(String src) throws Exception {
            value = src;
        }  
    }

    public static class IntOption extends ConfigOption<Integer> {
        public IntOption(String key, int defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public final String typeName() {
            return "int";
        }

        @Override
        protected void parseValue(String src) throws Exception {
            // new Integer throws NumberFormatException for text such as "12a" or " 5"; because the
            // assignment never happens, value keeps its previous setting.
            value = new Integer(src);
        }
    }
    
    public static final class UnlimitedIntOption extends IntOption {
        public UnlimitedIntOption(String key) {
            super(key,3);
        }

        // a negative value stands for unlimited
        @Override
        protected final void parseValue(String src) throws Exception {
            // Parses first, then maps the result: 0 and positive numbers stay as parsed, while -1
            // or any other negative number becomes 2147483647.
            super.parseValue(src);
            if (value < 0) {
                value = Integer.MAX_VALUE;
            }
        }
    }

    public final static class BooleanOption extends ConfigOption<java.lang.Boolean> {
        public BooleanOption(String key, boolean defaultValue){
            super(key, defaultValue);
        }
          
        @Override
        public final String typeName() {
            return "boolean";
        }
            
        @Override
        protected final void parseValue(String src) throws Exception {
            // Boolean(String) gives true only for "true" in any letter case; any other text,
            // including "yes" or "1", gives false rather than an error.
            value = new java.lang.Boolean(src);
        }
    }

    public static final class CharArrayOption extends ConfigOption<char[]> {
        public CharArrayOption(String key) {
            // The default is null, so stringValue returns an empty string until the first parse,
            // and isDefault stays true until then.
            super(key,null);
        }

        @Override
        public final String typeName() {
            return "String";
        }

        @Override
        protected final void parseValue(String src) throws Exception {
            value = src.toCharArray();
        }
    }

    public final static class IntArrayOption extends ConfigOption<int[]> {
        private static String valueSeparator = listSeparator;

        /**
         * The constructor is private, so instances can only be created from code inside
         * ConfigOption.
         */
        private IntArrayOption(String key, int[] defaultValue) {
            super(key,defaultValue);
        }

        @Override
        public final String typeName() {
            return "int[]";
        }

        @Override
        protected final void parseValue(String src) throws Exception {
            // Each element must be a bare integer, because Integer.parseInt does not trim: "1, 2"
            // is rejected on " 2". An empty source splits into a single empty string and is
            // rejected as well.
            String[] list = src.split(valueSeparator);
            int[] result = new int[list.length];
            for (int i=0; i < list.length; i++) {
                result[i] = Integer.parseInt(list[i]);
            }
            value = result;
        }
    }

    public final static class ByteOrderOption extends ConfigOption<java.nio.ByteOrder> {
        public ByteOrderOption(String key, java.nio.ByteOrder defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public final String typeName() {
            return java.nio.ByteOrder.class.getName();
        }

        @Override
        protected final void parseValue(String src) throws Exception {
            // Matching ignores case, so "little_endian" is accepted; any other text throws and
            // leaves value unchanged.
            if (src.equalsIgnoreCase("LITTLE_ENDIAN")) {
                value = java.nio.ByteOrder.LITTLE_ENDIAN;
            } else if (src.equalsIgnoreCase("BIG_ENDIAN")) {
                value = java.nio.ByteOrder.BIG_ENDIAN;
            } else {
                throw new Exception("Not a valid ByteOrder (" + src + ")");
            }
        }
    }

    public static final class DurationOption extends ConfigOption<org.omg.dds.core.Duration> {
        public DurationOption(String key, org.omg.dds.core.Duration defaultValue) {
            super(key, defaultValue);
        }

        /**
         * Limits the parsed seconds to ten significant digits, so finer fractions are rounded when
         * the text is read.
         */
        private static java.math.MathContext durationContext = new java.math.MathContext(10);
        private static java.math.BigDecimal nanosPerSecond = new java.math.BigDecimal(1000000000);

        @Override
        public final String typeName() {
            return "Duration";
        }

        // seconds as a decimal number; a negative value means infinite
        @Override
        protected final void parseValue(String src) throws Exception {
            try {
                // The fraction is x minus its whole seconds, scaled to nanoseconds: "1.5" gives
                // sec 1, then 0.5 times 1000000000 gives nsec 500000000.
                java.math.BigDecimal x = new java.math.BigDecimal(src,durationContext);
                int sec = x.intValue();
                // The sign test uses the seconds after truncation toward zero, so values whose
                // whole part is below zero, such as -1 or -2.7, take the infinite branch.
                if (sec >= 0) {
                    long nsec = (x.add(new java.math.BigDecimal(sec).negate())).multiply(nanosPerSecond).intValue();
                    value = new DurationImpl(sec, nsec);
                } else {
                    value = DurationImpl.infinite();
                }
            } catch (Exception e) {
                // Any failure, such as non-numeric text, is reported as a NumberFormatException
                // that carries the cause's message.
                throw new java.lang.NumberFormatException("Not a valid Duration (" + e.getMessage() + ")");
            }
        }
    }

    /**
     * Keeps the host text in value and its resolved bytes in the public address field; parseValue
     * updates both.
     */
    public final static class IpAddressOption extends StringOption {
        public byte[] address;

        public final String typeName() {
            return "String (IP address)";
        }

        public IpAddressOption(String key, String defaultValue) {
            super(key,defaultValue);

            try {
                // The default is resolved when the option is built; if that lookup fails, the
                // stack trace is printed and address stays null.
                address = InetAddress.getByName(value).getAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
           
        }

        protected final void parseValue(String src) throws Exception {
            super.parseValue(src);
            // Runs after the text has been stored, so a host that fails to resolve throws with
            // value already updated and address still holding the earlier result.
            address = resolveHostAddress(src);
        }
    }

    public static final class LocatorsOption extends ConfigOption<Collection<Locator>> {
        private final int kind;

        /**
         * kind is fixed per option and passed to parseLocators for every item; ports are required
         * because the fallback flag passed there is false.
         */
        private LocatorsOption(String key, Collection<Locator> defaultValue, int kind) {
            super(key, defaultValue);
            this.kind = kind;
        }

        public final String typeName() { return "String (list of locators)"; }

        protected final void parseValue(String src) throws Exception {
            value = parseLocators(src,kind,false);
        }

        @Override
        public final String stringValue() {
            return joinFlat(value);
        }
    }

    public static final class HostnameLocatorsOption extends ConfigOption<Collection<HostnameLocator>> {
         private final int kind;

         private HostnameLocatorsOption(String key, Collection<HostnameLocator> defaultValue, int kind) {
             super(key, defaultValue);
             this.kind = kind;
         }

         public final String typeName() { return "String (list of hostnameLocators)"; }

         protected final void parseValue(String src) throws Exception {
             // Hostnames are stored unresolved and tagged with this option's kind.
             value = parseHostnameLocators(src,kind);
         }

         @Override
         public final String stringValue() {
             return joinFlat(value);
         }
    }
     
    public static final class NestedLocatorsOption extends ConfigOption<Collection<Collection<Locator>>> {
        private int kind;

        public NestedLocatorsOption(String key, Collection<Collection<Locator>> defaultValue) {
            super(key, defaultValue);
        }

        public final String typeName() { return "String (list of list of locators)"; }

        // entries outside brackets become single-element groups
        protected final void parseValue(String src) throws Exception {
            // value is replaced by a fresh list before parsing starts, so an exception part-way
            // through leaves only the groups read so far. Every group is parsed with kind 4 and a
            // required port. Example: "a:1,[b:2,c:3]" gives the groups [a:1] and [b:2,c:3].
            value = new ArrayList<Collection<Locator>>();
            int p = 0;
            while (p < src.length()) {
                int q = src.indexOf('[',p);
                if (q == -1) {
                    for (Locator l : parseLocators(src.substring(p),4,false)) {
                        List<Locator> l1 = new ArrayList<Locator>(1);
                        l1.add(l);
                        ((Collection<Collection<Locator>>)value).add(l1);
                    }
                    break;
                } else {
                    for (Locator l : parseLocators(src.substring(p,q),4,false)) {
                        List<Locator> l1 = new ArrayList<Locator>(1);
                        l1.add(l);
                        ((Collection<Collection<Locator>>)value).add(l1);
                    }
                    // The ']' is searched for starting at the '['; if none follows, r is -1 and
                    // the substring below throws.
                    int r = src.indexOf(']',q);
                    Collection<Locator> l = parseLocators(src.substring(q+1,r),4,false);
                    ((Collection<Collection<Locator>>)value).add(l);
                    // Parsing resumes just past ']', so a comma that follows it forms only an
                    // empty item, which parseLocators skips.
                    p = r+1;
                }
            }
        }

        @Override
        public final String stringValue() {
            return formatNested(value);
        }
    }

    public static final class NestedHostnameLocatorsOption extends ConfigOption<Collection<Collection<HostnameLocator>>> {
        private int kind;

        public NestedHostnameLocatorsOption(String key, Collection<Collection<HostnameLocator>> defaultValue) {
                super(key, defaultValue);
        }

        public final String typeName() { return "String (list of list of hostname locators)"; }

        // entries outside brackets become single-element groups
        protected final void parseValue(String src) throws Exception {
            // Uses the same scan as NestedLocatorsOption, but items are kept as unresolved
            // hostnames with kind 4 and must each carry a port.
            value = new ArrayList<Collection<HostnameLocator>>();
            int p = 0;
            while (p < src.length()) {
                int q = src.indexOf('[',p);
                if (q == -1) {
                    for (HostnameLocator l : parseHostnameLocators(src.substring(p),4)) {
                        List<HostnameLocator> l1 = new ArrayList<HostnameLocator>(1);
                        l1.add(l);
                        ((Collection<Collection<HostnameLocator>>)value).add(l1);
                    }
                    break;
                } else {
                    for (HostnameLocator l : parseHostnameLocators(src.substring(p,q),4)) {
                        List<HostnameLocator> l1 = new ArrayList<HostnameLocator>(1);
                        l1.add(l);
                        ((Collection<Collection<HostnameLocator>>)value).add(l1);
                    }
                    int r = src.indexOf(']',q);
                    // The text between the brackets becomes one group, however many items it
                    // holds.
                    Collection<HostnameLocator> l = parseHostnameLocators(src.substring(q+1,r),4);
                    ((Collection<Collection<HostnameLocator>>)value).add(l);
                    p = r+1;
                }
            }
        }

        @Override
        public final String stringValue() {
            return formatNested(value);
        }
    }
    
    public final static class LocatorListOption extends ConfigOption<LocatorSet> {
        private int kind;

        public LocatorListOption(String key, LocatorSet defaultValue) {
            super(key, defaultValue);
        }

        public final String typeName() { return "String (list of locators)"; }

        protected final void parseValue(String src) throws Exception {
            // "none" and "local" are checked, ignoring case, before any locator parsing; both give
            // an empty list and differ only in the LocatorSet flag.
            if (src.equalsIgnoreCase("none")) {
                value = new LocatorSet(false,new ArrayList<Locator>(0));
            } else if (src.equalsIgnoreCase("local")) { 
                value = new LocatorSet(true,new ArrayList<Locator>());
            } else {
                // Here ports are optional: an item without one is resolved whole and keeps port
                // -1.
                value = new LocatorSet(false,parseLocators(src,4,true));
            }
        }

        @Override
        public final String stringValue() {
            // Unlike joinFlat, this returns a toString that has no '[' unchanged.
            String result = value.toString();
            if (result.indexOf('[') >= 0) {
                result = result.substring(result.indexOf('[')+1, result.indexOf(']'));
            }
            return result;
        }
    }
    
}
