/*
 * Builds 12-byte GUID prefixes from a host id, the process id and an entity key supplied by the
 * caller, through one lazily created shared instance. The host and process ids are computed once
 * at construction, and each falls back to a random int when the hostid command or the JVM name
 * cannot supply it. A separate atomic counter hands out increasing numbers starting at 0.
 */
package com.quavivex.cafe.ddsi.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

import com.quavivex.cafe.ddsi.messages.utilities.EncodingUtils;

public final class GuidPrefixGenerator {

	/** The logger of this class. */
	private static final Logger LOG = Loggers.entitiesLogger;
    private static GuidPrefixGenerator instance = null;
	
	private  Random random;
	private  int    hostId;
	private  int    processId;
	private  AtomicInteger counter;
	
	public static synchronized GuidPrefixGenerator getInstance()
    {
       if(instance == null)
          instance = new GuidPrefixGenerator();
       
       return instance;
    }
	
	private GuidPrefixGenerator()
	{
		counter = new AtomicInteger(0);
		// The Random must exist before the two compute calls below, because both use it as their
		// fallback.
		random = new Random();
		
		hostId    = computeHostId();
        processId = computeProcessId();
	}
	
	private int computeHostId()
	{
		int result = 0;
		
		try 
		{
			Process p = Runtime.getRuntime().exec("hostid");
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), EncodingUtils.UTF8));
			p.waitFor();
			String line = br.readLine();
			// The hostid output is parsed as hex and narrowed to its low 32 bits, so "ffffffff"
			// gives -1; a null or non-hex line throws and takes the random fallback.
			result = (int)Long.parseLong(line, 16);
		}
		catch(Exception e)
		{
			LOG.debug("Unable to retrieve hostid, will use random id to create the GUID prefix !");
			result = random.nextInt();
		}
		
		return result;
	}
	
	private int computeProcessId()
	{
		try
		{
		   // The JVM name is read as "pid@host", so "4321@box" yields 4321; a name without '@'
		   // makes substring throw, and the random fallback is used.
		   return Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().substring(0, ManagementFactory.getRuntimeMXBean().getName().indexOf('@')));
		}
		catch(Throwable t)
		{
           return random.nextInt();
		}
	}

	public final int nextCounter() {
		return counter.getAndIncrement();
	}

	/**
	 * Each int is laid out big-endian: host id in bytes 0-3, process id in 4-7, entity key in
	 * 8-11, so hostId 0x0A0B0C0D fills the first four bytes with 0A 0B 0C 0D.
	 */
	public final byte[] buildGuidPrefix(int entityKey) {
		byte[] prefix = new byte[12];

		prefix[0] = (byte) (hostId >> 24);
        prefix[1] = (byte) (hostId >> 16);
        prefix[2] = (byte) (hostId >> 8);
        prefix[3] = (byte) hostId;
        
        prefix[4] = (byte) (processId >> 24);
        prefix[5] = (byte) (processId >> 16);
        prefix[6] = (byte) (processId >> 8);
        prefix[7] = (byte) processId;
        
        prefix[8]  = (byte) (entityKey >> 24);
        prefix[9]  = (byte) (entityKey >> 16);
        prefix[10] = (byte) (entityKey >> 8);
        prefix[11] = (byte) entityKey;
        
		return prefix;
	}
}
