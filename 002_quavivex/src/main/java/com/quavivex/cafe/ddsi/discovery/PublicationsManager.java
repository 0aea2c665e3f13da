/*
 * Contract for the component that holds the builtin SEDP publications writer and subscriptions
 * reader, registers and updates local writers by entity key, drops remote readers by GUID prefix,
 * and shuts down.
 */
package com.quavivex.cafe.ddsi.discovery;

import com.quavivex.cafe.ddsi.entities.Reader;
import com.quavivex.cafe.ddsi.entities.Writer;

import org.omg.dds.core.InstanceHandle;

public interface PublicationsManager {

	public Writer getSEDPbuiltinPublicationsWriter();

	public Reader getSEDPbuiltinSubscriptionsReader();
	
	public void addWriter(Writer writer);
	
	public Writer getWriter(int entityKey);
	
	public void update_writer(Writer writer, InstanceHandle ih, String topic_name);
	
	public void removeAllRemoteReaders(byte[] guidPrefix);
	
    public void terminate();
}
