/*
 * Stand-in for the DDS Security plugins (Authentication, AccessControl, Cryptography), which no
 * registry serves. See StandInSettings for the settings.
 */
package standin.dds.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.omg.dds.security.BinaryProperty;
import org.omg.dds.security.Cryptography;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;
import org.omg.dds.security.IdentityHandle;
import org.omg.dds.security.ParticipantCryptoHandle;
import org.omg.dds.security.PermissionsHandle;
import org.omg.dds.security.Property;
import org.omg.dds.security.SharedSecretHandle;

/**
 * AES-256-GCM protection of serialized data.
 * <p>
 * Every local participant, writer and reader gets a random key and key id. Keys travel to a matched
 * peer as crypto tokens, wrapped (AES-GCM) with a key-exchange key derived by HMAC-SHA256 from the
 * shared secret of the handshake with that peer. A writer's payload is encoded as
 * key id (4 bytes) | length of the rest (4 bytes) | IV (12 bytes) | ciphertext and tag; the length
 * lets the reader ignore the padding the transport may add. The reader decodes it with the key it got
 * from that writer's tokens. The builtin volatile secure endpoints (property
 * dds.sec.builtin_endpoint_name), which carry the tokens themselves, pass data unchanged: their
 * content is already wrapped with the key-exchange key.
 */
public class StandInCryptography implements Cryptography {

    static final String TOKEN_CLASS_ID = "DDS:Crypto:StandIn:AES256-GCM";
    private static final String KEY_MATERIAL = "dds.cryp.keymat";
    private static final String BUILTIN_ENDPOINT = "dds.sec.builtin_endpoint_name";
    private static final int KEY_BYTES = 32;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();

    /** Key and key id of a local participant or endpoint, or the ones received from a remote one. */
    static class KeyMaterial {
        volatile int keyId;
        volatile byte[] key;
    }

    static final class LocalParticipant extends KeyMaterial implements ParticipantCryptoHandle {
    }

    static final class RemoteParticipant extends KeyMaterial implements ParticipantCryptoHandle {
        final LocalParticipant local;
        final byte[] kxKey;

        RemoteParticipant(LocalParticipant local, byte[] kxKey) {
            this.local = local;
            this.kxKey = kxKey;
        }
    }

    static final class LocalWriter extends KeyMaterial implements DatawriterCryptoHandle {
        final boolean builtin;

        LocalWriter(boolean builtin) {
            this.builtin = builtin;
        }
    }

    static final class LocalReader extends KeyMaterial implements DatareaderCryptoHandle {
        final boolean builtin;

        LocalReader(boolean builtin) {
            this.builtin = builtin;
        }
    }

    static final class RemoteReader extends KeyMaterial implements DatareaderCryptoHandle {
        final LocalWriter localWriter;
        final RemoteParticipant participant;

        RemoteReader(LocalWriter localWriter, RemoteParticipant participant) {
            this.localWriter = localWriter;
            this.participant = participant;
        }
    }

    static final class RemoteWriter extends KeyMaterial implements DatawriterCryptoHandle {
        final LocalReader localReader;
        final RemoteParticipant participant;

        RemoteWriter(LocalReader localReader, RemoteParticipant participant) {
            this.localReader = localReader;
            this.participant = participant;
        }
    }

    private <T extends KeyMaterial> T withNewKey(T material) {
        material.keyId = random.nextInt();
        byte[] key = new byte[KEY_BYTES];
        random.nextBytes(key);
        material.key = key;
        return material;
    }

    @Override
    public ParticipantCryptoHandle registerLocalParticipant(IdentityHandle participantIdentity,
            PermissionsHandle participantPermissions, Collection<Property> participantProperties) {
        return withNewKey(new LocalParticipant());
    }

    @Override
    public ParticipantCryptoHandle registerMatchedRemoteParticipant(ParticipantCryptoHandle localParticipantCryptoHandle,
            IdentityHandle remoteParticipantIdentity, PermissionsHandle remoteParticipantPermissions,
            SharedSecretHandle sharedSecret) {
        if (!(sharedSecret instanceof StandInSharedSecret)) {
            throw new StandInSecurityException("No shared secret with remote participant " + remoteParticipantIdentity);
        }
        byte[] secret = ((StandInSharedSecret) sharedSecret).secret;
        return new RemoteParticipant((LocalParticipant) localParticipantCryptoHandle, hmac(secret, "key exchange"));
    }

    @Override
    public DatawriterCryptoHandle registerLocalDataWriter(ParticipantCryptoHandle participantCrypto,
            Collection<Property> datawriterProperties) {
        return withNewKey(new LocalWriter(isBuiltin(datawriterProperties)));
    }

    @Override
    public DatareaderCryptoHandle registerLocalDataReader(ParticipantCryptoHandle participantCrypto,
            Collection<Property> datareaderProperties) {
        return withNewKey(new LocalReader(isBuiltin(datareaderProperties)));
    }

