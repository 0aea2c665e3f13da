/*
 * Declares the DDSI layer's typed configuration properties, each a final instance field pairing a
 * key with a default, and hands the base class the properties-file name and override key it asks
 * for. A few static values are shared by every instance: vendor identifier arrays, version bytes
 * and a multicast address chosen once per class load from an environment variable. Construction
 * runs super(), then the field initialisers build every property object, and only then does the
 * constructor call init. applyProperties lets the base class assign values first, then fills in
 * any public or data locator whose port is still -1.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.BooleanTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.ByteOrderTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.CharArrayTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.DurationTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.HostnameLocatorGroupListTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.IPAddressTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.IntegerTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.LocatorGroupListTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.PublicLocatorsTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.StringTyped;
import com.quavivex.cafe.ddsi.utils.ConfigurationProperty.UnsignedIntTyped;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.slf4j.Logger;

 /**
 * Class containing all currently known properties.
 *
 */
public class DDSIConfiguration extends AbstractConfiguration {

    /**
     * Shared configuration logger; in this class it is used only to warn when the multicast
     * address comes from the environment.
     */
    private static final Logger LOG = Loggers.LOGGER_CONFIG;
    
    /**
     * The default file name and the key that overrides it are the same string;
     * getDefaultPropertiesFilename and getPropertiesPropertyKey return these two constants to the
     * base class.
     */
    public static final String DEFAULT_PROPERTIES_FILENAME = "vortex_cafe.properties";
    public static final String PROPERTIES_PROPERTY_KEY = "vortex_cafe.properties";

    public static final byte[] VENDOR_ID_CAFE = new byte[] { 0x01, 0x0b }; 
    public static final byte[] VENDOR_ID_CLOUD = new byte[] { 0x01, 0x20 }; 
    public static final byte[] VENDOR_ID_GATEWAY = new byte[] { 0x01, 0x0c };
    public static final byte[] VENDOR_ID_ENTERPRISE = new byte[] { 0x01, 0x02 };
    public static final byte[] VENDOR_ID_LITE = new byte[] { 0x01, 0x0d }; 
    /**
     * Holds references to the five arrays above, not copies, so the group and each single constant
     * always contain the same bytes.
     */
    public static final byte[][] FRIEND_VENDOR_IDS = new byte[][] { VENDOR_ID_CAFE, VENDOR_ID_CLOUD, VENDOR_ID_GATEWAY, VENDOR_ID_ENTERPRISE, VENDOR_ID_LITE };
    
    /**
     * Not final, so these default to major 2 and minor 1 but any code may reassign them; every
     * later reader sees the current value.
     */
    public static byte SOURCE_VERSION_MAJOR=2;
    public static byte SOURCE_VERSION_MINOR=1;

    /**
     * Fallback multicast address, returned by GetMulticastIP only when the environment variable
     * below is unset.
     */
    private static String STANDARD_MULTICAST_IP = "239.255.0.1";
    private static String MULTICAST_IP_ENV_VAR = "__DDSI_MULTICAST_IP__";
    private static String GetMulticastIP()
    {
        if (System.getenv(MULTICAST_IP_ENV_VAR) == null)
            return STANDARD_MULTICAST_IP;
        LOG.warn("${} is set to '{}' - you don't use the standard multicast IP.",MULTICAST_IP_ENV_VAR, System.getenv(MULTICAST_IP_ENV_VAR));
        return System.getenv(MULTICAST_IP_ENV_VAR);
    }
    
