/*
 * Keeps the crypto registration for one local writer and the handles of the remote readers matched
 * to it. The constructor registers the writer with the participant's cryptography plugin.
 * addMatchedReader registers a remote reader against that handle and can send this writer's crypto
 * tokens to it over the participant's secure volatile writer. encodePayload encodes outgoing data
 * with the writer handle alone. removeMatchedReader drops one reader, and terminate drops all of
 * them and then unregisters the writer.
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

public final class SecureWriterCrypto {

   private static final Logger LOG = SecurityLoggers.CRYPTO;

   private Cryptography cryptography;

   @SuppressWarnings("rawtypes")
   private SecureParticipant participant;

   private EntityKey writerGuid;

   private DatawriterCryptoHandle writerHandle;
   /**
    * Keyed by remote reader GUID. It holds entries only for readers whose participant had a
    * permissions handle when matched.
    */
   private Map<com.quavivex.cafe.ddsi.entities.struct.EntityKey, DatareaderCryptoHandle> matchedReaderHandles;

   private static final boolean DEBUG_ENABLED = false;

   @SuppressWarnings("rawtypes")
   public SecureWriterCrypto(
         SecureParticipant participant,
         EntityKey writerGuid,
         Collection<Property> permissionsCredentialProperties) throws org.omg.dds.security.SecurityException
   {

      this.cryptography = participant.security.cryptography;
      this.participant = participant;
      this.writerGuid = writerGuid;
      // Uses the participant crypto handle already held in participant.security at construction
      // time.
      this.writerHandle = cryptography.registerLocalDataWriter(participant.security.participantCryptoHandle, permissionsCredentialProperties);

      LOG.debug("Writer {} registered with handle: {}", writerGuid, writerHandle);

      this.matchedReaderHandles = new ConcurrentHashMap<EntityKey, DatareaderCryptoHandle>();
   }

   public final DatawriterCryptoHandle getWriterHandle() {
      return writerHandle;
   }

   public final DatareaderCryptoHandle getMatchedReaderHandle(EntityKey readerKey) {
      return matchedReaderHandles.get(readerKey);
   }

   @SuppressWarnings("unchecked")
   public final void addMatchedReader(EntityKey readerKey, boolean isSecurityEnabled) {

      // The cast fails with ClassCastException for any other entity type, and a null result fails
      // on the permissions check below.
      ParticipantSecurityData readerData = (ParticipantSecurityData) participant.findEntity(readerKey);
      // Only an authenticated participant has its permissions validated; the reader of one let in
      // unauthenticated is neither registered nor sent tokens.
      if (readerData.permissionsHandle == null) {
         return;
      }

      // The remote reader is registered with its participant's crypto handle and shared secret
      // handle.
      DatareaderCryptoHandle readerHandle = cryptography.registerMatchedRemoteDataReader(
            writerHandle,
            readerData.participantCryptoHandle,
            readerData.sharedSecretHandle, false);
      // put replaces any handle already stored under this key.
      matchedReaderHandles.put(readerKey, readerHandle);

      if (LOG.isDebugEnabled()) {
         LOG.debug("Writer {} registered matching Reader {} with handle: {}", writerGuid, readerKey, readerHandle);
      }

      // Sent only after the handle is stored, because sendCryptoTokens reads it back from the map.
      if (isSecurityEnabled) {
         sendCryptoTokens(readerData.participantGUID, readerKey);
      }
   }

   public final void removeMatchedReader(EntityKey readerKey) {
      // Removing first means a repeated call for the same key unregisters nothing.
      DatareaderCryptoHandle readerHandle = matchedReaderHandles.remove(readerKey);
      if (readerHandle != null) {
         cryptography.unregisterDatareader(readerHandle);
         LOG.debug("Writer {} unregistered matching Reader {}", writerGuid, readerKey);
      }
   }

   public final void terminate() {
      for (Iterator<Map.Entry<EntityKey, DatareaderCryptoHandle>> iter = matchedReaderHandles.entrySet().iterator(); iter
            .hasNext();) {
         Map.Entry<EntityKey, DatareaderCryptoHandle> e = iter.next();
         DatareaderCryptoHandle readerHandle = e.getValue();
         if (readerHandle != null) {
            cryptography.unregisterDatareader(readerHandle);
            LOG.debug("Writer {} unregistered matching Reader {}", writerGuid, e.getKey());
         }
         // Removing through the iterator empties the map, so a later removeMatchedReader finds
         // nothing to unregister again.
         iter.remove();
      }
      // The writer's own handle is unregistered last, after all matched reader handles.
      cryptography.unregisterDatawriter(writerHandle);
      LOG.debug("Writer {} unregistered", writerGuid);
   }

   private static final DataHolder[] NO_TOKENS = new DataHolder[0];

   @SuppressWarnings("unchecked")
   private void sendCryptoTokens(
         com.quavivex.cafe.ddsi.entities.struct.EntityKey participantKey,
         com.quavivex.cafe.ddsi.entities.struct.EntityKey readerKey) {

      // Tokens are created for this writer's handle paired with the reader handle stored by
      // addMatchedReader.
      Collection<DataHolder> cryptoTokens = cryptography.createLocalDataWriterCryptoTokens(
            writerHandle,
            matchedReaderHandles.get(readerKey));

      SecureParticipantVolatileWriter writer = participant.getSecureReader();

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
      message.messageClassId = SecurityConstants.DATAWRITER_TOKENS_NAME;
      message.tokens = cryptoTokens.toArray(NO_TOKENS);

      // readerKey holds the remote reader and writerKey this writer, the same layout
      // SecureReaderCrypto uses with roles swapped.
      message.readerKey = readerKey;
      message.writerKey = writerGuid;

      LOG.debug("Writer {} sends CryptoTokens to Reader {}", writerGuid, readerKey);
      CacheChange change = writer.createCacheChange(message);
      writer.push_change(change);
      // The tokens are returned to the plugin only once the change carrying them has been pushed.
      participant.security.cryptography.returnCryptoTokens(cryptoTokens);
   }

   public final byte[] encodePayload(byte[] payload) {
      LOG.trace("Writer {} encodes serialized payload {}", writerGuid);
      // Every matched reader gets data encoded with the one writer handle; no reader handle is
      // used here.
      return cryptography.encodeSerializedData(payload, writerHandle);
   }
}