    @Override
    public DatareaderCryptoHandle registerMatchedRemoteDataReader(DatawriterCryptoHandle localDatawriterCryptoHandle,
            ParticipantCryptoHandle remoteParticipantCrypto, SharedSecretHandle sharedSecret, boolean relayOnly) {
        // Ignores sharedSecret and relayOnly, so a relay-only reader gets the same writer key as
        // any other reader, unlike the DDS Security spec, which keeps the payload key from a
        // reader that only relays.
        return new RemoteReader((LocalWriter) localDatawriterCryptoHandle, remote(remoteParticipantCrypto));
    }

    @Override
    public DatawriterCryptoHandle registerMatchedRemoteDataWriter(DatareaderCryptoHandle localDatareaderCryptoHandle,
            ParticipantCryptoHandle remoteParticipantCrypto, SharedSecretHandle sharedSecret) {
        return new RemoteWriter((LocalReader) localDatareaderCryptoHandle, remote(remoteParticipantCrypto));
    }

    @Override
    public boolean unregisterParticipant(ParticipantCryptoHandle participantCryptoHandle) {
        // Returns true for any handle, including null or one this stub did not create, and only
        // clears the key, which is the same for the writer and reader variants below; in the spec
        // these operations report an invalid handle by returning false with a security exception.
        forget(participantCryptoHandle);
        return true;
    }

    @Override
    public boolean unregisterDatawriter(DatawriterCryptoHandle datawriterCryptoHandle) {
        forget(datawriterCryptoHandle);
        return true;
    }

    @Override
    public boolean unregisterDatareader(DatareaderCryptoHandle datareaderCryptoHandle) {
        forget(datareaderCryptoHandle);
        return true;
    }

    @Override
    public Collection<DataHolder> createLocalParticipantCryptoTokens(ParticipantCryptoHandle localParticipantCrypto,
            ParticipantCryptoHandle remoteParticipantCrypto) {
        return tokens((KeyMaterial) localParticipantCrypto, remote(remoteParticipantCrypto));
    }

    @Override
    public boolean setRemoteParticipantCryptoTokens(ParticipantCryptoHandle localParticipantCrypto,
            ParticipantCryptoHandle remoteParticipantCrypto, List<DataHolder> remoteParticipantTokens) {
        RemoteParticipant remote = remote(remoteParticipantCrypto);
        return accept(remote, remote, remoteParticipantTokens);
    }

    @Override
    public Collection<DataHolder> createLocalDataWriterCryptoTokens(DatawriterCryptoHandle localDatawriterCrypto,
            DatareaderCryptoHandle remoteDatareaderCrypto) {
        return tokens((KeyMaterial) localDatawriterCrypto, ((RemoteReader) remoteDatareaderCrypto).participant);
    }

    @Override
    public boolean setRemoteDataWriterCryptoTokens(DatareaderCryptoHandle localDatareaderCrypto,
            DatawriterCryptoHandle remoteDatawriterCrypto, List<DataHolder> remoteDatawriterTokens) {
        RemoteWriter remote = (RemoteWriter) remoteDatawriterCrypto;
        return accept(remote, remote.participant, remoteDatawriterTokens);
    }

    @Override
    public Collection<DataHolder> createLocalDataReaderCryptoTokens(DatareaderCryptoHandle localDatareaderCrypto,
            DatawriterCryptoHandle remoteDatawriterCrypto) {
        return tokens((KeyMaterial) localDatareaderCrypto, ((RemoteWriter) remoteDatawriterCrypto).participant);
    }

    @Override
    public boolean setRemoteDataReaderCryptoTokens(DatawriterCryptoHandle localDatawriterCrypto,
            DatareaderCryptoHandle remoteDatareaderCrypto, List<DataHolder> remoteDatareaderTokens) {
        RemoteReader remote = (RemoteReader) remoteDatareaderCrypto;
        return accept(remote, remote.participant, remoteDatareaderTokens);
    }

    @Override
    public boolean returnCryptoTokens(Collection<DataHolder> cryptoTokens) {
        // Does nothing and accepts any collection, null included, whereas in the spec this call
        // releases the tokens the plugin created.
        return true;
    }

    @Override
    public byte[] encodeSerializedData(byte[] plainBuffer, DatawriterCryptoHandle sendingDatawriterCrypto) {
        LocalWriter writer = (LocalWriter) sendingDatawriterCrypto;
        if (writer == null) {
            throw new StandInSecurityException("Unknown writer crypto handle");
        }
        if (writer.builtin) {
            return plainBuffer;
        }
        if (writer.key == null) {
            throw new StandInSecurityException("Writer crypto handle was unregistered");
        }
        byte[] iv = new byte[IV_BYTES];
        random.nextBytes(iv);
        byte[] keyId = ByteBuffer.allocate(4).putInt(writer.keyId).array();
        byte[] sealed = gcm(Cipher.ENCRYPT_MODE, writer.key, iv, keyId, plainBuffer, 0, plainBuffer.length);
        return ByteBuffer.allocate(8 + IV_BYTES + sealed.length).put(keyId).putInt(IV_BYTES + sealed.length).put(iv)
                .put(sealed).array();
    }

