/*
 * Supplies the process ID on Linux-like systems. It reads the kernel's /proc/self/stat entry,
 * whose text begins with the PID, and returns the caller's default when the file cannot be read.
 */
package com.quavivex.cafe.ddsi.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;

public final class LinuxPlatform extends PlatformSupport {

    private static final Logger LOG = Loggers.ROOT;

    @Override
    public final String getPidString(String defaultVal) {
        InputStream is = null;
        byte data[] = new byte[256];
        String pidString = null;

        try {
            // Parse the leading PID digits of the /proc/self/stat file.
            is = new FileInputStream("/proc/self/stat");
            // A single read fills at most 256 bytes, and any bytes it does not fill stay zero;
            // zero is not a digit, so the scan below stops there.
            is.read(data);
            for (int i = 0; i < data.length; i++) {
                // The first non-digit ends the PID: "4321 (java) S ..." stops at index 4 and
                // yields "4321". If the very first byte is not a digit, the result is an empty
                // string, not defaultVal.
                if (data[i] < '0' || data[i] > '9') {
                    pidString = new String(data, 0, i);
                    break;
                }
            }
        }
        catch (FileNotFoundException e) {
            // Log the error and continue,
            // the default value is returned by the method.
            LOG.error(e.getMessage());
        }
        catch (IOException e) {
            LOG.error(e.getMessage());
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    // Ignore close failures.
                }
            }
        }

        if (pidString != null) {
            return pidString;
        }
        else {
            return defaultVal;
        }
    }
}
