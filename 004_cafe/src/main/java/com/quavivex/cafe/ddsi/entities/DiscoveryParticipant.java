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
import com.quavivex.cafe.ddsi.utils.PublicLocators;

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
 * This class represents the DDSI participant that is used as discovery mechanism in the DDSI-RTPS protocol.
 * 
 * These participants enable the discovery of the communication endpoints (Publishers, Subscribers) that are available in the system, for each domain.
 * The user data is communicated in DDSI between the communication endpoints and not between the discovery Participants. The discovery participants
 * know the existence and the behavior (QoS) of all the communication endpoints of the domain.
 *
 * They create channels to the network and the built-in entities that handle discovery.
 * 
 */
public class DiscoveryParticipant <PubManager extends PublicationsManager, SubManager extends SubscriptionsManager, TopManager extends TopicsManagerInterface> extends AbstractDiscoveryParticipant<PubManager, SubManager, TopManager> {

	private final static Logger LOG_N = Loggers.LOGGER_NETWORK; // logging facility
	private final static Logger LOG_E = Loggers.LOGGER_ENTITES; // logging facility

	// The following primary checks MUST be successful before any other action is taken when creating a participant
	// including logging.
	public static boolean primaryChecks() {
		// Returns the charset check result unchanged. Callers decide whether creation may proceed.
		return StringHelper.checkCharsets();
	}

	/* RTPS properties */
	public byte[] protocolVersion = ProtocolVersion_t.PROTOCOL_VERSION_2_1; // PROTOCOLVERSION

	public Locator [] defaultUnicastLocatorList = { }; // LOCATOR_LIST
	public Locator [] defaultMulticastLocatorList = { }; // LOCATOR_LIST

	public Locator [] metatrafficMulticastLocatorList = { }; // LOCATOR_LIST
	public Locator [] metatrafficUnicastLocatorList = { }; // LOCATOR_LIST

	/* DiscoveryParticipant properties */
	public List<Endpoint> endpoints = new CopyOnWriteArrayList<Endpoint>(); // the collection of all the available endpoints
	public SPDPbuiltinParticipantWriter sPDPbuiltinParticipantWriter; // the Writer object associated with this participant

	private ScheduledFuture<?> spdpPeriodicTask = null;// the task that runs at the appropriate period

	public SPDPbuiltinParticipantReader sPDPbuiltinParticipantReader;// the Reader object associated with this participant

	/* =================================================================================
	 * 							Public methods
	 * =================================================================================*/	
	/**
	 * The constructor for a DiscoveryParticipants object.
	 * It receives the domain with which this participant is associated as well as a list
	 * of configuration parameters.
	 * 
	 * @param domain_ID
	 * @param configValues
	 * @param pubManager
	 * @param subManager
	 * @param topManager
	 * @throws DDSIException 
	 */
	public DiscoveryParticipant(int domain_ID, Properties configValues, PubManager pubManager, SubManager subManager, TopManager topManager) throws DDSIException {
		this(domain_ID,new DDSIConfiguration(configValues),pubManager,subManager,topManager);
	}

	public DiscoveryParticipant(int domain_ID, DDSIConfiguration c, PubManager pubManager, SubManager subManager, TopManager topManager) throws DDSIException {
		super(domain_ID,c,null);

		// The inherited participant field refers back to this object. startCommunication reads the
		// configuration through it.
		this.participant = this;
		
		// Connections
		this.channelsManager = tcp ?
				new TcpChannelsManager(this, getGUID_t(), new DataProcessor(this),new AckNackProcessor(this))
				: new UdpChannelsManager(this, getDiscoveryMulticastPort(), new DataProcessor(this),new AckNackProcessor(this)) ;
		
		this.writersManager = pubManager;
		
		this.readersManager = subManager ;

		this.topicsManager = topManager ;
	}
	
	/* =================================================================================
	 * 							Builtin endpoints 
	 * =================================================================================*/
		
	@Override
	public SPDPbuiltinParticipantReader getSPDPbuiltinParticipantReader() {
		return sPDPbuiltinParticipantReader;
	}
	
