/*
 * Submessage accessors for one sequence number, a fragment-number set belonging to it, and a
 * count.
 */
package com.quavivex.cafe.ddsi.messages;

import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberSet;

public interface SequenceRangeMessage extends SizedSubMessage {

	long getSequenceNumber();

	FragmentNumberSet getSequenceRange();

	long getCount();

}
