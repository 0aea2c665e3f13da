package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.mem.MemManager;
import com.quavivex.cafe.ddsi.messages.DataFragSubMessage;
import com.quavivex.cafe.ddsi.messages.DataSubMessage;
import com.quavivex.cafe.ddsi.messages.GapSubMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragSubMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatSubMessage;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.protocol.handlers.datafragments.DataFragHandler;
import com.quavivex.cafe.ddsi.utils.CheckData;

import gnu.trove.map.TLongObjectMap;

import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;

/**
 * Best-effort reader: heartbeats, gaps and heartbeat-frags are ignored and both waits return at
 * once, so no repair or acknowledgement happens. The only protocol work here is fragment
 * reassembly.
 */
public abstract class BestEffortReader extends Reader {

    public BestEffortReader(GUID_t Guid_t,
            Locator[] defaultUnicastLocatorList,
            Locator[] defaultMulticastLocatorList, int topicKind,
            boolean expectsInLineQos, TLongObjectMap<Parameter<?>> QoS,
            AbstractDiscoveryParticipant<?, ?, ?> parentParticipant,
            DDSIReaderHistoryCache cache,
            DDSIReaderEventsManager eventsManager) {

        super(Guid_t,
                defaultUnicastLocatorList,
                defaultMulticastLocatorList,
                1, // best-effort reliability kind
                topicKind,
                expectsInLineQos,
                QoS,
                parentParticipant,
                cache,
                eventsManager);

    }

    @Override
    public void treatHeartbeatSubMessage(HeartbeatSubMessage message) {
        // nothing
    }

    @Override
    public void treatGapSubMessage(GapSubMessage message) {
        // nothing
    }

    @Override
    public void treatHeartbeatFragSubMessage(HeartbeatFragSubMessage message) {
        // nothing
    }

    /**
     * Synchronized so that two fragments of one sample arriving together cannot both create a
     * handler or both deliver the reassembled data.
     */
    @Override
    public synchronized void treatDataFragSubMessage(final DataFragSubMessage dataFrag) {
        // 1. Check if the remote writer from which the message originates has
        // an associated writer_proxy
        GUID_t writerGuid = MemManager.newGuid_t(dataFrag.getGuidPrefix(), dataFrag.getWriterId());
        WriterProxy writer_proxy = matched_writer_lookup(writerGuid);

        // Fragments from writers that are not matched to this reader are dropped, with only a
        // trace log.
        if (writer_proxy != null) {
            if (!CheckData.checkDataFrag(dataFrag)) {
                LOG.warn("Local Reader {} received an invalid DataFrag message from Writer {}: {}",
                        this.guid_t,
                        writerGuid,
                        dataFrag);
                MemManager.deleteGuid_t(writerGuid);
                return;
            }

            // 2. Access the correct fragment handler of the received
            // DataFragment
            long sequenceNumber = dataFrag.getWriterSN();
            LOG.trace("Treat DataFragSubMessage" + dataFrag.toString());
            // Get the correspondent DataFragHandler associated to writer
            // identifed by writer_guid
            DataFragHandler handler = writer_proxy.getFragHandler(sequenceNumber);

            // 3. Add the fragment to the corresponding frag handler managed by
            // writer_proxy
            if (handler == null) {
                // create new fragment handler for data identified with
                // sequenceNumber if such handler does not already exist
                // and add it to the list of managed fragments.
                handler = new DataFragHandler();
                // Handlers are keyed by writer sequence number, so fragments of different samples
                // from one writer reassemble separately.
                writer_proxy.putFragHandler(sequenceNumber, handler);
            }

            // Now that the fragment handler for the DataSubMessage is created
            // (if not existing) add the received fragment to handler
            handler.addFragment(dataFrag);

            // 4. Check if all the fragments are present
            if (handler.isDataReady()) {
                // All fragments have been received and the data is available
                DataSubMessage data = handler.getData();

                // A null result after isDataReady means reassembly failed, and the sample is
                // dropped, not retried. In both cases the handler is removed afterwards, so a
                // later fragment with the same sequence number starts a new handler.
                if (data != null) {
                    LOG.trace("Reader {} : Data recomposition successful",
                            this.guid_t);
                    // Treat data
                    this.treatDataSubMessage(data);
                } else {
                    LOG.warn("Local Reader {} failed to re-compose fragmented message from remote Writer {}",
                            this.guid_t,
                            writerGuid);
                }
                // Remove fragment handler from list
                writer_proxy.removeFragHandler(sequenceNumber);
            } else {
                LOG.trace("Reader {} : Fragments from {} still missing to recompose data",
                        this.guid_t,
                        writerGuid);
            }
        } else {
            LOG.trace("Reader {} : DataFrag  received from {} : writer_proxy not found",
                    this.guid_t,
                    writerGuid);
        }
        // Gives back the GUID taken from MemManager at the top of the method.
        MemManager.deleteGuid_t(writerGuid);
    }

    @Override
    public void waitForHistoricalData(
            final Duration maxWait) throws TimeoutException {
        // nothing
    }

    @Override
    public void waitForChanges(
            final long deadline) throws TimeoutException {
        // nothing
    }

}
