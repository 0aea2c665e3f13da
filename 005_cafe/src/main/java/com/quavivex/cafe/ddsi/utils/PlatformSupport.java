/*
 * Selects one platform-specific helper from the os.name and java.runtime.name properties, which
 * are read once at class load, and keeps it as a shared instance. It supplies defaults that the
 * Android, Linux and Windows subclasses override: a PID taken through the runtime management bean,
 * an executable name found by scanning thread stacks for a static main, and no interface lookup.
 * It also opens resources by trying local paths, then three class loaders, then a URL. It moves to
 * the next step only on FileNotFoundException.
 */
package com.quavivex.cafe.ddsi.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;

import org.slf4j.Logger;

import sun.management.VMManagement;

public abstract class PlatformSupport {

    public enum OperatingSystem {
        Windows, MacOS, Linux, Android, Other;

        private static OperatingSystem[] cloneValues() {
            return values().clone();
        }

        /**
         * The name must match a constant exactly, case included: "Linux" works but "linux" makes
         * Enum.valueOf throw IllegalArgumentException.
         */
        private static OperatingSystem parse(String s) {
            return Enum.valueOf(OperatingSystem.class, s);
        }
    }

    /**
     * Lower-cased once, so the startsWith tests below ignore case; for example "Windows 10"
     * becomes "windows 10".
     */
    private static final String osName = System.getProperty("os.name").toLowerCase();

    private static final String runtimeName = System.getProperty("java.runtime.name").toLowerCase();

    private static PlatformSupport instance = null;

    public static final boolean isAndroid = runtimeName.startsWith("android");

    public static final boolean IS_WINDOWS = osName.startsWith("windows");
    public static final boolean isMac = osName.startsWith("mac");
    public static final boolean isLinux = osName.startsWith("linux");

    private static final Logger LOG = Loggers.ROOT;

    /**
     * Synchronized, so concurrent first calls build a single instance. Android is tested first, so
     * a runtime that matches it gets AndroidPlatform whatever its os.name. Mac shares
     * LinuxPlatform. An unsupported OS leaves instance null, so every call throws again.
     */
    public synchronized static PlatformSupport getInstance() {
        if (instance == null) {
            if (isAndroid) {
                instance = new AndroidPlatform();
            }
            else if (isLinux || isMac) {
                instance = new LinuxPlatform();
            }
            else if (IS_WINDOWS) {
                instance = new WindowsPlatform();
            }
            else {
                throw new UnsupportedOperationException("OS not supported yet.");
            }
        }

        return instance;
    }

    /**
     * Copies the highest set bit into every lower bit of value-1 and then adds one: 5 becomes 4,
     * then 7, then 8. An exact power such as 8 maps to itself, and 0 gives 0 through -1 wrapping
     * back. A negative input returns 0, and inputs above 2^30 overflow to Integer.MIN_VALUE.
     */
    public static int nextPowerOfTwo(int value) {
        if (value < 0) {
            return 0;
        }

        value--;
        value |= value >> 1;
        value |= value >> 2;
        value |= value >> 4;
        value |= value >> 8;
        value |= value >> 16;
        return value + 1;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Platform dependent methods
    // ///////////////////////////////////////////////////////////////////////

    public String getPidString(String defaultVal) {
        // Without a platform source, the caller's fallback comes straight back; LinuxPlatform
        // overrides this.
        return defaultVal;
    }

    private static boolean isClassAvailable(String className) {
        try {
            // Only ClassNotFoundException counts as absent; forName also initializes the class.
            Class.forName(className);
            return true;
        }
        catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /**
     * Reads the PID through non-public internals: the runtime MXBean's private "jvm" field holds a
     * VMManagement object, and that object's declared getProcessId is invoked reflectively. Any
     * exception along the way, such as a missing field or refused access, is logged and -1 is
     * returned.
     */
    public int getProcessId() {
        Integer result = -1;
        if (isClassAvailable("java.lang.management.ManagementFactory")) {
            try {
                Field jvm = null;
                Method pid = null;

                RuntimeMXBean mxbean = ManagementFactory.getRuntimeMXBean();
                jvm = mxbean.getClass().getDeclaredField("jvm");
                jvm.setAccessible(true);

                VMManagement management = (VMManagement) jvm.get(mxbean);

                pid = management.getClass().getDeclaredMethod("getProcessId");
                pid.setAccessible(true);

                result = (Integer) pid.invoke(management);
            }
            catch (Exception e) {
                // Log the error and continue,
                // the default value PID<0 is returned by the method.
                LOG.error(e.getMessage());
            }
        }
        else {
            LOG.error("getProcessId not provided in this JVM implementation ");
        }
        return result;
    }

    /**
     * Takes the digits before '@' in the runtime name, so "0042@host" gives "42" because parsing
     * and reprinting drop leading zeros. If there is no '@', the '@' is at index 0, the prefix is
     * non-numeric or ManagementFactory is missing, it uses the overridable getPidString instead.
     */
    private String getPidFromJvmName(String defaultValue) {
        String pID = null;
        // Try to get the PID from the ManagementFactory JVM name ("pid@host")
        if (isClassAvailable("java.lang.management.ManagementFactory")) {
            // Get PID from ManagementFactory
            String jvmName  = ManagementFactory.getRuntimeMXBean().getName();
            int indexOfAt   = jvmName.indexOf('@');
            LOG.debug("JVM name = {}", jvmName);
            if (indexOfAt > 0) {
                String tmpPID = jvmName.substring(0, indexOfAt);
                try {
                    pID = Long.toString(Long.parseLong(tmpPID));
                }
                catch (NumberFormatException ex) {
                    // Non-numerical PID: fall back without logging.
                    pID = getPidString(defaultValue);
                }
            }
            else {
                pID = getPidString(defaultValue);
            }
        }
        else {
            LOG.error("ManagementFactory class not provided in this JVM implementation ");
            pID = getPidString(defaultValue);
        }
        return pID;
    }


    /**
     * Uses the simple name of the first class, in the thread map's iteration order, that has a
     * main frame and declares a static main(String[]). For example "org.demo.App" with PID 42
     * gives "App<42>", and "cafe" is used when no class qualifies.
     */
    public String getExecName() {
        String execName = null;

        // Look for a thread running a static main method
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] stackTraceElements = thread.getStackTrace();

            for (StackTraceElement stackTraceElement : stackTraceElements) {
                if ("main".equals(stackTraceElement.getMethodName())) {
                    Method method = null;

                    try {
                        method = Class.forName(stackTraceElement.getClassName())
                                .getDeclaredMethod("main", String[].class);
                    }
                    catch (NoSuchMethodException e) {
                        // OK ignore
                    }
                    catch (SecurityException e) {
                        // OK ignore
                    }
                    catch (ClassNotFoundException e) {
                        // OK ignore
                    }

                    if (method == null || !Modifier.isStatic(method.getModifiers())) {
                        continue;
                    }

                    // lastIndexOf gives -1 for a class without a package, so adding 1 keeps the
                    // whole name.
                    execName = stackTraceElement.getClassName()
                            .substring(stackTraceElement.getClassName().lastIndexOf(".") + 1);
                    break; // stop at first valid main method.
                }
            }

            if (execName != null) {
                break;
            }
        }

        if (execName == null || execName.isEmpty()){
            execName = "cafe";
        }

        // The PID comes from the overridable getProcessId, so a failed lookup gives a name such as
        // "cafe<-1>".
        execName += "<" + getProcessId() + ">";
        return execName;
    }

