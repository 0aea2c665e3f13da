/*
 * Abstract view of a remote reader endpoint, passing its GUID, locators and QoS to
 * RemoteEndpointInfo and leaving subclasses to track which change sequence numbers this reader
 * has, is missing or has acknowledged.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.data.DataFrag;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.set.TLongSet;

import java.util.Set;
import java.util.concurrent.TimeoutException;

public abstract class Reader extends RemoteEndpointInfo {

	/**
	 * Not set by the constructor, so it stays false until a caller assigns it.
	 */
	public boolean expectsInlineQos;

	/**
	 * Argument order differs from the superclass constructor, which takes the GUID first.
	 */
	public Reader(Locator[] uniLoc, Locator[] multiLoc,TLongObjectMap<TypedParameter<?>> qos, GUID_t remoteGUID)  {
		super(remoteGUID, uniLoc, multiLoc, qos);
	}

	public abstract TLongSet getSequenceSet();
	public abstract void acknowledge(long[] in);
	public abstract void clearChanges();
	public abstract void addChange(CacheChange ch) throws TimeoutException;
	public abstract void removeChange(long seqNumber);
	public abstract long[] getMissingSequences();
	public abstract long getHighestSequence();
	public abstract boolean containsChange(long seqNumber);
	public abstract CacheChange getChange(Long seqNumber);
	public abstract Set<DataFrag> getMatchedWriters();
	public abstract boolean hasPendingChanges();
	
}
