/*
 * Keeps the cryptographic state of one local data writer: the writer handle registered with the
 * participant's cryptography plugin at construction, and a map from matched remote reader GUIDs to
 * reader handles registered against that writer handle. When a remote reader matches, a reader
 * handle is registered only if the reader's participant has a permissions handle. Any tokens the
 * participant queued for this writer/reader pair are then applied, and the writer's own tokens can
 * be sent through the participant's builtin volatile message secure writer. Unmatching and
 * terminate unregister reader handles, and terminate also unregisters the writer handle. Outgoing
 * payloads are encoded with the writer handle.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.dds.security.Cryptography;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;
import org.omg.dds.security.MessageIdentity;
import org.omg.dds.security.Property;
import org.slf4j.Logger;

public class CryptoManagerForWriter {
    private static final Logger LOG = Loggers.LOGGER_CRYPTO;
    
    private Cryptography crypto;
    private SecureDDSIParticipant participant;;
    private GUID_t writerGuid;
    private DatawriterCryptoHandle writerCryptoHandle;
    /**
     * Keyed by remote reader GUID. registerMatchedRemoteDataReader fills it, and
     * unregisterMatchedRemoteDataReader and terminate empty it. A GUID with no entry reads back as
     * null.
     */
    private Map<GUID_t, DatareaderCryptoHandle> matchedReadersCryptoHandles;
    
    /**
     * Passed as the relay-only flag on every reader registration; it is fixed at false.
     */
    private static final boolean RELAY_ONLY = false;
    
    public CryptoManagerForWriter(SecureDDSIParticipant participant, GUID_t writerGuid, Collection<Property> writerProperties) throws org.omg.dds.security.SecurityException {
        this.crypto = participant.pluginsData.cryptography;
        this.participant = participant;
        this.writerGuid = writerGuid;
        
        // Create writer crypto handle
        writerCryptoHandle = crypto.registerLocalDataWriter(participant.pluginsData.participantCryptoHandle, writerProperties);
        LOG.debug("Writer {} registered with handle: {}", writerGuid, writerCryptoHandle);
        // The map is created only after registerLocalDataWriter succeeds; if that call throws
        // SecurityException, the constructor exits and no manager exists.
        matchedReadersCryptoHandles = new ConcurrentHashMap<>();
    }
    
    public DatawriterCryptoHandle getCryptoHandle() {
        return writerCryptoHandle;
    }
    
    /**
     * Returns null for a reader that was never registered, was skipped because its participant has
     * no permissions handle, or has since been unregistered.
     */
    public DatareaderCryptoHandle getRemoteReaderCryptoHandle(GUID_t remoteReaderGuid) {
        return matchedReadersCryptoHandles.get(remoteReaderGuid);
    }
    
    public void registerMatchedRemoteDataReader(GUID_t remoteReaderGuid, boolean sendCryptoTokens) {
        // The remote participant is looked up by the reader's GUID and must be held as secure SPDP
        // data, or the cast fails.
        SPDPdiscoveredParticipantDataSecure remoteSPDP = (SPDPdiscoveredParticipantDataSecure)participant.getRemoteParticipant(remoteReaderGuid);
        // Only an authenticated participant has its permissions validated; the reader of one let in
        // unauthenticated is neither registered nor sent tokens.
        if (remoteSPDP.permissionsHandle == null)
            return;
        
        // Create reader crypto handle
        DatareaderCryptoHandle readerCryptoHandle = crypto.registerMatchedRemoteDataReader(writerCryptoHandle, remoteSPDP.cryptoHandle, remoteSPDP.sharedSecret, RELAY_ONLY);
        // The handle has to be in the map before sendCryptoTokens runs, because that method
        // fetches it again by reader GUID.
        matchedReadersCryptoHandles.put(remoteReaderGuid, readerCryptoHandle);
        // Tokens the reader sent before this match are applied now.
        List<DataHolder> pending = participant.pendingCryptoTokens.remove(SecureDDSIParticipant.pendingTokensKey(writerGuid, remoteReaderGuid));
        // remove both fetches and clears the queued tokens, so they are applied at most once; null
        // means the reader sent nothing before the match.
        if (pending != null) {
            crypto.setRemoteDataReaderCryptoTokens(writerCryptoHandle, readerCryptoHandle, pending);
        }
        
        if (LOG.isDebugEnabled()) {
            LOG.debug("Writer {} registered matching Reader {} with handle: {}", writerGuid, remoteReaderGuid, readerCryptoHandle);
        }
        
        // Send crypto tokens
        if (sendCryptoTokens) {   
            // The token message is addressed to the reader's participant GUID, taken from its SPDP
            // data, with the reader GUID as the destination endpoint.
            sendCryptoTokens(remoteSPDP.participantGUID, remoteReaderGuid);
        }
    }
    
    /**
     * Removes the entry first and unregisters only what was removed, so an unknown reader or a
     * second call for the same reader does nothing.
     */
    public void unregisterMatchedRemoteDataReader(GUID_t remoteReaderGuid) {
        DatareaderCryptoHandle readerCryptoHandle = matchedReadersCryptoHandles.remove(remoteReaderGuid);
        if (readerCryptoHandle != null) {
            crypto.unregisterDatareader(readerCryptoHandle);
            LOG.debug("Writer {} unregistered matching Reader {}", writerGuid, remoteReaderGuid);
        }
    }
    
    /**
     * Reader handles are unregistered before the writer handle they were registered against. The
     * iterator removes each entry as it goes, so the map ends empty.
     */
    public void terminate() {
        Iterator<Map.Entry<GUID_t, DatareaderCryptoHandle>> it = matchedReadersCryptoHandles.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<GUID_t, DatareaderCryptoHandle> entry = it.next();
            DatareaderCryptoHandle readerCryptoHandle = entry.getValue();
            if (readerCryptoHandle != null) {
                crypto.unregisterDatareader(readerCryptoHandle);
                LOG.debug("Writer {} unregistered matching Reader {}", writerGuid, entry.getKey());
            }
            it.remove();
        }
        
        // Unregister writer
        crypto.unregisterDatawriter(writerCryptoHandle);
        LOG.debug("Writer {} unregistered", writerGuid);
    }
    
    /**
     * Shared zero-length array that only fixes the element type for toArray; a non-empty token
     * collection gets a new array of the right size.
     */
    private static final DataHolder[] EMPTY_MESSAGE_DATA= new DataHolder[0];
    
    /**
     * Builds a generic message with class id dds.sec.datawriter_crypto_tokens that carries the
     * writer's tokens for one reader handle. It pushes the message as a change of the builtin
     * volatile secure writer, then hands the tokens back to the plugin.
     */
    private void sendCryptoTokens(GUID_t remoteParticipantGuid, GUID_t remoteReaderGuid) {
        // Create crypto tokens
        Collection<DataHolder> cryptoTokens = crypto.createLocalDataWriterCryptoTokens(writerCryptoHandle, matchedReadersCryptoHandles.get(remoteReaderGuid));
        BuiltinParticipantVolatileMessageSecureWriter builtinParticipantVolatileMessageSecureWriter = participant.getBuiltinParticipantVolatileMessageSecureWriter();

        // Create CryptoTokens ParticipantGenericMessage
        ParticipantGenericMessage message = new ParticipantGenericMessage(); 
        message.destination_participant_key = remoteParticipantGuid;
        
        message.message_identity = new MessageIdentity();
        message.message_identity.sourceGuid = builtinParticipantVolatileMessageSecureWriter.getGUID_t();
        // Each message takes the builtin writer's next sequence number, so the source GUID plus
        // sequence number identifies it.
        message.message_identity.sequenceNumber = builtinParticipantVolatileMessageSecureWriter.getNextMessageIdentitySequenceNumber();
        
        message.related_message_identity = new MessageIdentity();
        // The related identity is the unknown GUID with sequence 0, because this message answers
        // no earlier one.
        message.related_message_identity.sourceGuid = GUID_t.GUID_UNKNOWN;
        message.related_message_identity.sequenceNumber = 0;
        
        message.message_class_id = "dds.sec.datawriter_crypto_tokens";
        message.message_data = cryptoTokens.toArray(EMPTY_MESSAGE_DATA);
        
        message.destination_endpoint_key = remoteReaderGuid;
        message.source_endpoint_key = writerGuid;

        LOG.debug("Writer {} sends CryptoTokens to Reader {}", writerGuid, remoteReaderGuid);
        
        // Create & Send CryptoTokens cacheChange
        CacheChange cryptoChange = builtinParticipantVolatileMessageSecureWriter.createCacheChange(message);
        // The tokens are handed back to the plugin only after the change has been created and
        // pushed.
        builtinParticipantVolatileMessageSecureWriter.push_change(cryptoChange);
        
        // Returns tokens
        participant.pluginsData.cryptography.returnCryptoTokens(cryptoTokens);    
    }
    
    /**
     * Every outgoing payload is encoded with the writer's own handle; no reader handle takes part.
     */
    public byte[] encodeSerializedData(byte[] serializedData) {
        LOG.trace("Writer {} encodes serialized payload {}", writerGuid);
        return crypto.encodeSerializedData(serializedData, writerCryptoHandle);
    }
}
