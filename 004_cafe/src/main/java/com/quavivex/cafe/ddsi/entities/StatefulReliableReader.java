package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.core.TimeImpl;
import com.quavivex.cafe.ddsi.entities.data.InternalData;
import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberSet;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.mem.MemManager;
import com.quavivex.cafe.ddsi.messages.DataFragSubMessage;
import com.quavivex.cafe.ddsi.messages.DataSubMessage;
import com.quavivex.cafe.ddsi.messages.GapSubMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragSubMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatSubMessage;
import com.quavivex.cafe.ddsi.messages.impl.AckNackSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.NackFragSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListSerializer;
import com.quavivex.cafe.ddsi.protocol.handlers.datafragments.DataFragHandler;
import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.CheckData;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.VendorIdHelper;

import gnu.trove.map.TLongObjectMap;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.omg.dds.core.Duration;
import org.omg.dds.core.OutOfResourcesException;
import org.omg.dds.core.policy.OwnershipStrength;
import org.slf4j.Logger;

/**
 * Stateful and reliable reader.
 * It maintains a WriterProxy for every matched writer.
 * The reader processes DATA, DATA_FRAG, GAP, HEARTBEAT and HEARTBEAT_FRAG messages and
 * sends ACKNACK and NACK_FRAG messages in response to heartbeats if necessary.
 */
public class StatefulReliableReader extends StatefulReader {
    private static final Logger LOG = Loggers.LOGGER_MESSAGES;
    public Duration heartbeatResponsedelay;
    public Duration heartbeatSuppressionDuration;
    protected long acknackCount = 1;
    private final Object acknackCountMutex = new Object();
    protected long nackFragCount = 1;
    private final Object nackFragCountMutex = new Object();
    long preTimeout; // milliseconds

    /**
     * Constructor
     *
     * @param Guid_t                      the entity identifier
     * @param defaultUnicastLocatorList   default unicast list
     * @param defaultMulticastLocatorList default multicast list
     * @param topicKind                   NO_KEY_ <br/>
     *                                    WITH_KEY_
     * @param expectsInLineQos            whether the reader expects inline QoS
     * @param heartbeatResponsedelay      delay before answering a heartbeat
     * @param heartbeatSuppressionDuration heartbeat suppression duration
     * @param QoS                         parameters' map
     * @param parentParticipant           parent container
     * @param cache                       reader history cache
     * @param eventsManager               for status changes
     */
    public StatefulReliableReader(GUID_t Guid_t,
                                  Locator[] defaultUnicastLocatorList,
                                  Locator[] defaultMulticastLocatorList,
                                  int topicKind,
                                  boolean expectsInLineQos,
                                  Duration heartbeatResponsedelay,
                                  Duration heartbeatSuppressionDuration,
                                  TLongObjectMap<Parameter<?>> QoS,
                                  AbstractDiscoveryParticipant<?,?,?> parentParticipant,
                                  DDSIReaderHistoryCache cache,
                                  DDSIReaderEventsManager eventsManager) {
        super(Guid_t,
              defaultUnicastLocatorList,
              defaultMulticastLocatorList,
                3,
              topicKind,
              expectsInLineQos,
              QoS,
              parentParticipant,
              cache,
              eventsManager);
        preTimeout = parentParticipant.getConfig().WAIT_FOR_HISTORICAL_DATA_PRE_TIMEOUT.value.getDuration(TimeUnit.MILLISECONDS);
        this.heartbeatSuppressionDuration = heartbeatSuppressionDuration;
        this.heartbeatResponsedelay = heartbeatResponsedelay;
    }

