/*
 * Stand-in for the OMG DDS Security Java API (org.omg.dds.security), which no registry serves.
 * Only the types and members the project calls are declared here.
 */
package org.omg.dds.security;

import java.util.Collection;
import java.util.List;

/** Cryptography plugin: key material per participant/endpoint, crypto tokens, and payload encoding. */
public interface Cryptography {

    ParticipantCryptoHandle registerLocalParticipant(IdentityHandle participantIdentity,
            PermissionsHandle participantPermissions, Collection<Property> participantProperties)
            throws SecurityException;

    ParticipantCryptoHandle registerMatchedRemoteParticipant(ParticipantCryptoHandle localParticipantCryptoHandle,
            IdentityHandle remoteParticipantIdentity, PermissionsHandle remoteParticipantPermissions,
            SharedSecretHandle sharedSecret) throws SecurityException;

    DatawriterCryptoHandle registerLocalDataWriter(ParticipantCryptoHandle participantCrypto,
            Collection<Property> datawriterProperties) throws SecurityException;

    DatareaderCryptoHandle registerLocalDataReader(ParticipantCryptoHandle participantCrypto,
            Collection<Property> datareaderProperties) throws SecurityException;

    DatareaderCryptoHandle registerMatchedRemoteDataReader(DatawriterCryptoHandle localDatawriterCryptoHandle,
            ParticipantCryptoHandle remoteParticipantCrypto, SharedSecretHandle sharedSecret,
            boolean relayOnly) throws SecurityException;

    DatawriterCryptoHandle registerMatchedRemoteDataWriter(DatareaderCryptoHandle localDatareaderCryptoHandle,
            ParticipantCryptoHandle remoteParticipantCrypto, SharedSecretHandle sharedSecret)
            throws SecurityException;

    boolean unregisterParticipant(ParticipantCryptoHandle participantCryptoHandle) throws SecurityException;

    boolean unregisterDatawriter(DatawriterCryptoHandle datawriterCryptoHandle) throws SecurityException;

    boolean unregisterDatareader(DatareaderCryptoHandle datareaderCryptoHandle) throws SecurityException;

    Collection<DataHolder> createLocalParticipantCryptoTokens(ParticipantCryptoHandle localParticipantCrypto,
            ParticipantCryptoHandle remoteParticipantCrypto) throws SecurityException;

    boolean setRemoteParticipantCryptoTokens(ParticipantCryptoHandle localParticipantCrypto,
            ParticipantCryptoHandle remoteParticipantCrypto, List<DataHolder> remoteParticipantTokens)
            throws SecurityException;

    Collection<DataHolder> createLocalDataWriterCryptoTokens(DatawriterCryptoHandle localDatawriterCrypto,
            DatareaderCryptoHandle remoteDatareaderCrypto) throws SecurityException;

    boolean setRemoteDataWriterCryptoTokens(DatareaderCryptoHandle localDatareaderCrypto,
            DatawriterCryptoHandle remoteDatawriterCrypto, List<DataHolder> remoteDatawriterTokens)
            throws SecurityException;

    Collection<DataHolder> createLocalDataReaderCryptoTokens(DatareaderCryptoHandle localDatareaderCrypto,
            DatawriterCryptoHandle remoteDatawriterCrypto) throws SecurityException;

    boolean setRemoteDataReaderCryptoTokens(DatawriterCryptoHandle localDatawriterCrypto,
            DatareaderCryptoHandle remoteDatareaderCrypto, List<DataHolder> remoteDatareaderTokens)
            throws SecurityException;

    boolean returnCryptoTokens(Collection<DataHolder> cryptoTokens) throws SecurityException;

    byte[] encodeSerializedData(byte[] plainBuffer, DatawriterCryptoHandle sendingDatawriterCrypto)
            throws SecurityException;

    byte[] decodeSerializedData(byte[] encodedBuffer, DatareaderCryptoHandle receivingDatareaderCrypto,
            DatawriterCryptoHandle sendingDatawriterCrypto) throws SecurityException;
}