    public NetworkInterface findInterfaceByName(String interfaceName) {
        return null;
    }

    /**
     * Moves on only after a FileNotFoundException, so an existing directory or an unreadable file
     * throws IOException at once. Text that is neither a file, nor a resource, nor a valid URL
     * ends in FileNotFoundException.
     */
    public static InputStream openResource(String filePath) throws FileNotFoundException, IOException {
        try {
            // Try to open as a local file
           return openFileByPath(filePath);
        }
        catch (FileNotFoundException e1) {
            // Try to open as a classpath resource
            try {
                 return openClasspathResource(filePath);
              }
            catch (FileNotFoundException e2) {
                    // Try to open as an URL
                try {
                    LOG.trace("Opening file {} as an URL", filePath);
                    URL fileURL = new URL(filePath);
                    return fileURL.openStream();
                }
                catch (MalformedURLException e3) {
                    throw new FileNotFoundException("No file can be found at location: " + filePath);
                }
            }

        }
    }

    /**
     * Tries the path as given, then under user.dir, then under user.home, moving on only when the
     * file does not exist.
     */
    private static InputStream openFileByPath(String filePath) throws FileNotFoundException, IOException {
        try {
            // Path as given
            return openLocalFile(new File(filePath));
        }
        catch (FileNotFoundException e1) {
            // Relative to the working directory
            try {
                return openLocalFile(new File(System.getProperty("user.dir"), filePath));
            }
            catch (FileNotFoundException e2) {
                // Relative to user home
                try {
                    return openLocalFile(new File(System.getProperty("user.home"), filePath));
                }
                catch (FileNotFoundException e3) {
                    throw new FileNotFoundException("No file can be found at path: " + filePath);
                }
            }
        }
    }

    /**
     * Only absence raises FileNotFoundException, which callers read as a signal to try the next
     * location; a path that is not a regular file, or cannot be read, raises a plain IOException
     * that ends the search.
     */
    private static InputStream openLocalFile(File file) throws FileNotFoundException, IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("File " + file.getAbsolutePath() + " doesn't exist");
        }
        else if (!file.isFile()) {
            throw new IOException("Can't open local path '" + file.getAbsolutePath() + "' : it's not a file");
        }
        else if (!file.canRead()) {
            throw new IOException("Can't open local path '" + file.getAbsolutePath() + "' : probably no read permission");
        }
        else {
            LOG.trace("Opening file {} on local file system", file.getAbsolutePath());
            return new FileInputStream(file);
        }
    }

    private static InputStream openClasspathResource(String fileName) throws FileNotFoundException {
        // Try to open as a resource via the ContextClassLoader
        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
        if (stream != null) {
            LOG.trace("Opening file {} as resource via the ContextClassLoader", fileName);
        }

        // Try to open as a resource via this class
        if (stream == null) {
            // A name without a leading '/' resolves relative to this class's package here, unlike
            // the class loader lookups before and after it.
            stream = PlatformSupport.class.getResourceAsStream(fileName);
            if (stream != null) {
                LOG.trace("Opening file {} as resource via the SystemUtils' ClassLoader", fileName);
            }
        }

        // Try to open as a resource via the SystemClassLoader
        if (stream == null) {
            stream = ClassLoader.getSystemResourceAsStream(fileName);
            if (stream != null) {
                LOG.trace("Opening file {} as resource via the SystemClassLoader", fileName);
            }
        }

        if (stream == null) {
            throw new FileNotFoundException("Resource not found: " + fileName);
        }
        else {
            return stream;
        }
    }

}
