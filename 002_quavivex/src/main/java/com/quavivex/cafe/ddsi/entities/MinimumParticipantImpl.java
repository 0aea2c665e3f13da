/*
 * Holds the identity and shared infrastructure of a DDSI participant. The constructor checks and
 * wraps the 12-byte GUID prefix, names the participant, and picks a vendor id from the service
 * environment found at runtime. It then derives the transport flags, network manager and a
 * scheduled timer pool from the configuration. The steps run in a fixed order because later ones
 * read earlier results. Subclasses supply the SPDP reader and writer, the remote participant map,
 * and start and shutdown.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIDiscoveryParticipant;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.protocol.channels.ChannelsManager;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.NamedThreadFactory;
import com.quavivex.cafe.ddsi.utils.NetworkManager;
import com.quavivex.cafe.ddsi.utils.SystemUtils;

import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.omg.dds.core.ServiceEnvironment;
import org.slf4j.Logger;

/**
 * Base class for DDSI participants. It holds the participant identity,
 * configuration, network manager, channels manager and timer.
 */
public abstract class MinimumParticipantImpl extends Entity implements DDSIDiscoveryParticipant, MinimumParticipant {

    private static final Logger LOG = Loggers.LOGGER_ENTITES;
    private int participantId;
    private byte[] guidPrefix;
    private String name;
    public byte[] vendorId;
    public ScheduledThreadPoolExecutor timer;

    protected boolean tcp = false;
    protected boolean unicast = false;

    public DDSIConfiguration config;
    public ChannelsManager channelsManager;
    protected NetworkManager netManager;

    /**
     * Builds a new participant.
     * 
     * @throws DDSIException
     *             if the GUID prefix is not 12 bytes long
     */
    public MinimumParticipantImpl(
            int participantId,
            byte[] guidPrefix, DDSIConfiguration config,
            ChannelsManager chMger) throws DDSIException {
        // The GUID comes from a static helper because the superclass call must come first. A
        // prefix that is not exactly 12 bytes throws DDSIException before any field is set, and a
        // null prefix fails on its length.
        super(createParticipantGUID(guidPrefix));
        this.participantId = participantId;
        this.guidPrefix = guidPrefix;
        // toString returns this name, e.g. P3 for id 3, so it must be set before the timer thread
        // names and log lines below use toString.
        this.name = "P"+participantId;

        // Runs before any network or timer resource exists, so if either call throws there is
        // nothing yet to release.
        LicenseMgr.checkLicense();
        SystemUtils.Instance();
        try {
            // The vendor id depends on the class name of the ServiceEnvironment implementation:
            // one exact name, one package prefix, otherwise the gateway id. Any Throwable, such as
            // no implementation on the class path, also gives the gateway id.
            ServiceEnvironment serviceEnv = ServiceEnvironment.createInstance(DiscoveryParticipant.class.getClassLoader());
            if (serviceEnv.getClass().getName().equals("com.quavivex.cafe.core.ServiceEnvironmentImpl")) {
                this.vendorId = DDSIConfiguration.VENDOR_ID_CAFE;
            } else if (serviceEnv.getClass().getName().startsWith("com.quavivex.cloud")) {
                this.vendorId = DDSIConfiguration.VENDOR_ID_CLOUD;
            } else {
                this.vendorId = DDSIConfiguration.VENDOR_ID_GATEWAY;
            }
        } catch (Throwable t) {
            // just use GATEWAY Vendor ID
            this.vendorId = DDSIConfiguration.VENDOR_ID_GATEWAY;
        }

        this.config = config;
        // Only a case-insensitive "tcp" selects TCP, and any other value means UDP. Unicast-only
        // mode is the negation of the multicast setting.
        this.tcp = config.NETWORK_TRANSPORT.value.equalsIgnoreCase("tcp");
        this.unicast = !config.UDP_ALLOW_MULTICAST.value;

        // The manager is told whether UDP is used, the inverse of the tcp flag, so that flag must
        // be set first.
        this.netManager = new NetworkManager(config.NETWORK_INTERFACE.value, !this.tcp);
        this.channelsManager = chMger;
        // The pool size comes from configuration, and its threads are named through
        // NamedThreadFactory from, e.g., "P3 PartTimer".
        this.timer = new ScheduledThreadPoolExecutor(config.TIMER_THREAD_POOL_SIZE.value, new NamedThreadFactory(this.toString()+" PartTimer"));

        LOG.info("Created a new participant '{}' with GUID: {}", this.toString(), guid_t);
        config.logConfigValues(Loggers.LOGGER_CONFIG, this.toString(), true);
    }

    private static GUID_t createParticipantGUID(byte[] guidPrefix) throws DDSIException {
        if(guidPrefix.length != 12) {
            throw new DDSIException("GUID Prefix has not 12 bytes as expected, but " + guidPrefix.length);
        }
        return new GUID_t(guidPrefix, EntityId_t.ENTITYID_PARTICIPANT);
    }

    public int getParticipantId() {
        return participantId;
    }

    public byte[] getGuidPrefix() {
        return guidPrefix;
    }

    @Override
    public boolean isTCP() {
        return this.tcp;
    }

    @Override
    public boolean isUDP_UNICAST() {
        return this.unicast;
    }

    @Override
    public DDSIConfiguration getConfig() {
        return this.config;
    }

    @Override
    public NetworkManager getNetManager() {
        return this.netManager;
    }

    @Override
    public ChannelsManager getChannelsManager() {
        return channelsManager;
    }

    @Override
    public abstract Map<GUID_t,SPDPdiscoveredParticipantData> getRemoteParticipants();

    @Override
    public abstract SPDPbuiltinParticipantReader getSPDPbuiltinParticipantReader();

    public abstract SPDPbuiltinParticipantWriter getSPDPbuiltinParticipantWriter();

    /**
     * Starts the DDSI protocol communication.
     * 
     * @throws Exception
     *             if the communication cannot be started
     */
    @Override
    public abstract MinimumParticipant startCommunication() throws Exception;

    /**
     * Stops the DDSI protocol.
     */
    @Override
    public abstract void terminate();


    /**
     * Returns the same id as getParticipantId.
     */
    @Override
    public int get_Id() {
        return this.participantId;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
