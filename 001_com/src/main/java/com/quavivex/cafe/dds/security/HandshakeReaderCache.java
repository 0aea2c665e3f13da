/*
 * Tracks one authentication state machine per remote participant GUID and feeds it the stateless
 * participant messages that arrive as cache changes. Remote identities come in through
 * processRemoteIdentity from discovery, or through add_change when a message arrives before any
 * state machine exists. Both paths ask the authentication plugin to validate the identity and, on
 * a pending result, create and register a machine. All compound map access synchronizes on the
 * handshakes map. Entries leave through removeHandshake or endAllHandshakes.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.dds.security.Authentication;
import org.omg.dds.security.IdentityHandle;
import org.omg.dds.security.Pair;
import org.slf4j.Logger;

public final class HandshakeReaderCache implements DDSIReaderHistoryCache {
	private static final Logger LOG = SecurityLoggers.authLogger;
	/**
	 * Sequence number given to each new state machine; it is only read and incremented inside
	 * synchronized(handshakes), so numbers are not reused.
	 */
	private int handshakeCount = 0;
	/**
	 * Keyed by remote participant GUID with the participant entity id; the check-then-put steps
	 * still lock on this map because ConcurrentHashMap alone does not make them atomic.
	 */
	private Map<GUID_t, AuthenticationStateMachine> handshakes = new ConcurrentHashMap<>();
	private SecureParticipant participant;

	public HandshakeReaderCache(SecureParticipant participant) {
		this.participant = participant;
	}

	/**
	 * Validates a discovered remote identity and stores the returned handle on it. If a machine
	 * already exists with an equal handle, it only fills in missing participant data; otherwise it
	 * acts on the validation result.
	 */
	public void processRemoteIdentity(SecureParticipantData remoteIdentity) {
		GUID_t participantGUID = remoteIdentity.participantGUID;
		final Authentication authentication = participant.context.authentication;
		LOG.trace("Auth {}/{} : call validateRemoteIdentity", participant, participantGUID);
		Pair<Authentication.ValidationResult, IdentityHandle> pair = 
				authentication.validateRemoteIdentity(participant.context.localIdentity, 
													  remoteIdentity.identityDataHolder,
													  participantGUID);
		// Set before taking the lock, so the caller's data carries the handle even on the
		// early-return path.
		remoteIdentity.identityHandle = pair.getSecond();
		
		synchronized(handshakes) {
		AuthenticationStateMachine handshake = handshakes.get(participantGUID);
		// A machine created in processStatelessMessage has no remoteParticipant, so discovery
		// completes it here. A different handle falls through, and a pending result then replaces
		// the map entry via put.
		if(handshake != null && remoteIdentity.identityHandle.equals(handshake.identityHandle)) {
			if(handshake.remoteParticipant == null) handshake.remoteParticipant = remoteIdentity;
			return;
		}

		switch(pair.getFirst()) {
			case VALIDATION_OK:
				LOG.debug("Auth {}/{} : authentication of remote Participant succeed", participant, participantGUID);
				participant.onParticipantAuthenticated(remoteIdentity);
				break;
			case VALIDATION_FAILED:
				LOG.info("Auth {}/{} : authentication of remote Participant failed", participant, participantGUID);
				break;
			case VALIDATION_PENDING_HANDSHAKE_REQUEST: {
				LOG.debug("Auth {}/{} : starting handshake, sending request", participant, participantGUID);
				// The local side starts the exchange by scheduling HandshakeInit.
				handshake = new AuthenticationStateMachine(participant, participantGUID, this, handshakeCount++);
				handshakes.put(participantGUID, handshake);
				handshake.identityHandle = remoteIdentity.identityHandle;
				handshake.remoteParticipant = remoteIdentity;
				handshake.scheduleState(AuthenticationStateMachine.AuthState.HandshakeInit);
				break;
			}
			case VALIDATION_PENDING_HANDSHAKE_MESSAGE: {
				LOG.debug("Auth {}/{} : starting handshake, waiting request", participant, participantGUID);
				// No state is scheduled; the machine waits for the remote request through
				// handleStatelessMessage.
				handshake = new AuthenticationStateMachine(participant, participantGUID, this, handshakeCount++);
				handshakes.put(participantGUID, handshake);
				handshake.identityHandle = remoteIdentity.identityHandle;
				handshake.remoteParticipant = remoteIdentity;
				break;
			}
			case VALIDATION_PENDING_RETRY: {
				LOG.debug("Auth {}/{} : authentication pending, retry later", participant, participantGUID);
				handshake = new AuthenticationStateMachine(participant, participantGUID, this, handshakeCount++);
				handshakes.put(participantGUID, handshake);
				handshake.identityHandle = remoteIdentity.identityHandle;
				handshake.remoteParticipant = remoteIdentity;
				// Unlike the other pending cases, the identity token is kept and the machine is
				// started at once.
				handshake.initialToken = remoteIdentity.identityDataHolder;
				handshake.start();
				break;
			}
			case VALIDATION_OK_FINAL_MESSAGE:
				LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to validateRemoteIdentity: VALIDATION_OK_FINAL_MESSAGE",
						participant, participantGUID);
				break;
		}
		}
	}
	
	/**
	 * Handles a message addressed to this participant. With no existing machine, the first crypto
	 * token is validated as the remote identity. Only pending results create a machine and forward
	 * the message; OK, failed and final-message results return without forwarding.
	 */
	private void processStatelessMessage(ParticipantVolatileMessageSecureData message) {

		GUID_t remoteGuid = new GUID_t(message.remoteEndpointKey.getValue());
		// entity id of the participant itself
		remoteGuid.setEntityId(449);
		LOG.debug("Auth {}/{} : received a message on ParticipantStatelessMessage", participant, remoteGuid);

		AuthenticationStateMachine handshake;
		synchronized(handshakes) {
		handshake = handshakes.get(remoteGuid);
		if (handshake == null) {
			final Authentication authentication = participant.context.authentication;
			LOG.debug("Auth {}/{} : received a handshake message but the state machine doesn't exist yet", participant, remoteGuid);
			// Without a token there is nothing to validate, so no machine is created.
			if (message.cryptoTokens == null || message.cryptoTokens.length == 0 || message.cryptoTokens[0] == null) {
				LOG.info("Auth {}/{} : handshake message carries no identity token, ignored", participant, remoteGuid);
				return;
			}
			LOG.trace("Auth {}/{} : call validateRemoteIdentity", participant, remoteGuid);
			Pair<Authentication.ValidationResult, IdentityHandle> pair = 
					authentication.validateRemoteIdentity(participant.context.localIdentity, 
														  message.cryptoTokens[0],
														  remoteGuid);
			switch (pair.getFirst()) {
			case VALIDATION_OK:
				LOG.debug("Auth {}/{} : authentication of remote Participant succeed", participant, remoteGuid);
				return;
			case VALIDATION_FAILED:
				LOG.info("Auth {}/{} : authentication of remote Participant failed", participant, remoteGuid);
				return;
			case VALIDATION_PENDING_HANDSHAKE_REQUEST: {
				LOG.debug("Auth {}/{} : starting handshake, sending request", participant, remoteGuid);
				handshake = new AuthenticationStateMachine(participant, remoteGuid, this, handshakeCount++);
				handshakes.put(remoteGuid, handshake);
				handshake.identityHandle = pair.getSecond();
				handshake.scheduleState(AuthenticationStateMachine.AuthState.HandshakeInit);
				break;
			}
			case VALIDATION_PENDING_HANDSHAKE_MESSAGE: {
				LOG.debug("Auth {}/{} : starting handshake, waiting request", participant, remoteGuid);
				handshake = new AuthenticationStateMachine(participant, remoteGuid, this, handshakeCount++);
				handshakes.put(remoteGuid, handshake);
				handshake.identityHandle = pair.getSecond();
				break;
			}
			case VALIDATION_PENDING_RETRY: {
				LOG.debug("Auth {}/{} : authentication pending, retry later", participant, remoteGuid);
				handshake = new AuthenticationStateMachine(participant, remoteGuid, this, handshakeCount++);
				handshakes.put(remoteGuid, handshake);
				handshake.identityHandle = pair.getSecond();
				handshake.initialToken = message.cryptoTokens[0];
				break;
			}
			case VALIDATION_OK_FINAL_MESSAGE:
				LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to validateRemoteIdentity: VALIDATION_OK_FINAL_MESSAGE",
						participant, remoteGuid);
				return;
			}
		}
		}

		// Runs outside the map lock, on either the existing machine or the one just created.
		handshake.handleStatelessMessage(message);
	}

	@Override
	public void unregister_writer(DDSIInstanceHandle handle, boolean isDispose) {
	}

	/**
	 * Removes under the same lock, so a concurrent create-or-lookup sees a consistent map.
	 */
	final void removeHandshake(GUID_t participantGUID) {
		synchronized(handshakes) { handshakes.remove(participantGUID); }
	}
	
	@Override
	public void add_change(CacheChange change) {
		ParticipantVolatileMessageSecureData message = new ParticipantVolatileMessageSecureData();
		message.read(change.getData_value().getSerializedPayload());
		// A message is accepted when it is addressed to GUID_UNKNOWN or to this participant's
		// GUID; any other destination is dropped.
		if (GUID_t.GUID_UNKNOWN.equals(message.destinationParticipantKey) ||
		    participant.getGuid().equals(message.destinationParticipantKey)) {
			processStatelessMessage(message);
		}
	}

	/**
	 * Schedules Ended on every machine before clearing the map. A later message for one of those
	 * GUIDs therefore starts again from identity validation.
	 */
	public void endAllHandshakes() {
		synchronized(handshakes) {
			for(AuthenticationStateMachine handshake : handshakes.values()) {
				handshake.scheduleState(AuthenticationStateMachine.AuthState.Ended);
			}
			handshakes.clear();
		}
	}
}
