/*
 * Provides a per-OS singleton plus process, bit and file-loading helpers. Instance() picks the
 * Android, Linux/Mac or Windows subclass from the runtime and OS name properties. Subclasses can
 * override hooks such as findInterfaceWithAliasName and getPidFallback. openInputStream chains the
 * loaders: it tries a local file, then a classpath resource, then a URL.
 */
package com.quavivex.cafe.ddsi.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;

public abstract class SystemUtils {
	public static enum OSType {
		Windows, MacOS, Linux, Android, Other
	}

	/**
	 * Static initializers run in textual order, so osName and javaRuntimeName must stay above the
	 * IS_ flags that read them.
	 */
	private final static String osName = System.getProperty("os.name").toLowerCase();
	private final static String javaRuntimeName = System.getProperty("java.runtime.name").toLowerCase();
	private static SystemUtils instance = null;

	public final static boolean IS_ANDROID = javaRuntimeName.startsWith("android");
	public final static boolean IS_WINDOWS = osName.startsWith("windows");
	public final static boolean IS_MAC     = osName.startsWith("mac");
	public final static boolean IS_LINUX   = osName.startsWith("linux");
	
	
	/**
	 * Android is tested first, so it takes precedence over the OS name checks. An unsupported OS
	 * leaves instance null, so every call throws again.
	 */
	public static synchronized SystemUtils Instance() {
		if (instance == null) {
			if (IS_ANDROID) {
				instance = new SystemUtilsAndroid();
			} else if (IS_LINUX || IS_MAC) {
				instance = new SystemUtilsLinux();
            } else if (IS_WINDOWS) {
				instance = new SystemUtilsWindows();
            } else {
				throw new UnsupportedOperationException("OS not supported yet.");
			}			
		}
		return instance;
	}

	/**
	 * Returns the smallest power of two not below x. For 5, the decrement gives 4, the shifts
	 * smear it to 7, and +1 gives 8; an exact power such as 8 stays 8. Zero becomes -1, all bits
	 * set, and returns 0, as negatives do.
	 */
	public static int pow2roundup(int x) {
		if (x < 0) {
			return 0;
		}
		--x;
		x |= x >> 1;
		x |= x >> 2;
		x |= x >> 4;
		x |= x >> 8;
		x |= x >> 16;
		return x + 1;
	}

	/**
	 * Returns the caller's fallback unchanged; subclasses may override this.
	 */
	public String getPidFallback(String fallback) {
		return fallback;
	}
	
	static boolean classExists(String name) {
		try {
			Class.forName(name);
			return true;
			
		} catch (ClassNotFoundException e) {
			return false;
		}
		
	}
	
	/**
	 * Retrieves the current process ID.
	 * @return the numeric identifier of the current process or -1 if the process identifier cannot be obtained.
	 */
	public int getProcessId() {
		if (!classExists("java.lang.management.ManagementFactory")) {
			LOG.error("getProcessId not provided in this JVM implementation ");
			return -1;
		}
		// The pid comes from ProcessHandle and is narrowed to int; -1 tells callers it could not
		// be read.
		Integer processId ;
		try {
			// sun.management is closed to reflection since Java 9; the process API gives the pid.
			processId = (int) ProcessHandle.current().pid();
		} catch (Exception e) {
			LOG.error(e.getMessage());
			return -1;
		}
		
	    return processId;
	}
	
	private final static Logger LOG = Loggers.LOGGER_GENERAL;
	
	/**
	 * Tries to retrieve the current process ID.
	 * @return the process ID or a fallback string identifier.
	 */
	public String getProcessId(String fallback) {

		if (!classExists("java.lang.management.ManagementFactory")) {
			// Android it does not have this class
			LOG.error("ManagementFactory class not provided in this JVM implementation ");
			return getPidFallback(fallback);
		}

		String jvmName = ManagementFactory.getRuntimeMXBean().getName();
		int index = jvmName.indexOf('@');
		LOG.debug("JVM name = {}",jvmName);
		if (index < 1) {
			// part before '@' empty (index = 0) / '@' not found (index = -1)
			return getPidFallback(fallback);
		}
		try {
			// Parsing and reprinting accepts only a numeric prefix, so "4242@host" gives "4242";
			// anything else falls through to the fallback.
			return Long.toString(Long.parseLong(jvmName.substring(0, index)));
		} catch (NumberFormatException e) {
			// ignore
		}
		return getPidFallback(fallback);
	}

