package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.discovery.PublicationsManager;
import com.quavivex.cafe.ddsi.discovery.SubscriptionsManager;
import com.quavivex.cafe.ddsi.discovery.TopicsManagerInterface;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.struct.ProtocolVersion_t;
import com.quavivex.cafe.ddsi.messages.utilities.StringHelper;
import com.quavivex.cafe.ddsi.protocol.channels.TcpChannelsManager;
import com.quavivex.cafe.ddsi.protocol.channels.UdpChannelsManager;
import com.quavivex.cafe.ddsi.protocol.handlers.AckNackProcessor;
import com.quavivex.cafe.ddsi.protocol.handlers.DataProcessor;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Specifies the interface to a DOMAIN participant.
 * 
 */
public class DiscoveryParticipant<PubManager extends PublicationsManager, SubManager extends SubscriptionsManager, TopManager extends TopicsManagerInterface>
        extends AbstractDiscoveryParticipant<PubManager, SubManager, TopManager> {
    
    private static final Logger LOG_N = Loggers.LOGGER_NETWORK;
    private static final Logger LOG_E = Loggers.LOGGER_ENTITES;
    
    /*
     * Class variables
     */
    // attributes defined in the RTPS spec
    public byte[] protocolVersion = ProtocolVersion_t.PROTOCOL_VERSION_2_1;
    /**
     * Locator lists start empty rather than null, so length checks, logging and SPDP data building
     * work before any channel is opened.
     */
    public Locator defaultUnicastLocatorList[] = new Locator[0];
    public Locator defaultMulticastLocatorList[] = new Locator[0];
    public Locator[] metatrafficMulticastLocatorList = new Locator[0];
    public Locator[] metatrafficUnicastLocatorList = new Locator[0];
    /**
     * A copy-on-write list, so iterating threads see a stable snapshot while endpoints are added
     * or removed.
     */
    public List<Endpoint> endpoints = new CopyOnWriteArrayList<Endpoint>();
    public SPDPbuiltinParticipantWriter sPDPbuiltinParticipantWriter;
    private ScheduledFuture<?> spdpPeriodicTask = null;
    public SPDPbuiltinParticipantReader sPDPbuiltinParticipantReader;

    /**
     * Checks that the required charsets are available.
     */
    public static boolean primaryChecks() {
        // Static, so it can run before any participant is constructed.
        return StringHelper.checkCharsets();
    }

    /**
     * Constructs a participant from configuration properties.
     * 
     * @param domain_ID
     *            - the domain ID
     * @param participantId
     *            - the participant ID
     * @param guidPrefix
     *            - guid prefix
     * @param configValues
     *            - configuration {@link Properties}
     * @param pubManager
     *            - the {@link PublicationsManager}
     * @param subManager
     *            - the {@link SubscriptionsManager}
     * @param topManager
     *            - the {@link TopicsManagerInterface}
     * @throws DDSIException
     *             when participant creation failed
     */
    public DiscoveryParticipant(int domain_ID, int participantId, byte[] guidPrefix, Properties configValues,
            PubManager pubManager, SubManager subManager, TopManager topManager) throws DDSIException {
        this(domain_ID, participantId, guidPrefix, new DDSIConfiguration(configValues), pubManager, subManager,
                topManager);
    }

    /**
     * Constructs a participant from a {@link DDSIConfiguration}.
     * 
     * @param domain_ID
     *            - the domain ID
     * @param participantId
     *            - the participant ID
     * @param guidPrefix
     *            - guid prefix
     * @param config
     *            - {@link DDSIConfiguration}
     * @param pubManager
     *            - the {@link PublicationsManager}
     * @param subManager
     *            - the {@link SubscriptionsManager}
     * @param topManager
     *            - the {@link TopicsManagerInterface}
     * @throws DDSIException
     *             when participant creation failed
     */
    public DiscoveryParticipant(int domain_ID, int participantId, byte[] guidPrefix, DDSIConfiguration config,
            PubManager pubManager, SubManager subManager, TopManager topManager) throws DDSIException {
        super(domain_ID, participantId, guidPrefix, config, null);

        // The transport is fixed here for the participant's lifetime. The UDP manager is bound to
        // the discovery multicast port, while the TCP manager needs the GUID instead.
        if (tcp) {
            channelsManager = new TcpChannelsManager(this, timer, this.getGUID_t(), new DataProcessor(this),
                    new AckNackProcessor(this));
        } else {
            channelsManager = new UdpChannelsManager(this, timer, this.getDiscoveryMulticastPort(),
                    new DataProcessor(this), new AckNackProcessor(this));
        }
        this.writersManager = pubManager;
        this.readersManager = subManager;
        this.topicsManager = topManager;
    }

    @Override
    public SPDPbuiltinParticipantReader getSPDPbuiltinParticipantReader() {
        return sPDPbuiltinParticipantReader;
    }

    @Override
    public SPDPbuiltinParticipantWriter getSPDPbuiltinParticipantWriter() {
        return sPDPbuiltinParticipantWriter;
    }

    /*
     * Local methods for accessing user properties
     */
    /**
     * Returns default port for unicast discovery protocol messages
     * 
     * @return the configured TCP port when using TCP, the configured UDP
     *         unicast port if set, otherwise
     *         {@code PB+DG*domainId+d1+PG*participantId}
     */
    public int getDiscoveryUnicastPort() {
        if (tcp) {
            return config.SPDP_TCP_PORT.value;
        } else {
            // -1 means no UDP unicast port is configured. Integer.equals compares the value, not
            // the boxed reference. With PB=7400, DG=250, d1=10, PG=2, domain 0 and participant 1
            // this gives 7400+0+10+2 = 7412.
            return config.SPDP_UDP_UNICAST_PORT.value.equals(-1)
                    ? config.SPDP_PB.value + config.SPDP_DG.value * domainId + config.SPDP_d1.value
                            + config.SPDP_PG.value * getParticipantId()
                    : config.SPDP_UDP_UNICAST_PORT.value;
        }
    }

    /**
     * Returns default port for unicast user messages
     * 
     * @return the configured TCP port when using TCP, the configured UDP
     *         unicast port if set, otherwise
     *         {@code PB+DG*domainId+d3+PG*participantId}
     */
    public int getUserUnicastPort() {
        if (tcp) {
            return config.DATA_TCP_PORT.value;
        } else {
            // Same rule as the discovery port, but with d3. With PB=7400, DG=250, d3=11, PG=2,
            // domain 0 and participant 1 this gives 7413.
            return config.DATA_UDP_UNICAST_PORT.value.equals(-1)
                    ? config.SPDP_PB.value + config.SPDP_DG.value * domainId + config.SPDP_d3.value
                            + config.SPDP_PG.value * getParticipantId()
                    : config.DATA_UDP_UNICAST_PORT.value;
        }
    }

    /**
     * Returns default port for UDP multicast discovery protocol messages
     * 
     * @return {@code PB+DG*domainId+d0}
     */
    public int getDiscoveryMulticastPort() {
        // Depends only on the domain, so all participants of a domain share it. With PB=7400,
        // DG=250, d0=0 and domain 1 this gives 7650.
        return config.SPDP_PB.value + config.SPDP_DG.value * domainId + config.SPDP_d0.value;
    }

    /**
     * Returns default port for UDP multicast user messages
     * 
     * @return {@code PB+DG*domainId+d2}
     */
    public int getUserMulticastPort() {
        // Like the discovery multicast port, but with d2. With PB=7400, DG=250, d2=1 and domain 0
        // this gives 7401.
        return config.SPDP_PB.value + config.SPDP_DG.value * domainId + config.SPDP_d2.value;
    }

    /**
     * Creates the unicast incoming channel used for exchanging meta-traffic
     * messages
     * 
     * @throws CreationException
     *             when Socket creation failed
     */
    private void createDiscoveryUnicastChannel() throws CreationException {
        Locator[] locators = channelsManager.createUnicastIncommingChannel(getDiscoveryUnicastPort());
        // A failed open is not fatal. The metatraffic unicast list keeps its previous value, which
        // is empty on first use, and the participant is advertised without one.
        if (null == locators || 0 == locators.length) {
            LOG_N.warn(
                    "Unable to open socket for metatraffic unicast incomming messages. Will use no metatraffic unicast locator");
        } else if (config.PUBLIC_LOCATORS.value.local) {
            metatrafficUnicastLocatorList = locators;
        } else {
            // The configured public locators are modified in place. Once a port has been filled
            // in, later calls keep it, even if the local port differs.
            for (Locator l : config.PUBLIC_LOCATORS.value.locators) {
                // The locator kind follows the transport in use, whatever the configuration said.
                if (tcp) {
                    l.setKind(Locator.LOCATOR_KIND_TCPv4);
                } else {
                    l.setKind(Locator.LOCATOR_KIND_UDPv4);
                }
                // use the local port if none is defined
                if (l.getPort() == -1) {
                    l.setPort(locators[0].getPort());
                }
            }

            // Only the public locators are advertised; the locally bound ones are not.
            metatrafficUnicastLocatorList = config.PUBLIC_LOCATORS.value.locators
                    .toArray(new Locator[config.PUBLIC_LOCATORS.value.locators.size()]);
        }
    }

    /**
     * Creates the unicast incoming channel used for exchanging user
     * messages.
     * 
     * @throws CreationException
     *             when Socket creation failed
     */
    private void createUserUnicastChannel() throws CreationException {
        Locator[] locators = channelsManager.createUnicastIncommingChannel(getUserUnicastPort());
        // As for discovery, a failed open leaves the default unicast list unchanged instead of
        // throwing.
        if (null == locators || 0 == locators.length) {
            LOG_N.warn(
                    "Unable to open socket for default user unicast incomming messages. Will use no default user unicast locator");
        } else if (config.DATA_PUBLIC_LOCATORS.value.local) {
            defaultUnicastLocatorList = locators;
        } else {
            // The data public locators are also rewritten in place. A missing port (-1) takes the
            // port of the first locally bound locator.
            for (Locator l : config.DATA_PUBLIC_LOCATORS.value.locators) {
                if (tcp) {
                    l.setKind(Locator.LOCATOR_KIND_TCPv4);
                } else {
                    l.setKind(Locator.LOCATOR_KIND_UDPv4);
                }
                if (l.getPort() == -1) {
                    l.setPort(locators[0].getPort());
                }
            }
            defaultUnicastLocatorList = config.DATA_PUBLIC_LOCATORS.value.locators
                    .toArray(new Locator[config.DATA_PUBLIC_LOCATORS.value.locators.size()]);
        }
    }

    /**
     * Creates the UDP multicast incoming channel used for exchanging
     * meta-traffic messages
     * 
     * @throws CreationException
     *             when Socket creation failed
     */
    private void createDiscoveryMulticastChannel() throws CreationException {
        InetAddress multicastAddress;

        try {
            // getByName also resolves host names, so this can block on a name lookup. Any address
            // outside the multicast range is rejected before a socket is opened.
            multicastAddress = InetAddress.getByName(config.SPDP_MULTICAST_IP.value);
            if (!multicastAddress.isMulticastAddress())
                throw new CreationException(
                        "Cannot create multicast Discovery channel with non-multicast IP: " + config.SPDP_MULTICAST_IP.value);
        } catch (UnknownHostException e) {
            throw new CreationException("Cannot create multicast Discovery channel with " + config.SPDP_MULTICAST_IP.value, e);
        }

        // Only the single interface chosen by netManager joins the group.
        ArrayList<NetworkInterface> list = new ArrayList<NetworkInterface>(1);
        list.add(netManager.getInterface());
        Locator locator = channelsManager.createMulticastIncommingChannel(multicastAddress, getDiscoveryMulticastPort(),
                list);

        // The list is replaced with exactly one locator, whatever it held before.
        metatrafficMulticastLocatorList = new Locator[1];
        metatrafficMulticastLocatorList[0] = locator;
        LOG_N.trace("Will use metatraffic multicast locator: {}", locator);
    }

    /**
     * Creates the UDP multicast incoming channel used for exchanging user
     * messages
     * 
     * @throws CreationException
     *             when Socket creation failed
     */
    private void createUserMulticastChannel() throws CreationException {
        InetAddress multicastAddress;

        try {
            // This builds the address from raw configured bytes, so no name lookup happens here.
            multicastAddress = InetAddress.getByAddress(config.SPDP_MULTICAST_IP.bytesValue);
            if (!multicastAddress.isMulticastAddress())
                throw new CreationException(
                        "Cannot create multicast User channel with non-multicast IP: " + config.SPDP_MULTICAST_IP.value);
        } catch (UnknownHostException e) {
            throw new CreationException("Cannot create multicast Discovery channel with " + config.SPDP_MULTICAST_IP.value, e);
        }

        ArrayList<NetworkInterface> list = new ArrayList<NetworkInterface>(1);
        list.add(netManager.getInterface());
        Locator locator = channelsManager.createMulticastIncommingChannel(multicastAddress, getUserMulticastPort(), list);

        defaultMulticastLocatorList = new Locator[1];
        defaultMulticastLocatorList[0] = locator;
        LOG_N.trace("Will use default user multicast locator: {}", locator);
    }

    /*
     * Internal utilities
     */
    /**
     * Fills a {@link SPDPdiscoveredParticipantData} describing this
     * participant: available endpoint flags, {@link #guid_t},
     * {@link #protocolVersion}, {@link #vendorId},
     * {@link #metatrafficUnicastLocatorList},
     * {@link #defaultUnicastLocatorList} and the own participant lease
     * duration.
     * 
     * The multicast locator lists are only added if neither {@link #tcp} nor
     * {@link #unicast} is set.
     * 
     * @param data
     *            a reusable buffer; a new one is created if it is
     *            {@code null}
     * @see DiscoveryParticipant#createEmptySPDPdiscoveredParticipantData()
     * 
     * @return {@link SPDPdiscoveredParticipantData}
     */
    protected SPDPdiscoveredParticipantData createSPDPdiscoveredParticipantData(SPDPdiscoveredParticipantData data) {

        // Fixed endpoint mask with bits 0–5, 12 and 13 set. The CM flags are kept apart in their
        // own mask.
        int availableEndPoints = 0b0011000000111111;
        int availableCmEndPoints = 0;
        if (this.config.SUBSCRIBE_CM_TOPICS.value) { // else CM specific flags
            // of availableEndpoints
            // should be 0
            availableCmEndPoints |= (1 << 1) | (1 << 3) | (1 << 5);
        }
        if (this.config.PUBLISH_CM_TOPICS.value) { // else CM specific flags of
            // availableEndpoints should
            // be 0
            availableCmEndPoints |= (1 << 0) | (1 << 2) | (1 << 4);
        }

        if (null == data)
            data = createEmptySPDPdiscoveredParticipantData();
        // Over TCP or unicast-only, null is passed for both multicast lists, so no multicast
        // locator is advertised even if one was created earlier.
        if (tcp || unicast) {
            data.setup(guid_t, protocolVersion, availableEndPoints, availableCmEndPoints, false, vendorId, null,
                    metatrafficUnicastLocatorList, null, defaultUnicastLocatorList, 0, config.OWN_PARTICIPANT_LEASE_DURATION.value);
        } else {
            data.setup(guid_t, protocolVersion, availableEndPoints, availableCmEndPoints, false, vendorId,
                    metatrafficMulticastLocatorList, metatrafficUnicastLocatorList, defaultMulticastLocatorList,
                    defaultUnicastLocatorList, 0, config.OWN_PARTICIPANT_LEASE_DURATION.value);
        }
        return data;
    }

    /**
     * Starts the communication with {@link DiscoveryParticipant#initCommunication()}
     * and then waits for the discovery.
     * 
     * @see DiscoveryParticipant#waitForDiscovery()
     */
    @SuppressWarnings("unchecked")
    @Override
    public DiscoveryParticipant<PubManager, SubManager, TopManager> startCommunication() throws DDSIException {

        // Channels must be open and built-in endpoints registered before the wait, otherwise
        // nothing could be discovered while sleeping.
        initCommunication();

        waitForDiscovery();
        return this;
    }

    /**
     * Initialise the communication to prepare for Transport of meta-traffic
     * messages and support for applications.
     * 
     * opens a discover unicast channel,
     * {@link #createSPDPdiscoveredParticipantData(SPDPdiscoveredParticipantData)}
     * if {@link #tcp} is {@code false} creates channels for
     * {@link #defaultUnicastLocatorList} and
     * {@link #defaultMulticastLocatorList}
     * 
     * @throws DDSIException
     *             when locator creation failed
     */
    @SuppressWarnings("unchecked")
    protected void initCommunication() throws DDSIException {
        createDiscoveryUnicastChannel();

        // The || binds last. A dedicated user unicast channel is opened when UDP data ports are
        // enabled (non-TCP), or when a data TCP port is set that differs from the discovery TCP
        // port. intValue() compares values rather than Integer references.
        if (!tcp && getConfig().DATA_UDP_PORTS_OPEN.value
                || (getConfig().DATA_TCP_PORT.value >= 0 && getConfig().DATA_TCP_PORT.value.intValue() != getConfig().SPDP_TCP_PORT.value.intValue())) {
            createUserUnicastChannel();
        } else {
            // User data then shares the discovery unicast locators; both fields refer to the same
            // array.
            defaultUnicastLocatorList = metatrafficUnicastLocatorList;
        }

        // Do not create multicast channels for tcp
        if (!tcp && !unicast) {
            createDiscoveryMulticastChannel();

            if (getConfig().DATA_UDP_PORTS_OPEN.value) {
                createUserMulticastChannel();
            }
        }

        // Logged only after all channels exist, so the lists shown are the final ones.
        logNetworkingStatus(LOG_N, this.toString());

        SPDPdiscoveredParticipantData data = null;
        // Must come after channel creation, because it reads the locator lists filled in above.
        data = createSPDPdiscoveredParticipantData(data);

        sPDPbuiltinParticipantReader = new SPDPbuiltinParticipantReader(guid_t.getGuidPrefix(), defaultUnicastLocatorList,
                defaultMulticastLocatorList, this);

        // The built-in readers are registered before the first SPDP announcement goes out below.
        readersManager.addReader(writersManager.getSEDPbuiltinSubscriptionsReader());
        readersManager.addReader(sPDPbuiltinParticipantReader);
        readersManager.addReader(topicsManager.getSEDPbuiltinTopicsReader());
        // The CM readers are added only when CM subscription is configured and the matching
        // manager exists.
        if (participant.config.SUBSCRIBE_CM_TOPICS.value) {
            if (cmParticipantsManager != null)
                readersManager.addReader(cmParticipantsManager.getSEDPbuiltinCmParticipantReader());
            if (cmPublishersManager != null)
                readersManager.addReader(cmPublishersManager.getSEDPbuiltinCmSubscriberReader());
            if (cmSubscribersManager != null)
                readersManager.addReader(cmSubscribersManager.getSEDPbuiltinCmPublisherReader());
        }

        sPDPbuiltinParticipantWriter = new SPDPbuiltinParticipantWriter(guid_t.getGuidPrefix(), defaultUnicastLocatorList,
                defaultMulticastLocatorList, this);

        CacheChange change = new CacheChange(config);
        change.setData_value(data);
        // The announcement is sent once right away; the task below then repeats it.
        sPDPbuiltinParticipantWriter.sendChange(change);

        // periodically resend the participant announcement
        spdpPeriodicTask = timer.scheduleWithFixedDelay(new WriterRunner(),
                0, // initial delay
                config.SPDP_WRITER_RESEND_PERIOD.value.getDuration(TimeUnit.NANOSECONDS), // delay

                TimeUnit.NANOSECONDS);

        writersManager.addWriter(readersManager.getSEDPbuiltinSubscriptionsWriter());
        writersManager.addWriter(topicsManager.getSEDPbuiltinTopicsWriter());

        if (participant.config.PUBLISH_CM_TOPICS.value) {
            if (cmParticipantsManager != null) {
                writersManager.addWriter(cmParticipantsManager.getSEDPbuiltinCmParticipantWriter());
                // The CM participant is created only after its writer is registered with the
                // writers manager.
                cmParticipantsManager.create_participant();
            }
            if (cmPublishersManager != null)
                writersManager.addWriter(cmPublishersManager.getSEDPbuiltinCmPublisherWriter());
            if (cmSubscribersManager != null)
                writersManager.addWriter(cmSubscribersManager.getSEDPbuiltinCmSubscriberWriter());
        }
    }

    /**
     * Resetting the writer's unsent changes makes the SPDP announcement go out again on the next
     * send.
     */
    private class WriterRunner implements Runnable {
        @Override
        public void run() {
            DiscoveryParticipant.this.sPDPbuiltinParticipantWriter.unsent_changes_reset();
        }
    }

    /**
     * Wait for the discovery of distant {@link DiscoveryParticipant} and their
     * {@link Endpoint}s by sleeping for the configured discovery wait period.
     * 
     */
    protected void waitForDiscovery() {
        // Integer division, so 2500 ms is logged as 2 seconds.
        LOG_N.debug("Waiting {} seconds for DDSI discovery", config.PARTICIPANT_DISCOVERY_WAIT_PERIOD.value
                .getDuration(TimeUnit.MILLISECONDS) / 1000);
        try {
            // An interrupt ends the wait early and is not rethrown.
            Thread.sleep(config.PARTICIPANT_DISCOVERY_WAIT_PERIOD.value.getDuration(TimeUnit.MILLISECONDS));
        } catch (InterruptedException e) {
        }
    }

    public void logNetworkingStatus(Logger log, String name) {
        // Returns before any string building when info logging is off.
        if (!log.isInfoEnabled())
            return;
        StringBuffer sb = new StringBuffer();
        log.info("{} uses networking interface: {}", name, netManager.getInterface());

        // Empty lists are skipped. The buffer is cleared before each list is written.
        if (metatrafficMulticastLocatorList.length > 0) {
            sb.setLength(0);
            for (int i = 0; i < metatrafficMulticastLocatorList.length; i++)
                sb.append(metatrafficMulticastLocatorList[i] + "  ");
            log.info("{} listens Discovery protocol on multicast IP: {}", name, sb);
        }

        if (metatrafficUnicastLocatorList.length > 0) {
            sb.setLength(0);
            for (int i = 0; i < metatrafficUnicastLocatorList.length; i++)
                sb.append(metatrafficUnicastLocatorList[i] + "  ");
            log.info("{} listens Discovery protocol on unicast IP  : {}", name, sb);
        }

        if (defaultMulticastLocatorList.length > 0) {
            sb.setLength(0);
            for (int i = 0; i < defaultMulticastLocatorList.length; i++)
                sb.append(defaultMulticastLocatorList[i] + "  ");
            log.info("{} listens Data protocol on multicast IP     : {}", name, sb);
        }

        if (defaultUnicastLocatorList.length > 0) {
            sb.setLength(0);
            for (int i = 0; i < defaultUnicastLocatorList.length; i++)
                sb.append(defaultUnicastLocatorList[i] + "  ");
            log.info("{} listens Data protocol on unicast IP       : {}", name, sb);
        }
    }

    /*
     * Termination
     */
    /**
     * Terminates this participant: announces its disposal to the remote
     * participants, terminates the managers, stops the timer and closes all
     * channels.
     */
    @Override
    public void terminate() {
        LOG_E.debug("Stopping Participant '{}' with GUID: {} ...", this.toString(), guid_t);
        // The periodic resend is cancelled first so no further announcement follows the dispose
        // message. purge() drops the cancelled task from the timer queue.
        if (spdpPeriodicTask != null) {
            spdpPeriodicTask.cancel(true);
            spdpPeriodicTask = null;
            timer.purge();
        }
        CacheChange a_change = new CacheChange(config);
        // If initCommunication never ran there is no writer, and no dispose is sent.
        if (null != sPDPbuiltinParticipantWriter) {
            a_change.writerGuid = sPDPbuiltinParticipantWriter.guid_t;
            SPDPdiscoveredParticipantData data = new SPDPdiscoveredParticipantData();
            data.keyHash = guid_t;
            data.statusInfo = 3; // disposed and unregistered
            a_change.setData_value(data);
            sPDPbuiltinParticipantWriter.sendChange(a_change);
        }

        // The CM participant is deleted only if it was published, matching its creation in
        // initCommunication.
        if (cmParticipantsManager != null && config.PUBLISH_CM_TOPICS.value) {
            cmParticipantsManager.delete_participant();
        }
        // Managers are terminated after the dispose was handed to the writer, and before the timer
        // stops and the channels close.
        writersManager.terminate();
        readersManager.terminate();
        topicsManager.terminate();

        if (cmParticipantsManager != null)
            cmParticipantsManager.terminate();
        if (cmPublishersManager != null)
            cmPublishersManager.terminate();
        if (cmSubscribersManager != null)
            cmSubscribersManager.terminate();

        // Waits at most one second for timer tasks to end; an interrupt skips the rest of the
        // wait.
        timer.shutdownNow();
        try {
            timer.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }

        // Channels are closed last, since the dispose message and manager shutdown may still use
        // them.
        channelsManager.closeAll();
        LOG_E.info("Deleted Participant '{}' with GUID: {}", this.toString(), guid_t);
    }

    /**
     * @return the metatrafficUnicastLocatorList
     */
    @Override
    public Locator[] getMetatrafficUnicastLocatorList() {
        return metatrafficUnicastLocatorList;
    }

}
