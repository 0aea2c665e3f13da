/*
 * Holds the DDSI layer's settings as public final typed property objects, each pairing a dotted
 * property key with a default, grouped by key prefix into network, discovery, data, interop,
 * security, timer and durability settings. Static state is fixed once at class load: vendor
 * identifiers, the multicast address picked from an environment variable, and shared default
 * durations. A constructor runs the superclass constructor, then the field initializers in textual
 * order, then init with the forced properties, and last derives Security_Required from the five
 * security plugin class names.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.BooleanTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.ByteArrayTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.ByteOrderTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.DurationTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.IPAddressTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.IntegerTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.LocatorGroupListTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.LocatorListTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.PasswordType;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.PublicLocatorsTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.StringTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.UnsignedIntTyped;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.slf4j.Logger;

public class DDSIConfiguration extends AbstractConfiguration
{

	private static final Logger LOG = Loggers.LOGGER_CONFIG;

	/**
	 * The same string is both the default file name and the key returned by
	 * getPropertiesPropertyKey, so both overrides below hand the superclass this one value.
	 */
	public static final String DEFAULT_PROPERTIES_FILENAME = "vortex_cafe.properties";

	public static final String PROPERTIES_PROPERTY_KEY = "vortex_cafe.properties";

	/**
	 * Two-byte vendor identifiers; FRIEND_VENDOR_IDS below refers to these same array objects in
	 * this order rather than to copies.
	 */
	public final static byte[] VENDOR_ID_CAFE = {1,11};
	public final static byte[] VENDOR_ID_CLOUD = {1,32};
	public final static byte[] VENDOR_ID_GATEWAY = {1,12};
	public final static byte[] VENDOR_ID_ENTERPRISE = {1,2};
	public final static byte[] VENDOR_ID_LITE = {1,13};

	/**
	 * Groups the five vendor identifiers declared just above; it must stay below them, since
	 * static initializers run in textual order and would otherwise read nulls.
	 */
	public final static byte[][] FRIEND_VENDOR_IDS =
	 	{
		VENDOR_ID_CAFE,
		VENDOR_ID_CLOUD,
		VENDOR_ID_GATEWAY,
		VENDOR_ID_ENTERPRISE,
		VENDOR_ID_LITE
		};


	/**
	 * Major and minor numbers are kept as single bytes, 2 and 1.
	 */
	public static byte SOURCE_VERSION_MAJOR = 2;
	public static byte SOURCE_VERSION_MINOR = 1;

	private static String STANDARD_MULTICAST_IP = "239.255.0.1";
	private static String MULTICAST_IP_ENV_VAR  = "__DDSI_MULTICAST_IP__";

	/**
	 * Reads the environment variable on each call to getenv. When it is unset, the standard group
	 * address is returned. Otherwise a warning naming the variable and its value is logged, and
	 * that value is returned unchanged, with no format check here.
	 */
	private static String GetMulticastIP() {

			if (System.getenv(MULTICAST_IP_ENV_VAR) == null) {

				return STANDARD_MULTICAST_IP;

			} else { 

				// The warning is logged only when the variable is present, so the default path
				// stays silent.
				LOG.warn("${} is set to '{}' - you don't use the standard multicast IP.", 
					          MULTICAST_IP_ENV_VAR, System.getenv(MULTICAST_IP_ENV_VAR));

				return System.getenv(MULTICAST_IP_ENV_VAR) ;
			}
		}

    /**
     * Evaluated once at class load. It must stay below LOG, STANDARD_MULTICAST_IP and
     * MULTICAST_IP_ENV_VAR, which are non-constant statics set in textual order; declared above
     * them, it would call GetMulticastIP while they are still null.
     */
    private static String MULTICAST_IP = GetMulticastIP();

	@Override
	protected String getDefaultPropertiesFilename() {

		return DEFAULT_PROPERTIES_FILENAME;
	}

	@Override
	protected String getPropertiesPropertyKey() {

		return PROPERTIES_PROPERTY_KEY;
	}

	/**
	 * Starts false and is recomputed at the end of the protected constructor. It becomes true when
	 * any of the five security plugin class-name properties is non-empty; for example, setting
	 * only the crypto class name makes it true.
	 */
	public boolean Security_Required = false;

	public final StringTyped NETWORK_INTERFACE =
			new StringTyped("ddsi.network.interface", "auto");

	public final StringTyped NETWORK_TRANSPORT =
			new StringTyped("ddsi.network.transport", "udp");

	public final ByteOrderTyped SEND_ORDER = new ByteOrderTyped("ddsi.network.endianess", ByteOrder.BIG_ENDIAN);

	public final IntegerTyped UDP_TTL = new IntegerTyped("ddsi.network.udp.ttl",32);

	/**
	 * Every DurationTyped default in this class is built per configuration instance with
	 * Duration.newDuration, calling DDSIParticipantFactory.getServiceEnvironment each time; this
	 * one is 1000 ms.
	 */
	public final DurationTyped SSL_HANDSHAKE_TIMEOUT = 
			new DurationTyped("ddsi.network.ssl.handshake.timeout", Duration.newDuration(1000L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));

	public final IntegerTyped RECEIVER_THREAD_POOL_SIZE =
			new IntegerTyped("ddsi.network.receiver.threadPool.size", 1);				
	
	public final BooleanTyped RECEIVER_PROTOCOLS_SEPARATE_THRERADPOOLS =
			new BooleanTyped("ddsi.network.receiver.transports.separateThreadPools",false);
	
	public final IntegerTyped SOCKET_BUFFER_SIZE =
			new IntegerTyped("ddsi.network.receiver.socket.buffer.size", 1048576);

	public final IntegerTyped UDP_RECEIVER_BUFFER_SIZE =
			new IntegerTyped("ddsi.network.receiver.udp.buffer.size", 65536);
		
	/**
	 * Copies the defaultValue of RECEIVER_THREAD_POOL_SIZE, which must therefore be declared
	 * above, because instance initializers run top to bottom. The TCP pool on the next field does
	 * the same, so both default to 1.
	 */
	public final IntegerTyped UDP_RECEIVER_THREAD_POOL_SIZE =
			new IntegerTyped("ddsi.network.receiver.udp.threadPool.size", RECEIVER_THREAD_POOL_SIZE.defaultValue);		

	public final IntegerTyped TCP_RECEIVER_THREAD_POOL_SIZE =
			new IntegerTyped("ddsi.network.receiver.tcp.threadPool.size", RECEIVER_THREAD_POOL_SIZE.defaultValue);		
		
	/**
	 * Zero is the default for this pool size and the acknack pool size below.
	 */
	public final IntegerTyped DATAPROCESSOR_THREAD_POOL_SIZE =
			new IntegerTyped("ddsi.network.receiver.dataProcessor.threadPool.size", 0);

	public final IntegerTyped ACKNACKPROCESSOR_THREAD_POOL_SIZE =
			new IntegerTyped("ddsi.network.receiver.acknackProcessor.threadPool.size", 0);

	public final BooleanTyped IGNORE_LOCAL_PUBLISHERS =
			new BooleanTyped("ddsi.network.receiver.ignoreLocalPublishers", false);

	public final BooleanTyped IGNORE_INFO_DST =
			new BooleanTyped("ddsi.network.receiver.ignoreInfoDst", false);

	public final BooleanTyped ANY_MESSAGE_RENEW_LEASE =
			new BooleanTyped("ddsi.network.receiver.anyMessageAsSPDP", true);

	/**
	 * The default high mark of 64 sits 8 above the default low mark of 56; they are separate keys
	 * and are set independently.
	 */
	public final IntegerTyped SENDER_WRITEBUFFER_HIGHWATERMARK =
			new IntegerTyped("ddsi.network.sender.writeBuffer.highWaterMark", 64);
	
	public final IntegerTyped SENDER_WRITEBUFFER_LOWWATERMARK =
			new IntegerTyped("ddsi.network.sender.writeBuffer.lowWaterMark", 56);
	
	public final IntegerTyped SENDER_MAXMESSAGESIZE =
			new IntegerTyped("ddsi.network.sender.maxMessageSize", 60000);

	public final BooleanTyped LOSS_DETECTOR =
			new BooleanTyped("ddsi.network.lossDetection", false);

	public final IntegerTyped LOSS_DETECTOR_FLOOR =
			new IntegerTyped("ddsi.network.lossDetection.floor", 20);

	public final BooleanTyped SPDP_PROPAGATION =
			new BooleanTyped("ddsi.discovery.propagation", false);

	public final ByteArrayTyped GUID_PREFIX =
			new ByteArrayTyped("ddsi.discovery.participant.guidPrefix", new byte[0] );
	
	/**
	 * The default lease is 10000 ms, four times the 2500 ms advertise period below.
	 */
	public final DurationTyped OWN_PARTICIPANT_LEASE_DURATION = 
			new DurationTyped("ddsi.discovery.participant.leaseDuration", Duration.newDuration(10000L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
			
	public final DurationTyped SPDP_WRITER_RESEND_PERIOD = 
			new DurationTyped("ddsi.discovery.participant.advertisePeriod", Duration.newDuration(2500L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));			
	
	public final DurationTyped PARTICIPANT_DISCOVERY_WAIT_PERIOD = 
			new DurationTyped("ddsi.discovery.participant.discoveryWaitPeriod", Duration.newDuration(2000L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));			
	
	/**
	 * At 50 ms, this is the shortest discovery default here.
	 */
	public final DurationTyped READERS_ADVERTISEMENT_DELAY = 
			new DurationTyped("ddsi.discovery.readersAdvertisementDelay", Duration.newDuration(50L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));		

	public final StringTyped PARTICIPANT_NAME =
			new StringTyped("ddsi.discovery.participant.name", "");

	public final StringTyped EXEC_NAME =
			new StringTyped("ddsi.discovery.exec.name", "");
	
	/**
	 * Shares its default of 7400 with SPDP_PB further down; the two come from different keys.
	 */
	public final IntegerTyped SPDP_TCP_PORT = 
			new IntegerTyped("ddsi.discovery.tcp.port", 7400); 

	/**
	 * Each instance gets its own new, empty, raw ArrayList inside the PublicLocators default, so
	 * defaults are never shared between configuration objects; locator kind is TCPv4.
	 */
	public final PublicLocatorsTyped PUBLIC_LOCATORS =
			new PublicLocatorsTyped("ddsi.discovery.externalNetworkAddresses", new PublicLocators( true, new ArrayList()), Locator.LOCATOR_KIND_TCPv4);

	/**
	 * The TCP peer list defaults to a fresh empty list per instance, with TCPv4 as the locator
	 * kind; the UDP peer list below uses UDPv4.
	 */
	public final LocatorGroupListTyped SPDP_TCP_LOCATORS =
			new LocatorGroupListTyped("ddsi.discovery.tcp.peers", new ArrayList<>(), Locator.LOCATOR_KIND_TCPv4);
	
	public final BooleanTyped UDP_ALLOW_MULTICAST =
			new BooleanTyped("ddsi.discovery.udp.allowMulticast", true);
	
	public final LocatorListTyped SPDP_UDP_LOCATORS =
			new LocatorListTyped("ddsi.discovery.udp.peers", new ArrayList<>(), Locator.LOCATOR_KIND_UDPv4);
	
	/**
	 * The default of -1 lies outside the valid port range 0 to 65535, as do the defaults of
	 * DATA_UDP_UNICAST_PORT and DATA_TCP_PORT.
	 */
	public final IntegerTyped SPDP_UDP_UNICAST_PORT =
			new IntegerTyped("ddsi.discovery.udp.unicast.port", -1 );

	public final IntegerTyped DATA_UDP_UNICAST_PORT =
			new IntegerTyped("ddsi.data.udp.unicast.port", -1 );

	/**
	 * Defaults to the class-load multicast address; SEDP_MULTICAST_IP uses the same value, so the
	 * environment variable changes both defaults together.
	 */
	public final IPAddressTyped SPDP_MULTICAST_IP =
			new IPAddressTyped("ddsi.discovery.udp.multicast.address", MULTICAST_IP);
	
	/**
	 * The base number and the gain and offset parameters that follow are each read from their own
	 * key, with defaults 7400, 250, 2, 0, 10, 1 and 11.
	 */
	public final IntegerTyped SPDP_PB =
			new IntegerTyped("ddsi.discovery.udp.port.basenumber",7400); 
	
	public final IntegerTyped SPDP_DG =
			new IntegerTyped("ddsi.discovery.udp.port.dg",250); 
	
	public final IntegerTyped SPDP_PG =
			new IntegerTyped("ddsi.discovery.udp.port.pg",2); 
	
	public final IntegerTyped SPDP_d0 =
			new IntegerTyped("ddsi.discovery.udp.port.d0",0); 
	
	public final IntegerTyped SPDP_d1 =
			new IntegerTyped("ddsi.discovery.udp.port.d1",10); 
	
	public final IntegerTyped SPDP_d2 =
			new IntegerTyped("ddsi.discovery.udp.port.d2",1); 
	
	public final IntegerTyped SPDP_d3 =
			new IntegerTyped("ddsi.discovery.udp.port.d3",11); 
	
	public final BooleanTyped SEDP_IGNOREORPHANENTITIES =
			new BooleanTyped("ddsi.discovery.sedp.ignoreOrphanEntities", false);
	
	public final DurationTyped SEDP_WRITERS_HEARTBEATPERIOD =
			new DurationTyped("ddsi.discovery.sedp.writers.heartbeat.period", Duration.newDuration(100L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
	
   public final DurationTyped SEDP_WRITERS_NACKRESPONSEDELAY = 
			new DurationTyped("ddsi.discovery.sedp.writers.nack.responsePeriod", Duration.newDuration(100L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));	
	
   /**
    * A zero-millisecond default, like the other suppression durations in this class.
    */
   public final DurationTyped SEDP_WRITERS_NACKSUPPRESSIONDURATION = 
			new DurationTyped("ddsi.discovery.sedp.writers.nack.suppressionDuration", Duration.newDuration(0L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));	

	public final DurationTyped SEDP_READERS_HEARTBEATRESPONSEDELAY =
			new DurationTyped("ddsi.discovery.sedp.readers.heartbeat.responseDelay", Duration.newDuration(100L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
	
   public final IPAddressTyped SEDP_MULTICAST_IP =                                       
			new IPAddressTyped("ddsi.discovery.sedp.udp.multicast.address", MULTICAST_IP);

	/**
	 * Refers to DEFAULT_CONN_RETRY_NB, declared further down, which is legal because it is a
	 * static compile-time constant (3). DEFAULT_CONN_RETRY_PERIOD on the next field is a static
	 * set at class load, so it is assigned before any instance field initializer reads it.
	 */
	public final UnsignedIntTyped CONN_RETRY_NB =                                
			new UnsignedIntTyped("ddsi.discovery.connection.retry.number", DEFAULT_CONN_RETRY_NB);
	
	public final DurationTyped CONN_RETRY_PERIOD =                                
			new DurationTyped("ddsi.discovery.connection.retry.period", DEFAULT_CONN_RETRY_PERIOD);
			
	public final BooleanTyped PUBLISH_CM_TOPICS =                                
			new BooleanTyped("ddsi.discovery.publishCMTopics", true);
	
	public final BooleanTyped SUBSCRIBE_CM_TOPICS =                                
			new BooleanTyped("ddsi.discovery.subscribeCMTopics", false);

	public final StringTyped SERVICE_TYPE =
			new StringTyped("ddsi.discovery.serviceType", "none");

	public final BooleanTyped DATA_UDP_PORTS_OPEN = 
			new BooleanTyped("ddsi.data.udp",true); 

	public final IntegerTyped DATA_TCP_PORT =
			new IntegerTyped("ddsi.data.tcp.port", -1 );

	/**
	 * Mirrors PUBLIC_LOCATORS under the data key prefix, with its own new empty list and TCPv4
	 * locator kind.
	 */
	public final PublicLocatorsTyped DATA_PUBLIC_LOCATORS =
			new PublicLocatorsTyped("ddsi.data.externalNetworkAddresses", new PublicLocators( true, new ArrayList()), Locator.LOCATOR_KIND_TCPv4);

	public final BooleanTyped WRITERS_SEND_KEY_HASH =
			new BooleanTyped("ddsi.data.writers.sendKeyHash",true); 
	
	/**
	 * The writer reliability queue defaults to 256, the reader order queue to 2048.
	 */
	public final IntegerTyped WRITERS_RELIABILITYQUEUE_SIZE =
			new IntegerTyped("ddsi.data.writers.reliabilityQueue.size", 256 );

	/**
	 * The data-path heartbeat and acknack defaults are 10 ms, a tenth of the 100 ms SEDP defaults
	 * above.
	 */
	public final DurationTyped WRITERS_HEARTBEATPERIOD =			
			new DurationTyped("ddsi.data.writers.heartbeat.period", Duration.newDuration(10L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));					

	public final DurationTyped WRITERS_NACKRESPONSEDELAY =			
			new DurationTyped("ddsi.data.writers.acknack.responseDelay", Duration.newDuration(10L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));			

	public final DurationTyped WRITERS_NACKSUPPRESSIONDURATION =			
			new DurationTyped("ddsi.data.writers.acknack.suppressionDuration", Duration.newDuration(0L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));			

	public final BooleanTyped WRITERS_CONNECT_TO_READERS =			
			new BooleanTyped("ddsi.data.writers.tcp.initiateConnection", false); 				

	public final IntegerTyped READERS_ORDERQUEUE_SIZE =
			new IntegerTyped("ddsi.data.readers.orderQueue.size", 2048 );

	public final DurationTyped READERS_HEARTBEATRESPONSEDELAY =			
			new DurationTyped("ddsi.data.readers.heartbeat.responseDelay", Duration.newDuration(10L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));	

	public final DurationTyped READERS_HEARTBEATSUPPRESSIONDURATION =			
			new DurationTyped("ddsi.data.readers.heartbeat.suppressionDuration", Duration.newDuration(0L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));

	public final DurationTyped WAIT_FOR_HISTORICAL_DATA_PRE_TIMEOUT = 
			new DurationTyped("ddsi.data.readers.preTimeout", Duration.newDuration(1000L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));			

	public final DurationTyped WAIT_FOR_HISTORICAL_DATA_TIMEOUT = 
			new DurationTyped("ddsi.data.readers.timeout", Duration.newDuration(1000L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));			

	public final BooleanTyped PRE611_FRAGMENTATION_MODE =
			new BooleanTyped("ddsi.interop.pre611FragmentationMode", false);   

	public final BooleanTyped TWINOAKS_HACK =
			new BooleanTyped("ddsi.interop.twinoaksTempHack", false);   
	

	public final BooleanTyped TCP_SSL =
			new BooleanTyped("ddsi.security.ssl", false);   

	public final StringTyped TCP_SSL_ALGORITHM =
			new StringTyped("ddsi.security.ssl.algorithm", "TLS");				

	public final StringTyped TCP_SSL_KEYSTORE_FILE =
			new StringTyped("ddsi.security.ssl.keystore.file", "");				

	public final StringTyped TCP_SSL_KEYSTORE_TYPE =
			new StringTyped("ddsi.security.ssl.keystore.format", "JKS");				

	/**
	 * Both keystore and truststore passwords default to null rather than an empty value.
	 */
	public final PasswordType TCP_SSL_KEYSTORE_PASSWORD =
			new PasswordType("ddsi.security.ssl.keystore.password", null);	

	public final StringTyped TCP_SSL_KEY_MANAGER_ALGORITHM =
			new StringTyped("ddsi.security.ssl.keymanager.algorithm", "PKIX");				

	public final StringTyped TCP_SSL_TRUSTSTORE_FILE =
			new StringTyped("ddsi.security.ssl.truststore.file", "");				

	public final StringTyped TCP_SSL_TRUSTSTORE_TYPE =
			new StringTyped("ddsi.security.ssl.truststore.format", "JKS");				

	public final PasswordType TCP_SSL_TRUSTSTORE_PASSWORD =
			new PasswordType("ddsi.security.ssl.truststore.password", null);	

	public final StringTyped TCP_SSL_TRUST_MANAGER_ALGORITHM =
			new StringTyped("ddsi.security.ssl.trustmanager.algorithm", "PKIX");				

	/**
	 * The only StringTyped here whose default is null; the keystore and truststore file keys
	 * default to an empty string instead.
	 */
	public final StringTyped TCP_SSL_CRL_FILE =
			new StringTyped("ddsi.security.ssl.crl.file", null);				

	public final IntegerTyped TCP_SSL_PKIX_MAX_CERT_PATH_LENGTH =
			new IntegerTyped("ddsi.security.ssl.pkix.maxcertpathlength", 5);				

	
	/**
	 * These five plugin class names default to empty strings, which is what the constructor's
	 * isEmpty checks treat as "not configured".
	 */
	public final StringTyped SECURITY_AUTHENTICATION_PLUGIN =              
			new StringTyped("ddsi.security.authClassName","");				

	public final StringTyped SECURITY_ACCESS_CONTROL_PLUGIN =              
			new StringTyped("ddsi.security.accessCtrlClassName","");				

	public final StringTyped SECURITY_CRYPTO_PLUGIN =              
			new StringTyped("ddsi.security.cryptoClassName","");				

	public final StringTyped SECURITY_LOGGING_PLUGIN =              
			new StringTyped("ddsi.security.loggingClassName","");				

	public final StringTyped SECURITY_DATA_TAG_PLUGIN =              
			new StringTyped("ddsi.security.dataTagClassName","");				

	public final DurationTyped SECURITY_LOCAL_RETRY_DELAY = 
			new DurationTyped("ddsi.security.localRetryDelay", Duration.newDuration(1000L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
	

	public final IntegerTyped TIMER_THREAD_POOL_SIZE =
			new IntegerTyped("ddsi.timer.threadPool.size",1);				

	/**
	 * At 15000 ms, this is the longest per-instance duration default in this class.
	 */
	public final DurationTyped ALIGNMENT_MAX_TIMEOUT =			
			new DurationTyped("ddsi.durability.alignment.timeout", Duration.newDuration(15000L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));		
	
	/**
	 * A static 100000 ms, or 100 s, duration, built once at class load; it is separate from the
	 * per-instance 10000 ms OWN_PARTICIPANT_LEASE_DURATION default.
	 */
	public static final Duration DEFAULT_PARTICIPANT_LEASE_DURATION =
			Duration.newDuration(100000L, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment());

	public static final int DEFAULT_CONN_RETRY_NB = 3;
	/**
	 * Expressed in TimeUnit.SECONDS (15 s), unlike the millisecond defaults elsewhere.
	 */
	public static final Duration DEFAULT_CONN_RETRY_PERIOD = Duration.newDuration(15L, TimeUnit.SECONDS, DDSIParticipantFactory.getServiceEnvironment());


	/**
	 * Creates a CAFE configuration using the default properties file
	 * ({@code vortex_cafe.properties}).
	 */
	public DDSIConfiguration()
	{
		// Passes no forced properties; the chain ends in this(null, true), so the properties file
		// is loaded.
		this(null);
	}

	/**
	 * Creates a CAFE configuration using the specified properties overriding the
	 * default properties file ({@code vortex_cafe.properties}).
	 */
	public DDSIConfiguration(Properties forcedProperties)
	{
		// Always passes true, so only subclasses, through the protected constructor, can skip
		// loading the properties file.
		this(forcedProperties, true);
	}

	/**
	 * Creates a CAFE configuration using the specified properties, loading the
	 * properties file only if {@code loadProperties} is set.
	 */
	protected DDSIConfiguration(Properties forcedProperties, boolean loadProperties)
	{
		// Runs before any field initializer of this class, so the superclass constructor cannot
		// yet see these property fields.
		super(loadProperties);

		// Java runs the field initializers between super and this call, so all the property
		// objects exist by the time init receives the forced properties.
		init(forcedProperties);

		// depends on value initialized in init() method
		Security_Required = (!SECURITY_AUTHENTICATION_PLUGIN.value.isEmpty() ||
		                     !SECURITY_ACCESS_CONTROL_PLUGIN.value.isEmpty() ||
		                     !SECURITY_CRYPTO_PLUGIN.value.isEmpty() ||
		                     !SECURITY_LOGGING_PLUGIN.value.isEmpty() ||
		                     !SECURITY_DATA_TAG_PLUGIN.value.isEmpty());
	}
}