	@Override
	public SPDPbuiltinParticipantWriter getSPDPbuiltinParticipantWriter() {
		return sPDPbuiltinParticipantWriter;
	}

	
	/* =================================================================================
	 * 							Startup elements
	 * =================================================================================*/
	public int getDiscoveryUnicastPort(){
		// In TCP mode the port is fixed by configuration. In UDP mode it is PB + DG*domain + d1 +
		// PG*participant. With PB=7400, DG=250, d1=10 and PG=2, domain 1 participant 0 gives 7660
		// and participant 1 gives 7662.
		if (tcp) return config.SPDP_TCP_PORT.value.intValue();
		else return config.SPDP_PB.value.intValue() + config.SPDP_DG.value.intValue()*domainId + config.SPDP_d1.value.intValue() + config.SPDP_PG.value.intValue()*participantId;
	}
	public int getUserUnicastPort(){
		if (tcp) return config.DATA_TCP_PORT.value.intValue();
		else return config.SPDP_PB.value.intValue() + config.SPDP_DG.value.intValue()*domainId + config.SPDP_d3.value.intValue() + config.SPDP_PG.value.intValue()*participantId;
	}
	/**
	 * participantId is not part of the formula, so every participant of a domain shares this port.
	 * With the numbers above and d0=0, domain 1 gives 7650.
	 */
	public int getDiscoveryMulticastPort(){
		return config.SPDP_PB.value.intValue() + config.SPDP_DG.value.intValue()*domainId + config.SPDP_d0.value.intValue();
	}
	public int getUserMulticastPort(){
		return config.SPDP_PB.value.intValue() + config.SPDP_DG.value.intValue()*domainId + config.SPDP_d2.value.intValue();
	}

	private void createDiscoveryUnicastChannel() throws CreationException{
		Locator[] locators = channelsManager.createUnicastIncommingChannel(getDiscoveryUnicastPort());
		// Update the meta-traffic unicast locator object
		if (locators == null || locators.length == 0){
			LOG_N.warn("Unable to open socket for metatraffic unicast incomming messages. Will use no metatraffic unicast locator");
		}
		// With non-local public locators, the configured addresses are announced instead of the
		// ones actually opened. The opened channel still listens either way.
		if (((PublicLocators) config.PUBLIC_LOCATORS.value).local) metatrafficUnicastLocatorList = locators;
		else metatrafficUnicastLocatorList = ((PublicLocators) config.PUBLIC_LOCATORS.value).locators.toArray(new Locator[((PublicLocators) config.PUBLIC_LOCATORS.value).locators.size()]);
	}
	private void createUserUnicastChannel() throws CreationException{
		Locator[] locators = channelsManager.createUnicastIncommingChannel(getUserUnicastPort());
		// Update the default user unicast locator object
		if (locators == null || locators.length == 0){
			LOG_N.warn("Unable to open socket for default user unicast incomming messages. Will use no default user unicast locator");
		}
		// Same rule as for discovery: non-local DATA_PUBLIC_LOCATORS replace the opened user
		// locators in what is announced.
		if (((PublicLocators) config.DATA_PUBLIC_LOCATORS.value).local) defaultUnicastLocatorList = locators;
		else defaultUnicastLocatorList = ((PublicLocators) config.DATA_PUBLIC_LOCATORS.value).locators.toArray(new Locator[((PublicLocators) config.DATA_PUBLIC_LOCATORS.value).locators.size()]);
	}
	private void createDiscoveryMulticastChannel() throws CreationException{
		InetAddress multicastAddress;
		try {
			multicastAddress = InetAddress.getByName(config.SPDP_MULTICAST_IP.value);
			// A non-multicast address is rejected before any socket is opened. A failed name
			// lookup is wrapped with its cause.
			if (!multicastAddress.isMulticastAddress()) throw new CreationException("Cannot create multicast Discovery channel with non-multicast IP: " +config.SPDP_MULTICAST_IP.value);
		} catch (UnknownHostException e) {
			throw new CreationException("Cannot create multicast Discovery channel with " +config.SPDP_MULTICAST_IP.value, e);
		}
		ArrayList<NetworkInterface> list = new ArrayList<NetworkInterface>(1);
		list.add(netManager.getInterface());
		// There is exactly one multicast locator, bound on the single interface chosen by
		// netManager.
		Locator locator =  channelsManager.createMulticastIncommingChannel(multicastAddress, getDiscoveryMulticastPort(), list);
		// Update the meta-traffic multicast Locator 
		metatrafficMulticastLocatorList = new Locator[1];
		metatrafficMulticastLocatorList[0] = locator;
		LOG_N.trace("Will use metatraffic multicast locator: {}", locator);
	}

