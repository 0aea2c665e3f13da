/*
 * Fetches historical samples for local readers from durability servers over a request/reply topic
 * pair. It hands them to each reader once enough servers have signalled completion.
 * initCommunication must run first: it creates the request writer and the reply reader, and
 * installs this object as the reply reader's cache so each reply sample reaches add_change.
 * getHistoricalData records per local reader how many servers are matched, publishes a request
 * built from that reader's topic, partitions and QoS, and schedules a Terminator. Data beads in
 * replies are buffered per reader and COMPLETE links are counted; once the count reaches the
 * smaller of the recorded and current server numbers, the buffered changes go into the local
 * reader and its alignment is marked complete.
 */
package com.quavivex.cafe.ddsi.durability;

import DDS.DataReaderQos;
import DDS.DeadlineQosPolicy;
import DDS.DestinationOrderQosPolicy;
import DDS.DestinationOrderQosPolicyKind;
import DDS.DurabilityQosPolicy;
import DDS.DurabilityQosPolicyKind;
import DDS.DurabilityVersion_t;
import DDS.Duration_t;
import DDS.Gid_t;
import DDS.HistoricalData;
import DDS.HistoricalDataContent_t;
import DDS.HistoricalDataHelper;
import DDS.HistoricalDataRequest;
import DDS.HistoricalDataRequestHelper;
import DDS.HistoryQosPolicy;
import DDS.HistoryQosPolicyKind;
import DDS.InvalidSampleVisibilityQosPolicy;
import DDS.InvalidSampleVisibilityQosPolicyKind;
import DDS.LatencyBudgetQosPolicy;
import DDS.LivelinessQosPolicy;
import DDS.LivelinessQosPolicyKind;
import DDS.NameValue_t;
import DDS.OwnershipQosPolicy;
import DDS.OwnershipQosPolicyKind;
import DDS.ReaderDataLifecycleQosPolicy;
import DDS.ReaderLifespanQosPolicy;
import DDS.ReliabilityQosPolicy;
import DDS.ReliabilityQosPolicyKind;
import DDS.RequestId_t;
import DDS.ResourceLimitsQosPolicy;
import DDS.ShareQosPolicy;
import DDS.SubscriptionKeyQosPolicy;
import DDS.TimeBasedFilterQosPolicy;
import DDS.Time_t;
import DDS.UserDataQosPolicy;
import DDS.VendorId_t;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.TopicKind_t;
import com.quavivex.cafe.ddsi.core.policy.ReaderLifespan;
import com.quavivex.cafe.ddsi.core.policy.Share;
import com.quavivex.cafe.ddsi.core.policy.SubscriptionKey;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.entities.Reader;
import com.quavivex.cafe.ddsi.entities.Writer;
import com.quavivex.cafe.ddsi.entities.WriterProxy;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.messages.utilities.RtpsConstants;
import com.quavivex.cafe.ddsi.policy.DestinationOrderImpl;
import com.quavivex.cafe.ddsi.policy.DurabilityImpl;
import com.quavivex.cafe.ddsi.policy.HistoryImpl;
import com.quavivex.cafe.ddsi.policy.PartitionImpl;
import com.quavivex.cafe.ddsi.policy.ReaderDataLifecycleImpl;
import com.quavivex.cafe.ddsi.policy.ReaderLifespanImpl;
import com.quavivex.cafe.ddsi.policy.ReliabilityImpl;
import com.quavivex.cafe.ddsi.utils.DDSIPayloadInputStream;
import com.quavivex.cafe.ddsi.utils.DDSIPayloadOutputStream;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.MD5Engine;

import gnu.trove.map.TLongObjectMap;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.omg.dds.core.AlreadyClosedException;
import org.omg.dds.core.Duration;
import org.omg.dds.core.Time;
import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.ReaderDataLifecycle;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.TimeBasedFilter;
import org.omg.dds.core.policy.UserData;
import org.slf4j.Logger;

/**
 * Serves as the history cache of the reply reader, so decoded reply samples arrive here.
 * add_change and unregister_writer run under lock. The per-reader maps are concurrent maps because
 * the Terminator and getHistoricalData use them without taking that lock.
 */
public class ClientDurability implements DDSIReaderHistoryCache {
  private static final Logger LOG = Loggers.LOGGER_DURABILITY;

  /**
   * Major and minor version put into durabilityVersion, which is copied into every request
   * together with the participant's vendor id.
   */
  private static final short DURABILITY_VERSION_MAJOR = 1;
  private static final short DURABILITY_VERSION_MINOR = 0;
  /**
   * Defaults used by getDataReaderQos when the reader has no value for a policy.
   */
  private static final Duration_t DDS_ZERO_DURATION = new Duration_t(0, 0);
  /**
   * Infinite duration used as the default deadline, reader lifespan and reader-lifecycle delays.
   */
  private static final Duration_t DDS_INFINITE_DURATION = new Duration_t(Integer.MAX_VALUE, Integer.MAX_VALUE);
  /**
   * Sent as both start and end time of every request, so no time window is asked for.
   */
  private static final Time_t TIME_INVALID = new Time_t(-1, -1);
  /**
   * Entity id given to every placeholder GUID that toGuid creates for an unknown writer key.
   */
  private static final int PSEUDO_ENTITY_ID = -889320190;

  /**
   * Only partition of the request and reply endpoints, and also sent as the alignment partition of
   * each request.
   */
  public static final String DURABILITY_PARTITION = "durabilityPartition";

  /**
   * Topic and type names for requests and replies; a server's endpoints must use the same names
   * and partition to be matched.
   */
  public static final String REQUEST_TOPIC_NAME = "d_historicalDataRequest";
  public static final String REQUEST_TOPIC_TYPENAME = "DDS::HistoricalDataRequest";

  public static final String REPLY_TOPIC_NAME = "d_historicalData";
  public static final String REPLY_TOPIC_TYPENAME = "DDS::HistoricalData";