    @Override
    public byte[] decodeSerializedData(byte[] encodedBuffer, DatareaderCryptoHandle receivingDatareaderCrypto,
            DatawriterCryptoHandle sendingDatawriterCrypto) {
        LocalReader reader = (LocalReader) receivingDatareaderCrypto;
        if (reader != null && reader.builtin) {
            return encodedBuffer;
        }
        RemoteWriter writer = (RemoteWriter) sendingDatawriterCrypto;
        if (writer == null || writer.key == null) {
            throw new StandInSecurityException("No key material received yet from the writer");
        }
        if (encodedBuffer == null || encodedBuffer.length < 8 + IV_BYTES) {
            throw new StandInSecurityException("Encoded data too short");
        }
        ByteBuffer in = ByteBuffer.wrap(encodedBuffer);
        int keyId = in.getInt();
        int length = in.getInt();
        if (keyId != writer.keyId) {
            throw new StandInSecurityException("Data encoded with unknown key id " + keyId);
        }
        if (length < IV_BYTES || length > encodedBuffer.length - 8) {
            throw new StandInSecurityException("Encoded data truncated");
        }
        byte[] iv = new byte[IV_BYTES];
        in.get(iv);
        byte[] aad = ByteBuffer.allocate(4).putInt(keyId).array();
        return gcm(Cipher.DECRYPT_MODE, writer.key, iv, aad, encodedBuffer, 8 + IV_BYTES, length - IV_BYTES);
    }

    /* ---------------------------------------------------------------- helpers */

    private static boolean isBuiltin(Collection<Property> properties) {
        if (properties != null) {
            for (Property p : properties) {
                if (BUILTIN_ENDPOINT.equals(p.key)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static RemoteParticipant remote(ParticipantCryptoHandle handle) {
        if (!(handle instanceof RemoteParticipant)) {
            throw new StandInSecurityException("Not a registered remote participant: " + handle);
        }
        return (RemoteParticipant) handle;
    }

    private static void forget(Object handle) {
        if (handle instanceof KeyMaterial) {
            ((KeyMaterial) handle).key = null;
        }
    }

    /** One token holding the key id and key, wrapped with the key-exchange key shared with the peer. */
    private Collection<DataHolder> tokens(KeyMaterial local, RemoteParticipant peer) {
        byte[] plain = ByteBuffer.allocate(4 + KEY_BYTES).putInt(local.keyId).put(local.key).array();
        byte[] iv = new byte[IV_BYTES];
        random.nextBytes(iv);
        byte[] sealed = gcm(Cipher.ENCRYPT_MODE, peer.kxKey, iv, TOKEN_CLASS_ID.getBytes(StandardCharsets.UTF_8),
                plain, 0, plain.length);
        DataHolder token = StandInAuthentication.token(TOKEN_CLASS_ID, null);
        token.binaryProperties.add(new BinaryProperty(KEY_MATERIAL,
                ByteBuffer.allocate(IV_BYTES + sealed.length).put(iv).put(sealed).array()));
        List<DataHolder> result = new ArrayList<DataHolder>(1);
        result.add(token);
        return result;
    }

    /** Unwraps the key of a peer from its tokens. */
    private boolean accept(KeyMaterial target, RemoteParticipant peer, List<DataHolder> tokens) {
        if (tokens == null) {
            return false;
        }
        for (DataHolder token : tokens) {
            byte[] wrapped = token == null ? null : StandInAuthentication.binary(token, KEY_MATERIAL);
            if (!TOKEN_CLASS_ID.equals(token == null ? null : token.classId) || wrapped == null
                    || wrapped.length < IV_BYTES) {
                continue;
            }
            byte[] iv = new byte[IV_BYTES];
            System.arraycopy(wrapped, 0, iv, 0, IV_BYTES);
            byte[] plain = gcm(Cipher.DECRYPT_MODE, peer.kxKey, iv, TOKEN_CLASS_ID.getBytes(StandardCharsets.UTF_8),
                    wrapped, IV_BYTES, wrapped.length - IV_BYTES);
            ByteBuffer in = ByteBuffer.wrap(plain);
            int keyId = in.getInt();
            byte[] key = new byte[KEY_BYTES];
            in.get(key);
            target.key = key;
            target.keyId = keyId;
            return true;
        }
        return false;
    }

    private static byte[] gcm(int mode, byte[] key, byte[] iv, byte[] aad, byte[] data, int offset, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(aad);
            return cipher.doFinal(data, offset, length);
        } catch (GeneralSecurityException e) {
            throw new StandInSecurityException("AES-GCM " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption")
                    + " failed", e);
        }
    }

    private static byte[] hmac(byte[] key, String label) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(label.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new StandInSecurityException("Cannot derive key", e);
        }
    }
}
