/*
 * Counterpart contract for local readers: it holds the builtin SEDP subscriptions writer and
 * publications reader, looks up readers by entity key, drops remote writers by GUID prefix, and
 * shuts down.
 */
package com.quavivex.cafe.ddsi.discovery;

import com.quavivex.cafe.ddsi.entities.Reader;
import com.quavivex.cafe.ddsi.entities.Writer;

import java.util.Collection;

public interface SubscriptionsManager {

	public Writer getSEDPbuiltinSubscriptionsWriter();
	
	public Reader getSEDPbuiltinPublicationsReader();

	public void addReader(Reader reader);

	public Reader getReader(int entityKey);
	
	public Collection<Reader> getReaders();
	
	public void removeAllRemoteWriters(byte[] guidPrefix);
	
    public void terminate();
}
