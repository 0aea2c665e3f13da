/*
 * Entity submessage giving a gap start and a set of sequence numbers.
 */
package com.quavivex.cafe.ddsi.messages;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;

public interface GapSubMessage extends EntitySubMessage{
    public long getGapStart();
    public SequenceNumberSet getGapList();
}
