/*
 * Holds the crypto handles of one local data reader. The constructor registers the reader with the
 * participant's Cryptography plugin, and each matched remote writer gets its own writer handle in
 * a GUID-keyed map. registerMatchedRemoteDataWriter fills that map, applies tokens the participant
 * kept for the reader/writer pair, and optionally sends the reader's own tokens over the builtin
 * volatile message secure writer. decodeSerializedData uses the stored pair of handles to decode a
 * writer's payload. unregisterMatchedRemoteDataWriter and terminate release writer handles, and
 * terminate also releases the reader handle.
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

public class CryptoManagerForReader {

	private static final Logger LOG = Loggers.LOGGER_CRYPTO;

	private Cryptography crypto;
	private SecureDDSIParticipant participant;
	
	private GUID_t readerGuid;
	private DatareaderCryptoHandle readerCryptoHandle;
	/**
	 * A writer missing from this map has its payloads refused by decodeSerializedData.
	 */
	private Map<GUID_t, DatawriterCryptoHandle> matchedWritersCryptoHandles;

	public CryptoManagerForReader(SecureDDSIParticipant participant, GUID_t readerGuid, Collection<Property> readerProperties) throws org.omg.dds.security.SecurityException {
		this.crypto = participant.pluginsData.cryptography;
		this.participant = participant;
		this.readerGuid = readerGuid;
		
		readerCryptoHandle = crypto.registerLocalDataReader(participant.pluginsData.participantCryptoHandle,
									  readerProperties);
		LOG.debug("Reader {} registered with handle: {}", readerGuid, readerCryptoHandle);
		matchedWritersCryptoHandles = new ConcurrentHashMap<GUID_t, DatawriterCryptoHandle>();
		
	}

	public DatareaderCryptoHandle getCryptoHandle() {
		return readerCryptoHandle;
	}

	public DatawriterCryptoHandle getRemoteWriterCryptoHandle(GUID_t remoteWriterGuid){
		return matchedWritersCryptoHandles.get(remoteWriterGuid);
	}

	public void registerMatchedRemoteDataWriter(GUID_t remoteWriterGuid, boolean sendCryptoTokens){

		// The remote participant is looked up from the writer's GUID and must be secure discovery
		// data, as the cast requires.
		SPDPdiscoveredParticipantDataSecure remoteSPDP = (SPDPdiscoveredParticipantDataSecure) participant.getRemoteParticipant(remoteWriterGuid);
		// Only an authenticated participant has its permissions validated; the writer of one let in
		// unauthenticated is neither registered nor sent tokens, so its data is not decoded.
		if (remoteSPDP.permissionsHandle == null)
			return;

		DatawriterCryptoHandle writerCryptoHandle = crypto.registerMatchedRemoteDataWriter(readerCryptoHandle,
											 remoteSPDP.cryptoHandle,
											 remoteSPDP.sharedSecret);
		// Stored before the token steps because sendCryptoTokens reads the writer handle back from
		// this map.
		matchedWritersCryptoHandles.put(remoteWriterGuid, writerCryptoHandle);
		// Tokens the writer sent before this match are applied now.
		List<DataHolder> pending = participant.pendingCryptoTokens.remove(SecureDDSIParticipant.pendingTokensKey(readerGuid, remoteWriterGuid));
		// remove takes the queued tokens out, so they are applied once; null means none arrived
		// early.
		if (pending != null) {
			crypto.setRemoteDataWriterCryptoTokens(readerCryptoHandle, writerCryptoHandle, pending);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Reader {} registered matching Writer {} with handle: {}", readerGuid, remoteWriterGuid, writerCryptoHandle);
		}

		// The reader's own tokens go to the remote writer only when the caller asks for it.
		if(sendCryptoTokens)
			sendCryptoTokens(remoteSPDP.participantGUID, remoteWriterGuid);
	}

	public void unregisterMatchedRemoteDataWriter(GUID_t remoteWriterGuid) {

		// remove returns null for a writer never registered or already removed, so such a call
		// does nothing.
		DatawriterCryptoHandle writerCryptoHandle = matchedWritersCryptoHandles.remove(remoteWriterGuid);
		if (writerCryptoHandle != null) {
			crypto.unregisterDatawriter(writerCryptoHandle);
			LOG.debug("Reader {} unregistered matching Writer {}", readerGuid, remoteWriterGuid);
		}

	}

	public void terminate() {
		// An explicit iterator lets each entry be dropped with it.remove as its handle is
		// released.
		for (Iterator<Map.Entry<GUID_t, DatawriterCryptoHandle>> it = matchedWritersCryptoHandles.entrySet().iterator(); it.hasNext();) {
			Map.Entry<GUID_t, DatawriterCryptoHandle> entry = it.next();
			DatawriterCryptoHandle writerCryptoHandle =  entry.getValue();

			if (writerCryptoHandle != null) {
				crypto.unregisterDatawriter(writerCryptoHandle);
				LOG.debug("Reader {} unregistered matching Writer {}", readerGuid, entry.getKey());
			}
			it.remove();
		}
		// The reader handle is released last, after every writer handle registered against it.
		crypto.unregisterDatareader(readerCryptoHandle);
		LOG.debug("Reader {} unregistered", readerGuid);
	}


	/**
	 * A shared zero-length array, so toArray allocates a DataHolder array of the right size.
	 */
	private static final DataHolder[] EMPTY_MESSAGE_DATA = new DataHolder[0];
	private void sendCryptoTokens(GUID_t remoteParticipantGuid, GUID_t remoteWriterGuid) {
		// Tokens are created for the pair made of this reader handle and the writer's stored
		// handle.
		Collection<DataHolder> cryptoTokens = crypto.createLocalDataReaderCryptoTokens(readerCryptoHandle,
																					   matchedWritersCryptoHandles.get(remoteWriterGuid));


		BuiltinParticipantVolatileMessageSecureWriter builtinParticipantVolatileMessageSecureWriter = participant.getBuiltinParticipantVolatileMessageSecureWriter();

		ParticipantGenericMessage message = new ParticipantGenericMessage();
		// Addressed to the remote participant and, below, to the matched writer endpoint, with
		// this reader as source.
		message.destination_participant_key = remoteParticipantGuid;
		message.message_identity = new MessageIdentity();
		message.message_identity.sourceGuid = builtinParticipantVolatileMessageSecureWriter.getGUID_t();
		// Sequence numbers come from the writer's counter, which starts at 1 and increases by one
		// per message.
		message.message_identity.sequenceNumber = builtinParticipantVolatileMessageSecureWriter.getNextMessageIdentitySequenceNumber();
		message.related_message_identity = new MessageIdentity();
		// No related message: an unknown GUID and sequence 0, since this message is not a reply.
		message.related_message_identity.sourceGuid = GUID_t.GUID_UNKNOWN;
		message.related_message_identity.sequenceNumber = 0;
		message.message_class_id = "dds.sec.datareader_crypto_tokens";
		message.message_data = cryptoTokens.toArray(EMPTY_MESSAGE_DATA);
		
		message.destination_endpoint_key = remoteWriterGuid;
		message.source_endpoint_key = readerGuid;

		LOG.debug("Reader {} sends CryptoTokens to Writer {}", readerGuid, remoteWriterGuid);

		// The message is wrapped in a cache change and pushed; only afterwards are the tokens
		// handed back to the plugin.
		CacheChange cryptoChange = builtinParticipantVolatileMessageSecureWriter.createCacheChange(message);
		builtinParticipantVolatileMessageSecureWriter.push_change(cryptoChange);
            
		//Release the local tokens
		participant.pluginsData.cryptography.returnCryptoTokens(cryptoTokens);
		
	}

    public byte[] decodeSerializedData(byte[] serializedData, GUID_t remoteWriterGuid){
		DatawriterCryptoHandle writerHandle = matchedWritersCryptoHandles.get(remoteWriterGuid);
		// Without a registered handle there is nothing to decode with, so the payload is refused
		// with SecurityExceptionImpl instead of being returned undecoded.
		if (writerHandle != null) {
			LOG.trace("Reader {} decodes serialized payload from Writer {}", readerGuid, remoteWriterGuid);
			return crypto.decodeSerializedData(serializedData,
											   readerCryptoHandle,
											   matchedWritersCryptoHandles.get(remoteWriterGuid));
		} else {
			LOG.warn("WARNING: Reader {} received an encoded payload from an unregistered Writer: {}", readerGuid, remoteWriterGuid);
			throw new SecurityExceptionImpl("Received encoded payload from unregistered Writer: " + remoteWriterGuid);
		}
    }
};
