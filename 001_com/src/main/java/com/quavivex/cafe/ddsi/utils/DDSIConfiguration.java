/*
 * Defines the settings for a DDSI protocol stack as typed option fields, each with its own
 * property key and default, grouped into network, discovery, data, interop, SSL, security-plugin,
 * timer and durability sections. A constructor first runs the base class constructor, then the
 * field initializers, then init. init takes its results from the base implementation and its
 * hooks. The loadProperties override rejects mixing the deprecated transport key with the newer
 * per-transport keys. It also carries the common receiver pool size into the TCP and UDP pool
 * sizes when they are not set. init then maps the deprecated transport value onto the two
 * transport flags and checks the UDP join mode. The constructor finally derives Security_Required
 * from the security plugin class names.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.ConfigurationException;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.slf4j.Logger;

public class DDSIConfiguration extends AbstractConfiguration{
    /**
     * Declared before MULTICAST_IP on purpose: static fields initialize in textual order, and
     * GetMulticastIP may log while MULTICAST_IP is computed, so moving this below that line would
     * leave LOG null at that moment.
     */
    private static final Logger LOG = LoggerHolder.logger;

    /**
     * The default name of the property file.
     */
    public static final String DEFAULT_PROPERTIES_FILENAME = "vortex_cafe.properties";

    /**
     * The key of the system property to use to obtain the file name if present
     * or to use the default one.
     */
    public static final String PROPERTIES_PROPERTY_KEY = "vortex_cafe.properties";

    /**
     * Each vendor identifier is a two-byte array; FRIEND_VENDOR_IDS below refers to these same
     * array objects rather than to copies.
     */
    public static final byte[] VENDOR_ID_CAFE = {0x01,0x0b};
    public static final byte[] VENDOR_ID_CLOUD = {0x01,0x20};
    public static final byte[] VENDOR_ID_GATEWAY = {0x01,0x0c};
    public static final byte[] VENDOR_ID_ENTERPRISE = {0x01,0x02};
    public static final byte[] VENDOR_ID_LITE = {0x01,0x0d};

    /**
     * Collects the five vendor identifiers above in one table, so code can match a remote vendor
     * against all of them by iterating.
     */
    public static final byte[][] FRIEND_VENDOR_IDS = {
            VENDOR_ID_CAFE, VENDOR_ID_CLOUD, VENDOR_ID_GATEWAY, VENDOR_ID_ENTERPRISE, VENDOR_ID_LITE
            };

    public static byte SOURCE_VERSION_MAJOR = 2;
    public static byte SOURCE_VERSION_MINOR = 1;

    private static String STANDARD_MULTICAST_IP = "239.255.0.1";
    private static String MULTICAST_IP_ENV_VAR = "__DDSI_MULTICAST_IP__";

    /**
     * Builds the default multicast address for discovery: when the environment variable is unset
     * it returns the standard address. Otherwise it logs a warning and returns the variable's text
     * unchanged, with no parsing or trimming here. A variable that is set but empty is not null,
     * so it is still used.
     */
    private static String GetMulticastIP()
    {
        String result;
        if(System.getenv(MULTICAST_IP_ENV_VAR) == null)
        {
            result = STANDARD_MULTICAST_IP;
        }
        else
        {
            LOG.warn("${} is set to '{}' - you don't use the standard multicast IP.", MULTICAST_IP_ENV_VAR, System.getenv(MULTICAST_IP_ENV_VAR));
            result = System.getenv(MULTICAST_IP_ENV_VAR);
        }

        return result;
    }
    /**
     * Computed once, when the class loads; a change to the environment variable after that has no
     * effect on new instances. It relies on LOG and the two string constants above already being
     * initialized, which textual order guarantees.
     */
    private static String MULTICAST_IP = GetMulticastIP();

    /**
     * Hook for the base class to find the default properties file name.
     */
    @Override
    protected String getDefaultPropertiesFilename() {
        return DEFAULT_PROPERTIES_FILENAME;
    }

    /**
     * Hook for the base class to find the system property that may name another file; both
     * constants hold the same string, so the property key and the default file name coincide.
     */
    @Override
    protected String getPropertiesPropertyKey() {
        return PROPERTIES_PROPERTY_KEY;
    }

    /**
     * Set only by the protected constructor after init; calling init again on the same object does
     * not recompute it.
     */
    public boolean Security_Required = false;

    public final ConfigOption.StringOption NETWORK_INTERFACE = new ConfigOption.StringOption("ddsi.network.interface", "auto");
    public final ConfigOption.StringOption TCP_NETWORK_INTERFACE = new ConfigOption.StringOption("ddsi.network.tcp.interface", "");
    public final ConfigOption.StringOption UDP_NETWORK_INTERFACE = new ConfigOption.StringOption("ddsi.network.udp.interface", "");
    /**
     * Superseded by the two boolean transport options below; init maps its value "tcp" or "udp"
     * onto them, and loadProperties rejects it when either of them is also given.
     */
    @Deprecated
    public final ConfigOption.StringOption NETWORK_TRANSPORT = new ConfigOption.StringOption("ddsi.network.transport", "");
    public final ConfigOption.BooleanOption TCP_NETWORK_TRANSPORT = new ConfigOption.BooleanOption("ddsi.network.tcp.enabled", true);
    public final ConfigOption.BooleanOption UDP_NETWORK_TRANSPORT = new ConfigOption.BooleanOption("ddsi.network.udp.enabled", true);
    /**
     * Byte order used when sending; the default is big-endian.
     */
    public final ConfigOption.ByteOrderOption SEND_ORDER = new ConfigOption.ByteOrderOption("ddsi.network.endianess", ByteOrder.BIG_ENDIAN);
    public final ConfigOption.IntegerOption UDP_TTL = new ConfigOption.IntegerOption("ddsi.network.udp.ttl", 32);
    /**
     * Only "subnet" and "single" are accepted; init throws for anything else, matched
     * case-sensitively.
     */
    public final ConfigOption.StringOption UDP_JOIN_INTERFACES = new ConfigOption.StringOption("ddsi.network.udp.join.interfaces", "subnet");
    /**
     * Like every Duration default here, this is built with the service environment from
     * DDSIParticipantFactory each time an instance is constructed; 1000 ms is one second.
     */
    public final ConfigOption.DurationOption SSL_HANDSHAKE_TIMEOUT = new ConfigOption.DurationOption("ddsi.network.ssl.handshake.timeout", Duration.newDuration(1000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));

    /**
     * Common receiver pool size, default 4, from which the TCP and UDP pool sizes inherit both
     * their defaults and, through loadProperties, their configured value when they are not set
     * themselves.
     */
    public final ConfigOption.IntegerOption RECEIVER_THREAD_POOL_SIZE = new ConfigOption.IntegerOption("ddsi.network.receiver.threadPool.size", 4);
    public final ConfigOption.BooleanOption RECEIVER_PROTOCOLS_SEPARATE_THRERADPOOLS = new ConfigOption.BooleanOption("ddsi.network.receiver.transports.separateThreadPools", false);
    /**
     * 1024*1024 is 1,048,576.
     */
    public final ConfigOption.IntegerOption SOCKET_BUFFER_SIZE = new ConfigOption.IntegerOption("ddsi.network.receiver.socket.buffer.size", 1024*1024);
    /**
     * 64*1024 is 65,536.
     */
    public final ConfigOption.IntegerOption UDP_RECEIVER_BUFFER_SIZE = new ConfigOption.IntegerOption("ddsi.network.receiver.udp.buffer.size", 64*1024);
    /**
     * Reads RECEIVER_THREAD_POOL_SIZE.defaultValue, which works only because that field is
     * declared, and so initialized, earlier in this class.
     */
    public final ConfigOption.IntegerOption UDP_RECEIVER_THREAD_POOL_SIZE = new ConfigOption.IntegerOption("ddsi.network.receiver.udp.threadPool.size", RECEIVER_THREAD_POOL_SIZE.defaultValue);
    public final ConfigOption.IntegerOption TCP_RECEIVER_THREAD_POOL_SIZE = new ConfigOption.IntegerOption("ddsi.network.receiver.tcp.threadPool.size", RECEIVER_THREAD_POOL_SIZE.defaultValue);
    public final ConfigOption.IntegerOption DATAPROCESSOR_THREAD_POOL_SIZE = new ConfigOption.IntegerOption("ddsi.network.receiver.dataProcessor.threadPool.size", 0);
    public final ConfigOption.IntegerOption ACKNACKPROCESSOR_THREAD_POOL_SIZE = new ConfigOption.IntegerOption("ddsi.network.receiver.acknackProcessor.threadPool.size", 0);
    public final ConfigOption.BooleanOption IGNORE_LOCAL_PUBLISHERS = new ConfigOption.BooleanOption("ddsi.network.receiver.ignoreLocalPublishers", false);
    public final ConfigOption.BooleanOption IGNORE_INFO_DST = new ConfigOption.BooleanOption("ddsi.network.receiver.ignoreInfoDst", false);
    public final ConfigOption.BooleanOption ANY_MESSAGE_RENEW_LEASE = new ConfigOption.BooleanOption("ddsi.network.receiver.anyMessageAsSPDP", true);

    /**
     * High water mark 64 and low water mark 56 by default; the low mark is below the high one.
     */
    public final ConfigOption.IntegerOption SENDER_WRITEBUFFER_HIGHWATERMARK = new ConfigOption.IntegerOption("ddsi.network.sender.writeBuffer.highWaterMark", 64);
    public final ConfigOption.IntegerOption SENDER_WRITEBUFFER_LOWWATERMARK = new ConfigOption.IntegerOption("ddsi.network.sender.writeBuffer.lowWaterMark", 56);
    public final ConfigOption.IntegerOption SENDER_MAXMESSAGESIZE = new ConfigOption.IntegerOption("ddsi.network.sender.maxMessageSize", 60000);
    public final ConfigOption.BooleanOption LOSS_DETECTOR = new ConfigOption.BooleanOption("ddsi.network.lossDetection", false);
    public final ConfigOption.IntegerOption LOSS_DETECTOR_FLOOR = new ConfigOption.IntegerOption("ddsi.network.lossDetection.floor", 20);
    public final ConfigOption.StringOption IO = new ConfigOption.StringOption("ddsi.network.java.io", "auto");

    public final ConfigOption.BooleanOption SPDP_PROPAGATION = new ConfigOption.BooleanOption("ddsi.discovery.propagation", false);

    public final ConfigOption.ByteArrayOption GUID_PREFIX = new ConfigOption.ByteArrayOption("ddsi.discovery.participant.guidPrefix", new byte[0]);
    /**
     * Own participant lease of 10000 ms, that is 10 s; the static
     * DEFAULT_PARTICIPANT_LEASE_DURATION lower down is a separate value of 100 s.
     */
    public final ConfigOption.DurationOption OWN_PARTICIPANT_LEASE_DURATION = new ConfigOption.DurationOption("ddsi.discovery.participant.leaseDuration", Duration.newDuration(10000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    /**
     * Advertises every 2500 ms, four times within the default 10 s lease.
     */
    public final ConfigOption.DurationOption SPDP_WRITER_RESEND_PERIOD = new ConfigOption.DurationOption("ddsi.discovery.participant.advertisePeriod", Duration.newDuration(2500, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final ConfigOption.DurationOption PARTICIPANT_DISCOVERY_WAIT_PERIOD = new ConfigOption.DurationOption("ddsi.discovery.participant.discoveryWaitPeriod", Duration.newDuration(2000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final ConfigOption.DurationOption READERS_ADVERTISEMENT_DELAY = new ConfigOption.DurationOption("ddsi.discovery.readersAdvertisementDelay", Duration.newDuration(50, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));

    public final ConfigOption.StringOption PARTICIPANT_NAME = new ConfigOption.StringOption("ddsi.discovery.participant.name", "");

    public final ConfigOption.StringOption EXEC_NAME = new ConfigOption.StringOption("ddsi.discovery.exec.name", "");


    public final ConfigOption.IntegerOption SPDP_TCP_PORT = new ConfigOption.IntegerOption("ddsi.discovery.tcp.port", -1);
    public final ConfigOption.LocatorSetOption PUBLIC_LOCATORS = new ConfigOption.LocatorSetOption("ddsi.discovery.externalNetworkAddresses", new LocatorSet(true, new ArrayList<>()), 4);
    public final ConfigOption.NestedLocatorListOption SPDP_TCP_LOCATORS = new ConfigOption.NestedLocatorListOption("ddsi.discovery.tcp.peers", new ArrayList<>());
    public final ConfigOption.BooleanOption UDP_ALLOW_MULTICAST = new ConfigOption.BooleanOption("ddsi.discovery.udp.allowMulticast", true);
    public final ConfigOption.LocatorListOption SPDP_UDP_LOCATORS = new ConfigOption.LocatorListOption("ddsi.discovery.udp.peers", new ArrayList<>());
    public final ConfigOption.IntegerOption SPDP_UDP_UNICAST_PORT = new ConfigOption.IntegerOption("ddsi.discovery.udp.unicast.port", -1);
    public final ConfigOption.IntegerOption DATA_UDP_UNICAST_PORT = new ConfigOption.IntegerOption("ddsi.data.udp.unicast.port", -1);
    /**
     * Defaults to MULTICAST_IP, so the environment variable read at class load sets the default
     * for both this option and SEDP_MULTICAST_IP.
     */
    public final ConfigOption.IpAddressOption SPDP_MULTICAST_IP = new ConfigOption.IpAddressOption("ddsi.discovery.udp.multicast.address", MULTICAST_IP);
    /**
     * These base, gain and offset defaults match the DDSI-RTPS port mapping: for domain 0 that
     * mapping gives 7400 + 0 = 7400 for discovery multicast and 7400 + 10 + 2 × participant index
     * for discovery unicast, e.g. 7412 for index 1.
     */
    public final ConfigOption.IntegerOption SPDP_PB = new ConfigOption.IntegerOption("ddsi.discovery.udp.port.basenumber", 7400);
    public final ConfigOption.IntegerOption SPDP_DG = new ConfigOption.IntegerOption("ddsi.discovery.udp.port.dg", 250);
    public final ConfigOption.IntegerOption SPDP_PG = new ConfigOption.IntegerOption("ddsi.discovery.udp.port.pg", 2);
    public final ConfigOption.IntegerOption SPDP_d0 = new ConfigOption.IntegerOption("ddsi.discovery.udp.port.d0", 0);
    public final ConfigOption.IntegerOption SPDP_d1 = new ConfigOption.IntegerOption("ddsi.discovery.udp.port.d1", 10);
    public final ConfigOption.IntegerOption SPDP_d2 = new ConfigOption.IntegerOption("ddsi.discovery.udp.port.d2", 1);
    public final ConfigOption.IntegerOption SPDP_d3 = new ConfigOption.IntegerOption("ddsi.discovery.udp.port.d3", 11);
    public final ConfigOption.BooleanOption SEDP_IGNOREORPHANENTITIES = new ConfigOption.BooleanOption("ddsi.discovery.sedp.ignoreOrphanEntities", false);
    public final ConfigOption.DurationOption SEDP_WRITERS_HEARTBEATPERIOD = new ConfigOption.DurationOption("ddsi.discovery.sedp.writers.heartbeat.period", Duration.newDuration(100, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final ConfigOption.DurationOption SEDP_WRITERS_NACKRESPONSEDELAY = new ConfigOption.DurationOption("ddsi.discovery.sedp.writers.nack.responsePeriod", Duration.newDuration(100, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final ConfigOption.DurationOption SEDP_WRITERS_NACKSUPPRESSIONDURATION = new ConfigOption.DurationOption("ddsi.discovery.sedp.writers.nack.suppressionDuration", Duration.newDuration(0, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final ConfigOption.DurationOption SEDP_READERS_HEARTBEATRESPONSEDELAY = new ConfigOption.DurationOption("ddsi.discovery.sedp.readers.heartbeat.responseDelay", Duration.newDuration(100, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final ConfigOption.IpAddressOption SEDP_MULTICAST_IP = new ConfigOption.IpAddressOption("ddsi.discovery.sedp.udp.multicast.address", MULTICAST_IP);

    public final ConfigOption.CappedIntegerOption CONN_RETRY_NB = new ConfigOption.CappedIntegerOption("ddsi.discovery.connection.retry.number");
    /**
     * Refers to a static field declared further down, which is allowed because static fields are
     * initialized when the class loads, before any instance field runs; the default is 15 seconds.
     */
    public final ConfigOption.DurationOption CONN_RETRY_PERIOD = new ConfigOption.DurationOption("ddsi.discovery.connection.retry.period", DEFAULT_CONN_RETRY_PERIOD);

    public final ConfigOption.BooleanOption PUBLISH_CM_TOPICS = new ConfigOption.BooleanOption("ddsi.discovery.publishCMTopics", true);
    public final ConfigOption.BooleanOption SUBSCRIBE_CM_TOPICS = new ConfigOption.BooleanOption("ddsi.discovery.subscribeCMTopics", false);

    public final ConfigOption.StringOption SERVICE_TYPE = new ConfigOption.StringOption("ddsi.discovery.serviceType", "none");


    public final ConfigOption.BooleanOption DATA_UDP_PORTS_OPEN = new ConfigOption.BooleanOption("ddsi.data.udp", true);
    public final ConfigOption.IntegerOption DATA_TCP_PORT = new ConfigOption.IntegerOption("ddsi.data.tcp.port", -1);
    public final ConfigOption.LocatorSetOption DATA_PUBLIC_LOCATORS = new ConfigOption.LocatorSetOption("ddsi.data.externalNetworkAddresses", new LocatorSet(true, new ArrayList<>()), 4);
    public final ConfigOption.BooleanOption WRITERS_SEND_KEY_HASH = new ConfigOption.BooleanOption("ddsi.data.writers.sendKeyHash", true);
    /**
     * Default reliability queue size of 256; the readers' order queue below defaults to 2048.
     */
    public final ConfigOption.IntegerOption WRITERS_RELIABILITYQUEUE_SIZE = new ConfigOption.IntegerOption("ddsi.data.writers.reliabilityQueue.size", 256);
    public final ConfigOption.DurationOption WRITERS_HEARTBEATPERIOD = new ConfigOption.DurationOption("ddsi.data.writers.heartbeat.period", Duration.newDuration(10, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final ConfigOption.DurationOption WRITERS_NACKRESPONSEDELAY = new ConfigOption.DurationOption("ddsi.data.writers.acknack.responseDelay", Duration.newDuration(10, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final ConfigOption.DurationOption WRITERS_NACKSUPPRESSIONDURATION = new ConfigOption.DurationOption("ddsi.data.writers.acknack.suppressionDuration", Duration.newDuration(0, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final ConfigOption.BooleanOption WRITERS_CONNECT_TO_READERS = new ConfigOption.BooleanOption("ddsi.data.writers.tcp.initiateConnection", false);

    public final ConfigOption.IntegerOption READERS_ORDERQUEUE_SIZE = new ConfigOption.IntegerOption("ddsi.data.readers.orderQueue.size", 2048);
    public final ConfigOption.DurationOption READERS_HEARTBEATRESPONSEDELAY = new ConfigOption.DurationOption("ddsi.data.readers.heartbeat.responseDelay", Duration.newDuration(1, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final ConfigOption.DurationOption READERS_HEARTBEATSUPPRESSIONDURATION = new ConfigOption.DurationOption("ddsi.data.readers.heartbeat.suppressionDuration", Duration.newDuration(0, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    /**
     * Both the pre-timeout and the timeout for historical data default to 1000 ms.
     */
    public final ConfigOption.DurationOption WAIT_FOR_HISTORICAL_DATA_PRE_TIMEOUT = new ConfigOption.DurationOption("ddsi.data.readers.preTimeout", Duration.newDuration(1000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final ConfigOption.DurationOption WAIT_FOR_HISTORICAL_DATA_TIMEOUT = new ConfigOption.DurationOption("ddsi.data.readers.timeout", Duration.newDuration(1000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));

    public final ConfigOption.BooleanOption PRE611_FRAGMENTATION_MODE = new ConfigOption.BooleanOption("ddsi.interop.pre611FragmentationMode", false);
    public final ConfigOption.BooleanOption TWINOAKS_HACK = new ConfigOption.BooleanOption("ddsi.interop.twinoaksTempHack", false);

    // SSL
    public final ConfigOption.BooleanOption TCP_SSL = new ConfigOption.BooleanOption("ddsi.security.ssl", false);
    public final ConfigOption.StringOption TCP_SSL_ALGORITHM = new ConfigOption.StringOption("ddsi.security.ssl.algorithm", "TLS");
    public final ConfigOption.StringOption TCP_SSL_KEYSTORE_FILE = new ConfigOption.StringOption("ddsi.security.ssl.keystore.file", "");
    public final ConfigOption.StringOption TCP_SSL_KEYSTORE_TYPE = new ConfigOption.StringOption("ddsi.security.ssl.keystore.format", "JKS");
    /**
     * Declared with no default, unlike the string options around it; it holds characters rather
     * than a String.
     */
    public final ConfigOption.CharArrayOption TCP_SSL_KEYSTORE_PASSWORD = new ConfigOption.CharArrayOption("ddsi.security.ssl.keystore.password");
    public final ConfigOption.StringOption TCP_SSL_KEY_MANAGER_ALGORITHM = new ConfigOption.StringOption("ddsi.security.ssl.keymanager.algorithm", "PKIX");
    public final ConfigOption.StringOption TCP_SSL_TRUSTSTORE_FILE = new ConfigOption.StringOption("ddsi.security.ssl.truststore.file", "");
    public final ConfigOption.StringOption TCP_SSL_TRUSTSTORE_TYPE = new ConfigOption.StringOption("ddsi.security.ssl.truststore.format", "JKS");
    public final ConfigOption.CharArrayOption TCP_SSL_TRUSTSTORE_PASSWORD = new ConfigOption.CharArrayOption("ddsi.security.ssl.truststore.password");
    public final ConfigOption.StringOption TCP_SSL_TRUST_MANAGER_ALGORITHM = new ConfigOption.StringOption("ddsi.security.ssl.trustmanager.algorithm", "PKIX");
    /**
     * The only string option here whose default is null rather than an empty string, so code
     * reading it has to allow for null.
     */
    public final ConfigOption.StringOption TCP_SSL_CRL_FILE = new ConfigOption.StringOption("ddsi.security.ssl.crl.file", null);
    /**
     * Default maximum certificate path length of 5.
     */
    public final ConfigOption.IntegerOption TCP_SSL_PKIX_MAX_CERT_PATH_LENGTH = new ConfigOption.IntegerOption("ddsi.security.ssl.pkix.maxcertpathlength", 5);

    /**
     * A non-empty class name in any one of these five plugin options makes the constructor set
     * Security_Required to true.
     */
    public final ConfigOption.StringOption SECURITY_AUTHENTICATION_PLUGIN = new ConfigOption.StringOption("ddsi.security.authClassName", "");
    public final ConfigOption.StringOption SECURITY_ACCESS_CONTROL_PLUGIN = new ConfigOption.StringOption("ddsi.security.accessCtrlClassName", "");
    public final ConfigOption.StringOption SECURITY_CRYPTO_PLUGIN = new ConfigOption.StringOption("ddsi.security.cryptoClassName", "");
    public final ConfigOption.StringOption SECURITY_LOGGING_PLUGIN = new ConfigOption.StringOption("ddsi.security.loggingClassName", "");
    public final ConfigOption.StringOption SECURITY_DATA_TAG_PLUGIN = new ConfigOption.StringOption("ddsi.security.dataTagClassName", "");
    /**
     * Local retry delay of 1000 ms.
     */
    public final ConfigOption.DurationOption SECURITY_LOCAL_RETRY_DELAY = new ConfigOption.DurationOption("ddsi.security.localRetryDelay", Duration.newDuration(1000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final ConfigOption.IntegerOption TIMER_THREAD_POOL_SIZE = new ConfigOption.IntegerOption("ddsi.timer.threadPool.size", 1);



    /**
     * Alignment timeout of 15000 ms, that is 15 s; the lazy start wait period below defaults to
     * 500 ms.
     */
    public final ConfigOption.DurationOption ALIGNMENT_MAX_TIMEOUT       = new ConfigOption.DurationOption("ddsi.durability.alignment.timeout", Duration.newDuration(15000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final ConfigOption.BooleanOption DURABILITY_LAZY_START         = new ConfigOption.BooleanOption("ddsi.durability.lazyStart", true);
    public final ConfigOption.DurationOption DURABILITY_LAZY_START_TEMPO = new ConfigOption.DurationOption("ddsi.durability.lazyStart.waitPeriod", Duration.newDuration(500, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));

    /**
     * 100000 ms, that is 100 s, with the same service environment as the instance defaults.
     */
    public static final Duration DEFAULT_PARTICIPANT_LEASE_DURATION = Duration.newDuration(100000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment());
    // The default value for the CONN_RETRY_NB setting
    public static final int DEFAULT_CONN_RETRY_NB = 3;
    // The default value for the CONN_RETRY_PERIOD setting
    public final static Duration DEFAULT_CONN_RETRY_PERIOD = Duration.newDuration(15, TimeUnit.SECONDS, DDSIParticipantFactory.getServiceEnvironment());

    /**
     * Delegates with null properties and loadDefaults set to true.
     */
    public DDSIConfiguration()
    {
        this((Properties)null);
    }

    /**
     * Loads defaults and then applies the given properties through the protected constructor.
     */
    public DDSIConfiguration(Properties properties)
    {
        this(properties, true);
    }

    /**
     * Protected so that subclasses can pass loadDefaults as false, which goes straight to the base
     * constructor.
     */
    protected DDSIConfiguration(Properties properties, boolean loadDefaults)
    {
        super(loadDefaults);
        // Runs after the base constructor and after every field initializer, so all option objects
        // exist when init reads and writes them.
        init(properties);

        // Reads the plugin values only after init, so configured names count: with just
        // ddsi.security.cryptoClassName set to a class name, this is true and the other four empty
        // names do not matter.
        Security_Required = !SECURITY_AUTHENTICATION_PLUGIN.value.isEmpty() || !SECURITY_ACCESS_CONTROL_PLUGIN.value.isEmpty()
                         || !SECURITY_CRYPTO_PLUGIN.value.isEmpty()         || !SECURITY_LOGGING_PLUGIN.value.isEmpty()
                         || !SECURITY_DATA_TAG_PLUGIN.value.isEmpty();
    }

    /*
     * Note if fallback thread-pool sizes have been configured, then they override the common
     * receiver pool size.
     */
    @Override
    protected Properties loadProperties(Properties properties)
    {
        Properties result;

        // When the base implementation returns null, both checks are skipped and null is returned
        // unchanged.
        if ((result = super.loadProperties(properties)) != null)
        {
            // Only the presence of keys is checked, not their values: setting
            // ddsi.network.transport=udp together with ddsi.network.udp.enabled=true still throws.
            if (result.containsKey(NETWORK_TRANSPORT.key) &&
                    (result.containsKey(TCP_NETWORK_TRANSPORT.key) || result.containsKey(UDP_NETWORK_TRANSPORT.key)))
            {
                throw new ConfigurationException(NETWORK_TRANSPORT.key + " option is deprecated. It must not be used in conjuction with " + TCP_NETWORK_TRANSPORT.key + " or " + UDP_NETWORK_TRANSPORT.key + " option. ");
            }

            // With ddsi.network.receiver.threadPool.size=8 and no TCP key, this copies whatever
            // the common option holds at this point, 8 if it has been loaded, in place of the
            // default 4; an explicit TCP key is left as loaded.
            if (!result.containsKey(TCP_RECEIVER_THREAD_POOL_SIZE.key)) TCP_RECEIVER_THREAD_POOL_SIZE.value = RECEIVER_THREAD_POOL_SIZE.value;
            if (!result.containsKey(UDP_RECEIVER_THREAD_POOL_SIZE.key)) UDP_RECEIVER_THREAD_POOL_SIZE.value = RECEIVER_THREAD_POOL_SIZE.value;
        }

        return result;
    }

    /*
     * Update the Network Transports (tcp, udp) in function of the deprecated option NETWORK_TRANSPORT.
     */
    @Override
    public Properties init(Properties properties)
    {
        // The base init runs first, so the checks below see the loaded values rather than the
        // defaults.
        Properties result = super.init(properties);

        SystemUtils.updateIOProperty(this);

        // Matching is exact and case-sensitive: "tcp" gives TCP only and "udp" gives UDP only. Any
        // other value, such as the default empty string or "TCP", leaves both flags as configured.
        if (NETWORK_TRANSPORT.value.equals("tcp")) {TCP_NETWORK_TRANSPORT.value = true; UDP_NETWORK_TRANSPORT.value = false;}
        else if (NETWORK_TRANSPORT.value.equals("udp")) {TCP_NETWORK_TRANSPORT.value = false; UDP_NETWORK_TRANSPORT.value = true;}

        // Runs after the transport mapping, so when it throws, the transport flags of this object
        // have already been changed.
        if (!UDP_JOIN_INTERFACES.value.equals("subnet") && !UDP_JOIN_INTERFACES.value.equals("single"))
        {
            throw new ConfigurationException("Invalid value configuration: " + UDP_JOIN_INTERFACES.key + "=" + UDP_JOIN_INTERFACES.value + " . Accepted values are \"subnet\" or \"single\".");
        }

        // Returns the base result unchanged; the changes made here live only in the option fields.
        return result;
    }

}
