/*
 * Supplies the process ID and executable name on Android. The ID comes from the Android Process
 * API, and only after the system class loader confirms that the class exists. The name is read
 * from the kernel's per-process command line file under /proc, using that ID.
 */
package com.quavivex.cafe.ddsi.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;

public final class AndroidPlatform extends PlatformSupport {

    private static final Logger LOG = Loggers.ROOT;

    @Override
    public final int getProcessId() {
        try {
            // Loading the class first turns its absence into a ClassNotFoundException here, so a
            // warning and -1 come back instead of a call into a missing class.
            ClassLoader.getSystemClassLoader()
                       .loadClass("android.os.Process");
            return android.os.Process.myPid();
        }
        catch (ClassNotFoundException e) {
            LOG.warn("class android.os.Process not found");
            return -1;
        }
    }

    @Override
    public final String getExecName() {
        String execName = null;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + getProcessId() + "/cmdline"), "iso-8859-1"));
            StringBuilder processName = new StringBuilder();

            int c;
            // cmdline holds NUL-separated arguments, and read() returns 0 at a NUL and -1 at end
            // of file, so only the text before the first NUL is kept.
            while ((c = reader.read()) > 0) {
                processName.append((char) c);
            }

            execName = processName.toString();
        }
        catch (IOException e) {
            // A nonexistent /proc entry, such as the /proc/-1 path built when the ID is unknown,
            // ends up here and null is returned.
            LOG.error(e.getMessage());
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    LOG.error(e.getMessage());
                }
            }
        }

        return execName;
    }
}
