/*
 * Accessors for a heartbeat submessage: writer sequence number, last fragment number and count.
 */
package com.quavivex.cafe.ddsi.messages;

public interface Heartbeat extends EntityMessage
{
    long getWriterSn();

    long getLastFragmentNum();

    long getCount();

}
