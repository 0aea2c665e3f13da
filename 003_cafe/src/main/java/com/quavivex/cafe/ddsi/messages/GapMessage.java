/*
 * Gap submessage accessors: a gap start sequence number and a sequence-number set listing the gap.
 */
package com.quavivex.cafe.ddsi.messages;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;

public interface GapMessage extends SizedSubMessage {

	long getGapStart();

	SequenceNumberSet getGapList();

}
