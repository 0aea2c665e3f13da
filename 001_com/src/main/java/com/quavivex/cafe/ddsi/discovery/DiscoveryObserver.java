/*
 * Declares access to a participant writer and an entity reader, plus termination.
 */
package com.quavivex.cafe.ddsi.discovery;

import com.quavivex.cafe.ddsi.entities.ReaderBase;
import com.quavivex.cafe.ddsi.entities.WriterBase;

public interface DiscoveryObserver
{
    public WriterBase getParticipant();

    public ReaderBase getEntity();

    public void terminate();
}
