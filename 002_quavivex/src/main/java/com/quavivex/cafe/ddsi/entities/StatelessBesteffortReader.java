/*
 * Best-effort reader that hands every change straight to the history cache, ignoring the writer
 * proxy; the constructor passes all its arguments unchanged to BestEffortReader.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

public class StatelessBesteffortReader extends BestEffortReader {

    public StatelessBesteffortReader(GUID_t Guid_t, Locator[] defaultUnicastLocatorList, Locator[] defaultMulticastLocatorList, int topicKind, boolean expectsInLineQos, TLongObjectMap<Parameter<?>> QoS, AbstractDiscoveryParticipant<?, ?, ?> parentParticipant, DDSIReaderHistoryCache cache, DDSIReaderEventsManager eventsManager) {
        super(Guid_t, defaultUnicastLocatorList, defaultMulticastLocatorList, topicKind, expectsInLineQos, QoS, parentParticipant, cache, eventsManager);
    }

    /**
     * No sequence-number comparison or out-of-order list is used here, unlike the reliable reader.
     */
    @Override
    public void manageCacheChange(final CacheChange a_change, WriterProxy writer_proxy) {
        pushChangeToCache(a_change);
    }
}
