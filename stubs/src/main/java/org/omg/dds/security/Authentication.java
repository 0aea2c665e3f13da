/*
 * Stand-in for the OMG DDS Security Java API (org.omg.dds.security), which no registry serves.
 * Only the types and members the project calls are declared here.
 */
package org.omg.dds.security;

import org.omg.dds.domain.DomainParticipantQos;
import org.omg.dds.topic.BuiltinTopicKey;

/** Authentication plugin: validates identities and runs the handshake that yields a shared secret. */
public interface Authentication {

    enum ValidationResult {
        VALIDATION_OK,
        VALIDATION_FAILED,
        VALIDATION_PENDING_RETRY,
        VALIDATION_PENDING_HANDSHAKE_REQUEST,
        VALIDATION_PENDING_HANDSHAKE_MESSAGE,
        VALIDATION_OK_FINAL_MESSAGE
    }

    Triplet<ValidationResult, IdentityHandle, BuiltinTopicKey> validateLocalIdentity(int domainId,
            DomainParticipantQos participantQos, BuiltinTopicKey candidateParticipantKey) throws SecurityException;

    Pair<ValidationResult, IdentityHandle> validateRemoteIdentity(IdentityHandle localIdentityHandle,
            DataHolder remoteIdentityToken, BuiltinTopicKey remoteParticipantKey) throws SecurityException;

    Triplet<ValidationResult, HandshakeHandle, DataHolder> beginHandshakeRequest(IdentityHandle initiatorIdentityHandle,
            IdentityHandle replierIdentityHandle) throws SecurityException;

    Triplet<ValidationResult, HandshakeHandle, DataHolder> beginHandshakeReply(DataHolder handshakeMessageIn,
            IdentityHandle initiatorIdentityHandle, IdentityHandle replierIdentityHandle) throws SecurityException;

    Pair<ValidationResult, DataHolder> processHandshake(DataHolder handshakeMessageIn, HandshakeHandle handshakeHandle)
            throws SecurityException;

    DataHolder getIdentityToken(IdentityHandle handle) throws SecurityException;

    boolean setPermissionsCredentialAndToken(IdentityHandle handle, DataHolder permissionsCredential,
            DataHolder permissionsToken) throws SecurityException;

    SharedSecretHandle getSharedSecret(HandshakeHandle handshakeHandle) throws SecurityException;

    DataHolder getPeerPermissionsCredentialToken(HandshakeHandle handshakeHandle) throws SecurityException;

    boolean setListener(AuthenticationListener listener) throws SecurityException;

    boolean returnIdentityToken(DataHolder token) throws SecurityException;

    boolean returnPeerPermissionsCredentialToken(DataHolder token) throws SecurityException;

    boolean returnHandshakeHandle(HandshakeHandle handshakeHandle) throws SecurityException;

    boolean returnIdentityHandle(IdentityHandle identityHandle) throws SecurityException;

    boolean returnSharedSecretHandle(SharedSecretHandle sharedSecretHandle) throws SecurityException;
}
