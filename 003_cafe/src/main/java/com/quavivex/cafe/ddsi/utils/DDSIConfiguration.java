/*
 * Holds DDSI settings as typed option fields. Each field pairs a dotted property key with a
 * default value, and the fields are grouped into network, discovery, data, interop, security and
 * timer layers. All options are built by field initializers before either constructor body hands
 * off to init from AbstractConfiguration. Static state covers two-byte vendor identifiers, the
 * protocol version, and a multicast address chosen once, when the class loads, from an environment
 * variable. After the base class applies a Properties set, applyProperties fills in missing ports
 * on the externally advertised locators using the configured TCP ports.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.utils.ConfigOption.BooleanOption;
import com.quavivex.cafe.ddsi.utils.ConfigOption.ByteOrderOption;
import com.quavivex.cafe.ddsi.utils.ConfigOption.CharArrayOption;
import com.quavivex.cafe.ddsi.utils.ConfigOption.DurationOption;
import com.quavivex.cafe.ddsi.utils.ConfigOption.IntOption;
import com.quavivex.cafe.ddsi.utils.ConfigOption.IpAddressOption;
import com.quavivex.cafe.ddsi.utils.ConfigOption.LocatorListOption;
import com.quavivex.cafe.ddsi.utils.ConfigOption.NestedHostnameLocatorsOption;
import com.quavivex.cafe.ddsi.utils.ConfigOption.NestedLocatorsOption;
import com.quavivex.cafe.ddsi.utils.ConfigOption.StringOption;
import com.quavivex.cafe.ddsi.utils.ConfigOption.UnlimitedIntOption;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.slf4j.Logger;

public class DDSIConfiguration extends AbstractConfiguration {
    /**
     * Must stay above MULTICAST_IP. Static fields initialize in text order, and GetMulticastIP
     * logs through this logger, so a later declaration would leave it null during that call.
     */
    private final static Logger LOG = LoggerHolder.logger;

    // <editor-fold defaultstate="collapsed" desc="Resources">

    public static final String
            DEFAULT_PROPERTIES_FILENAME = "vortex_cafe.properties",
            PROPERTIES_PROPERTY_KEY = "vortex_cafe.properties";

    public static final byte[] VENDOR_ID_CAFE = {1, 11};
    public static final byte[] VENDOR_ID_CLOUD = {1, 32};
    public static final byte[] VENDOR_ID_GATEWAY = {1, 12};
    public static final byte[] VENDOR_ID_ENTERPRISE = {1, 2};
    public static final byte[] VENDOR_ID_LITE = {1, 13};

    /**
     * Holds the same five array objects declared above, not copies, so a change to an element of
     * any of them is also seen through this table.
     */
    public static final byte[][] FRIEND_VENDOR_IDS = {
        DDSIConfiguration.VENDOR_ID_CAFE,
        DDSIConfiguration.VENDOR_ID_CLOUD,
        DDSIConfiguration.VENDOR_ID_GATEWAY,
        DDSIConfiguration.VENDOR_ID_ENTERPRISE,
        DDSIConfiguration.VENDOR_ID_LITE,};

    /**
     * the major version of the protocol
     */
    public static byte SOURCE_VERSION_MAJOR = 2;

    /**
     * the minor version of the protocol
     */
    public static byte SOURCE_VERSION_MINOR = 1;

    /**
     * Both this fallback address and the variable name below must be declared above MULTICAST_IP,
     * because static initializers run top to bottom and GetMulticastIP would otherwise read null.
     */
    private static String STANDARD_MULTICAST_IP = "239.255.0.1";
    private static String MULTICAST_IP_ENV_VAR = "__DDSI_MULTICAST_IP__";

    /**
     * Returns the environment variable's value whenever it is set, even if it is empty, after
     * logging a warning. Otherwise it returns the fixed address. No format check happens here; the
     * result only becomes a default for IpAddressOption fields.
     */
    private static String GetMulticastIP() {

        if (System.getenv(MULTICAST_IP_ENV_VAR) != null) {
            LOG.warn("${} is set to '{}' - you don't use the standard multicast IP.", MULTICAST_IP_ENV_VAR, System.getenv(MULTICAST_IP_ENV_VAR));
            return System.getenv(MULTICAST_IP_ENV_VAR);
        } else {
            return STANDARD_MULTICAST_IP;
        }
    }
    /**
     * Computed once per class load, then shared as the default of both the SPDP and SEDP multicast
     * address options.
     */
    private static String MULTICAST_IP = GetMulticastIP();
    // </editor-fold>   

    @Override
    protected String getDefaultPropertiesFilename() {
        return DEFAULT_PROPERTIES_FILENAME;
    }

    /**
     * The lookup key and the default file name above carry identical text, so both hooks answer
     * with the same string.
     */
    @Override
    protected String getPropertiesPropertyKey() {
        return PROPERTIES_PROPERTY_KEY;
    }

    // ------------------------------------------------------------------
    // ddsi network layer
    // ------------------------------------------------------------------
    public final StringOption NETWORK_INTERFACE = new StringOption("ddsi.network.interface", "auto");
    /**
     * Options are instance fields initialized in declaration order before the constructor body
     * calls init, so every option already exists when properties are applied.
     */
    public final StringOption NETWORK_TRANSPORT = new StringOption("ddsi.network.transport", "udp");
    public final ByteOrderOption SEND_ORDER = new ByteOrderOption("ddsi.network.endianess", ByteOrder.BIG_ENDIAN);
    /**
     * Duration defaults are created while the object is constructed, so
     * DDSIParticipantFactory.getServiceEnvironment() must be usable by then.
     */
    public final DurationOption SSL_HANDSHAKE_TIMEOUT = new DurationOption("ddsi.network.ssl.handshake.timeout",
            Duration.newDuration(1000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    /**
     * The default of 3 is also copied as the default of the UDP and TCP receiver pool sizes below.
     */
    public final IntOption RECEIVER_THREAD_POOL_SIZE = new IntOption("ddsi.network.receiver.threadPool.size", 3);
    public final BooleanOption RECEIVER_PROTOCOLS_SEPARATE_THRERADPOOLS = new BooleanOption("ddsi.network.receiver.transports.separateThreadPools", false);
    public final IntOption SOCKET_BUFFER_SIZE = new IntOption("ddsi.network.receiver.socket.buffer.size", 1048576);
    public final IntOption UDP_RECEIVER_BUFFER_SIZE = new IntOption("ddsi.network.receiver.udp.buffer.size", 65536);
    /**
     * Reads defaultValue rather than value, and does so at construction, before init runs. This
     * line must stay below RECEIVER_THREAD_POOL_SIZE, or the field would still be null and the
     * access would throw.
     */
    public final IntOption UDP_RECEIVER_THREAD_POOL_SIZE = new IntOption("ddsi.network.receiver.udp.threadPool.size", RECEIVER_THREAD_POOL_SIZE.defaultValue);
    public final IntOption TCP_RECEIVER_THREAD_POOL_SIZE = new IntOption("ddsi.network.receiver.tcp.threadPool.size", RECEIVER_THREAD_POOL_SIZE.defaultValue);
    public final IntOption DATAPROCESSOR_THREAD_POOL_SIZE = new IntOption("ddsi.network.receiver.dataProcessor.threadPool.size", 0);
    public final IntOption ACKNACKPROCESSOR_THREAD_POOL_SIZE = new IntOption("ddsi.network.receiver.acknackProcessor.threadPool.size", 0);
    public final BooleanOption IGNORE_LOCAL_PUBLISHERS = new BooleanOption("ddsi.network.receiver.ignoreLocalPublishers", false);
    public final BooleanOption IGNORE_INFO_DST = new BooleanOption("ddsi.network.receiver.ignoreInfoDst", false);
    public final BooleanOption ANY_MESSAGE_RENEW_LEASE = new BooleanOption("ddsi.network.receiver.anyMessageAsSPDP", false);
    /**
     * The low watermark default, 56, sits below this high watermark default, 64.
     */
    public final IntOption SENDER_WRITEBUFFER_HIGHWATERMARK = new IntOption("ddsi.network.sender.writeBuffer.highWaterMark", 64);
    public final IntOption SENDER_WRITEBUFFER_LOWWATERMARK = new IntOption("ddsi.network.sender.writeBuffer.lowWaterMark", 56);
    /**
     * The 60000 default stays under the 65536 UDP receive buffer default declared above.
     */
    public final IntOption SENDER_MAXMESSAGESIZE = new IntOption("ddsi.network.sender.maxMessageSize", 60000);

    // ------------------------------------------------------------------
    // ddsi discovery layer
    // ------------------------------------------------------------------
    public final BooleanOption SPDP_PROPAGATION = new BooleanOption("ddsi.discovery.propagation", false);
    /**
     * The 10000 ms lease default is four times the 2500 ms advertise period default that follows.
     */
    public final DurationOption OWN_PARTICIPANT_LEASE_DURATION = new DurationOption("ddsi.discovery.participant.leaseDuration",
            Duration.newDuration(10000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final DurationOption SPDP_WRITER_RESEND_PERIOD = new DurationOption("ddsi.discovery.participant.advertisePeriod",
            Duration.newDuration(2500, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final DurationOption PARTICIPANT_DISCOVERY_WAIT_PERIOD = new DurationOption("ddsi.discovery.participant.discoveryWaitPeriod",
            Duration.newDuration(2000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final DurationOption READERS_ADVERTISEMENT_DELAY = new DurationOption("ddsi.discovery.readersAdvertisementDelay",
            Duration.newDuration(50, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final StringOption PARTICIPANT_NAME = new StringOption("ddsi.discovery.participant.name", "");
    public final StringOption EXEC_NAME = new StringOption("ddsi.discovery.exec.name", "");
    public final IntOption SPDP_TCP_PORT = new IntOption("ddsi.discovery.tcp.port", 7400);
    /**
     * Starts as an empty LocatorSet. After the base class applies properties, any locator in it
     * still holding port -1 is given SPDP_TCP_PORT by applyProperties.
     */
    public final LocatorListOption PUBLIC_LOCATORS = new LocatorListOption("ddsi.discovery.externalNetworkAddresses", new LocatorSet(true, new ArrayList<Locator>()));
    /**
     * This option and the next read the same key, ddsi.discovery.tcp.peers, into two separate
     * lists: one of Locator and one of hostname-based entries.
     */
    public final NestedLocatorsOption SPDP_TCP_LOCATORS = new NestedLocatorsOption("ddsi.discovery.tcp.peers", new ArrayList<Locator>());
    public final NestedHostnameLocatorsOption SPDP_TCP_HOSTNAME_LOCATORS = new NestedHostnameLocatorsOption("ddsi.discovery.tcp.peers", new ArrayList<>());
    public final IpAddressOption SPDP_MULTICAST_IP = new IpAddressOption("ddsi.discovery.udp.multicast.address", DDSIConfiguration.MULTICAST_IP);
    /**
     * Port-number parameters, each overridable under its own key. The base default, 7400, equals
     * the SPDP_TCP_PORT default above.
     */
    public final IntOption SPDP_PB = new IntOption("ddsi.discovery.udp.port.basenumber", 7400);
    public final IntOption SPDP_DG = new IntOption("ddsi.discovery.udp.port.dg", 250);
    public final IntOption SPDP_PG = new IntOption("ddsi.discovery.udp.port.pg", 2);
    public final IntOption SPDP_d0 = new IntOption("ddsi.discovery.udp.port.d0", 0);
    public final IntOption SPDP_d1 = new IntOption("ddsi.discovery.udp.port.d1", 10);
    public final IntOption SPDP_d2 = new IntOption("ddsi.discovery.udp.port.d2", 1);
    public final IntOption SPDP_d3 = new IntOption("ddsi.discovery.udp.port.d3", 11);
    public final BooleanOption SEDP_IGNOREORPHANENTITIES = new BooleanOption("ddsi.discovery.sedp.ignoreOrphanEntities", false);
    public final DurationOption SEDP_WRITERS_HEARTBEATPERIOD = new DurationOption("ddsi.discovery.sedp.writers.heartbeat.period",
            Duration.newDuration(100, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final DurationOption SEDP_WRITERS_NACKRESPONSEDELAY = new DurationOption("ddsi.discovery.sedp.writers.nack.responsePeriod",
            Duration.newDuration(100, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final DurationOption SEDP_WRITERS_NACKSUPPRESSIONDURATION = new DurationOption("ddsi.discovery.sedp.writers.nack.suppressionDuration", 
            Duration.newDuration(0, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final DurationOption SEDP_READERS_HEARTBEATRESPONSEDELAY = new DurationOption("ddsi.discovery.sedp.readers.heartbeat.responseDelay",
            Duration.newDuration(100, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final IpAddressOption SEDP_MULTICAST_IP = new IpAddressOption("ddsi.discovery.sedp.udp.multicast.address", DDSIConfiguration.MULTICAST_IP);
    /**
     * Unlike the other options, this one is built with no default argument. DEFAULT_CONN_RETRY_NB
     * is declared separately further down.
     */
    public final UnlimitedIntOption CONN_RETRY_NB = new UnlimitedIntOption("ddsi.discovery.connection.retry.number");
    /**
     * Reads a static field declared further down. This works because all static fields are set
     * when the class loads, before any instance field initializer runs.
     */
    public final DurationOption CONN_RETRY_PERIOD = new DurationOption("ddsi.discovery.connection.retry.period", DDSIConfiguration.DEFAULT_CONN_RETRY_PERIOD);
    public final BooleanOption PUBLISH_CM_TOPICS = new BooleanOption("ddsi.discovery.publishCMTopics", true);
    public final BooleanOption SUBSCRIBE_CM_TOPICS = new BooleanOption("ddsi.discovery.subscribeCMTopics", false);
    public final StringOption SERVICE_TYPE = new StringOption("ddsi.discovery.serviceType", "none");

    // ------------------------------------------------------------------
    // ddsi data layer
    // ------------------------------------------------------------------
    public final BooleanOption DATA_UDP_PORTS_OPEN = new BooleanOption("ddsi.data.udp", true);
    /**
     * The -1 default marks no dedicated data TCP port. In that case applyProperties gives
     * port-less data locators SPDP_TCP_PORT instead.
     */
    public final IntOption DATA_TCP_PORT = new IntOption("ddsi.data.tcp.port", -1);
    /**
     * Starts empty. Entries with port -1 get DATA_TCP_PORT, or SPDP_TCP_PORT when that is not
     * positive, in applyProperties.
     */
    public final LocatorListOption DATA_PUBLIC_LOCATORS = new LocatorListOption("ddsi.data.externalNetworkAddresses", new LocatorSet(true, new ArrayList<Locator>()));
    public final BooleanOption WRITERS_SEND_KEY_HASH = new BooleanOption("ddsi.data.writers.sendKeyHash", true);   
    /**
     * The writer queue default, 256, is smaller than the reader order queue default, 2048,
     * declared below.
     */
    public final IntOption WRITERS_RELIABILITYQUEUE_SIZE = new IntOption("ddsi.data.writers.reliabilityQueue.size", 256);
    public final DurationOption WRITERS_HEARTBEATPERIOD = new DurationOption("ddsi.data.writers.heartbeat.period",
            Duration.newDuration(10, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final DurationOption WRITERS_NACKRESPONSEDELAY = new DurationOption("ddsi.data.writers.acknack.responseDelay",
            Duration.newDuration(10, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final DurationOption WRITERS_NACKSUPPRESSIONDURATION = new DurationOption("ddsi.data.writers.acknack.suppressionDuration",
            Duration.newDuration(0, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final BooleanOption WRITERS_CONNECT_TO_READERS = new BooleanOption("ddsi.data.writers.tcp.initiateConnection", false);
    public final IntOption READERS_ORDERQUEUE_SIZE = new IntOption("ddsi.data.readers.orderQueue.size", 2048);
    public final DurationOption READERS_HEARTBEATRESPONSEDELAY = new DurationOption("ddsi.data.readers.heartbeat.responseDelay",
            Duration.newDuration(10, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final DurationOption READERS_HEARTBEATSUPPRESSIONDURATION = new DurationOption("ddsi.data.readers.heartbeat.suppressionDuration",
            Duration.newDuration(0, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final DurationOption WAIT_FOR_HISTORICAL_DATA_PRE_TIMEOUT = new DurationOption("ddsi.data.readers.preTimeout",
            Duration.newDuration(1000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    public final DurationOption WAIT_FOR_HISTORICAL_DATA_TIMEOUT = new DurationOption("ddsi.data.readers.timeout",
            Duration.newDuration(1000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment()));
    // ------------------------------------------------------------------
    // ddsi interop layer
    // ------------------------------------------------------------------
    public final BooleanOption PRE611_FRAGMENTATION_MODE = new BooleanOption("ddsi.interop.pre611FragmentationMode", false);
    public final BooleanOption TWINOAKS_HACK = new BooleanOption("ddsi.interop.twinoaksTempHack", false);

    // ------------------------------------------------------------------
    // ddsi security layer
    // ------------------------------------------------------------------
    public final BooleanOption TCP_SSL = new BooleanOption("ddsi.security.ssl", false);
    public final StringOption TCP_SSL_ALGORITHM = new StringOption("ddsi.security.ssl.algorithm", "TLS");
    /**
     * A null default means no keystore file is set unless the property supplies one. The
     * truststore file option works the same way.
     */
    public final StringOption TCP_SSL_KEYSTORE_FILE = new StringOption("ddsi.security.ssl.keystore.file", null);
    public final StringOption TCP_SSL_KEYSTORE_TYPE = new StringOption("ddsi.security.ssl.keystore.format", "JKS");
    /**
     * Password options use CharArrayOption and, like the connection retry count, take no default
     * argument.
     */
    public final CharArrayOption TCP_SSL_KEYSTORE_PASSWORD = new CharArrayOption("ddsi.security.ssl.keystore.password");
    public final StringOption TCP_SSL_KEY_MANAGER_ALGORITHM = new StringOption("ddsi.security.ssl.keymanager.algorithm", "SunX509");
    public final StringOption TCP_SSL_TRUSTSTORE_FILE = new StringOption("ddsi.security.ssl.truststore.file", null);
    public final StringOption TCP_SSL_TRUSTSTORE_TYPE = new StringOption("ddsi.security.ssl.truststore.format", "JKS");
    public final CharArrayOption TCP_SSL_TRUSTSTORE_PASSWORD = new CharArrayOption("ddsi.security.ssl.truststore.password"); 
	public final StringOption TCP_SSL_TRUST_MANAGER_ALGORITHM = new StringOption("ddsi.security.ssl.trustmanager.algorithm", "SunX509");

    // ------------------------------------------------------------------
    // ddsi timer layer
    // ------------------------------------------------------------------
    public final IntOption TIMER_THREAD_POOL_SIZE = new IntOption("ddsi.timer.threadPool.size", 1);

    // </editor-fold>
    public static final Duration DEFAULT_PARTICIPANT_LEASE_DURATION = 
			Duration.newDuration(100000, TimeUnit.MILLISECONDS, DDSIParticipantFactory.getServiceEnvironment());
    public static final int DEFAULT_CONN_RETRY_NB = 3;
    public static final Duration DEFAULT_CONN_RETRY_PERIOD = 
			Duration.newDuration(15, TimeUnit.SECONDS, DDSIParticipantFactory.getServiceEnvironment());

    // <editor-fold defaultstate="collapsed" desc="ctor(s)">
    public DDSIConfiguration() {
        // Field initializers have already run, so init sees the full option set. This form passes
        // no Properties and leaves the source of settings to AbstractConfiguration.
        init();
    }

    public DDSIConfiguration(final Properties properties) {
        // Same as the no-argument form, but hands the caller's Properties to init.
        init(properties);
    }

    /**
     * Lets the base class set option values first, then fills unset ports, so the fallback ports
     * reflect configured rather than default TCP ports. For example, with
     * ddsi.discovery.tcp.port=7500 and no data port set, a data locator with port -1 becomes 7500;
     * with ddsi.data.tcp.port=7410 it becomes 7410 instead. Locators are changed in place, and any
     * port other than -1, including 0, is left alone.
     */
    @Override
    public void applyProperties(final Properties properties) {
        super.applyProperties(properties);

        Locator current;

        // Discovery locators fall back only to the discovery TCP port.
        for (Iterator<Locator> iterator = PUBLIC_LOCATORS.value.locators.iterator(); iterator.hasNext();) {
            current = iterator.next();
            if (current.getPort() == -1) {
                current.setPort(SPDP_TCP_PORT.value);
            }
        }

        for (Iterator<Locator> iterator = DATA_PUBLIC_LOCATORS.value.locators.iterator(); iterator.hasNext();) {
            current = iterator.next();
            if (current.getPort() == -1) {
                // A DATA_TCP_PORT of zero or below, including the -1 default, counts as unset and
                // falls back to SPDP_TCP_PORT.
                current.setPort(DATA_TCP_PORT.value > 0 ? DATA_TCP_PORT.value : SPDP_TCP_PORT.value);
            }
        }
    }

    //</editor-fold>

}
