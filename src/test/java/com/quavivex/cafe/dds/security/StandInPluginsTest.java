/*
 * Calls StandInAuthentication, StandInAccessControl and StandInCryptography directly, with no
 * participants or network, and passes tokens and handles between two Side objects by hand. Each
 * Side reads its identity and secret from system properties when it is built, then validates its
 * local identity and permissions and registers with crypto. Any property set before a Side is
 * built therefore applies to that Side. The tests cover the local identity settings and the
 * configuration file, a full handshake followed by protected payload exchange, a mismatched
 * secret, and access rules on subjects and domains. clearSettings removes the settings after each
 * test.
 */
package com.quavivex.cafe.dds.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.security.Authentication.ValidationResult;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;
import org.omg.dds.security.HandshakeHandle;
import org.omg.dds.security.IdentityHandle;
import org.omg.dds.security.Pair;
import org.omg.dds.security.ParticipantCryptoHandle;
import org.omg.dds.security.PermissionsHandle;
import org.omg.dds.security.SecurityException;
import org.omg.dds.security.SharedSecretHandle;
import org.omg.dds.security.Triplet;
import org.omg.dds.topic.BuiltinTopicKey;

import standin.dds.security.StandInAccessControl;
import standin.dds.security.StandInAuthentication;
import standin.dds.security.StandInCryptography;
import standin.dds.security.StandInSettings;

/**
 * The three security plugin stand-ins driven the way SecureDDSIParticipantFactory and the
 * authentication state machines drive them: local identity, handshake request/reply/final,
 * permissions, crypto tokens and payload protection.
 */
public class StandInPluginsTest {

    /** A participant key as the factory builds it: 3 ints of prefix and 449 (ENTITYID_PARTICIPANT). */
    private static final class Key implements BuiltinTopicKey {
        private static final long serialVersionUID = 1L;
        /**
         * Not final, because copyFrom replaces the array.
         */
        private int[] value;

        Key(int... value) {
            // Keeps the array it is given rather than a copy.
            this.value = value;
        }

        @Override
        public int[] getValue() {
            return value;
        }

        @Override
        public void copyFrom(BuiltinTopicKey src) {
            // Stores a copy, so later changes to src's array do not reach this key.
            value = src.getValue().clone();
        }

        @Override
        public Key clone() {
            return new Key(value.clone());
        }

        @Override
        public ServiceEnvironment getEnvironment() {
            return null;
        }
    }

    /** One side: its plugins, handles and key. */
    private static final class Side {
        final StandInAuthentication auth = new StandInAuthentication();
        final StandInAccessControl access = new StandInAccessControl();
        final StandInCryptography crypto = new StandInCryptography();
        final Key key;
        /**
         * Set by the constructor; the tests pass these handles into the plugin calls of both
         * sides.
         */
        IdentityHandle identity;
        PermissionsHandle permissions;
        ParticipantCryptoHandle participantCrypto;

        Side(String subject, String psk, Key key) {
            this.key = key;
            // validateLocalIdentity below picks up these properties, and the next Side overwrites
            // them. Each Side must therefore finish its constructor before another is built.
            System.setProperty(StandInSettings.AUTH_IDENTITY, subject);
            System.setProperty(StandInSettings.AUTH_PSK, psk);
            Triplet<ValidationResult, IdentityHandle, BuiltinTopicKey> local = auth.validateLocalIdentity(0, null, key);
            // Validation must succeed and return a key with the same value as the one passed in.
            assertEquals(ValidationResult.VALIDATION_OK, local.getFirst());
            assertArrayEquals(key.getValue(), local.getThird().getValue());
            identity = local.getSecond();
            permissions = access.validateLocalPermissions(auth, identity);
            // Checks creation on domain 0; in accessRulesRefuseSubjectsAndDomains, this call
            // throws SecurityException for a domain that is not allowed.
            access.checkCreateParticipant(permissions, 0, null);
            // Authentication is given the permissions tokens to carry through the handshake. The
            // peer reads them back afterwards through getPeerPermissionsCredentialToken.
            auth.setPermissionsCredentialAndToken(identity, access.getPermissionsCredentialToken(permissions),
                    access.getPermissionsToken(permissions));
            participantCrypto = crypto.registerLocalParticipant(identity, permissions, null);
        }
    }