    /**
     * Evaluated once at class initialisation. Static fields initialise in textual order, so this
     * must stay below the two strings it reads; above them, GetMulticastIP would pass null to
     * System.getenv, which throws. Both multicast address properties use this value as their
     * default.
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
     * Instance fields initialise in textual order after super() returns, so every
     * DDSIConfiguration owns its own property objects, all built before the constructor body calls
     * init.
     */
    public final StringTyped NETWORK_INTERFACE =
        new StringTyped("ddsi.network.interface", "auto");
    public final StringTyped NETWORK_TRANSPORT = 
        new StringTyped("ddsi.network.transport", "udp");
    public final ByteOrderTyped SEND_ORDER = 
        new ByteOrderTyped("ddsi.network.endianess", ByteOrder.BIG_ENDIAN);
    /**
     * Duration defaults call DDSIParticipantFactory.getServiceEnvironment() while each instance is
     * built, so that environment must be available at construction time.
     */
    public final DurationTyped SSL_HANDSHAKE_TIMEOUT =
        new DurationTyped("ddsi.network.ssl.handshake.timeout", Duration.newDuration(1000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));  
    //Amount of threads to handle reception of data
    public final IntegerTyped RECEIVER_THREAD_POOL_SIZE =
        new IntegerTyped("ddsi.network.receiver.threadPool.size",3);
    public final BooleanTyped RECEIVER_PROTOCOLS_SEPARATE_THRERADPOOLS =
            new BooleanTyped("ddsi.network.receiver.transports.separateThreadPools",false);
    public final IntegerTyped UDP_RECEIVER_BUFFER_SIZE =
        new IntegerTyped("ddsi.network.receiver.udp.buffer.size",65536);
    /**
     * Takes the general pool size, 3 by default. Because initialisers run in order,
     * RECEIVER_THREAD_POOL_SIZE must remain declared above this line; placed below, it would still
     * be null here and throw.
     */
    public final IntegerTyped UDP_RECEIVER_THREAD_POOL_SIZE =
        new IntegerTyped("ddsi.network.receiver.udp.threadPool.size",RECEIVER_THREAD_POOL_SIZE.defaultValue);
    public final IntegerTyped TCP_RECEIVER_THREAD_POOL_SIZE =
        new IntegerTyped("ddsi.network.receiver.tcp.threadPool.size",RECEIVER_THREAD_POOL_SIZE.defaultValue);
    public final IntegerTyped DATAPROCESSOR_THREAD_POOL_SIZE = 
        new IntegerTyped("ddsi.network.receiver.dataProcessor.threadPool.size",0);      
    public final IntegerTyped ACKNACKPROCESSOR_THREAD_POOL_SIZE = 
            new IntegerTyped("ddsi.network.receiver.acknackProcessor.threadPool.size",0);  
    //Ignore publications from participants within the JVM - default is not to ignore
    public final BooleanTyped IGNORE_LOCAL_PUBLISHERS =
        new BooleanTyped("ddsi.network.receiver.ignoreLocalPublishers", false);
    public final BooleanTyped IGNORE_INFO_DST = new BooleanTyped("ddsi.network.receiver.ignoreInfoDst", false);
    public final BooleanTyped ANY_MESSAGE_RENEW_LEASE=new BooleanTyped("ddsi.network.receiver.anyMessageAsSPDP", false);
    /**
     * The default high mark of 64 sits above the default low mark of 56 on the next field.
     */
    public final IntegerTyped SENDER_WRITEBUFFER_HIGHWATERMARK =
            new IntegerTyped("ddsi.network.sender.writeBuffer.highWaterMark", 64);
    public final IntegerTyped SENDER_WRITEBUFFER_LOWWATERMARK =
            new IntegerTyped("ddsi.network.sender.writeBuffer.lowWaterMark", 56);
    //Set propagation of remote participants to other peers.
    public final BooleanTyped SPDP_PROPAGATION =
        new BooleanTyped("ddsi.discovery.propagation", false);
    // Period to generate participant leaseInfo for
    public final DurationTyped OWN_PARTICIPANT_LEASE_DURATION =
        new DurationTyped("ddsi.discovery.participant.leaseDuration", Duration.newDuration(10000,TimeUnit.MILLISECONDS,DDSIParticipantFactory.getServiceEnvironment()));    
    //Amount of time in between resend of information on own participant
    public final DurationTyped SPDP_WRITER_RESEND_PERIOD =
        new DurationTyped("ddsi.discovery.participant.advertisePeriod", Duration.newDuration(2500,TimeUnit.MILLISECONDS,DDSIParticipantFactory.getServiceEnvironment()));
    //Time to wait for participant discovery
    public final DurationTyped PARTICIPANT_DISCOVERY_WAIT_PERIOD = 
        new DurationTyped("ddsi.discovery.participant.discoveryWaitPeriod", Duration.newDuration(2000,TimeUnit.MILLISECONDS,DDSIParticipantFactory.getServiceEnvironment())); 
    public final StringTyped PARTICIPANT_NAME = 
        new StringTyped("ddsi.discovery.participant.name", "");
    public final StringTyped EXEC_NAME = 
        new StringTyped("ddsi.discovery.exec.name", "");
    /**
     * Also the fallback port that applyProperties writes into any public or data locator left at
     * -1.
     */
    public final IntegerTyped SPDP_TCP_PORT = 
        new IntegerTyped("ddsi.discovery.tcp.port", 7400);
    /**
     * The default wraps an empty list, so the matching loop in applyProperties does nothing unless
     * the property supplies locators.
     */
    public final PublicLocatorsTyped PUBLIC_LOCATORS = new PublicLocatorsTyped("ddsi.discovery.externalNetworkAddresses", new PublicLocators(
                true, new ArrayList<>()), 4);
    /**
     * This and the next field read the same key, each parsing it into its own list type, so one
     * property setting feeds both lists.
     */
    public final LocatorGroupListTyped SPDP_TCP_LOCATORS =
        new LocatorGroupListTyped("ddsi.discovery.tcp.peers", new ArrayList<>(), 4);
    public final HostnameLocatorGroupListTyped SPDP_TCP_HOSTNAME_LOCATORS =
            new HostnameLocatorGroupListTyped("ddsi.discovery.tcp.peers", new ArrayList<>(), 4);
    public final IPAddressTyped SPDP_MULTICAST_IP = new IPAddressTyped("ddsi.discovery.udp.multicast.address", MULTICAST_IP);
    /**
     * Seven UDP port keys, each an independent integer with its own default; nothing in this class
     * checks them against one another.
     */
    public final IntegerTyped SPDP_PB = new IntegerTyped("ddsi.discovery.udp.port.basenumber",7400); 
    public final IntegerTyped SPDP_DG = new IntegerTyped("ddsi.discovery.udp.port.dg", 250);
    public final IntegerTyped SPDP_PG = new IntegerTyped("ddsi.discovery.udp.port.pg",2);
    public final IntegerTyped SPDP_d0 = new IntegerTyped("ddsi.discovery.udp.port.d0",0);
    public final IntegerTyped SPDP_d1 = new IntegerTyped("ddsi.discovery.udp.port.d1",10);
    public final IntegerTyped SPDP_d2 = new IntegerTyped("ddsi.discovery.udp.port.d2",1);
    public final IntegerTyped SPDP_d3 = new IntegerTyped("ddsi.discovery.udp.port.d3",11);
    
