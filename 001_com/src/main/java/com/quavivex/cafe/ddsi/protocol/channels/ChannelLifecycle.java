/*
 * Declares start, stop, pause and resume operations for a channel component.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

public interface ChannelLifecycle {
    public void start();
    public void stop();
    public void pause();
    public void resume(); 
}
