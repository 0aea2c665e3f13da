/*
 * Stand-in for the DDS Security plugins (Authentication, AccessControl, Cryptography), which no
 * registry serves. See StandInSettings for the settings.
 */
package standin.dds.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.omg.dds.domain.DomainParticipantQos;
import org.omg.dds.security.Authentication;
import org.omg.dds.security.AuthenticationListener;
import org.omg.dds.security.BinaryProperty;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.HandshakeHandle;
import org.omg.dds.security.IdentityHandle;
import org.omg.dds.security.Pair;
import org.omg.dds.security.Property;
import org.omg.dds.security.SharedSecretHandle;
import org.omg.dds.security.Triplet;
import org.omg.dds.topic.BuiltinTopicKey;

/**
 * Authentication by a pre-shared secret and an X25519 Diffie-Hellman handshake.
 * <p>
 * The local identity is the subject name from the settings; it is valid when a subject and a
 * pre-shared secret are configured. Of two participants the one with the smaller key starts the
 * handshake: request (initiator's DH key, challenge1, permissions credential), reply (replier's DH
 * key, challenge2, credential, HMAC over all of it with the pre-shared secret) and final (HMAC of
 * the initiator over both DH keys, both challenges, its subject and its credential). Both sides then hold SHA-256(DH agreement | challenge1 | challenge2) as the
 * shared secret, which the stand-in Cryptography uses to protect the key material it exchanges.
 */
public class StandInAuthentication implements Authentication {

    static final String CLASS_ID = "DDS:Auth:StandIn:1.0";
    static final String REQUEST_CLASS_ID = CLASS_ID + "+Req";
    static final String REPLY_CLASS_ID = CLASS_ID + "+Reply";
    static final String FINAL_CLASS_ID = CLASS_ID + "+Final";

    static final String SUBJECT = "c.id";
    private static final String DH1 = "dh1";
    private static final String DH2 = "dh2";
    private static final String CHALLENGE1 = "challenge1";
    private static final String CHALLENGE2 = "challenge2";
    private static final String PERM_CRED = "c.perm";
    private static final String SIGNATURE = "signature";

    private static final String DH_ALGORITHM = "X25519";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, StandInIdentity> remoteIdentities = new ConcurrentHashMap<String, StandInIdentity>();
    private final Map<StandInIdentity, DataHolder> credentials = new ConcurrentHashMap<StandInIdentity, DataHolder>();
    private volatile AuthenticationListener listener;
    private byte[] psk;

    /** State of one handshake. */
    static final class Handshake implements HandshakeHandle {
        final StandInIdentity local;
        final StandInIdentity remote;
        final boolean initiator;
        KeyPair keyPair;
        byte[] dh1, dh2, challenge1, challenge2;
        byte[] requestCredential;
        DataHolder peerCredential;
        StandInSharedSecret sharedSecret;

        Handshake(StandInIdentity local, StandInIdentity remote, boolean initiator) {
            this.local = local;
            this.remote = remote;
            this.initiator = initiator;
        }
    }

    /**
     * The domain id and participant QoS are ignored, and the candidate key comes back unchanged as
     * the adjusted key. The builtin DDS:Auth:PKI-DH plugin instead reads an identity certificate
     * from the participant properties and derives part of the adjusted key from a hash of the
     * certificate subject.
     */
    @Override
    public Triplet<ValidationResult, IdentityHandle, BuiltinTopicKey> validateLocalIdentity(int domainId,
            DomainParticipantQos participantQos, BuiltinTopicKey candidateParticipantKey) {
        String subject = StandInSettings.get(StandInSettings.AUTH_IDENTITY);
        String secret = StandInSettings.get(StandInSettings.AUTH_PSK);
        if (subject.isEmpty() || secret.isEmpty() || candidateParticipantKey == null) {
            return new Triplet<ValidationResult, IdentityHandle, BuiltinTopicKey>(ValidationResult.VALIDATION_FAILED,
                    null, null);
        }
        psk = secret.getBytes(StandardCharsets.UTF_8);
        StandInIdentity identity = new StandInIdentity(subject, candidateParticipantKey, true);
        return new Triplet<ValidationResult, IdentityHandle, BuiltinTopicKey>(ValidationResult.VALIDATION_OK,
                identity, candidateParticipantKey);
    }

