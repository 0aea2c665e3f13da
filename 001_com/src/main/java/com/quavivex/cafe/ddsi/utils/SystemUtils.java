/*
 * Picks one platform helper per JVM and provides process, executable-name and file-opening
 * utilities through it. Instance() chooses the Android, Linux/Mac or Windows subclass from system
 * properties read once at class load, and caches that choice. Subclasses override the process-id
 * fallback, the exec name, interface lookup and the ways local files and resources are opened.
 * openInputStream chains these openers and moves to the next source only on FileNotFoundException.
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

public abstract class SystemUtils
{
   public enum OSType {
      Windows, MacOS, Linux, Android, Other
   };

   /**
    * Both properties are read and lowercased once, so the flags below are case-insensitive prefix
    * tests.
    */
   private final static String osName = System.getProperty("os.name").toLowerCase();
   private final static String javaRuntimeName = System.getProperty("java.runtime.name").toLowerCase();
   
   private static SystemUtils instance = null;
   
   public final static boolean IS_ANDROID = javaRuntimeName.startsWith("android"); 
   public final static boolean IS_WINDOWS = osName.startsWith("windows");
   public final static boolean IS_MAC     = osName.startsWith("mac");  
   public final static boolean IS_LINUX   = osName.startsWith("linux");

   private static final Logger LOG = Loggers.rootLogger ;

   /**
    * Android is tested before Linux, so an Android runtime gets the Android helper even if its OS
    * name also starts with "linux"; an unsupported OS throws and leaves instance null, so every
    * later call throws again.
    */
   public static synchronized SystemUtils Instance() 
   { 
      if(instance == null)
      {
         if(IS_ANDROID)
             instance = new SystemUtilsAndroid();
         else if(IS_LINUX || IS_MAC)
            instance = new SystemUtilsLinux();
         else if(IS_WINDOWS)
            instance = new SystemUtilsWindows();
         else
            throw new UnsupportedOperationException("OS not supported yet.");
      }

      return instance;
   }   

   /**
    * Round a signed integer up to the next power of 2.
    * 
    * @param n The integer to extend up to a power of 2.
    * @return The next power of two above n  ( 0 => 0 , 1 => 1 , 2 => 2 , 3 => 4... ) 
    */
   public static int pow2roundup (int n)
   {
	   // Negative input gives 0. Otherwise decrementing and then OR-ing the value with its own
	   // right shifts sets every bit below the highest one: 5 becomes 4, then 7, and the increment
	   // gives 8, while an exact power stays put (8, 7, 8). Input 0 becomes -1, stays all ones,
	   // and returns 0; inputs above 2^30 wrap to Integer.MIN_VALUE.
	   if      (n < 0)  return 0;
       n--;            
       n |= n >> 1;    
       n |= n >> 2;    
       n |= n >> 4;    
       n |= n >> 8;    
       n |= n >> 16;   
       n++;               
       
       return n;       
	}
	
	
	public String getPidFallback(String defaultPid)
	{
      // The base version returns the default unchanged; getProcessId(String) calls it whenever the
      // JVM name cannot supply a pid, and the Linux helper overrides it.
      return defaultPid;
	}
	
   /**
    * This method returns true if the class named ClassName is available in the JVM.
    * 
    * @param className The name of the Java class which is being checked for.
    * @return True if the class can be retrieved, and false otherwise.
    */
   static boolean classExists(final String className) {
      try 
	  {
		 Class.forName(className);
		 return true;
	  } 
	  catch(ClassNotFoundException e)
	  {
	     return false;
	  }
   }
	  

	
	/**
	 * This method updates the IO property in the configuration 
	 * 
	 * @param con, the configuration object
	 */
    public static void updateIOProperty(final DDSIConfiguration con)
    {
       // Only the value "auto" is resolved; any other IO setting is left as configured.
       if (con.IO.value.equalsIgnoreCase("auto")) 
       {
          try 
          {
             LOG.debug("Checking if Multicast is available on NIO . ");
             final Class<?> datagramChannelClass = Class.forName("java.nio.channels.DatagramChannel");
             final Class<?> multicastChannelClass = Class.forName("java.nio.channels.MulticastChannel");
             // The setting becomes "nio" when DatagramChannel implements MulticastChannel, which
             // is the test used here for multicast support in NIO.
             if (multicastChannelClass.isAssignableFrom(datagramChannelClass))  con.IO.value = "nio";   
             return;
          }
          catch (ClassNotFoundException e)    { LOG.error(e.toString()); }        
          catch(IllegalArgumentException  e)  { LOG.error(e.toString()); }
          // Reached only when one of the two classes cannot be loaded or an
          // IllegalArgumentException is caught.
          LOG.warn("Multicast not available on NIO use OIO. ");
          con.IO.value = "oio";
       }
    }
    
     
    public int getProcessId()
	{
	   if (classExists("java.lang.management.ManagementFactory")==false) {
          LOG.error("getProcessId not provided in this JVM implementation ");
	      return -1;
	   }
	   
	   // Attempt to get the Process ID through reflection...  Its no available directly.
	   // It can be guessed from the Java Runtime MXBean name, but this is only a guess.
	   Integer returnPid = -1;
	   
	   try 
	   {
	      final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		  
	      // Reads the MXBean's private "jvm" field, casts it to the internal VMManagement type and
	      // invokes its private getProcessId method; any reflection failure, including a runtime
	      // lacking these members, is logged and leaves -1.
	      final Field jvm = runtime.getClass().getDeclaredField("jvm");
	      jvm.setAccessible(true);
		  
	      final VMManagement maninstance = (VMManagement) jvm.get(runtime);
	      final Method getProcessId = maninstance.getClass().getDeclaredMethod("getProcessId");
	      getProcessId.setAccessible(true);
	      returnPid = (Integer) getProcessId.invoke(maninstance);
	   }
	   catch(Exception e)
	   {
	       LOG.error(e.getMessage());
	   }
	   
	   return returnPid;
	}

	public String getProcessId(String defaultPin)
	{
		if(classExists("java.lang.management.ManagementFactory") == false)
		{
		   LOG.error("ManagementFactory class not provided in this JVM implementation ");
		   return getPidFallback(defaultPin);
		}
		
		final String jvmName   = ManagementFactory.getRuntimeMXBean().getName();
		final int    indexPid  = jvmName.indexOf('@');
		LOG.debug("JVM name = {}", jvmName);
		// An index of -1 means there is no '@' and 0 means the prefix is empty; both cases use the
		// fallback.
		if(indexPid <= 0) 
			return getPidFallback(defaultPin);
		
		String returnPid = null; 

		try 
		{
			// Parsing and reprinting normalizes the prefix, so "0042@host" yields "42", while a
			// non-numeric prefix such as "abc@host" takes the fallback.
			returnPid = Long.toString(Long.parseLong(jvmName.substring(0, indexPid)));
		}
		catch(NumberFormatException  nfe)
		{ 
			// If unsuccessful, use the fallback... 
			returnPid = getPidFallback(defaultPin);
		}	   
		
		return returnPid;
	}

   public String getExecName() 
   {
      String execName = null;

      // Each live thread's stack is scanned for a frame named main whose class declares a static
      // main(String[]); the first such frame wins, and classes that fail to load or lack that
      // method are skipped.
      for (final Thread t : Thread.getAllStackTraces().keySet()) 
      {
         for (final StackTraceElement ste : t.getStackTrace()) 
         {
            if (!"main".equals(ste.getMethodName()))
               continue; // not the main method

            // ok, this looks like the main method, try to resolve the class.
            Method mainMethod = null;
            try 
            {
               final Class<?> mainClass = Class.forName(ste.getClassName());
               mainMethod = mainClass.getDeclaredMethod("main", String[].class);

            }
            catch (NoSuchMethodException | SecurityException | ClassNotFoundException ignore) {}
            

            if (mainMethod == null || !Modifier.isStatic(mainMethod.getModifiers()))
               continue;

            // Keeps the simple class name, so "org.app.Server" gives "Server"; a name without a
            // dot is kept whole because lastIndexOf returns -1.
            execName = ste.getClassName().substring(ste.getClassName().lastIndexOf(".") + 1);
            break;
         }

         if (execName != null)
            break;

      }

      if (execName == null || execName.isEmpty())
         execName = "cafe";

      // The reflective pid is appended, giving results such as "Server<1234>", or "cafe<-1>" when
      // neither a main class nor a pid was found.
      execName += "<" + getProcessId() + ">";

      return execName;
   }
   
   
   //LOCATOR RELATED METHODS
   
   public NetworkInterface findInterfaceWithAliasName(String alias)
   {
     // The base helper finds no interface by alias and returns null; the Windows helper overrides
     // this with a real search.
     return null;  
   }
   
   
   /**
    * Tries a local file, then a class-path resource, then the string as a URL. Only
    * FileNotFoundException moves on to the next source; other IOExceptions, such as those for a
    * directory path, propagate at once, and a malformed URL ends the chain with
    * FileNotFoundException.
    */
   public InputStream openInputStream(String url) throws FileNotFoundException, IOException {
      try {
         return openInputStreamToLocalFile(url);
      } catch(FileNotFoundException e){
         try {
            return openInputStreamToResource(url);
         } catch(FileNotFoundException ie){
            try {
               LOG.trace("Opening file {} as an URL", url);
               return new URL(url).openStream();
            } catch (MalformedURLException e1) {        
               throw new FileNotFoundException("No file can be found at location: " + url);
            }
         }           
      }
   }
   
   public InputStream openInputStreamToLocalFile(String path) throws FileNotFoundException, IOException {
      File file = new File(path);      
      // An absolute path is tried once; a relative one is resolved against the working directory
      // and then the home directory, and any FileNotFoundException along the way is replaced by
      // the single one thrown at the end.
      if(file.isAbsolute()){
         try {
            return openInputStreamToLocalFile(file);
         } catch(FileNotFoundException e2){}
      } else {
         try {
            return openInputStreamToLocalFile(new File(System.getProperty("user.dir"), path));
         } catch(FileNotFoundException e1){
            try {
               return openInputStreamToLocalFile(new File(System.getProperty("user.home"), path));
            } catch(FileNotFoundException e2){
            }
         }
      }
      
      throw new FileNotFoundException("No file can be found at path: " + path);
      
   }
   
   public InputStream openInputStreamToLocalFile(File file) throws FileNotFoundException, IOException {
      // A missing file raises FileNotFoundException, so callers fall through to other sources,
      // while a directory or an unreadable file raises plain IOException, which the callers'
      // FileNotFoundException handlers do not catch.
      if(!file.exists()){
         throw new FileNotFoundException("File " + file.getAbsolutePath() + " doesn't exist");
      } else if(!file.isFile()){
         throw new IOException("Can't open local path '" + file.getAbsolutePath() + "' : it's not a file");
      } else if(!file.canRead()){
         throw new IOException("Can't open local path '" + file.getAbsolutePath() + "' : probably no read permission");
      }
      LOG.trace("Opening file {} on local file system", file.getAbsolutePath());
      return new FileInputStream(file);
   }
   
   public InputStream openInputStreamToResource(String resourcePath) throws FileNotFoundException {
      // Three loaders are tried in order: the thread context loader, the loader of SystemUtils,
      // and the system loader. The middle one resolves a path without a leading slash relative to
      // this class's package.
      InputStream is = null;
      
      is = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath);
      if(is!=null){
         LOG.trace("Opening file {} as resource via the ContextClassLoader", resourcePath);
      }
      if(is==null){
         is = SystemUtils.class.getResourceAsStream(resourcePath);
         if(is!=null){
            LOG.trace("Opening file {} as resource via the SystemUtils' ClassLoader", resourcePath);
         }
      }
      if(is==null){
         is = ClassLoader.getSystemResourceAsStream(resourcePath);
         if(is!=null){
            LOG.trace("Opening file {} as resource via the SystemClassLoader", resourcePath);
         }
      }
      if(is==null){
         throw new FileNotFoundException("Resource not found: " + resourcePath);
      }
      return is;
   }

}
