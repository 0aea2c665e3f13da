/*
 * Keeps discovered secure participant data keyed by identity handle, and when the authentication
 * plugin revokes an identity, looks up its data and has the owning participant invalidate it. A
 * handle must be registered through addIdentity before its revocation can find anything.
 */
package com.quavivex.cafe.dds.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.dds.security.Authentication;
import org.omg.dds.security.AuthenticationListener;
import org.omg.dds.security.IdentityHandle;

public class AuthenticationListenerImpl implements AuthenticationListener {

    /**
     * A ConcurrentHashMap lets registration and revocation run on different threads. Registering
     * the same handle again replaces the earlier data, and a null handle or null data throws
     * NullPointerException.
     */
    private Map<IdentityHandle, SPDPdiscoveredParticipantDataSecure> participants = new ConcurrentHashMap<IdentityHandle, SPDPdiscoveredParticipantDataSecure>();
    private SecureDDSIParticipant my_participant;

    public AuthenticationListenerImpl(SecureDDSIParticipant participant) {
        my_participant = participant;
    }

    public void addIdentity(IdentityHandle handle, SPDPdiscoveredParticipantDataSecure partData) {
        participants.put(handle, partData);
    }

    @Override
    public void on_revoke_identity(Authentication plugin, IdentityHandle handle) throws org.omg.dds.security.SecurityException {
        // A handle that was never registered yields null, and that null is passed on to
        // invalidateParticipant unchanged.
        SPDPdiscoveredParticipantDataSecure partData = participants.get(handle);
        my_participant.invalidateParticipant(partData);
    }

}
