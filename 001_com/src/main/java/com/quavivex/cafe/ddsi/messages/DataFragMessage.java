package com.quavivex.cafe.ddsi.messages;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * RTPS Data Fragment message.
 * <p/>
 * The DataFrag Message is sent by a Writer to a Reader. It contains a partial
 * change of the new value of a data-object.
 * <p/>
 * DataFrag Messages are directed to one or more Readers based on the
 * EntityId-to-address mapping provided as in-line QoS.
 * <p/>
 * The DataFrag Message uses the following Submessage SubmessageElements:
 * <li>{@link MessageHeader} header to distinguish RTPS messages from other
 * packets on the same communications socket</li>
 * <li>{@link long} writerSN: The sequence number of this change</li>
 * <li>{@link ParameterList} inlineQos contains information on value of key or
 * source time stamp for change, depending on context</li>
 * <li>{@link short} fragmentSize Fragment size used for the application data</li>
 * <li>{@link String} serializedPayload which contains the serialized value of
 * the data object.</li>
 */
public interface DataFragMessage extends RtpsMessage
{
    /**
     * Each flag reports whether that element is present in this fragment.
     */
    public boolean hasKey();

    public boolean hasSerializedPayload();

    public boolean isLastFragment();

    /**
     * Returned as a signed short, so sizes above 32767 read as negative. Use & 0xFFFF to get the
     * range 0 to 65535.
     */
    public short getFragmentSize();

    /** return the sequence number of this fragment **/
    public long getSequenceNumber();

    /**
     * Both buffers are returned as ChannelBuffer and are read directly, without copying into
     * arrays.
     */
    public ChannelBuffer getInlineQos();

    /**
     * Return the serialized payload of this fragment.
     * 
     * @return the payload buffer
     */
    public ChannelBuffer getSerializedPayload();

    @Override
    public String toString();
}
