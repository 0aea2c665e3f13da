/*
 * Windows helper that finds a network interface by its adapter alias, by running ipconfig and
 * scanning its text output. It looks first for the adapter's header line, then inside that
 * adapter's block for the first IPv4 address line, and maps that address to a NetworkInterface. It
 * returns null when the alias or its address is missing or anything throws.
 */
package com.quavivex.cafe.ddsi.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class SystemUtilsWindows extends SystemUtils
{
	private static final Logger LOG = Loggers.rootLogger;
	
	/**
	 * A header such as "Ethernet adapter Local Area Connection:" matches alias "Local Area
	 * Connection": a word character, any text, a space, the alias, optional word characters, then
	 * a final colon.
	 */
	@Override
	public final NetworkInterface findInterfaceWithAliasName(String aliasName)
	{
	   // aliasName is quoted, so regex metacharacters in it match literally.
	   final String interfaceNamePattern = "\\w.* "+ Pattern.quote(aliasName) + "\\w*:"; 
	   final String ipaddressPattern = ".*\\sIP.* : (\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?)";
	    // An unindented line ending in a colon is the next adapter header; indented detail lines
	    // start with whitespace and never match.
	    final String endOfInterfacePattern = "\\w.*:";
	  	    
	    BufferedReader reader = null;
      try 
      {
         // issue the command
         LOG.debug("Try to find interface {} using ipconfig", aliasName);
         final Process p = Runtime.getRuntime().exec("ipconfig");
         // and read the output of the command
         final InputStream is = p.getInputStream();
         reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
         String line = null ;
         
         boolean found = false;
         final Pattern ipPattern = Pattern.compile(ipaddressPattern);
         while( (line = reader.readLine()) != null)
         {
            if(line.matches(interfaceNamePattern))
            {
               found = true;// the interface has been found....
               continue;
            }
          
            if(!found)continue;
            
            // Tested only after the header was found, so the scan stops at the end of the matched
            // adapter's block instead of reading other adapters' addresses.
            if(line.matches(endOfInterfacePattern)) break;

            // check the IP pattern and we are done!
            Matcher m ;
            if( (m = ipPattern.matcher(line)).matches())
            {
               final String sip = m.group(1);
               LOG.debug("Found interface \"{}\" with IP: {}", aliasName, sip);
               final InetAddress ia = InetAddress.getByName(sip);
               // getByInetAddress gives the interface bound to the parsed address, or null when
               // none is.
               final NetworkInterface ni = NetworkInterface.getByInetAddress(ia);
               return ni;
            }
         }
         
         if(found) LOG.debug("Interface \"{}\" was found but not its IP", aliasName);
         else LOG.debug("Interface \"{}\" was not found", aliasName);
      }
      catch(Throwable t) 
      {
         LOG.warn("Exception executing ipconfig: {}", t);
      }
      return null;
   }
	
}
