/*
 * Android variant of the platform helper, which needs an application Context. The Context is taken
 * from setContext when that was called before the helper was created, and is otherwise fetched by
 * reflection. It serves the asset and raw-resource lookups that replace the file-system and
 * class-path openers, while the pid comes from android.os.Process and the exec name from the
 * process's cmdline file.
 */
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

public class SystemUtilsAndroid extends SystemUtils
{
   private static final Logger LOG = Loggers.rootLogger ;
   /**
    * Read only once, by the constructor, so setContext must run before the shared helper is first
    * created; later calls do not change mCtx.
    */
   private static Context CTX_SET_BY_USER = null;

   public static void setContext(Context ctx){
      CTX_SET_BY_USER = ctx;
   }
   
   private Context mCtx = null;
   
   protected SystemUtilsAndroid(){
      
      
      if(CTX_SET_BY_USER==null){
         mCtx = getContext();
      } else {
         mCtx = CTX_SET_BY_USER;
      }
   }
   
   /**
    * Calls the static ActivityThread.currentApplication by reflection; each listed failure is
    * logged and null is returned, which leaves mCtx null so later asset or resource opens throw
    * NullPointerException.
    */
   private Context getContext(){
      Class activityThreadClass = null;
      Context app = null;
      try {
         activityThreadClass = Class.forName("android.app.ActivityThread");
         Method method = activityThreadClass.getMethod("currentApplication");      
         app = (Application) method.invoke(null, (Object[]) null);
         return app;
      } catch (ClassNotFoundException e) {
         LOG.error(e.getMessage());
      } catch (NoSuchMethodException e) {
         LOG.error(e.getMessage());
      } catch (IllegalArgumentException e) {
         LOG.error(e.getMessage());
      } catch (IllegalAccessException e) {
         LOG.error(e.getMessage());
      } catch (InvocationTargetException e) {
         LOG.error(e.getMessage());
      }
      
      
      LOG.error("Cannot get the context automatically. Please set it manually by calling com.quavivex.cafe.ddsi.utils.SystemUtilsAndroid.setContext() from the Android application.");
      return null;

   }
   
   @Override
   public int getProcessId() {      
      try {
         // Loading android.os.Process through the system loader first lets a missing class give -1
         // instead of failing at the myPid call.
         ClassLoader clazzLoader = ClassLoader.getSystemClassLoader();
         clazzLoader.loadClass("android.os.Process");
      } catch (ClassNotFoundException e){
         LOG.warn("class android.os.Process not found");
         return -1;
      }
      return android.os.Process.myPid();      
   } 
   
   @Override
   public String getExecName() {
      BufferedReader reader = null;
      String message = null;
      try {
          // read returns 0 for a NUL byte and -1 at end of file, so only the first NUL-separated
          // argument of cmdline is kept; ISO-8859-1 maps each byte to one char. An IOException
          // leaves the result null, and unlike the base version no "<pid>" suffix is added.
          reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + getProcessId() + "/cmdline"), "iso-8859-1"));
          int c;
          StringBuilder builder = new StringBuilder();
          while((c = reader.read()) > 0) {
              builder.append((char) c);
          }
          message = builder.toString();
      }
      catch(IOException e) {
          LOG.error(e.getMessage());
      } finally {
          if(reader != null) {
              try {
                  reader.close();
              } catch(IOException e) {
                  LOG.error(e.getMessage());
              }

          }
      }
      return message;
   }
   
   
   
   @Override
   public InputStream openInputStreamToLocalFile(String path) throws FileNotFoundException, IOException, NullPointerException {
      try {
         // Local paths are looked up only among the app's assets; an IOException there becomes
         // FileNotFoundException, so openInputStream falls through to raw resources.
         AssetManager assMan = mCtx.getAssets();
         InputStream is = assMan.open(path);
         return is;
      } catch (IOException e) {
         LOG.error(e.getLocalizedMessage());
         throw new FileNotFoundException("No file can be found at path: " + path);
      }      
   }
   
   @Override
   public InputStream openInputStreamToResource(String resourcePath) throws FileNotFoundException, NullPointerException {
      try {
         // strip the .bks extension to form the raw resource name
         resourcePath = resourcePath.replaceAll("\\.bks", "");
         
         int resId = mCtx.getResources().getIdentifier(resourcePath, "raw", mCtx.getPackageName());
         InputStream is = mCtx.getResources().openRawResource(resId);
         return is;
      } catch(Resources.NotFoundException e){
         throw new FileNotFoundException("Resource not found: " + resourcePath);
      }
   }
   
}
