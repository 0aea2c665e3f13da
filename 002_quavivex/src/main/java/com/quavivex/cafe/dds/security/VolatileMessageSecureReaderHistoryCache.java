/*
 * Consumes messages from the participant volatile-secure channel and routes the crypto tokens they
 * carry to the cryptography plugin. Each incoming change is decoded as a ParticipantGenericMessage
 * and dropped unless it is addressed to this participant. It is then dispatched by class id:
 * participant tokens go to the remote participant's handle, writer tokens to a local reader, and
 * reader tokens to a local writer. Endpoint tokens that arrive before the local endpoint holds a
 * handle for the sender are parked in the participant's pendingCryptoTokens map. That map is keyed
 * by the local and remote GUID pair.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import java.util.ArrayList;
import java.util.List;

import org.omg.dds.security.DataHolder;
import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;
import org.omg.dds.security.ParticipantCryptoHandle;
import org.slf4j.Logger;

public class VolatileMessageSecureReaderHistoryCache implements
                                                    DDSIReaderHistoryCache {

	public static final Logger LOG = Loggers.LOGGER_CRYPTO;

    /**
     * Owning participant, which supplies the GUID check, the remote participant table, local
     * endpoint lookup, the crypto plugin and the pending-token map.
     */
    private SecureDDSIParticipant participant;

    public VolatileMessageSecureReaderHistoryCache(SecureDDSIParticipant part) {
        participant = part;
    }

    /**
     * Keeps the tokens of a message from a remote endpoint that the local endpoint has not matched
     * yet.
     */
    private void keepPendingTokens(GUID_t localEndpoint, GUID_t remoteEndpoint, ParticipantGenericMessage message) {
        List<DataHolder> tokens = new ArrayList<DataHolder>(message.message_data.length);
        for (int i = 0; i < message.message_data.length; i++) {
            tokens.add(message.message_data[i]);
        }
        // put replaces any tokens already parked for the same local/remote pair, so only the
        // latest message's tokens are kept.
        participant.pendingCryptoTokens.put(SecureDDSIParticipant.pendingTokensKey(localEndpoint, remoteEndpoint), tokens);
    }

    @Override
    public void add_change(CacheChange change) {
        ParticipantGenericMessage message =
                new ParticipantGenericMessage();
        // Decoding happens before the try block, so an exception thrown while reading the payload
        // propagates to the caller instead of being logged here.
        message.read(change.getData_value().getSerializedPayload());
        
        // Messages meant for another participant are logged and dropped before any token handling.
        if (!message.destination_participant_key.equals(participant.getGUID_t())) {
            LOG.warn("{} received a message on ParticipantVolatileMessageSecure topic with destination_participant_key = {}",
                    participant, message.destination_participant_key);
            return;
        }
        
        // Any exception during dispatch, such as a failed cast of a GUID field or of an endpoint
        // to its secure interface, is logged and not rethrown.
        try {
	        if (message.message_class_id.equals("dds.sec.participant_crypto_tokens")) {
	            // The sender's participant GUID is rebuilt from the source GUID's prefix plus the
	            // participant entity id, since that is the key used by the remote participants
	            // table.
	            final GUID_t remoteParticipantGuid = new GUID_t(((GUID_t)message.message_identity.sourceGuid).getGuidPrefix(), EntityId_t.ENTITYID_PARTICIPANT);
	            SPDPdiscoveredParticipantDataSecure pdata =
	                    (SPDPdiscoveredParticipantDataSecure) participant.remote_participants.get(remoteParticipantGuid);
	            // Participant tokens from an unknown participant are only logged, not parked as
	            // the endpoint cases are.
	            if (null != pdata) {	            	
	                LOG.debug("Participant {} received CryptoTokens from Participant {}", participant.getGUID_t(), remoteParticipantGuid);
	                ParticipantCryptoHandle crypto_handle = pdata.cryptoHandle;
	                List<DataHolder> tokens = new ArrayList<DataHolder>(message.message_data.length);
	                for(int i = 0; i < message.message_data.length; i++) {
			            tokens.add(message.message_data[i]);
			        }
	                // Tokens are registered against both this participant's own crypto handle and
	                // the remote participant's handle.
	                participant.pluginsData.cryptography.setRemoteParticipantCryptoTokens(participant.pluginsData.participantCryptoHandle, crypto_handle, tokens);
	                return;
	            }
	            LOG.warn("Participant {} received CryptoTokens from unkown Participant {}", participant.getGUID_t(), remoteParticipantGuid);
	            return;
	        }
	        
	        if (message.message_class_id.equals("dds.sec.datawriter_crypto_tokens")) {
	            // Only the entity id part of the destination endpoint GUID is used to look up the
	            // local reader.
	            SecureReader reader = (SecureReader) participant.getReader(((GUID_t)message.destination_endpoint_key).getEntityId());
	            if(null != reader) {
	                // A non-null handle means this reader already holds a handle for the sending
	                // writer, so the tokens are applied at once.
	                DatawriterCryptoHandle crypto_handle = reader.getRemoteWriterCryptoHandle((GUID_t)message.source_endpoint_key);
	                if(null != crypto_handle) {
	                	LOG.debug("Reader {} received CryptoTokens from Writer {}", message.destination_endpoint_key, message.source_endpoint_key);
	                	List<DataHolder> tokens = new ArrayList<DataHolder>(message.message_data.length);
	                    for(int i = 0; i < message.message_data.length; i++) {
				            tokens.add(message.message_data[i]);
				        }
	                    participant.pluginsData.cryptography.setRemoteDataWriterCryptoTokens(reader.getCryptoHandle(), crypto_handle, tokens);
	                	return;
	                }
		            LOG.warn("Reader {} received CryptoTokens from unknown Writer {}", message.destination_endpoint_key, message.source_endpoint_key);
		            // Kept until the reader matches that writer (CryptoManagerForReader), since the
		            // writer sends its tokens once, right after its own side of the match.
		            keepPendingTokens((GUID_t)message.destination_endpoint_key, (GUID_t)message.source_endpoint_key, message);
		            // The match may have happened meanwhile; then the tokens are applied here.
		            crypto_handle = reader.getRemoteWriterCryptoHandle((GUID_t)message.source_endpoint_key);
		            // The parked entry is removed and applied only if a handle exists by now;
		            // otherwise it stays in the map. Example: if the handle appears between the
		            // first lookup and this one, the tokens just parked are taken straight back
		            // out and set. Removing the entry, rather than reading it, keeps the applied
		            // copy from lingering in the map.
		            List<DataHolder> pending = crypto_handle == null ? null : participant.pendingCryptoTokens.remove(
		            		SecureDDSIParticipant.pendingTokensKey((GUID_t)message.destination_endpoint_key, (GUID_t)message.source_endpoint_key));
		            if (pending != null) {
		                participant.pluginsData.cryptography.setRemoteDataWriterCryptoTokens(reader.getCryptoHandle(), crypto_handle, pending);
		            }
		            return;            	
	            }
	            // When the destination reader does not exist locally, the tokens are only logged
	            // and are not parked.
	            LOG.warn("Participant {} received CryptoTokens from Writer {} for an unexisting local Reader: {}",
		            		participant.getGUID_t(), message.source_endpoint_key, message.destination_endpoint_key);
	            return;
	        }
	
	        // Mirror of the writer-token branch, with the roles of local writer and remote reader
	        // swapped.
	        if (message.message_class_id.equals("dds.sec.datareader_crypto_tokens")) {
	            SecureWriter writer = (SecureWriter) participant.getWriter(((GUID_t)message.destination_endpoint_key).getEntityId());
	            // Unlike the reader branch, the missing-writer case is checked first, and nothing
	            // is parked for it.
	            if(null == writer) {
	                LOG.warn("Participant {} received CryptoTokens from Reader {} for an unexisting local Writer: {}",
		            		participant.getGUID_t(), message.source_endpoint_key, message.destination_endpoint_key);
	                return;
	            }
	            DatareaderCryptoHandle crypto_handle = writer.getRemoteReaderCryptoHandle((GUID_t)message.source_endpoint_key);
	            if(null != crypto_handle) {
    	            LOG.debug("Writer {} received CryptoTokens from Reader {}", message.destination_endpoint_key, message.source_endpoint_key);
	                List<DataHolder> tokens = new ArrayList<DataHolder>(message.message_data.length);
		            for(int i = 0; i < message.message_data.length; i++) {
		                tokens.add(message.message_data[i]);
		            }
		            participant.pluginsData.cryptography.setRemoteDataReaderCryptoTokens(writer.getCryptoHandle(), crypto_handle, tokens);
	                return;            	
	            }
	            LOG.warn("Writer {} received CryptoTokens from unknown Reader {}", message.destination_endpoint_key, message.source_endpoint_key);
	            // Kept until the writer matches that reader (CryptoManagerForWriter).
	            keepPendingTokens((GUID_t)message.destination_endpoint_key, (GUID_t)message.source_endpoint_key, message);
	            // The match may have happened meanwhile; then the tokens are applied here.
	            crypto_handle = writer.getRemoteReaderCryptoHandle((GUID_t)message.source_endpoint_key);
	            // Same recheck as the reader branch: the parked entry is removed and applied only
	            // if a handle has appeared.
	            List<DataHolder> pending = crypto_handle == null ? null : participant.pendingCryptoTokens.remove(
	            		SecureDDSIParticipant.pendingTokensKey((GUID_t)message.destination_endpoint_key, (GUID_t)message.source_endpoint_key));
	            if (pending != null) {
	                participant.pluginsData.cryptography.setRemoteDataReaderCryptoTokens(writer.getCryptoHandle(), crypto_handle, pending);
	            }
	            return;
	        }
	        
	        // Reached only for a class id that matches none of the three handled ones; the message
	        // is logged and ignored.
	        LOG.warn("Participant {} received a message on ParticipantVolatileMessageSecure topic with an unexpected Message Class Id: {}",
	        		participant.getGUID_t(), message.message_class_id);
	        
        } catch(Exception e) {
        	// Only the exception's string form is logged, without its stack trace.
        	LOG.warn("Participant {} caught an Exception decoding message {} : {}",
    				participant.getGUID_t(), message.message_class_id, e.toString());
    	}
    }

    @Override
    public void unregister_writer(DDSIInstanceHandle writerHandle,
                                  boolean auto_dispose) {
    }

}
