/*
 * Builds and runs one DDSI domain participant. The constructors check the 12-byte GUID prefix,
 * pick a vendor id from the DDS service environment, and set up the configuration, network
 * interface helpers and a timer pool. start() creates the channel manager, runs initialize() and
 * then blocks for the configured discovery wait. initialize() creates the TCP and/or UDP discovery
 * channels, builds the participant announcement data, registers built-in writers with the
 * publisher manager and readers with the subscriber manager, then sends the first SPDP
 * announcement and schedules periodic resends. Discovered participants live in a concurrent map
 * keyed by participant GUID. terminate() stops resends, announces disposal on each SPDP writer,
 * terminates the managers and timer pool, and closes the transport last.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIDiscoveryParticipant;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.discovery.DiscoveryHandler;
import com.quavivex.cafe.ddsi.discovery.DiscoveryObserver;
import com.quavivex.cafe.ddsi.discovery.DiscoveryRegistry;
import com.quavivex.cafe.ddsi.discovery.LocatorProvider;
import com.quavivex.cafe.ddsi.discovery.TcpDiscoveryChannel;
import com.quavivex.cafe.ddsi.discovery.UdpDiscoveryChannel;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.struct.ProtocolVersions;
import com.quavivex.cafe.ddsi.messages.utilities.EncodingUtils;
import com.quavivex.cafe.ddsi.messages.utilities.EntityIdManager;
import com.quavivex.cafe.ddsi.protocol.channels.ChannelManager;
import com.quavivex.cafe.ddsi.protocol.channels.ChannelManagerInterface;
import com.quavivex.cafe.ddsi.protocol.handlers.AckNackHandler;
import com.quavivex.cafe.ddsi.protocol.handlers.DataMessageHandler;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.NamedThreadFactory;
import com.quavivex.cafe.ddsi.utils.NetworkInterfaceUtils;
import com.quavivex.cafe.ddsi.utils.SystemUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.omg.dds.core.ServiceEnvironment;
import org.slf4j.Logger;

/**
 * The three manager types come from the caller: initialize adds built-in writers to PubManager and
 * readers to SubManager, entity lookups delegate to them, and terminate shuts all three down.
 */
