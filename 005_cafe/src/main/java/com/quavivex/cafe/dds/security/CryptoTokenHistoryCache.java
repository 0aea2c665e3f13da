/*
 * Receives samples from the participant volatile secure reader, decodes each one into a
 * ParticipantVolatileMessage and passes its tokens to the participant's cryptography plugin.
 * add_change first drops messages addressed to another participant. It then branches on the class
 * id: participant tokens are matched to a remote participant entry, writer tokens to a local
 * subscription, and reader tokens to a local publication. A failed lookup ends in a warning and no
 * plugin call. Nothing is stored, so the cache keeps no history.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;

import java.util.ArrayList;

import org.omg.dds.security.DataHolder;
import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;
import org.omg.dds.security.ParticipantCryptoHandle;
import org.slf4j.Logger;

/**
 * Reader history cache that receives the crypto tokens sent on the
 * ParticipantVolatileMessageSecure topic and hands them to the cryptography plugin.
 *
 */
public final class CryptoTokenHistoryCache implements DDSIReaderHistoryCache {
    public static final Logger LOG = SecurityLoggers.CRYPTO;

    /**
     * Local participant whose guid filters incoming messages and whose remoteParticipants,
     * subscriptions, publications and cryptography context resolve the tokens. It is set once, by
     * the constructor.
     */
    private SecureParticipant participant;

    public CryptoTokenHistoryCache (SecureParticipant participant) {
        this.participant = participant;
    }

