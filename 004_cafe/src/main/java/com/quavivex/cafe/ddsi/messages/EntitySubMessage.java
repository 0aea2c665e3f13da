/*
 * Submessage addressed by reader and writer entity ids, both settable.
 */
package com.quavivex.cafe.ddsi.messages;

public interface EntitySubMessage extends SubMessage{
    
    public int getReaderId();
    public int getWriterId();
    
    public void setReaderId(int rid);
    public void setWriterId(int wid);

}