	private void createUserMulticastChannel() throws CreationException{
		InetAddress multicastAddress;
		try {
			// The byte form of the configured address is used, so no name lookup happens here.
			multicastAddress =  InetAddress.getByAddress(config.SPDP_MULTICAST_IP.bytesValue);
			if (!multicastAddress.isMulticastAddress()) throw new CreationException("Cannot create multicast User channel with non-multicast IP: " +config.SPDP_MULTICAST_IP.value);
		} catch (UnknownHostException e) {
			throw new CreationException("Cannot create multicast Discovery channel with " +config.SPDP_MULTICAST_IP.value, e);
		}

		ArrayList<NetworkInterface> list = new ArrayList<NetworkInterface>(1);
		list.add(netManager.getInterface());
		Locator locator = channelsManager.createMulticastIncommingChannel(multicastAddress, getUserMulticastPort(), list);
		// Update the default multicast Locator
		defaultMulticastLocatorList = new Locator[1];
		defaultMulticastLocatorList[0] = locator;
		LOG_N.trace("Will use default user multicast locator: {}",locator);
	}
	/**
	 *  This method implements the participant-level state machine.
	 *  All services are created (e.g. openning sockets) and the built-in entities start announcing this participant.
	 *  Afterwards, the {@link DiscoveryParticipant} is considered to be in the operating state.
	 * @throws DDSIException 
	 */
	@Override
	public DiscoveryParticipant<PubManager, SubManager, TopManager> startCommunication() throws DDSIException{
		// =========== Open ports and create data objects ================

		//---------- Discovery traffic unicast
		createDiscoveryUnicastChannel();
		// A separate user unicast channel is opened in UDP mode when DATA_UDP_PORTS_OPEN is set,
		// or in either mode when DATA_TCP_PORT is non-negative and differs from SPDP_TCP_PORT.
		// Otherwise user data shares the discovery unicast locators, as the same array.
		if ((!tcp && getConfig().DATA_UDP_PORTS_OPEN.value) || (getConfig().DATA_TCP_PORT.value >= 0 && getConfig().DATA_TCP_PORT.value.intValue() != getConfig().SPDP_TCP_PORT.value.intValue())) {
			createUserUnicastChannel();
		}else{
			defaultUnicastLocatorList = metatrafficUnicastLocatorList; // use the same
		}
		// -------- Discovery traffic multicast (if not in TCP mode)
		if (!tcp) {

			// --------- Use the default multicast IP Address -------------------

			createDiscoveryMulticastChannel();
			if (getConfig().DATA_UDP_PORTS_OPEN.value) {
				createUserMulticastChannel();
			}
		}

		// ----- Log network state ----
		logNetworkingStatus(LOG_N, this.toString());


		// =========== Declare object's state (builtin entities at this step ============
		int builtinEndPointSet = 12351;

		// Subscribing adds 2|8|0x20 = 0x2A and publishing adds 1|4|0x10 = 0x15. With both flags
		// set the CM set is 0x3F = 63, and with neither it stays 0.
		int builtinCMEndPointSet = 0;
		if (config.SUBSCRIBE_CM_TOPICS.value) {
			builtinCMEndPointSet |= 2 | 8 | 0x20;
		}
		if (config.PUBLISH_CM_TOPICS.value) {
			builtinCMEndPointSet |= 1 | 4 | 0x10;
		}
		// The announcement captures the locator arrays as they stand now, so every channel must be
		// created first. In TCP mode both multicast lists are passed as null rather than empty.
		SPDPdiscoveredParticipantData data;
		if (!tcp) data = new SPDPdiscoveredParticipantData (guid_t,protocolVersion,builtinEndPointSet,builtinCMEndPointSet,false,
				vendorId,metatrafficMulticastLocatorList,metatrafficUnicastLocatorList,defaultMulticastLocatorList,defaultUnicastLocatorList,
				0,config.OWN_PARTICIPANT_LEASE_DURATION.value);
		else data = new SPDPdiscoveredParticipantData (guid_t,protocolVersion,builtinEndPointSet,builtinCMEndPointSet,false,
				vendorId,null,metatrafficUnicastLocatorList,null,defaultUnicastLocatorList,
				0,config.OWN_PARTICIPANT_LEASE_DURATION.value);
		// ================ Create DDSI built-in entities ===================
		// 1. Create the built-in Reader
		sPDPbuiltinParticipantReader = new SPDPbuiltinParticipantReader(guid_t.getGuidPrefix(), defaultUnicastLocatorList,defaultMulticastLocatorList,this);
		// The SEDP subscriptions reader comes from the publications manager, and the matching
		// writer comes from the subscriptions manager. This crosses on purpose with the manager
		// each one is added to.
		readersManager.addReader(writersManager.getSEDPbuiltinSubscriptionsReader());
		readersManager.addReader(sPDPbuiltinParticipantReader);
		readersManager.addReader(topicsManager.getSEDPbuiltinTopicsReader());
		if (participant.config.SUBSCRIBE_CM_TOPICS.value ) {
			if (cmParticipantsManager != null ) readersManager.addReader( cmParticipantsManager.getSEDPbuiltinCmParticipantReader());
			if (cmPublishersManager != null ) readersManager.addReader( cmPublishersManager.getSEDPbuiltinCmSubscriberReader());
			if (cmSubscribersManager != null ) readersManager.addReader( cmSubscribersManager.getSEDPbuiltinCmPublisherReader());
		}
		// 2. Create the SPDP built-in Writer
		sPDPbuiltinParticipantWriter = new SPDPbuiltinParticipantWriter(guid_t.getGuidPrefix(), defaultUnicastLocatorList, defaultMulticastLocatorList,this);
		CacheChange change = new CacheChange(config);
		change.setData_value(data);
		// The first announcement goes out immediately, after all built-in readers are registered.
		// The periodic task then starts with zero initial delay, and each following run waits the
		// resend period after the previous one ends.
		sPDPbuiltinParticipantWriter.sendChange(change); // send data for the 1st time
		
		// keep sending periodic messages until the object is closed
		spdpPeriodicTask = timer.scheduleWithFixedDelay(new WriterRunner(), 0, config.SPDP_WRITER_RESEND_PERIOD.value.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);

		// add all other builtin Writers
		writersManager.addWriter( readersManager.getSEDPbuiltinSubscriptionsWriter());
		writersManager.addWriter( topicsManager.getSEDPbuiltinTopicsWriter());
		if (participant.config.PUBLISH_CM_TOPICS.value ) {
			if (cmParticipantsManager != null ) {
				// The CM participant is created only after its writer is registered, so its
				// creation can be published.
				writersManager.addWriter( cmParticipantsManager.getSEDPbuiltinCmParticipantWriter());
				// Create CM participant
				cmParticipantsManager.create_participant();
			}
			if (cmPublishersManager != null ) writersManager.addWriter( cmPublishersManager.getSEDPbuiltinCmPublisherWriter());
			if (cmSubscribersManager != null )  writersManager.addWriter(cmSubscribersManager.getSEDPbuiltinCmSubscriberWriter());
		}

		// 0. Wait for discoveryAnnouncement ----------------------------------------------------------------------------------------
		LOG_N.debug("Waiting {} seconds for DDSI discovery" , config.PARTICIPANT_DISCOVERY_WAIT_PERIOD.value.getDuration(TimeUnit.MILLISECONDS)/1000);
		// This blocks the caller for the whole discovery wait period. An interrupt ends the wait
		// early and is swallowed.
		try { Thread.sleep(config.PARTICIPANT_DISCOVERY_WAIT_PERIOD.value.getDuration(TimeUnit.MILLISECONDS)); } catch (InterruptedException e1) {/* Don't bother */}

		return this;
	}

