package com.quavivex.cafe.ddsi.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;

/******************************************************************************
 * 
 * SystemUtilsAndroid - Android specific implementation for the SystemUtils class for Android based systems
 * 
 ***************************************************************************/
public class SystemUtilsAndroid extends SystemUtils {
	private final static Logger LOG = Loggers.LOGGER_GENERAL;

	/**
	 * A context set here takes precedence, but only for instances created afterwards, because the
	 * constructor reads this field once.
	 */
	private static Context CTX_SET_BY_USER = null;

	/******************************************************************************
	 * setContext - set the context for the android application
	 *
	 * @param ctx
	 *            - the context of the android application
	 ***************************************************************************/
	public static void setContext(final Context ctx) {
		CTX_SET_BY_USER = ctx;
	}

	private Context mCtx = null;

	/******************************************************************************
	 * Create an instance
	 * 
	 ***************************************************************************/
	protected SystemUtilsAndroid() {
		// Reflection is used only when no context has been set by the user.
		if (CTX_SET_BY_USER == null) {
			mCtx = getContext();
		} else {
			mCtx = CTX_SET_BY_USER;
		}
	}

	/**
	 * Returns null when any reflective step fails. The instance then has no context, and the asset
	 * and resource methods below throw NullPointerException.
	 */
	private Context getContext() {
		// obtain the current application through android.app.ActivityThread via reflection

		try {
			final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			final Method method = activityThreadClass.getMethod("currentApplication");
			// currentApplication is static, so the receiver passed to invoke is null.
			return (Application) method.invoke(null, (Object[]) null);
		} catch (final ClassNotFoundException e) {
			LOG.error(e.getMessage());
		} catch (final NoSuchMethodException e) {
			LOG.error(e.getMessage());
		} catch (final IllegalArgumentException e) {
			LOG.error(e.getMessage());
		} catch (final IllegalAccessException e) {
			LOG.error(e.getMessage());
		} catch (final InvocationTargetException e) {
			LOG.error(e.getMessage());
		}

		LOG.error("Cannot get the context automatically. Please set it manually by calling com.quavivex.cafe.ddsi.utils.SystemUtilsAndroid.setContext() from the Android application.");
		return null;
	}

	/******************************************************************************
	 * get the process ID on Android based systems
	 * 
	 ***************************************************************************/
	@Override
	public int getProcessId() {
		// Checks that the class can be loaded before myPid is reached. Without android.os.Process
		// this returns -1 instead of failing inside myPid.
		try {
			final ClassLoader cl = ClassLoader.getSystemClassLoader();
			cl.loadClass("android.os.Process");
		} catch (final ClassNotFoundException ex) {
			LOG.warn("class android.os.Process not found");
			return -1;
		}
		return android.os.Process.myPid();
	}

	/******************************************************************************
	 * get the name of the executing image on Android based systems
	 * 
	 ***************************************************************************/
	@Override
	public String getExecName() {

		BufferedReader cmdlineReader = null;
		String execName = null;
		try {
			// /proc/<pid>/cmdline holds NUL-separated arguments. Reading stops at the first NUL
			// (read gives 0) or at end of file (-1), so only the first argument is kept.
			// ISO-8859-1 maps each byte to exactly one char. With a pid of -1 the path cannot be
			// opened, and null is returned.
			cmdlineReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + getProcessId() + "/cmdline"), "iso-8859-1"));
			final StringBuilder processName = new StringBuilder();
			int c;
			while ((c = cmdlineReader.read()) > 0) {
				processName.append((char) c);
			}
			execName = processName.toString();
		} catch (final IOException e) {
			LOG.error(e.getMessage());
		} finally {
			if (cmdlineReader != null) {
				try {
					cmdlineReader.close();
				} catch (final IOException ex) {
					LOG.error(ex.getMessage());
				}
			}
		}
		// Null if opening or reading failed; an empty string if the file begins with NUL or is
		// empty.
		return execName;
	}

	/******************************************************************************
	 * openInputStreamToLocalFile - opens an InputStream to a given file
	 * in the application's assets
	 * 
	 ***************************************************************************/
	@Override
	public InputStream openInputStreamToLocalFile(String path) throws FileNotFoundException, IOException,
			NullPointerException {
		InputStream result = null;
		try {
			// The path is relative to the assets root. Any IOException is reported as
			// FileNotFoundException, and the original message is only logged.
			final AssetManager assetManager = mCtx.getAssets();
			result = assetManager.open(path);

		} catch (final IOException ex) {
			LOG.error(ex.getLocalizedMessage());
			throw new FileNotFoundException("No file can be found at path: " + path);
		}
		return result;
	}
	
	/******************************************************************************
	 * openInputStreamToResource - opens an InputStream to a given android raw resource;
	 * it takes into account BKS file conversion;
	 * the ".bks" extension is removed from the given name before the lookup
	 ***************************************************************************/
	@Override
	public InputStream openInputStreamToResource(String resource) throws FileNotFoundException,
			NullPointerException {

		InputStream result = null;
		int resourceId = 0;
		try {
			// replaceAll removes every ".bks" in the name, not just a trailing one; e.g.
			// "trust.bks" becomes "trust".
			resource = resource.replaceAll("\\.bks", ""); // get rid of the extension
			// getIdentifier gives 0 when no raw resource has that name. openRawResource(0) then
			// throws Resources.NotFoundException, which is mapped to FileNotFoundException below.
			resourceId = mCtx.getResources().getIdentifier(resource, "raw",
					mCtx.getPackageName());
			result = mCtx.getResources().openRawResource(resourceId);

		} catch (Resources.NotFoundException ex) {
			// The message shows the name after the extension was removed.
			throw new FileNotFoundException("Resource not found: " + resource);
		}

		return result;
	}
}
