/*
 * Maps remote identity handles to the participant data recorded with them. When the authentication
 * plugin reports an identity as revoked, the listener tells the local secure participant to
 * invalidate that remote participant. putRemoteIdentity must have been called for an identity
 * before its revocation can be tied to a participant, and a later put for the same handle replaces
 * the earlier entry.
 */
package com.quavivex.cafe.dds.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.dds.security.Authentication;
import org.omg.dds.security.AuthenticationListener;
import org.omg.dds.security.IdentityHandle;

public final class IdentityRevocationListener 
             implements AuthenticationListener {

	// ==================================================================
	// Instance data
	// ==================================================================

	private Map<IdentityHandle,SecureParticipantData> remoteParticipants = new ConcurrentHashMap<IdentityHandle,SecureParticipantData>();
	private SecureParticipant participant;

	// ==================================================================
	// Constructor
	// ==================================================================


	public IdentityRevocationListener(final SecureParticipant participant) {
		this.participant = participant;
	}

	// ==================================================================
	// Public methods
	// ==================================================================

	public final void putRemoteIdentity(final IdentityHandle identity,
			                          final SecureParticipantData participant) {
		this.remoteParticipants.put(identity, participant);
	}
	
	@Override
	public final void on_revoke_identity(Authentication source,
			                             final IdentityHandle remoteIdentity)
                                         throws org.omg.dds.security.SecurityException {
		// For an identity that was never put, the lookup yields null, and that null is what
		// onParticipantInvalidated receives.
		final SecureParticipantData remoteParticipant = this.remoteParticipants.get(remoteIdentity);
		this.participant.onParticipantInvalidated(remoteParticipant);
	}

}
