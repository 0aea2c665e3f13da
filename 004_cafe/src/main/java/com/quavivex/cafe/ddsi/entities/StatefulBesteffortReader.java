/*
 * Receives samples from matched remote writers without any repair, as a best-effort reader. Each
 * DATA submessage from a known writer proxy becomes a cache change. Its fields are filled from the
 * inline QoS, and the writer's ownership strength is used if none was given. The change is kept
 * only if its sequence number is at or beyond the next one expected, and a jump ahead is reported
 * to the proxy as lost changes. DATA_FRAG fragments are collected per sequence number and, once
 * complete, are passed through the same data path. Heartbeats, gaps, heartbeat-frags and the wait
 * methods do nothing.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.core.TimeImpl;
import com.quavivex.cafe.ddsi.entities.data.InternalData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.mem.MemManager;
import com.quavivex.cafe.ddsi.messages.DataFragSubMessage;
import com.quavivex.cafe.ddsi.messages.DataSubMessage;
import com.quavivex.cafe.ddsi.messages.GapSubMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragSubMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatSubMessage;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListSerializer;
import com.quavivex.cafe.ddsi.protocol.handlers.datafragments.DataFragHandler;
import com.quavivex.cafe.ddsi.utils.CheckData;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.VendorIdHelper;

import gnu.trove.map.TLongObjectMap;

import java.util.concurrent.TimeoutException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.OwnershipStrength;
import org.slf4j.Logger;

public class StatefulBesteffortReader extends StatefulReader {
    private static final Logger LOG = Loggers.LOGGER_MESSAGES;
    public StatefulBesteffortReader(GUID_t Guid_t, Locator[] defaultUnicastLocatorList, Locator[] defaultMulticastLocatorList, int topicKind, boolean expectsInLineQos, TLongObjectMap<Parameter<?>> QoS, AbstractDiscoveryParticipant<?, ?, ?> parentParticipant, DDSIReaderHistoryCache cache, DDSIReaderEventsManager eventsManager) {
        super(Guid_t, defaultUnicastLocatorList, defaultMulticastLocatorList, 1, topicKind, expectsInLineQos, QoS, parentParticipant,cache, eventsManager);
    }

    @Override
    public synchronized void treatDataSubMessage(DataSubMessage message) {
        // On the matched path this GUID becomes the change's writerGuid and is returned to
        // MemManager only when the change is discarded as old. It is also deleted when no proxy
        // matches.
        GUID_t writerGuid = MemManager.newGuid_t(message.getGuidPrefix(), message.getWriterId());
        // Only writers already matched to this reader are accepted; data from any other writer is
        // dropped.
        WriterProxy writer_proxy = matched_writer_lookup(writerGuid);
        if (writer_proxy != null) {
            CacheChange a_change = new CacheChange(participant.getConfig());
            // Two times are kept: the local arrival time and the writer's time taken from the
            // message's receiver context.
            a_change.reader_timestamp = TimeImpl.GetCurrentTime();
            a_change.writer_timestamp = message.getContext().timestamp;
            a_change.writerGuid = writerGuid;
            a_change.context = message.getContext();
            a_change.setKind(ChangeKind_t.ALIVE);


            if (message.getInlineQosFlag()) {
                // Rewinds the inline QoS so parsing starts at the first parameter; the
                // friend-vendor flag from the source vendor id is passed to the parameter reader.
                message.getInlineQos().resetReaderIndex();
                ChannelBuffer inlineQosBuffer = ChannelBuffers.wrappedBuffer(message.getInlineQos());
                ParameterListSerializer.read(inlineQosBuffer, a_change, CacheChange.paramSetters, VendorIdHelper.isFriendVendor(message.getContext().sourceVendorIdMajor, message.getContext().sourceVendorIdMinor));
            }

            // Strength given in the inline QoS wins; otherwise parameter 0x0006 of the writer
            // proxy's QoS supplies it, and if neither exists it stays null.
            if (a_change.strength == null) {
                if (writer_proxy.getQoS() != null) {
                    // 0x0006: ownership strength parameter id
                    @SuppressWarnings("unchecked")
                    Parameter<OwnershipStrength> ownershipStrengthParam = (Parameter<OwnershipStrength>) writer_proxy.getQoS().get(0x0006L);
                    if (ownershipStrengthParam != null)
                        a_change.strength = ownershipStrengthParam.getValue();
                }
            }

            a_change.sequenceNumber = message.getWriterSN();
            a_change.setData_value(new InternalData(message.getInlineQos(), message.getPayload()));

            synchronized (writer_proxy) {
                // Example: with available_change_max 10 the expected number is 11. Number 11 is
                // stored. Number 14 is stored and lost_changes_update(14) is called for the
                // skipped 11 to 13. Number 10 or lower is dropped and its GUID freed. Holding the
                // proxy's lock makes the check and the update one step.
                long expected_seq_num = writer_proxy.available_change_max() + 1;
                if (a_change.sequenceNumber >= expected_seq_num) {
                    try {
                        // The change is marked received only after the cache accepts it, so if
                        // add_change throws, neither received_change_set nor lost_changes_update
                        // runs.
                        getReader_cache().add_change(a_change);
                        writer_proxy.received_change_set(a_change.sequenceNumber);
                        if (a_change.sequenceNumber > expected_seq_num)
                            writer_proxy.lost_changes_update(a_change.sequenceNumber);
                    } catch (Exception e) {
                        // a change the cache refuses is dropped
                    }
                } else {
                    MemManager.deleteGuid_t(writerGuid);
                }
            }

            if (LOG.isDebugEnabled())
                LOG.trace("Reader {} : Data {} received from {}", guid_t, message.getWriterSN(), writerGuid);
        } else {
            LOG.trace("Reader {} : Data      received from {} : writer_proxy not found", guid_t, writerGuid);
            MemManager.deleteGuid_t(writerGuid);
        }
    }

    /**
     * Empty because a best-effort reader only applies the sequence check in treatDataSubMessage;
     * it never answers heartbeats or processes gaps.
     */
    @Override
    public void treatHeartbeatSubMessage(HeartbeatSubMessage message) {

    }

    @Override
    public void treatGapSubMessage(GapSubMessage message) {

    }

    @Override
    public void treatHeartbeatFragSubMessage(HeartbeatFragSubMessage message) {

    }

    @Override
    public synchronized void treatDataFragSubMessage(DataFragSubMessage dataFrag) {

        // This GUID is only for the proxy lookup: every path frees it, at the invalid-fragment
        // return or at the end. The rebuilt sample gets its own GUID in treatDataSubMessage.
        GUID_t writerGuid = MemManager.newGuid_t(dataFrag.getGuidPrefix(), dataFrag.getWriterId());
        WriterProxy writer_proxy = matched_writer_lookup(writerGuid);
        if (writer_proxy != null) {
            // A malformed fragment is rejected before any handler is created, so it never joins a
            // partial sample.
            if (!CheckData.checkDataFrag(dataFrag)) {
                LOG.warn("Local Reader {} received an invalid DataFrag message from Writer {}: {}",
                        guid_t, writerGuid, dataFrag);
                MemManager.deleteGuid_t(writerGuid);
                return;
            }
            long sequenceNumber = dataFrag.getWriterSN();
            LOG.trace("Treat DataFragSubMessage"+dataFrag.toString());
            // One handler per sequence number is kept on the writer proxy, so fragments of
            // different samples from the same writer are assembled independently.
            DataFragHandler handler = writer_proxy.getFragHandler(sequenceNumber);
            if(handler == null){
                handler = new DataFragHandler();
                writer_proxy.putFragHandler(sequenceNumber,handler);
            }
            handler.addFragment(dataFrag);

            // The handler is removed whether or not recomposition succeeds, so a fragment for that
            // number arriving later starts a new handler.
            if(handler.isDataReady()){
                DataSubMessage data = handler.getData();
                if(data != null){
                    LOG.trace("Reader {} : Data recomposition successful",guid_t);
                    // The rebuilt message passes through the normal data path and its sequence
                    // check; calling it here re-enters this reader's own lock.
                    treatDataSubMessage(data);
                }else{
                    LOG.warn("Local Reader {} failed to re-compose fragmented message from remote Writer {}",
                             guid_t, writerGuid);
                }
                writer_proxy.removeFragHandler(sequenceNumber);
            }else{
                LOG.trace("Reader {} : Fragments from {} still missing to recompose data",guid_t,writerGuid);
            }

        } else {
            LOG.trace("Reader {} : DataFrag  received from {} : writer_proxy not found", guid_t, writerGuid);
        }
        MemManager.deleteGuid_t(writerGuid);
    }

    /**
     * Both waits return at once without blocking or throwing.
     */
    @Override
    public void waitForHistoricalData(Duration maxWait) throws TimeoutException {

    }

    @Override
    public void waitForChanges(long deadline) throws TimeoutException {

    }

}
