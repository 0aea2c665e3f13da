/*
 * A best-effort writer that encodes each sample added to its history and keeps per-reader crypto
 * registrations in a SecureWriterCrypto built at construction. Matching a reader registers it with
 * that crypto state before the base writer sees it, and unmatching removes it afterwards. The
 * crypto handles this writer exposes come straight from that state. Changing the heartbeat period
 * first unregisters all crypto handles.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.CacheChange;
import com.quavivex.cafe.ddsi.entities.ManagedParticipant;
import com.quavivex.cafe.ddsi.entities.ReaderProxy;
import com.quavivex.cafe.ddsi.entities.ThreadedWriter;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

import java.util.Collection;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;
import org.omg.dds.security.Property;
import org.slf4j.Logger;

public final class SecureBestEffortWriter
      extends ThreadedWriter
      implements CryptoHandleSource {

   private static final Logger LOG = SecurityLoggers.SECURITY;

   /**
    * Holds this writer's crypto handle and the handles of the remote readers matched to it.
    */
   SecureWriterCrypto cryptoState;

   public SecureBestEffortWriter(EntityKey entityKey, Locator[] locatorMngr,
         TLongObjectMap<Parameter<?>> params,
         ManagedParticipant<?, ?, ?> batchingManager,
         DDSIWriterHistoryCache cache,
         DDSIWriterEventsManager eventManager) {

      super(entityKey, locatorMngr, params, batchingManager, cache,
            eventManager);

      // Runs after the base constructor, which supplies participant and guid. The cast needs a
      // SecureParticipant, and null permission properties go to registration.
      cryptoState = new SecureWriterCrypto(
            (SecureParticipant) this.participant,
            this.guid,
            null);
   }

   /**
    * Permission properties used when registering this writer with the
    * cryptography plugin.
    * 
    * @return null
    */
   @Override
   public final Collection<Property> getPermissionProperties() {
      return null;
   }

   @Override
   public final boolean isSecurityEnabled() {
      return true;
   }

   @Override
   public final void onReaderMatched(ReaderProxy reader) {
      LOG.trace("Writer {} : New secure reader proxy {}", this.guid, reader.remoteGuid);
      // Registration comes before the base class records the reader. Because isSecurityEnabled
      // always returns true here, tokens go to every reader whose participant has a permissions
      // handle.
      cryptoState.addMatchedReader(reader.remoteGuid, isSecurityEnabled());
      super.onReaderMatched(reader);
   }

   @Override
   public final synchronized void onReaderUnmatched(ReaderProxy reader) {
      super.onReaderUnmatched(reader);
      cryptoState.removeMatchedReader(reader.remoteGuid);
   }

   @Override
   public final synchronized void setHeartbeatPeriod(Duration hbRate) {
      // Unregisters the writer handle and every matched reader handle, while holding this writer's
      // lock, before the base period is changed.
      cryptoState.terminate();
      super.setHeartbeatPeriod(hbRate);
   }

   @Override
   public final DatawriterCryptoHandle getDatawriterCryptoHandle() {
      return cryptoState.getWriterHandle();
   }

   @Override
   public final DatareaderCryptoHandle getDatareaderCryptoHandle(EntityKey readerGuid) {
      return cryptoState.getMatchedReaderHandle(readerGuid);
   }

   @Override
   public final void onChangeAdded(CacheChange change) {
      // Reading all readable bytes moves the original buffer's reader index to its end. The change
      // then gets a new Data built from the encoded bytes, whose length is whatever encodePayload
      // returns.
      ChannelBuffer payload = change.getData_value().getSerializedPayload();
      byte[] bytes = new byte[payload.readableBytes()];
      payload.readBytes(bytes);
      bytes = cryptoState.encodePayload(bytes);
      payload = new DynamicChannelBuffer(bytes.length);
      payload.writeBytes(bytes);
      change.setData_value(new Data(payload));
   }
}
