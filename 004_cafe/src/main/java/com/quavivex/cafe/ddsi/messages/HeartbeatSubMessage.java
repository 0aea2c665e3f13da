/*
 * Entity submessage giving final and liveliness flags, first and last sequence numbers, and a
 * count.
 */
package com.quavivex.cafe.ddsi.messages;

public interface HeartbeatSubMessage extends EntitySubMessage{

    public boolean getFinalFlag();
    public boolean getLivelinessFlag();
    public long getFirstSN();
    public long getLastSN();
    public long getCount();
    
}