  /**
   * Set by initCommunication; they stay null if endpoint creation fails there.
   */
  DDSITopic requestTopic;
  DDSITopic dataTopic;

  /**
   * Maps a bead's kind number to a change kind by index: 0 and 4 give ALIVE, 1 and 3 give
   * NOT_ALIVE_DISPOSED, 2 gives NOT_ALIVE_UNREGISTERED. A kind outside 0 to 4 throws inside
   * add_change, where the reply is logged and the rest of it is dropped.
   */
  private static final ChangeKind_t[] changeKindValues = { ChangeKind_t.ALIVE, ChangeKind_t.NOT_ALIVE_DISPOSED,
    ChangeKind_t.NOT_ALIVE_UNREGISTERED, ChangeKind_t.NOT_ALIVE_DISPOSED, ChangeKind_t.ALIVE };

  private Participant dp = null;
  private DurabilityVersion_t durabilityVersion;

  private Writer historicalDataRequestWriter = null;
  private Reader historicalDataReader = null;

  /**
   * Indices into the two-element arrays of subsMatchedNbReceivedRepliesNb. Slot 0 holds the number
   * of servers matched when the request was sent. Slot 1 counts COMPLETE link messages received
   * since then.
   */
  private static final int SUBSCRIPTION_MATCHED = 0;
  private static final int RECEIVED_REPLIES = 1;

  // key guid : local Reader GUID
  // value [] : historicalDataReader.getMatched_writers().size(), nb messages received
  public Map<GUID_t, int[]> subsMatchedNbReceivedRepliesNb = new ConcurrentHashMap<>();
  // key guid : local Reader GUID
  // value List changes : Changes to deliver
  public Map<GUID_t, List<CacheChange>> cacheChanges = new ConcurrentHashMap<>();

  /**
   * Timeout task scheduled by getHistoricalData for one local reader. It gives up on an alignment
   * that has not completed and drops the reader's pending state, so add_change ignores any later
   * replies for that reader.
   */
  private class Terminator implements Runnable{
    GUID_t localReaderGuid;

    public Terminator(GUID_t readerGuid) {
      this.localReaderGuid = readerGuid;
    }

    @Override
    public void run() {
      // The local reader may have been deleted meanwhile; then only the pending state is dropped.
      Reader rd = dp.getReader(localReaderGuid.getEntityId());
      if (rd!=null && !rd.isAlignmentComplete()){
        // A positive matched count means servers were there but did not complete in time.
        int[] counts = subsMatchedNbReceivedRepliesNb.get(localReaderGuid);
        if (counts != null && counts[SUBSCRIPTION_MATCHED] > 0)
          LOG.warn("Could not complete alignement of historical data for reader {}. Alignment abandonned", localReaderGuid);
        else
          LOG.warn("Could not complete alignement of historical data for reader {} : No discovery service found. Alignment abandonned", localReaderGuid);
        // The reader stops waiting for historical data without receiving what was buffered for it.
        rd.setAlignmentAbandoned();
      }
      // Also runs after a successful alignment; the entries were already removed then, and these
      // removals do nothing.
      subsMatchedNbReceivedRepliesNb.remove(localReaderGuid);
      cacheChanges.remove(localReaderGuid);
    }
  }

  // key String : builtin topic key as string
  // value GUID_t : remote writer Guid
  private Map<String, GUID_t> writerGuids = new ConcurrentHashMap<>();

  /**
   * Request id counter; incremented inside synchronized(this) in getHistoricalData so overlapping
   * calls get distinct ids.
   */
  int reqId = 0;
  /**
   * Sent as the timeout field of each request; the local give-up time comes from
   * ALIGNMENT_MAX_TIMEOUT instead.
   */
  Duration_t maxWaitingAnswersDuration = new Duration_t(5, 0);
  /**
   * Serializes add_change and unregister_writer, so counting replies and delivering for a reader
   * never interleave between those two.
   */
  protected final Lock lock;

  /**
   * Only prepares state; no topics or endpoints exist until initCommunication is called.
   */
  public ClientDurability(Participant dp) {
    LOG.trace("create a ClientDurability");
    this.lock = new ReentrantLock();
    this.dp = dp;
    this.durabilityVersion =
            new DurabilityVersion_t(DURABILITY_VERSION_MAJOR, DURABILITY_VERSION_MINOR,
                                    new VendorId_t(dp.vendorId));
  }


  /**
   * Creates the request topic and a started writer, then the reply topic and its reader, all from
   * one policy list: reliable, volatile, keep-all history, source-timestamp ordering and the
   * durability partition. A DDSIException is only logged, and any fields not yet assigned remain
   * null.
   */
  public void initCommunication() {
    final List<QosPolicy> policies = new ArrayList<>();
    policies.add(new ReliabilityImpl().withReliable());
    policies.add(new DurabilityImpl().withVolatile());
    policies.add(new HistoryImpl().withKeepAll());
    policies.add(new DestinationOrderImpl().withSourceTimestamp());
    ArrayList<String> names = new ArrayList<>();
    names.add(DURABILITY_PARTITION);
    policies.add(new PartitionImpl().withName(names));
    try {
      requestTopic = dp.create_topic(REQUEST_TOPIC_NAME, REQUEST_TOPIC_TYPENAME, null, null, TopicKind_t.WITH_KEY, policies);
      historicalDataRequestWriter = (Writer)dp.create_writer(requestTopic, policies).start();
      dataTopic = dp.create_topic(REPLY_TOPIC_NAME, REPLY_TOPIC_TYPENAME, null, null, TopicKind_t.WITH_KEY, policies);
      historicalDataReader = (Reader)dp.create_reader(dataTopic, policies);
      // Routes every reply sample to add_change; without it the pending counts would never advance
      // and every alignment would end in the Terminator.
      historicalDataReader.reader_cache = this;
    } catch (DDSIException ex) {
      LOG.error("Error in initializing ClientDurability {}", ex.getMessage());
    }
  }

