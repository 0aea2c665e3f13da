/*
 * A reader that hands a change on only when its sequence number is not older than what the source
 * writer proxy has already recorded. It also updates that proxy's bookkeeping.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;

import gnu.trove.map.TLongObjectMap;

public class ReliableReader extends FragmentAwareReader {

    public ReliableReader(GUID_t g, TLongObjectMap<TypedParameter<?>> qos, DdsiParticipant<?, ?, ?> outer,
            DDSIReaderHistoryCache rhc, DDSIReaderEventsManager eventsManager) {
        super(g, false, qos, outer, rhc, eventsManager);
    }

    @Override
    public final void handleChange(CacheChange change, Writer source) {
        // Locks the writer proxy so that the sequence check and the updates happen together for
        // other code that locks the same proxy.
        synchronized (source) {
            // For example, if the latest sequence is 10, change 9 is dropped. Change 11 is routed
            // and removed. Change 13 is routed and removed, and onNewChange(13) is also called.
            long firstProcessedSeq = source.getLatestSequence() + 1;
            if (change.sequenceNumber >= firstProcessedSeq) {
                // Any exception ends processing of this change silently, so later steps for it are
                // skipped.
                try {
                    this.routeChange(change);
                    source.tryRemoveChange(change.sequenceNumber);
                    if (change.sequenceNumber > firstProcessedSeq) {
                        source.onNewChange(change.sequenceNumber);
                    }
                } catch (Exception e) {
                    // Errors while routing the change are ignored.
                }
            }

        }
    }
}
