/*
 * Gives access to a discovery Writer and a WriterProxyManager, and offers terminate to shut
 * discovery down.
 */
package com.quavivex.cafe.ddsi.discovery;

import com.quavivex.cafe.ddsi.entities.Writer;
import com.quavivex.cafe.ddsi.entities.WriterProxyManager;

public interface DiscoveryControl
{
    Writer getPublisher();
    WriterProxyManager getSubscriber();
    void terminate();
    
}
