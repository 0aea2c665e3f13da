/*
 * Best-effort reader that keeps per-writer state and drops samples that arrive late or repeated. A
 * change is accepted only if its sequence number is at least one past the highest the writer proxy
 * reports as available. An accepted change is pushed to the history cache and marked received on
 * the proxy, and a jump past the expected number is reported to the proxy as lost changes. The
 * proxy's monitor is held throughout, so concurrent deliveries from one writer are checked and
 * recorded one at a time.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.mem.MemManager;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

public class StatefulBesteffortReader extends BestEffortReader {

    public StatefulBesteffortReader(final GUID_t Guid_t, final Locator[] defaultUnicastLocatorList,
                                    final Locator[] defaultMulticastLocatorList, final int topicKind, final boolean expectsInLineQos,
                                    final TLongObjectMap<Parameter<?>> QoS, final AbstractDiscoveryParticipant<?, ?, ?> parentParticipant, final DDSIReaderHistoryCache cache,
                                    final DDSIReaderEventsManager eventsManager) {
        super(Guid_t, defaultUnicastLocatorList, defaultMulticastLocatorList, topicKind, expectsInLineQos, QoS, parentParticipant,
                cache, eventsManager);
    }


    @Override
    public void manageCacheChange(final CacheChange a_change, final WriterProxy writer_proxy) {
        synchronized (writer_proxy) {
            // Example: available max 10 gives expected 11; seq 11 is stored, seq 14 is stored and
            // lost_changes_update(14) runs since 11 to 13 were skipped, and seq 9 is rejected.
            final long expected_seq_num = writer_proxy.available_change_max() + 1;
            if (a_change.sequenceNumber >= expected_seq_num) {
                try {
                    // If pushing throws, the received and lost updates below are skipped, so the
                    // proxy does not record the change.
                    this.pushChangeToCache(a_change);
                    writer_proxy.received_change_set(a_change.sequenceNumber);
                    if (a_change.sequenceNumber > expected_seq_num)
                        writer_proxy.lost_changes_update(a_change.sequenceNumber);
                } catch (final Exception e) {
                }
            } else {
                // A rejected change is not cached; its writer GUID is handed to
                // MemManager.deleteGuid_t.
                MemManager.deleteGuid_t(a_change.writerGuid);
            }
        }
    }
}
