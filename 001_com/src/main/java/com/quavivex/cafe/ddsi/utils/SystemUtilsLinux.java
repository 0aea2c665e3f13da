/*
 * Linux and Mac helper that overrides only the pid fallback, taking the process id from the
 * leading number of /proc/self/stat.
 */
package com.quavivex.cafe.ddsi.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;

public final class SystemUtilsLinux extends SystemUtils
{
   private static final Logger LOG = Loggers.rootLogger;

   @Override
   public final String getPidFallback(String defaultVal)
   {
      // Try to get the process id from the file...
      final byte[] statBuf = new byte[256];
      InputStream is = null;

      try
      {
         is = new FileInputStream("/proc/self/stat");

         // A single read of at most 256 bytes. The first field of stat is the pid, so "1234 (java)
         // S ..." scans four digits and returns "1234". A buffer that starts with no digit returns
         // an empty string, while 256 digits with no end return the default.
         is.read(statBuf);

         int endDigit = 0;
         while (endDigit < 256 && statBuf[endDigit] >= '0' && statBuf[endDigit] <= '9')
         {
            endDigit++;
         }

         // no end of the leading number within the buffer
         if (endDigit >= 256)
         {
            return defaultVal;
         }

         return new String(statBuf, 0, endDigit);
      }
      catch (FileNotFoundException e)
      {
         LOG.error(e.getMessage());
      }
      catch (IOException e)
      {
         LOG.error(e.getMessage());
      }
      finally
      {
         // Open or read errors are logged and the default is returned; a failure to close is
         // ignored.
         if (is != null)
         {
            try
            {
               is.close();
            }
            catch (IOException e)
            {
            }
         }
      }

      return defaultVal;
	}

}