	public void logNetworkingStatus(Logger log, String name) {
		// Returns early so no strings are built when info logging is off. Each list must be
		// non-null, and empty lists are skipped.
		if (!log.isInfoEnabled()) return;
		StringBuffer sb = new StringBuffer();
		// -- Log network status
		log.info("{} uses networking interface: {}",name,netManager.getInterface());

		if (metatrafficMulticastLocatorList.length > 0) {
			sb.setLength(0);
			for (int i = 0; i< metatrafficMulticastLocatorList.length; i++)	sb.append(metatrafficMulticastLocatorList[i] + "  ");
			log.info("{} listens Discovery protocol on multicast IP: {}",name,sb);
		}
		if (metatrafficUnicastLocatorList.length > 0) {
			sb.setLength(0);
			for (int i = 0; i< metatrafficUnicastLocatorList.length; i++) sb.append(metatrafficUnicastLocatorList[i]+"  ");
			log.info("{} listens Discovery protocol on unicast IP  : {}",name, sb);
		}
		if (defaultMulticastLocatorList.length > 0) {
			sb.setLength(0);
			for (int i = 0; i< defaultMulticastLocatorList.length; i++) sb.append(defaultMulticastLocatorList[i]+"  ");
			log.info("{} listens Data protocol on multicast IP     : {}",name,sb);
		}
		if (defaultUnicastLocatorList.length > 0) {
			sb.setLength(0);
			for (int i = 0; i< defaultUnicastLocatorList.length; i++) sb.append(defaultUnicastLocatorList[i] + "  ");
			log.info("{} listens Data protocol on unicast IP       : {}",name,sb);
		}
	}

