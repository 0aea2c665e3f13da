/*
 * Tracks one authentication state machine per remote participant and feeds it the
 * ParticipantStatelessMessage traffic. Discovery calls CheckRemoteParticipant, which asks the
 * Authentication plugin to validate the remote identity token. Depending on the result, it accepts
 * the participant at once, drops it, or creates a state machine that starts the handshake, waits
 * for the peer's request, or is started to retry. As a reader history cache, add_change decodes
 * each received message and keeps only those addressed to every participant or to this one. It
 * routes them through treatMessage to the matching machine, creating one from the message's first
 * data element when none exists. All map lookups and insertions happen inside
 * synchronized(stateMachines), so a check and the put that follows are atomic.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.dds.security.Authentication;
import org.omg.dds.security.IdentityHandle;
import org.omg.dds.security.Pair;
import org.slf4j.Logger;

public class AuthenticationStateMachinesManager implements
		DDSIReaderHistoryCache {

	private static final Logger					LOG					= Loggers.LOGGER_AUTHENTICATION;
	/**
	 * Numbers each machine that is created and is passed to its constructor; it only changes
	 * inside synchronized(stateMachines), so concurrent creations cannot receive the same value.
	 */
	private int									threadCounter		= 0;
	/**
	 * Keyed by the remote participant GUID; the ConcurrentHashMap alone would not make the
	 * get-then-put sequences below atomic, hence the explicit locking on it.
	 */
	private Map<GUID_t, AuthenticationStateMachine>	stateMachines		= new ConcurrentHashMap<GUID_t, AuthenticationStateMachine>();
	private SecureDDSIParticipant				participant;

	public AuthenticationStateMachinesManager(final SecureDDSIParticipant part) {
		this.participant = part;
	}

	public void CheckRemoteParticipant(final SPDPdiscoveredParticipantDataSecure data) {
		GUID_t remote = data.participantGUID;
		Authentication auth = participant.pluginsData.authentication;
		LOG.trace("Auth {}/{} : call validateRemoteIdentity", participant, remote);
		Pair<Authentication.ValidationResult, IdentityHandle> result =
		        auth.validateRemoteIdentity(participant.pluginsData.identityHandle,
		                                    data.identity_token, remote);
		// The handle is stored on the discovery data before locking, so it can be compared with
		// the handle of an existing machine and copied into a new one.
		data.idHandle = result.getSecond();
		AuthenticationStateMachine p_stateMachine;
		synchronized (stateMachines) {
			p_stateMachine = stateMachines.get(remote);
			if (p_stateMachine != null) {
				// The same identity handle means the remote is already being handled. A machine
				// created from a stateless message has no participant_data yet, so the discovery
				// data is attached to it and nothing else happens.
				if (data.idHandle.equals(p_stateMachine.idHandle)) {
					if (p_stateMachine.participant_data == null)
						p_stateMachine.participant_data = data;
					return;
				}
				// A different handle means a new identity for that GUID: the old machine is
				// ignored and, for the pending results below, replaced in the map by put.
				p_stateMachine = null;
			}
			switch (result.getFirst()) {
			case VALIDATION_OK:
				LOG.debug("Auth {}/{} : authentication of remote Participant succeed", participant, remote);
				// Accepted immediately; no machine is created.
				participant.acceptAuthenticatedParticipant(data);
				break;
			case VALIDATION_FAILED:
				LOG.info("Auth {}/{} : authentication of remote Participant failed", participant, remote);
				// Nothing is recorded on failure, so a later call for the same remote validates
				// again.
				break;
			case VALIDATION_PENDING_HANDSHAKE_REQUEST:
				LOG.debug("Auth {}/{} : starting handshake, sending request", participant, remote);
				p_stateMachine = new AuthenticationStateMachine(participant, remote,
						this, threadCounter++);
				stateMachines.put(remote, p_stateMachine);
				p_stateMachine.idHandle = data.idHandle;
				p_stateMachine.participant_data = data;
				// HandshakeInit makes this side the one that sends the handshake request.
				p_stateMachine.setState(AuthenticationStateMachine.State.HandshakeInit);
				break;
			case VALIDATION_PENDING_HANDSHAKE_MESSAGE:
				LOG.debug("Auth {}/{} : starting handshake, waiting request", participant, remote);
				p_stateMachine = new AuthenticationStateMachine(participant, remote,
						this, threadCounter++);
				stateMachines.put(remote, p_stateMachine);
				p_stateMachine.idHandle = data.idHandle;
				p_stateMachine.participant_data = data;
				// No state is set here; the machine waits for the remote's request to arrive
				// through treatMessage.
				break;
			case VALIDATION_PENDING_RETRY:
				LOG.debug("Auth {}/{} : authentication pending, retry later", participant, remote);
				p_stateMachine = new AuthenticationStateMachine(participant, remote,
						this, threadCounter++);
				stateMachines.put(remote, p_stateMachine);
				p_stateMachine.idHandle = data.idHandle;
				p_stateMachine.participant_data = data;
				// The identity token is kept as the handshake token and the machine is started, so
				// it can try again later.
				p_stateMachine.handshakeToken = data.identity_token;
				p_stateMachine.start();
				break;
			case VALIDATION_OK_FINAL_MESSAGE:
				// This result is not expected from validateRemoteIdentity, so it is logged as an
				// error and no machine is made.
				LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to validateRemoteIdentity: VALIDATION_OK_FINAL_MESSAGE",
				        participant, remote);
				break;
			}
		}
	}

	/**
	 * Handles a stateless message for a remote with no machine yet by validating message_data[0]
	 * as its identity token. Such a message without any data element is ignored.
	 */
	private void treatMessage(final ParticipantGenericMessage message) {

		// The sender's participant GUID is rebuilt from the source endpoint key of the message.
		GUID_t remote = new GUID_t(message.source_endpoint_key.getValue());
		// the state machines are keyed by the remote participant's GUID
		remote.setEntityId(EntityId_t.ENTITYID_PARTICIPANT);
		LOG.debug("Auth {}/{} : received a message on ParticipantStatelessMessage", participant, remote);

		AuthenticationStateMachine p_stateMachine;
		synchronized (stateMachines) {
			p_stateMachine = stateMachines.get(remote);
			if (p_stateMachine == null) {
				Authentication auth = participant.pluginsData.authentication;
				LOG.debug("Auth {}/{} : received a handshake message but the state machine doesn't exist yet", participant, remote);
				if (message.message_data.length == 0)
					return;
				LOG.trace("Auth {}/{} : call validateRemoteIdentity", participant, remote);
				Pair<Authentication.ValidationResult, IdentityHandle> result =
				        auth.validateRemoteIdentity(participant.pluginsData.identityHandle,
				                                    message.message_data[0], remote);
				switch (result.getFirst()) {
				// Both OK and FAILED return without storing a machine and without forwarding the
				// message.
				case VALIDATION_OK:
					LOG.debug("Auth {}/{} : authentication of remote Participant succeed", participant, remote);
					return;
				case VALIDATION_FAILED:
					LOG.info("Auth {}/{} : authentication of remote Participant failed", participant, remote);
					return;
				case VALIDATION_PENDING_HANDSHAKE_REQUEST:
					LOG.debug("Auth {}/{} : starting handshake, sending request", participant, remote);
					p_stateMachine = new AuthenticationStateMachine(participant,
							remote, this, threadCounter++);
					stateMachines.put(remote, p_stateMachine);
					// The handle comes straight from the result because there is no discovery data
					// to hold it.
					p_stateMachine.idHandle = result.getSecond();
					p_stateMachine.setState(AuthenticationStateMachine.State.HandshakeInit);
					break;
				case VALIDATION_PENDING_HANDSHAKE_MESSAGE:
					LOG.debug("Auth {}/{} : starting handshake, waiting request", participant, remote);
					p_stateMachine = new AuthenticationStateMachine(participant,
							remote, this, threadCounter++);
					stateMachines.put(remote, p_stateMachine);
					p_stateMachine.idHandle = result.getSecond();
					break;
				case VALIDATION_PENDING_RETRY:
					LOG.debug("Auth {}/{} : authentication pending, retry later", participant, remote);
					p_stateMachine = new AuthenticationStateMachine(participant,
							remote, this, threadCounter++);
					stateMachines.put(remote, p_stateMachine);
					p_stateMachine.idHandle = result.getSecond();
					// Unlike in CheckRemoteParticipant, the retry machine is not started here; it
					// still receives the message below.
					p_stateMachine.handshakeToken = message.message_data[0];
					break;
				case VALIDATION_OK_FINAL_MESSAGE:
					LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to validateRemoteIdentity: VALIDATION_OK_FINAL_MESSAGE",
					        participant, remote);
					return;
				}
			}
		}
		// Called outside the lock, so the map lock is not held while the machine handles the
		// message; the reference itself was fetched or created under the lock.
		p_stateMachine.treatMessage(message);

	}

	/**
	 * Once the entry is removed, a later message or discovery for that GUID validates the identity
	 * afresh.
	 */
	void remove(GUID_t guid) {
		synchronized (stateMachines) {
			stateMachines.remove(guid);
		}
	}

	@Override
	public void add_change(CacheChange change) {
		ParticipantGenericMessage data = new ParticipantGenericMessage();

		// The serialized payload is decoded into a fresh ParticipantGenericMessage.
		data.read(change.getData_value().getSerializedPayload());

		// only handle messages addressed to all participants or to this one
		if (GUID_t.GUID_UNKNOWN.equals(data.destination_participant_key)
				|| participant.getGUID_t().equals(data.destination_participant_key)) {

			treatMessage(data);
		}
	}

	/**
	 * Writer unregistration is ignored; machines leave the map only through remove or Stop.
	 */
	@Override
	public void unregister_writer(DDSIInstanceHandle writerHandle,
			boolean auto_dispose) {
	}

	public void Stop() {
		synchronized (stateMachines) {
			for (AuthenticationStateMachine p_stateMachine : stateMachines
					.values()) {
				// Each machine is moved to Ended before the map is cleared, all inside the lock,
				// so no machine can be added in between.
				p_stateMachine.setState(AuthenticationStateMachine.State.Ended);
			}
			stateMachines.clear();
		}
	}

}
