/*
 * Fetches historical samples for local readers from a durability server and hands them to each
 * reader before it is enabled for live data. initialize must run first: it creates the request
 * writer and the reply reader, whose history cache is this object. getHistoricalData records an
 * alignment entry for a reader, encodes a ReadSelector with the reader's topic, partitions and
 * QoS, and pushes it through requestWriter. Replies reach add_change, which decodes them, buffers
 * each data bead in pendingChanges and counts COMPLETE link replies in alignmentCounts. Once
 * enough links have arrived, isAlignmentComplete routes the buffered changes to the reader and
 * enables it; unregister_writer reruns that check, and AlignmentTimeout drops what is left after
 * the configured timeout.
 */
package com.quavivex.cafe.ddsi.durability;

import dds.qos.AccessScopeKind;
import dds.qos.ChangeKind;
import dds.qos.DataMessage;
import dds.qos.DataWriterQos2;
import dds.qos.DeadlineQos;
import dds.qos.DestinationOrderQos;
import dds.qos.Extension;
import dds.qos.GuidPrefix;
import dds.qos.HistoryKind;
import dds.qos.HistoryQos;
import dds.qos.IntEnum;
import dds.qos.LatencyBudgetQos;
import dds.qos.LifespanQos;
import dds.qos.LivelinessKind;
import dds.qos.LivelinessQos;
import dds.qos.OctetSequence;
import dds.qos.OwnershipKind;
import dds.qos.OwnershipQos;
import dds.qos.PresentationAccessScope;
import dds.qos.PresentationQos;
import dds.qos.ProtocolVersion;
import dds.qos.QosPolicies;
import dds.qos.ReaderDataLifecycleQos;
import dds.qos.ReaderLifespanQos;
import dds.qos.ReadSelector;
import dds.qos.ReliabilityKind;
import dds.qos.ReliabilityQos;
import dds.qos.ReplyContent;
import dds.qos.ReplyMessage;
import dds.qos.RequestId;
import dds.qos.ResourceLimitsQos;
import dds.qos.SampleStatus;
import dds.qos.SerializationKind;
import dds.qos.ShareQos;
import dds.qos.SubscriptionKeysQos;
import dds.qos.TimeBasedFilterQos;
import dds.qos.Time2;
import dds.qos.Timestamp;
import dds.qos.TransportPriorityQos;
import dds.qos.ValidityKind;
import dds.qos.VendorId;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.core.policy.DurationPolicy;
import com.quavivex.cafe.ddsi.core.policy.InterfacesPolicy;
import com.quavivex.cafe.ddsi.core.policy.NamedPolicy;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.entities.ReaderBase;
import com.quavivex.cafe.ddsi.entities.WriterBase;
import com.quavivex.cafe.ddsi.entities.WriterProxy;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterCodec;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.policy.DestinationOrderPolicy;
import com.quavivex.cafe.ddsi.policy.DurabilityPolicy;
import com.quavivex.cafe.ddsi.policy.FlaggedDurationPolicyImpl;
import com.quavivex.cafe.ddsi.policy.HistoryPolicy;
import com.quavivex.cafe.ddsi.policy.PartitionPolicy;
import com.quavivex.cafe.ddsi.policy.ReaderDataLifecyclePolicy;
import com.quavivex.cafe.ddsi.policy.ReliabilityPolicy;
import com.quavivex.cafe.ddsi.utils.CdrOutputStream;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.Md5Digest;
import com.quavivex.cafe.ddsi.utils.PayloadHeaderBuffer;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.ByteArrayOutputStream;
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
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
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
import org.omg.dds.core.policy.ReaderDataLifecycle;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.TimeBasedFilter;
import org.omg.dds.core.policy.UserData;
import org.slf4j.Logger;

/**
 * Installed as the history cache of the reply reader in initialize, so samples that reader
 * receives are handed to add_change. Writer ids in beads are mapped to GUIDs through pseudoGuids
 * until replaceGeneratedGuid supplies a real GUID.
 */
public final class ClientDurability implements DDSIReaderHistoryCache {

    /**
     * Set to true only after initialize has created both topics, the request writer and the reply
     * reader; it stays false when that creation throws DDSIException.
     */
    public  boolean started=false;
    private static final Logger LOG= Loggers.durabilityLogger;
    private static final short DEFAULT_PRIORITY_ONE=1;
    private static final short DEFAULT_PRIORITY_ZERO=0;
    /**
     * Zero and maximal Time2 values that buildReaderQos uses as defaults when a policy is absent
     * from the reader's QoS map.
     */
    private static final Time2 ZERO_DURATION=new Time2(0,0);;
    private static final Time2 INFINITE_DURATION=new Time2(Integer.MAX_VALUE,Integer.MAX_VALUE);
    /**
     * One shared Timestamp built from a zero byte, sent as both the start time and the end time of
     * every request.
     */
    private static final Timestamp DEFAULT_FLAGS=new Timestamp((byte)0);
    /**
     * Entity id given to every pseudo GUID that pseudoGuidFor makes, so two pseudo GUIDs differ
     * only in the 12-byte prefix taken from the bead's writer id.
     */
    private static final int PSEUDO_ENTITY_ID=-889320190;
    /**
     * Both topics, the request writer and the reply reader use this partition, and
     * getHistoricalData also sends it as the alignment partition of each request.
     */
    public static final String PARTITION_NAME="durabilityPartition";
    public static final String HISTORICAL_DATA_REQUEST_TOPIC="d_historicalDataRequest";
    public static final String HISTORICAL_DATA_REQUEST_TYPE="DDS::HistoricalDataRequest";
    public static final String HISTORICAL_DATA_TOPIC="d_historicalData";
    public static final String HISTORICAL_DATA_TYPE="DDS::HistoricalData";
    DDSITopic requestTopic;
    DDSITopic dataTopic;
    /**
     * Indexed by the kind field of a received bead: 0 and 4 give ALIVE, 1 and 3 give
     * NOT_ALIVE_DISPOSED, 2 gives NOT_ALIVE_UNREGISTERED. A kind above 4 throws
     * ArrayIndexOutOfBoundsException, which add_change catches and logs, dropping the rest of that
     * reply.
     */
    private static final ChangeKind_t[] CHANGE_KINDS = new ChangeKind_t[] {
        ChangeKind_t.ALIVE,
        ChangeKind_t.NOT_ALIVE_DISPOSED,
        ChangeKind_t.NOT_ALIVE_UNREGISTERED,
        ChangeKind_t.NOT_ALIVE_DISPOSED,
        ChangeKind_t.ALIVE
    };