	/**
	 * Short log name, for example participant 3 gives "P3".
	 */
	@Override
	public String toString () {return "P"+participantId;}

	/* =================================================================================
	 *                         periodic operations
	 * =================================================================================*/
	
	/**
	 * Task that runs periodically and re-sends the SPDP message.
	 *
	 */
	private class WriterRunner implements Runnable{
		@Override
		public void run() {
			// Marking the changes as unsent again makes the writer resend the current announcement
			// rather than build a new one.
			sPDPbuiltinParticipantWriter.unsent_changes_reset();
		}
	}

	/* =================================================================================
	 *                         Shutdown
	 * =================================================================================*/
	
	/**
	 * This method implements the participant-level state machine.
	 * The managers are terminated and all channels are closed.
	 * Afterwards, the {@link DiscoveryParticipant} is considered to be in closed state, and will be garbage collected
	 * when it becomes unreferenced.
	 */
	@Override
	public void terminate() {
		LOG_E.debug("Stopping Participant '{}' with GUID: {} ...",this, guid_t);
		// ============= Kill SPDP Writer periodic task ================
		if(spdpPeriodicTask != null) {
			spdpPeriodicTask.cancel(true);
			spdpPeriodicTask = null;
			timer.purge();
		}
		// ================ Dispose self from the discovery data ==================================
		CacheChange change = new CacheChange(config);
		change.writerGuid = sPDPbuiltinParticipantWriter.guid_t;
		SPDPdiscoveredParticipantData data = new SPDPdiscoveredParticipantData();
		data.keyHash = this.guid_t;
		data.statusInfo = 3; // disposed and unregistered
		change.setData_value(data);
		sPDPbuiltinParticipantWriter.sendChange(change);
		
		// ========= Delete CM participant ===============
		if (cmParticipantsManager != null && config.PUBLISH_CM_TOPICS.value) cmParticipantsManager.delete_participant();
		
		// ================ Terminate Readers and Writers ====================================
		this.writersManager.terminate();
		this.readersManager.terminate();
		this.topicsManager.terminate();
		if (this.cmParticipantsManager != null) this.cmParticipantsManager.terminate();
		if (this.cmPublishersManager != null) this.cmPublishersManager.terminate();
		if (this.cmSubscribersManager != null) this.cmSubscribersManager.terminate();
		
		
		// The timer is stopped before the channels are closed. An interrupt during the one-second
		// wait is swallowed, so terminate never throws it.
		timer.shutdownNow();
		try { timer.awaitTermination(1, TimeUnit.SECONDS); } catch (InterruptedException e) { /* Don't bother */}

		// Channels close last because every earlier step may still send through them.
		channelsManager.closeAll();

		LOG_E.info("Deleted Participant '{}' with GUID: {}" ,this, guid_t);
	}


}