    @AfterEach
    void clearSettings() {
        // Every setting any test in this class sets is cleared, so values do not carry over
        // between tests in the same JVM.
        for (String key : new String[] { StandInSettings.AUTH_IDENTITY, StandInSettings.AUTH_PSK,
                StandInSettings.AUTH_TRUSTED, StandInSettings.ACCESS_ALLOW, StandInSettings.ACCESS_DENY,
                StandInSettings.ACCESS_DOMAINS, StandInSettings.ACCESS_ALLOW_UNAUTHENTICATED }) {
            System.clearProperty(key);
        }
    }

    @Test
    void localIdentityNeedsSubjectAndSecret() {
        // The first call has a secret but no subject, and the second has a subject but no secret;
        // both must fail.
        System.setProperty(StandInSettings.AUTH_PSK, "secret");
        assertEquals(ValidationResult.VALIDATION_FAILED,
                new StandInAuthentication().validateLocalIdentity(0, null, new Key(1, 2, 3, 449)).getFirst());
        System.setProperty(StandInSettings.AUTH_IDENTITY, "alice");
        System.clearProperty(StandInSettings.AUTH_PSK);
        assertEquals(ValidationResult.VALIDATION_FAILED,
                new StandInAuthentication().validateLocalIdentity(0, null, new Key(1, 2, 3, 449)).getFirst());
    }

    @Test
    void settingsComeFromTheConfigurationFileToo() throws Exception {
        java.io.File file = java.io.File.createTempFile("standin", ".properties");
        try {
            java.nio.file.Files.write(file.toPath(), java.util.Arrays.asList(
                    StandInSettings.AUTH_IDENTITY + " = dave", StandInSettings.AUTH_PSK + " = from file"));
            // No identity system property is set yet, so the identity here can only come from the
            // file.
            System.setProperty(StandInSettings.CONFIG_FILE_PROPERTY, file.getPath());
            assertEquals("dave", StandInSettings.get(StandInSettings.AUTH_IDENTITY));
            // a system property wins over the file
            System.setProperty(StandInSettings.AUTH_IDENTITY, "erin");
            assertEquals("erin", StandInSettings.get(StandInSettings.AUTH_IDENTITY));
            // The identity comes from the system property and the secret from the file, and
            // validation succeeds with the two sources combined.
            assertEquals(ValidationResult.VALIDATION_OK,
                    new StandInAuthentication().validateLocalIdentity(0, null, new Key(1, 2, 3, 449)).getFirst());
        } finally {
            // Cleared here in finally because clearSettings does not list this property.
            System.clearProperty(StandInSettings.CONFIG_FILE_PROPERTY);
            file.delete();
        }
    }

