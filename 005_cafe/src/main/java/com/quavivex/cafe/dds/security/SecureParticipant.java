/*
 * Runs a local participant whose discovery of remote peers waits on authentication. A remote
 * announcement with an identity token is marked pending in authenticatingParticipants. It then
 * gets proxies on the public participant and on the four built-in endpoints, and is passed to
 * handshakeHandler. The result comes back through onParticipantAuthenticated or
 * onParticipantUnauthenticated, which complete discovery through the superclass and clear the
 * pending mark. Authenticated peers also get permissions validated, a crypto handle registered and
 * this participant's crypto tokens pushed through secureReader. Discovery relies on start having
 * built those endpoints and the handler, and terminate ends handshakes and returns identity and
 * permission objects to the plugins.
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
import com.quavivex.cafe.ddsi.entities.HistoryWriter;
import com.quavivex.cafe.ddsi.entities.LocalParticipant;
import com.quavivex.cafe.ddsi.entities.ManagedParticipant;
import com.quavivex.cafe.ddsi.entities.NativeEntities;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.entities.ParticipantContext;
import com.quavivex.cafe.ddsi.entities.PublicationManager;
import com.quavivex.cafe.ddsi.entities.ReaderCache;
import com.quavivex.cafe.ddsi.entities.RemoteProxy;
import com.quavivex.cafe.ddsi.entities.SequenceTrackingEntity;
import com.quavivex.cafe.ddsi.entities.SpdpSender;
import com.quavivex.cafe.ddsi.entities.StubWriter;
import com.quavivex.cafe.ddsi.entities.SubscriptionManager;
import com.quavivex.cafe.ddsi.entities.TopicsManager;
import com.quavivex.cafe.ddsi.entities.data.ParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.DurabilityPolicy;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.MessageIdentity;
import org.slf4j.Logger;

public final class SecureParticipant extends LocalParticipant {
    private static final Logger AUTH_LOG = SecurityLoggers.AUTH;
    private static final Logger CRYPTO_LOG = SecurityLoggers.CRYPTO;
    /**
     * The constructor overwrites this holder's pendingHandler, so building another
     * SecureParticipant with the same holder replaces the listener installed for this one.
     */
    public SecurityPluginHolder context;
    /**
     * GUIDs of remote peers whose handshake has begun but whose result has not arrived.
     * handleParticipantData adds them, and the authenticated, unauthenticated and already-known
     * paths remove them. The constructor wraps the set as a synchronized set.
     */
    public Set<EntityKey> authenticatingParticipants;
    /**
     * HistoryWriter under this participant's prefix with suffix 131527, built in start together
     * with handshakeHandler. addParticipantEndpoints locks it while adding a remote
     * SequenceTrackingEntity under suffix 131522.
     */
    private HistoryWriter participantWriter;

    private HistoryWriter getParticipantWriter() {
        return participantWriter;
    }

    /**
     * SequencedParticipant under suffix 131522, with its own thread started in start. It holds
     * remote StubWriter proxies keyed by the remote prefix and suffix 131527.
     */
    private SequencedParticipant participantReader;

    public final SequencedParticipant getParticipantReader() {
        return participantReader;
    }

    /**
     * Despite its name, this holds a ParticipantVolatileReader under suffix -16645433, backed by
     * cryptoTokenHistory. It collects ReaderCache proxies keyed by the remote prefix and suffix
     * -16645438.
     */
    private ParticipantVolatileReader secureWriter;

    private ParticipantVolatileReader getSecureWriter() {
        return secureWriter;
    }

    /**
     * Holds a SecureParticipantVolatileWriter under suffix -16645438, with its own thread.
     * sendCryptoTokens publishes through it, and it collects RemoteProxy entries keyed by the
     * remote prefix and suffix -16645433.
     */
    private SecureParticipantVolatileWriter secureReader;

    public final SecureParticipantVolatileWriter getSecureReader() {
        return secureReader;
    }

    /**
     * Rebuilt on every start and handed to the new secureWriter.
     */
    private CryptoTokenHistoryCache cryptoTokenHistory;
    /**
     * Set only in start, so a non-null value means start has run; getEntity and terminate test it
     * for exactly that.
     */
    private ParticipantAuthCache handshakeHandler;
    /**
     * Zero-length array given to toArray only to fix the result type as DataHolder[]. toArray
     * allocates a new array for any non-empty collection, so nothing is ever written into this
     * shared instance.
     */
    private static final DataHolder[] EMPTY_HOLDERS = new DataHolder[0];

    /**
     * Installs the managers that every create_, delete_ and registerEntity call in this class goes
     * through; start relies on them already being set.
     */
    @Override
    protected final void initManagers() {
        this.subscriptionManager = new SecureReaderManager(this);
        this.publicationManager = new LocalWriterFactory(this);
        this.topicManager = new TopicsManager(this);
    }

    /**
     * Makes participant data a ParticipantSecurityData, which carries the token and handle fields
     * this class reads; decorateData casts its input to this type.
     */
    @Override
    protected final ParticipantData newDataEntity() {
        return new ParticipantSecurityData();
    }

    /**
     * Adds proxies for a remote peer's participant endpoints at its metatraffic locators: a
     * StubWriter (remote prefix, suffix 131527) into participantReader and a
     * SequenceTrackingEntity (suffix 131522) into participantWriter. Each check-then-add runs
     * under that endpoint's own lock, so a repeated call for the same peer adds nothing.
     */
    private void addParticipantEndpoints(final ParticipantData discoveredParticipantData) {
        final TLongObjectHashMap<Parameter<?>> params = new
                TLongObjectHashMap<Parameter<?>>();

        EntityKey key = new EntityKey(
                discoveredParticipantData.participantGUID.getGuidPrefix(),
                131527);
        synchronized (participantReader) {
            if (participantReader.getByKey(key) == null) {
                final StubWriter stubWriter =
                        new StubWriter(key,
                                discoveredParticipantData.metatrafficUnicastLocatorList,
                                discoveredParticipantData.metatrafficMulticastLocatorList,
                                params);
                participantReader.addEntity(stubWriter);
            }
        }
        key = new EntityKey(
                discoveredParticipantData.participantGUID.getGuidPrefix(),
                131522);
        synchronized (participantWriter) {
            if (participantWriter.getByKey(key) == null) {
                final SequenceTrackingEntity seqTracking = new SequenceTrackingEntity(key,
                        discoveredParticipantData.metatrafficUnicastLocatorList,
                        discoveredParticipantData.metatrafficMulticastLocatorList,
                        params);
                participantWriter.addEntity(seqTracking);
            }
        }
    }

    /**
     * Same pattern for the volatile secure endpoints. A RemoteProxy (remote prefix, suffix
     * -16645433) sized by WRITERS_RELIABILITYQUEUE_SIZE goes into secureReader, and a ReaderCache
     * (suffix -16645438) sized by READERS_ORDERQUEUE_SIZE goes into secureWriter. It runs when a
     * handshake starts and again on authentication, and the getByKey checks make the second call
     * add nothing while the proxies remain.
     */
    private void addSecureEndpoints(final ParticipantData discoveredParticipantData) {
        final TLongObjectHashMap<Parameter<?>> params = new
                TLongObjectHashMap<Parameter<?>>();

        EntityKey key = new EntityKey(
                discoveredParticipantData.participantGUID.getGuidPrefix(),
                -16645433);
        synchronized (secureReader) {
            if (secureReader.getByKey(key) == null) {
                final RemoteProxy remoteProxy = new RemoteProxy(key,
                        discoveredParticipantData.metatrafficUnicastLocatorList,
                        discoveredParticipantData.metatrafficMulticastLocatorList,
                        params,
                        config.WRITERS_RELIABILITYQUEUE_SIZE.value.intValue());
                secureReader.addEntity(remoteProxy);
            }
        }

        key = new EntityKey(
                discoveredParticipantData.participantGUID.getGuidPrefix(),
                -16645438);
        synchronized (secureWriter) {
            if (secureWriter.getByKey(key) == null) {
                final ReaderCache readerCache = new ReaderCache(key,
                        discoveredParticipantData.metatrafficUnicastLocatorList,
                        discoveredParticipantData.metatrafficMulticastLocatorList,
                        participant.config.READERS_ORDERQUEUE_SIZE.value.intValue(), params);
                secureWriter.addEntity(readerCache);
            }
        }
    }

    /**
     * Registers an IdentityRevocationListener for this participant as both the holder's
     * pendingHandler and the authentication plugin's listener. Endpoints and the handshake handler
     * are built in start, not here.
     */
    public SecureParticipant(final int domainID, final int participantID, final byte[] globalPrefix, final DDSIConfiguration config, final SecurityPluginHolder context) throws DDSIException {
        super(domainID, participantID, globalPrefix, config);
        this.context = context;
        this.context.pendingHandler = new IdentityRevocationListener(this);
        this.context.authentication.setListener(this.context.pendingHandler);
        authenticatingParticipants = Collections.synchronizedSet(new HashSet<EntityKey>());
    }



    /**
     * This participant's own announcement goes straight to normal discovery. So does a tokenless
     * peer, but only when allowUnauthenticatedParticipants is set, otherwise it is dropped. A peer
     * with a token that is not yet in remoteParticipants starts or continues authentication, and
     * once it is known only its pending mark is cleared.
     */
    @Override
    protected final void handleParticipantData(final NativeEntities nativeEntities,
                                               final ParticipantData discoveredParticipantData) {
        if (discoveredParticipantData.participantGUID.equals(this.localParticipantGuid)) {
            super.handleParticipantData(nativeEntities, discoveredParticipantData);
        } else {
            // Throws ClassCastException unless the discovered data is a ParticipantSecurityData.
            final ParticipantSecurityData data =
                    (ParticipantSecurityData) discoveredParticipantData;
            if (data.identityToken == null) {
                if (this.context.participantSecAttributes.allowUnauthenticatedParticipants) super.handleParticipantData(nativeEntities, discoveredParticipantData);
            }
            else {
                try {

                    // Every announcement from a still-unknown peer reaches
                    // processRemoteParticipant, but the pending set limits proxy creation to the
                    // first one. For example, two announcements before the handshake ends create
                    // proxies once and call the handler twice.
                    if (remoteParticipants.get(discoveredParticipantData.participantGUID) == null) {
                        if (!authenticatingParticipants.contains(discoveredParticipantData.participantGUID)) {
                            authenticatingParticipants.add(discoveredParticipantData.participantGUID);
                            final TLongObjectHashMap<Parameter<?>> params =
                                    // add the Transient Local durability policy
                                    new TLongObjectHashMap<Parameter<?>>(1);
                            params.put(29L,
                                    new Parameter<DurabilityPolicy>(29,
                                            new DurabilityPolicy().withTransientLocal()));
                            // The transient-local proxy goes on the public participant under the
                            // remote prefix and suffix 65735. The participant and secure endpoint
                            // proxies follow, all before the handshake handler is called.
                            final SpdpSender publicParticipant =
                                    participant.getPublicParticipant();

                            publicParticipant.addEntity(new StubWriter(new EntityKey(discoveredParticipantData.participantGUID.getGuidPrefix(),
                                    65735),
                                    discoveredParticipantData.metatrafficUnicastLocatorList,
                                    discoveredParticipantData.metatrafficMulticastLocatorList,
                                    params));
                            addParticipantEndpoints(discoveredParticipantData);

                            // Create the remote proxies for the secure endpoints
                            addSecureEndpoints(discoveredParticipantData);
                        }
                        this.handshakeHandler.processRemoteParticipant( (ParticipantSecurityData) discoveredParticipantData);
                    } else {
                        // The peer has already completed discovery, so only a leftover pending
                        // mark is dropped.
                        if(authenticatingParticipants.contains(discoveredParticipantData.participantGUID)) {
                            authenticatingParticipants.remove(discoveredParticipantData.participantGUID);
                        }
                    }
                } catch (final org.omg.dds.security.SecurityException sex) {
                    AUTH_LOG.error("{} get a SecurityException checking validity of remote Participant {} : {}",
                            this, discoveredParticipantData.participantGUID, sex.getMessage());
                }
            }
        }
    }

    /**
     * Handles a successful handshake. For a peer not yet known, it validates permissions,
     * completes discovery through the superclass, registers the identity with the revocation
     * listener and registers the peer with the cryptography plugin. It then sends crypto tokens
     * and ensures the secure proxies exist. permissionsHandle must be set before registration, and
     * participantCryptoHandle before sendCryptoTokens, since each step reads the previous one's
     * result. The pending mark is cleared whether or not the peer was new.
     */
    public final void onParticipantAuthenticated(final ParticipantSecurityData data) {
        if (this.remoteParticipants.get(data.participantGUID) == null) {
            AUTH_LOG.debug("{} accepts a new authenticated Participant: {}", this, data.participantGUID);
            data.permissionsHandle = context.accessControl.validateRemotePermissions(
                            context.authentication, context.identityHandle, data.identityHandle, data.permissionsToken,
                            data.peerPermissionsToken);
            super.handleParticipantData(nativeEntities, data);
            // SECURITY: register if completely authenticated
            context.pendingHandler.registerIdentity(data.identityHandle, data);
            data.participantCryptoHandle = context.cryptography.registerMatchedRemoteParticipant(
                    context.participantCryptoHandle, data.identityHandle, data.permissionsHandle, data.sharedSecretHandle);
            // Send Crypto Tokens
            sendCryptoTokens(data);
            addSecureEndpoints(data);
        }
        this.authenticatingParticipants.remove(data.participantGUID);
    }

    /**
     * Builds one participant_crypto_tokens message for the peer's GUID. It has no related message
     * (NIL source, sequence 0) and NIL endpoint GUIDs, and is stamped with secureReader's GUID and
     * its next sequence number. It is pushed as a cache change on secureReader. The token
     * collection is handed back to the plugin only after the push, because the message array is
     * filled from it.
     */
    @SuppressWarnings("deprecation")
    private void sendCryptoTokens(final ParticipantSecurityData data) {
        @SuppressWarnings({"rawtypes", "unchecked"}) final Collection keyTokens =
                context.cryptography.createLocalParticipantCryptoTokens(context.participantCryptoHandle,
                        data.participantCryptoHandle);
        final ParticipantVolatileMessage message =
                new ParticipantVolatileMessage();
        message.destinationGuid = data.participantGUID;
        message.messageIdentity = new MessageIdentity();
        message.messageIdentity.sourceGuid = secureReader.getGuid();
        message.messageIdentity.sequenceNumber = secureReader.nextId();
        message.relatedMessageIdentity = new MessageIdentity();
        message.relatedMessageIdentity.sourceGuid = EntityKey.NIL_KEY;
        message.relatedMessageIdentity.sequenceNumber = 0L;
        message.messageClassId = "dds.sec.participant_crypto_tokens";
        message.messageData = (DataHolder[]) keyTokens.toArray(EMPTY_HOLDERS);
        message.destinationEndpointGuid = EntityKey.NIL_KEY;
        message.sourceEndpointGuid = EntityKey.NIL_KEY;
        CRYPTO_LOG.debug("Participant {} sends CryptoTokens to Participant {}", this.getGuid(),
                data.participantGUID);
        final CacheChange change = secureReader.createCacheChange(message);
        secureReader.push_change(change);
        context.cryptography.returnCryptoTokens(keyTokens);
    }

    /**
     * Handles a peer accepted without authentication: normal discovery only, with no permission
     * check, crypto registration or secure proxies, and then the pending mark is cleared.
     */
    public final void onParticipantUnauthenticated(final ParticipantSecurityData data) {
        AUTH_LOG.debug("{} accepts a new UN-authenticated Participant: {}", this, data.participantGUID);
        super.handleParticipantData(nativeEntities, data);
        this.authenticatingParticipants.remove(data.participantGUID);
    }

    /**
     * Unregisters the peer's crypto handle with the cryptography plugin, then removes its GUID
     * from nativeEntities.
     */
    public final void invalidateParticipant(final ParticipantSecurityData data) {
        AUTH_LOG.debug("{} invalidates the Participant: {}", this, data.participantGUID);
        context.cryptography.unregisterParticipant(data.participantCryptoHandle);
        nativeEntities.removeEntity(data.participantGUID, null);
    }

    /**
     * Convenience overload using a new {@link DDSIQueueHistoryCache}.
     */
    @Override
    public final DDSIReader create_reader(final DDSITopic ddsiTopic, final List<QosPolicy> qosPolicies) {
        return this.create_reader(ddsiTopic, qosPolicies, new DDSIQueueHistoryCache(),
                (DDSIReaderEventsManager) null, (InstanceHandle) null, (String) null);
    }

    /**
     * Same defaults, but naming the target participant.
     */
    @Override
    public final DDSIReader create_reader(final DDSITopic ddsiTopic, final List<QosPolicy> qosPolicies,
                                          final String participant) {
        return this.create_reader(ddsiTopic, qosPolicies, new DDSIQueueHistoryCache(),
                (DDSIReaderEventsManager) null, (InstanceHandle) null, participant);
    }

    /**
     * All reader creation ends in the SecureReaderManager installed by initManagers.
     */
    @Override
    public final DDSIReader create_reader(final DDSITopic ddsiTopic, final List<QosPolicy> qosPolicies,
                                          final DDSIReaderHistoryCache historyCache,
                                          final DDSIReaderEventsManager events,
                                          final InstanceHandle userId, final String participant) {
        return this.subscriptionManager.create_reader(ddsiTopic, qosPolicies, historyCache, events, userId,
                participant);
    }

    /**
     * Convenience overload using a new {@link DDSIQueueHistoryCache}.
     */
    @Override
    public final DDSIWriter create_writer(final DDSITopic ddsiTopic, final Collection<QosPolicy> qosPolicies) {
        return this.create_writer(ddsiTopic, qosPolicies, new
                DDSIQueueHistoryCache(), (DDSIWriterEventsManager) null, (InstanceHandle) null,
                (String) null);
    }

    /**
     * Same defaults, but naming the target participant.
     */
    @Override
    public final DDSIWriter create_writer(final DDSITopic ddsiTopic, final Collection<QosPolicy> qosPolicies,
                                          final String participant) {
        return this.create_writer(ddsiTopic, qosPolicies, new DDSIQueueHistoryCache(),
                (DDSIWriterEventsManager) null, (InstanceHandle) null, participant);
    }

    /**
     * All writer creation ends in the LocalWriterFactory installed by initManagers.
     */
    @Override
    public final DDSIWriter create_writer(final DDSITopic ddsiTopic, final Collection<QosPolicy> qosPolicies,
                                          final DDSIWriterHistoryCache changeQueue,
                                          final DDSIWriterEventsManager events,
                                          final InstanceHandle userId, final String participant) {
        return this.publicationManager.create_writer(ddsiTopic, qosPolicies, changeQueue, events, userId, participant);
    }

    /**
     * Removal goes through the same managers that created the endpoint.
     */
    @Override
    public final void delete_reader(final DDSIReader reader) {
        this.subscriptionManager.delete_reader(reader);
    }

    @Override
    public final void delete_writer(final DDSIWriter writer) {
        this.publicationManager.delete_writer(writer);
    }

    private void initEndpoints() {
        this.handshakeHandler = new ParticipantAuthCache(this);
        final TLongObjectHashMap<Parameter<?>> params = new TLongObjectHashMap<Parameter<?>>();
        final EntityKey writerId = new EntityKey(this.getGuidPrefix(), 131527);
        this.participantWriter = new HistoryWriter(writerId, this.defaultUnicastLocatorList, params, this, handshakeHandler);
        final EntityKey readerId = new EntityKey(this.getGuidPrefix(), 131522);
        this.participantReader = new SequencedParticipant(readerId, this.defaultUnicastLocatorList, params, this,new DDSIQueueHistoryCache());
        this.participantReader.startThread();
        this.subscriptionManager.registerEntity(this.participantWriter);
        this.publicationManager.registerEntity(this.participantReader);

        this.cryptoTokenHistory = new CryptoTokenHistoryCache(this);
        final EntityKey pvWriterId = new EntityKey(this.getGuidPrefix(), -16645433);
        this.secureWriter = new ParticipantVolatileReader(pvWriterId, this.defaultUnicastLocatorList,
                this.participant.config.READERS_HEARTBEATRESPONSEDELAY.value, params, this, cryptoTokenHistory);
        final EntityKey pvReaderId = new EntityKey(this.getGuidPrefix(), -16645438);
        this.secureReader = new SecureParticipantVolatileWriter(pvReaderId, this.defaultUnicastLocatorList,
                this.participant.config.WRITERS_NACKRESPONSEDELAY.value,
                this.participant.config.WRITERS_HEARTBEATPERIOD.value, params, this, new DDSIQueueHistoryCache());
        this.secureReader.startThread();
        this.subscriptionManager.registerEntity(this.secureWriter);
        this.publicationManager.registerEntity(this.secureReader);

    }

    /**
     * Adds the holder's identity and permissions tokens to the announced data. A non-null
     * identityToken is what sends a receiving SecureParticipant down its authentication path
     * rather than the unauthenticated one.
     */
    @Override
    protected final ParticipantData decorateData(final ParticipantData entityData) {
        final ParticipantSecurityData entityData2 = (ParticipantSecurityData) super.decorateData(entityData);
        entityData2.identityToken = this.context.identityToken;
        entityData2.permissionsToken = this.context.permissionsToken;
        return entityData2;
    }

    /**
     * Every call builds a new handshake handler and new endpoints; createEntity, and getEntity
     * while none is built yet, come through here.
     */
    @Override
    public final Participant<PublicationManager, SubscriptionManager, TopicsManager> start() throws DDSIException {

        // Built first, because participantWriter is constructed with it.
        this.handshakeHandler = new ParticipantAuthCache(this);
        final TLongObjectHashMap<Parameter<?>> params = new TLongObjectHashMap<Parameter<?>>();
        final EntityKey writerId = new EntityKey(this.getGuidPrefix(), 131527);
        this.participantWriter = new HistoryWriter(writerId, this.defaultUnicastLocatorList, params, this, handshakeHandler);
        final EntityKey readerId = new EntityKey(this.getGuidPrefix(), 131522);
        this.participantReader = new SequencedParticipant(readerId, this.defaultUnicastLocatorList, params, this, new DDSIQueueHistoryCache());
        this.participantReader.startThread();
        this.subscriptionManager.registerEntity(this.participantWriter);
        this.publicationManager.registerEntity(this.participantReader);

        // Must exist before secureWriter, which is constructed with it.
        this.cryptoTokenHistory = new CryptoTokenHistoryCache(this);
        final EntityKey pvWriterId = new EntityKey(this.getGuidPrefix(), -16645433);
        this.secureWriter = new ParticipantVolatileReader(pvWriterId, this.defaultUnicastLocatorList,
                this.participant.config.READERS_HEARTBEATRESPONSEDELAY.value, params, this, cryptoTokenHistory);
        final EntityKey pvReaderId = new EntityKey(this.getGuidPrefix(), -16645438);
        this.secureReader = new SecureParticipantVolatileWriter(pvReaderId, this.defaultUnicastLocatorList,
                this.participant.config.WRITERS_NACKRESPONSEDELAY.value,
                this.participant.config.WRITERS_HEARTBEATPERIOD.value, params, this, new DDSIQueueHistoryCache());
        this.secureReader.startThread();
        this.subscriptionManager.registerEntity(this.secureWriter);
        this.publicationManager.registerEntity(this.secureReader);

        // All four endpoints and the handler are in place before the superclass starts, so the
        // discovery callbacks that lock and fill them find them built.
        super.start();
        return this;
    }

    /**
     * Handshakes are ended only if start has run. The participant then stops before its identity
     * handle, identity token, permissions token and permissions credential token go back to their
     * plugins.
     */
    @Override
    public final void terminate() {
        if (this.handshakeHandler != null) this.handshakeHandler.endAllHandshakes();
        super.terminate();
        this.context.authentication.returnIdentityHandle(this.context.identityHandle);
        this.context.authentication.returnIdentityToken(this.context.identityToken);
        this.context.accessControl.returnPermissionsToken(this.context.permissionsToken);
        this.context.accessControl.returnPermissionsCredentialToken(this.context.permissionsCredentialToken);
    }

    @Override
    public final ManagedParticipant createEntity() throws Exception {
        return this.start();
    }

    /**
     * A non-null handshakeHandler means start has already run, so it is not repeated.
     */
    @Override
    public final ParticipantContext getEntity() throws Exception {
        if (this.handshakeHandler != null) return this;
        return this.start();
    }
}
