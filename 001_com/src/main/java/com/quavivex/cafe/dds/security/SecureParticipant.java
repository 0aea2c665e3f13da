/*
 * Extends a DDSI participant so that remote participants found through discovery must authenticate
 * before they are registered. registerParticipant sorts each announcement: our own passes straight
 * through; one without an identity token is registered only if the security options allow
 * unauthenticated participants; one already registered has its lease renewed; and a new secured
 * one is marked in authenticatingParticipants, sent a change, has its builtin participant
 * endpoints matched, and is handed to the handshake cache. The outcome arrives through
 * onParticipantAuthenticated, onUnauthenticatedParticipant or onParticipantInvalidated. start()
 * builds every builtin endpoint before the base start runs, because all of these paths use them.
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
import com.quavivex.cafe.ddsi.discovery.LocatorProvider;
import com.quavivex.cafe.ddsi.entities.DdsiParticipant;
import com.quavivex.cafe.ddsi.entities.DdsiParticipant2;
import com.quavivex.cafe.ddsi.entities.NullReaderProxy;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.entities.ReadersManager;
import com.quavivex.cafe.ddsi.entities.ReliableReaderProxy;
import com.quavivex.cafe.ddsi.entities.RemoteWriterProxy;
import com.quavivex.cafe.ddsi.entities.SpdpParticipantReader;
import com.quavivex.cafe.ddsi.entities.TopicsManager;
import com.quavivex.cafe.ddsi.entities.WriterProxy;
import com.quavivex.cafe.ddsi.entities.WritersManager;
import com.quavivex.cafe.ddsi.entities.ReliableReaderProxy2;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.policy.DurabilityPolicy;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.MessageIdentity;
import org.omg.dds.security.SecurityException;
import org.slf4j.Logger;

public final class SecureParticipant extends Participant {

	private static final Logger AUTH_LOG = SecurityLoggers.authLogger;
	/**
	 * Crypto-token traffic goes to the crypto logger, kept apart from authentication events.
	 */
	private static final Logger SECURITY_LOG = SecurityLoggers.cryptoLogger;
	
	/**
	 * Holds the security plugins, local handles, tokens and options; the constructor installs its
	 * identity revocation listener.
	 */
	public SecurityPluginsHolder context;
	
	/**
	 * Remote participant GUIDs whose authentication is under way; registerParticipant adds them,
	 * and lease renewal and the authenticated and unauthenticated callbacks remove them.
	 */
	public Set<GUID_t> authenticatingParticipants ;
	
	
	
	/**
	 * Builtin participant endpoints, null until createEndpoints runs in start();
	 * createBuiltinParticipantEndpoints adds one proxy per remote participant to each.
	 */
	private ReliableReaderProxy2 participantReader;
	private SecureWriterEntity participantWriter;
	
	
	
	/**
	 * Builtin secure endpoints that carry crypto tokens; createSecureEndpoints matches them per
	 * remote participant only once it is authenticated.
	 */
	private BuiltinVolatileSecureReader endpointReader;
	private SecureBuiltinWriter endpointWriter;
	
	
	private ReliableReaderProxy2 getParticipantReader() {
		return participantReader;
	}

	public final SecureWriterEntity getParticipantWriter() {
		return participantWriter;
	}

	
	
	private BuiltinVolatileSecureReader getEndpointReader() {
		return endpointReader;
	}

	public final SecureBuiltinWriter getEndpointWriter() {
		return endpointWriter;
	}

	private HeartbeatResponder heartbeatResponder;
	
	/**
	 * Handshake cache that receives the identity of each secured, unregistered participant and is
	 * told to end all handshakes on terminate.
	 */
	private HandshakeReaderCache lifecycleListener;

	
	/**
	 * Constructor for a secure DdsiParticipant
	 * @param domain the DDS Domain Id
	 * @param relativeId the participantId (unique across participant instances in the same domain)
	 * @param guidPrefix the guidprefix 
	 * @param configuration the ddsiConfiguration
	 * @param context the secureParticipant context
	 * @throws DDSIException
	 */
	public SecureParticipant(int domain, int relativeId, byte[] guidPrefix, DDSIConfiguration configuration, SecurityPluginsHolder context) throws DDSIException {
		super(domain, relativeId, guidPrefix, configuration);
		this.context = context;
		// The listener is created before it is set on the authentication plugin, so the plugin
		// never holds a missing listener.
		context.identityRevocationListener = new IdentityRevocationListener(this);
		context.authenticationPlugin.setListener(context.identityRevocationListener);
		
		// Wrapped in a synchronized set so each add, remove and contains call is atomic on its
		// own.
		authenticatingParticipants = Collections.synchronizedSet(new HashSet<GUID_t>());
	}


	@Override
	protected final void initEntities() {
		// Installs the secure factories; the create_ and delete_ overrides below cast subManager
		// and pubManager back to ReadersManager and WritersManager.
		this.subManager = new SecureReaderFactory(this);
		this.pubManager = new SecureParticipantImpl(this);
		this.topManager = new TopicsManager(this);
	}

	@Override
	protected final DiscoveredParticipantData createParticipantData() {
		// Discovery data is SecureParticipantData so that registerParticipant and
		// buildParticipantData can cast it and carry identity and permissions tokens.
		return new SecureParticipantData();
	}


	/**
	 * Create the builtin endpoints for this particpant
	 */
	private void createBuiltinParticipantEndpoints(DiscoveredParticipantData part) {
		
		
		// One empty parameter map is shared by both proxies built here.
		TLongObjectHashMap<TypedParameter> parameterHash = new TLongObjectHashMap<TypedParameter>();

		// The remote GUID prefix is paired with the same entity id as our own participantReader,
		// so the remote reader matches our participantWriter.
		GUID_t readerId = new GUID_t(part.participantGUID.getGuidPrefix(), 131527);
		
		// Locking the writer makes the check and the match one step, so a participant announced
		// twice gets one proxy.
		synchronized (participantWriter) {
			if (participantWriter.getReaderProxy(readerId) == null) {
				NullReaderProxy rproxy = new NullReaderProxy(readerId,
						part.metatrafficUnicastLocatorList,
						part.metatrafficMulticastLocatorList,
						parameterHash);
				participantWriter.matchReader(rproxy);
			}
		}

		GUID_t writerId = new GUID_t(part.participantGUID.getGuidPrefix(), 131522);
		
		synchronized (participantReader) {
			// Same check-then-add under the reader's lock, pairing our participantReader with the
			// remote participant writer.
			if (participantReader.getWriterProxy(writerId) == null) {
				RemoteWriterProxy wProxy = new RemoteWriterProxy(writerId,
						part.metatrafficUnicastLocatorList,
						part.metatrafficMulticastLocatorList,
						parameterHash);

				participantReader.addWriterProxy(wProxy);
			}
		}
		
		
		
	}
	
	/**
	 * Create the builtin Secure endpoints for this particpant
	 */
	private void createSecureEndpoints(DiscoveredParticipantData part) {
		
		TLongObjectHashMap<TypedParameter> parameterHash = new TLongObjectHashMap<TypedParameter>();

		// Entity ids match our own endpointReader and endpointWriter from createEndpoints,
		// combined with the remote GUID prefix.
		GUID_t readerId = new GUID_t(part.participantGUID.getGuidPrefix(), -16645433);
		
		synchronized (endpointWriter) {
			if (endpointWriter.getReaderProxy(readerId) == null) {
				// Unlike the participant endpoints, the secure writer gets a reliable proxy whose
				// queue size comes from WRITERS_RELIABILITYQUEUE_SIZE.
				ReliableReaderProxy rproxy = new ReliableReaderProxy(readerId,
						part.metatrafficUnicastLocatorList,
						part.metatrafficMulticastLocatorList,
						parameterHash,
						configuration.WRITERS_RELIABILITYQUEUE_SIZE.value.intValue());
				endpointWriter.matchReader(rproxy);
			}
		}

		GUID_t writerId = new GUID_t(part.participantGUID.getGuidPrefix(), -16645438);
		
		synchronized (endpointReader) {
			if (endpointReader.getWriterProxy(writerId) == null) {
				// The writer proxy's order queue is sized by READERS_ORDERQUEUE_SIZE.
				WriterProxy wProxy = new WriterProxy(writerId,
						part.metatrafficUnicastLocatorList,
						part.metatrafficMulticastLocatorList,participant.configuration.READERS_ORDERQUEUE_SIZE.value.intValue(),
						parameterHash);

				endpointReader.addWriterProxy(wProxy);
			}
		}
		
		
		
	}
	
	@Override
	protected final void registerParticipant(SpdpParticipantReader spdpReader,
			DiscoveredParticipantData data) {
	    

	    
	    // Our own announcement skips every security check.
	    if (data.participantGUID.equals(guid))  {
	    	super.registerParticipant(spdpReader, data);
	    	return;
	    }
	    // An announcement with no identity token means the remote participant does not take part
	    // in authentication.
	    if (((SecureParticipantData) data).identityDataHolder == null) {
	    	if (this.context.securityOptions.allowUnauthenticatedParticipants) {
	    		AUTH_LOG.trace("Remote Participant {} is not secured, but the plugin allow unauthenticated Participants", data.participantGUID);
	    		super.registerParticipant(spdpReader, data);
	    	}
	    	else {
	    		AUTH_LOG.trace("Remote Participant {} is not secured, ignore it", data.participantGUID);
	    	}
	    }
	    else {
	    	try {
				// A participant already in discoveredParticipants has been accepted before, so
				// only its lease is renewed and any leftover authenticating mark is cleared.
				if (discoveredParticipants.get(data.participantGUID) != null) {
					AUTH_LOG.trace("Remote Participant {} is already authenticated, renew its lease", data.participantGUID);
					super.registerParticipant(spdpReader, data);
					
					if (authenticatingParticipants.contains(data.participantGUID)) {
						authenticatingParticipants.remove(data.participantGUID);
					}
				}
				else {
					AUTH_LOG.trace("Remote Participant {} is not yet authenticated, wait for its authentication", data.participantGUID);
					
						// Only the first announcement of an unknown participant sends the change
						// and matches endpoints; repeats during the handshake only reach
						// processRemoteIdentity again.
						if (!authenticatingParticipants.contains(data.participantGUID)) {
							authenticatingParticipants.add(data.participantGUID);
							
						    // The one-entry map gives the one-off reader proxy a transient-local
						    // durability policy.
						    TLongObjectHashMap<TypedParameter> parameterHash = new TLongObjectHashMap<TypedParameter>(1);
						    DurabilityPolicy policy = new DurabilityPolicy().withTransientLocal();
						    TypedParameter<DurabilityPolicy> param = new TypedParameter<DurabilityPolicy>(29, policy);
						    parameterHash.put(29L, param);
						    
						    // locator kind 1 is UDPv4
						    if (data.metatrafficMulticastLocatorList != null && 
						    		data.metatrafficMulticastLocatorList.length >0 
						    		&& data.metatrafficMulticastLocatorList[0].getKind() == 1) {
						        
						        // The change goes directly to a throwaway proxy for the remote
						        // reader at a fixed entity id: over UDP when the first multicast
						        // locator is UDPv4, and over TCP otherwise, including when the
						        // multicast list is null or empty.
						        participant.udpWriter.sendChangeToReader(new NullReaderProxy(
						        		new GUID_t(data.participantGUID.getGuidPrefix(), 65735),
						        		data.metatrafficUnicastLocatorList,
						        		data.metatrafficMulticastLocatorList,
						        		parameterHash));
						    }
						    else {
						        participant.tcpWriter.sendChangeToReader(new NullReaderProxy(
						        		new GUID_t(data.participantGUID.getGuidPrefix(), 65735),
						        		data.metatrafficUnicastLocatorList,
						        		data.metatrafficMulticastLocatorList,
						        		parameterHash));
						    }
						    
							// Participant endpoints are matched before authentication because
							// participantReader feeds the handshake cache.
							createBuiltinParticipantEndpoints(data);

						}
					
					// Runs for every announcement of a secured participant that is not yet
					// registered, repeats included.
					lifecycleListener.processRemoteIdentity((SecureParticipantData) data);
				}
			} catch (SecurityException e) {
				AUTH_LOG.error("{} get a SecurityException checking validity of remote Participant {} : {}",
						this,
						data.participantGUID,
						e.getMessage());
			}
	    }
	}
	
	/**
	 * @param participantData a new authenticated Participant
	 */
	public final void onParticipantAuthenticated(SecureParticipantData participantData) {
		// Registration runs once per GUID; a repeated callback for a participant that is already
		// registered only clears its authenticating mark.
		if (discoveredParticipants.get(participantData.participantGUID) == null) {
			AUTH_LOG.debug("{} accepts a new authenticated Participant: {}",this, participantData.participantGUID);

			AUTH_LOG.trace("{} validate remote permissions for: {}",this, participantData.participantGUID);
			participantData.permissionsHandle = context.accessControl.validateRemotePermissions(
					context.authenticationPlugin,
					context.localIdentityHandle,
					participantData.identityHandle,
					participantData.permissionsDataHolder, 
					participantData.peerPermissionsToken);
			
			
			AUTH_LOG.trace("{} call renewLeaseAndMatchBuiltinEndpoints for: {}",this, participantData.participantGUID);
			// Calls the base method directly, because the override would send an unregistered
			// participant back into authentication.
			super.registerParticipant(builtinDiscovery, participantData);
			// Recording the identity handle lets the revocation listener look up this
			// participant's data by that handle.
			context.identityRevocationListener.putRemoteIdentity(participantData.identityHandle, participantData);
			
			AUTH_LOG.trace("{} call registerMatchedRemoteParticipant for: {}",this, participantData.participantGUID);
			// The crypto handle obtained here is needed by sendCryptoTokens and later by
			// unregisterParticipant in onParticipantInvalidated.
			participantData.participantCryptoHandle = context.cryptoPlugin.registerMatchedRemoteParticipant(
					context.localParticipantCryptoHandle,
					participantData.identityHandle,
					participantData.permissionsHandle,
					participantData.sharedSecretHandle);

			//endpoint matching, before the tokens are pushed, so endpointWriter has the remote reader
			createSecureEndpoints(participantData);

			//Cryptotoken
			
			SECURITY_LOG.trace("{} send CryptoTokens to: {}",this, participantData.participantGUID);
			sendCryptoTokens(participantData);
		}
		authenticatingParticipants.remove(participantData.participantGUID);
	}
	
	/**
	 * Zero-length array for toArray, which then allocates an array of the right size.
	 */
	private static final DataHolder[] EMPTY_TOKENS = new DataHolder[0];

	/**
	 * Send the Crypto Tokens to the participant
	 * 
	 * @param participantData
	 */
	private void sendCryptoTokens(SecureParticipantData participantData) {
		// Tokens are created for the local and remote crypto handle pair, and go back to the
		// plugin only after the change carrying them has been pushed.
		Collection<DataHolder> outCryptoTokens = context.cryptoPlugin.createLocalParticipantCryptoTokens(
				context.localParticipantCryptoHandle,
				participantData.participantCryptoHandle);
		ParticipantVolatileMessageSecureData volatileMessageSecureData = new ParticipantVolatileMessageSecureData();
		volatileMessageSecureData.destinationParticipantKey = participantData.participantGUID;
		// The message identity takes the writer's GUID and its next sequence number; the related
		// identity is unknown with sequence 0, since this message replies to no earlier one.
		volatileMessageSecureData.messageIdentity = new MessageIdentity();
		volatileMessageSecureData.messageIdentity.sourceGuid = endpointWriter.getGuid();
		volatileMessageSecureData.messageIdentity.sequenceNumber = endpointWriter.nextSequenceNumber();
		volatileMessageSecureData.relatedMessageIdentity =  new MessageIdentity();
		volatileMessageSecureData.relatedMessageIdentity.sourceGuid = GUID_t.GUID_UNKNOWN;
		volatileMessageSecureData.relatedMessageIdentity.sequenceNumber = 0L;
		
		volatileMessageSecureData.messageClassId =  "dds.sec.participant_crypto_tokens";
		volatileMessageSecureData.cryptoTokens = outCryptoTokens.toArray(EMPTY_TOKENS);


		// Endpoint keys are unknown because these tokens cover the whole participant, not a single
		// endpoint.
		volatileMessageSecureData.localEndpointKey = GUID_t.GUID_UNKNOWN;
		volatileMessageSecureData.remoteEndpointKey = GUID_t.GUID_UNKNOWN;
		
		
		SECURITY_LOG.debug("Participant {} sends CryptoTokens to Participant {}",this.getGuid(), participantData.participantGUID);
		
		CacheChange ch = endpointWriter.createCacheChange(volatileMessageSecureData);
		endpointWriter.push_change(ch);		
		
		context.cryptoPlugin.returnCryptoTokens(outCryptoTokens);
	}

	/**
	 * @param participantData a new unauthenticated Participant
	 */
	public final void onUnauthenticatedParticipant(SecureParticipantData participantData) {
		AUTH_LOG.debug("{} accepts a new UN-authenticated Participant: {}",this, participantData.participantGUID);
		// Registers the participant with no permissions check, crypto handle or secure endpoints,
		// so no tokens are exchanged with it.
		super.registerParticipant(builtinDiscovery, participantData);
		authenticatingParticipants.remove(participantData.participantGUID);
	}

	/**
	 * @param participantData a new revoked identity
	 */
	public final void onParticipantInvalidated(SecureParticipantData participantData) {
		AUTH_LOG.debug("{} invalidates the Participant: {}",this, participantData.participantGUID);
		
		// Crypto state for the participant is released before discovery is told it is disposed.
		context.cryptoPlugin.unregisterParticipant(participantData.participantCryptoHandle);
		
		//DIscovered the participant as disposed
		builtinDiscovery.handleParticipantMessage(participantData.participantGUID,  null);
		
	}



	/**
	 * These overloads default to a new queue history cache and a null listener, handle or
	 * partition, then delegate to the full overload.
	 */
	@Override
    public final DDSIReader create_reader(DDSITopic topic,List<QosPolicy> qosPolicies) {
        return create_reader(topic, qosPolicies, new DDSIQueueHistoryCache(), null, null, null);
    }
    
    @Override
    public final DDSIReader create_reader(DDSITopic topic,List<QosPolicy> qosPolicies, String partition) {
        return create_reader(topic, qosPolicies,  new DDSIQueueHistoryCache(), null, null, partition);
    }
    
    @Override
    public final DDSIReader create_reader(DDSITopic topic, List<QosPolicy> qosPolicies,
            DDSIReaderHistoryCache history, DDSIReaderEventsManager listener,
            	InstanceHandle id, String partition) {
        // Relies on subManager, set in initEntities, being a ReadersManager.
        return ((ReadersManager) subManager).create_reader(topic, qosPolicies, history, listener, id, partition);
    }


    @Override
    public final DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> qosPolicies) {
        return create_writer(topic, qosPolicies, new DDSIQueueHistoryCache(), null, null, null);
    }
    
    @Override
    public final DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> qosPolicies,
            String partition) {
        return create_writer(topic, qosPolicies, new DDSIQueueHistoryCache(), null, null, partition);
    }
    
    @Override
    public final DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> qosPolicies,
            DDSIWriterHistoryCache history, DDSIWriterEventsManager listener,
            InstanceHandle id, String partition) {
        // Relies on pubManager, set in initEntities, being a WritersManager.
        return ((WritersManager) pubManager).create_writer(topic, qosPolicies, history, listener, id, partition);
    }
	
    @Override
    public final void delete_reader(DDSIReader reader) {
        subManager.delete_reader(reader);
    }


    @Override
    public final void delete_writer(DDSIWriter writer) {
        pubManager.delete_writer(writer);
    }

	
	private void createEndpoints() {


	    // The handshake cache must exist before participantReader is built, since the reader is
	    // given it.
	    lifecycleListener = new HandshakeReaderCache(this);
	    TLongObjectHashMap<TypedParameter> parameterHash = new TLongObjectHashMap<TypedParameter>();

		//Create Builtin Participant Endpoints
		
	    participantReader = new ReliableReaderProxy2(
	    		new GUID_t(getGuidPrefix(), 131527),
	    		parameterHash,
	    		this,
	    		lifecycleListener);
	    // All four builtin endpoints share the one empty parameter map created above.
	    participantWriter = new SecureWriterEntity(
	    		new GUID_t(getGuidPrefix(), 131522),
	    		parameterHash,
	    		this,
	    		new DDSIQueueHistoryCache());
	    
	    // The writer's thread is started before the writer is registered with pubManager.
	    participantWriter.startThread();
	    
	    subManager.addEntity(participantReader);
		pubManager.addParticipant(participantWriter);
		
		//createEndpoints
		heartbeatResponder = new HeartbeatResponder(this);
	    GUID_t id = new GUID_t(getGuidPrefix(), -16645433);
	    Duration heartBeatResponseDelay = participant.configuration.READERS_HEARTBEATRESPONSEDELAY.value;
	    Duration heartbeatSuppressionDuration = participant.configuration.READERS_HEARTBEATSUPPRESSIONDURATION.value;
	    // The secure reader takes its heartbeat response delay from configuration and answers
	    // through the heartbeat responder built above.
	    endpointReader = new BuiltinVolatileSecureReader(id, heartBeatResponseDelay ,parameterHash, this,heartbeatResponder);

	    id = new GUID_t(getGuidPrefix(), -16645438);
	    Duration writerAckNackTime = participant.configuration.WRITERS_NACKRESPONSEDELAY.value;
	    Duration writerNackOfNackTime = participant.configuration.WRITERS_NACKSUPPRESSIONDURATION.value;
	    
	    // The secure writer uses the configured nack response delay and heartbeat period.
	    endpointWriter = new SecureBuiltinWriter(id,
	    		writerAckNackTime,
	    		participant.configuration.WRITERS_HEARTBEATPERIOD.value,
	    		parameterHash,
	    		this,
	    		new DDSIQueueHistoryCache());
	    endpointWriter.startWriterThread();

	    subManager.addEntity(endpointReader);
        pubManager.addParticipant(endpointWriter);
	    
	    
		
	}


	@Override
	protected final DiscoveredParticipantData buildParticipantData(
			DiscoveredParticipantData partDisc,
			LocatorProvider uniLoc, 
			LocatorProvider multiLoc) {
		
		// The base class builds the announcement, and the cast relies on it being
		// SecureParticipantData; adding the identity token is what makes peers treat this
		// participant as secured in their registerParticipant.
		SecureParticipantData part = (SecureParticipantData) super.buildParticipantData(partDisc, uniLoc, multiLoc);
		
		part.identityDataHolder = context.localIdentityToken;
		part.permissionsDataHolder = context.localPermissionsToken;
		
		return part;
	}
	

	@Override
    public final DdsiParticipant<WritersManager, ReadersManager, TopicsManager> start() throws DDSIException {
        // createEndpoints runs first, so the fields that registerParticipant and
        // onParticipantAuthenticated use are set before the base start runs.
        createEndpoints();
        super.start();
        return this;
    }
	
	@Override
    public final void terminate() {

        // lifecycleListener is null if start() never ran; pending handshakes end before the base
        // class shuts down.
        if (lifecycleListener != null) {
            lifecycleListener.endAllHandshakes();
        }
        super.terminate();
        
        // Local identity and permissions handles and tokens go back to their plugins only after
        // base termination.
        context.authenticationPlugin.returnIdentityHandle(context.localIdentityHandle);
        context.authenticationPlugin.returnIdentityToken(context.localIdentityToken);
        context.accessControl.returnPermissionsToken(context.localPermissionsToken );
        context.accessControl.returnPermissionsCredentialToken(context.localPermissionsCredentialToken);
        
    }


    @Override
    public final DdsiParticipant2 withDefaults() throws Exception {
        // For this participant, applying defaults just means starting it.
        return start();
    }
    

}
