package com.quavivex.cafe.ddsi.messages;

import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberState;

/**
 * Acknack message.
 * <p/>
 * The AckNack Message is sent by a DDSI Reader to a DDSI Writer.
 * <p/>
 * It provides information on the state of the DDSI Reader to the writer.
 * <code>
 * readerSNState.base
 * </code> provides the most recent
 * sequence number received by the reader. It implicitly acknowledges all
 * changes up to readerSNState.base. In addition,
 * <code>readerSNState.bitmap</code> provides a bitmap of the
 * sequence numbers received after that (canonical) sequence number. A set bit
 * indicates that the writer does not have the corresponding data yet, and
 * should resend it.
 *
 * The AckNack Message uses the following Submessage SubmessageElements:
 * <li>{@link MessageHeader} header to distinguish RTPS messages from other
 * packets on the same communications socket</li>
 *
 * <li>{@link SequenceNumberState} readerSNState Contains the reader's ACK/NACK
 * related information: the base value of the SequenceNumberState and the
 * bitmap. The "base" is one greater than the highest sequence number received
 * at this point by the data reader. (If "base" is one, this indicates that no
 * data has been received yet.). An empty bitmap (one with an "numBits" of 0)
 * indicates that the reader has not received any sequence numbers higher than
 * "base − 1"; non-empty bitmap indicate that the reader has not yet received
 * the change corresponding to those set bits.</li>
 * <li>{@link Count} count Enumerates this acknowledgment message, identifies
 * duplicates in the case of message duplication</li>
 */
public interface AckNackMessage extends RtpsMessage
{
    /**
     * sequence number of first change for which no ack has been sent
     *
     * @return sequence number
     */
    public long getBaseSequenceNumber();

    /**
     * bitmap of fragment numbers which have not been received
     *
     * @return FragmentNumberState
     */
    public FragmentNumberState getSequenceNumberSet();

    /**
     * Counter enumerating this acknowledgment message.
     *
     * @return long
     */
    public long getCount();

}
