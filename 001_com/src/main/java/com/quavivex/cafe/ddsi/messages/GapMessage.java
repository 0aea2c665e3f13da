package com.quavivex.cafe.ddsi.messages;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;

/**
 * GAP message. RTPS GAP message.
 * <p/>
 * <p>
 * The Gap Message is sent by a DDSI Writer to one or more DDSIReaders
 * destinations. It indicates to the Reader(s) that a set of sequence numbers is
 * irrelevant to them (the set of sequence numbers may be contiguous, or it may
 * be specified as a bitmap) and will no longer be sent by the writer.
 * </p>
 * The Gap Message uses the following Submessage SubmessageElements.
 * <li>{@link MessageHeader} header to distinguish RTPS messages from other
 * packets on the same communications socket</li>
 * <li>{@link long} gapStart: the first sequence number that is irrelevant (see
 * above)</li>
 * <li>{@link SequenceNumberSet} gapList: contains the set of irrelevant changes
 * starting at "gapLlistBase" (see above).</li>
 */
public interface GapMessage extends RtpsMessage
{
    public boolean isFinal();

    /**
     * Despite the getter's name, this returns the gap list as a SequenceNumberSet.
     */
    public SequenceNumberSet getTimestamp();

    /**
     * Unlike the other message counts, this one is an int.
     */
    public int getCount();

}
