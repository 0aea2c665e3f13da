/*
 * Declares a discovery component that exposes a participant writer and a state reader. It
 * registers participants and writers under a topic name, finds participants by integer id, takes
 * raw message bytes and can be terminated.
 */
package com.quavivex.cafe.ddsi.discovery;

import com.quavivex.cafe.ddsi.entities.ReaderBase;
import com.quavivex.cafe.ddsi.entities.WriterBase;

import org.omg.dds.core.InstanceHandle;

public interface DiscoveryHandler
{
    public WriterBase getParticipant();

    public ReaderBase getState();

    public void addParticipant(WriterBase participant);

    public WriterBase findParticipant(int participantId);

    public void register(final WriterBase writer, final InstanceHandle proxyParticipantIH, final String topicName);

    public void handleMessage(byte[] data);

    public void terminate();
}
