/*
 * A reader proxy that keeps no state. It ignores acknowledgements and added or removed changes,
 * reports no pending changes and a highest sequence of 0, and returns null for the sequence set,
 * missing sequences, change lookup and matched writers. Callers must therefore handle null from
 * those methods.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.data.DataFrag;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.set.TLongSet;

import java.util.Set;
import java.util.concurrent.TimeoutException;

public final class NullReaderProxy extends Reader {

    public NullReaderProxy(GUID_t guid, Locator[] unicastLocators, Locator[] multicastEntityLocators,
            TLongObjectMap<TypedParameter<?>> qos) {
        super(unicastLocators, multicastEntityLocators, qos, guid);
    }

    @Override
    final public TLongSet getSequenceSet() {
        return null;
    }

    @Override
    final public void acknowledge(long[] seqSet) {
    }

    @Override
    final public void clearChanges() {
    }

    @Override
    final public void addChange(CacheChange cache) throws TimeoutException {
    }

    @Override
    final public void removeChange(long seqNum) {
    }

    @Override
    final public long[] getMissingSequences() {
        return null;
    }

    @Override
    public final boolean containsChange(long sequenceNum) {
        // Returns true for every sequence number, so callers treat any change as already held by
        // this proxy.
        return true;
    }

    @Override
    public final CacheChange getChange(Long key) {
        return null;
    }

    @Override
    public final Set<DataFrag> getMatchedWriters() {
        return null;
    }

    @Override
    public final boolean hasPendingChanges() {
        return false;
    }

    @Override
    public final long getHighestSequence() {
        return 0;
    }
}