    private Participant participant=null;
    private ProtocolVersion protocolVersion;
    private WriterBase requestWriter=null;
    /**
     * The number of writer proxies of this reply reader seeds slot 0 of each alignment entry and
     * caps the count of links needed in isAlignmentComplete.
     */
    private ReaderBase reader=null;

    /**
     * Union discriminators of ReplyContent: 0 carries a data bead and 1 a link with a sample
     * status; readReplyContent keeps any other value through setDefault, and add_change ignores
     * it.
     */
    private static final int DISCRIMINATOR_BEAD=0;
    private static final int DISCRIMINATOR_LINK=1;

    //Synchronization
    public Map<GUID_t,int[]>alignmentCounts=new ConcurrentHashMap<GUID_t,int[]>();
    /**
     * Beads received for a reader in alignment, keyed by the local reader GUID. They are held back
     * until isAlignmentComplete routes them, which happens before it enables the reader.
     */
    public Map<GUID_t,List<CacheChange>>pendingChanges=new ConcurrentHashMap<GUID_t,List<CacheChange>>();
    /**
     * Maps each request counter value to the reader GUID it was sent for. add_change uses it to
     * route a reply, and only a completed alignment detected there removes an entry.
     */
    public TIntObjectMap<GUID_t> requestIdToReader=new TIntObjectHashMap<GUID_t>();

    /**
     * Scheduled once per getHistoricalData call; when it fires it ends the alignment bookkeeping
     * for that reader, whether or not the alignment had finished.
     */
    final class AlignmentTimeout implements Runnable{
        GUID_t readerGuid;
        public AlignmentTimeout(GUID_t g)
        {
            readerGuid=g;
        }

        @Override
        public final void run()
        {
            ReaderBase rdr;
            // Only a reader that is found and whose isAlive is false gets a warning and is
            // disabled. A reader that is alive or unknown is skipped, but the maps below are
            // cleared in every case.
            if( (rdr = participant.findSubEntity(readerGuid.getEntityId())) != null && !rdr.isAlive() ) {
                int[] ar=alignmentCounts.get(readerGuid);
                // Slot 0 above zero means writers were matched when the request went out, so the
                // replies did not complete in time. Zero matched writers gets the message about no
                // discovery service instead.
                if (ar!=null && ar[0]>0)
                    LOG.warn("Could not complete alignement of historical data for reader {}. Alignment abandonned",readerGuid);
                else
                    LOG.warn("Could not complete alignement of historical data for reader {} : No discovery service found. Alignment abandonned",readerGuid);
                rdr.disable();
            }
            // Once these entries are gone, a late bead or link for this reader finds no alignment
            // entry and add_change ignores it.
            alignmentCounts.remove(readerGuid);
            pendingChanges.remove(readerGuid);
        }
    }//end of nested class

    /**
     * Keyed by the Arrays.toString form of a 16-byte writer key and shared by pseudoGuidFor,
     * replaceGeneratedGuid and forgetPseudoGuid. A real GUID matches a bead's writer id only when
     * builtinTopicKeyFor yields the same bytes.
     */
    private Map<String, GUID_t> pseudoGuids=new ConcurrentHashMap<String, GUID_t>();
    /**
     * Held by add_change and unregister_writer so that reply handling and the completion recheck
     * never interleave; getHistoricalData and AlignmentTimeout run without it.
     */
    protected final Lock lock ;

    /**
     * Incremented before each request, so the first request carries id 1. Together with clientId
     * it forms the RequestId that the server echoes in its replies.
     */
    int requestCounter=0;
    /**
     * Built from the two longs of the participant GUID. add_change rebuilds a GUID from each
     * echoed client id and compares it with the participant GUID, so it keeps only replies to its
     * own requests.
     */
    GuidPrefix clientId;
    /**
     * Sent as the timeout field of every ReadSelector: 5 seconds and 0 nanoseconds.
     */
    Time2 defaultDelay=new Time2(5,0);

    /**
     * Only prepares the identity values; no topic, writer or reader exists until initialize is
     * called.
     */
    public ClientDurability(Participant participant){
        LOG.trace("create a ClientDurability");
        lock =new ReentrantLock();
        this.participant=participant;
        // The participant's vendor id goes into the protocol version of every request.
        protocolVersion= new ProtocolVersion(  new VendorId(participant.vendorId));
        clientId=new GuidPrefix();
        clientId.prefix=participant.getGuid().getLong1();
        clientId.suffix=participant.getGuid().getLong2();
    }

    /**
     * Builds a single policy list (reliable, volatile, keep-all, source-timestamp ordering, the
     * durability partition) and applies that same list to both topics and to both entities.
     */
    public final void initialize() {
        try{
            List policies=new ArrayList();
            policies.add( new ReliabilityPolicy().withReliable() );
            policies.add( new DurabilityPolicy().withVolatile() );
            policies.add( new HistoryPolicy().withKeepAll() );
            policies.add( new DestinationOrderPolicy().withSourceTimestamp() );
            List<String> partitions=new ArrayList<String>();
            partitions.add(PARTITION_NAME);
            policies.add(new PartitionPolicy().withName(partitions));
            requestTopic=participant.create_topic(HISTORICAL_DATA_REQUEST_TOPIC, HISTORICAL_DATA_REQUEST_TYPE, null, null, 2, policies);
            // The request writer is started at once so that getHistoricalData can push changes to
            // it.
            requestWriter=(WriterBase) participant.create_writer(requestTopic, policies).start();
            dataTopic=participant.create_topic(HISTORICAL_DATA_TOPIC, HISTORICAL_DATA_TYPE, null, null, 2, policies);
            // Unlike the writer, the reply reader is not started here.
            reader=(ReaderBase) participant.create_reader(dataTopic, policies);
            // From here on, samples received by the reply reader are passed to add_change.
            reader.historyCache=this;
            started=true;
        }catch(DDSIException e)
        {
            LOG.error("Error in initializing ClientDurability {}",e.getMessage());
        }
    }

