/*
 * Read-only view of an acknowledgement submessage: final flag, reader sequence-number state and
 * count.
 */
package com.quavivex.cafe.ddsi.messages;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;

public interface AckNack extends EntityMessage
{
    boolean isFinalFlag();

    SequenceNumberSet getReaderSNState();

    int getCount();
}
