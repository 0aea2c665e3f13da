package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;

import gnu.trove.map.TLongObjectMap;

/**
 * This class is the RTPS representation of discovered remote Writer for non reliable Readers
 * The RemoteWriterProxy is part of the list of remote Writers and manage the sequence of remote changes
 */
public final class RemoteWriterProxy extends Writer {
    /* The variable maxSeqNum contains the sequence number of the latest change known of this writer. */
    long maxSeqNum = Long.MIN_VALUE;

    /**
     * Constructor
     */
    public RemoteWriterProxy(GUID_t guid, Locator[] unicastLocs, Locator[] multicastLocs, TLongObjectMap<TypedParameter<?>> qos) {
        // maxSeqNum starts at Long.MIN_VALUE, so the first sequence number seen always becomes the
        // latest.
        super(unicastLocs, multicastLocs, qos, guid);
    }

    /**
     * Returns the last known sequence number of this writer.
     *
     * @return latestSequence: the last known sequence change from the writer
     */
    @Override
    public final synchronized long getLatestSequence() {
        // Returns Long.MIN_VALUE until a change or DATA has been recorded.
        return maxSeqNum;
    }

    /**
     * This method is called when a new change from this writer is inserted to the Reader cache
     * if the sequence number is higher than the previous known as latest one, this will be updated
     */
    @Override
    public final synchronized void onNewChange(long seqNumber) {
        // The value only ever grows: receiving 5 and then 3 leaves 5.
        if (seqNumber > maxSeqNum) {
            maxSeqNum = seqNumber;
        }
    }


    @Override
    /**
     * This method should be called when a DATA is received for a Reader with non-reliable contract.
     * The latest known sequence number is updated if the provided one is higher.
     *
     * @param seq the sequence number of the received DATA
     */
    public final synchronized void tryRemoveChange(long seq) {
        // Updates the latest known sequence number the same way as onNewChange; nothing is
        // actually removed.
        if (seq > maxSeqNum) {
            maxSeqNum = seq;
        }
    }
}