    public final BooleanTyped SEDP_IGNOREORPHANENTITIES =
        new BooleanTyped("ddsi.discovery.sedp.ignoreOrphanEntities", false);   
    public final DurationTyped SEDP_WRITERS_HEARTBEATPERIOD =
        new DurationTyped("ddsi.discovery.sedp.writers.heartbeat.period", Duration.newDuration(100,TimeUnit.MILLISECONDS,DDSIParticipantFactory.getServiceEnvironment()));
    public final DurationTyped SEDP_WRITERS_NACKRESPONSEDELAY =
        new DurationTyped("ddsi.discovery.sedp.writers.nack.responsePeriod", Duration.newDuration(100,TimeUnit.MILLISECONDS,DDSIParticipantFactory.getServiceEnvironment()));
    public final DurationTyped SEDP_WRITERS_NACKSUPPRESSIONDURATION =
        new DurationTyped("ddsi.discovery.sedp.writers.nack.suppressionDuration", Duration.newDuration(0, TimeUnit.MILLISECONDS,DDSIParticipantFactory.getServiceEnvironment())); // Suppression turned off by default...
    public final DurationTyped SEDP_READERS_HEARTBEATRESPONSEDELAY = 
        new DurationTyped("ddsi.discovery.sedp.readers.heartbeat.responseDelay", Duration.newDuration(100,TimeUnit.MILLISECONDS,DDSIParticipantFactory.getServiceEnvironment()));
    /**
     * Defaults to the same address as SPDP_MULTICAST_IP but has its own key, so the two can be set
     * apart.
     */
    public final IPAddressTyped SEDP_MULTICAST_IP = new IPAddressTyped("ddsi.discovery.sedp.udp.multicast.address", MULTICAST_IP);

    // Number of connection retries
    public final UnsignedIntTyped CONN_RETRY_NB = new UnsignedIntTyped("ddsi.discovery.connection.retry.number", 3);
    /**
     * Using the static DEFAULT_CONN_RETRY_PERIOD declared further down is valid: static fields are
     * set when the class initialises, before any instance field initialiser runs.
     */
    public final DurationTyped CONN_RETRY_PERIOD = new DurationTyped("ddsi.discovery.connection.retry.period", DEFAULT_CONN_RETRY_PERIOD);

