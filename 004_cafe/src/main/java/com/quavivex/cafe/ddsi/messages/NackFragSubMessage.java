/*
 * Entity submessage giving a writer sequence number, a fragment number set and a count.
 */
package com.quavivex.cafe.ddsi.messages;

import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberSet;

public interface NackFragSubMessage extends EntitySubMessage{
    
    public long getWriterSN();
    public FragmentNumberSet getFragmentNumberState();
    public long getCount();
}