	/**
	 * Searches every live thread's stack for a frame named main whose class declares a static
	 * main(String[]), and uses that class's simple name. For example, com.example.App with pid
	 * 4242 gives "App<4242>". With no such frame the name is "cafe", and the pid shows -1 when
	 * getProcessId fails.
	 */
	public String getExecName() {
		String execName = null;
		Map<Thread,StackTraceElement[]> traces = Thread.getAllStackTraces();
		for (Thread t : traces.keySet()) {
			StackTraceElement[] trace = t.getStackTrace();
			for (StackTraceElement aTrace : trace) {
				if ("main".equals(aTrace.getMethodName())) {
					Method mainMethod = null;
					try {
						mainMethod = Class.forName(aTrace.getClassName()).getDeclaredMethod("main", new Class[] { String[].class });
					} catch (NoSuchMethodException | SecurityException | ClassNotFoundException e) { 
						// ignore
					}
					if (mainMethod != null && Modifier.isStatic(mainMethod.getModifiers())) {
						execName = aTrace.getClassName().substring(aTrace.getClassName().lastIndexOf(".") + 1);
						break;
					}
				}
			}
			if (execName != null) {
				break;
			}
		}
		if (null == execName || execName.isEmpty()) {
			execName = "cafe";
		}
		return execName + "<" + getProcessId() + ">";
	}

	public NetworkInterface findInterfaceWithAliasName(String interfaceName) {
		//by default, do nothing. 
		//should be override by system specific implementations
		return null;
	}

// -----------------------------------------------------------------------------------
//		Utility methods to get local file, "resource" or URL
	public InputStream openInputStream(String location) throws FileNotFoundException, IOException {
		// Only FileNotFoundException moves on to the next source. An IOException from the local
		// step, such as a directory or an unreadable file, ends the search. A malformed URL ends
		// in FileNotFoundException; other URL errors propagate.
		try {
			return openInputStreamToLocalFile(location);
		} catch (FileNotFoundException e) {
			// silently ignore it
		}
		try {
			return openInputStreamToResource(location);
		} catch (FileNotFoundException e) {
			// silently ignore it
		}
		try {
			LOG.trace("Opening file {} as an URL", location);
			return new URL(location).openStream();
		} catch (MalformedURLException e) {
			// silently ignore it
		}
		throw new FileNotFoundException("No file can be found at location: "+location);
	}

	public InputStream openInputStreamToLocalFile(String path) throws FileNotFoundException, IOException {
		File localFile = new File(path);
		// An absolute path is tried once. A relative one resolves against the working directory
		// first, then the home directory.
		if (localFile.isAbsolute()) {
			try {
				return openInputStreamToLocalFile(localFile);
			} catch (FileNotFoundException e) {
				// silently ignore it
			} 
		} else {
			try {
				return openInputStreamToLocalFile(new File(System.getProperty("user.dir"), path));
			} catch (FileNotFoundException e) {
				// silently ignore it
			}
			try {
				return openInputStreamToLocalFile(new File(System.getProperty("user.home"), path));
			} catch (FileNotFoundException e) {
				// silently ignore it
			}
		}
		throw new FileNotFoundException("No file can be found at path: "+path);
	}

	/**
	 * Only a missing file raises FileNotFoundException, which callers treat as "try elsewhere". A
	 * directory or an unreadable file raises a plain IOException, which passes through them.
	 */
	public InputStream openInputStreamToLocalFile(File f) throws FileNotFoundException, IOException{
		if (!f.exists()) {
			throw new FileNotFoundException("File "+f.getAbsolutePath()+" doesn't exist");
		}
		if (!f.isFile()) {
			throw new IOException("Can't open local path '"+f.getAbsolutePath()+"' : it's not a file");
		}
		if (!f.canRead()) {
			throw new IOException("Can't open local path '"+f.getAbsolutePath()+"' : probably no read permission");
		}
		LOG.trace("Opening file {} on local file system", f.getAbsolutePath());
		return new FileInputStream(f);
	}
	
	public InputStream openInputStreamToResource(String resource) throws FileNotFoundException{
		// Tries the context class loader, then this class's loader, then the system loader, and
		// stops at the first non-null stream. Class.getResourceAsStream resolves a name without a
		// leading '/' against this package, unlike the two loader calls.
		InputStream result = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
		if (result != null) {
			LOG.trace("Opening file {} as resource via the ContextClassLoader", resource);
		}
		if (result == null) {
			result = SystemUtils.class.getResourceAsStream(resource);
			if (result != null) {
				LOG.trace("Opening file {} as resource via the SystemUtils' ClassLoader", resource);
			}
		}
		if (result == null) {
			result = ClassLoader.getSystemResourceAsStream(resource);
			if (result != null) {
				LOG.trace("Opening file {} as resource via the SystemClassLoader", resource);
			}
		}
		if (result == null) {
			throw new FileNotFoundException("Resource not found: "+resource);
		}
		return result;
	}
	
	
// -----------------------------------------------------------------------------------

}
