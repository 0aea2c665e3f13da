package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIDiscoveryParticipant;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.utilities.StringHelper;
import com.quavivex.cafe.ddsi.protocol.channels.ChannelsManager;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.NamedThreadFactory;
import com.quavivex.cafe.ddsi.utils.NetworkManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.omg.dds.core.ServiceEnvironment;
import org.slf4j.Logger;

public abstract class MinimumParticipantImpl extends Entity implements DDSIDiscoveryParticipant, MinimumParticipant
{
	public byte[] vendorId;
	public int participantId;
	public ScheduledThreadPoolExecutor timer;

	protected boolean tcp = false;
	protected DDSIConfiguration config;

	// Channel
	public ChannelsManager channelsManager;

	// Network Manager for every incoming/outgoing communication.
	protected NetworkManager netManager;

	protected static Random randomObject = new Random();

	// Used to create participantId. It is shared among all instances.
	private static int guidCounter = 0;

	// Also used as the lock when creating participantIds
	private final static Logger LOG = Loggers.LOGGER_ENTITES;

	/**
	 * @throws DDSIException 
	 */
	public MinimumParticipantImpl(Properties configValues, ChannelsManager chMger) throws DDSIException
	{
		this(new DDSIConfiguration(configValues), chMger);
	}

	public MinimumParticipantImpl(DDSIConfiguration config, ChannelsManager chMger) throws DDSIException
	{
		// The GUID is unknown until the prefix is built below, so the entity starts with a null
		// guid and a null parent.
		super(null, null);
		// Check if we have a valid license.
		LicenseMgr.checkLicense();

		try
		{
			// Detect the vendor ID of the discovery service
			ServiceEnvironment serviceEnv = ServiceEnvironment.createInstance(DiscoveryParticipant.class.getClassLoader());
			// The vendor is picked by the service environment's class name. Any Throwable,
			// including a missing implementation, falls back to the gateway id.
			if (serviceEnv.getClass().getName().equals("com.quavivex.cafe.core.ServiceEnvironmentImpl"))
			{
				// CAFE
				vendorId = DDSIConfiguration.VENDOR_ID_CAFE;
			}
			else if (serviceEnv.getClass().getName().startsWith("com.quavivex.cloud"))
			{
				// Cloud
				vendorId = DDSIConfiguration.VENDOR_ID_CLOUD;
			}
			else
			{
				// Default
				vendorId = DDSIConfiguration.VENDOR_ID_GATEWAY;
			}
		}
		catch (Throwable t)
		{
			// No service environment available
			vendorId = DDSIConfiguration.VENDOR_ID_GATEWAY;
		}
		
		// Configure the transport for the participant. Every endPoint communicates with the same transport.
		this.config = config;
		// Any value other than "tcp" (in any case) leaves tcp false.
		this.tcp = config.NETWORK_TRANSPORT.value.equalsIgnoreCase("tcp");
		this.netManager = new NetworkManager(config.NETWORK_INTERFACE.value, !this.tcp);
		// Create the GUID prefix
		byte[] guidPrefix = new byte[12];
		// Create the hostId part of the GUID prefix
		int hostid = getHostId();
		// The 12-byte prefix is three big-endian ints: host id, process id, then the participant
		// counter. Host id 0x0A0B0C0D fills bytes 0 to 3 with 0A 0B 0C 0D.
		guidPrefix[0] = (byte) (hostid >> 24);
		guidPrefix[1] = (byte) (hostid >> 16);
		guidPrefix[2] = (byte) (hostid >> 8);
		guidPrefix[3] = (byte) hostid;

		int pid;
		try
		{
			// The runtime name is read as "pid@host", so "4321@box" gives 4321. Without an '@' the
			// substring throws and a random pid is used.
			pid = Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().substring(0, ManagementFactory.getRuntimeMXBean().getName().indexOf('@')));
		}
		catch (Throwable e)
		{
			pid = randomObject.nextInt();
		}

		// Create the processId part of the GUID prefix
		guidPrefix[4] = (byte) (pid >> 24);
		guidPrefix[5] = (byte) (pid >> 16);
		guidPrefix[6] = (byte) (pid >> 8);
		guidPrefix[7] = (byte) pid;

		// Create the participantId part of the GUID prefix
		synchronized (LOG)
		{
			// The counter is static and guarded by the static LOG, so participants in one JVM get
			// distinct bytes 8 to 11.
			this.participantId = guidCounter;
			guidPrefix[8] = (byte) (participantId >> 24);
			guidPrefix[9] = (byte) (participantId >> 16);
			guidPrefix[10] = (byte) (participantId >> 8);
			guidPrefix[11] = (byte) participantId;
			guidCounter++;
		}

		// Set the GUID
		this.guid_t = new GUID_t(guidPrefix, 449);

		// Keep the given channels manager.
		this.channelsManager = chMger;

		// Manage all the timers of the Participant.
		this.timer = new ScheduledThreadPoolExecutor(config.TIMER_THREAD_POOL_SIZE.value, new NamedThreadFactory(this.toString() + " PartTimer"));

		// toString reads participantId, so this log line and the timer thread name above (e.g. "P0
		// PartTimer") must come after the counter step.
		LOG.info("Created a new participant '{}' with GUID: {}", this.toString(), guid_t);
		config.logConfigValues(Loggers.LOGGER_CONFIG, toString());
	}

	@Override
	public boolean isTCP()
	{
		return tcp;
	}

	@Override
	public DDSIConfiguration getConfig()
	{
		return config;
	}

	@Override
	public NetworkManager getNetManager()
	{
		return netManager;
	}

	@Override
	public ChannelsManager getChannelsManager()
	{
		return channelsManager;
	}

	@Override
	public abstract Map<GUID_t, SPDPdiscoveredParticipantData> getRemoteParticipants();

	@Override
	public abstract SPDPbuiltinParticipantReader getSPDPbuiltinParticipantReader();

	/**
	 * Get the discovery Writer
	 */
	public abstract SPDPbuiltinParticipantWriter getSPDPbuiltinParticipantWriter();

	@Override
	public abstract MinimumParticipant startCommunication()
	    throws Exception;

	@Override
	public abstract void terminate();

	@Override
	public int get_Id()
	{
		return participantId;
	}

	/**
	 * Retrieve the host ID from the "hostid" command, or a random id if it
	 * cannot be read.
	 */
	private static int getHostId()
	{
		try
		{
			Process p = Runtime.getRuntime().exec("hostid");
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream(), StringHelper.utf8));
			p.waitFor();
			// Output is parsed as hex into a long, then cast to int, keeping the low 32 bits. For
			// example, "ffffffff" parses to 4294967295 and becomes -1. Missing or non-hex output
			// throws, and a random id is used instead.
			return (int) Long.parseLong(stdInput.readLine(), 16);
		}
		catch (Exception e)
		{
			LOG.debug("Unable to retrieve hostid, will use random id to create the GUID prefix !");
			return randomObject.nextInt();
		}
	}

	@Override
	public String toString()
	{
		return "P" + participantId;
	}

}
