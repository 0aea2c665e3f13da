/*
 * Accessors for an entity submessage carrying a first sequence number and a reader sequence-number
 * set.
 */
package com.quavivex.cafe.ddsi.messages;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;

public interface HeartbeatFrag extends EntityMessage
{

    long getFirstSn();

    SequenceNumberSet getReaderSNState();

}
