/*
 * Receives DATA and DATA_FRAG submessages for a local reader and turns those from matched writers
 * into cache changes in the history cache. The writer proxies come from the WriterProxyManager
 * base. Fragments are collected per writer sequence number in the proxy's fragment buffer, and the
 * rebuilt message goes through handleData, so both paths share one acceptance rule. Writer GUIDs
 * are taken from ByteStructPool and released whenever a message is dropped. The wait, gap,
 * heartbeat and info methods return at once.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;

import gnu.trove.map.TLongObjectMap;

import java.util.concurrent.TimeoutException;

import org.jboss.netty.buffer.ChannelBuffers;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.OwnershipStrength;
import org.slf4j.Logger;

import com.quavivex.cafe.ddsi.core.Clock;
import com.quavivex.cafe.ddsi.entities.data.DataValue;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.mem.ByteStructPool;
import com.quavivex.cafe.ddsi.messages.DataFragMessage;
import com.quavivex.cafe.ddsi.messages.DataMessage;
import com.quavivex.cafe.ddsi.messages.GapMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatMessage;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterRegistry;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.protocol.handlers.datafragments.FragmentAssembler;
import com.quavivex.cafe.utils.history.HistoryCache;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;

public class LocalReader extends WriterProxyManager {
  
  private static final Logger LOG = LoggerHolder.READER_LOGGER;

  @SuppressWarnings({ "rawtypes" })
  public LocalReader(Guid guid, Locator[] locators, boolean expectsInlineQos, 
      TLongObjectMap<PidValue<?>> map, DomainEntities<?,?,?> ec, DDSIReaderHistoryCache ddsiReaderHistoryCache, DDSIReaderEventsManager listener) {
    super(guid, locators, expectsInlineQos, map, ec, ddsiReaderHistoryCache, listener);
  }

  /**
   * Turns a DATA submessage from a matched writer into a cache change
   * and adds it to the history cache when it is not older than the
   * writer's last known sequence number.
   */
  @Override
  public synchronized void handleData(DataMessage data) {
    RemoteEndpoint remote = null;
    // The writer GUID comes from the pool. It is released on every path that drops the message,
    // but is kept as the change's writerGuid when the change is accepted.
    Guid writerGuid = ByteStructPool.acquire(data.getContextBytes(),data.getHeaderSize());
    if ((remote = getWriterProxy(writerGuid)) != null) {
      CacheChange item = new CacheChange(entityContext.getConfiguration());
      // The reader timestamp is the local receive time, while the writer timestamp is taken from
      // the message context.
      item.reader_timestamp = Clock.currentTime();
      item.writer_timestamp = data.getContext().timestamp;
      item.writerGuid = writerGuid;
      item.context = data.getContext();
      item.setKind(ChangeKind_t.ALIVE);
      if (data.hasKey()) {
        // Rewinds the payload so the key parameters are read from its start; the vendor id in the
        // context picks the setter set used to decode them.
        data.getSerializedPayload().resetReaderIndex();
        ParameterRegistry.readParameterSetters(
            ChannelBuffers.wrappedBuffer(data.getSerializedPayload()), item, CacheChange.paramSetters,
            HistoryCache.BytePairComparer.getSetters(data.getContext().vendorIdHigh, data.getContext().vendorIdLow));
      }
      // A strength set from the payload wins; the writer proxy's QoS is consulted only when the
      // payload left it null.
      if (item.strength == null) {
        PidValue<?> value;
        // 6 is the ownership strength parameter id
        if (remote.getQoS() != null && (value = remote.getQoS().get(6L)) != null){
          item.strength = (OwnershipStrength)value.getValue();
        }
      }
      item.sequenceNumber = data.getWriterSN();
      item.setData_value(new DataValue(data.getSerializedPayload(), data.getInlineQos()));
      
      // Locks the proxy so the compare and the advance of its sequence number happen as one step
      // against other threads using the same proxy.
      synchronized (remote) {
        long l;
        // Only sequence numbers past the writer's last one are accepted. With last 5, l is 6, so 6
        // and 8 are added while 5 is dropped and its GUID released. For 8, the jump past 6 also
        // moves the proxy forward through advanceSeqNum.
        if (item.sequenceNumber >= (l = (remote.getLastSeqNum() + 1L))) 
          try {
            getHistoryCache().add_change(item);
            remote.advanceSeqNumFromHeartbeat(item.sequenceNumber);
            if (item.sequenceNumber > l) remote.advanceSeqNum(item.sequenceNumber);
          }
          catch (Exception e) {}
        else ByteStructPool.release(writerGuid);
      }
      
      if (LOG.isDebugEnabled()) 
        LOG.trace("Reader {} : Data {} received from {}", readerGuid, data.getWriterSN(), writerGuid);
    }
    else {
      LOG.trace("Reader {} : Data      received from {} : writer_proxy not found", readerGuid, writerGuid);
      ByteStructPool.release(writerGuid);
    }
  }
  
  /**
   * Returns at once without waiting, so no TimeoutException is ever thrown here or in waitForData.
   */
  @Override
  public void waitForHistoricalData(Duration maxWait) throws TimeoutException {
    return;
  }
  
  @Override
  public final void waitForData(long seqNum) throws TimeoutException {
    return;
  }

  /**
   * The gap, heartbeat and info handlers ignore their messages and change neither proxy nor cache
   * state.
   */
  @Override
  public final void handleGap(HeartbeatMessage hb) {
    return;
  }
  
  @Override
  public final void handleHeartbeat(GapMessage g) {
    return;
  }
  
  @Override
  public final void handleInfo(HeartbeatFragMessage message) {
    return;
  }
  
  /**
   * Collects the fragments of a DATA_FRAG submessage and passes the
   * recomposed message to handleData once all fragments arrived.
   */
  @Override
  public final synchronized void handleAckNack(DataFragMessage dfm) {
    RemoteEndpoint remote = null;
    Guid writerGuid = ByteStructPool.acquire(dfm.getContextBytes(),dfm.getHeaderSize());
    if ((remote = getWriterProxy(writerGuid)) != null) {
      // An invalid fragment is logged and dropped before any fragment buffer is created for its
      // sequence number.
      if (!HistoryCache.HistoryInstance.isValid(dfm)) {
        LOG.warn("Local Reader {} received an invalid DataFrag message from Writer {}: {}", readerGuid, writerGuid, dfm);
        ByteStructPool.release(writerGuid);
        return;
      }
      long writerSN = dfm.getWriterSN();
      LOG.trace("Treat DataFragSubMessage" + dfm.toString());
      FragmentAssembler assembler;
      // There is one assembler per writer sequence number, created on the first fragment seen for
      // that number.
      if ((assembler = remote.getFragmentBuffer(writerSN)) == null) {
        assembler = new FragmentAssembler();
        remote.putFragmentBuffer(writerSN, assembler);
      }
      assembler.addFragment(dfm);
      if (assembler.assembleIfComplete()) {
        DataMessage msg = assembler.getMessage();
        if (msg != null) {
          LOG.trace("Reader {} : Data recomposition successful", readerGuid);
          // handleData re-enters this object's lock, which Java monitors allow, and applies the
          // same sequence-number check to the rebuilt message.
          handleData(msg);
        } else LOG.warn("Local Reader {} failed to re-compose fragmented message from remote Writer {}", readerGuid, writerGuid);
        // The buffer is removed whether or not recomposition succeeded, so a failed message is not
        // retried from these fragments.
        remote.removeFragmentBuffer(writerSN);
      } else LOG.trace("Reader {} : Fragments from {} still missing to recompose data", readerGuid, writerGuid);
    }
    else LOG.trace("Reader {} : DataFrag  received from {} : writer_proxy not found", readerGuid, writerGuid);
    // Releases the GUID acquired here on both the found and not-found paths; handleData acquires
    // its own GUID from the rebuilt message.
    ByteStructPool.release(writerGuid);
  }
}