public class DdsiParticipant<PubManager extends DiscoveryHandler, SubManager extends DiscoveryRegistry, TopManager extends DiscoveryObserver>
        extends Entity2 implements DDSIDiscoveryParticipant, Participant2{
    private static final Logger discoveryLogger = Loggers.netLogger;
    private static final Logger participantLogger = Loggers.entitiesLogger;
    /**
     * Set once in the constructor as the inverse of UDP_ALLOW_MULTICAST, so it is true when the
     * configuration forbids multicast.
     */
    protected boolean noMulticast = false;

    /**
     * Public and mutable; buildParticipantData, initialize and terminate read its flags at call
     * time, so a flag changed after construction affects those later calls.
     */
    public DDSIConfiguration configuration;

    private int participantId;
    /**
     * Stored as passed, not copied; getGuidPrefix hands back this same array.
     */
    private byte[] guidPrefix;
    /**
     * Built from the participant id; toString returns it, so it also names the timer threads and
     * prefixes every log line.
     */
    private String name;

    public int domainId;


    public PubManager pubManager;
    public SubManager subManager;
    public TopManager topManager;
    public CmTopicSet cmTopicsOne;
    public CmTopicSetTwo cmTopicsTwo;
    public CmTopicSetThree cmTopicsThree;

    /**
     * Key is always a participant GUID (entity id 449); findParticipant rewrites any endpoint GUID
     * to that form before looking it up.
     */
    public Map<GUID_t, DiscoveredParticipantData> discoveredParticipants = new ConcurrentHashMap<GUID_t, DiscoveredParticipantData>();

    public EntityIdManager messageUtilities = new EntityIdManager();

    /**
     * Passed into every announcement built by buildParticipantData.
     */
    public byte[] protocolVersion = ProtocolVersions.DEFAULT;

    /**
     * Create a participant from a set of configuration properties
     */
    private DdsiParticipant(int domainId,
                           int participantId,
                           byte[] guidPrefix,
                           Properties props,
                           PubManager publisherManager,
                           SubManager subscriberManager,
                           TopManager topicsManager) throws DDSIException {
        // Only wraps the properties in a DDSIConfiguration; the full setup happens in the
        // eight-argument constructor.
        this(domainId,participantId,guidPrefix,new DDSIConfiguration(props),
                publisherManager,subscriberManager,topicsManager );

    }

    /**
     * Create a participant using the given configuration
     */
    public DdsiParticipant(int domainId,
                          int participantId,
                          byte[] guidPrefix,
                          DDSIConfiguration configuration,
                          PubManager pubManager,
                          SubManager subManager,
                          TopManager topManager) throws DDSIException
    {
        // The trailing byte exists only to give the shared private constructor a different
        // signature; its value is never read.
        this(domainId,participantId,guidPrefix,configuration,pubManager,subManager,topManager, (byte)0 );
    }

    /**
     * Shared constructor body. name must be assigned before toString() is used for the timer
     * thread name and the creation log line. configuration must be assigned before the network
     * helpers and executor that read it.
     */
    private DdsiParticipant(int domainId,
                           int participantId,
                           byte[] guidPrefix,
                           DDSIConfiguration configuration,
                           PubManager pubManager,
                           SubManager subManager,
                           TopManager topManager,
                           byte junk) throws DDSIException
    {
        // createGuid runs before super, so a prefix of the wrong length throws DDSIException
        // before any field is set.
        super(createGuid(guidPrefix));
        this.participantId = participantId;
        this.guidPrefix = guidPrefix;
        // For example, participant id 3 gives "P3", and the timer threads are then named from "P3
        // PartTimer".
        this.name = "P" + participantId;

        Banner.logBanner();
        SystemUtils.Instance();

        // The vendor id is chosen from the class name of the environment implementation found
        // through this class's loader. The exact core implementation name gives CAFE, names under
        // the cloud package give CLOUD, and anything else gives GATEWAY.
        try {
            ServiceEnvironment env = ServiceEnvironment.createInstance(DdsiParticipant.class.getClassLoader());
            if (env.getClass().getName().equals("com.quavivex.cafe.core.ServiceEnvironmentImpl")) {
                vendorId = DDSIConfiguration.VENDOR_ID_CAFE;
            } else if (env.getClass().getName().startsWith("com.quavivex.cloud")) {
                vendorId = DDSIConfiguration.VENDOR_ID_CLOUD;
            } else {
                vendorId = DDSIConfiguration.VENDOR_ID_GATEWAY;
            }
        } catch (Throwable t) {
            vendorId = DDSIConfiguration.VENDOR_ID_GATEWAY;
        }

        this.configuration = configuration;
        noMulticast = !configuration.UDP_ALLOW_MULTICAST.value;
        this.networkInterfaces = new NetworkInterfaceUtils(configuration);
        // This one executor later runs the SPDP resend tasks and is handed to the ChannelManager;
        // terminate shuts it down.
        timerExecutor = new ScheduledThreadPoolExecutor(configuration.TIMER_THREAD_POOL_SIZE.value, new NamedThreadFactory(this
                .toString()
                + " PartTimer"));

        participantLogger.info("Created a new participant '{}' with GUID: {}",toString(),this.guid);
        // Values are logged under the participant name so logs from several participants can be
        // told apart.
        configuration.logConfigValues(Loggers.configLogger, this.toString(), true);

        //------------------------------------------------
        // Initialize member attributes
        //------------------------------------------------
        this.domainId = domainId;
        this.pubManager = pubManager;
        this.subManager = subManager;
        this.topManager = topManager;

        // -1 means that the service level has not been set
        this.serviceLevel = -1;
    }

    /**
     * Static because it is evaluated as the argument to super(), before the instance exists. Only
     * the length is checked: an 8-byte prefix throws with the message ending in "but 8".
     */
    private static GUID_t createGuid(byte [] guidPrefix) throws DDSIException {
        if (guidPrefix.length != 12) {
            throw new DDSIException("GUID Prefix has not 12 bytes as expected, but " + guidPrefix.length);
        }
        // 449 is the entity id of a participant
        return new GUID_t(guidPrefix, 449);
    }


    public final int getParticipantId() {
        return participantId;
    }

    /**
     * Returns the array held by this participant, not a copy.
     */
    public final byte[] getGuidPrefix() {
        return guidPrefix;
    }



    @Override
    public final boolean isEnabled() {
        return noMulticast;
    }

    @Override
    public final DDSIConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public final NetworkInterfaceUtils getUtilities()
    {
        return networkInterfaces;
    }

    /**
     * Returns the channel manager that reinitializeTransport creates during start(); it is null
     * before start.
     */
    @Override
    public final ChannelManagerInterface createChannel() {
        return transportChannel;
    }


    /**
     * Lookup by entity id is delegated entirely to the subscriber manager given at construction.
     */
    public final ReaderBase findSubEntity(int id) {
        return subManager.getEntity(id);
    }

    public final Collection<ReaderBase> getSubEntities() {
        return subManager.getEntities();
    }

    /**
     * Lookup by entity id is delegated to the publisher manager given at construction.
     */
    public final WriterBase findPubEntity(int id) {
        return pubManager.findParticipant(id);
    }

    /**
     * Factory hook used by buildParticipantData when no data object is passed in; subclasses can
     * return a subtype.
     */
    protected DiscoveredParticipantData createParticipantData() {
        return new DiscoveredParticipantData();
    }

    /**
     * Order matters here: the reader first records the participant under its GUID, then creates
     * built-in endpoints from the same data.
     */
    protected void registerParticipant(SpdpParticipantReader m, DiscoveredParticipantData data) {
        m.handleParticipantMessage(data.participantGUID, data);
        m.createBuiltinEndpoints(data);
    }

    @Override
    public final Map<GUID_t, DiscoveredParticipantData> getEndpointsByGuid() {
        return discoveredParticipants;
    }

    /**
     * An endpoint GUID with prefix X is rewritten to (X, 449), so a reader or writer GUID finds
     * its owning participant. The result is null when that participant is not in the map.
     */
    public final DiscoveredParticipantData findParticipant(GUID_t guid) {
        GUID_t partGuid = new GUID_t(guid.getGuidPrefix(), 449);
        DiscoveredParticipantData p = discoveredParticipants.get(partGuid);
        return p;
    }

    @Override
    public int get_Id() {
        return participantId;
    }

    @Override
    public String toString() {
        return name;
    }

    // Management of vendor identification
    public byte[] vendorId;

    // For scheduling timed events
    public ScheduledThreadPoolExecutor timerExecutor;

    /**
     * Assigned in reinitializeTransport during start; terminate closes it only if it is non-null.
     */
    public ChannelManagerInterface transportChannel;

    // Discovery locators per transport
    protected LocatorProvider tcpDiscovery;
    /**
     * Set by initialize only when UDP_NETWORK_TRANSPORT is on, otherwise null;
     * logNetworkInterfaces, buildParticipantData and getMetatrafficUnicastLocatorList all allow
     * for null.
     */
    protected LocatorProvider udpDiscovery;
    /**
     * Created in the constructor from the configuration; logNetworkInterfaces reads its TCP and
     * UDP interfaces.
     */
    protected NetworkInterfaceUtils networkInterfaces;


    /**
     * Sent as the last field of every announcement built by buildParticipantData.
     */
    protected int serviceLevel = -1;

    /**
     * As a copy-on-write list, each iteration works on a snapshot, so adding or removing entries
     * during iteration does not disturb it.
     */
    public List<Endpoint> listeners = new CopyOnWriteArrayList<Endpoint>();
    /**
     * Each writer exists only when its transport is enabled in initialize; terminate null-checks
     * both before sending the disposal.
     */
    public    SpdpWriter tcpWriter,udpWriter;

    /**
     * Created in initialize and returned by getStatistics; null before start.
     */
    public SpdpParticipantReader builtinDiscovery;

    // Timer task for writers
    private ScheduledFuture<?> resendTask = null;


    /**
     * Reports whether EncodingUtils finds UTF-8 support.
     */
    private static boolean checkEnvironment() {
        return EncodingUtils.isUtf8Supported();
    }

    private LocatorProvider getTcpDiscovery() {
        return tcpDiscovery;
    }
    public final LocatorProvider getUdpDiscovery() {
        return udpDiscovery;
    }

    /**
     * Returns the SPDP participant reader created in initialize, so the result is null before
     * start.
     */
    @Override
    public final SpdpParticipantReader getStatistics() {
        return builtinDiscovery;
    }

    private SpdpWriter getTcpWriter() {
        return tcpWriter;
    }

    private SpdpWriter getUdpWriter() {
        return udpWriter;
    }

    /**
     * Fills one announcement. If data is null, a new object comes from createParticipantData;
     * otherwise the given object is set up in place and returned. The first four locator lists
     * come from the primary channel and the next four from the secondary. A null channel yields
     * empty arrays, never null.
     */
    protected DiscoveredParticipantData buildParticipantData (DiscoveredParticipantData data, LocatorProvider primaryChannel, LocatorProvider secondaryChannel) {

        // Prepare collection of available/supported DDSI built-in entities
        int availableBuiltinEndpoints = 0;
        // Bit mask of offered built-in endpoints. With both flags on, 42 | 1 | 4 | 0x10 gives 63;
        // publish only gives 21; subscribe only gives 42; neither gives 0. The OR keeps any bits
        // the subscribe branch set.
        if (configuration.SUBSCRIBE_CM_TOPICS.value)
        {
            availableBuiltinEndpoints = 42;
        }
        if (configuration.PUBLISH_CM_TOPICS.value) {
            availableBuiltinEndpoints = availableBuiltinEndpoints | 1 | 4 | 0x10;

        }
        if (data == null) data = this.createParticipantData();
        data.setup(
                guid, protocolVersion,
                12351,
                availableBuiltinEndpoints,
                false,
                vendorId,

                ( primaryChannel != null ?
                        primaryChannel.getMetatrafficMulticastLocators() : new Locator[0] ),
                ( primaryChannel != null ?
                        primaryChannel.getMetatrafficUnicastLocators() : new Locator[0] ),
                ( primaryChannel != null ?
                        primaryChannel.getDefaultMulticastLocators() : new Locator[0] ),
                ( primaryChannel != null ?
                        primaryChannel.getDefaultUnicastLocators() : new Locator[0] ),

                ( secondaryChannel != null ?
                        secondaryChannel.getMetatrafficMulticastLocators() : new Locator[0] ),
                ( secondaryChannel != null ?
                        secondaryChannel.getMetatrafficUnicastLocators() : new Locator[0] ),
                ( secondaryChannel != null ?
                        secondaryChannel.getDefaultMulticastLocators() : new Locator[0] ),
                ( secondaryChannel != null ?
                        secondaryChannel.getDefaultUnicastLocators() : new Locator[0] ),
                0,
                configuration.OWN_PARTICIPANT_LEASE_DURATION.value, serviceLevel );

        return data;
    }

    /**
     * Builds the channel manager with the timer executor, this GUID, the SPDP port and handlers
     * for incoming data and ack/nack messages. The port is SPDP_PB + SPDP_DG * domainId + SPDP_d0;
     * for example, 7400 + 250 * 1 + 0 gives 7650. This must run before initialize, which asks it
     * for the primary and secondary channels.
     */
    private void reinitializeTransport() throws DDSIException
    {
        this.transportChannel = new ChannelManager(
                participant,
                this.timerExecutor,
                this.getGuid(),
                participant.configuration.SPDP_PB.value + participant.configuration.SPDP_DG.value * participant.domainId + participant.configuration.SPDP_d0.value,
                new DataMessageHandler(this),
                new AckNackHandler(this) );

    }

/**
 * Runs transport setup, then initialize, then a blocking wait, and returns this so calls can
 * chain.
 */
public DdsiParticipant<PubManager,SubManager,TopManager> start() throws DDSIException {
    //-------------------------------------------------------------
    //  Initialize "this" participant, which will setting up
    //  all the internal entities and starting the listeners
    //  and the writers.
    //-------------------------------------------------------------

    this.reinitializeTransport();
    initialize();

    //-------------------------------------------------------------
    //  Wait (blocking) for discovery
    //-------------------------------------------------------------

    discoveryLogger.debug("Waiting {} seconds for DDSI discovery",
            this.configuration.PARTICIPANT_DISCOVERY_WAIT_PERIOD.value.getDuration(TimeUnit.MILLISECONDS)/1000L );
    // An interrupt ends the wait early, and start then returns normally.
    try {
        Thread.sleep(this.configuration.PARTICIPANT_DISCOVERY_WAIT_PERIOD.value.getDuration(TimeUnit.MILLISECONDS));
    } catch (InterruptedException ex) { }

    return this;
}

    /**
     * Requires transportChannel to be set, since the discovery channels and SPDP writers take
     * their channels from it.
     */
    protected void initialize() throws DDSIException {

        // With both channels null this announcement has only empty locator lists; it is used only
        // for the local registration at the end.
        DiscoveredParticipantData dataWithNoKey = buildParticipantData (null, null, null);
        DiscoveredParticipantData tcpData = null, udpData = null;

        //-------------------------------------------------------------
        // Auxiliary locators for RTPS discovery and data transmission
        //-------------------------------------------------------------
        if ( configuration.TCP_NETWORK_TRANSPORT.value )
            tcpDiscovery = new TcpDiscoveryChannel( this, transportChannel.getPrimaryChannel() );

        if ( configuration.UDP_NETWORK_TRANSPORT.value )
            udpDiscovery = new UdpDiscoveryChannel( this, transportChannel.getSecondaryChannel() );

        // TCP data lists TCP locators as primary and UDP as secondary, and UDP data the reverse.
        // Both channels must exist first so each announcement can include the other; with one
        // transport off, its lists are empty.
        if ( configuration.TCP_NETWORK_TRANSPORT.value )
            tcpData = buildParticipantData(null, tcpDiscovery, udpDiscovery );
        if ( configuration.UDP_NETWORK_TRANSPORT.value )
            udpData = buildParticipantData(null, udpDiscovery, tcpDiscovery );

        //-------------------------------------------------------------
        // Report about the network interfaces chosen
        //-------------------------------------------------------------
        logNetworkInterfaces( discoveryLogger, this.toString() );

        // SPDP writers, one per channel
        if ( configuration.TCP_NETWORK_TRANSPORT.value )
            tcpWriter = new SpdpWriter( guid.getGuidPrefix(), this, transportChannel.getPrimaryChannel() );
        if ( configuration.UDP_NETWORK_TRANSPORT.value )
            udpWriter = new SpdpWriter( guid.getGuidPrefix(), this, transportChannel.getSecondaryChannel() );

        // Writers
        pubManager.addParticipant(subManager.getLocalParticipant());
        // Built-in writers are registered with the publisher manager before any reader is created.
        // CM writers are added only when PUBLISH_CM_TOPICS is on and the set is present, and only
        // the first set is told to start publishing here.
        pubManager.addParticipant(topManager.getParticipant());
        if (participant.configuration.PUBLISH_CM_TOPICS.value) {
            if (cmTopicsOne != null) {
                pubManager.addParticipant(cmTopicsOne.getWriter());
                cmTopicsOne.startPublishing();
            }
            if (cmTopicsTwo != null)
                pubManager.addParticipant(cmTopicsTwo.getWriter());
            if (cmTopicsThree != null)
                pubManager.addParticipant(cmTopicsThree.getWriter());
        }

        // Must exist before it is added to the subscriber manager and before the local
        // registration below uses it.
        builtinDiscovery = new SpdpParticipantReader( guid.getGuidPrefix(), this );

        // Discovery readers here
        subManager.addEntity(pubManager.getState());
        subManager.addEntity(builtinDiscovery);
        subManager.addEntity(topManager.getEntity());
        // CM readers mirror the writer block above, but are gated by SUBSCRIBE_CM_TOPICS.
        if (participant.configuration.SUBSCRIBE_CM_TOPICS.value) {
            if (cmTopicsOne != null)
                subManager.addEntity(cmTopicsOne.getReader());
            if (cmTopicsTwo != null)
                subManager.addEntity(cmTopicsTwo.getReader());
            if (cmTopicsThree != null)
                subManager.addEntity(cmTopicsThree.getReader());
        }


        //-------------------------------------------------------------
        // Advertise the writers
        //-------------------------------------------------------------
        if ( configuration.TCP_NETWORK_TRANSPORT.value ) {
            // The first announcement goes out at once. The scheduled task then starts with zero
            // delay and calls resendChange again each SPDP_WRITER_RESEND_PERIOD, counted in
            // nanoseconds from the end of one run to the start of the next.
            CacheChange change = new CacheChange (configuration);
            change.setData_value(tcpData);
            tcpWriter.sendChange(change);

            // Schedule a timer to periodically check if anything needs resending
            resendTask = timerExecutor.scheduleWithFixedDelay(
                    new Runnable() {
                        @Override
                        public final void run() {
                            tcpWriter.resendChange();
                        }
                    },
                    0L,
                    configuration.SPDP_WRITER_RESEND_PERIOD.value.getDuration(TimeUnit.NANOSECONDS),
                    TimeUnit.NANOSECONDS);
        }
        if ( configuration.UDP_NETWORK_TRANSPORT.value ) {
            // Same pattern for the UDP writer, which sends the UDP-first announcement on the
            // secondary channel.
            CacheChange change = new CacheChange (configuration);
            change.setData_value(udpData);
            udpWriter.sendChange(change);

            // Schedule a timer to periodically check if anything needs resending
            resendTask = timerExecutor.scheduleWithFixedDelay(
                    new Runnable() {
                        @Override
                        public final void run() {
                            udpWriter.resendChange();
                        }
                    },
                    0L,
                    configuration.SPDP_WRITER_RESEND_PERIOD.value.getDuration(TimeUnit.NANOSECONDS),
                    TimeUnit.NANOSECONDS);
        }


        //-------------------------------------------------------------
        // Manual addition of the participant to the builtin readers locally
        //-------------------------------------------------------------
        if ( !configuration.IGNORE_LOCAL_PUBLISHERS.value ) {
            // The local participant goes into the map under its own GUID with the locator-free
            // data, and its built-in endpoints are created directly. findParticipant therefore
            // finds it at once. Both steps are skipped when IGNORE_LOCAL_PUBLISHERS is on.
            discoveredParticipants.put(getGuid(), dataWithNoKey);
            builtinDiscovery.createBuiltinEndpoints(dataWithNoKey);
        }
    }

    /**
     * Same blocking wait as in start(): it sleeps for PARTICIPANT_DISCOVERY_WAIT_PERIOD, logs it
     * in whole seconds, and stops early on interrupt.
     */
    private void waitForDiscovery() {
        discoveryLogger.debug("Waiting {} seconds for DDSI discovery",
                              configuration.PARTICIPANT_DISCOVERY_WAIT_PERIOD.value.getDuration(TimeUnit.MILLISECONDS)/1000L );
        try {
            Thread.sleep(configuration.PARTICIPANT_DISCOVERY_WAIT_PERIOD.value.getDuration(TimeUnit.MILLISECONDS));
        } catch (InterruptedException ex) { }
    }



    /**
     * Returns at once when info logging is off, so no locator strings are built. It prints one
     * interface line when the TCP and UDP interface names match, two otherwise. Each later block
     * prints only non-empty lists from existing channels, and multicast lists come only from UDP.
     */
    private void logNetworkInterfaces(final Logger logger, String participantName)
    {
        if ( !logger.isInfoEnabled() ) return;

        StringBuffer sb = new StringBuffer();

        if ( networkInterfaces.getTcpInterface().getName().equals( networkInterfaces.getUdpInterface().getName() ) )
            logger.info( "{} uses networking interface: {}",
                    participantName, networkInterfaces.getTcpInterface() );
        else {
            logger.info( "{} uses TCP on networking interface: {}",
                    participantName, networkInterfaces.getTcpInterface() );
            logger.info( "{} uses UDP on networking interface: {}",
                    participantName, networkInterfaces.getUdpInterface() );
        }

        // Discovery multicast
        if ( udpDiscovery != null && udpDiscovery.getMetatrafficMulticastLocators().length > 0 ) {
            // The buffer is shared across blocks, so it is cleared first; locators are separated
            // by two spaces.
            sb.setLength(0);
            for ( int n = 0; n < udpDiscovery.getMetatrafficMulticastLocators().length; ++n )
                sb.append( udpDiscovery.getMetatrafficMulticastLocators()[n] + "  " );
            logger.info( "{} listens Discovery protocol on UDP : {}",
                    participantName, sb );
        }

        // Discovery unicast
        if ( udpDiscovery != null && udpDiscovery.getMetatrafficUnicastLocators().length > 0 ) {
            sb.setLength(0);
            for ( int n = 0; n < udpDiscovery.getMetatrafficUnicastLocators().length; ++n )
                sb.append( udpDiscovery.getMetatrafficUnicastLocators()[n] + "  " );
            logger.info( "{} listens Discovery protocol on UDP : {}",
                    participantName, sb );
        }

        if ( tcpDiscovery != null && tcpDiscovery.getMetatrafficUnicastLocators().length > 0 ) {
            sb.setLength(0);
            for ( int n = 0; n < tcpDiscovery.getMetatrafficUnicastLocators().length; ++n )
                sb.append( tcpDiscovery.getMetatrafficUnicastLocators()[n] + "  " );
            logger.info( "{} listens Discovery protocol on TCP : {}",
                    participantName, sb );
        }

        // Data via multicast
        if ( udpDiscovery != null && udpDiscovery.getDefaultMulticastLocators().length > 0 ) {
            sb.setLength(0);
            for ( int n = 0; n < udpDiscovery.getDefaultMulticastLocators().length; ++n )
                sb.append( udpDiscovery.getDefaultMulticastLocators()[n] + "  " );
            logger.info( "{} listens Data protocol on UDP      : {}",
                    participantName, sb );
        }

        // Data via unicast
        if ( udpDiscovery != null && udpDiscovery.getDefaultUnicastLocators().length > 0 ) {
            sb.setLength(0);
            for ( int n = 0; n < udpDiscovery.getDefaultUnicastLocators().length; ++n )
                sb.append( udpDiscovery.getDefaultUnicastLocators()[n] + "  " );
            logger.info( "{} listens Data protocol on UDP      : {}",
                    participantName, sb );
        }

        if ( tcpDiscovery != null && tcpDiscovery.getDefaultUnicastLocators().length > 0 ) {
            sb.setLength(0);
            for ( int n = 0; n < tcpDiscovery.getDefaultUnicastLocators().length; ++n )
                sb.append( tcpDiscovery.getDefaultUnicastLocators()[n] + "  " );
            logger.info( "{} listens Data protocol on TCP      : {}",
                    participantName, sb );
        }
    }


    /**
     * Teardown order: stop resends, announce disposal, stop CM publishing, terminate managers,
     * stop the timer pool, then close the transport.
     */
    @Override
    public void terminate() {
        participantLogger.debug("Stopping Participant '{}' with GUID: {} ...",toString(),guid);

        // Stop task for periodic sending
        if ( resendTask != null ) {
            // Cancelled first, with interrupt, so no resend runs while the disposal is being sent;
            // purge removes the cancelled task from the executor queue.
            resendTask.cancel( true );
            resendTask = null;
            timerExecutor.purge();
        }

        //---------------------------------------------------------
        // Send to the readers a message to unregister the writers
        //---------------------------------------------------------
        final CacheChange change = new CacheChange(this.configuration);    // Prepare a change to announce that this participant is gone

        // One CacheChange is reused. Its writerGuid and payload are replaced before each send, so
        // each writer sends under its own GUID a fresh payload keyed by this participant's GUID.
        if (this.tcpWriter != null) {
            change.writerGuid = tcpWriter.guid;
            DiscoveredParticipantData disposeData = new DiscoveredParticipantData();
            disposeData.keyHash = guid;
            disposeData.statusInfo = 3;
            change.setData_value( disposeData );


            tcpWriter.sendChange(change);
        }

        if (this.udpWriter != null) {
            change.writerGuid = udpWriter.guid;
            DiscoveredParticipantData disposeData = new DiscoveredParticipantData();
            disposeData.keyHash = guid;
            disposeData.statusInfo = 3;
            change.setData_value( disposeData );

            udpWriter.sendChange(change);
        }


        //---------------------------------------------------------
        // Send to the writers a final CM update message
        //---------------------------------------------------------

        if (cmTopicsOne != null && this.configuration.PUBLISH_CM_TOPICS.value){
            // Runs only when CM publishing is enabled, matching the startPublishing call in
            // initialize, and before the CM sets are terminated below.
            cmTopicsOne.stopPublishing();
        }

        //---------------------------------------------------------
        // Terminate the managers
        //---------------------------------------------------------

        pubManager.terminate();
        subManager.terminate();
        topManager.terminate();
        // The CM sets are never assigned in this class, so each one is null-checked before use.
        if (cmTopicsOne != null) cmTopicsOne.terminate();
        if (cmTopicsTwo != null) cmTopicsTwo.terminate();
        if (cmTopicsThree != null) cmTopicsThree.terminate();

        //---------------------------------------------------------
        // Terminate the thread pool
        //---------------------------------------------------------

        timerExecutor.shutdownNow();
        try {
            // shutdownNow interrupts running tasks; this waits at most one second, and teardown
            // continues whether or not the tasks finished or the wait was interrupted.
            timerExecutor.awaitTermination( 1, TimeUnit.SECONDS );
        }
        catch ( InterruptedException e ) {
            //  do nothing
        }

        //---------------------------------------------------------
        // Close the transport channels
        //---------------------------------------------------------

        if (transportChannel != null) {
            // Closed last, after the timer pool it shares with the channel manager has been
            // stopped.
            transportChannel.close();
        }

        participantLogger.info("Deleted Participant '{}' with GUID: {}",toString(),guid);

    }

    /**
     * Computes the SPDP port number from the configuration and the domain id
     */
    private int computeSpdpPort()
    {

        // Same port formula that reinitializeTransport passes to the ChannelManager.
        return
                participant.configuration.SPDP_PB.value
                        + participant.configuration.SPDP_DG.value * participant.domainId
                        + participant.configuration.SPDP_d0.value;
    }

    @Override
    public final Locator[] getMetatrafficUnicastLocatorList()
    {
        // Returns null rather than an empty array when UDP is off or before initialize has created
        // the UDP discovery channel.
        return ( udpDiscovery != null ? udpDiscovery.getMetatrafficUnicastLocators() : null );
    }

    @Override
    public Participant2 withDefaults() throws Exception {
        // Runs the full start(), so it blocks for the discovery wait and returns this participant.
        return start();
    }

}