    /**
     * Reception of a DATA message.
     * If the source of the message has no corresponding writer proxy, the message is ignored.
     * Otherwise a CacheChange is built from the message; it is put in the history if it is the next
     * expected change, kept in the out-of-order list if it comes too early, and dropped if it was
     * already received or lost.
     *
     * @param message data message
     */
    @Override
    public synchronized void treatDataSubMessage(DataSubMessage message) {
        try {
            GUID_t writerGuid = new GUID_t(message.getGuidPrefix(), message.getWriterId());
            ReliableWriterProxy writer_proxy = (ReliableWriterProxy) matched_writer_lookup(writerGuid);

            if (writer_proxy != null) {
                // reception timestamp of cache change
                CacheChange a_change = new CacheChange(participant.getConfig());
                a_change.reader_timestamp = TimeImpl.GetCurrentTime();
                a_change.writer_timestamp = message.getContext().timestamp;
                a_change.writerGuid = writerGuid;
                a_change.context = message.getContext();
                a_change.setKind(ChangeKind_t.ALIVE);

                if (message.getInlineQosFlag()) {
                    // rewind the inline QoS buffer before parsing it
                    message.getInlineQos().resetReaderIndex();
                    final ChannelBuffer inlineQosBuffer = ChannelBuffers.wrappedBuffer(message.getInlineQos());
                    ParameterListSerializer.read(inlineQosBuffer, a_change, CacheChange.paramSetters, VendorIdHelper.isFriendVendor(message.getContext().sourceVendorIdMajor, message.getContext().sourceVendorIdMinor));
                }
                if(a_change.strength == null && writer_proxy.getQoS() != null) {
                    @SuppressWarnings("unchecked")
                    Parameter<OwnershipStrength> ownershipStrengthParam = (Parameter<OwnershipStrength>)writer_proxy.getQoS().get(6L);
                    if(ownershipStrengthParam != null)
                        a_change.strength = ownershipStrengthParam.getValue();
                }

                a_change.sequenceNumber = message.getWriterSN();
                a_change.setData_value(new InternalData(message.getInlineQos(), message.getPayload()));
                synchronized (writer_proxy) {
                    // check if new change or out of order
                    if (a_change.sequenceNumber <= writer_proxy.available_change_max()) { // already received or lost
                        if (LOG.isTraceEnabled())
                            LOG.trace("Reader {} : Data #{} from {} received : already RECEIVED or LOST : Drop", guid_t, message.getWriterSN(), writerGuid);
                    } else if (a_change.sequenceNumber == writer_proxy.available_change_max() + 1) {// new change : tag received, put in history, and try to insert out of order changes
                        try {
                            getReader_cache().add_change(a_change);
                            writer_proxy.received_change_set(a_change.sequenceNumber);
                        } catch (OutOfResourcesException ignored) {
                            // if cache give OutOfResourcesException do nothing
                        }
                        insertOutOfOrderChanges(writer_proxy);
                    } else { // out of order change : put it in out-of-order list
                        // drop it if out-of-orders list full
                        if (writer_proxy.addOutOfOrderChange(a_change)) {
                            writer_proxy.received_change_set(a_change.sequenceNumber);
                            if (LOG.isDebugEnabled())
                                LOG.trace("Reader {} : Data #{} from {} received : out of order : put in out-of-order list", guid_t, message.getWriterSN(), writerGuid);
                        } else if (LOG.isDebugEnabled())
                            LOG.trace("Reader {} : Data #{} from {} received : out of order : out-of-order list full : Drop", guid_t, message.getWriterSN(), writerGuid);
                    }
                }
            } else
                LOG.trace("Reader {} : Data      from {} : received : writer_proxy not found", guid_t, writerGuid);

        } catch (Throwable t) {
            LOG.error("Unexpected error treating a Data sub-message", t);
            LOG.error("Data sub-message @{}", System.identityHashCode(message));
            LOG.error("Inline Qos buffer was:\n{}", message.getInlineQos() == null ? "  NULL" : BufferHelper.BufferToReadableString(message.getInlineQos()));
            LOG.error("Payload buffer was:\n{}", message.getPayload() == null ? "  NULL" : BufferHelper.BufferToReadableString(message.getPayload()));
            // Do not rethrow the exception.
        }
    }

