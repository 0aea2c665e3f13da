/*
 * Keeps the crypto registration for one local reader and the handles of the remote writers matched
 * to it, which it needs to decode their data. The constructor registers the reader with the
 * participant's cryptography plugin. addMatchedWriter registers a remote writer against that
 * handle and can send this reader's crypto tokens to it over the participant's secure volatile
 * writer. decodePayload accepts only payloads from writers registered this way.
 * removeMatchedWriter drops one writer, and terminate drops all of them and then unregisters the
 * reader itself.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.entities.CacheChange;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.dds.security.Cryptography;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;
import org.omg.dds.security.MessageIdentity;
import org.omg.dds.security.Property;
import org.slf4j.Logger;

public final class SecureReaderCrypto {

   private static final Logger LOG = SecurityLoggers.CRYPTO;

   private Cryptography cryptography;

   @SuppressWarnings("rawtypes")
   private SecureParticipant participant;

   private EntityKey readerGuid;

   private DatareaderCryptoHandle readerHandle;
   /**
    * Keyed by remote writer GUID. It holds entries only for writers whose participant had a
    * permissions handle when matched.
    */
   private Map<com.quavivex.cafe.ddsi.entities.struct.EntityKey, DatawriterCryptoHandle> matchedWriterHandles;

   @SuppressWarnings("rawtypes")
   public SecureReaderCrypto(
         SecureParticipant participant,
         com.quavivex.cafe.ddsi.entities.struct.EntityKey readerGuid,
         Collection<Property> permissionsCredentialProperties) throws org.omg.dds.security.SecurityException
   {
      this.cryptography = participant.security.cryptography;
      this.participant = participant;
      this.readerGuid = readerGuid;
      // Reads the participant crypto handle from participant.security now, so the participant's
      // own crypto registration must already exist.
      this.readerHandle = cryptography.registerLocalDataReader(participant.security.participantCryptoHandle, permissionsCredentialProperties);

      LOG.debug(
            "Reader {} registered with handle: {}",
            readerGuid,
            readerHandle);

      matchedWriterHandles = new ConcurrentHashMap<com.quavivex.cafe.ddsi.entities.struct.EntityKey, DatawriterCryptoHandle>();
   }

   public final DatareaderCryptoHandle getReaderHandle() {
      return this.readerHandle;
   }

   public final DatawriterCryptoHandle getMatchedWriterHandle(
         com.quavivex.cafe.ddsi.entities.struct.EntityKey writerKey) {
      return matchedWriterHandles.get(writerKey);
   }

   @SuppressWarnings("unchecked")
   public final void addMatchedWriter(
         com.quavivex.cafe.ddsi.entities.struct.EntityKey writerKey,
         boolean isSecurityEnabled) {

      // The entity found for the writer key is cast to ParticipantSecurityData. Any other type
      // raises ClassCastException, and a null result fails on the permissions check below.
      ParticipantSecurityData writerData =
            (ParticipantSecurityData) participant.findEntity(writerKey);
      // Only an authenticated participant has its permissions validated; the writer of one let in
      // unauthenticated is neither registered nor sent tokens, so its data is not decoded.
      if (writerData.permissionsHandle == null) {
         return;
      }

      // The remote writer is registered using its participant's crypto handle and shared secret
      // handle.
      DatawriterCryptoHandle writerHandle =
            cryptography.registerMatchedRemoteDataWriter(
                  readerHandle,
                  writerData.participantCryptoHandle,
                  writerData.sharedSecretHandle);
      // put replaces any handle already stored under this key.
      matchedWriterHandles.put(writerKey, writerHandle);

      if (LOG.isDebugEnabled()) {
         LOG.debug(
               "Reader {} registered matching Writer {} with handle: {}",
               readerGuid,
               writerKey,
               writerHandle);
      }

      // Tokens are sent only after the handle is stored, because sendCryptoTokens reads it back
      // from the map.
      if (isSecurityEnabled) {
         sendCryptoTokens(writerData.participantGUID, writerKey);
      }
   }

   public final void removeMatchedWriter(com.quavivex.cafe.ddsi.entities.struct.EntityKey writerKey) {
      // Removing first means a repeated call for the same key finds nothing and unregisters
      // nothing.
      DatawriterCryptoHandle writerHandle = matchedWriterHandles.remove(writerKey);
      if (writerHandle != null) {
         cryptography.unregisterDatawriter(writerHandle);
         LOG.debug(
               "Reader {} unregistered matching Writer {}",
               readerGuid,
               writerKey);
      }
   }

   public final void terminate() {
      for (Iterator<Map.Entry<EntityKey, DatawriterCryptoHandle>> iter =
            matchedWriterHandles.entrySet().iterator();
            iter.hasNext(); ) {
         Map.Entry<EntityKey, DatawriterCryptoHandle> e = iter.next();
         DatawriterCryptoHandle writerHandle = e.getValue();
         if (writerHandle != null) {
            cryptography.unregisterDatawriter(writerHandle);
            LOG.debug(
                  "Reader {} unregistered matching Writer {}",
                  readerGuid,
                  e.getKey());
         }
         // Removing through the iterator empties the map as it goes, so a later
         // removeMatchedWriter finds no handle to unregister again.
         iter.remove();
      }
      // The reader's own handle is unregistered last, after every matched writer handle.
      cryptography.unregisterDatareader(readerHandle);
      LOG.debug(
            "Reader {} unregistered",
            readerGuid);
   }

   /**
    * An empty typed array, so toArray returns a DataHolder array sized to the collection.
    */
   private static final DataHolder[] NO_TOKENS = new DataHolder[0];

   @SuppressWarnings("unchecked")
   private void sendCryptoTokens(
         com.quavivex.cafe.ddsi.entities.struct.EntityKey participantKey,
         com.quavivex.cafe.ddsi.entities.struct.EntityKey writerKey) {
      // Tokens are created for this reader's handle paired with the matched writer's handle stored
      // by addMatchedWriter.
      Collection<DataHolder> cryptoTokens =
            cryptography.createLocalDataReaderCryptoTokens(
                  readerHandle,
                  matchedWriterHandles.get(writerKey));

      // The message goes out on the participant's secure volatile writer, obtained through
      // getSecureReader; that writer also supplies the source GUID and the next sequence number.
      SecureParticipantVolatileWriter writer =
            participant.getSecureReader();

      ParticipantVolatileMessage message = new ParticipantVolatileMessage();
      message.participantKey = participantKey;
      message.messageIdentity = new MessageIdentity();
      message.messageIdentity.sourceGuid = writer.getGuid();
      message.messageIdentity.sequenceNumber = writer.nextId();
      message.relatedMessageIdentity = new MessageIdentity();
      // No earlier message prompted this one, so the related identity is the nil key with sequence
      // number 0.
      message.relatedMessageIdentity.sourceGuid = EntityKey.NIL_KEY;
      message.relatedMessageIdentity.sequenceNumber = 0;
      message.messageClassId = SecurityConstants.DATAREADER_TOKENS_NAME;
      message.tokens = cryptoTokens.toArray(NO_TOKENS);

      // As in SecureWriterCrypto, readerKey holds the remote endpoint (here the matched writer)
      // and writerKey the local one (this reader).
      message.readerKey = writerKey;
      message.writerKey = readerGuid;

      LOG.debug(
            "Reader {} sends CryptoTokens to Writer {}",
            readerGuid,
            writerKey);

      CacheChange change = writer.createCacheChange(message);
      writer.push_change(change);
      // The tokens are returned to the plugin only after the change carrying them has been pushed.
      participant.security.cryptography.returnCryptoTokens(cryptoTokens);
   }

   public final byte[] decodePayload(
         byte[] encodedPayload,
         com.quavivex.cafe.ddsi.entities.struct.EntityKey writerKey) {
      DatawriterCryptoHandle writerHandle = matchedWriterHandles.get(writerKey);
      if (writerHandle != null) {
         LOG.trace(
               "Reader {} decodes serialized payload from Writer {}",
               readerGuid,
               writerKey);
         return cryptography.decodeSerializedData(
               encodedPayload,
               readerHandle,
               matchedWriterHandles.get(writerKey));
      } else {
         LOG.warn(
               "WARNING: Reader {} received an encoded payload from an unregistered Writer: {}",
               readerGuid,
               writerKey);
         // A payload from a writer with no stored handle, including one whose participant had no
         // permissions handle, is logged and rejected with SecureException instead of being passed
         // on undecoded.
         throw new SecureException(
               "Received encoded payload from unregistered Writer: " + writerKey);
      }
   }
}
