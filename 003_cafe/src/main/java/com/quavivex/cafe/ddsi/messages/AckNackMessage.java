/*
 * Read-only view of an AckNack submessage: final flag, reader sequence-number state, and count.
 */
package com.quavivex.cafe.ddsi.messages;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;

public interface AckNackMessage extends SizedSubMessage{

	boolean isFinalFlagSet();

	SequenceNumberSet getReaderSNState();

	int getCount();

}