    /*
     * Returns the GUID known for a builtin topic key, creating and remembering
     * a pseudo GUID when none is known yet.
     * */
    private GUID_t pseudoGuidFor(final byte[] builtinTopicKey)
    {
        // The key string is the Arrays.toString form of the byte array, so arrays with equal
        // content give the same key.
        String sKey = Arrays.toString(builtinTopicKey);
        if (pseudoGuids.containsKey(sKey)) {
            return pseudoGuids.get(sKey);
        }
        LOG.debug("Guid not found - create a pseudo one for builtinTopicKey : "+sKey);
        // The pseudo GUID takes the first 12 bytes of the 16-byte key as its prefix and
        // PSEUDO_ENTITY_ID as its entity id; the last 4 bytes of the key are not used.
        GUID_t pseudoGuid = new GUID_t(Arrays.copyOf(builtinTopicKey, 12), PSEUDO_ENTITY_ID);
        pseudoGuids.put(Arrays.toString(builtinTopicKey), pseudoGuid);
        return pseudoGuid;
    }

    
    /**
     * Derives a 16-byte key for a writer GUID. Bytes 0-3 are the first four bytes of the MD5 of
     * the GUID prefix, and byte 4 is zero. Bytes 5-7 come from the MD5 of the whole GUID, with
     * byte 5 masked to its low six bits, so 0xFF becomes 0x3F. Bytes 8-11 copy GUID bytes 12-15,
     * the entity id, and bytes 12-15 are zero.
     */
    private static byte[] builtinTopicKeyFor(final GUID_t guid)
    {
        byte[] gpMd5 = Md5Digest.digest(guid.getGuidPrefix());
        byte[] guidBytes = guid.getBytes();
        byte[] eidMd5 = Md5Digest.digest(guid.getBytes());
        return new byte[] {
                gpMd5[0],gpMd5[1],gpMd5[2],gpMd5[3],
                0x00,(byte)(eidMd5[1] & 0x3f),eidMd5[2],eidMd5[3],
                guidBytes[12],guidBytes[13],guidBytes[14],guidBytes[15],
                0x00, 0x00, 0x00, 0x00
        };
    }