    @Override
    public Pair<ValidationResult, IdentityHandle> validateRemoteIdentity(IdentityHandle localIdentityHandle,
            DataHolder remoteIdentityToken, BuiltinTopicKey remoteParticipantKey) {
        StandInIdentity local = (StandInIdentity) localIdentityHandle;
        String subject = null;
        if (remoteIdentityToken != null && remoteIdentityToken.classId != null
                && remoteIdentityToken.classId.startsWith(CLASS_ID)) {
            subject = StandInSettings.property(remoteIdentityToken, SUBJECT);
        }
        String keyName = remoteParticipantKey == null ? "" : Arrays.toString(remoteParticipantKey.getValue());
        StandInIdentity remote = remoteIdentities.get(keyName);
        if (remote == null || (subject != null && !subject.equals(remote.subject))) {
            remote = new StandInIdentity(subject == null ? "" : subject, remoteParticipantKey, false);
            remoteIdentities.put(keyName, remote);
        }
        if (subject == null || !trusted(subject)) {
            return new Pair<ValidationResult, IdentityHandle>(ValidationResult.VALIDATION_FAILED, remote);
        }
        ValidationResult next = local.compareKey(remote) < 0 ? ValidationResult.VALIDATION_PENDING_HANDSHAKE_REQUEST
                : ValidationResult.VALIDATION_PENDING_HANDSHAKE_MESSAGE;
        return new Pair<ValidationResult, IdentityHandle>(next, remote);
    }

    private static boolean trusted(String subject) {
        java.util.List<String> trusted = StandInSettings.list(StandInSettings.AUTH_TRUSTED);
        return trusted.isEmpty() || StandInSettings.matchesAny(subject, trusted);
    }

    @Override
    public Triplet<ValidationResult, HandshakeHandle, DataHolder> beginHandshakeRequest(
            IdentityHandle initiatorIdentityHandle, IdentityHandle replierIdentityHandle) {
        StandInIdentity a = (StandInIdentity) initiatorIdentityHandle;
        StandInIdentity b = (StandInIdentity) replierIdentityHandle;
        Handshake hs = new Handshake(a.local ? a : b, a.local ? b : a, true);
        try {
            hs.keyPair = KeyPairGenerator.getInstance(DH_ALGORITHM).generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new StandInSecurityException("Cannot create a " + DH_ALGORITHM + " key pair", e);
        }
        hs.dh1 = hs.keyPair.getPublic().getEncoded();
        hs.challenge1 = randomBytes(32);
        DataHolder request = token(REQUEST_CLASS_ID, hs.local.subject);
        request.binaryProperties.add(new BinaryProperty(DH1, hs.dh1));
        request.binaryProperties.add(new BinaryProperty(CHALLENGE1, hs.challenge1));
        hs.requestCredential = encode(credentials.get(hs.local));
        request.binaryProperties.add(new BinaryProperty(PERM_CRED, hs.requestCredential));
        return new Triplet<ValidationResult, HandshakeHandle, DataHolder>(
                ValidationResult.VALIDATION_PENDING_HANDSHAKE_MESSAGE, hs, request);
    }

    @Override
    public Triplet<ValidationResult, HandshakeHandle, DataHolder> beginHandshakeReply(DataHolder handshakeMessageIn,
            IdentityHandle initiatorIdentityHandle, IdentityHandle replierIdentityHandle) {
        StandInIdentity a = (StandInIdentity) initiatorIdentityHandle;
        StandInIdentity b = (StandInIdentity) replierIdentityHandle;
        Handshake hs = new Handshake(a.local ? a : b, a.local ? b : a, false);
        if (handshakeMessageIn == null || !REQUEST_CLASS_ID.equals(handshakeMessageIn.classId)
                || !hs.remote.subject.equals(StandInSettings.property(handshakeMessageIn, SUBJECT))) {
            return new Triplet<ValidationResult, HandshakeHandle, DataHolder>(ValidationResult.VALIDATION_FAILED, hs,
                    null);
        }
        hs.dh1 = binary(handshakeMessageIn, DH1);
        hs.challenge1 = binary(handshakeMessageIn, CHALLENGE1);
        hs.requestCredential = binary(handshakeMessageIn, PERM_CRED);
        hs.peerCredential = decode(hs.requestCredential);
        if (hs.dh1 == null || hs.challenge1 == null) {
            return new Triplet<ValidationResult, HandshakeHandle, DataHolder>(ValidationResult.VALIDATION_FAILED, hs,
                    null);
        }
        try {
            hs.keyPair = KeyPairGenerator.getInstance(DH_ALGORITHM).generateKeyPair();
            hs.dh2 = hs.keyPair.getPublic().getEncoded();
            hs.challenge2 = randomBytes(32);
            hs.sharedSecret = agree(hs, hs.dh1);
        } catch (GeneralSecurityException e) {
            return new Triplet<ValidationResult, HandshakeHandle, DataHolder>(ValidationResult.VALIDATION_FAILED, hs,
                    null);
        }
        byte[] credential = encode(credentials.get(hs.local));
        DataHolder reply = token(REPLY_CLASS_ID, hs.local.subject);
        reply.binaryProperties.add(new BinaryProperty(DH1, hs.dh1));
        reply.binaryProperties.add(new BinaryProperty(DH2, hs.dh2));
        reply.binaryProperties.add(new BinaryProperty(CHALLENGE1, hs.challenge1));
        reply.binaryProperties.add(new BinaryProperty(CHALLENGE2, hs.challenge2));
        reply.binaryProperties.add(new BinaryProperty(PERM_CRED, credential));
        // The reply is authenticated by an HMAC keyed with the pre-shared secret. In
        // DDS:Auth:PKI-DH the replier signs it with its private key and sends its identity
        // certificate along.
        reply.binaryProperties.add(new BinaryProperty(SIGNATURE, sign("reply", hs, hs.local.subject, credential)));
        return new Triplet<ValidationResult, HandshakeHandle, DataHolder>(
                ValidationResult.VALIDATION_PENDING_HANDSHAKE_MESSAGE, hs, reply);
    }