    @Test
    void handshakeSharesSecretAndCryptoProtectsData() {
        Side a = new Side("alice", "secret", new Key(1, 2, 3, 449));
        Side b = new Side("bob", "secret", new Key(1, 2, 4, 449));

        // Each side checks the other's identity token and key. The keys 1,2,3,449 and 1,2,4,449
        // first differ at the third int, where a has 3 and b has 4.
        Pair<ValidationResult, IdentityHandle> aSeesB = a.auth.validateRemoteIdentity(a.identity,
                b.auth.getIdentityToken(b.identity), b.key);
        Pair<ValidationResult, IdentityHandle> bSeesA = b.auth.validateRemoteIdentity(b.identity,
                a.auth.getIdentityToken(a.identity), a.key);
        // the smaller key starts the handshake
        assertEquals(ValidationResult.VALIDATION_PENDING_HANDSHAKE_REQUEST, aSeesB.getFirst());
        assertEquals(ValidationResult.VALIDATION_PENDING_HANDSHAKE_MESSAGE, bSeesA.getFirst());

        // Three messages follow. a's request goes to b's beginHandshakeReply, b's reply goes to
        // a's processHandshake, which produces the final message, and that final message goes to
        // b's processHandshake. Each call uses the handshake handle from its own side's earlier
        // step.
        Triplet<ValidationResult, HandshakeHandle, DataHolder> request = a.auth.beginHandshakeRequest(a.identity,
                aSeesB.getSecond());
        assertEquals(ValidationResult.VALIDATION_PENDING_HANDSHAKE_MESSAGE, request.getFirst());
        Triplet<ValidationResult, HandshakeHandle, DataHolder> reply = b.auth.beginHandshakeReply(request.getThird(),
                b.identity, bSeesA.getSecond());
        assertEquals(ValidationResult.VALIDATION_PENDING_HANDSHAKE_MESSAGE, reply.getFirst());
        Pair<ValidationResult, DataHolder> fin = a.auth.processHandshake(reply.getThird(), request.getSecond());
        assertEquals(ValidationResult.VALIDATION_OK_FINAL_MESSAGE, fin.getFirst());
        assertEquals(ValidationResult.VALIDATION_OK, b.auth.processHandshake(fin.getSecond(), reply.getSecond()).getFirst());

        // Each shared secret is fetched by that side's own handshake handle once the handshake has
        // completed.
        SharedSecretHandle aSecret = a.auth.getSharedSecret(request.getSecond());
        SharedSecretHandle bSecret = b.auth.getSharedSecret(reply.getSecond());
        assertNotNull(aSecret);
        assertNotNull(bSecret);

        // Each side checks the peer's permissions with the credential token it received during the
        // handshake, looked up by its own handshake handle.
        PermissionsHandle aPermsOfB = a.access.validateRemotePermissions(a.auth, a.identity, aSeesB.getSecond(), null,
                a.auth.getPeerPermissionsCredentialToken(request.getSecond()));
        PermissionsHandle bPermsOfA = b.access.validateRemotePermissions(b.auth, b.identity, bSeesA.getSecond(), null,
                b.auth.getPeerPermissionsCredentialToken(reply.getSecond()));

        // Each side registers the remote participant under its identity handle, the permissions
        // just validated and the shared secret.
        ParticipantCryptoHandle aRemoteB = a.crypto.registerMatchedRemoteParticipant(a.participantCrypto,
                aSeesB.getSecond(), aPermsOfB, aSecret);
        ParticipantCryptoHandle bRemoteA = b.crypto.registerMatchedRemoteParticipant(b.participantCrypto,
                bSeesA.getSecond(), bPermsOfA, bSecret);
        // Only a's participant tokens are sent, to b, because b is the side that decodes in this
        // test.
        assertTrue(b.crypto.setRemoteParticipantCryptoTokens(b.participantCrypto, bRemoteA,
                new ArrayList<DataHolder>(a.crypto.createLocalParticipantCryptoTokens(a.participantCrypto, aRemoteB))));

        DatawriterCryptoHandle writer = a.crypto.registerLocalDataWriter(a.participantCrypto, Collections.emptyList());
        DatareaderCryptoHandle reader = b.crypto.registerLocalDataReader(b.participantCrypto, Collections.emptyList());
        // Together with the next line, this pairs a's writer with b's reader: a registers b's
        // reader as remote and b registers a's writer as remote.
        DatareaderCryptoHandle remoteReader = a.crypto.registerMatchedRemoteDataReader(writer, aRemoteB, aSecret, false);
        DatawriterCryptoHandle remoteWriter = b.crypto.registerMatchedRemoteDataWriter(reader, bRemoteA, bSecret);

        byte[] plain = "a secret sample".getBytes(StandardCharsets.UTF_8);
        byte[] encoded = a.crypto.encodeSerializedData(plain, writer);
        // ISO-8859-1 maps each byte to one char, so the plaintext would appear as a substring if
        // it had been sent in the clear.
        assertFalse(new String(encoded, StandardCharsets.ISO_8859_1).contains("secret sample"));
        // no key material from that writer yet
        assertThrows(SecurityException.class, () -> b.crypto.decodeSerializedData(encoded, reader, remoteWriter));

        // The writer's tokens, created for the remote reader, reach b here, and after this b can
        // decode.
        assertTrue(b.crypto.setRemoteDataWriterCryptoTokens(reader, remoteWriter,
                new ArrayList<DataHolder>(a.crypto.createLocalDataWriterCryptoTokens(writer, remoteReader))));
        // transports may pad the payload: trailing bytes are ignored
        byte[] padded = java.util.Arrays.copyOf(encoded, encoded.length + 3);
        // copyOf adds three zero bytes to the end of the message.
        assertArrayEquals(plain, b.crypto.decodeSerializedData(padded, reader, remoteWriter));

        // Flips the lowest bit of the last byte of the unpadded message, and decoding must then
        // fail.
        encoded[encoded.length - 1] ^= 1;
        assertThrows(SecurityException.class, () -> b.crypto.decodeSerializedData(encoded, reader, remoteWriter));
    }