    /**
     * A fresh ParticipantVolatileMessage is built for each change, so no decoding state is carried
     * between calls. Parsing runs before the try block, so the catch below covers only the
     * dispatch.
     */
    @Override
    public final void add_change(CacheChange change) {
        ParticipantVolatileMessage ssm = new ParticipantVolatileMessage ();
        ssm.readFrom (change.getData_value().getSerializedPayload());

        // A message whose destination key differs from this participant's guid is logged and
        // ignored without reaching the plugin.
        if (! ssm.destinationParticipantKey.equals (participant.getGuid())) {
            LOG.warn ("{} received a message on ParticipantVolatileMessageSecure topic with "
                    + "destination_participant_key = {}", participant, ssm.destinationParticipantKey);
            return;
        }

        try {
            if (ssm.messageClassId.equals ("dds.sec.participant_crypto_tokens")) {
                // Remote participant entries are looked up by the source guid prefix with entity
                // id 449. The full source guid is therefore rewritten to that key first.
                EntityKey ekey = new EntityKey (((EntityKey)ssm.messageIdentity.sourceGuid).getGuidPrefix(), 449);
                ParticipantSecurityData psecData = (ParticipantSecurityData) participant.remoteParticipants.get(ekey);
                // Tokens from a participant missing from remoteParticipants are dropped with a
                // warning.
                if (psecData == null) {
                	LOG.warn ("Participant {} received CryptoTokens from unkown Participant {}",
                			participant.getGuid(), ekey);
                	return;
                }
            	LOG.debug ("Participant {} received CryptoTokens from Participant {}",
            			participant.getGuid(), ekey);

            	ParticipantCryptoHandle otherPartCryptoHdl = ((ParticipantSecurityData)psecData).participantCryptoHandle;
                // Copies the token array into a list in the same order, the form the plugin call
                // takes. An empty array gives an empty list.
                ArrayList<DataHolder> tokenSeq = new ArrayList<DataHolder> (ssm.tokens.length);
                for (int i = 0; i < ssm.tokens.length; ++i) {
                    tokenSeq.add (ssm.tokens[i]);
                }
                participant.context.cryptography.setRemoteParticipantCryptoTokens (
                        participant.context.participantCryptoHandle, otherPartCryptoHdl,
                        tokenSeq);
            }
            else if (ssm.messageClassId.equals ("dds.sec.datawriter_crypto_tokens")) {
            	EntityKey writerId = (EntityKey) ssm.writerKey;
                EntityKey readerId = (EntityKey) ssm.readerKey;
                // The local reader is found by the entity id of the reader key. Its matched writer
                // handle exists once addWriterProxy has registered that writer with the reader's
                // crypto.
                SecureEndpoint reader = (SecureEndpoint) participant.getSubscription (readerId.getEntityId());
                if (reader != null) {
                	DatawriterCryptoHandle wCryptoHdl = reader.getWriterCryptoHandle (writerId);
                	if (wCryptoHdl == null) {
                		LOG.warn ("Reader {} received CryptoTokens from unknown Writer {}",
                				readerId, writerId);
                		return;
                	}
                	LOG.debug ("Reader {} received CryptoTokens from Writer {}",
                			readerId, writerId);

                	ArrayList<DataHolder> tokenSeq = new ArrayList<DataHolder> (ssm.tokens.length);
                    for (int i = 0; i < ssm.tokens.length; ++i) {
                        tokenSeq.add (ssm.tokens[i]);
                    }
                	// Writer tokens are bound to the pair formed by the local reader's own crypto
                	// handle and the matched writer's handle.
                	participant.context.cryptography.setRemoteDataWriterCryptoTokens(
                			reader.getReaderCryptoHandle(),
                			wCryptoHdl,
                			tokenSeq);
                }
                else{
                	LOG.warn ("Participant {} received CryptoTokens from Writer {} for an unexisting local Reader: {}",
                			participant.getGuid(), ssm.writerKey, ssm.readerKey);
                }
            }
            else if (ssm.messageClassId.equals ("dds.sec.datareader_crypto_tokens")) {
            	EntityKey writerId = (EntityKey) ssm.writerKey;
                EntityKey readerId = (EntityKey) ssm.readerKey;
                // Mirrors the writer-token branch: a local publication is looked up and asked for
                // the matched reader's handle. The tokens are then registered against that
                // writer's own crypto handle.
                SecureWriterEndpoint writer = (SecureWriterEndpoint) participant.getPublication (readerId.getEntityId());
                if (writer != null) {
                	DatareaderCryptoHandle rCryptoHdl = writer.getReaderCryptoHandle (writerId);
                	if (rCryptoHdl == null) {
                		LOG.warn ("Writer {} received CryptoTokens from unknown Reader {}",
                				readerId, writerId);
                		return;
                	}
                	LOG.debug ("Writer {} received CryptoTokens from Reader {}",
                			readerId, writerId);

                	ArrayList<DataHolder> tokenSeq = new ArrayList<DataHolder> (ssm.tokens.length);
                    for (int i = 0; i < ssm.tokens.length; ++i) {
                        tokenSeq.add (ssm.tokens[i]);
                    }
                	participant.context.cryptography.setRemoteDataReaderCryptoTokens (
                			writer.getWriterCryptoHandle(),
                			rCryptoHdl,
                			tokenSeq);
                }
                else{
                	LOG.warn ("Participant {} received CryptoTokens from Reader {} for an unexisting local Writer: {}",
                			participant.getGuid(), ssm.writerKey, ssm.readerKey);
                }
            }
            else {
            	// Any other class id is logged and ignored.
            	LOG.warn ("Participant {} received a message on ParticipantVolatileMessageSecure topic with"
            			+ " an unexpected Message Class Id: {}",
            			participant.getGuid(), ssm.messageClassId);
            }
		} catch (Exception e) {
			// Exceptions from the casts, lookups or plugin calls are logged with the class id and
			// swallowed, so later changes are still handled.
			LOG.warn("Participant {} caught an Exception decoding message {} : {}",
					participant.getGuid(), ssm.messageClassId, e.toString());
		}
    }

    /**
     * No-op, because the cache holds no changes to release per writer.
     */
    @Override
    public final void unregister_writer (DDSIInstanceHandle writerKey, boolean autoDispose) {
    }

}