    @Override
    public Pair<ValidationResult, DataHolder> processHandshake(DataHolder handshakeMessageIn,
            HandshakeHandle handshakeHandle) {
        Handshake hs = (Handshake) handshakeHandle;
        if (hs == null || handshakeMessageIn == null) {
            return new Pair<ValidationResult, DataHolder>(ValidationResult.VALIDATION_FAILED, null);
        }
        if (hs.initiator && REPLY_CLASS_ID.equals(handshakeMessageIn.classId)) {
            if (!hs.remote.subject.equals(StandInSettings.property(handshakeMessageIn, SUBJECT))
                    || !Arrays.equals(hs.dh1, binary(handshakeMessageIn, DH1))
                    || !Arrays.equals(hs.challenge1, binary(handshakeMessageIn, CHALLENGE1))) {
                return new Pair<ValidationResult, DataHolder>(ValidationResult.VALIDATION_FAILED, null);
            }
            hs.dh2 = binary(handshakeMessageIn, DH2);
            hs.challenge2 = binary(handshakeMessageIn, CHALLENGE2);
            byte[] credential = binary(handshakeMessageIn, PERM_CRED);
            if (hs.dh2 == null || hs.challenge2 == null || !MessageDigest.isEqual(
                    sign("reply", hs, hs.remote.subject, credential), binary(handshakeMessageIn, SIGNATURE))) {
                return new Pair<ValidationResult, DataHolder>(ValidationResult.VALIDATION_FAILED, null);
            }
            try {
                hs.sharedSecret = agree(hs, hs.dh2);
            } catch (GeneralSecurityException e) {
                return new Pair<ValidationResult, DataHolder>(ValidationResult.VALIDATION_FAILED, null);
            }
            hs.peerCredential = decode(credential);
            DataHolder fin = token(FINAL_CLASS_ID, hs.local.subject);
            fin.binaryProperties.add(new BinaryProperty(DH1, hs.dh1));
            fin.binaryProperties.add(new BinaryProperty(DH2, hs.dh2));
            fin.binaryProperties.add(new BinaryProperty(CHALLENGE1, hs.challenge1));
            fin.binaryProperties.add(new BinaryProperty(CHALLENGE2, hs.challenge2));
            // The final message is likewise an HMAC with the pre-shared secret over the handshake
            // values, the initiator's subject and its request credential. The builtin plugin uses
            // the initiator's private-key signature here.
            fin.binaryProperties.add(new BinaryProperty(SIGNATURE,
                    sign("final", hs, hs.local.subject, hs.requestCredential)));
            return new Pair<ValidationResult, DataHolder>(ValidationResult.VALIDATION_OK_FINAL_MESSAGE, fin);
        }
        if (!hs.initiator && FINAL_CLASS_ID.equals(handshakeMessageIn.classId) && hs.sharedSecret != null) {
            if (Arrays.equals(hs.dh1, binary(handshakeMessageIn, DH1))
                    && Arrays.equals(hs.dh2, binary(handshakeMessageIn, DH2))
                    && Arrays.equals(hs.challenge1, binary(handshakeMessageIn, CHALLENGE1))
                    && Arrays.equals(hs.challenge2, binary(handshakeMessageIn, CHALLENGE2))
                    && MessageDigest.isEqual(sign("final", hs, hs.remote.subject, hs.requestCredential),
                            binary(handshakeMessageIn, SIGNATURE))) {
                return new Pair<ValidationResult, DataHolder>(ValidationResult.VALIDATION_OK, null);
            }
        }
        return new Pair<ValidationResult, DataHolder>(ValidationResult.VALIDATION_FAILED, null);
    }

    @Override
    public DataHolder getIdentityToken(IdentityHandle handle) {
        return token(CLASS_ID, ((StandInIdentity) handle).subject);
    }

    @Override
    public boolean setPermissionsCredentialAndToken(IdentityHandle handle, DataHolder permissionsCredential,
            DataHolder permissionsToken) {
        if (handle == null || permissionsCredential == null) {
            return false;
        }
        credentials.put((StandInIdentity) handle, permissionsCredential);
        return true;
    }