    /**
     * Reception of a HEARTBEAT message.
     * If the source of the message has no corresponding writer proxy, the message is ignored.
     * Otherwise the writer proxy's missing and lost changes are updated, pending out-of-order changes
     * are inserted, and an AckNack is sent (immediately or after the response delay) if the heartbeat
     * is not final, or if it is final, not a liveliness one, and changes are still missing.
     *
     * @param message heartbeat message
     */
    @Override
    public synchronized void treatHeartbeatSubMessage(HeartbeatSubMessage message) {
        // Receive Heartbeat
        GUID_t writerGuid = MemManager.newGuid_t(message.getGuidPrefix(), message.getWriterId());
        LOG.trace("Reader {} : Heartbeat received from {}", guid_t, writerGuid);
        ReliableWriterProxy writer_proxy = (ReliableWriterProxy) matched_writer_lookup(writerGuid);
        // if source does not have corresponding writer proxy then return
        if (writer_proxy != null) {
            LOG.trace("Reader {} received: {}", guid_t, message);
            writer_proxy.heartbeat();
            writer_proxy.missing_changes_update(message.getLastSN());
            writer_proxy.lost_changes_update(message.getFirstSN());
            insertOutOfOrderChanges(writer_proxy);
            // answer with an AckNack, now or after the response delay
            if (writer_proxy.ackNackSender == null)
                writer_proxy.ackNackSender = new AcknackSender(writer_proxy);
            if (!message.getFinalFlag()) {
                if (heartbeatResponsedelay.isZero())
                    writer_proxy.ackNackSender.run();
                else if (!participant.timer.isShutdown()) {
                    participant.timer.schedule(writer_proxy.ackNackSender, heartbeatResponsedelay.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
                }
            } else if (!message.getLivelinessFlag() && writer_proxy.has_missing_changes()) {
                if (heartbeatResponsedelay.isZero())
                    writer_proxy.ackNackSender.run();
                else if (!participant.timer.isShutdown()) {
                    participant.timer.schedule(writer_proxy.ackNackSender, heartbeatResponsedelay.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
                }
            }
        } else {
            LOG.trace("Reader {} : received Heartbeat from {} : writer_proxy not found", guid_t, writerGuid);
        }
        MemManager.deleteGuid_t(writerGuid);
    }

    /**
     * Reception of a GAP message.
     * If the source of the message has no corresponding writer proxy, the message is ignored.
     * Otherwise all changes from gapStart up to the gap list base, and all changes of the gap list,
     * are marked irrelevant, then pending out-of-order changes are inserted.
     *
     * @param message gap message
     */
    @Override
    public synchronized void treatGapSubMessage(GapSubMessage message) {
        // Receive GAP
        GUID_t writerGuid = MemManager.newGuid_t(message.getGuidPrefix(), message.getWriterId());
        // if source does not have corresponding writer proxy then return
        ReliableWriterProxy writer_proxy = (ReliableWriterProxy) matched_writer_lookup(writerGuid);
        if (writer_proxy != null) {
            // set irrelevant all missing changes before Gap interval
            for (long seq_num = message.getGapStart(); seq_num < message.getGapList().getBase(); seq_num += 1) {
                writer_proxy.irrelevant_change_set(seq_num);
            }
            // set irrelevant all missing combinaison in Gap interval
            for (long seq_numb : message.getGapList().getSet())
                writer_proxy.irrelevant_change_set(seq_numb);

            insertOutOfOrderChanges(writer_proxy);

        }
        else
            LOG.trace("Reader {} : received Gap       from {} : writer_proxy not found", guid_t, writerGuid);
        MemManager.deleteGuid_t(writerGuid);
    }

    @Override
    public synchronized void treatHeartbeatFragSubMessage(HeartbeatFragSubMessage dataHeartbeatFrag) {
        LOG.trace("Treat HeartBeatFragSubMessage");
        GUID_t writerGuid = MemManager.newGuid_t(dataHeartbeatFrag.getGuidPrefix(), dataHeartbeatFrag.getWriterId());
        ReliableWriterProxy writer_proxy = (ReliableWriterProxy) matched_writer_lookup(writerGuid);

        if (writer_proxy != null) {
            if (!CheckData.checkHeartBeatFrag(dataHeartbeatFrag))
                return;

            if (writer_proxy.ackNackSender == null)
                writer_proxy.ackNackSender = new AcknackSender(writer_proxy);

            long sequenceNumber = dataHeartbeatFrag.getWriterSN();

            DataFragHandler dataHandler = writer_proxy.getFragHandler(sequenceNumber);

            if (dataHandler != null && !dataHandler.isDataReady()) {

                if (heartbeatResponsedelay.isZero()) {
                    // Send ack directly
                    writer_proxy.ackNackSender.run();

                } else if (!participant.timer.isShutdown()) {

                    participant.timer.schedule(writer_proxy.ackNackSender, heartbeatResponsedelay.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
                }
            }

        } else {
            LOG.trace("Reader {} : received Heartbeat from {} : writer_proxy not found", guid_t, writerGuid);
        }
        MemManager.deleteGuid_t(writerGuid);

    }

    @Override
    public synchronized void treatDataFragSubMessage(DataFragSubMessage dataFrag) {
        GUID_t writerGuid = MemManager.newGuid_t(dataFrag.getGuidPrefix(), dataFrag.getWriterId());
        WriterProxy writer_proxy = matched_writer_lookup(writerGuid);
        if (writer_proxy != null) {
            if (!CheckData.checkDataFrag(dataFrag)){
                LOG.warn("Local Reader {} received an invalid DataFrag message from Writer {}: {}", guid_t, writerGuid, dataFrag);
                MemManager.deleteGuid_t(writerGuid);
                return;
            }
            long sequenceNumber = dataFrag.getWriterSN();
            if (sequenceNumber <= writer_proxy.available_change_max()) { // already received or lost
                LOG.trace("Received DataFrag for msg n\u00b0{} (startNum={}) which was already received. Drop it!", sequenceNumber, dataFrag.getFragmentStartingNum());
                return;
            }
            DataFragHandler handler = writer_proxy.getFragHandler(sequenceNumber);
            if (handler == null) {
                handler = new DataFragHandler();
                writer_proxy.putFragHandler(sequenceNumber, handler);
            }
            handler.addFragment(dataFrag);

            if (handler.isDataReady()) {
                DataSubMessage data = handler.getData();

                if (data != null) {
                    LOG.trace("Reader {} : Data recomposition successful", guid_t);
                    treatDataSubMessage(data);
                } else {
                    LOG.warn("Local Reader {} failed to re-compose fragmented message from remote Writer {}", guid_t, writerGuid);
                }
                writer_proxy.removeFragHandler(sequenceNumber);
            } else {
                LOG.trace("Reader {} : Fragments from {} still missing to recompose data", guid_t, writerGuid);
            }
        } else {
            LOG.trace("Reader {} : Data_frag received from {} : writer_proxy not found", guid_t, writerGuid);
        }
        MemManager.deleteGuid_t(writerGuid);
    }

    private synchronized void insertOutOfOrderChanges(ReliableWriterProxy writer_proxy) {
        Iterator<CacheChange> it = writer_proxy.getOutOfOrderChanges().iterator();
        while (it.hasNext()) {
            final CacheChange outOfOrderChange = it.next();
            if (outOfOrderChange.sequenceNumber > writer_proxy.available_change_max() + 1) {
                return;
            }
            try {
                getReader_cache().add_change(outOfOrderChange);
                it.remove();
                if (LOG.isTraceEnabled())
                    LOG.trace("Reader {} : Data #{} from {} in out-of-order list : reinjected in history", guid_t, outOfOrderChange.sequenceNumber, writer_proxy.remoteGuid);
            } catch (OutOfResourcesException ignored) {
                // if cache give OutOfResourcesException do nothing
            }
        }
    }

    @Override
    public void waitForHistoricalData(Duration maxWait) throws TimeoutException {
        long maxWaitMillis = maxWait.getDuration(TimeUnit.MILLISECONDS);
        long now = System.currentTimeMillis();
        long readerAge = now - getCreationDate();
        long preWait = preTimeout - readerAge;

        if (0 < preWait) {
            if (maxWaitMillis < preWait) {
                LOG.warn("Wrong configuration: waitForHistoricalData with a maxWaitTime of {}ms, but the conf property {} is {}" +
                        "ms. maxWaitTime should be greater.", maxWaitMillis, participant.getConfig().WAIT_FOR_HISTORICAL_DATA_PRE_TIMEOUT.key, preWait);
                try {
                    Thread.sleep(maxWaitMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                throw new TimeoutException();
            }
            try {
                Thread.sleep(preWait);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            maxWaitMillis -= preWait;
            now = System.currentTimeMillis();
        }
        long deadline;
        if (maxWait.isInfinite())
            deadline = -1;
        else
            deadline = now + maxWaitMillis;
        participant.readersManager.getSEDPbuiltinPublicationsReader().waitForChanges(deadline);
        waitForChanges(deadline);
    }

    @Override
    public void waitForChanges(long deadline) throws TimeoutException {
        Iterator<WriterProxy> it = getMatched_writers().iterator();
        if (-1 == deadline)
            while (it.hasNext()) {
                ReliableWriterProxy wProxy = (ReliableWriterProxy) it.next();
                synchronized (wProxy) {
                    while (!wProxy.receivedHeartbeat
                            || wProxy.has_missing_changes())
                        try {
                            wProxy.wait();
                        } catch (InterruptedException ignored) {
                        }
                }

            }
        else {
            long now = System.currentTimeMillis();
            while (it.hasNext()) {
                ReliableWriterProxy wProxy = (ReliableWriterProxy) it.next();
                synchronized (wProxy) {
                    while ((!wProxy.receivedHeartbeat
                            || wProxy.has_missing_changes())
                            && now < deadline) { // loop also covers spurious wakeups
                        try {
                            wProxy.wait(deadline - now);
                        } catch (InterruptedException ignored) {
                        }
                        now = System.currentTimeMillis();
                    }
                }
                if (wProxy.has_missing_changes())
                    throw new TimeoutException();
            }
        }
    }

    /**
     * Sends an AckNack message to the writer with the sequence numbers it is still missing,
     * then a NackFrag message for each missing change of which some fragments were received.
     */
    public class AcknackSender implements Runnable {
        private final ReliableWriterProxy the_writer_proxy;

        public AcknackSender(ReliableWriterProxy proxy) {
            this.the_writer_proxy = proxy;
        }

        @Override
        public void run() {


            SequenceNumberSet set = the_writer_proxy.missing_changes_set();
            AckNackSubMessageImpl message;
            synchronized (acknackCountMutex) {
                message = new AckNackSubMessageImpl(
                        new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), the_writer_proxy.remoteGuid.getGuidPrefix(), true),
                        guid_t.getEntityId(), the_writer_proxy.remoteGuid.getEntityId(),
                        set,
                        acknackCount);
                acknackCount++;
            }
            message.setFinalFlag(set.getSet().length == 0);
            LOG.trace("      {} sent to {}", message, the_writer_proxy.remoteGuid);
            participant.channelsManager.sendToEntity(message, the_writer_proxy, true);
            // loop on Seq_num -> Nack fragments
            for (long seqnum : the_writer_proxy.missing_changes().toArray()) {
                DataFragHandler handler = the_writer_proxy.getFragHandler(seqnum);
                if (handler == null)
                    continue; // None of the fragments of this message has been received yet.
                NackFragSubMessageImpl nackFrag = null;
                synchronized (nackFragCountMutex) {
                    FragmentNumberSet fragSet = handler.getMissingFragments();
                    if (fragSet.getFragmentNumbers().length == 0)
                        continue; // This message is in fact complete!
                    nackFrag = new NackFragSubMessageImpl(
                            new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), the_writer_proxy.remoteGuid.getGuidPrefix(), true),
                            guid_t.getEntityId(), the_writer_proxy.remoteGuid.getEntityId(),
                            seqnum, fragSet,
                            nackFragCount);
                    nackFragCount++;
                }
                participant.channelsManager.sendToEntity(nackFrag, the_writer_proxy, true);

            }

        }
    }

}
