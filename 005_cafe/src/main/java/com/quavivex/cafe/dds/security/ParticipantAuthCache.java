/*
 * Runs the authentication handshakes between the local secure participant and remote participants,
 * keeping one ParticipantAuthenticator per remote participant key in a shared map. Discovery data
 * enters through processRemoteParticipant, and stateless messages enter as history-cache changes
 * through add_change, which passes on only those addressed to this participant or to everyone.
 * Both paths ask the authentication plugin to validate the remote identity and, on a pending
 * result, create and register a state machine. Every map read-then-insert happens under a lock on
 * the map, so one key never gets two authenticators at once. removeHandshake and endAllHandshakes
 * take entries out again.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.dds.security.Authentication;
import org.omg.dds.security.IdentityHandle;
import org.omg.dds.security.Pair;
import org.slf4j.Logger;

public final class ParticipantAuthCache implements DDSIReaderHistoryCache{
	
	private static final Logger LOG = SecurityLoggers.AUTH;
	
	/**
	 * Sequence number given to each new authenticator; it is only read and incremented inside
	 * synchronized(handshakes), so numbers are unique per cache.
	 */
	private int handshakeCounter = 0;
	/**
	 * Keyed by the remote participant key; processStatelessMessage rewrites writer keys to this
	 * form so both entry paths find the same entry.
	 */
	private Map<EntityKey,ParticipantAuthenticator> handshakes;
	
	private final SecureParticipant participant;

	
	public ParticipantAuthCache(SecureParticipant participant) {
		handshakes = new ConcurrentHashMap<EntityKey,ParticipantAuthenticator>();
		this.participant = participant;
	}
	
	/**
	 * Validation runs before the lock is taken, so a slow plugin call does not block other
	 * handshakes; its identity handle is stored on psdata for later use.
	 */
	public final void processRemoteParticipant(ParticipantSecurityData psdata) {
		EntityKey pkey = psdata.participantGUID;
		Authentication authPlugin = participant.context.authPlugin;
		LOG.trace("Auth {}/{} : call validateRemoteIdentity",participant,pkey);
		Pair<Authentication.ValidationResult,IdentityHandle> pair = 
				authPlugin.validateRemoteIdentity(participant.context.localIdentityHandle, psdata.identityToken,
				pkey);
		psdata.identityHandle = pair.getSecond();

		synchronized(handshakes) {
			ParticipantAuthenticator pa;
			
			pa = handshakes.get(pkey);
			// A repeat announcement carrying the same identity handle keeps the running handshake
			// and only fills in discovery data that a message-first start left empty; a different
			// handle falls through and replaces the entry.
			if(pa != null && psdata.identityHandle.equals(pa.remoteIdentity)) {
				if(pa.remoteParticipant == null)
					pa.remoteParticipant = psdata;
				return;
			}


			switch(pair.getFirst()) {
			case VALIDATION_OK:
				LOG.debug("Auth {}/{} : authentication of remote Participant succeed",participant,pkey);
				participant.onParticipantAuthenticated(psdata);
				break;
			case VALIDATION_FAILED:
				LOG.info("Auth {}/{} : authentication of remote Participant failed",participant,pkey);
				break;
			// HandshakeInit makes this side send the request; the PENDING_HANDSHAKE_MESSAGE case
			// instead waits for the remote request to come in through processStatelessMessage.
			case VALIDATION_PENDING_HANDSHAKE_REQUEST:
				LOG.debug("Auth {}/{} : starting handshake, sending request",participant,pkey);
				pa = new ParticipantAuthenticator(participant, pkey, this, handshakeCounter++);
				handshakes.put(pkey, pa);
				pa.remoteIdentity = psdata.identityHandle;
				pa.remoteParticipant = psdata;
				pa.scheduleState(ParticipantAuthenticator.HandshakeState.HandshakeInit);
				break;
			case VALIDATION_PENDING_HANDSHAKE_MESSAGE:
				LOG.debug("Auth {}/{} : starting handshake, waiting request",participant,pkey);
				pa = new ParticipantAuthenticator(participant, pkey, this, handshakeCounter++);
				handshakes.put(pkey, pa);
				pa.remoteIdentity = psdata.identityHandle;
				pa.remoteParticipant = psdata;
				break;
			case VALIDATION_PENDING_RETRY:
				LOG.debug("Auth {}/{} : authentication pending, retry later",participant,pkey);
				pa = new ParticipantAuthenticator(participant, pkey, this, handshakeCounter++);
				handshakes.put(pkey, pa);
				pa.remoteIdentity = psdata.identityHandle;
				pa.remoteParticipant = psdata;
				// The identity token is kept so the authenticator can validate it again when it
				// retries.
				pa.pendingData = psdata.identityToken;
				pa.start();
				break;
			case VALIDATION_OK_FINAL_MESSAGE:
				LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to validateRemoteIdentity: VALIDATION_OK_FINAL_MESSAGE",participant,pkey);
				break;
			}
		}
		
	}
	
	private void processStatelessMessage(ParticipantVolatileMessage pvmsg) {
		
		// Turns the writer key into the remote participant key by setting the participant entity
		// id, so the lookup matches the keys used at discovery.
		EntityKey ekey = new EntityKey(pvmsg.writerKey.getValue());
		ekey.setEntityId(449);// participant entity id (0x000001c1)

		LOG.debug("Auth {}/{} : received a message on ParticipantStatelessMessage",participant,ekey);
		
		ParticipantAuthenticator pa;
		synchronized(handshakes) {
			pa = handshakes.get(ekey);
			// A handshake message can arrive before discovery data, so the first token of the
			// message is validated instead; the new authenticator then has no remoteParticipant
			// until processRemoteParticipant supplies it.
			if(pa == null) {
				Authentication authPlugin = participant.context.authPlugin;
				LOG.debug("Auth {}/{} : received a handshake message but the state machine doesn't exist yet",participant,ekey);
				LOG.trace("Auth {}/{} : call validateRemoteIdentity",participant,ekey);
				Pair<Authentication.ValidationResult,IdentityHandle> pair = 
						authPlugin.validateRemoteIdentity(participant.context.localIdentityHandle,
								pvmsg.tokens[0],
								ekey);
				switch(pair.getFirst()) {
				case VALIDATION_OK:
					LOG.debug("Auth {}/{} : authentication of remote Participant succeed",participant,ekey);
					return;
				case VALIDATION_FAILED:
					LOG.info("Auth {}/{} : authentication of remote Participant failed",participant,ekey);
					return;
				case VALIDATION_PENDING_HANDSHAKE_REQUEST:
					LOG.debug("Auth {}/{} : starting handshake, sending request",participant,ekey);
					pa = new ParticipantAuthenticator(participant, ekey, this, handshakeCounter++);
					handshakes.put(ekey, pa);
					pa.remoteIdentity = pair.getSecond();
					pa.scheduleState(ParticipantAuthenticator.HandshakeState.HandshakeInit);
					break;
				case VALIDATION_PENDING_HANDSHAKE_MESSAGE:
					LOG.debug("Auth {}/{} : starting handshake, waiting request",participant,ekey);
					pa = new ParticipantAuthenticator(participant, ekey, this, handshakeCounter++);
					handshakes.put(ekey, pa);
					pa.remoteIdentity = pair.getSecond();
					break;
				case VALIDATION_PENDING_RETRY:
					LOG.debug("Auth {}/{} : authentication pending, retry later",participant,ekey);
					pa = new ParticipantAuthenticator(participant, ekey, this, handshakeCounter++);
					handshakes.put(ekey, pa);
					pa.remoteIdentity = pair.getSecond();
					pa.pendingData = pvmsg.tokens[0];
					break;
				case VALIDATION_OK_FINAL_MESSAGE:
					LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to validateRemoteIdentity: VALIDATION_OK_FINAL_MESSAGE",participant,ekey);
					return;
				}
			}
		}
		// Called outside the lock so handshake work does not hold the map; the local reference
		// stays usable even if the entry is removed meanwhile.
		pa.processStatelessMessage(pvmsg);
	}

	final void removeHandshake(EntityKey ekey) {
		synchronized(handshakes) {
			handshakes.remove(ekey);
		}
	}


	@Override
	public final void add_change(CacheChange change) {
		ParticipantVolatileMessage pvmsg = new ParticipantVolatileMessage();
		pvmsg.readFrom(change.getData_value().getSerializedPayload());

		// A NIL destination key marks a message meant for every participant; messages for other
		// participants are dropped.
		if(EntityKey.NIL_KEY.equals(pvmsg.destinationParticipantKey) || participant.getParticipantKey().equals(pvmsg.destinationParticipantKey)) {
			processStatelessMessage(pvmsg);
		}

	}


	@Override
	public final void unregister_writer(DDSIInstanceHandle instance, boolean remove) {
	}


	/**
	 * Each authenticator is moved to Ended before the map is cleared, so none is left running
	 * without an entry.
	 */
	public final void endAllHandshakes() {
		synchronized(handshakes) {
			for(ParticipantAuthenticator pa:handshakes.values()) {
				pa.scheduleState(ParticipantAuthenticator.HandshakeState.Ended);
			}
			handshakes.clear();
		}
	}



	
}
