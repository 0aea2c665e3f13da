/*
 * Accessors for an entity submessage carrying a timestamp value, a timestamp held as a
 * FragmentNumberSet, and a count.
 */
package com.quavivex.cafe.ddsi.messages;

import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberSet;

public interface InfoTimestamp extends EntityMessage
{
    long getTimestampValue();

    FragmentNumberSet getTimestamp();

    long getCount();

}