    @Test
    void wrongSecretFailsTheHandshake() {
        Side a = new Side("alice", "secret", new Key(1, 2, 3, 449));
        // c uses a different secret; its key, 1,2,5,449, again places a as the one sending the
        // request.
        Side c = new Side("carol", "another secret", new Key(1, 2, 5, 449));
        Pair<ValidationResult, IdentityHandle> aSeesC = a.auth.validateRemoteIdentity(a.identity,
                c.auth.getIdentityToken(c.identity), c.key);
        Pair<ValidationResult, IdentityHandle> cSeesA = c.auth.validateRemoteIdentity(c.identity,
                a.auth.getIdentityToken(a.identity), a.key);
        // c still builds a reply; the mismatch shows only when a processes that reply.
        Triplet<ValidationResult, HandshakeHandle, DataHolder> request = a.auth.beginHandshakeRequest(a.identity,
                aSeesC.getSecond());
        Triplet<ValidationResult, HandshakeHandle, DataHolder> reply = c.auth.beginHandshakeReply(request.getThird(),
                c.identity, cSeesA.getSecond());
        assertEquals(ValidationResult.VALIDATION_FAILED, a.auth.processHandshake(reply.getThird(), request.getSecond())
                .getFirst());
        // No shared secret is kept for a handshake that failed.
        assertEquals(null, a.auth.getSharedSecret(request.getSecond()));
    }

    @Test
    void accessRulesRefuseSubjectsAndDomains() {
        // Any subject starting with mallory is denied, and only domains 0 and 53 are allowed.
        // Domain 0 is included because the Side constructor checks it.
        System.setProperty(StandInSettings.ACCESS_DENY, "mallory*");
        System.setProperty(StandInSettings.ACCESS_DOMAINS, "0,53");
        Side a = new Side("alice", "secret", new Key(1, 2, 3, 449));
        // 53 is in the domain list, so this passes; 7 is not, so the next call throws.
        a.access.checkCreateParticipant(a.permissions, 53, null);
        assertThrows(SecurityException.class, () -> a.access.checkCreateParticipant(a.permissions, 7, null));

        // The secret set by Side a's constructor is still in place, so only the identity changes.
        // Authentication accepts mallory2, and access control then refuses it.
        System.setProperty(StandInSettings.AUTH_IDENTITY, "mallory2");
        StandInAuthentication auth = new StandInAuthentication();
        IdentityHandle mallory = auth.validateLocalIdentity(0, null, new Key(1, 2, 6, 449)).getSecond();
        assertThrows(SecurityException.class, () -> a.access.validateLocalPermissions(auth, mallory));

        // With an allow pattern of a*, bob matches neither rule and is refused, even though
        // nothing denies him.
        System.setProperty(StandInSettings.ACCESS_ALLOW, "a*");
        System.setProperty(StandInSettings.AUTH_IDENTITY, "bob");
        IdentityHandle bob = auth.validateLocalIdentity(0, null, new Key(1, 2, 7, 449)).getSecond();
        assertThrows(SecurityException.class, () -> a.access.validateLocalPermissions(auth, bob));
        // ACCESS_ALLOW_UNAUTHENTICATED was never set, so the attribute is false.
        assertFalse(a.access.getParticipantSecAttributes(a.permissions).allowUnauthenticatedParticipants);
    }
}
