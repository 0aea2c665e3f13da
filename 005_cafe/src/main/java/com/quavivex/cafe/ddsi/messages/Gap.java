/*
 * Accessors for a gap submessage: final and liveliness flags, gap range and count.
 */
package com.quavivex.cafe.ddsi.messages;

public interface Gap extends EntityMessage
{
    boolean isFinalFlag();

    boolean isLivelinessFlag();

    long getGapStart();

    long getGapEnd();

    long getCount();
}