    public final BooleanTyped PUBLISH_CM_TOPICS =
        new BooleanTyped("ddsi.discovery.publishCMTopics", true);
    public final BooleanTyped SUBSCRIBE_CM_TOPICS =
            new BooleanTyped("ddsi.discovery.subscribeCMTopics", false);
    
    /**
     * A plain string with default "none"; no value checking happens here.
     */
    public final StringTyped SERVICE_TYPE = new StringTyped("ddsi.discovery.serviceType", "none");
    
    public final BooleanTyped DATA_UDP_PORTS_OPEN = new BooleanTyped("ddsi.data.udp", true);
    /**
     * Any value of 0 or below, including this default of -1, makes applyProperties give data
     * locators SPDP_TCP_PORT instead.
     */
    public final IntegerTyped DATA_TCP_PORT = new IntegerTyped("ddsi.data.tcp.port", -1);
    public final PublicLocatorsTyped DATA_PUBLIC_LOCATORS = new PublicLocatorsTyped("ddsi.data.externalNetworkAddresses", new PublicLocators(
            true, new ArrayList<>()), 4);

    // . Writer properties
    public final BooleanTyped WRITERS_SEND_KEY_HASH =
        new BooleanTyped("ddsi.data.writers.sendKeyHash", true);
    public final IntegerTyped WRITERS_RELIABILITYQUEUE_SIZE =
        new IntegerTyped("ddsi.data.writers.reliabilityQueue.size", 256);
    public final DurationTyped WRITERS_HEARTBEATPERIOD =
        new DurationTyped("ddsi.data.writers.heartbeat.period", Duration.newDuration(10, TimeUnit.MILLISECONDS,DDSIParticipantFactory.getServiceEnvironment()));
    public final DurationTyped WRITERS_NACKRESPONSEDELAY =
        new DurationTyped("ddsi.data.writers.acknack.responseDelay", Duration.newDuration(10, TimeUnit.MILLISECONDS,DDSIParticipantFactory.getServiceEnvironment()));
    public final DurationTyped WRITERS_NACKSUPPRESSIONDURATION =
        new DurationTyped("ddsi.data.writers.acknack.suppressionDuration", Duration.newDuration(0, TimeUnit.MILLISECONDS,DDSIParticipantFactory.getServiceEnvironment())); // Suppression turned off by default...
    //Configure the max size of the data payload to send in a message via a data submessage
    public final IntegerTyped WRITERS_MAXDATASIZE =
        new IntegerTyped("ddsi.data.writers.maxFragmentSize", 1280);
    // Configure whether Tcp should initite connection or waits for peer's connection
    public final BooleanTyped WRITERS_CONNECT_TO_READERS =
        new BooleanTyped("ddsi.data.writers.tcp.initiateConnection", false);
    
    // . Reader properties
    public final IntegerTyped READERS_ORDERQUEUE_SIZE =
        new IntegerTyped("ddsi.data.readers.orderQueue.size", 256);
    public final DurationTyped READERS_HEARTBEATRESPONSEDELAY =
        new DurationTyped("ddsi.data.readers.heartbeat.responseDelay", Duration.newDuration(10,TimeUnit.MILLISECONDS,DDSIParticipantFactory.getServiceEnvironment()));
    public final DurationTyped READERS_HEARTBEATSUPPRESSIONDURATION =
        new DurationTyped("ddsi.data.readers.heartbeat.suppressionDuration", Duration.newDuration(0, TimeUnit.MILLISECONDS,DDSIParticipantFactory.getServiceEnvironment())); // Suppression turned off by default...
    /**
     * Separate keys for the pre-timeout and the timeout, both defaulting to 1000 ms.
     */
    public final DurationTyped WAIT_FOR_HISTORICAL_DATA_PRE_TIMEOUT =
            new DurationTyped("ddsi.data.readers.preTimeout", Duration.newDuration(1000,TimeUnit.MILLISECONDS,DDSIParticipantFactory.getServiceEnvironment()));
    public final DurationTyped WAIT_FOR_HISTORICAL_DATA_TIMEOUT =
        new DurationTyped("ddsi.data.readers.timeout", Duration.newDuration(1000,TimeUnit.MILLISECONDS,DDSIParticipantFactory.getServiceEnvironment()));
    
    // . Interoperability modes
    //Configure alignment of Interoperability with pre 6.11 versions
    public final BooleanTyped PRE611_FRAGMENTATION_MODE =
        new BooleanTyped("ddsi.interop.pre611FragmentationMode", false);
    public final BooleanTyped TWINOAKS_HACK =
        new BooleanTyped("ddsi.interop.twinoaksTempHack", false);

