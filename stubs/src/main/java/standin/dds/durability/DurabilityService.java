// Stand-in for the durability service (the vendor's transient/persistent data daemon) that
// com.quavivex.cafe.ddsi.durability.ClientDurability talks to; no registry serves it.
package standin.dds.durability;

import DDS.DataMessage;
import DDS.DeadlineQosPolicy;
import DDS.DestinationOrderQosPolicyKind;
import DDS.DurabilityQosPolicyKind;
import DDS.DurabilityVersion_t;
import DDS.Duration_t;
import DDS.Gid_t;
import DDS.HistoricalData;
import DDS.HistoricalDataContent_t;
import DDS.HistoricalDataHelper;
import DDS.HistoricalDataRequest;
import DDS.HistoricalDataRequestHelper;
import DDS.LatencyBudgetQosPolicy;
import DDS.LifespanQosPolicy;
import DDS.LivelinessQosPolicy;
import DDS.LivelinessQosPolicyKind;
import DDS.NameValue_t;
import DDS.OwnershipQosPolicy;
import DDS.OwnershipQosPolicyKind;
import DDS.PresentationQosPolicy;
import DDS.PresentationQosPolicyAccessScopeKind;
import DDS.QosPolicies;
import DDS.ReliabilityQosPolicyKind;
import DDS.RequestId_t;
import DDS.SampleStatus;
import DDS.Time_t;
import DDS.TransportPriorityQosPolicy;
import DDS.VendorId_t;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.TopicKind_t;
import com.quavivex.cafe.ddsi.durability.ClientDurability;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.entities.Reader;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredWriterData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.DestinationOrderImpl;
import com.quavivex.cafe.ddsi.policy.DurabilityImpl;
import com.quavivex.cafe.ddsi.policy.HistoryImpl;
import com.quavivex.cafe.ddsi.policy.PartitionImpl;
import com.quavivex.cafe.ddsi.policy.ReliabilityImpl;
import com.quavivex.cafe.ddsi.utils.DDSIPayloadInputStream;
import com.quavivex.cafe.ddsi.utils.DDSIPayloadOutputStream;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;

/**
 * A durability service on its own DDSI participant. It discovers every remote writer whose
 * durability is TRANSIENT or PERSISTENT, reads its topic (in the writer's partitions) and keeps
 * the samples per instance (the last History depth of them, all for KEEP_ALL). A
 * HistoricalDataRequest on d_historicalDataRequest is answered on d_historicalData with one bead
 * per stored sample of the requested topic and partitions, then a COMPLETE link.
 * Run it beside the application: {@code new DurabilityService(domainId)} or {@code main(domainId)}.
 */
public class DurabilityService {

    private static final short VERSION_MAJOR = 1;
    private static final short VERSION_MINOR = 0;
    private static final int PID_DURABILITY = 29;
    private static final int PID_RELIABILITY = 26;
    private static final int PID_HISTORY = 64;
    private static final int PID_PARTITION = 41;

    private final Participant participant;
    private final Gid_t serverId;
    private final DurabilityVersion_t version;
    private final DDSIWriter replyWriter;
    // one worker: requests are answered and stores created in arrival order, off the receive threads
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    // key: topic name + partitions; value: the samples kept for that topic in those partitions
    private final Map<String, TopicStore> stores = new HashMap<String, TopicStore>();

    public DurabilityService(int domainId) throws Exception {
        this(domainId, null);
    }

    public DurabilityService(int domainId, Properties configValues) throws Exception {
        participant = (Participant) DDSIParticipantFactory.create_participant(domainId, configValues);
        GUID_t guid = participant.getGUID_t();
        serverId = new Gid_t(guid.getLong1(), guid.getLong2());
        version = new DurabilityVersion_t(VERSION_MAJOR, VERSION_MINOR, new VendorId_t(participant.vendorId));

        // the same policies as the client's request writer and reply reader
        final List<QosPolicy> policies = new ArrayList<QosPolicy>();
        policies.add(new ReliabilityImpl().withReliable());
        policies.add(new DurabilityImpl().withVolatile());
        policies.add(new HistoryImpl().withKeepAll());
        policies.add(new DestinationOrderImpl().withSourceTimestamp());
        policies.add(new PartitionImpl().withName(Collections.singletonList(ClientDurability.DURABILITY_PARTITION)));
        DDSITopic requestTopic = participant.create_topic(ClientDurability.REQUEST_TOPIC_NAME,
                ClientDurability.REQUEST_TOPIC_TYPENAME, null, null, TopicKind_t.WITH_KEY, policies);
        DDSITopic replyTopic = participant.create_topic(ClientDurability.REPLY_TOPIC_NAME,
                ClientDurability.REPLY_TOPIC_TYPENAME, null, null, TopicKind_t.WITH_KEY, policies);
        replyWriter = participant.create_writer(replyTopic, policies).start();
        Reader requestReader = (Reader) participant.create_reader(requestTopic, policies);
        requestReader.reader_cache = new RequestCache();

        // remote writers discovered by SEDP
        participant.addBuiltinReaderCache(new PublicationCache(), "DCPSPublication");
    }

