/*
 * Stand-in for the DDS Security plugins (Authentication, AccessControl, Cryptography), which no
 * registry serves. See StandInSettings for the settings.
 */
package standin.dds.security;

import org.omg.dds.security.SharedSecretHandle;

/** Shared secret agreed by a finished handshake: SHA-256 over the key agreement and both challenges. */
public final class StandInSharedSecret implements SharedSecretHandle {

    final byte[] secret;

    StandInSharedSecret(byte[] secret) {
        this.secret = secret;
    }
}