    /**
     * SSL is off by default; keystore and truststore file and password properties default to null,
     * so they hold no value until configured.
     */
    public final BooleanTyped TCP_SSL = new BooleanTyped("ddsi.security.ssl", false);
    public final StringTyped TCP_SSL_ALGORITHM = new StringTyped("ddsi.security.ssl.algorithm", "TLS");
    public final StringTyped TCP_SSL_KEYSTORE_FILE = new StringTyped("ddsi.security.ssl.keystore.file", null);
    public final StringTyped TCP_SSL_KEYSTORE_TYPE = new StringTyped("ddsi.security.ssl.keystore.format", "JKS");
    public final CharArrayTyped TCP_SSL_KEYSTORE_PASSWORD = new CharArrayTyped("ddsi.security.ssl.keystore.password", null);
    public final StringTyped TCP_SSL_KEY_MANAGER_ALGORITHM = new StringTyped("ddsi.security.ssl.keymanager.algorithm", "SunX509");
    public final StringTyped TCP_SSL_TRUSTSTORE_FILE = new StringTyped("ddsi.security.ssl.truststore.file", null);
    public final StringTyped TCP_SSL_TRUSTSTORE_TYPE = new StringTyped("ddsi.security.ssl.truststore.format", "JKS");
    public final CharArrayTyped TCP_SSL_TRUSTSTORE_PASSWORD = new CharArrayTyped("ddsi.security.ssl.truststore.password", null);
    public final StringTyped TCP_SSL_TRUST_MANAGER_ALGORITHM = new StringTyped("ddsi.security.ssl.trustmanager.algorithm", "SunX509");

    /**
     * Default of one timer thread.
     */
    public final IntegerTyped TIMER_THREAD_POOL_SIZE =
        new IntegerTyped("ddsi.timer.threadPool.size", 1);
    
    /**
     * Static defaults shared by all instances and built once at class initialisation. This lease
     * is 100000 ms, unlike the 10000 ms default of OWN_PARTICIPANT_LEASE_DURATION.
     */
    public static final Duration DEFAULT_PARTICIPANT_LEASE_DURATION = 
            Duration.newDuration(100000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment());
    /**
     * Equals the literal 3 given to CONN_RETRY_NB, but the two are not linked; changing one leaves
     * the other as it is.
     */
    public static final int DEFAULT_CONN_RETRY_NB = 3;
    public static final Duration DEFAULT_CONN_RETRY_PERIOD = 
            Duration.newDuration(15, TimeUnit.SECONDS, DDSIParticipantFactory.getServiceEnvironment());

    /**
     * super() completes before this class's field initialisers run, so init is called here, once
     * every property object exists; calling it from the base constructor would find these fields
     * still null.
     */
    public DDSIConfiguration(){
        super();
        init();
    }

    /**
     * Same order as the no-argument constructor, handing forcedProperties to the init overload.
     */
    public DDSIConfiguration(Properties forcedProperties){
        super();
        init(forcedProperties);
    }

    @Override
    public void applyProperties(Properties p) {
        // The base class assigns values from p first, so the loops below read the newly applied
        // SPDP_TCP_PORT and DATA_TCP_PORT before patching locator ports.
        super.applyProperties(p);
        // if the tcp port of the locator is -1, 
        // we change it to the well known port
        for(Locator l : PUBLIC_LOCATORS.value.locators) {
            // A port of -1 is replaced in place on the Locator held in the property's list, so
            // later readers of PUBLIC_LOCATORS see the filled port. Example: a locator given with
            // -1 and default settings gets 7400.
            if (l.getPort() == -1) {
                l.setPort(SPDP_TCP_PORT.value);
            }
        }

        // if the port of a data locator is -1, we use DATA_TCP_PORT when it is
        // positive, otherwise the well known SPDP_TCP_PORT
        for (Locator l : DATA_PUBLIC_LOCATORS.value.locators) {
            // Example: DATA_TCP_PORT set to 7500 gives 7500; left at -1 or set to 0, the locator
            // gets SPDP_TCP_PORT, which is 7400 by default.
            if (l.getPort() == -1) {
                l.setPort((DATA_TCP_PORT.value > 0) ? DATA_TCP_PORT.value : SPDP_TCP_PORT.value);
            }
        }

    }

}