    public void close() {
        worker.shutdownNow();
        DDSIParticipantFactory.delete_participant(participant);
    }

    /** Runs a durability service on the domain given as first argument (default 0) until killed. */
    public static void main(String[] args) throws Exception {
        int domainId = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        new DurabilityService(domainId);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- storage

    private static List<String> partitionsOf(TLongObjectMap<Parameter<?>> qos) {
        if (qos != null) {
            Parameter<?> p = qos.get(PID_PARTITION);
            if (p != null && !((Partition) p.getValue()).getName().isEmpty()) {
                return new ArrayList<String>(((Partition) p.getValue()).getName());
            }
        }
        return Collections.singletonList("");
    }

    private void writerDiscovered(SEDPdiscoveredWriterData writer) {
        if (writer.topic_name == null || writer.topic_name.startsWith("d_historicalData")) {
            return;
        }
        Parameter<?> durability = writer.QoS == null ? null : writer.QoS.get(PID_DURABILITY);
        if (durability == null) {
            return;
        }
        Durability.Kind kind = ((Durability) durability.getValue()).getKind();
        // Both TRANSIENT and PERSISTENT writers get the same in-memory store, so PERSISTENT
        // samples are lost when this process stops. DDS defines PERSISTENT data as kept in
        // permanent storage that outlives the system session.
        if (kind != Durability.Kind.TRANSIENT && kind != Durability.Kind.PERSISTENT) {
            return;
        }
        List<String> partitions = partitionsOf(writer.QoS);
        String storeKey = writer.topic_name + partitions;
        synchronized (stores) {
            if (stores.containsKey(storeKey)) {
                return;
            }
        }
        // The kept depth follows the writer's HISTORY policy: 1 when none is announced, and -1
        // (unbounded) for KEEP_ALL. The DURABILITY_SERVICE policy, which DDS defines to size the
        // history a durability service keeps, is not read here.
        int depth = 1;
        Parameter<?> history = writer.QoS.get(PID_HISTORY);
        if (history != null) {
            History h = (History) history.getValue();
            depth = h.getKind() == History.Kind.KEEP_ALL ? -1 : h.getDepth();
        }
        Parameter<?> reliability = writer.QoS.get(PID_RELIABILITY);
        boolean reliable = reliability == null
                || ((Reliability) reliability.getValue()).getKind() == Reliability.Kind.RELIABLE;

        TopicStore store = new TopicStore(writer.topic_name, partitions, kind, depth);
        // TRANSIENT_LOCAL: the writer hands its history to the store reader when they match
        final List<QosPolicy> policies = new ArrayList<QosPolicy>();
        policies.add(reliable ? new ReliabilityImpl().withReliable() : new ReliabilityImpl().withBestEffort());
        policies.add(new DurabilityImpl().withTransientLocal());
        policies.add(new HistoryImpl().withKeepAll());
        policies.add(new PartitionImpl().withName(partitions));
        try {
            DDSITopic topic = participant.find_topic(writer.topic_name);
            if (topic == null) {
                topic = participant.create_topic(writer.topic_name, writer.type_name, null, null, TopicKind_t.WITH_KEY, policies);
            }
            DDSIReader reader = participant.create_reader(topic, policies);
            ((Reader) reader).reader_cache = store;
            synchronized (stores) {
                stores.put(storeKey, store);
            }
        } catch (Exception e) {
            System.err.println("DurabilityService: cannot store topic " + writer.topic_name + ": " + e);
        }
    }

    /** One stored sample, as the bead that carries it. */
    private static final class Stored {
        final DataMessage bead;
        Stored(DataMessage bead) { this.bead = bead; }
    }

    /** The samples of one topic in one set of partitions, per instance. */
    private final class TopicStore implements DDSIReaderHistoryCache {
        final String topicName;
        final List<String> partitions;
        final Durability.Kind kind;
        final int depth;
        final Map<Object, List<Stored>> instances = new LinkedHashMap<Object, List<Stored>>();

        TopicStore(String topicName, List<String> partitions, Durability.Kind kind, int depth) {
            this.topicName = topicName;
            this.partitions = partitions;
            this.kind = kind;
            this.depth = depth;
        }

        @Override
        public synchronized void add_change(CacheChange change) {
            // an unregister only says the writer is gone: the data outlives it
            if (change.getKind() == ChangeKind_t.NOT_ALIVE_UNREGISTERED) {
                return;
            }
            DDSIInstanceHandle handle = change.getInstanceHandle();
            Object key = handle == null ? "" : handle;
            List<Stored> samples = instances.get(key);
            if (samples == null) {
                samples = new ArrayList<Stored>();
                instances.put(key, samples);
            }
            samples.add(new Stored(toBead(change, handle)));
            while (depth > 0 && samples.size() > depth) {
                samples.remove(0);
            }
        }

        @Override
        public void unregister_writer(DDSIInstanceHandle writerHandle, boolean auto_dispose) {
        }

        synchronized List<DataMessage> beads() {
            List<DataMessage> beads = new ArrayList<DataMessage>();
            for (List<Stored> samples : instances.values()) {
                for (Stored s : samples) {
                    beads.add(s.bead);
                }
            }
            return beads;
        }

        private DataMessage toBead(CacheChange change, DDSIInstanceHandle handle) {
            DataMessage bead = new DataMessage();
            GUID_t writer = (GUID_t) change.getWriterInstanceHandle();
            bead.writerId = writer != null ? ClientDurability.toBuiltinTopicKey(writer) : new byte[16];
            long nanos = change.getWriterTimestamp() != null
                    ? change.getWriterTimestamp().getTime(TimeUnit.NANOSECONDS) : 0L;
            bead.sourceTimestamp = new Time_t((int) (nanos / 1000000000L), (int) (nanos % 1000000000L));
            bead.sequenceNumber = (int) change.getSequenceNumber();
            bead.qos = writerQos(kind);
            bead.partitions = partitions.toArray(new String[partitions.size()]);
            // bead kinds: 0 write, 1 dispose
            bead.kind = (short) (change.getKind() == ChangeKind_t.ALIVE ? 0 : 1);
            bead.keyHash = handle instanceof KeyHash_t ? ((KeyHash_t) handle).getKeyHash() : new byte[16];
            // the payload goes without its encapsulation header; the format says its byte order
            byte[] payload = new byte[0];
            short format = 1;
            Data data = change.getData_value();
            if (data != null && data.getSerializedPayload() != null) {
                ChannelBuffer buffer = data.getSerializedPayload();
                byte[] all = new byte[buffer.readableBytes()];
                buffer.getBytes(buffer.readerIndex(), all);
                if (all.length >= 4) {
                    // 00 00: CDR big endian (format 1), 00 01: CDR little endian (format 2)
                    format = (short) (all[1] == 1 ? 2 : 1);
                    payload = Arrays.copyOfRange(all, 4, all.length);
                }
            }
            bead.serializationFormat = format;
            bead.payload = payload;
            return bead;
        }
    }

    private static QosPolicies writerQos(Durability.Kind kind) {
        Duration_t zero = new Duration_t(0, 0);
        Duration_t infinite = new Duration_t(Integer.MAX_VALUE, Integer.MAX_VALUE);
        QosPolicies qos = new QosPolicies();
        qos.reliabilityKind = ReliabilityQosPolicyKind.RELIABLE_RELIABILITY_QOS;
        qos.ownership = new OwnershipQosPolicy(OwnershipQosPolicyKind.SHARED_OWNERSHIP_QOS);
        qos.destinationOrderKind = DestinationOrderQosPolicyKind.BY_RECEPTION_TIMESTAMP_DESTINATIONORDER_QOS;
        qos.writerLifecycleAutoDisposeUnregisteredInstances = true;
        qos.durabilityKind = DurabilityQosPolicyKind.from_int(kind.ordinal());
        qos.presentation = new PresentationQosPolicy(PresentationQosPolicyAccessScopeKind.INSTANCE_PRESENTATION_QOS, false, false);
        qos.latencyBudget = new LatencyBudgetQosPolicy(zero);
        qos.deadline = new DeadlineQosPolicy(infinite);
        qos.liveliness = new LivelinessQosPolicy(LivelinessQosPolicyKind.AUTOMATIC_LIVELINESS_QOS, infinite);
        qos.lifespan = new LifespanQosPolicy(infinite);
        qos.transportPriority = new TransportPriorityQosPolicy(0);
        return qos;
    }

    // ---------------------------------------------------------------- requests

    private static boolean shareAPartition(List<String> stored, String[] requested) {
        // Partitions match only by exact name, so a wildcard pattern in a request or a writer's
        // partition list is compared as a plain string. DDS partition matching also accepts
        // fnmatch-style wildcard patterns.
        for (String p : requested) {
            if (stored.contains(p)) {
                return true;
            }
        }
        return false;
    }

    private void answer(HistoricalDataRequest request) {
        // requests of this service's own participant (its store readers) are not answered
        GUID_t client = new GUID_t(request.requestId.clientId.prefix, request.requestId.clientId.suffix);
        if (Arrays.equals(client.getGuidPrefix(), participant.getGUID_t().getGuidPrefix())) {
            return;
        }
        if (request.serverIds != null && request.serverIds.length > 0) {
            boolean forMe = false;
            for (Gid_t id : request.serverIds) {
                forMe |= id.prefix == serverId.prefix && id.suffix == serverId.suffix;
            }
            if (!forMe) {
                return;
            }
        }
        String[] requested = request.partitions == null || request.partitions.length == 0
                ? new String[] {""} : request.partitions;
        List<DataMessage> beads = new ArrayList<DataMessage>();
        synchronized (stores) {
            for (TopicStore store : stores.values()) {
                if (store.topicName.equals(request.topic) && shareAPartition(store.partitions, requested)) {
                    beads.addAll(store.beads());
                }
            }
        }
        if (request.maxSamples >= 0 && beads.size() > request.maxSamples) {
            beads = beads.subList(beads.size() - request.maxSamples, beads.size());
        }
        for (DataMessage bead : beads) {
            HistoricalDataContent_t content = new HistoricalDataContent_t();
            content.bead(bead);
            send(request, content);
        }
        HistoricalDataContent_t link = new HistoricalDataContent_t();
        link.link(new SampleStatus(beads.size(), (short) 2, 0));
        send(request, link);
    }

    private void send(HistoricalDataRequest request, HistoricalDataContent_t content) {
        HistoricalData reply = new HistoricalData(version, serverId, new RequestId_t[] {request.requestId},
                content, new NameValue_t[0]);
        DDSIPayloadOutputStream stream = new DDSIPayloadOutputStream();
        HistoricalDataHelper.write(stream, reply);
        CacheChange change = replyWriter.createCacheChange();
        change.setData_value(new Data(stream.getBuffer()));
        change.setInstanceHandle(new KeyHash_t(serverId.prefix, serverId.suffix));
        change.setKind(ChangeKind_t.ALIVE);
        replyWriter.push_change(change);
    }

    /** Receives the requests of d_historicalDataRequest. */
    private final class RequestCache implements DDSIReaderHistoryCache {
        @Override
        public void add_change(CacheChange change) {
            if (change.getKind() != ChangeKind_t.ALIVE || change.getData_value() == null) {
                return;
            }
            try {
                final HistoricalDataRequest request = HistoricalDataRequestHelper.read(
                        new DDSIPayloadInputStream(change.getData_value().getSerializedPayload().toByteBuffer()));
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            answer(request);
                        } catch (Exception e) {
                            System.err.println("DurabilityService: cannot answer request for " + request.topic + ": " + e);
                        }
                    }
                });
            } catch (Exception e) {
                System.err.println("DurabilityService: undecodable request: " + e);
            }
        }

        @Override
        public void unregister_writer(DDSIInstanceHandle writerHandle, boolean auto_dispose) {
        }
    }

    /** Receives the remote writers discovered by SEDP (DCPSPublication). */
    private final class PublicationCache implements DDSIReaderHistoryCache {
        @Override
        public void add_change(CacheChange change) {
            if (change.getKind() == ChangeKind_t.ALIVE && change.getData_value() instanceof SEDPdiscoveredWriterData) {
                final SEDPdiscoveredWriterData writer = (SEDPdiscoveredWriterData) change.getData_value();
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        writerDiscovered(writer);
                    }
                });
            }
        }

        @Override
        public void unregister_writer(DDSIInstanceHandle writerHandle, boolean auto_dispose) {
        }
    }
}
