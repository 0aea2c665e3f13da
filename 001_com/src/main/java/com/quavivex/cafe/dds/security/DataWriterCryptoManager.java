/*
 * Keeps one data writer's registrations with the cryptography plugin: its own writer handle,
 * created on construction, and one handle per matched remote reader, keyed by the reader's GUID.
 * matchRemoteReader registers a reader against the writer handle and can push this writer's crypto
 * tokens to the reader's participant through the participant's secure built-in writer.
 * unmatchRemoteReader releases one reader, while terminate releases all of them and then the
 * writer handle. encodePayload encodes serialized samples with the writer handle.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.dds.security.Cryptography;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;
import org.omg.dds.security.MessageIdentity;
import org.omg.dds.security.Property;
import org.slf4j.Logger;

public final class DataWriterCryptoManager {

    private static final Logger LOG = SecurityLoggers.cryptoLogger;

	// ==================================================================
	// Instance data
	// ==================================================================


	private Cryptography cryptography;
	private SecureParticipant participant;

    private GUID_t writerGuid;
    private DatawriterCryptoHandle writerHandle;
    /**
     * A thread-safe map from matched reader GUID to the handle registered for it. Each GUID holds
     * at most one handle.
     */
    private Map<GUID_t, DatareaderCryptoHandle> readerHandles;
    
	private static final boolean enabled = false;
    
    // ==================================================================
	// Constructor
	// ==================================================================


	public DataWriterCryptoManager(  final SecureParticipant participant,
			                         final GUID_t writerGuid,
			                         final Collection<Property> writerProperties)
                                     throws org.omg.dds.security.SecurityException {
		
		// The cryptography plugin comes from the participant's security context, which also
		// supplies the local participant handle the writer is registered under.
		this.cryptography = participant.context.cryptography;
		this.participant = participant;
		this.writerGuid = writerGuid;
		
    	// A SecurityException from this registration escapes the constructor, so no manager exists
    	// without a writer handle.
    	this.writerHandle = this.cryptography.registerLocalDataWriter( 
    			                 participant.context.participantHandle, 
    			                 writerProperties);
    	LOG.debug("Writer {} registered with handle: {}", writerGuid, writerHandle);
		
		this.readerHandles = new ConcurrentHashMap<GUID_t, DatareaderCryptoHandle>();
	}

	// ==================================================================
	// Accessors
	// ==================================================================

	public final DatawriterCryptoHandle getWriterHandle() {
		return this.writerHandle;
	}
	
	public final DatareaderCryptoHandle getReaderHandle(final GUID_t readerGuid) {
		return this.readerHandles.get(readerGuid);
	}
	
	// ==================================================================
	// Public methods
	// ==================================================================

    public final void matchRemoteReader(final GUID_t readerGuid, final boolean sendTokens) {

    	// The reader is looked up by its GUID among the participants known to the local secure
    	// participant, and the result is cast to SecureParticipantData.
    	SecureParticipantData readerData = (SecureParticipantData) participant.findParticipant(readerGuid);
    	// Only an authenticated participant has its permissions validated; the reader of one let in
    	// unauthenticated is neither registered nor sent tokens.
    	if (readerData.permissionsHandle == null)
    		return;
    	
    	// The reader is registered against this writer's handle plus the remote participant's
    	// crypto handle and shared-secret handle. The last argument is passed as false.
    	DatareaderCryptoHandle readerHandle = this.cryptography.registerMatchedRemoteDataReader(
    			                                 this.writerHandle, 
    			                                 readerData.participantCryptoHandle, 
    			                                 readerData.sharedSecretHandle, 
    			                                 false);
		// The handle must be stored before sendCryptoTokens runs, because that method reads it
		// back from this map to create the tokens.
		this.readerHandles.put(readerGuid, readerHandle);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Writer {} registered matching Reader {} with handle: {}", writerGuid, readerGuid, readerHandle);
		}
		
		// Tokens are sent only when the caller asks for them. They are addressed to the
		// participant that owns the reader, not to the reader's own GUID.
		if (sendTokens) {

		try {
			Thread.sleep(100L);
		} catch (InterruptedException ex) {
		}

        final GUID_t participantGUID = readerData.participantGUID;
    		
        sendCryptoTokens(participantGUID, readerGuid);
		}
	}

	public final void unmatchRemoteReader(final GUID_t readerGuid) {
		DatareaderCryptoHandle readerHandle;
		// Removing and testing in one step means an unknown or already unmatched GUID does
		// nothing, and each handle is unregistered at most once.
		if ((readerHandle = this.readerHandles.remove(readerGuid)) != null) {
	    	this.cryptography.unregisterDatareader(readerHandle);
			LOG.debug("Writer {} unregistered matching Reader {}", writerGuid, readerGuid);
		}
	}

	public final void terminate() {

		// Each reader handle is unregistered and its entry is removed through the iterator, which
		// leaves the map empty. Only after that is the writer handle released, so no reader stays
		// registered against a released writer handle.
		final Iterator<Map.Entry<GUID_t, DatareaderCryptoHandle>> it = this.readerHandles.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<GUID_t, DatareaderCryptoHandle> entry = it.next();
			DatareaderCryptoHandle handle = entry.getValue();
			if (handle != null) {
		    	this.cryptography.unregisterDatareader(handle);
				LOG.debug("Writer {} unregistered matching Reader {}", writerGuid, entry.getKey());
			}
			it.remove();
		}
    	this.cryptography.unregisterDatawriter(this.writerHandle);
    	LOG.debug("Writer {} unregistered", writerGuid);
	}
    
	// ==================================================================
	// Private methods
	// ==================================================================

    private static final DataHolder[] EMPTY_HOLDERS = new DataHolder[0];

	private void sendCryptoTokens(final GUID_t participantGuid,
			                      final GUID_t readerGuid) {

		// The tokens are created for the pair formed by this writer's handle and the reader's
		// stored handle.
		final Collection<DataHolder> tokens = this.cryptography.createLocalDataWriterCryptoTokens(
                                                                  this.writerHandle, 
                                                                  this.readerHandles.get(readerGuid));
		
		final SecureBuiltinWriter w = this.participant.getEndpointWriter();
		final ParticipantVolatileMessageSecureData data = new ParticipantVolatileMessageSecureData();
		// The message is addressed to the reader's participant. Its identity uses the built-in
		// writer's GUID and next sequence number, while the related identity holds GUID_UNKNOWN
		// with sequence 0.
		data.destinationParticipantKey = participantGuid;
		data.messageIdentity = new MessageIdentity();
		data.messageIdentity.sourceGuid = w.getWriterGuid();
		data.messageIdentity.sequenceNumber = w.nextSequenceNumber();
		data.relatedMessageIdentity = new MessageIdentity();
		data.relatedMessageIdentity.sourceGuid = GUID_t.GUID_UNKNOWN;
		data.relatedMessageIdentity.sequenceNumber = 0;
		// The message carries the datawriter-tokens class id. The local endpoint key names the
		// reader, and the remote endpoint key names this writer.
		data.messageClassId = SecurityTopicNames.DATAWRITER_TOKENS_NAME;
		data.cryptoTokens = tokens.toArray(EMPTY_HOLDERS);
		data.localEndpointKey = readerGuid;
		data.remoteEndpointKey = this.writerGuid;

		LOG.debug("Writer {} sends CryptoTokens to Reader {}", this.writerGuid, readerGuid);
		
		// The tokens are copied into the message's array first, then handed back to the plugin
		// through returnCryptoTokens once the change has been pushed.
		w.push_change(w.createCacheChange(data));
		this.participant.context.cryptography.returnCryptoTokens(tokens);
	}

	public final byte[] encodePayload(byte[] serialisedPayload) {
		LOG.trace("Writer {} encodes serialized payload {}", writerGuid);
		// The returned bytes replace the sample's serialized payload in the calling writer.
		return this.cryptography.encodeSerializedData(serialisedPayload, this.writerHandle);
	}

}
