/*
 * A reliable writer with the same crypto handling as the best-effort secure writer. A
 * SecureWriterCrypto built at construction registers the writer and its matched readers, each
 * payload added to the history is replaced by its encoded form, and changing the heartbeat period
 * first unregisters all crypto handles. Unlike the best-effort writer, this class is not final,
 * and its permission and security-enabled methods can be overridden.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.CacheChange;
import com.quavivex.cafe.ddsi.entities.ManagedParticipant;
import com.quavivex.cafe.ddsi.entities.ReaderProxy;
import com.quavivex.cafe.ddsi.entities.ReliableWriter;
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

public class SecureReliableWriter
extends ReliableWriter
implements CryptoHandleSource
{

   private static final Logger LOG = SecurityLoggers.SECURITY;

   SecureWriterCrypto cryptoState;

   public SecureReliableWriter(
         EntityKey entityKey,
         Locator[] locatorMngr,
         Duration nackRate,
         Duration hbRate,
         TLongObjectMap<Parameter<?>> params,
         ManagedParticipant<?, ?, ?> batchingManager,
         DDSIWriterHistoryCache cache,
         DDSIWriterEventsManager eventManager)
   {
      super(
            entityKey,
            locatorMngr,
            nackRate,
            hbRate,
            params,
            batchingManager,
            cache,
            eventManager);

      // getPermissionProperties is called from the constructor, so an override runs before any
      // subclass field initializers have run.
      cryptoState = new SecureWriterCrypto(
            (SecureParticipant) this.participant,
            this.guid,
            getPermissionProperties());
   }

   /**
    * Permission properties used when registering this writer with the
    * cryptography plugin.
    * 
    * @return null
    */
   @Override
   public Collection<Property> getPermissionProperties() {
      // Passed unchanged to registerLocalDataWriter when the crypto state is built.
      return null;
   }

   @Override
   public boolean isSecurityEnabled()
   {
      return true;
   }

   @Override
   public final void onReaderMatched(ReaderProxy reader) {
      LOG.trace("Writer {} : New secure reader proxy {}", this.guid, reader.remoteGuid);
      // The reader is registered for crypto before the base class records it. With
      // isSecurityEnabled returning true, tokens are sent when the reader's participant has a
      // permissions handle.
      cryptoState.addMatchedReader(reader.remoteGuid, isSecurityEnabled());
      super.onReaderMatched(reader);
   }

   @Override
   public final synchronized void onReaderUnmatched(ReaderProxy reader) {
      // The base class drops the reader first, and its crypto handle is unregistered afterwards,
      // all under this writer's lock.
      super.onReaderUnmatched(reader);
      cryptoState.removeMatchedReader(reader.remoteGuid);
   }

   @Override
   public final synchronized void setHeartbeatPeriod(Duration hbRate)
   {
      // Unregisters the writer handle and all matched reader handles before the base period is
      // changed.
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
   public final void onChangeAdded(CacheChange change)
   {
      // A change with no data, or with data but no serialized payload, is left unencoded.
      if (change.getData_value() != null && change.getData_value().getSerializedPayload() != null)
      {
         ChannelBuffer payload = change.getData_value().getSerializedPayload();
         byte[] bytes = new byte[payload.readableBytes()];
         // Reading all the bytes moves the old buffer's reader index to its end. The new buffer is
         // sized to the encoded length.
         payload.readBytes(bytes);
         bytes = cryptoState.encodePayload(bytes);
         payload = new DynamicChannelBuffer(bytes.length);
         payload.writeBytes(bytes);
         change.setData_value(new Data(payload));
      }
   }
}
