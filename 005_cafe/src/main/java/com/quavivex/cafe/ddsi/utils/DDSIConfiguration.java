/*
 * Defines the typed configuration options of a DDSI participant on top of AbstractConfiguration:
 * each public final field pairs a property key with a default, and the constructor chain passes
 * the Properties to init before deriving Security_Required from the five security plugin class
 * names. Static state is set once when the class loads: the friend vendor id table, the source
 * version bytes and the multicast address, which may come from an environment variable and seeds
 * both multicast address options. Field initializers run before init, so every option already
 * exists with its default when init(props) is called.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.utils.ConfigurationOptions.BooleanOption;
import com.quavivex.cafe.ddsi.utils.ConfigurationOptions.ByteArrayOption;
import com.quavivex.cafe.ddsi.utils.ConfigurationOptions.ByteOrderOption;
import com.quavivex.cafe.ddsi.utils.ConfigurationOptions.CharArrayOption;
import com.quavivex.cafe.ddsi.utils.ConfigurationOptions.DurationOption;
import com.quavivex.cafe.ddsi.utils.ConfigurationOptions.IntOption;
import com.quavivex.cafe.ddsi.utils.ConfigurationOptions.IpAddressOption;
import com.quavivex.cafe.ddsi.utils.ConfigurationOptions.LocatorListOption;
import com.quavivex.cafe.ddsi.utils.ConfigurationOptions.LocatorListsOption;
import com.quavivex.cafe.ddsi.utils.ConfigurationOptions.NonNegativeIntOption;
import com.quavivex.cafe.ddsi.utils.ConfigurationOptions.PlainLocatorListOption;
import com.quavivex.cafe.ddsi.utils.ConfigurationOptions.StringOption;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.slf4j.Logger;

public class DDSIConfiguration extends AbstractConfiguration {
	/**
	 * Used only by GetMulticastIP, to warn when the multicast address comes from the environment.
	 */
	private static final Logger LOG = Loggers.configLogger;
	
	/**
	 * Hook of AbstractConfiguration; the string it returns has the same value as
	 * PROPERTIES_PROPERTY_KEY, so the default file name and the property key are one text.
	 */
	@Override
	protected String getDefaultPropertiesFilename() {
		return DEFAULT_PROPERTIES_FILENAME;
	}

	public static final String DEFAULT_PROPERTIES_FILENAME = "vortex_cafe.properties";


	/**
	 * Same value as DEFAULT_PROPERTIES_FILENAME but a separate constant, so changing only one of
	 * them makes the two hooks return different strings.
	 */
	public static final String PROPERTIES_PROPERTY_KEY = "vortex_cafe.properties";

	public static final byte[] VENDOR_ID_CAFE = {1,11};
	public static final byte[] VENDOR_ID_CLOUD = {1,32};
	public static final byte[] VENDOR_ID_GATEWAY = {1,12};
	public static final byte[] VENDOR_ID_ENTERPRISE = {1,2};
	public static final byte[] VENDOR_ID_LITE = {1,13};
	/**
	 * Holds the five two-byte id arrays declared above as the same objects, so writing into an
	 * element of any VENDOR_ID_ array also changes what this table holds.
	 */
	public static final byte[][] FRIEND_VENDOR_IDS = {VENDOR_ID_CAFE,VENDOR_ID_CLOUD, VENDOR_ID_GATEWAY, VENDOR_ID_ENTERPRISE, VENDOR_ID_LITE};
	
	/**
	 * Non-final statics, so an assignment anywhere changes the version 2.1 seen by every instance
	 * at once.
	 */
	public static byte SOURCE_VERSION_MAJOR 	= (byte) 2;
	public static byte SOURCE_VERSION_MINOR 	= (byte) 1;
	
	
	/**
	 * Both strings must stay declared above MULTICAST_IP: static initializers run in textual
	 * order, and GetMulticastIP would otherwise read them while they are still null.
	 */
	private static String STANDARD_MULTICAST_IP = "239.255.0.1";
	private static String MULTICAST_IP_ENV_VAR = "__DDSI_MULTICAST_IP__";
	
	/**
	 * Uses the variable named by MULTICAST_IP_ENV_VAR when it is set, logging a warning, and the
	 * standard address otherwise; only null is tested, so a present but empty variable is still
	 * taken as the address.
	 */
	private static String GetMulticastIP() {
		String multicastIp;

		if (System.getenv(MULTICAST_IP_ENV_VAR) != null) {
			LOG.warn("${} is set to '{}' - you don't use the standard multicast IP.", MULTICAST_IP_ENV_VAR, System.getenv(MULTICAST_IP_ENV_VAR));
			multicastIp = System.getenv(MULTICAST_IP_ENV_VAR);
		} else 
			multicastIp = STANDARD_MULTICAST_IP;

		return multicastIp;
	}
	
	/**
	 * Computed once at class load, so the environment is read a single time; it is the default of
	 * both SPDP_MULTICAST_IP and SEDP_MULTICAST_IP.
	 */
	private static String MULTICAST_IP = GetMulticastIP();

	/**
	 * Value which tells whether we are working with a configuration which is Security Plugins free (performance)
	 * or Enhanced Security Mechanism (Security Plugins) enabled
	 * 
	 */
	public boolean Security_Required = false;


	public final StringOption NETWORK_INTERFACE = new StringOption("ddsi.network.interface","auto");
	public final StringOption NETWORK_TRANSPORT = new StringOption("ddsi.network.transport","udp");

	/**
	 * Defines the byte ordering of a node
	 */
	public final ByteOrderOption SEND_ORDER = new ByteOrderOption("ddsi.network.endianess", ByteOrder.BIG_ENDIAN);

	/**
	 * Every Duration default is built with DDSIParticipantFactory.getServiceEnvironment(): the
	 * instance ones each time a configuration is constructed, the static ones further down once
	 * when the class loads.
	 */
	public final DurationOption SSL_HANDSHAKE_TIMEOUT = new DurationOption("ddsi.network.ssl.handshake.timeout", Duration.newDuration(1000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));

	/**
	 * RECEIVER PROPERTIES
	 */
	public final IntOption		RECEIVER_THREAD_POOL_SIZE =  						new IntOption("ddsi.network.receiver.threadPool.size", 3 );
	
	public final BooleanOption 	RECEIVER_PROTOCOLS_SEPARATE_THRERADPOOLS = 			new BooleanOption("ddsi.network.receiver.transports.separateThreadPools", false );
	/**
	 * The defaults work out to 1*1024*1024 = 1048576 here and 64*1024 = 65536 for the UDP buffer
	 * below.
	 */
	public final IntOption		SOCKET_BUFFER_SIZE  = 								new IntOption("ddsi.network.receiver.socket.buffer.size", 1*1024*1024 );
	public final IntOption		UDP_RECEIVER_BUFFER_SIZE  = 						new IntOption("ddsi.network.receiver.udp.buffer.size", 64*1024 );
	/**
	 * Both per-transport pool sizes copy RECEIVER_THREAD_POOL_SIZE.defaultValue, the built-in 3,
	 * not a value from properties: field initializers run before init, so setting
	 * ddsi.network.receiver.threadPool.size alone leaves these defaults at 3.
	 * RECEIVER_THREAD_POOL_SIZE must stay declared above them.
	 */
	public final IntOption		UDP_RECEIVER_THREAD_POOL_SIZE = 					new IntOption("ddsi.network.receiver.udp.threadPool.size", RECEIVER_THREAD_POOL_SIZE.defaultValue.intValue() );
	public final IntOption 		TCP_RECEIVER_THREAD_POOL_SIZE = 					new IntOption("ddsi.network.receiver.tcp.threadPool.size", RECEIVER_THREAD_POOL_SIZE.defaultValue.intValue() );
	/**
	 * These two pool sizes default to 0, unlike the receiver pools above.
	 */
	public final IntOption 		DATAPROCESSOR_THREAD_POOL_SIZE = 					new IntOption("ddsi.network.receiver.dataProcessor.threadPool.size", 0);
	public final IntOption 		ACKNACKPROCESSOR_THREAD_POOL_SIZE = 				new IntOption("ddsi.network.receiver.acknackProcessor.threadPool.size", 0);
	public final BooleanOption 	IGNORE_LOCAL_PUBLISHERS = 							new BooleanOption("ddsi.network.receiver.ignoreLocalPublishers", false);
	public final BooleanOption 	IGNORE_INFO_DST = 									new BooleanOption("ddsi.network.receiver.ignoreInfoDst", false);
	/**
	 * Field name and property key differ; the key to set is
	 * ddsi.network.receiver.anyMessageAsSPDP.
	 */
	public final BooleanOption 	ANY_MESSAGE_RENEW_LEASE = 							new BooleanOption("ddsi.network.receiver.anyMessageAsSPDP", true);
	
	
	/**
	 * The high-water default 64 sits 8 above the low-water default 56.
	 */
	public final IntOption 		SENDER_WRITEBUFFER_HIGHWATERMARK = 					new IntOption("ddsi.network.sender.writeBuffer.highWaterMark", 64);
	public final IntOption 		SENDER_WRITEBUFFER_LOWWATERMARK = 					new IntOption("ddsi.network.sender.writeBuffer.lowWaterMark", 56);
	public final IntOption 		SENDER_MAXMESSAGESIZE = 							new IntOption("ddsi.network.sender.maxMessageSize", 60000);
	/**
	 * DISCOVERY
	 */
	public final BooleanOption SPDP_PROPAGATION =                       			new BooleanOption("ddsi.discovery.propagation", false);
	/**
	 * Defaults to a zero-length array rather than null.
	 */
	public final ByteArrayOption GUID_PREFIX =                   					new ByteArrayOption("ddsi.discovery.participant.guidPrefix", new byte[0]);
	/**
	 * Default lease is 10000 ms; with the 2500 ms advertise period below, 10000 / 2500 = 4 periods
	 * fit in one lease. The static DEFAULT_PARTICIPANT_LEASE_DURATION further down is a separate
	 * 100000 ms value.
	 */
	public final DurationOption OWN_PARTICIPANT_LEASE_DURATION = 					new DurationOption("ddsi.discovery.participant.leaseDuration", Duration.newDuration(10000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
	public final DurationOption SPDP_WRITER_RESEND_PERIOD = 						new DurationOption("ddsi.discovery.participant.advertisePeriod", Duration.newDuration(2500, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
	public final DurationOption PARTICIPANT_DISCOVERY_WAIT_PERIOD = 				new DurationOption("ddsi.discovery.participant.discoveryWaitPeriod",Duration.newDuration( 2000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
	public final DurationOption READERS_ADVERTISEMENT_DELAY = 						new DurationOption("ddsi.discovery.readersAdvertisementDelay", Duration.newDuration(50, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
	public final StringOption PARTICIPANT_NAME = 						            new StringOption("ddsi.discovery.participant.name", "");
	public final StringOption EXEC_NAME = 						            		new StringOption("ddsi.discovery.exec.name", "");

	/** 
	 *  SPDP PROPERTIES 
	 */
	 public final IntOption SPDP_TCP_PORT = 											new IntOption("ddsi.discovery.tcp.port", 7400);
	 /**
	  * Each instance builds its own ReachableLocators around a fresh empty list, so configurations
	  * share no locator list; DATA_PUBLIC_LOCATORS is built the same way.
	  */
	 public final LocatorListOption PUBLIC_LOCATORS = 								new LocatorListOption("ddsi.discovery.externalNetworkAddresses", new ReachableLocators(true, new ArrayList<>()) , 4);
	 /**
	  * TCP and UDP peers use different option types, but both default to a new empty ArrayList per
	  * instance.
	  */
	 public final LocatorListsOption SPDP_TCP_LOCATORS = 								new LocatorListsOption("ddsi.discovery.tcp.peers",  new ArrayList<>());
	 public final BooleanOption UDP_ALLOW_MULTICAST = 									new BooleanOption("ddsi.discovery.udp.allowMulticast", true);
 	 public final PlainLocatorListOption SPDP_UDP_LOCATORS = 							new PlainLocatorListOption("ddsi.discovery.udp.peers",  new ArrayList<>());
	 /**
	  * A default of -1 lies outside the port range 0 to 65535; DATA_TCP_PORT below uses the same
	  * default.
	  */
	 public final IntOption SPDP_UDP_UNICAST_PORT = 									new IntOption("ddsi.discovery.udp.unicast.port", -1);
	 public final IntOption DATA_UDP_UNICAST_PORT = 									new IntOption("ddsi.data.udp.unicast.port", -1);
	 /**
	  * Shares MULTICAST_IP with SEDP_MULTICAST_IP, so one environment override moves both
	  * defaults.
	  */
	 public final IpAddressOption SPDP_MULTICAST_IP = 									new IpAddressOption("ddsi.discovery.udp.multicast.address", MULTICAST_IP);
	 
	 
	
	 /**
	  * Seven independent integer options under the ddsi.discovery.udp.port prefix, named after
	  * their key suffixes; SPDP_PB shares its 7400 default with SPDP_TCP_PORT.
	  */
	 public final IntOption SPDP_PB = 													new IntOption("ddsi.discovery.udp.port.basenumber", 7400);
	 public final IntOption SPDP_DG = 													new IntOption("ddsi.discovery.udp.port.dg", 250);
	 public final IntOption SPDP_PG = 													new IntOption("ddsi.discovery.udp.port.pg", 2);
	 public final IntOption SPDP_d0 = 													new IntOption("ddsi.discovery.udp.port.d0", 0);
	 public final IntOption SPDP_d1 = 													new IntOption("ddsi.discovery.udp.port.d1", 10);
	 public final IntOption SPDP_d2 = 													new IntOption("ddsi.discovery.udp.port.d2", 1);
	 public final IntOption SPDP_d3 = 													new IntOption("ddsi.discovery.udp.port.d3", 11);
	 

	/**
	 * SEDP
	 */
	 public final BooleanOption SEDP_IGNOREORPHANENTITIES =        					new BooleanOption("ddsi.discovery.sedp.ignoreOrphanEntities", false);

	 /**
	  * HEARTBEAT_PERIOD
	  * NACK_RESPONSE_PERIOD
	  * NACK_SUPPRESSION_DURATION
	  */
	 public final DurationOption SEDP_WRITERS_HEARTBEATPERIOD = 					new DurationOption("ddsi.discovery.sedp.writers.heartbeat.period", Duration.newDuration(100, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
	 /**
	  * SEDP writer heartbeat and NACK response defaults are 100 ms, ten times the 10 ms defaults
	  * of the data writers below; both suppression durations default to 0.
	  */
	 public final DurationOption SEDP_WRITERS_NACKRESPONSEDELAY = 					new DurationOption("ddsi.discovery.sedp.writers.nack.responsePeriod", Duration.newDuration(100, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
	 public final DurationOption SEDP_WRITERS_NACKSUPPRESSIONDURATION = 			new DurationOption("ddsi.discovery.sedp.writers.nack.suppressionDuration", Duration.newDuration(0, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));

	 public final DurationOption SEDP_READERS_HEARTBEATRESPONSEDELAY = 				new DurationOption("ddsi.discovery.sedp.readers.heartbeat.responseDelay", Duration.newDuration(100, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
	 public final IpAddressOption SEDP_MULTICAST_IP = 									new IpAddressOption("ddsi.discovery.sedp.udp.multicast.address", MULTICAST_IP);


	 /**
	  * RETRY connection
	  */
	 public final NonNegativeIntOption CONN_RETRY_NB = 									new NonNegativeIntOption("ddsi.discovery.connection.retry.number");
	 /**
	  * Refers forward to the static DEFAULT_CONN_RETRY_PERIOD of 15 seconds; it is already set
	  * because static fields are initialized at class load, before any instance field initializer
	  * runs. CONN_RETRY_NB above gets no default argument, and DEFAULT_CONN_RETRY_NB is not passed
	  * to it.
	  */
	 public final DurationOption CONN_RETRY_PERIOD = 									new DurationOption("ddsi.discovery.connection.retry.period", DDSIConfiguration.DEFAULT_CONN_RETRY_PERIOD);

	 /**
	  * Configuration-management topics are published by default but not subscribed.
	  */
	 public final BooleanOption PUBLISH_CM_TOPICS = 									new BooleanOption("ddsi.discovery.publishCMTopics", true);
	 public final BooleanOption SUBSCRIBE_CM_TOPICS = 									new BooleanOption("ddsi.discovery.subscribeCMTopics", false);
	 
	 public final StringOption SERVICE_TYPE = 											new StringOption("ddsi.discovery.serviceType", "none");
	 
	 /**
	  * DATA
	  */
	 public final BooleanOption DATA_UDP_PORTS_OPEN = 									new BooleanOption("ddsi.data.udp", true);
	 public final IntOption DATA_TCP_PORT = 											new IntOption("ddsi.data.tcp.port", -1);
	 public final LocatorListOption DATA_PUBLIC_LOCATORS = 							new LocatorListOption("ddsi.data.externalNetworkAddresses", new ReachableLocators(true, new ArrayList<>()) , 4);
	 public final BooleanOption WRITERS_SEND_KEY_HASH = 								new BooleanOption("ddsi.data.writers.sendKeyHash", true);
	 
	 /**
	  * DATA WRITERS
	  */
	 public final IntOption WRITERS_RELIABILITYQUEUE_SIZE = 							new IntOption("ddsi.data.writers.reliabilityQueue.size", 256);
	 /**
	  * Data writers default to a 10 ms heartbeat and a 10 ms NACK response delay, with suppression
	  * 0.
	  */
	 public final DurationOption WRITERS_HEARTBEATPERIOD = 								new DurationOption("ddsi.data.writers.heartbeat.period", Duration.newDuration(10, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
	 public final DurationOption WRITERS_NACKRESPONSEDELAY = 							new DurationOption("ddsi.data.writers.acknack.responseDelay", Duration.newDuration(10, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
	 public final DurationOption WRITERS_NACKSUPPRESSIONDURATION = 						new DurationOption("ddsi.data.writers.acknack.suppressionDuration", Duration.newDuration(0, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));

	 public final BooleanOption WRITERS_CONNECT_TO_READERS = 			            new BooleanOption("ddsi.data.writers.tcp.initiateConnection", false);

	 
	 /**
	  * DATA READERS
	  */
	 public final IntOption READERS_ORDERQUEUE_SIZE = 									new IntOption("ddsi.data.readers.orderQueue.size", 2048);
	 /**
	  * Readers answer heartbeats after 10 ms by default, with suppression 0.
	  */
	 public final DurationOption READERS_HEARTBEATRESPONSEDELAY = 						new DurationOption("ddsi.data.readers.heartbeat.responseDelay", Duration.newDuration(10, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
	 public final DurationOption READERS_HEARTBEATSUPPRESSIONDURATION = 				new DurationOption("ddsi.data.readers.heartbeat.suppressionDuration", Duration.newDuration(0, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));


	 /**
	  * The pre-timeout and the timeout for historical data both default to 1000 ms.
	  */
	 public final DurationOption WAIT_FOR_HISTORICAL_DATA_PRE_TIMEOUT = 				new DurationOption("ddsi.data.readers.preTimeout", Duration.newDuration(1000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
	 public final DurationOption WAIT_FOR_HISTORICAL_DATA_TIMEOUT = 					new DurationOption("ddsi.data.readers.timeout", Duration.newDuration(1000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));

	 /**
	  * INTEROPERABILITY
	  */
	 public final BooleanOption PRE611_FRAGMENTATION_MODE = new BooleanOption("ddsi.interop.pre611FragmentationMode", false);
	 public final BooleanOption TWINOAKS_HACK = new BooleanOption("ddsi.interop.twinoaksTempHack", false);

	 /**
	  * SSL
	  */
	 public final BooleanOption TCP_SSL = new BooleanOption("ddsi.security.ssl", false);
	 public final StringOption TCP_SSL_ALGORITHM = new StringOption("ddsi.security.ssl.algorithm", "TLS");
	 public final StringOption TCP_SSL_KEYSTORE_FILE = new StringOption("ddsi.security.ssl.keystore.file", "");
	 public final StringOption TCP_SSL_KEYSTORE_TYPE = new StringOption("ddsi.security.ssl.keystore.format", "JKS");
	 /**
	  * The password options take no default argument, unlike the file and format strings around
	  * them.
	  */
	 public final CharArrayOption TCP_SSL_KEYSTORE_PASSWORD = new CharArrayOption("ddsi.security.ssl.keystore.password");
	 public final StringOption TCP_SSL_KEY_MANAGER_ALGORITHM = new StringOption("ddsi.security.ssl.keymanager.algorithm", "PKIX");
	 public final StringOption TCP_SSL_TRUSTSTORE_FILE = new StringOption("ddsi.security.ssl.truststore.file", "");
	 public final StringOption TCP_SSL_TRUSTSTORE_TYPE = new StringOption("ddsi.security.ssl.truststore.format", "JKS");
	 public final CharArrayOption TCP_SSL_TRUSTSTORE_PASSWORD = new CharArrayOption("ddsi.security.ssl.truststore.password");
	 public final StringOption TCP_SSL_TRUST_MANAGER_ALGORITHM = new StringOption("ddsi.security.ssl.trustmanager.algorithm", "PKIX");
	 /**
	  * Defaults to null, while the keystore and truststore files default to the empty string, so
	  * an unset CRL file and an unset keystore file are represented differently.
	  */
	 public final StringOption TCP_SSL_CRL_FILE = new StringOption("ddsi.security.ssl.crl.file", null);
	 public final IntOption TCP_SSL_PKIX_MAX_CERT_PATH_LENGTH = new IntOption("ddsi.security.ssl.pkix.maxcertpathlength", 5);

	 /**
	  * Security plugins
	  */
	 public final StringOption SECURITY_AUTHENTICATION_PLUGIN = new StringOption("ddsi.security.authClassName", "");
	 public final StringOption SECURITY_ACCESS_CONTROL_PLUGIN = new StringOption("ddsi.security.accessCtrlClassName", "");
	 public final StringOption SECURITY_CRYPTO_PLUGIN = new StringOption("ddsi.security.cryptoClassName", "");
	 public final StringOption SECURITY_LOGGING_PLUGIN = new StringOption("ddsi.security.loggingClassName", "");
	 public final StringOption SECURITY_DATA_TAG_PLUGIN = new StringOption("ddsi.security.dataTagClassName", "");

	 /**
	  * One second by default.
	  */
	 public final DurationOption SECURITY_LOCAL_RETRY_DELAY = new DurationOption("ddsi.security.localRetryDelay", Duration.newDuration(1000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));

	 /**
	  * Timers
	  */
	 public final IntOption TIMER_THREAD_POOL_SIZE = 									new IntOption("ddsi.timer.threadPool.size", 1);


	/**
	 * DEFAULT LEASE DURATION
	 */
	public static final Duration DEFAULT_PARTICIPANT_LEASE_DURATION = 					Duration.newDuration(100000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment());
	

	public static final int DEFAULT_CONN_RETRY_NB = 3;
	/**
	 * Fifteen seconds; used as the default of CONN_RETRY_PERIOD above.
	 */
	public static final Duration DEFAULT_CONN_RETRY_PERIOD = 							Duration.newDuration(15, TimeUnit.SECONDS, DDSIParticipantFactory.getServiceEnvironment());

	/**
	 * Chains to the Properties constructor with null, which in turn passes isFirst as true.
	 */
	public DDSIConfiguration() {
		this(null);
	}
	/**
	 * Public constructors always mark the configuration as first; only subclasses can pass false.
	 */
	public DDSIConfiguration(Properties props) {
		this(props, true);
	}

	/**
	 * super(isFirst) runs first, then the field initializers build every option, then init(props);
	 * Security_Required is set after init and becomes true when any of the five security plugin
	 * class names is non-empty. For example, setting only ddsi.security.cryptoClassName gives
	 * true, while leaving all five at their empty defaults gives false.
	 */
	protected DDSIConfiguration(Properties props, boolean isFirst) {
		super(isFirst);
		init (props);
		
		Security_Required = !SECURITY_AUTHENTICATION_PLUGIN.value.isEmpty() || !SECURITY_ACCESS_CONTROL_PLUGIN.value.isEmpty() ||
			!SECURITY_CRYPTO_PLUGIN.value.isEmpty() || !SECURITY_LOGGING_PLUGIN.value.isEmpty() || !SECURITY_DATA_TAG_PLUGIN.value.isEmpty();
	}

	/**
	 * Hook of AbstractConfiguration returning the key under which a properties file name may be
	 * supplied.
	 */
	@Override
	protected String getPropertiesPropertyKey() {
		
		return PROPERTIES_PROPERTY_KEY;
	}
}
