/*
 * Receives changes on the participant volatile message topic and decodes each payload into a
 * ParticipantVolatileMessageSecureData. When the message is addressed to the owning
 * SecureParticipant, its crypto tokens go to the participant's key exchange. The message class id
 * picks the target: participant tokens go to the discovered remote participant's handle,
 * datawriter tokens to a local SecureReader found by entity id, and datareader tokens to a local
 * CryptoHandleProvider writer. Messages for another participant, from unknown peers or with an
 * unknown class id are logged and dropped; nothing is stored, and unregister_writer does nothing.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import java.util.ArrayList;

import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;
import org.omg.dds.security.ParticipantCryptoHandle;
import org.slf4j.Logger;

public final class ParticipantVolatileMessageCache implements DDSIReaderHistoryCache {
	
	public final static Logger LOG = SecurityLoggers.cryptoLogger;
	
	private final SecureParticipant participant;
	
	public ParticipantVolatileMessageCache(SecureParticipant part) {
		participant = part;
	}
	
	@Override
	public final void add_change(final CacheChange aChange) {
		// A fresh data object is built per change, so no decoded state carries over between
		// messages. Decoding runs outside the try block, so an exception from read reaches the
		// caller instead of the warning below.
		final ParticipantVolatileMessageSecureData data = new ParticipantVolatileMessageSecureData();
		data.read(aChange.getData_value().getSerializedPayload());
		// Only messages whose destination key equals this participant's GUID are processed; all
		// others stop here.
		if (!data.destinationParticipantKey.equals(participant.getGuid())) {
			LOG.warn("{} received a message on ParticipantVolatileMessageSecure topic with destination_participant_key = {}", participant, data.destinationParticipantKey);
			return;
		}
		try {
			if (data.messageClassId.equals("dds.sec.participant_crypto_tokens")) {
				// 449 is the entity id of a participant
				final GUID_t pid = new GUID_t(((GUID_t)data.messageIdentity.sourceGuid).getGuidPrefix(), 449);
				// The sender's participant GUID is rebuilt from the prefix of the message's source
				// GUID. The cast assumes any discovered entry for that key is a
				// SecureParticipantData.
				final SecureParticipantData pdata = (SecureParticipantData)participant.discoveredParticipants.get(pid);
				
				if (pdata == null) {
					LOG.warn("Participant {} received CryptoTokens from unkown Participant {}", participant.getGuid(), pid);
					return;
				}
				else {
					LOG.debug("Participant {} received CryptoTokens from Participant {}", participant.getGuid(), pid);
					
					final ParticipantCryptoHandle remote = pdata.participantCryptoHandle;
					// Copies the token array into a list for the key exchange; with zero tokens
					// the empty list is still passed on.
					final ArrayList tokens = new ArrayList(data.cryptoTokens.length);
					
					for (int i = 0; i < data.cryptoTokens.length; ++i)
						tokens.add(data.cryptoTokens[i]);
					// Pairs the local participant crypto handle with the remote participant's
					// handle and its tokens.
					participant.context.cryptoKeyExchange.setRemoteParticipantCryptoTokens(participant.context.participantCryptoHandle, remote, tokens);
				}
			}
			else if (data.messageClassId.equals("dds.sec.datawriter_crypto_tokens")) {
				// localEndpointKey names the local reader and remoteEndpointKey the sending
				// writer. If the entity found is not a SecureReader, the cast fails and the catch
				// below logs it.
				final SecureReader reader = (SecureReader)participant.findSubEntity(((GUID_t)data.localEndpointKey).getEntityId());
				
				if (reader != null) {
					final DatawriterCryptoHandle dwch = reader.getRemoteWriterCryptoHandle((GUID_t)data.remoteEndpointKey);
					
					if (dwch == null) {
						LOG.warn("Reader {} received CryptoTokens from unknown Writer {}", data.localEndpointKey, data.remoteEndpointKey);
						return;
					}
					else {
						LOG.debug("Reader {} received CryptoTokens from Writer {}", data.localEndpointKey, data.remoteEndpointKey);
						final ArrayList tokens = new ArrayList(data.cryptoTokens.length);
						
						for (int i = 0; i < data.cryptoTokens.length; ++i)
							tokens.add(data.cryptoTokens[i]);
						
						// Registers the tokens against the local reader's own handle and the
						// handle it holds for that writer.
						participant.context.cryptoKeyExchange.setRemoteDataWriterCryptoTokens(reader.getReaderCryptoHandle(), dwch, tokens);
					}
				}
				else {
					LOG.warn("Participant {} received CryptoTokens from Writer {} for an unexisting local Reader: {}", participant.getGuid(), data.remoteEndpointKey, data.localEndpointKey);
				}
			}
			else if (data.messageClassId.equals("dds.sec.datareader_crypto_tokens")) {
				// Mirrors the writer case with roles swapped: the local endpoint is a writer
				// looked up among publication entities, and the remote endpoint is the sending
				// reader.
				final CryptoHandleProvider writer = (CryptoHandleProvider)participant.findPubEntity(((GUID_t)data.localEndpointKey).getEntityId());
				
				if (writer != null) {
					final DatareaderCryptoHandle drch = writer.getDatareaderCryptoHandle((GUID_t)data.remoteEndpointKey);
					
					if (drch == null) {
						LOG.warn("Writer {} received CryptoTokens from unknown Reader {}", data.localEndpointKey, data.remoteEndpointKey);
						return;
					}
					else {
						LOG.debug("Writer {} received CryptoTokens from Reader {}", data.localEndpointKey, data.remoteEndpointKey);
						
						final ArrayList tokens = new ArrayList(data.cryptoTokens.length);
						
						for (int i = 0; i < data.cryptoTokens.length; ++i)
							tokens.add(data.cryptoTokens[i]);
						
						participant.context.cryptoKeyExchange.setRemoteDataReaderCryptoTokens(writer.getDatawriterCryptoHandle(), drch, tokens);
					}
				}
				else {
					LOG.warn("Participant {} received CryptoTokens from Reader {} for an unexisting local Writer: {}", participant.getGuid(), data.remoteEndpointKey, data.localEndpointKey);
				}
			}
			else {
				LOG.warn("Participant {} received a message on ParticipantVolatileMessageSecure topic with an unexpected Message Class Id: {}", participant.getGuid(), data.messageClassId);
			}
		}
		catch (Exception e) {
			LOG.warn("Participant {} caught an Exception decoding message {} : {}", participant.getGuid(), data.messageClassId, e.toString());
		}
		return;
	}

	
	@Override
	public final void unregister_writer(final DDSIInstanceHandle aHandle, final boolean publicationWasDisposed) {
		return;
	}

}
