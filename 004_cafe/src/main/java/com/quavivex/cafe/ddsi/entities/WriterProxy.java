/*
 * Abstract base for the local record of a remote writer, built from its GUID, locators and QoS.
 * Subclasses keep the per-sequence-number receive state through the three abstract methods.
 * Fragment reassembly handlers are stored in a map keyed by sequence number, created when first
 * needed, and accessed only through synchronized methods so that threads handling fragments of the
 * same writer do not race.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.protocol.handlers.datafragments.DataFragHandler;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

public abstract class WriterProxy extends Proxy
{
	/* used by Fragmentation stuffs */
	private TLongObjectMap<DataFragHandler> fragsHandlerManager = null;

	public WriterProxy(Locator[] unicastLocatorList, Locator[] multicastLocatorList, TLongObjectMap<Parameter<?>> QoS,
			GUID_t remoteWriterGuid)
	{
		super(remoteWriterGuid, unicastLocatorList, multicastLocatorList, QoS);
	}
	
	public abstract long available_change_max();
	
	public abstract void lost_changes_update(long seq_num);

	public abstract void received_change_set(long seq_num);

	
	/**
	 * Returns null when no handler is registered for seq_num.
	 */
	public synchronized DataFragHandler getFragHandler(long seq_num){
		if(this.fragsHandlerManager == null)
			this.fragsHandlerManager = new  TLongObjectHashMap<DataFragHandler>();
		return this.fragsHandlerManager.get(seq_num);
	}
	/**
	 * Replaces any handler already registered for the same sequence number.
	 */
	public synchronized void putFragHandler(long seq_num, DataFragHandler handler){
		if(this.fragsHandlerManager == null)
			this.fragsHandlerManager = new   TLongObjectHashMap<DataFragHandler>();
		this.fragsHandlerManager.put(seq_num, handler);
	}
	/**
	 * Removing a sequence number that has no handler changes nothing.
	 */
	public synchronized void removeFragHandler(long seq_num){
		if(this.fragsHandlerManager == null)
			this.fragsHandlerManager = new  TLongObjectHashMap<DataFragHandler>();
		this.fragsHandlerManager.remove(seq_num);
	}
	
	
	
}
