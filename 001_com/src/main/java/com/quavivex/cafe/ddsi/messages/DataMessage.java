package com.quavivex.cafe.ddsi.messages;

/**
 * DATA message.
 * <p/>
 * The Data Message is sent by a DDSI Writer to a DDSI Reader. It contains
 * change-related information, such as new values for data-objects (state), and
 * changes in instance state (such as dispose and unregister events). Data
 * Submessages are directed to one or more DDSI Readers based on the
 * EntityId-to-address mapping provided as in-line QoS. The Data Message uses
 * the following Submessage SubmessageElements:
 * <li>{@link MessageHeader} header to distinguish RTPS messages from other
 * packets on the same communications socket</li>
 * <li>{@link long} sn The sequence number of this change</li>
 * <li>{@link ChangeForReader} reader information on destination of message</li>
 * <li>{@link ParameterList} inlineQos contains information on value of key or
 * source time stamp for change, depending on context</li>
 * <li>{@link SerializedData} data which contains the serialized value of the
 * data object</li>
 */
public interface DataMessage extends RtpsMessage
{
    /**
     * These report whether the inline QoS and data elements are present in this message.
     */
    public boolean hasInlineQos();

    public boolean hasData();

    /**
     * Both sequence numbers are 64-bit values. The interface does not define how the two differ.
     */
    public long getSequenceNumber();

    public long getWriterSequenceNumber();

    /**
     * A long here, whereas GapMessage exposes its count as an int.
     */
    public long getCount();
}