  /**
   * Looks a builtin topic key up in writerGuids, using the Arrays.toString text of the bytes so
   * equal contents match. An unknown key gets a placeholder GUID: its prefix is the first
   * GUID_PREFIX_LENGTH key bytes (zero-padded by Arrays.copyOf if the key is shorter), and its
   * entity id is PSEUDO_ENTITY_ID. The placeholder is stored so later beads from the same writer
   * share it, and registerWriter swaps it for the real GUID.
   */
  public GUID_t toGuid(byte[] builtinTopicKey){
    String keyAsString = Arrays.toString(builtinTopicKey);
    if (writerGuids.containsKey(keyAsString)){
      return writerGuids.get(keyAsString);
    }
    LOG.debug("Guid not found - create a pseudo one for builtinTopicKey : "+keyAsString);
    GUID_t writerGuid = new GUID_t(Arrays.copyOf(builtinTopicKey, RtpsConstants.GUID_PREFIX_LENGTH), PSEUDO_ENTITY_ID);
    writerGuids.put(Arrays.toString(builtinTopicKey), writerGuid);
    return writerGuid;
  }

  /**
   * Derives a 16-byte builtin topic key from a GUID; it must match the writerId bytes of beads for
   * registerWriter and unregisterWriter to find entries made by toGuid. Bytes 0 to 3 come from the
   * MD5 digest of the prefix, byte 4 is zero, and bytes 5 to 7 come from the digest of the whole
   * GUID. Bytes 8 to 11 copy GUID bytes 12 to 15, and bytes 12 to 15 are zero. A digest byte hg[1]
   * of 0xFF becomes 0x3F.
   */
  public static byte[] toBuiltinTopicKey(GUID_t guid){
    byte[] hp = MD5Engine.digest(guid.getGuidPrefix());
    byte[] cafeGUID = guid.getBytes();
    byte[] hg = MD5Engine.digest(guid.getBytes());
    // The two top bits of byte 5 are cleared
    return new byte[]{hp[0],hp[1],hp[2],hp[3],0,(byte) (hg[1]&0x3F),hg[2],hg[3],
            cafeGUID[12],cafeGUID[13], cafeGUID[14], cafeGUID[15],0,0,0,0};
  }

