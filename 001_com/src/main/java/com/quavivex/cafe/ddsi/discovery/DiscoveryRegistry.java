/*
 * Declares a registry of ReaderBase entities looked up by an integer key, alongside a local
 * participant and a local entity. It also takes raw message bytes and can be terminated.
 */
package com.quavivex.cafe.ddsi.discovery;

import com.quavivex.cafe.ddsi.entities.ReaderBase;
import com.quavivex.cafe.ddsi.entities.WriterBase;

import java.util.Collection;

public interface DiscoveryRegistry
{
    public WriterBase getLocalParticipant();

    public ReaderBase getLocalEntity();

    public void addEntity(ReaderBase reader);

    public ReaderBase getEntity(int key);

    public Collection<ReaderBase> getEntities();

    public void handleMessage(byte[] data);

    public void terminate();

}
