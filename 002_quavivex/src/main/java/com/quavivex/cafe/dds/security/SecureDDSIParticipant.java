/*
 * Participant that puts security gates on discovery. Each SPDP announcement goes through
 * renewLeaseAndMatchBuiltinEndpoints. The participant itself and allowed unsecured peers go
 * straight to the base matching. Secured newcomers are marked pending, given SPDP and stateless
 * handshake proxies, and handed to the AuthenticationStateMachinesManager. When authentication
 * succeeds, acceptAuthenticatedParticipant validates permissions, performs the base matching,
 * registers the peer with the crypto plugin, matches the volatile secure endpoints and pushes
 * participant crypto tokens to the peer. The secure builtin endpoints must be created by
 * startCommunication before any of this runs, because the matching code synchronizes on them.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIQueueHistoryCache;
import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.entities.BestEffortReaderProxy;
import com.quavivex.cafe.ddsi.entities.BestEffortWriterProxy;
import com.quavivex.cafe.ddsi.entities.DiscoveryParticipant;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.entities.ReaderProxy;
import com.quavivex.cafe.ddsi.entities.ReadersManager;
import com.quavivex.cafe.ddsi.entities.ReliableReaderProxy;
import com.quavivex.cafe.ddsi.entities.ReliableWriterProxy;
import com.quavivex.cafe.ddsi.entities.SPDPbuiltinParticipantReader;
import com.quavivex.cafe.ddsi.entities.StatelessBesteffortReader;
import com.quavivex.cafe.ddsi.entities.TopicsManager;
import com.quavivex.cafe.ddsi.entities.WriterProxy;
import com.quavivex.cafe.ddsi.entities.WritersManager;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.DurabilityImpl;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.MessageIdentity;
import org.slf4j.Logger;

public class SecureDDSIParticipant extends Participant {
	private static final Logger AUTH_LOG = Loggers.LOGGER_AUTHENTICATION;
	private static final Logger CRYP_LOG = Loggers.LOGGER_CRYPTO;
	/**
	 * Holds the security plugins and the local handles and tokens; the constructor installs an
	 * AuthenticationListenerImpl as its pendingHandler so authentication results come back to this
	 * participant.
	 */
	public SecurityPluginHolder pluginsData;
	/**
	 * GUIDs of secured participants that SPDP has announced but that are not yet accepted;
	 * membership decides whether handshake matching still has to be done, so it happens once per
	 * participant.
	 */
	public Set<GUID_t> pendingRemoteParticipants;
	/**
	 * Crypto tokens of a remote endpoint that came before the local endpoint matched it, keyed by
	 * pendingTokensKey(local, remote). The crypto managers apply them when the match happens.
	 */
	public final Map<String, List<DataHolder>> pendingCryptoTokens = new ConcurrentHashMap<String, List<DataHolder>>();

	/**
	 * Key is the local GUID's string form, a slash, then the remote one, so the order matters: (A,
	 * B) and (B, A) give different keys.
	 */
	static String pendingTokensKey(GUID_t localEndpoint, GUID_t remoteEndpoint) {
		return localEndpoint + "/" + remoteEndpoint;
	}
    /**
     * These builtin security endpoints and authManager stay null until createSecureBuiltinEntities
     * runs, so the getters below return null before startCommunication.
     */
    private StatelessBesteffortReader builtinParticipantStatelessMessageReader;
    private BuiltinParticipantStatelessMessageWriter builtinParticipantStatelessMessageWriter;
    private BuiltinParticipantVolatileMessageSecureReader builtinParticipantVolatileMessageSecureReader;
    private BuiltinParticipantVolatileMessageSecureWriter builtinParticipantVolatileMessageSecureWriter;
    private VolatileMessageSecureReaderHistoryCache volatileMessageSecureReaderCache;
    private AuthenticationStateMachinesManager authManager;

	public StatelessBesteffortReader getBuiltinParticipantStatelessMessageReader() {
		return builtinParticipantStatelessMessageReader;
	};
	public BuiltinParticipantStatelessMessageWriter getBuiltinParticipantStatelessMessageWriter() {
		return builtinParticipantStatelessMessageWriter;
	}
	public BuiltinParticipantVolatileMessageSecureReader getBuiltinParticipantVolatileMessageSecureReader() {
		return builtinParticipantVolatileMessageSecureReader;
	}
	public BuiltinParticipantVolatileMessageSecureWriter getBuiltinParticipantVolatileMessageSecureWriter() {
		return builtinParticipantVolatileMessageSecureWriter;
	}
	
	public SecureDDSIParticipant(int domain_ID, int participantId, byte[] guidPrefix, DDSIConfiguration config, SecurityPluginHolder plugins_data) throws DDSIException {
		super(domain_ID, participantId, guidPrefix, config);
		pluginsData = plugins_data;
		// The same listener object is stored in pluginsData and set on the authentication plugin,
		// so acceptAuthenticatedParticipant can later register identities on it through
		// pluginsData.pendingHandler.
		plugins_data.pendingHandler = new AuthenticationListenerImpl(this);
		plugins_data.authentication.setListener(plugins_data.pendingHandler);
		pendingRemoteParticipants = Collections.synchronizedSet(new HashSet<GUID_t>());
	}
	
	/* *******************************************
	 * Overridden methods from Participant
	 ******************************************* */
	@Override
	protected void setManagers()  {
		// Secure managers replace the defaults, so every user reader and writer made through the
		// create_ methods below goes through them.
		readersManager = new SecureReadersManager(this);
		writersManager = new SecureWritersManager(this);
		topicsManager = new TopicsManager(this);
	}

	@Override
	protected SPDPdiscoveredParticipantData createEmptySPDPdiscoveredParticipantData() {
		// Every SPDP record is of the secure subtype, and the casts in
		// renewLeaseAndMatchBuiltinEndpoints and createSPDPdiscoveredParticipantData rely on that.
		return new SPDPdiscoveredParticipantDataSecure();
	}
	
	/* *******************************************
	 * New methods for Secure Participant
	 ******************************************* */
	private void addMatchingHandhsakeEndpoints(SPDPdiscoveredParticipantData participant_data) {
		// Builds the remote GUIDs from the peer's GUID prefix plus the fixed stateless entity IDs,
		// then adds best-effort proxies to the local stateless writer and reader; both proxies
		// share this empty QoS map.
		TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<>();
		
		// Remote stateless message reader entity id
		GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(), EntityId_t.ENTITYID_P2P_BUILTIN_PARTICIPANT_STATELESS_READER);
		// Add BuiltinParticipantStatelessMessageReader  to the writer
		synchronized(builtinParticipantStatelessMessageWriter) {
			// The lookup under the endpoint's lock makes repeated calls idempotent, so a
			// concurrent or repeated discovery of the same peer adds no second proxy.
			if(builtinParticipantStatelessMessageWriter.matched_reader_lookup(guid) == null) {
				ReaderProxy proxy = new BestEffortReaderProxy(guid, 
						participant_data.metatrafficUnicastLocatorList, 
					    participant_data.metatrafficMulticastLocatorList,
					    QoS,
						false);
				builtinParticipantStatelessMessageWriter.matched_reader_add(proxy);
			}
		}

		// Remote stateless message writer entity id
		guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(), EntityId_t.ENTITYID_P2P_BUILTIN_PARTICIPANT_STATELESS_WRITER);
		// Add BuiltinParticipantStatelessMessageWriter to the StatelessReader
		synchronized(builtinParticipantStatelessMessageReader) {
			if(builtinParticipantStatelessMessageReader.matched_writer_lookup(guid) == null) {
				WriterProxy proxy = new BestEffortWriterProxy(guid,
						participant_data.metatrafficUnicastLocatorList,
						participant_data.metatrafficMulticastLocatorList,
						QoS);
				builtinParticipantStatelessMessageReader.matched_writer_add(proxy);
			}
		}
	}
	
	private void addMatchingSecureEndpoints(SPDPdiscoveredParticipantData participant_data) {
		// Same pattern as the handshake matching, but with reliable proxies: the reader proxy uses
		// the configured writer reliability queue size and the writer proxy the reader order queue
		// size.
		TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<Parameter<?>>();
		
		// Add BuiltinParticipantVolatileSecureReader  to the writer
		GUID_t guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(), EntityId_t.ENTITYID_P2P_BUILTIN_PARTICIPANT_VOLATILE_SECURE_READER);
		synchronized(builtinParticipantVolatileMessageSecureWriter) {
			if(builtinParticipantVolatileMessageSecureWriter.matched_reader_lookup(guid) == null) {
				ReaderProxy proxy = new ReliableReaderProxy(guid, 
						participant_data.metatrafficUnicastLocatorList, 
					    participant_data.metatrafficMulticastLocatorList,
					    QoS,
					    false, null,
					    getConfig().WRITERS_RELIABILITYQUEUE_SIZE.value.intValue());
				
				builtinParticipantVolatileMessageSecureWriter.matched_reader_add(proxy);
			}
		}

		// Add BuiltinParticipantVolatileSecureWriter to the Reader
		guid = new GUID_t(participant_data.participantGUID.getGuidPrefix(), EntityId_t.ENTITYID_P2P_BUILTIN_PARTICIPANT_VOLATILE_SECURE_WRITER);
		synchronized(builtinParticipantVolatileMessageSecureReader) {
			if(builtinParticipantVolatileMessageSecureReader.matched_writer_lookup(guid) == null) {
				WriterProxy proxy = new ReliableWriterProxy(guid, 
						participant_data.metatrafficUnicastLocatorList, 
					    participant_data.metatrafficMulticastLocatorList,
					    participant.getConfig().READERS_ORDERQUEUE_SIZE.value.intValue(),
					    QoS);
				builtinParticipantVolatileMessageSecureReader.matched_writer_add(proxy);
			}
		}
	}
	
	/**
	 * Decision order: the participant's own GUID goes to the base method; a peer with no identity
	 * token is matched only if unauthenticated participants are allowed, else it is dropped with
	 * no lease; a known secured peer has its lease renewed and its pending mark cleared; an
	 * unknown secured peer is marked pending, matched for SPDP and handshake once, then checked by
	 * the authentication manager.
	 */
	@Override
	protected void renewLeaseAndMatchBuiltinEndpoints(
			SPDPbuiltinParticipantReader sPDPbuiltinParticipantReader,
			SPDPdiscoveredParticipantData participant_data) {
		if(participant_data.participantGUID.equals(guid_t)) {
			super.renewLeaseAndMatchBuiltinEndpoints(sPDPbuiltinParticipantReader, participant_data);
			return;
		}
		
		// Presence of identity_token is what sorts a peer into the secured path;
		// createSPDPdiscoveredParticipantData below sets it on this participant's own
		// announcements.
		if(((SPDPdiscoveredParticipantDataSecure)participant_data).identity_token == null) { // The new Participant have not announced its IdentityToken
			if(pluginsData.participantSecAttributes.allowUnauthenticatedParticipants) {
				AUTH_LOG.trace("Remote Participant {} is not secured, but the plugin allow unauthenticated Participants", participant_data.participantGUID);
				super.renewLeaseAndMatchBuiltinEndpoints(sPDPbuiltinParticipantReader, participant_data);
			}
			else {
				AUTH_LOG.trace("Remote Participant {} is not secured, ignore it", participant_data.participantGUID);
			}
			return;
		}
		try {
			// This is a secured Participant
			if(remote_participants.get(participant_data.participantGUID)!=null) { // This is an existing Participant
				AUTH_LOG.trace("Remote Participant {} is already authenticated, renew its lease", participant_data.participantGUID);
				super.renewLeaseAndMatchBuiltinEndpoints(sPDPbuiltinParticipantReader, participant_data); // Renew its lease
				if(pendingRemoteParticipants.contains(participant_data.participantGUID)) {
					pendingRemoteParticipants.remove(participant_data.participantGUID);
				}
			}
			else {
				AUTH_LOG.trace("Remote Participant {} is not yet authenticated, wait for its authentication", participant_data.participantGUID);
				// This is a new Participant which is not yet authenticated
				if(!pendingRemoteParticipants.contains(participant_data.participantGUID)) { // So its endpoints are matched only once
					pendingRemoteParticipants.add(participant_data.participantGUID); // Mark the Participant as pending
					
					// Create proxy for SPDPbuiltinParticipantWriter(local) -> SPDPbuiltinParticipantReader(remote)
					TLongObjectMap<Parameter<?>> spdpProxyQoS = new TLongObjectHashMap<Parameter<?>>(1); // Remote SPDP reader registered with TRANSIENT_LOCAL durability
					spdpProxyQoS.put(PID.PID_DURABILITY, new Parameter<DurabilityImpl>(PID.PID_DURABILITY,(DurabilityImpl) new DurabilityImpl().withTransientLocal()));
					participant.getSPDPbuiltinParticipantWriter().matched_reader_add(
							new BestEffortReaderProxy(new GUID_t(participant_data.participantGUID.getGuidPrefix(), EntityId_t.ENTITYID_SPDP_BUILTIN_PARTICIPANT_READER), 
									participant_data.metatrafficUnicastLocatorList,
									participant_data.metatrafficMulticastLocatorList,
									spdpProxyQoS,
									participant_data.expectsInlineQos));
					addMatchingHandhsakeEndpoints(participant_data);
				}
				// Called for every announcement of a peer that is not yet authenticated, not only
				// the first, while the proxy setup above is done once.
				authManager.CheckRemoteParticipant((SPDPdiscoveredParticipantDataSecure)participant_data);
			}
		}
		catch(org.omg.dds.security.SecurityException e) {
			AUTH_LOG.error("{} get a SecurityException checking validity of remote Participant {} : {}",this, participant_data.participantGUID, e.getMessage());
		}
	}
	
	/**
	 * Runs the full acceptance only when the peer is not already in remote_participants; a
	 * duplicate call only clears the pending mark. The order holds data dependencies:
	 * permissionsHandle is set before crypto registration uses it, and cryptoHandle is set before
	 * sendCryptoTokens builds tokens from it.
	 */
	public void acceptAuthenticatedParticipant(SPDPdiscoveredParticipantDataSecure participant_data) {
		if(remote_participants.get(participant_data.participantGUID)==null) { // This is a new Participant
			AUTH_LOG.debug("{} accepts a new authenticated Participant: {}",this , participant_data.participantGUID);
			
			AUTH_LOG.trace("{} validate remote permissions for: {}", this,participant_data.participantGUID);
			participant_data.permissionsHandle = pluginsData.accessControl.validateRemotePermissions(pluginsData.authentication, 
					pluginsData.identityHandle, 
					participant_data.idHandle, 
					participant_data.permissions_token, 
					participant_data.peerPermissionsCredentialToken);
			
			AUTH_LOG.trace("{} call renewLeaseAndMatchBuiltinEndpoints for: {}", this,participant_data.participantGUID);
			super.renewLeaseAndMatchBuiltinEndpoints(sPDPbuiltinParticipantReader, participant_data); // Parent's method in charge of creating Proxies as expected
		
			// Register Identity in listener
			pluginsData.pendingHandler.addIdentity(participant_data.idHandle, participant_data);
			
			// Call crypto to register remote participant
			AUTH_LOG.trace("{} call registerMatchedRemoteParticipant for: {}", this,participant_data.participantGUID);
			// The returned handle is kept on the participant data; sendCryptoTokens and
			// invalidateParticipant both read it from there.
			participant_data.cryptoHandle = pluginsData.cryptography.registerMatchedRemoteParticipant(pluginsData.participantCryptoHandle, participant_data.idHandle, participant_data.permissionsHandle, participant_data.sharedSecret);

			// Add secure matchings, so the volatile secure writer has the remote reader when the
			// tokens are pushed
			addMatchingSecureEndpoints(participant_data);
			
			// Send cryptoTokens
			CRYP_LOG.trace("{} send CryptoTokens to: {}", this,participant_data.participantGUID);
			sendCryptoTokens(participant_data);
		}
		// Cleared whether or not the peer was new, so a late acceptance of a known peer still
		// leaves the pending set.
		pendingRemoteParticipants.remove(participant_data.participantGUID);
	}
	/**
	 * Shared zero-length array used only as the type argument for toArray, which then allocates an
	 * array of the collection's size; one instance is enough because an empty array has no
	 * contents to change.
	 */
	private static final DataHolder[] EMPTY_MESSAGE_DATA = new DataHolder[0];
	private void sendCryptoTokens(SPDPdiscoveredParticipantDataSecure participant_data) {
		// Builds a participant-level token message: destination is the peer participant, the
		// source and destination endpoint keys are GUID_UNKNOWN, and the related identity is
		// GUID_UNKNOWN with sequence 0, so it refers to no earlier message.
		Collection<DataHolder> cryptoTokens = pluginsData.cryptography.createLocalParticipantCryptoTokens(pluginsData.participantCryptoHandle, participant_data.cryptoHandle);
		ParticipantGenericMessage message = new ParticipantGenericMessage();
		message.destination_participant_key = participant_data.participantGUID;
		message.message_identity = new MessageIdentity();
		message.message_identity.sourceGuid= builtinParticipantVolatileMessageSecureWriter.getGUID_t();
		// Each message takes the writer's next message-identity sequence number, so consecutive
		// token messages from this writer get distinct identities.
		message.message_identity.sequenceNumber= builtinParticipantVolatileMessageSecureWriter.getNextMessageIdentitySequenceNumber();
		message.related_message_identity=new MessageIdentity();
		message.related_message_identity.sourceGuid=GUID_t.GUID_UNKNOWN;
		message.related_message_identity.sequenceNumber=0L;
		message.message_class_id = "dds.sec.participant_crypto_tokens";
		message.message_data = cryptoTokens.toArray(EMPTY_MESSAGE_DATA);
		message.destination_endpoint_key=GUID_t.GUID_UNKNOWN;
		message.source_endpoint_key=GUID_t.GUID_UNKNOWN;
		CRYP_LOG.debug("Participant {} sends CryptoTokens to Participant {}", getGUID_t(), participant_data.participantGUID );
		// The change is pushed through the reliable volatile secure writer, which reaches the peer
		// through the reader proxy that addMatchingSecureEndpoints just added.
		CacheChange cryptoChange = builtinParticipantVolatileMessageSecureWriter.createCacheChange(message);
		builtinParticipantVolatileMessageSecureWriter.push_change(cryptoChange);
		// Tokens go back to the plugin only after the change has been created and pushed.
		pluginsData.cryptography.returnCryptoTokens(cryptoTokens);
	}
	
	public void acceptUnauthenticatedParticipant(SPDPdiscoveredParticipantDataSecure participant_data) {
		// Base matching only, with no permission validation, crypto registration or token
		// exchange.
		AUTH_LOG.debug("{} accepts a new UN-authenticated Participant: {}",this, participant_data.participantGUID);
		super.renewLeaseAndMatchBuiltinEndpoints(sPDPbuiltinParticipantReader, participant_data); // Parent's method in charge of creating Proxies as expected
		pendingRemoteParticipants.remove(participant_data.participantGUID);
	}
	
	public void invalidateParticipant(SPDPdiscoveredParticipantDataSecure participant_data) {
		AUTH_LOG.debug("{} invalidates the Participant: {}",this, participant_data.participantGUID);
		// Unregisters the peer's crypto handle, then passes null participant data for its GUID to
		// the SPDP reader's lease renewal.
		pluginsData.cryptography.unregisterParticipant(participant_data.cryptoHandle);
		sPDPbuiltinParticipantReader.renewParticipantLease(participant_data.participantGUID, null);
	}

	@Override
    public DDSIReader create_reader(DDSITopic topic, List<QosPolicy> policies) {
        // The shorter overloads fill in a fresh DDSIQueueHistoryCache and null events manager,
        // handle and name (or the name given), and all of them route to the secure readers manager
        // created in setManagers.
        return create_reader(topic, policies, new DDSIQueueHistoryCache(), null, null, null);
    }

    @Override
    public DDSIReader create_reader(DDSITopic topic, List<QosPolicy> policies, String readerName) {
        return create_reader(topic, policies, new DDSIQueueHistoryCache(), null, null, readerName);
    }

    @Override
    public DDSIReader create_reader(DDSITopic topic, List<QosPolicy> policies, DDSIReaderHistoryCache cache,
                                    DDSIReaderEventsManager eventsManager, InstanceHandle subscriberHandle, String readerName) {
        return readersManager.create_reader(topic, policies, cache, eventsManager, subscriberHandle, readerName);
    }

    @Override
    public DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> policies) {
        // Same defaulting as create_reader, routed to the secure writers manager.
        return create_writer(topic, policies, new DDSIQueueHistoryCache(), null, null, null);
    }

    @Override
    public DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> policies, String writerName) {
        return create_writer(topic, policies, new DDSIQueueHistoryCache(), null, null, writerName);
    }

    @Override
    public DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> policies, DDSIWriterHistoryCache cache,
                                    DDSIWriterEventsManager eventsManager, InstanceHandle publisherHandle, String writerName) {
        return writersManager.create_writer(topic, policies, cache, eventsManager, publisherHandle, writerName);
    }
    
    @Override
    public void delete_reader(DDSIReader ddsireader) {
    		 // Deletion goes through the same managers that created the endpoints.
    		 readersManager.delete_reader(ddsireader);
    }
    
    @Override
    public void delete_writer(DDSIWriter ddsiwriter) {
    		 writersManager.delete_writer(ddsiwriter);
    }
    
	protected void createSecureBuiltinEntities() {
    		// authManager is created first because it is passed into the stateless reader's
    		// constructor below.
    		authManager = new AuthenticationStateMachinesManager(this);
    		
		// One empty QoS map is shared by all four builtin endpoints created here.
		TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<Parameter<?>>();
		
		// Create Stateless Reader and Writer
		 builtinParticipantStatelessMessageReader = new StatelessBesteffortReader(new GUID_t(getGuidPrefix(), EntityId_t.ENTITYID_P2P_BUILTIN_PARTICIPANT_STATELESS_READER),
	            										 defaultUnicastLocatorList,
	                								 defaultMulticastLocatorList,
	                								 1,
	                								 true,
	                								 QoS,
	                								 this,
	                								 authManager,
	                								 null);
	     builtinParticipantStatelessMessageWriter = new BuiltinParticipantStatelessMessageWriter(new GUID_t(getGuidPrefix(), EntityId_t.ENTITYID_P2P_BUILTIN_PARTICIPANT_STATELESS_WRITER),
      											defaultUnicastLocatorList,
      											defaultMulticastLocatorList,
      											1,
      											true,
      											QoS,
      											this,
      											new DDSIQueueHistoryCache(),
      											null);
         // Each writer is started before it is registered with the writers manager.
         builtinParticipantStatelessMessageWriter.start();
	     readersManager.addReader(builtinParticipantStatelessMessageReader);
	     writersManager.addWriter(builtinParticipantStatelessMessageWriter);
	     
	     // Create Volatile Secure Reader and Writer
	     volatileMessageSecureReaderCache = new VolatileMessageSecureReaderHistoryCache(this); 
	     // Reliable reader that takes its heartbeat response and suppression timings from the
	     // participant configuration.
	     builtinParticipantVolatileMessageSecureReader = new BuiltinParticipantVolatileMessageSecureReader(new GUID_t(getGuidPrefix(),EntityId_t.ENTITYID_P2P_BUILTIN_PARTICIPANT_VOLATILE_SECURE_READER),
				 															defaultUnicastLocatorList,
                																	defaultMulticastLocatorList,
                																	1,
                																	false,
                																	participant.getConfig().READERS_HEARTBEATRESPONSEDELAY.value,
                																	participant.getConfig().READERS_HEARTBEATSUPPRESSIONDURATION.value,
                																	QoS, this, volatileMessageSecureReaderCache,
                																	null);
	     // Reliable writer that takes its NACK response, NACK suppression and heartbeat period
	     // from the participant configuration.
	     builtinParticipantVolatileMessageSecureWriter = new BuiltinParticipantVolatileMessageSecureWriter(new GUID_t(getGuidPrefix(), EntityId_t.ENTITYID_P2P_BUILTIN_PARTICIPANT_VOLATILE_SECURE_WRITER),
				  							defaultUnicastLocatorList,
		 											defaultMulticastLocatorList,
		 											1,
		 											true,
		 											participant.getConfig().WRITERS_NACKRESPONSEDELAY.value,
		 											participant.getConfig().WRITERS_NACKSUPPRESSIONDURATION.value,
		 											participant.getConfig().WRITERS_HEARTBEATPERIOD.value, 
		 											QoS, this,
		 											new DDSIQueueHistoryCache(),
		 											null);
	     
	     builtinParticipantVolatileMessageSecureWriter.start();
	     readersManager.addReader(builtinParticipantVolatileMessageSecureReader);
	     writersManager.addWriter(builtinParticipantVolatileMessageSecureWriter);
	}

	@Override
	protected SPDPdiscoveredParticipantData createSPDPdiscoveredParticipantData(SPDPdiscoveredParticipantData data) {
		// The cast depends on createEmptySPDPdiscoveredParticipantData returning the secure
		// subtype. Adding the local identity and permissions tokens is what makes peers running
		// this class treat this participant as secured.
		SPDPdiscoveredParticipantDataSecure copy = (SPDPdiscoveredParticipantDataSecure) super.createSPDPdiscoveredParticipantData(data);
		copy.identity_token = pluginsData.identityToken;
		copy.permissions_token = pluginsData.permissionsToken;
		return copy;
	}

	@Override
	public DiscoveryParticipant<WritersManager, ReadersManager, TopicsManager> startCommunication() throws DDSIException {
		// Must come before super.startCommunication, because discovery handling synchronizes on
		// these endpoints and synchronized on a null reference throws NullPointerException.
		createSecureBuiltinEntities();
		
		super.startCommunication();
		return this;
	}
	
	@Override
	public void terminate() {
		// authManager is null when startCommunication never ran; otherwise its state machines stop
		// before the base teardown.
		if(authManager!=null)
			authManager.Stop();
		super.terminate();
		// Local identity and permission handles and tokens go back to their plugins only after the
		// base participant has terminated.
		pluginsData.authentication.returnIdentityHandle(pluginsData.identityHandle);
		pluginsData.authentication.returnIdentityToken(pluginsData.identityToken);
		pluginsData.accessControl.returnPermissionsToken(pluginsData.permissionsToken);
		pluginsData.accessControl.returnPermissionsCredentialToken(pluginsData.permissionsCredentialToken);
	}
}
