/*
 * Publishes the local participant's CM participant record through a builtin reliable writer and
 * collects other participants' records through a builtin reliable reader, which is given this
 * object as its history cache. Remote records are kept in a map keyed by participant GUID and
 * forwarded as ALIVE or disposed changes to one downstream cache that may be attached later;
 * attaching it replays the stored records. create_participant announces the local participant and
 * delete_participant announces its disposal, both only when publishing is enabled. Separate locks
 * guard sample handling and announcements (the instance), the downstream cache (cmCacheLock) and
 * the map.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.data.CMParticipantDataImpl;
import com.quavivex.cafe.ddsi.entities.data.InternalData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.StatusInfo_t;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.DurabilityImpl;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.ServiceType;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

public class CMParticipantsManager extends EntitiesManager implements DDSIReaderHistoryCache {
    
    private static final Logger LOG = Loggers.LOGGER_ENTITES;
    private final StatefulReliableReader sEDPbuiltinCmParticipantsReader;
    private final StatefulReliableWriter sEDPbuiltinCmParticipantsWriter;
    /**
     * Downstream cache; set at most once while null by setCMReaderCache, cleared by
     * removeCMReaderCache, and read or written only under cmCacheLock.
     */
    private DDSIReaderHistoryCache cmReaderCache;
    /**
     * Holds remote records only, since add_change skips samples whose GUID prefix matches the
     * local participant; accessed under its own monitor.
     */
    private Map<GUID_t, CMParticipantDataImpl> remote_participants = new HashMap<>();
    private final Object cmCacheLock = new Object();

    public CMParticipantsManager(final Participant participant) throws DDSIException {
        this.participant = participant;
        TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<>();
        // The reader exists only with a non-null participant and SUBSCRIBE_CM_TOPICS set;
        // otherwise it stays null and every user of it must check for that.
        if ( (participant != null) && (participant.config.SUBSCRIBE_CM_TOPICS.value) ){
            // Passing this as the cache argument is what routes received samples into add_change
            // below; the reader gets an empty QoS map.
            this.sEDPbuiltinCmParticipantsReader = new StatefulReliableReader(
                new GUID_t(participant.getGUID_t().getGuidPrefix(), 327),
                participant.defaultUnicastLocatorList,
                participant.defaultMulticastLocatorList,
                2,
                true,
                participant.getConfig().SEDP_READERS_HEARTBEATRESPONSEDELAY.value,
                participant.getConfig().READERS_HEARTBEATSUPPRESSIONDURATION.value,
                QoS,
                participant,
                this,
                null
            );
        } else {
            this.sEDPbuiltinCmParticipantsReader = null;
        }
        if ( (participant != null) && (participant.config.PUBLISH_CM_TOPICS.value) ){
            // A fresh map, so the durability entry stays off the reader's QoS; key 29 holds the
            // transient-local durability for the writer.
            QoS = new TLongObjectHashMap<>();
            QoS.put(29L, new Parameter<>(29, new DurabilityImpl().withTransientLocal()));
            this.sEDPbuiltinCmParticipantsWriter = new StatefulReliableWriter(
                new GUID_t(participant.getGUID_t().getGuidPrefix(), 322),
                participant.defaultUnicastLocatorList,
                participant.defaultMulticastLocatorList,
                2,
                true,
                participant.getConfig().SEDP_WRITERS_NACKRESPONSEDELAY.value,
                participant.getConfig().SEDP_WRITERS_NACKSUPPRESSIONDURATION.value,
                participant.getConfig().SEDP_WRITERS_HEARTBEATPERIOD.value,
                QoS,
                participant,
                new SEDPFullKeyHashHistoryCache(),
                null
            ).start();
        } else {
            this.sEDPbuiltinCmParticipantsWriter = null;
        }
    }

    public StatefulWriter getSEDPbuiltinCmParticipantWriter() {
        return sEDPbuiltinCmParticipantsWriter;
    }

    public StatefulReader getSEDPbuiltinCmParticipantReader() {
        return sEDPbuiltinCmParticipantsReader;
    }

    /**
     * Stops the writer with a zero duration and wakes any threads blocked on the reader cache;
     * notifyAll is called inside the cache's monitor because Java requires the caller to own it.
     */
    public void terminate() {
        if (sEDPbuiltinCmParticipantsWriter != null) {
            sEDPbuiltinCmParticipantsWriter.terminate(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
        }
        if (sEDPbuiltinCmParticipantsReader != null) {
            synchronized (sEDPbuiltinCmParticipantsReader.reader_cache) {
                sEDPbuiltinCmParticipantsReader.reader_cache.notifyAll();
            }
        }
    }

    /**
     * Called for every CMParticipant sample received by the builtin reader.
     * Disposed participants are removed; remote participants are stored and
     * forwarded to the CM reader cache.
     */
    @Override
    public void add_change(final com.quavivex.cafe.ddsi.CacheChange change) {
        synchronized (this){
            // Rewinds both buffers to index 0 so parsing starts at the beginning even if the
            // buffers were read before.
            if(change.getData_value().getSerializedPayload() != null)
                change.getData_value().getSerializedPayload().readerIndex(0);
            if(((InternalData)change.getData_value()).getSerializedInlineQoS() != null)
                ((InternalData)change.getData_value()).getSerializedInlineQoS().readerIndex(0);

            ChannelBuffer buffer = change.getData_value().getSerializedPayload();
            CMParticipantDataImpl cmParticipant = new CMParticipantDataImpl(buffer);
            cmParticipant.readInlineQoS(((InternalData)change.getData_value()).getSerializedInlineQoS());
            // A disposal is recognised only when keyHash is present; a disposed sample without
            // keyHash falls through to the key branch.
            if ((cmParticipant.keyHash != null) && (StatusInfo_t.isDisposed(cmParticipant.statusInfo))) {
                removeRemoteParticipant(cmParticipant.keyHash);
            } else if (cmParticipant.getKey() != null) {
                GUID_t pguid = builtinTopicKeyToParticipantGuid(cmParticipant.getKey());
                // Compares only the 12-byte prefix, so any entity of the local participant counts
                // as local and is neither stored nor forwarded.
                if (!Arrays.equals(pguid.getGuidPrefix(), participant.guid_t.getGuidPrefix())) {
                    LOG.debug("CMParticipantsManager; Discovered a remote CMParticipant with guid '{}'", pguid);
                    addRemoteParticipant(pguid,cmParticipant);
                    addDataToCache(cmParticipant,ChangeKind_t.ALIVE);
                }
            }
        }
    }

    /**
     * Intentionally empty: writer unregistration leaves stored records untouched; they are removed
     * only by disposed samples.
     */
    @Override
    public void unregister_writer(final DDSIInstanceHandle writerHandle,final boolean auto_dispose) {
    }

    public void setCMReaderCache(final DDSIReaderHistoryCache cache) {
        synchronized (cmCacheLock) {
            // Rejects null and any second cache while one is attached; removeCMReaderCache must be
            // called before a replacement is accepted.
            if ((cache == null) || (cmReaderCache!=null)){
                LOG.warn("CmParticipantsManager: Set cmReaderCache failed.");
                return;
            }
            cmReaderCache = cache;
        }
        // Replays every stored record as ALIVE so a late-attached cache sees participants
        // discovered before it; the derived GUID of each record is compared with the whole local
        // GUID.
        synchronized (remote_participants) {
            for (CMParticipantDataImpl cmData : remote_participants.values()){
                if (!participant.guid_t.equals(builtinTopicKeyToParticipantGuid(cmData.getKey()))) {
                    addDataToCache(cmData, ChangeKind_t.ALIVE);
                }
            }
        }
    }

    private void addDataToCache(CMParticipantDataImpl cmParticipant, ChangeKind_t kind) {
        // Holding cmCacheLock keeps removeCMReaderCache from clearing the cache mid-delivery; with
        // no cache attached the update is silently dropped, not queued.
        synchronized (this.cmCacheLock) {
            if (cmReaderCache != null){
                CacheChange change = new CacheChange(participant.getConfig());
                change.setKind(kind);
                change.setData_value(cmParticipant);
                cmReaderCache.add_change(change);
            }
        }
    }

    public void removeCMReaderCache() {
        synchronized (cmCacheLock) {
            cmReaderCache = null;
        }
    }

    /**
     * Lets create_participant run the host-name lookup on a separate executor thread.
     */
    public class getNodeNameCallable implements Callable<String> {
        @Override
        public String call() throws Exception {
           return getNodeName();
       }
    }

    synchronized void create_participant() throws DDSIException  {
        if (participant.config.PUBLISH_CM_TOPICS.value) {
            // The lookup starts before the guid check so it can run alongside; submit.get below
            // blocks until it finishes.
            ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            Callable<String> worker = new getNodeNameCallable();
            Future<String> submit = executor.submit(worker);
            if(participant.guid_t == null)
                throw new CreationException("Participant or guid is null.");
            String name = participant.config.PARTICIPANT_NAME.value;
            String nodeName = "";
            try {
                // On interruption or failure of the lookup, nodeName stays empty and the
                // announcement is still sent.
                nodeName = submit.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            executor.shutdown();
            String execName = getExecName();
            CMParticipantDataImpl cmParticipant = new CMParticipantDataImpl(participant.guid_t, name, nodeName, execName, null, null, null, ServiceType.fromString(participant.config.SERVICE_TYPE.value));
            CacheChange change = new CacheChange(participant.getConfig());
            change.writerGuid = this.sEDPbuiltinCmParticipantsWriter.guid_t;
            // The next sequence number is one past the writer's current maximum; the method is
            // synchronized so concurrent announcements cannot take the same number.
            change.sequenceNumber = this.sEDPbuiltinCmParticipantsWriter.get_seq_num_max()+1L;
            change.instanceHandle = participant.guid_t;
            change.setData_value(cmParticipant);
            this.sEDPbuiltinCmParticipantsWriter.push_change(change);
            if (participant.getConfig().TWINOAKS_HACK.value) {
                twinOaksAck();
            }
        }
    }

    /**
     * Sends a disposal sample for the local participant so other participants' add_change removes
     * it; skipped when the guid is null or publishing is off.
     */
    public synchronized void delete_participant() {
        GUID_t pguid = participant.guid_t;
        if ((pguid != null) && participant.config.PUBLISH_CM_TOPICS.value) {
            CacheChange change = new CacheChange(participant.getConfig());
            change.writerGuid = this.sEDPbuiltinCmParticipantsWriter.guid_t;
            change.sequenceNumber = this.sEDPbuiltinCmParticipantsWriter.get_seq_num_max()+1L;
            change.instanceHandle = pguid;
            String name = participant.config.PARTICIPANT_NAME.value;
            // Node and exec names are left empty because only the key, keyHash and statusInfo
            // carry meaning in this disposal sample.
            CMParticipantDataImpl cmParticipant = new CMParticipantDataImpl(pguid, name, "", "", null, null, null, ServiceType.fromString(participant.config.SERVICE_TYPE.value));
            cmParticipant.keyHash = pguid;
            cmParticipant.statusInfo = 3;
            change.setData_value(cmParticipant);
            this.sEDPbuiltinCmParticipantsWriter.push_change(change);
            // Wakes threads waiting on the reader cache, holding its monitor as notifyAll
            // requires.
            if (participant.config.SUBSCRIBE_CM_TOPICS.value) {
                synchronized (sEDPbuiltinCmParticipantsReader.getCache()) {
                    sEDPbuiltinCmParticipantsReader.getCache().notifyAll();
                }
            }
        }
    }

    private void addRemoteParticipant(final GUID_t pguid,final CMParticipantDataImpl cmParticipant) {
        synchronized (remote_participants) {
            remote_participants.put(pguid, cmParticipant);
        }
    }

    /**
     * Removes under the map lock but forwards outside it; an unknown GUID or a repeated disposal
     * finds no entry and produces no cache change. A match needs the disposal's keyHash to equal
     * the GUID add_change built as the map key.
     */
    public void removeRemoteParticipant(final GUID_t pguid) {
        CMParticipantDataImpl removedData;
        synchronized (remote_participants) {
            removedData = remote_participants.remove(pguid);
        }
        if(removedData != null){
            LOG.debug("CMParticipantsManager; Discovered disposed remote CMParticipant with guid '{}'", pguid);
            // Forwards the stored record, not the disposal sample, so the downstream cache
            // receives the full participant data with a disposed kind.
            addDataToCache(removedData,ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
        }
    }

    /**
     * Packs the first three ints of the key big-endian into the 12-byte GUID prefix, e.g. {1, 2,
     * 3} gives 00 00 00 01 00 00 00 02 00 00 00 03; a key with fewer than three ints throws
     * ArrayIndexOutOfBoundsException.
     */
    private GUID_t builtinTopicKeyToParticipantGuid(final BuiltinTopicKey key) {
        int[] value = key.getValue();
        ByteBuffer bb = ByteBuffer.allocate(12);
        bb.putInt(value[0]);
        bb.putInt(value[1]);
        bb.putInt(value[2]);
        return new GUID_t(bb.array(), 449);
    }

    private String getNodeName() {
        String nodeName = "";
        try {
            // A failed lookup is ignored and leaves nodeName empty, which triggers the fallback
            // below.
            nodeName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e1) {}
        if (nodeName.isEmpty()) {
            // The fallback uses the first default unicast locator, so that array must hold at
            // least one element.
            nodeName = participant.defaultUnicastLocatorList[0].toInetAddress().toString();
        }
        return nodeName;
    }

    // Derives the executable name from the class declaring a static main method, unless configured.
    private String getExecName() {
        // A non-empty configured value is returned unchanged without scanning threads.
        String execName = participant.config.EXEC_NAME.value;
        if ( (null == execName) || execName.isEmpty()) {
            Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
            for (Thread t : traces.keySet()) {
                StackTraceElement[] trace = t.getStackTrace();
                for (int i = 0; i < trace.length; i++) {
                    // A frame named main is accepted only if its class can be loaded and declares
                    // a static main(String[]); lookup failures simply skip the frame.
                    if ("main".equals(trace[i].getMethodName())) {
                        Method mainMethod = null;
                        try {
                            mainMethod = Class.forName(trace[i].getClassName()).getDeclaredMethod("main", String[].class);
                        } catch (NoSuchMethodException e) {
                        } catch (SecurityException e) {
                        } catch (ClassNotFoundException e) {
                        }
                        if (mainMethod != null) {
                            if (Modifier.isStatic(mainMethod.getModifiers())) {
                                // Keeps the simple class name, e.g. com.example.App gives App.
                                execName = trace[i].getClassName().substring(trace[i].getClassName().lastIndexOf(".")+1);
                                break;
                            }
                        }
                    }
                }
                // Stops at the first thread, in the map's iteration order, that yields a name.
                if (execName != null) {
                    break;
                }
            }
            if ((null == execName) || execName.isEmpty()) {
                // With no name found, falls back to java, or java.exe when os.name starts with
                // Win.
                execName = "java";
                if (System.getProperty("os.name").startsWith("Win")) {
                    execName = "java.exe";
                }
            }
        }
        return execName;
    }
}
