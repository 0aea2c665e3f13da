/*
 * Entity submessage giving a writer sequence number, a last fragment number and a count.
 */
package com.quavivex.cafe.ddsi.messages;

public interface HeartbeatFragSubMessage extends EntitySubMessage {
    public long getWriterSN();
    public long getLastFragmentNum();
    public long getCount();
}