    @Override
    public SharedSecretHandle getSharedSecret(HandshakeHandle handshakeHandle) {
        return handshakeHandle == null ? null : ((Handshake) handshakeHandle).sharedSecret;
    }

    @Override
    public DataHolder getPeerPermissionsCredentialToken(HandshakeHandle handshakeHandle) {
        return handshakeHandle == null ? null : ((Handshake) handshakeHandle).peerCredential;
    }

    @Override
    public boolean setListener(AuthenticationListener listener) {
        this.listener = listener;
        return true;
    }

    /** Tells the listener that an identity is no longer valid. */
    public void revokeIdentity(IdentityHandle handle) {
        AuthenticationListener l = listener;
        if (l != null) {
            l.on_revoke_identity(this, handle);
        }
    }

    /**
     * This method, like the other token and handle return methods that only return true, releases
     * nothing and reports success. The Authentication interface has them take back what the plugin
     * handed out.
     */
    @Override
    public boolean returnIdentityToken(DataHolder token) {
        return true;
    }

    @Override
    public boolean returnPeerPermissionsCredentialToken(DataHolder token) {
        return true;
    }

    @Override
    public boolean returnHandshakeHandle(HandshakeHandle handshakeHandle) {
        Handshake hs = (Handshake) handshakeHandle;
        if (hs != null) {
            hs.keyPair = null;
        }
        return true;
    }

    @Override
    public boolean returnIdentityHandle(IdentityHandle identityHandle) {
        if (identityHandle != null) {
            remoteIdentities.values().remove(identityHandle);
            credentials.remove(identityHandle);
        }
        return true;
    }

    /**
     * The shared secret stays in its Handshake until returnHandshakeHandle runs, and that method
     * clears only the key pair. Nothing is freed here, although the interface uses this call to
     * give back the shared secret handle.
     */
    @Override
    public boolean returnSharedSecretHandle(SharedSecretHandle sharedSecretHandle) {
        return true;
    }

    /* ---------------------------------------------------------------- helpers */

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static StandInSharedSecret agree(Handshake hs, byte[] peerPublic) throws GeneralSecurityException {
        PublicKey peer = KeyFactory.getInstance(DH_ALGORITHM).generatePublic(new X509EncodedKeySpec(peerPublic));
        KeyAgreement ka = KeyAgreement.getInstance(DH_ALGORITHM);
        ka.init(hs.keyPair.getPrivate());
        ka.doPhase(peer, true);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(ka.generateSecret());
        sha.update(hs.challenge1);
        sha.update(hs.challenge2);
        return new StandInSharedSecret(sha.digest());
    }

    /** HMAC-SHA256 with the pre-shared secret over the handshake values and the signer's subject. */
    private byte[] sign(String label, Handshake hs, String signer, byte[] credential) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(psk, "HmacSHA256"));
            mac.update(label.getBytes(StandardCharsets.UTF_8));
            for (byte[] part : new byte[][] { hs.dh1, hs.dh2, hs.challenge1, hs.challenge2,
                    signer.getBytes(StandardCharsets.UTF_8), credential }) {
                if (part != null) {
                    mac.update(intBytes(part.length));
                    mac.update(part);
                } else {
                    mac.update(intBytes(-1));
                }
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new StandInSecurityException("Cannot sign handshake message", e);
        }
    }

    private static byte[] intBytes(int v) {
        return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
    }

    static DataHolder token(String classId, String subject) {
        Set<Property> props = new HashSet<Property>();
        if (subject != null) {
            props.add(new Property(SUBJECT, subject));
        }
        return new DataHolder(classId, props, new HashSet<BinaryProperty>(), new HashSet<String>(), new byte[0],
                new byte[0], new long[0]);
    }

    static byte[] binary(DataHolder token, String key) {
        if (token == null || token.binaryProperties == null) {
            return null;
        }
        for (BinaryProperty p : token.binaryProperties) {
            if (key.equals(p.key)) {
                return p.value;
            }
        }
        return null;
    }

    /** Class id and string properties of a token, as bytes (empty for null). */
    static byte[] encode(DataHolder token) {
        if (token == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(token.classId == null ? "" : token.classId);
            Set<Property> props = token.stringProperties == null ? new HashSet<Property>() : token.stringProperties;
            out.writeInt(props.size());
            for (Property p : props) {
                out.writeUTF(p.key == null ? "" : p.key);
                out.writeUTF(p.value == null ? "" : p.value);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new StandInSecurityException("Cannot encode token", e);
        }
    }

    static DataHolder decode(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            DataHolder token = token(in.readUTF(), null);
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                token.stringProperties.add(new Property(in.readUTF(), in.readUTF()));
            }
            return token;
        } catch (IOException e) {
            return null;
        }
    }
}