  /**
   * Handles one reply sample: decodes it as HistoricalData and processes it once for each request
   * id it carries. A request id is used only when its client prefix equals this participant's GUID
   * prefix and the reader it names is still pending. Replies for other participants, for finished
   * readers or for readers dropped by the Terminator are therefore ignored.
   */
  @Override
  public void add_change(CacheChange change) {
    LOG.trace("Received CacheChange from durability server");
    final Lock lock = this.lock;
    lock.lock();
    try {
      HistoricalData instanceData = null;
      DDSIPayloadInputStream stream = null;
      try {
        // Any failure while decoding or handling is caught below and logged, and it ends
        // processing of this reply; request ids not yet reached are skipped.
        stream = new DDSIPayloadInputStream(change.getData_value().getSerializedPayload().toByteBuffer());
        instanceData = HistoricalDataHelper.read(stream);

        final RequestId_t [] reqIds = instanceData.requestIds;
        final HistoricalDataContent_t content = instanceData.content;

        for (RequestId_t reqId : reqIds) {
          // Rebuilds the local reader GUID from the two longs that getHistoricalData placed in the
          // client id.
          GUID_t localReaderGuid = new GUID_t(reqId.clientId.prefix, reqId.clientId.suffix);
          if (Arrays.equals(dp.getGUID_t().getGuidPrefix(), localReaderGuid.getGuidPrefix()) && null!=subsMatchedNbReceivedRepliesNb.get(localReaderGuid)){
            // Discriminator 1 is a link message with a completeness status; 0 is a data bead.
            if (content.discriminator() == 1){
              if (LOG.isDebugEnabled()) {
                String completeness;
                switch (content.link().completeness) {
                  case 2:
                    completeness = "COMPLETE";
                    break;
                  case 1:
                    completeness = "INCOMPLETE";
                    break;
                  case 0:
                    completeness = "UNKNOWN";
                    break;
                  default:
                    completeness = "INVALID_STATUS";
                }
                LOG.debug("Received DATA_KIND_LINK from durability server completeness={} errorCode={} sampleCount={}", completeness, content.link().errorCode, content.link().sampleCount);
              }
              // Only COMPLETE links count as replies. An INCOMPLETE or UNKNOWN link is only
              // logged, and the reader keeps waiting for other servers or the timeout.
              if (content.link().completeness == 2) {
                subsMatchedNbReceivedRepliesNb.get(localReaderGuid)[RECEIVED_REPLIES]++;
                // We received the last message the server sent to us, now we can request containers to deliver data
                if (checkCompletenessAndDeliver(localReaderGuid)) {
                  // After delivery the pending state is dropped, so further replies for this
                  // reader are ignored.
                  subsMatchedNbReceivedRepliesNb.remove(localReaderGuid);
                  cacheChanges.remove(localReaderGuid);
                }
              }
            } else if(content.discriminator() == 0){
              LOG.debug("Received DATA_KIND_BEAD from durability server (Kind={})", content.bead().kind);
              // Each bead becomes a fresh change; for example kind 2 becomes
              // NOT_ALIVE_UNREGISTERED through changeKindValues.
              final com.quavivex.cafe.ddsi.entities.CacheChange a_change = new com.quavivex.cafe.ddsi.entities.CacheChange(dp.getConfig());
              a_change.setKind(changeKindValues[content.bead().kind]);
              final byte[] payload = content.bead().payload;
              final ChannelBuffer messageBuffer;
              // The serialization format picks the byte order of the rebuilt payload: 1 gives big
              // endian, 2 little endian, and 0 or any other value falls back to little endian with
              // a warning or an error. The buffer is four bytes longer than the bead payload to
              // hold the encoding flags written ahead of it, so a 100-byte payload gives a
              // 104-byte buffer.
              final int endian = content.bead().serializationFormat;
              switch(endian){
                case 0:
                  LOG.warn("Received data bead with server endianess. Will assume Little Endian.");
                  messageBuffer = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, payload.length+4);
                  DDSIPayloadOutputStream.writeEncodingFlags(ByteOrder.LITTLE_ENDIAN, messageBuffer);
                  break;
                case 1:
                  messageBuffer = ChannelBuffers.buffer(ByteOrder.BIG_ENDIAN, payload.length+4);
                  DDSIPayloadOutputStream.writeEncodingFlags(ByteOrder.BIG_ENDIAN, messageBuffer);
                  break;
                case 2:
                  messageBuffer = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, payload.length+4);
                  DDSIPayloadOutputStream.writeEncodingFlags(ByteOrder.LITTLE_ENDIAN, messageBuffer);
                  break;
                default:
                  LOG.error("Received data bead with unknown endianess. Will assume Little Endian.");
                  messageBuffer = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, payload.length+4);
                  DDSIPayloadOutputStream.writeEncodingFlags(ByteOrder.LITTLE_ENDIAN, messageBuffer);
                  break;
              }
              messageBuffer.writeBytes(payload);
              // The second Data argument is true only for bead kinds 0 and 3.
              a_change.setData_value(new Data(messageBuffer, content.bead().kind==0 || content.bead().kind==3));
              a_change.setInstanceHandle(null);
              // Converts the source timestamp to nanoseconds and reads nanosec as unsigned through
              // the mask. sec 2 and nanosec 500000000 give 2500000000 ns.
              a_change.setWriterTimestamp(Time.newTime(content.bead().sourceTimestamp.sec * 1000000000L + (content.bead().sourceTimestamp.nanosec & 0xFFFFFFFFL), TimeUnit.NANOSECONDS, DDSIParticipantFactory.getServiceEnvironment()));
              a_change.sequenceNumber = content.bead().sequenceNumber;
              // Gives the known writer GUID for the bead's key, or a placeholder that
              // registerWriter may later replace.
              GUID_t writerGuid = toGuid(content.bead().writerId);
              a_change.writerGuid = writerGuid;
              // Beads accumulate per local reader in arrival order; the list is created on the
              // first bead and written back after each add.
              List<CacheChange> changes = cacheChanges.get(localReaderGuid);
              if (changes == null){
                changes = new ArrayList<>();
              }
              changes.add(a_change);
              cacheChanges.put(localReaderGuid, changes);
            }
          }
        }
      } catch (Exception e) {
        LOG.error("Exception {} {} treating durability server reply", e.getClass().getName(), e.getMessage());
      } finally {
        // Errors while closing are ignored so they cannot replace the outcome of processing.
        try {
          if (null != stream) {
            stream.close();
          }
        } catch (Exception e){
        }
      }
    } catch (AlreadyClosedException e) {
      LOG.debug("Caught an AlreadyClosedException while receiving a sample: drop it.");
    } finally {
      lock.unlock();
    }
  }

  /**
   * Re-checks every pending reader when a writer is unregistered; the handle itself is not used. A
   * departed server can lower the current matched-writer count, which may let a waiting reader
   * complete. For example, with 2 servers recorded and 1 COMPLETE received, if the other server is
   * gone, expected drops to 1 and the buffered changes are delivered.
   */
  @Override
  public void unregister_writer( DDSIInstanceHandle writerHandle, boolean auto_dispose){
    LOG.debug("unregister_writer writer {} - autodispose", writerHandle, auto_dispose);
    final Lock lock = this.lock;
    lock.lock();
    try {
      for (Iterator<GUID_t> keyset = subsMatchedNbReceivedRepliesNb.keySet().iterator(); keyset.hasNext(); ) {
        GUID_t key = keyset.next();
        if (checkCompletenessAndDeliver(key)) {
          // Removes through the iterator so completed readers can be dropped while walking the key
          // set.
          keyset.remove();
          cacheChanges.remove(key);
        }
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Decides whether a pending reader has heard from enough servers and, if so, delivers its
   * buffered changes. Both callers ensure the reader has an entry in
   * subsMatchedNbReceivedRepliesNb. The target is the smaller of the servers matched at request
   * time and those matched now: 3 recorded and 2 current give 2. With 0 on either side, the first
   * check completes at once with whatever was buffered. Returns true only after delivery, telling
   * the caller to drop the state.
   */
  private boolean checkCompletenessAndDeliver(GUID_t localReaderGuid){
    int nbRegisteredProxies = subsMatchedNbReceivedRepliesNb.get(localReaderGuid)[SUBSCRIPTION_MATCHED];
    int nbCurrentProxies = historicalDataReader.getMatched_writers().size();
    int expected = nbRegisteredProxies > nbCurrentProxies ? nbCurrentProxies : nbRegisteredProxies;
    if (subsMatchedNbReceivedRepliesNb.get(localReaderGuid)[RECEIVED_REPLIES] >= expected) {
      LOG.trace("add_change - complete !!!");
      Reader rd = dp.getReader(localReaderGuid.getEntityId());
      // A deleted local reader returns false, leaving its state for the Terminator to drop.
      if (rd==null){
        return false;
      } else {
        List<CacheChange> changes = cacheChanges.get(localReaderGuid);
        if (changes != null) {
          // Each change is pushed into the reader's cache; if its writer is matched, that proxy
          // learns the sequence number was received. A number beyond the next expected one
          // declares the gap lost: with available_change_max 10 the next expected is 11, so
          // sequence 15 triggers lost_changes_update(15). An exception skips only the remaining
          // steps for that one change.
          for (CacheChange histChange : changes) {
            try {
              rd.pushChangeToCache(histChange);
              WriterProxy writer_proxy = rd.matched_writer_lookup((GUID_t) histChange.getWriterInstanceHandle());
              if (writer_proxy != null) {
                writer_proxy.received_change_set(histChange.getSequenceNumber());
                long expected_seq_num = writer_proxy.available_change_max() + 1;
                if (histChange.getSequenceNumber() > expected_seq_num) {
                  writer_proxy.lost_changes_update(histChange.getSequenceNumber());
                }
              }
            } catch (Exception e) {
            }
          }
        }
        LOG.trace("Reader {} alignment complete ", rd.getGUID_t());
        // Marked complete even if some changes failed, so the Terminator will not abandon this
        // reader.
        rd.setAlignmentComplete();
        return true;
      }
    }
    return false;
  }

  /**
   * Converts the local reader's QoS parameter map into the DataReaderQos carried in a request.
   * With no map, every policy takes its default; otherwise each policy is read from its PID entry
   * and takes the same default when absent. Enum kinds are translated by ordinal, so the DDS enums
   * must list kinds in the same order as the core policy enums. Durations are split into whole
   * seconds and a nanosecond remainder: 1.5 s gives Duration_t(1, 500000000).
   */
  private DataReaderQos getDataReaderQos(Reader rd)
  {
    DurabilityQosPolicy durability = null;
    DeadlineQosPolicy deadline = null;
    LatencyBudgetQosPolicy latency_budget = null;
    LivelinessQosPolicy liveliness = null;
    ReliabilityQosPolicy reliability = null;
    DestinationOrderQosPolicy destination_order = null;
    HistoryQosPolicy history = null;
    ResourceLimitsQosPolicy resource_limits = null;
    UserDataQosPolicy user_data = null;
    OwnershipQosPolicy ownership = null;
    TimeBasedFilterQosPolicy time_based_filter = null;
    ReaderDataLifecycleQosPolicy reader_data_lifecycle = null;
    SubscriptionKeyQosPolicy subscription_keys = null;
    ReaderLifespanQosPolicy reader_lifespan = null;
    ShareQosPolicy share = null;

    // A null map means no policy values are known for this reader, so only defaults are sent.
    final TLongObjectMap<Parameter<?>> QoS = rd.getQoS();
    if (null == QoS) {
      reliability =
              new ReliabilityQosPolicy(
                      ReliabilityQosPolicyKind.BEST_EFFORT_RELIABILITY_QOS, // kind
                      new Duration_t(0, 100000000), false); // max_blocking_time (fake)
      durability = new DurabilityQosPolicy(DurabilityQosPolicyKind.VOLATILE_DURABILITY_QOS); // kind (fake)
      deadline = new DeadlineQosPolicy(DDS_INFINITE_DURATION); // period (fake)
      latency_budget = new LatencyBudgetQosPolicy(DDS_ZERO_DURATION); // duration (fake)
      liveliness =
              new LivelinessQosPolicy(
                      LivelinessQosPolicyKind.AUTOMATIC_LIVELINESS_QOS, DDS_ZERO_DURATION); // kind, lease_duration (fake)
      destination_order =
              new DestinationOrderQosPolicy(
                      DestinationOrderQosPolicyKind.BY_RECEPTION_TIMESTAMP_DESTINATIONORDER_QOS); // kind (fake)
      share = new ShareQosPolicy("", false); // name, enabled (fake)
      history =
              new HistoryQosPolicy(HistoryQosPolicyKind.KEEP_LAST_HISTORY_QOS, 1); // kind, depth (fake)
      resource_limits = new ResourceLimitsQosPolicy(-1, -1, -1); // max_samples, max_instances, max_samples_per_instance (fake)
      user_data = new UserDataQosPolicy(new byte[0]); // value (fake)
      ownership = new OwnershipQosPolicy(OwnershipQosPolicyKind.SHARED_OWNERSHIP_QOS); // kind (fake)
      time_based_filter = new TimeBasedFilterQosPolicy(DDS_ZERO_DURATION); // minimum_separation (fake)
      reader_data_lifecycle =
              new ReaderDataLifecycleQosPolicy(
                      DDS_INFINITE_DURATION,
                      DDS_INFINITE_DURATION,
                      false,
                      false,
                      new InvalidSampleVisibilityQosPolicy(
                              InvalidSampleVisibilityQosPolicyKind.NO_INVALID_SAMPLES)); // autopurge_nowriter_samples_delay, autopurge_disposed_samples_delay, autopurge_dispose_all, enable_invalid_samples, invalid_s
      subscription_keys = new SubscriptionKeyQosPolicy(false, new String[0]);
      reader_lifespan = new ReaderLifespanQosPolicy(true, DDS_INFINITE_DURATION);
    } else {

      // reliability
      Parameter<Reliability> reliabilityParam = (Parameter<Reliability>)QoS.get(PID.PID_RELIABILITY);
      if (null != reliabilityParam) {
        ReliabilityQosPolicyKind kind =
                ReliabilityQosPolicyKind.from_int(
                        reliabilityParam.getValue().getKind().ordinal());
        long sec = reliabilityParam.getValue().getMaxBlockingTime().getDuration(TimeUnit.SECONDS);
        long nanosec =
                reliabilityParam.getValue().getMaxBlockingTime()
                        .getRemainder(TimeUnit.SECONDS, TimeUnit.NANOSECONDS);
        // Both parts are cast to int, so seconds beyond the int range wrap.
        Duration_t max_blocking_time = new Duration_t((int) sec, (int) nanosec);
        reliability = new ReliabilityQosPolicy(kind, max_blocking_time, false);
      } else {
        reliability =
                new ReliabilityQosPolicy(
                        ReliabilityQosPolicyKind.BEST_EFFORT_RELIABILITY_QOS,
                        new Duration_t(0, 100000000),
                        false);
      }

      // durability
      Parameter<Durability> durabilityParam = (Parameter<Durability>)QoS.get(PID.PID_DURABILITY);
      if (null != durabilityParam) {
        DurabilityQosPolicyKind kind =
                DurabilityQosPolicyKind.from_int(durabilityParam.getValue().getKind().ordinal());
        durability = new DurabilityQosPolicy(kind);
      } else {
        durability =
                new DurabilityQosPolicy(DurabilityQosPolicyKind.VOLATILE_DURABILITY_QOS);
      }

      // Deadline
      Parameter<Deadline> deadlineParam = (Parameter<Deadline>)QoS.get(PID.PID_DEADLINE);
      if (null != deadlineParam) {
        org.omg.dds.core.Duration period = deadlineParam.getValue().getPeriod();
        Duration_t period2 =
                new Duration_t((int) period.getDuration(TimeUnit.SECONDS),
                        (int) period.getRemainder(TimeUnit.SECONDS, TimeUnit.NANOSECONDS));
        deadline = new DeadlineQosPolicy(period2);
      } else {
        deadline = new DeadlineQosPolicy(DDS_INFINITE_DURATION); // period (fake)
      }

      // Latency budget
      Parameter<LatencyBudget> latencyBudgetParam = (Parameter<LatencyBudget>)QoS.get(PID.PID_LATENCY_BUDGET);
      if (null != latencyBudgetParam) {
        org.omg.dds.core.Duration duration = latencyBudgetParam.getValue()
                .getDuration();
        Duration_t period2 =
                new Duration_t((int) duration.getDuration(TimeUnit.SECONDS),
                        (int) duration.getRemainder(TimeUnit.SECONDS, TimeUnit.NANOSECONDS));
        latency_budget = new LatencyBudgetQosPolicy(period2);
      } else {
        latency_budget = new LatencyBudgetQosPolicy(DDS_ZERO_DURATION); // duration (fake)
      }

      //liveliness
      Parameter<Liveliness> livelinessParam = (Parameter<Liveliness>)QoS.get(PID.PID_LIVELINESS);
      if (null != livelinessParam) {
        org.omg.dds.core.Duration duration = livelinessParam.getValue()
                .getLeaseDuration();
        LivelinessQosPolicyKind kind =
                LivelinessQosPolicyKind.from_int(livelinessParam.getValue().getKind().ordinal());
        Duration_t period2 =
                new Duration_t((int) duration.getDuration(TimeUnit.SECONDS),
                        (int) duration.getRemainder(TimeUnit.SECONDS, TimeUnit.NANOSECONDS));
        liveliness = new LivelinessQosPolicy(kind, period2);
      } else {
        liveliness =
                new LivelinessQosPolicy(
                        LivelinessQosPolicyKind.AUTOMATIC_LIVELINESS_QOS, DDS_ZERO_DURATION); // kind, lease_duration (fake)
      }

      // destination order
      Parameter<DestinationOrder> destinationOrderParam = (Parameter<DestinationOrder>)QoS.get(PID.PID_DESTINATION_ORDER);
      if (null != destinationOrderParam) {
        DestinationOrderQosPolicyKind kind =
                DestinationOrderQosPolicyKind.from_int(destinationOrderParam.getValue().getKind()
                        .ordinal());
        destination_order = new DestinationOrderQosPolicy(kind);
      } else {
        destination_order =
                new DestinationOrderQosPolicy(
                        DestinationOrderQosPolicyKind.BY_RECEPTION_TIMESTAMP_DESTINATIONORDER_QOS); // kind (fake)
      }

      // share
      Parameter<Share> shareParam = (Parameter<Share>)QoS.get(PID.PID_QUAVIVEX_SHARE);
      if (null != shareParam) {
        share =
                new ShareQosPolicy(shareParam.getValue().getName(),
                        shareParam.getValue().isEnabled());
      } else {
        share = new ShareQosPolicy("", false); // name, enabled (fake)
      }

      // history

      Parameter<History> historyParam = (Parameter<History>)QoS.get(PID.PID_HISTORY);
      if (null != historyParam) {
        HistoryQosPolicyKind kind =
                HistoryQosPolicyKind.from_int(historyParam.getValue().getKind().ordinal());
        history =
                new HistoryQosPolicy(kind, historyParam.getValue().getDepth());
      } else {
        history =
                new HistoryQosPolicy(HistoryQosPolicyKind.KEEP_LAST_HISTORY_QOS, 1); // kind, depth (fake)
      }
      // resource limits

      Parameter<ResourceLimits> resourceLimitsParam = (Parameter<ResourceLimits>)QoS.get(PID.PID_RESOURCE_LIMITS);
      if (null != resourceLimitsParam) {
        resource_limits =
                new ResourceLimitsQosPolicy(resourceLimitsParam.getValue()
                        .getMaxSamples(),
                        resourceLimitsParam.getValue().getMaxInstances(),
                        resourceLimitsParam.getValue()
                                .getMaxSamplesPerInstance());
      } else {
        resource_limits = new ResourceLimitsQosPolicy(-1, -1, -1); // max_samples, max_instances, max_samples_per_instance (fake)
      }

      // userdata
      Parameter<UserData> userDataParam = (Parameter<UserData>) rd.getQoS().get(PID.PID_USER_DATA);
      if (null != userDataParam) {
        user_data =
                new UserDataQosPolicy(userDataParam.getValue()
                        .getValue());
      } else {
        user_data = new UserDataQosPolicy(new byte[0]); // value (fake)
      }

      //ownership
      Parameter<Ownership> ownershipParam = (Parameter<Ownership>) QoS.get(PID.PID_OWNERSHIP);
      if (null != ownershipParam) {
        OwnershipQosPolicyKind kind =
                OwnershipQosPolicyKind.from_int(ownershipParam.getValue().getKind()
                        .ordinal());
        ownership = new OwnershipQosPolicy(kind);
      } else {
        ownership =
                new OwnershipQosPolicy(
                        OwnershipQosPolicyKind.SHARED_OWNERSHIP_QOS);
      }

      // time based filter
      Parameter<TimeBasedFilter> timeBasedFilterParam = (Parameter<TimeBasedFilter>)QoS.get(PID.PID_TIME_BASED_FILTER);
      if (null != timeBasedFilterParam) {
        org.omg.dds.core.Duration duration =
                timeBasedFilterParam.getValue().getMinimumSeparation();
        Duration_t period =
                new Duration_t((int) duration.getDuration(TimeUnit.SECONDS),
                        (int) duration.getRemainder(TimeUnit.SECONDS, TimeUnit.NANOSECONDS));
        time_based_filter = new TimeBasedFilterQosPolicy(period);
      } else {
        time_based_filter =
                new TimeBasedFilterQosPolicy(DDS_ZERO_DURATION); // minimum_separation (fake)
      }

      // reader data lifecycle
      Parameter<ReaderDataLifecycle> readerDataLifecycleParam = (Parameter<ReaderDataLifecycle>) QoS.get(PID.PID_QUAVIVEX_READER_DATA_LIFECYCLE);
      if (null != readerDataLifecycleParam) {
        org.omg.dds.core.Duration duration =
                readerDataLifecycleParam.getValue().getAutoPurgeNoWriterSamplesDelay();
        Duration_t period =
                new Duration_t((int) duration.getDuration(TimeUnit.SECONDS),
                        (int) duration.getRemainder(TimeUnit.SECONDS, TimeUnit.NANOSECONDS));
        org.omg.dds.core.Duration duration2 =
                readerDataLifecycleParam.getValue()
                        .getAutoPurgeDisposedSamplesDelay();
        Duration_t period2 =
                new Duration_t((int) duration2.getDuration(TimeUnit.SECONDS),
                        (int) duration2.getRemainder(TimeUnit.SECONDS, TimeUnit.NANOSECONDS));
        // Dispose-all and invalid-sample flags are always sent as false; only the two delays and
        // the visibility kind come from the reader's policy.
        boolean autopurge_dispose_all = false;
        boolean enable_invalid_samples = false;
        // Reading the visibility requires the ReaderDataLifecycleImpl class; a parameter holding
        // another implementation makes this cast throw.
        InvalidSampleVisibilityQosPolicyKind kind =
                InvalidSampleVisibilityQosPolicyKind.from_int(((ReaderDataLifecycleImpl) readerDataLifecycleParam.getValue())
                        .getInvalidSampleVisibility().ordinal() );
        InvalidSampleVisibilityQosPolicy invalid_sample_visibility =
                new InvalidSampleVisibilityQosPolicy(kind);
        reader_data_lifecycle =
                new ReaderDataLifecycleQosPolicy(period, period2, autopurge_dispose_all, enable_invalid_samples, invalid_sample_visibility);
      } else {
        reader_data_lifecycle =
                new ReaderDataLifecycleQosPolicy(
                        DDS_INFINITE_DURATION,
                        DDS_INFINITE_DURATION,
                        false,
                        false,
                        new InvalidSampleVisibilityQosPolicy(
                                InvalidSampleVisibilityQosPolicyKind.NO_INVALID_SAMPLES)); // autopurge_nowriter_samples_delay, autopurge_disposed_samples_delay, autopurge_dispose_all, enable_invalid_samples, invalid_s
      }

      // subscription_keys
      Parameter<SubscriptionKey> subscriptionKeyParam = (Parameter<SubscriptionKey>) QoS.get(PID.PID_QUAVIVEX_SUBSCRIPTION_KEYS);
      if (null != subscriptionKeyParam) {
        Iterator<String> it = subscriptionKeyParam.getValue()
                .getKeyList().iterator();
        // Copies the key list into an array sized from the list, in iteration order.
        String[] keys = new String[subscriptionKeyParam.getValue().getKeyList().size()];
        int j = 0;
        while (it.hasNext()) {
          keys[j] =
                  it.next();
          j++;
        }
        subscription_keys =
                new SubscriptionKeyQosPolicy(subscriptionKeyParam.getValue()
                        .isKeyListUsed(), keys);
      } else {
        subscription_keys = new SubscriptionKeyQosPolicy(false, new String[0]);
      }


      // reader lifespan
      Parameter<ReaderLifespan> readerLifespanParam = (Parameter<ReaderLifespan>) QoS.get(PID.PID_QUAVIVEX_READER_LIFESPAN);
      if (null != readerLifespanParam) {
        org.omg.dds.core.Duration duration =
                readerLifespanParam.getValue().getDuration();
        Duration_t period2 =
                new Duration_t((int) duration.getDuration(TimeUnit.SECONDS),
                        (int) duration.getRemainder(TimeUnit.SECONDS, TimeUnit.NANOSECONDS));
        // isUsed is read through ReaderLifespanImpl, so this cast has the same requirement as the
        // lifecycle one above.
        reader_lifespan =
                new ReaderLifespanQosPolicy(((ReaderLifespanImpl) readerLifespanParam.getValue())
                        .isUsed(), period2);
      } else {
        reader_lifespan = new ReaderLifespanQosPolicy(true, DDS_INFINITE_DURATION); // used, period (fake)
      }

    }

    return new DataReaderQos(durability, deadline, latency_budget,
            liveliness, reliability, destination_order, history,
            resource_limits, user_data, ownership, time_based_filter,
            reader_data_lifecycle, subscription_keys, reader_lifespan,
            share);
  }


  /**
   * Starts alignment for one local reader. The pending entry is stored before the request is sent
   * so that a quick reply finds it; its matched count is the number of servers matched on the
   * reply reader right now. The request carries the reader's topic name, partitions and converted
   * QoS, with no time window, filter or server ids. A Terminator then fires after
   * ALIGNMENT_MAX_TIMEOUT to end the wait.
   */
  public void getHistoricalData(GUID_t readerGUID){
    LOG.debug("getHistoricalData for Reader {}", readerGUID);
    final Reader reader = dp.getReader(readerGUID.getEntityId());
    // An unknown reader gets no pending entry, no request and no timer.
    if (reader==null){
      LOG.warn("Call to getHistoricalData for unknown local Reader {}", readerGUID);
      return;
    }
    // add Reader to list of readers we are waiting data for
    subsMatchedNbReceivedRepliesNb.put(readerGUID, new int[]{historicalDataReader.getMatched_writers().size(), 0});
    // send request
    Gid_t clientId = new Gid_t();
    // The two longs of the reader GUID travel as the client id and come back in each reply's
    // request ids, where add_change rebuilds the GUID.
    clientId.prefix = readerGUID.getLong1();
    clientId.suffix = readerGUID.getLong2();
    RequestId_t requestId;
    // Synchronizes on this object, separate from lock, so ids stay unique when calls overlap.
    synchronized (this) {
      ++reqId;
      requestId = new RequestId_t(clientId, reqId);
    }
    String topic = reader.topic.getTopicName();
    String[] partitions = new String[0];

    // A reader without a QoS map sends no partitions. One whose partition policy is missing or has
    // no names sends the single empty name. Otherwise its partition names are sent.
    final TLongObjectMap<Parameter<?>> QoS = reader.getQoS();
    if (QoS != null) {
      Parameter<Partition> partition = (Parameter<Partition>)QoS.get(PID.PID_PARTITION);
      if (partition != null && !(partition.getValue().getName().isEmpty())) {
        partitions =
                partition.getValue().getName().toArray(partitions);
      } else {
        partitions = new String[]{""};
      }
    }
    // add_change reads a bead's format 1 as big endian.
    short serializationFormat = 1;
    DataReaderQos dataReaderQos = getDataReaderQos(reader);
    Time_t startTime = TIME_INVALID;
    Time_t endTime = TIME_INVALID;
    String sqlFilter = "";
    String[] sqlFilterParams = new String[0];
    int maxSamples = -1;
    int maxInstances = -1;
    int maxSamplesPerInstance = -1;
    String[] alignmentPartition = {DURABILITY_PARTITION};
    // An empty server id list names no particular server.
    Gid_t[] serverIds = new Gid_t[0];
    Duration_t timeout = maxWaitingAnswersDuration;
    NameValue_t[] extensions = new NameValue_t[0];

    final HistoricalDataRequest instanceDataRequest =
            new HistoricalDataRequest(durabilityVersion, requestId, topic,
                                      partitions, serializationFormat, dataReaderQos,
                                      startTime, endTime, sqlFilter, sqlFilterParams,
                                      maxSamples, maxInstances, maxSamplesPerInstance,
                                      alignmentPartition, serverIds, timeout, extensions);

    DDSIPayloadOutputStream stream = new DDSIPayloadOutputStream();
    try {
      HistoricalDataRequestHelper.write(stream, instanceDataRequest);

      // The request is keyed by HistoricalDataRequestKeyEncoder and pushed as an ALIVE change on
      // the request writer started in initCommunication.
      CacheChange change = historicalDataRequestWriter.createCacheChange();
      change.setData_value(new Data(stream.getBuffer()));
      change.setInstanceHandle(HistoricalDataRequestKeyEncoder.encode(instanceDataRequest));
      change.setKind(ChangeKind_t.ALIVE);
      historicalDataRequestWriter.push_change(change);

    } catch(Exception e) {
      // Any encoding or publishing failure becomes a RuntimeException, and the method leaves
      // before the Terminator is scheduled.
      throw new RuntimeException ("Unable to encode data");
    } finally {
      try {
        stream.close();
      } catch(IOException ex) {
        throw new RuntimeException ("Encoding data : problem closing stream");
      }
    }
    // The local wait limit comes from participant configuration and is scheduled in milliseconds
    // on the participant's timer.
    org.omg.dds.core.Duration alignmentTimeout = dp.getConfig()
            .ALIGNMENT_MAX_TIMEOUT.value;
    Terminator term = new Terminator(readerGUID);
    dp.timer.schedule(term, alignmentTimeout.getDuration(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
  }

  /**
   * Stores the real GUID of a writer under its builtin topic key. If toGuid stored a different,
   * placeholder GUID for that key, each buffered change still naming the placeholder is rewritten
   * to the real GUID. Later beads from that writer then map straight to the real GUID.
   */
  public void registerWriter(GUID_t writerGuid){
    String key = Arrays.toString(toBuiltinTopicKey(writerGuid));
    GUID_t old = writerGuids.get(key);
    if (old!=null && !old.equals(writerGuid)){
      LOG.debug("Replace a generated Guid by a real one");
      writerGuids.put(key, writerGuid);
      for(Map.Entry<GUID_t, List<CacheChange>> entry : cacheChanges.entrySet()){
        List<CacheChange> changes = entry.getValue();
        for (CacheChange cc : changes){
          if (((com.quavivex.cafe.ddsi.entities.CacheChange)cc).writerGuid.equals(old)){
            ((com.quavivex.cafe.ddsi.entities.CacheChange)cc).writerGuid = writerGuid;
          }
        }
      }
    } else {
      writerGuids.put(key, writerGuid);
    }
  }

  /**
   * Drops the key mapping; a later bead from that writer gets a new placeholder GUID from toGuid.
   */
  public void unregisterWriter(GUID_t writerGuid){
    writerGuids.remove(Arrays.toString(toBuiltinTopicKey(writerGuid)));
  }
}
