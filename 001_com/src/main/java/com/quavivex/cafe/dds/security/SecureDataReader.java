/*
 * Binds one local reader to the cryptography plugin. It registers a reader handle at construction,
 * registers a writer handle for each matched remote writer whose participant has validated
 * permissions, and uses that pair of handles to decode payloads. Writer handles live in a
 * concurrent map keyed by writer GUID. When asked, the reader also sends its reader crypto tokens
 * to the writer's participant as a volatile secure message through the participant's builtin
 * writer. terminate releases every writer handle and then the reader handle.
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

public final class SecureDataReader {

	private static final Logger LOG = SecurityLoggers.cryptoLogger;
	
	private Cryptography cryptography;
	private SecureParticipant context;
	private DatareaderCryptoHandle readerHandle;
	private Map<GUID_t, DatawriterCryptoHandle> writerHandles;

	private GUID_t readerGuid;

	public SecureDataReader(SecureParticipant context,
			GUID_t readerGuid,
			Collection<Property> readerProperties) throws org.omg.dds.security.SecurityException {
		
		this.cryptography = context.context.cryptography;
		this.context = context;
		this.readerGuid = readerGuid;
		
		// Registration requires participantCryptoHandle to be set on the participant's plugin
		// holder beforehand.
		readerHandle = cryptography.registerLocalDataReader(
				context.context.participantCryptoHandle, readerProperties);
		
		LOG.debug("Reader {} registered with handle: {}", readerGuid, readerHandle);

		writerHandles = new ConcurrentHashMap<GUID_t, DatawriterCryptoHandle>();
	}

	public final DatareaderCryptoHandle getReaderHandle() {
		return readerHandle;
	}
	
	public final DatawriterCryptoHandle getWriterHandle(GUID_t writer) {
		return writerHandles.get(writer);
	}

	public final void matchWriter(GUID_t writer, boolean sendTokens) {
		
		SecureParticipantData participant = (SecureParticipantData) this.context
				.findParticipant(writer);
		// Only an authenticated participant has its permissions validated; the writer of one let in
		// unauthenticated is neither registered nor sent tokens, so its data is not decoded.
		if (participant.permissionsHandle == null)
			return;
		DatawriterCryptoHandle dwcph =  cryptography.registerMatchedRemoteDataWriter(
				this.readerHandle, 
				participant.participantCryptoHandle, 
				participant.sharedSecretHandle);

		// The handle is stored before tokens are sent, because sendCryptoTokens looks it up in
		// this map.
		writerHandles.put(writer, dwcph);
		if( LOG.isDebugEnabled()){
			LOG.debug("Reader {} registered matching Writer {} with handle: {}", readerGuid, writer, dwcph);
		}
		
		if (sendTokens) {
			// Waits 100 ms before sending; an interrupt just ends the wait.
			try { Thread.sleep(100); } catch (InterruptedException e) { /* just continue */ }
			this.sendCryptoTokens(participant.participantGUID, writer);
		}
	}

	public final void unmatchWriter(GUID_t writer) {
		// Only a writer that was registered is unregistered, so unmatching twice, or unmatching a
		// writer that matchWriter skipped, does nothing.
		DatawriterCryptoHandle remove = writerHandles.remove(writer);
		if (remove != null) {
			cryptography.unregisterDatawriter(remove);
			LOG.debug("Reader {} unregistered matching Writer {}", readerGuid, writer);
		}
	}

	public final void terminate() {
		
		Iterator<Map.Entry<GUID_t, DatawriterCryptoHandle>> it = writerHandles.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<GUID_t, DatawriterCryptoHandle> entry = it.next();
			DatawriterCryptoHandle remove = entry.getValue();
			if (remove != null) {
				cryptography.unregisterDatawriter(remove);
				LOG.debug("Reader {} unregistered matching Writer {}", readerGuid, entry.getKey());
			}
			// Removing through the iterator empties the map as handles are released, so a later
			// decodeData from any of these writers throws.
			it.remove();
		}
		
		// The reader handle is released last, after every writer handle registered against it.
		cryptography.unregisterDatareader(readerHandle);
		LOG.debug("Reader {} unregistered", readerGuid);

	}

	/**
	 * The zero-length array only fixes the element type for toArray, which then allocates an array
	 * of the right size.
	 */
	private static final DataHolder[] NO_TOKENS = new DataHolder[0];
	private void sendCryptoTokens(GUID_t readerParticipant, GUID_t writer) {
		
		Collection<DataHolder> cryptoTokens = 
				cryptography.createLocalDataReaderCryptoTokens(
				    this.readerHandle, 
				    writerHandles.get(writer));

		final SecureBuiltinWriter writerBuiltinData = context
				.getEndpointWriter();
		ParticipantVolatileMessageSecureData pvmsd = new ParticipantVolatileMessageSecureData();
		pvmsd.destinationParticipantKey = readerParticipant;
		pvmsd.messageIdentity = new MessageIdentity();
		pvmsd.messageIdentity.sourceGuid = writerBuiltinData.getGuid();
		// Each message takes the next number from the builtin writer's atomic counter, so two
		// messages never receive the same number.
		pvmsd.messageIdentity.sequenceNumber = writerBuiltinData
				.nextSequenceNumber();
		pvmsd.relatedMessageIdentity = new MessageIdentity();
		pvmsd.relatedMessageIdentity.sourceGuid = GUID_t.GUID_UNKNOWN;
		pvmsd.relatedMessageIdentity.sequenceNumber = 0;
		pvmsd.messageClassId = "dds.sec.datareader_crypto_tokens";
		pvmsd.cryptoTokens = cryptoTokens.toArray(NO_TOKENS);
		pvmsd.localEndpointKey = writer; //NB: note the swapping!!
		pvmsd.remoteEndpointKey = readerGuid;
				
		LOG.debug("Reader {} sends CryptoTokens to Writer {}", readerGuid, writer);
		
		writerBuiltinData.push_change(writerBuiltinData.createCacheChange(pvmsd));

		// Tokens are handed back to the plugin only after the change has been created and pushed.
		context.context.cryptography.returnCryptoTokens(cryptoTokens);

	}

	public final byte[] decodeData(byte[] payload, GUID_t originator) {
		
		// A writer that matchWriter skipped for lacking a permissions handle has no entry here, so
		// its payloads end in the exception below.
		if (writerHandles.get(originator) != null) {
			LOG.trace("Reader {} decodes serialized payload from Writer {}", readerGuid, originator);
			payload = cryptography.decodeSerializedData(payload, readerHandle, writerHandles.get(originator));
			return payload;
		}
		LOG.warn(
				"WARNING: Reader {} received an encoded payload from an unregistered Writer: {}", readerGuid,
                originator);
		throw new SecurityConfigurationException("Received encoded payload from unregistered Writer: "+originator);

	}

}