    @Override
    public final void add_change(CacheChange reply) {
        LOG.trace("Received CacheChange from durability server");
        lock.lock();
        PayloadHeaderBuffer in  = null;
        try {
            try {
                in = new PayloadHeaderBuffer(reply.getData_value().getSerializedPayload().toByteBuffer());
                ReplyMessage replyMsg = new ReplyMessage();
                replyMsg.version = readProtocolVersion(in);
                replyMsg.serverId = ParameterCodec.readGuidPrefix(in);
                // readCount rejects a negative count with MARSHAL before any list is filled.
                int requestIdCount = readCount(in);
                List<RequestId> requestIdList = new ArrayList<RequestId>();
                for (int i = 0; i < requestIdCount; i++) {
                    requestIdList.add(readRequestId(in));
                }
                replyMsg.requestIds = requestIdList.toArray(new RequestId[requestIdList.size()]);
                replyMsg.content = readReplyContent(in);
                int extensionCount = readCount(in);
                List<Extension> extensionList = new ArrayList<Extension>();
                for (int i = 0; i < extensionCount; i++) {
                    extensionList.add(readExtension(in));
                }
                replyMsg.extensions = extensionList.toArray(new Extension[extensionList.size()]);

                // Handle answer
                RequestId[] requestIds = replyMsg.requestIds;
                ReplyContent content=replyMsg.content;
                // A reply can list several request ids and each is checked, so one reply can count
                // towards the alignment of several readers.
                for (RequestId id : requestIds) {
                    GUID_t requestGuid = new GUID_t(id.clientId.prefix,id.clientId.suffix);
                    // check requestID
                    if (this.participant.getGuid().equals(requestGuid)) {
                        //Check this reader is currently in alignement
                        GUID_t guidRdr=requestIdToReader.get(id.requestId);
                        // A null reader GUID means the request id is unknown or already finished.
                        // A missing alignment entry means the alignment completed or timed out. In
                        // both cases the content is dropped.
                        if (guidRdr!=null && null!=alignmentCounts.get(guidRdr)) {
                            if (content.discriminator()==DISCRIMINATOR_LINK){
                                if (LOG.isDebugEnabled())
                                    LOG.debug("Received DATA_KIND_LINK from durability server completeness={} errorCode={} sampleCount={}",content.getSampleStatus().completeness==0?"UNKNOWN":content.getSampleStatus().completeness==1?"INCOMPLETE":content.getSampleStatus().completeness==2?"COMPLETE":"INVALID_STATUS",content.getSampleStatus().errorCode,content.getSampleStatus().sampleCount);
                                // Only completeness 2, logged as COMPLETE, counts. UNKNOWN (0) and
                                // INCOMPLETE (1) links are logged and otherwise ignored.
                                if  (content.getSampleStatus().completeness == 2){
                                    // Slot 1 counts COMPLETE links for the reader. With slot 0 at
                                    // 2 and two writers still matched, the second such link lets
                                    // isAlignmentComplete route the buffered beads.
                                    alignmentCounts.get(guidRdr)[1]++;
                                    // When this returns true, the pending changes have already
                                    // been routed and the reader enabled. Clearing the three
                                    // entries makes later replies to this request be ignored.
                                    if (isAlignmentComplete(guidRdr)) {
                                        // remove all data
                                        alignmentCounts.remove(guidRdr);
                                        pendingChanges.remove(guidRdr);
                                        requestIdToReader.remove(id.requestId);
                                    }
                                }
                            }else if ( content.discriminator()==DISCRIMINATOR_BEAD) {
                                LOG.debug("Received DATA_KIND_BEAD from durability server (Kind={})",content.getDataMessage().kind);
                                // Each bead becomes an entities CacheChange built from the
                                // participant configuration, then is cast to the interface type
                                // for buffering.
                                com.quavivex.cafe.ddsi.entities.CacheChange change = new com.quavivex.cafe.ddsi.entities.CacheChange(participant.configuration);
                                change.setKind(CHANGE_KINDS[content.getDataMessage().kind]);
                                byte[] data = content.getDataMessage().payload;

                                ChannelBuffer ch;
                                // The format code picks the byte order of the encapsulation header
                                // and buffer. 1 gives big endian and 2 little endian; 0 (server
                                // endianness) and any unknown code fall back to little endian with
                                // a log message. The extra 4 bytes in the capacity hold the header
                                // written ahead of the payload.
                                switch(content.getDataMessage().serializationFormat)
                                {
                                case 0:
                                    LOG.warn("Received data bead with server endianess. Will assume Little Endian.");
                                    ch = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, data.length+4);
                                    CdrOutputStream.writeEncapsulationHeader(ByteOrder.LITTLE_ENDIAN, ch);
                                    break;
                                case 1:
                                    ch = ChannelBuffers.buffer(ByteOrder.BIG_ENDIAN, data.length+4);
                                    CdrOutputStream.writeEncapsulationHeader(ByteOrder.BIG_ENDIAN, ch);
                                    break;
                                case 2:
                                    ch = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, data.length+4);
                                    CdrOutputStream.writeEncapsulationHeader(ByteOrder.LITTLE_ENDIAN, ch);
                                    break;
                                default:
                                    LOG.error("Received data bead with unknown endianess. Will assume Little Endian.");
                                    ch = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, data.length+4);
                                    CdrOutputStream.writeEncapsulationHeader(ByteOrder.LITTLE_ENDIAN, ch);
                                    break;
                                }

                                ch.writeBytes(data);
                                change.setData_value(new Data(ch,content.getDataMessage().kind==0 || content.getDataMessage().kind==3));
                                change.setInstanceHandle((DDSIInstanceHandle) null);
                                // Seconds and nanoseconds are joined into one nanosecond count:
                                // sec 2 and nanosec 500000000 give 2500000000 ns.
                                change.setWriterTimestamp(Time.newTime(TimeUnit.SECONDS.toNanos(content.getDataMessage().sourceTimestamp.sec) + content.getDataMessage().sourceTimestamp.nanosec, TimeUnit.NANOSECONDS, DDSIParticipantFactory.getServiceEnvironment()));
                                change.sequenceNumber = content.getDataMessage().sequenceNumber;
                                // pseudoGuidFor returns the real GUID when replaceGeneratedGuid
                                // has already stored one for this key, otherwise a pseudo GUID.
                                change.writerGuid = pseudoGuidFor(content.getDataMessage().writerId);
                                // A reader's first bead creates its list. Putting the list back
                                // each time registers a new list and leaves an existing one
                                // unchanged.
                                List<CacheChange> changes = pendingChanges.get(guidRdr);
                                if (changes==null)
                                {
                                    changes=new ArrayList<CacheChange>();
                                }
                                changes.add((CacheChange) change);
                                pendingChanges.put(guidRdr, changes);
                            }
                        }
                    }///end test on request id
                }
            } catch (Exception e) {
                // Catches decoding faults such as MARSHAL and bad kind indexes; beads buffered
                // earlier in the same reply are kept.
                LOG.error("Exception {} {} treating durability server reply",e.getClass().getName(),e.getMessage());
            }finally{
                try{
                    // Closing errors are ignored so that the lock is still released in the outer
                    // finally.
                    if (in!=null )in.close();
                }catch(Exception e){}
            }
        } catch (AlreadyClosedException e) {
            LOG.debug("Caught an AlreadyClosedException while receiving a sample: drop it.");
        }finally{
            lock.unlock();
        }
    }

    /**
     * Reads a signed 32-bit count and throws MARSHAL when it is negative, so a corrupt sequence
     * length fails before any loop runs.
     */
    private static int readCount(InputStream in) {
        int count = in.read_long();
        if (count < 0) {
            throw new MARSHAL(0, CompletionStatus.COMPLETED_MAYBE);
        }
        return count;
    }

    /**
     * Reads length octets in chunks of at most 8192 bytes: 20000 is read as 8192, 8192 and 3616. A
     * length of 0 makes an empty chunk, the loop does not run and an empty array is returned; a
     * negative length throws MARSHAL.
     */
    private static byte[] readOctets(InputStream in, int length) {
        if (length < 0) {
            throw new MARSHAL(0, CompletionStatus.COMPLETED_MAYBE);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[Math.min(length, 8192)];
        int left = length;
        while (left > 0) {
            int n = Math.min(left, chunk.length);
            in.read_octet_array(chunk, 0, n);
            bytes.write(chunk, 0, n);
            left -= n;
        }
        return bytes.toByteArray();
    }

    /**
     * Reads two unsigned shorts for major and minor, then exactly two vendor id octets, the same
     * layout that writeReadSelector writes at the start of a request.
     */
    private static ProtocolVersion readProtocolVersion(InputStream in) {
        ProtocolVersion version = new ProtocolVersion();
        version.major = in.read_ushort();
        version.minor = in.read_ushort();
        VendorId vendorId = new VendorId();
        vendorId.vendorId = new byte[2];
        for (int i = 0; i < 2; i++) {
            vendorId.vendorId[i] = in.read_octet();
        }
        version.vendorId = vendorId;
        return version;
    }

    /**
     * A request id is the client GUID prefix followed by an unsigned 32-bit counter; add_change
     * compares the prefix with the participant GUID.
     */
    private static RequestId readRequestId(InputStream in) {
        RequestId id = new RequestId();
        id.clientId = ParameterCodec.readGuidPrefix(in);
        id.requestId = in.read_ulong();
        return id;
    }

    /**
     * Reads an unsigned short discriminator and then only the branch it selects. A link carries
     * sample count, completeness and error code in that order. Any other discriminator reads no
     * further fields.
     */
    private static ReplyContent readReplyContent(InputStream in) {
        ReplyContent content = new ReplyContent();
        short discriminator = in.read_ushort();
        switch (discriminator) {
            case DISCRIMINATOR_BEAD:
                content.setDataMessage(readDataMessage(in));
                break;
            case DISCRIMINATOR_LINK:
                SampleStatus status = new SampleStatus();
                status.sampleCount = in.read_ulong();
                status.completeness = in.read_ushort();
                status.errorCode = in.read_ulong();
                content.setSampleStatus(status);
                break;
            default:
                content.setDefault(discriminator);
                break;
        }
        return content;
    }

    /**
     * Reads a bead in a fixed wire order: 16-byte writer id, timestamp, sequence number, writer
     * QoS, partitions, kind, 16-byte key hash, serialization format and a length-prefixed payload.
     * Any change to the sender's layout must be mirrored here.
     */
    private static DataMessage readDataMessage(InputStream in) {
        DataMessage message = new DataMessage();
        message.writerId = new byte[16];
        for (int i = 0; i < 16; i++) {
            message.writerId[i] = in.read_octet();
        }
        Timestamp sourceTimestamp = new Timestamp();
        sourceTimestamp.sec = in.read_long();
        sourceTimestamp.nanosec = in.read_ulong();
        message.sourceTimestamp = sourceTimestamp;
        message.sequenceNumber = in.read_ulong();

        // writer QoS carried with the sample
        QosPolicies qos = new QosPolicies();
        qos.reliabilityKind = ReliabilityKind.fromInt(in.read_long());
        OwnershipQos ownership = new OwnershipQos();
        ownership.kind = OwnershipKind.fromInt(in.read_long());
        qos.ownership = ownership;
        // Destination order is stored as a HistoryKind and durability as an IntEnum, the same
        // types buildReaderQos uses for those two policies.
        qos.destinationOrderKind = HistoryKind.fromInt(in.read_long());
        qos.writerLifecycleAutoDisposeUnregisteredInstances = in.read_boolean();
        qos.durabilityKind = IntEnum.fromInt(in.read_long());
        PresentationQos presentation = new PresentationQos();
        presentation.access_scope = PresentationAccessScope.fromInt(in.read_long());
        presentation.coherent_access = in.read_boolean();
        presentation.ordered_access = in.read_boolean();
        qos.presentation = presentation;
        LatencyBudgetQos latencyBudget = new LatencyBudgetQos();
        latencyBudget.duration = ParameterCodec.readDuration(in);
        qos.latencyBudget = latencyBudget;
        DeadlineQos deadline = new DeadlineQos();
        deadline.period = ParameterCodec.readDuration(in);
        qos.deadline = deadline;
        LivelinessQos liveliness = new LivelinessQos();
        liveliness.kind = LivelinessKind.fromInt(in.read_long());
        liveliness.lease_duration = ParameterCodec.readDuration(in);
        qos.liveliness = liveliness;
        LifespanQos lifespan = new LifespanQos();
        lifespan.duration = ParameterCodec.readDuration(in);
        qos.lifespan = lifespan;
        TransportPriorityQos transportPriority = new TransportPriorityQos();
        transportPriority.value = in.read_long();
        qos.transportPriority = transportPriority;
        message.qos = qos;

        // The partition sequence is a checked count followed by that many strings.
        int partitionCount = readCount(in);
        List<String> partitionList = new ArrayList<String>();
        for (int i = 0; i < partitionCount; i++) {
            partitionList.add(in.read_string());
        }
        message.partitions = partitionList.toArray(new String[partitionList.size()]);
        message.kind = in.read_ushort();
        message.keyHash = new byte[16];
        for (int i = 0; i < 16; i++) {
            message.keyHash[i] = in.read_octet();
        }
        message.serializationFormat = in.read_ushort();
        // readOctets rejects a negative payload length with MARSHAL; a zero length gives an empty
        // payload.
        int length = in.read_long();
        message.payload = readOctets(in, length);
        return message;
    }

    /**
     * Mirrors the extension encoding at the end of writeReadSelector: a name, a signed length and
     * that many octets. readOctets rejects a negative length.
     */
    private static Extension readExtension(InputStream in) {
        Extension extension = new Extension();
        extension.name = in.read_string();
        int length = in.read_long();
        extension.value = readOctets(in, length);
        return extension;
    }

    @Override
    public final void unregister_writer(DDSIInstanceHandle handle, boolean autodispose) {
        LOG.debug("unregister_writer writer {} - autodispose",handle,autodispose);
        lock.lock();
        try {
            Iterator<GUID_t> itr=alignmentCounts.keySet().iterator();
            GUID_t guidRdr;
            while (itr.hasNext())
            {
                guidRdr=itr.next();
                if (isAlignmentComplete(guidRdr))
                {
                    // Removing through the iterator keeps the walk over the ConcurrentHashMap key
                    // set valid while entries are dropped.
                    itr.remove();
                    pendingChanges.remove(guidRdr);
                }
            }
        }finally{
        lock.unlock();
        }
    }

    /**
     * Compares the COMPLETE links received (slot 1) with the smaller of slot 0 and the reply
     * reader's current writer proxy count. Example: slot 0 is 3, one writer left, 2 proxies
     * remain, so 2 links are enough; with slot 0 at 0 the check passes at once. An alignment entry
     * for readerGuid must exist. Map cleanup is left to the caller.
     */
    private boolean isAlignmentComplete(GUID_t readerGuid){
        int nbWriterNeeded=alignmentCounts.get(readerGuid)[0];
        // This reads the reply reader field; the local variable named reader is declared only
        // further down.
        int nbMatchedWriter= reader.getWriterProxies().size();
        int reqCount=nbWriterNeeded<=nbMatchedWriter?nbWriterNeeded:nbMatchedWriter;
        int currentCount=alignmentCounts.get(readerGuid)[1];
        if (currentCount>=reqCount) {
            LOG.trace("add_change - complete !!!");
            // From here on the name reader means the local reader being aligned; false is returned
            // when it no longer exists.
            ReaderBase reader=participant.findSubEntity(readerGuid.getEntityId());
            if (reader==null)
                return false;
            // Alignment has ended for reader
            List<CacheChange>pendList =pendingChanges.get(readerGuid);
            // Alignment ends, the pending changes are routed to the Reader
            if (pendList != null) {
                CacheChange pendChg;
                Iterator<CacheChange> itr=pendList.iterator();
                while (itr.hasNext()) {
                    pendChg = itr.next();
                    try {
                    reader.routeChange(pendChg);
                    // The change's writer handle is looked up as a GUID among the local reader's
                    // writer proxies; when none matches, the change is only routed.
                    WriterProxy wprx = reader.getWriterProxy((GUID_t) pendChg.getWriterInstanceHandle());
                    if (wprx!=null) {
                        wprx.tryRemoveChange(pendChg.getSequenceNumber());
                        // Update writer producer sequence number
                        long writerLocalSeq = wprx.getLatestSequence() + 1;
                        if (pendChg.getSequenceNumber() > writerLocalSeq)
                            wprx.onNewChange(pendChg.getSequenceNumber());
                    }
                    }catch(Exception e){}
                }
            }
            // Allows to receive future data
            LOG.debug("Reader {} alignment complete ", reader.getGuid());
            reader.enable();
            return true;
        }else{
            return false;
        }
    }

    /**
     * Converts the reader's QoS map, keyed by parameter id, into the DataWriterQos2 sent in the
     * request. Each absent policy, or every policy when the map is null, gets the value set in the
     * default branch. Enum kinds are carried across by ordinal, so the order of the org.omg kind
     * constants must line up with the fromInt values of the target types.
     */
    private static DataWriterQos2 buildReaderQos(ReaderBase reader)
    {
        DataWriterQos2 qos2=null;
        ReliabilityQos reliabilityQos=null;
        ChangeKind durabilityQos=null;
        DeadlineQos deadlineQos;
        LatencyBudgetQos latencyQos;
        LivelinessQos livelinessQos;
        DestinationOrderQos orderQos;
        ShareQos shareQos;
        HistoryQos historyQos;
        ResourceLimitsQos resourceLimitsQos;
        OctetSequence userDataQos;
        OwnershipQos ownershipQos;
        TimeBasedFilterQos timeBasedFilterQos;
        ReaderDataLifecycleQos readerDataLifecycleQos;
        SubscriptionKeysQos subscriptionKeysQos;
        ReaderLifespanQos readerLifespanQos;
        TypedParameter value;
        TLongObjectMap qosList=reader.getQoS();
        if (qosList==null)
        {
            // default QoS
            reliabilityQos=new ReliabilityQos(ReliabilityKind.DEFAULT,new Time2(0,100000000));
            durabilityQos=new ChangeKind(IntEnum.ZERO);
            deadlineQos=new DeadlineQos( INFINITE_DURATION);
            latencyQos=new LatencyBudgetQos(ZERO_DURATION);
            livelinessQos=new LivelinessQos(LivelinessKind.DEFAULT, ZERO_DURATION);
            orderQos=new DestinationOrderQos(HistoryKind.DEFAULT);
            shareQos=new ShareQos("",false);
            historyQos=new HistoryQos(AccessScopeKind.DEFAULT,1);
            resourceLimitsQos=new ResourceLimitsQos(-1,-1,-1);
            userDataQos=new OctetSequence(new byte[0]);
            ownershipQos=new OwnershipQos(OwnershipKind.DEFAULT);
            timeBasedFilterQos =new TimeBasedFilterQos(ZERO_DURATION);
            readerDataLifecycleQos=new ReaderDataLifecycleQos(INFINITE_DURATION,INFINITE_DURATION,new ValidityKind(SerializationKind.DEFAULT));
            subscriptionKeysQos=new SubscriptionKeysQos(false,new String[]{});
            readerLifespanQos=new ReaderLifespanQos(true,INFINITE_DURATION);
        }
        else
        {
            if ((value=(TypedParameter)qosList.get(26L))!=null)
            {
                ReliabilityKind bkind=ReliabilityKind.fromInt(((Reliability)value.getValue()).getKind().ordinal());
                // Durations are split into whole seconds and the nanosecond remainder, each cast
                // to int: 1.5 s becomes Time2(1, 500000000).
                long sec=((Reliability)value.getValue()).getMaxBlockingTime().getDuration(TimeUnit.SECONDS);
                long nanosec=((Reliability)value.getValue()).getMaxBlockingTime().getRemainder(TimeUnit.SECONDS, TimeUnit.NANOSECONDS);
                Time2 Time2=new Time2((int)sec,(int)nanosec);
                reliabilityQos=new ReliabilityQos(bkind,Time2);
            }else
                reliabilityQos=new ReliabilityQos(ReliabilityKind.DEFAULT,new Time2(0,100000000));
            if ((value=(TypedParameter)qosList.get(29L))!=null){
                IntEnum aIntEnum=IntEnum.fromInt(((Durability)value.getValue()).getKind().ordinal());

                durabilityQos=new ChangeKind(aIntEnum);
            }else
                durabilityQos=new ChangeKind(IntEnum.ZERO);

            if ((value=(TypedParameter)qosList.get(35L))!=null){
                Duration duration=((Deadline)value.getValue()).getPeriod();
                Time2 Time2=new Time2((int)duration.getDuration(TimeUnit.SECONDS),(int)duration.getRemainder(TimeUnit.SECONDS,TimeUnit.NANOSECONDS));
                deadlineQos=new DeadlineQos(Time2);
            }else
                deadlineQos=new DeadlineQos(INFINITE_DURATION);

            if ((value=(TypedParameter)qosList.get(39L))!=null){
                Duration duration=((LatencyBudget)value.getValue()).getDuration();
                Time2 Time2=new Time2((int)duration.getDuration(TimeUnit.SECONDS),(int)duration.getRemainder(TimeUnit.SECONDS,TimeUnit.NANOSECONDS));
                latencyQos=new LatencyBudgetQos(Time2);
            }else
                latencyQos=new LatencyBudgetQos(ZERO_DURATION);

            if ((value=(TypedParameter)qosList.get(27L))!=null){
                Duration duration=((Liveliness)value.getValue()).getLeaseDuration();
                LivelinessKind alivLifenessKind=LivelinessKind.fromInt(((Liveliness)value.getValue()).getKind().ordinal());
                Time2 duration2=new Time2((int)duration.getDuration(TimeUnit.SECONDS),(int)duration.getRemainder(TimeUnit.SECONDS,TimeUnit.NANOSECONDS));
                livelinessQos=new LivelinessQos(alivLifenessKind,duration2);
            }else
                livelinessQos=new LivelinessQos(LivelinessKind.DEFAULT, ZERO_DURATION);

            if ((value=(TypedParameter)qosList.get(37L))!=null){
                HistoryKind atuhistoryKind=HistoryKind.fromInt(((DestinationOrder)value.getValue()).getKind().ordinal());
                orderQos=new DestinationOrderQos(atuhistoryKind);
            }else
                orderQos=new DestinationOrderQos(HistoryKind.DEFAULT);

            // The share entry is read as a NamedPolicy, giving its name and enabled flag; without
            // it the name is empty and the flag false.
            if ((value=(TypedParameter)qosList.get(32785L))!=null){
                shareQos=new ShareQos(((NamedPolicy)value.getValue()).getName(),(boolean)((NamedPolicy)value.getValue()).isEnabled());
            }else
                shareQos=new ShareQos("",false);

            if ((value=(TypedParameter)qosList.get(64L))!=null){
                AccessScopeKind historyKind=AccessScopeKind.fromInt(((History)value.getValue()).getKind().ordinal());
                historyQos=new HistoryQos(historyKind,((History)value.getValue()).getDepth());
            }else
                historyQos=new HistoryQos(AccessScopeKind.DEFAULT,1);

            if ((value=(TypedParameter)qosList.get(65L))!=null)
                resourceLimitsQos=new ResourceLimitsQos(((ResourceLimits)value.getValue()).getMaxSamples(),((ResourceLimits)value.getValue()).getMaxInstances(),((ResourceLimits)value.getValue()).getMaxSamplesPerInstance());
            else
                resourceLimitsQos=new ResourceLimitsQos(-1,-1,-1);

            if ((value=(TypedParameter)reader.getQoS().get(44L))!=null)
                userDataQos=new OctetSequence(((UserData)value.getValue()).getValue());
            else
                userDataQos=new OctetSequence(new byte[0]);

            if ((value=(TypedParameter)qosList.get(31L))!=null)
            {
                OwnershipKind atOwnershipKind=OwnershipKind.fromInt(((Ownership)value.getValue()).getKind().ordinal());
                ownershipQos=new OwnershipQos(atOwnershipKind);
            }else
                ownershipQos=new OwnershipQos(OwnershipKind.DEFAULT);

            if ((value=(TypedParameter)qosList.get(4L))!=null){
                Duration duration=((TimeBasedFilter)value.getValue()).getMinimumSeparation();
                Time2 Time2=new Time2((int)duration.getDuration(TimeUnit.SECONDS),(int)duration.getRemainder(TimeUnit.SECONDS,TimeUnit.NANOSECONDS));
                timeBasedFilterQos=new TimeBasedFilterQos(Time2);
            }else
                timeBasedFilterQos =new TimeBasedFilterQos(ZERO_DURATION);

            if ((value=(TypedParameter)qosList.get(32770L))!=null){
                Duration noWriterSamplesDelay=((ReaderDataLifecycle)value.getValue()).getAutoPurgeNoWriterSamplesDelay();
                Time2 triggerTime1=new Time2((int)noWriterSamplesDelay.getDuration(TimeUnit.SECONDS),(int)noWriterSamplesDelay.getRemainder(TimeUnit.SECONDS,TimeUnit.NANOSECONDS));
                Duration autoDisposeSamplesDelay=((ReaderDataLifecycle)value.getValue()).getAutoPurgeDisposedSamplesDelay();
                Time2 triggerTime2=new Time2((int)autoDisposeSamplesDelay.getDuration(TimeUnit.SECONDS),(int)autoDisposeSamplesDelay.getRemainder(TimeUnit.SECONDS,TimeUnit.NANOSECONDS));
                // The invalid sample visibility value is shifted down by one before conversion: a
                // visibility of 1 becomes SerializationKind.fromInt(0).
                SerializationKind kind=SerializationKind.fromInt(((ReaderDataLifecyclePolicy)value.getValue()).getInvalidSampleVisibility()-1);
                ValidityKind serializationKind=new ValidityKind(kind);

                readerDataLifecycleQos =new ReaderDataLifecycleQos(triggerTime1,triggerTime2,serializationKind);
            }else
                readerDataLifecycleQos =new ReaderDataLifecycleQos(INFINITE_DURATION,INFINITE_DURATION,new ValidityKind(SerializationKind.DEFAULT));

            if ((value=(TypedParameter)qosList.get(32783L))!=null){
                // Copies the interface names, in iteration order, into an array sized from the
                // same collection.
                Iterator<String> iter=((InterfacesPolicy)value.getValue()).getInterfaces().iterator();
                final String[] ret =new String[((InterfacesPolicy)value.getValue()).getInterfaces().size()];
                int i=0;
                while (iter.hasNext())
                {
                    ret[i]=iter.next();
                    i++;
                }
                subscriptionKeysQos=new SubscriptionKeysQos(((InterfacesPolicy)value.getValue()).isTransient(),ret);
            }else
                subscriptionKeysQos=new SubscriptionKeysQos(false,new String[]{});

            // The duration comes through DurationPolicy and the continuous flag through
            // FlaggedDurationPolicyImpl, both cast from the same value.
            if ((value=(TypedParameter)qosList.get(32784L))!=null){
                Duration duration=((DurationPolicy)value.getValue()).getDuration();
                Time2 Time2=new Time2((int)duration.getDuration(TimeUnit.SECONDS),(int)duration.getRemainder(TimeUnit.SECONDS,TimeUnit.NANOSECONDS));
                readerLifespanQos=new ReaderLifespanQos(((FlaggedDurationPolicyImpl)value.getValue()).isContinuous(),Time2);
            }else
                readerLifespanQos=new ReaderLifespanQos(true,INFINITE_DURATION);
        }

        // Both branches assign every local, so all fifteen constructor arguments are set.
        qos2=new DataWriterQos2(durabilityQos,deadlineQos,latencyQos,livelinessQos,reliabilityQos, orderQos, historyQos, resourceLimitsQos, userDataQos, ownershipQos, timeBasedFilterQos, readerDataLifecycleQos, subscriptionKeysQos, readerLifespanQos, shareQos);
        return qos2;
    }


    /**
     * Get historical data for readerGuid
     * @param readerGuid : the reader
     */
    public final void getHistoricalData(GUID_t readerGuid){
        LOG.debug("getHistoricalData for Reader {}",readerGuid);
        ReaderBase reader;
        // An unknown reader returns before anything is registered or sent.
        if ( (reader= participant.findSubEntity(readerGuid.getEntityId())) == null ) {
            LOG.warn("Call to getHistoricalData for unknown local Reader {}", readerGuid);
            return;
        }
        // Slot 0 starts at the number of writers the durability reader matched at this moment and
        // slot 1 at 0. The entry is registered before the request is sent, so a fast reply finds
        // the reader in alignment.
        alignmentCounts.put(readerGuid,new int[]{this.reader.getWriterProxies().size(),0});
        requestCounter++;
        RequestId requestId=new RequestId(clientId,requestCounter);
        // The counter value registered here is the id the server echoes; add_change uses it to
        // find readerGuid.
        requestIdToReader.put(requestId.requestId, readerGuid);

        // Partitions are an empty array when the reader has no QoS map, its partition names when
        // that policy is set and non-empty, and a single empty name otherwise.
        String topicName = reader.topic.getTopicName();
        String[] rdrPartitions = new String[0];
        TLongObjectMap  qosList;
        if ((qosList = reader.getQoS())!= null) {
            TypedParameter value=(TypedParameter)qosList.get(41L);
            if ( value !=null && !((Partition)value.getValue()).getName().isEmpty() )
                rdrPartitions = ((Partition)value.getValue()).getName().toArray(rdrPartitions);
            else
                rdrPartitions = new String[] {""};
        }
        DataWriterQos2 readerQos=buildReaderQos(reader);
        // Start and end time both use the shared DEFAULT_FLAGS timestamp. The filter and its
        // parameters are empty, and no server ids are named.
        Timestamp startTime= DEFAULT_FLAGS;
        Timestamp endTime=DEFAULT_FLAGS;
        String sqlFilter="";
        String[] sqlFilterParams=new String[0];
        String [] alignmentPartition= new String[] {PARTITION_NAME};
        GuidPrefix[] serverIds=new GuidPrefix[0];

        ReadSelector r=new ReadSelector(protocolVersion,requestId,topicName,rdrPartitions,readerQos,startTime,endTime,sqlFilter,sqlFilterParams,alignmentPartition,serverIds,defaultDelay,new Extension[]{});
        CdrOutputStream out=new CdrOutputStream();
        try {
            // Encoding and pushing share one try. Any failure is rethrown as a RuntimeException,
            // and the timeout below is then not scheduled.
            writeReadSelector(out, r);
            CacheChange change=requestWriter.createCacheChange();
            change.setData_value(new Data(out.toBuffer()));
            // The instance key is built only from the client id, so every request from this
            // participant uses the same instance.
            change.setInstanceHandle(new KeyHash_t(r.requestId.clientId.prefix, r.requestId.clientId.suffix));
            change.setKind(ChangeKind_t.ALIVE);
            requestWriter.push_change(change);
        }catch(Exception e) {
            throw new RuntimeException("Unable to encode data");
        }finally
        {
            try {
                // A failure to close the stream is also rethrown as a RuntimeException.
                out.close();
            } catch (IOException e) {
                throw new RuntimeException("Encoding data : problem closing stream");
            }
        }

        // schedule a check of the reader alignment status after the configured timeout
        Duration timeout=participant.configuration.ALIGNMENT_MAX_TIMEOUT.value;
        final AlignmentTimeout alignmentResult =new AlignmentTimeout(readerGuid);
        // The timeout is converted to milliseconds for the participant's timer; AlignmentTimeout
        // then runs once for this reader.
        participant.timerExecutor.schedule(alignmentResult,timeout.getDuration(TimeUnit.MILLISECONDS),TimeUnit.MILLISECONDS);
    }

    /**
     * Writes the request in a fixed CDR order that the server must decode in turn. The order is:
     * version, vendor id, request id, topic, partitions, serialization format, reader QoS, start
     * and end time, filter and its parameters, three sample limits, alignment partitions, server
     * ids, timeout and extensions. Each sequence is a signed length followed by its elements.
     */
    private static void writeReadSelector(OutputStream out, ReadSelector r) {
        ProtocolVersion version = r.version;
        out.write_ushort(version.major);
        out.write_ushort(version.minor);
        VendorId vendorId = version.vendorId;
        // A vendor id of any length other than two bytes fails with MARSHAL before anything past
        // the version is written.
        if (vendorId.vendorId.length != 2) {
            throw new MARSHAL(0, CompletionStatus.COMPLETED_MAYBE);
        }
        for (int i = 0; i < 2; i++) {
            out.write_octet(vendorId.vendorId[i]);
        }
        // ParameterCodec.write is chosen by argument type; it writes the client prefix here and,
        // further down, the QoS, timestamps, server ids and timeout.
        ParameterCodec.write(out, r.requestId.clientId);
        out.write_ulong(r.requestId.requestId);
        out.write_string(r.topic);
        out.write_long(r.partitions.length);
        for (int i = 0; i < r.partitions.length; i++) {
            out.write_string(r.partitions[i]);
        }
        out.write_ushort(r.serializationFormat);
        ParameterCodec.write(out, r.dataReaderQos);
        ParameterCodec.write(out, r.startTime);
        ParameterCodec.write(out, r.endTime);
        out.write_string(r.sqlFilter);
        out.write_long(r.sqlFilterParams.length);
        for (int i = 0; i < r.sqlFilterParams.length; i++) {
            out.write_string(r.sqlFilterParams[i]);
        }
        out.write_long(r.maxSamples);
        out.write_long(r.maxInstances);
        out.write_long(r.maxSamplesPerInstance);
        out.write_long(r.alignmentPartition.length);
        for (int i = 0; i < r.alignmentPartition.length; i++) {
            out.write_string(r.alignmentPartition[i]);
        }
        out.write_long(r.serverIds.length);
        for (int i = 0; i < r.serverIds.length; i++) {
            ParameterCodec.write(out, r.serverIds[i]);
        }
        ParameterCodec.write(out, r.timeout);
        // Each extension is its name, its byte length and its raw bytes, the layout readExtension
        // expects.
        out.write_long(r.extensions.length);
        for (int i = 0; i < r.extensions.length; i++) {
            Extension extension = r.extensions[i];
            out.write_string(extension.name);
            out.write_long(extension.value.length);
            out.write_octet_array(extension.value, 0, extension.value.length);
        }
    }

    /**
     * Takes a real writer GUID and computes the key that writer would have. If a different pseudo
     * GUID is stored under that key, the real GUID replaces it, and every pending change still
     * carrying the pseudo GUID gets the real one, which is what routing later uses. Otherwise w is
     * simply stored, so later beads with that key resolve straight to it.
     */
    public final void replaceGeneratedGuid(GUID_t w) {
        String sKey=Arrays.toString(builtinTopicKeyFor(w));
        GUID_t pseudoGuid=pseudoGuids.get(sKey);
        if (pseudoGuid!=null && !pseudoGuid.equals(w)){
            LOG.debug("Replace a generated Guid by a real one");
            pseudoGuids.put(sKey, w);
            for (Iterator<Map.Entry<GUID_t, List<CacheChange>>> iterator = pendingChanges.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<GUID_t, List<CacheChange>> current = iterator.next();
                for (CacheChange cacheChange : current.getValue()) {
                    if (((com.quavivex.cafe.ddsi.entities.CacheChange) cacheChange).writerGuid.equals(pseudoGuid)) {
                        ((com.quavivex.cafe.ddsi.entities.CacheChange) cacheChange).writerGuid=w;
                    }
                }
            }
        }
        else
            pseudoGuids.put(sKey, w);
    }

    /**
     * Removes whatever GUID is stored under w's key, pseudo or real; a later bead with that key
     * gets a fresh pseudo GUID from pseudoGuidFor.
     */
    public final void forgetPseudoGuid(GUID_t w) {
        pseudoGuids.remove(Arrays.toString(builtinTopicKeyFor(w)));
    }
}
