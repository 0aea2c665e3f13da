/*
 * Abstract remote writer entity built from unicast and multicast locators, a QoS map and a Guid
 * passed to RemoteEntity. Subclasses track changes by sequence number, acknowledge them, send
 * heartbeats and report pending ids and matched readers.
 */
package com.quavivex.cafe.ddsi.entities;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.set.TLongSet;

import java.util.Set;
import java.util.concurrent.TimeoutException;

import com.quavivex.cafe.ddsi.entities.data.DataFragment;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;

public abstract class WriterEntity extends RemoteEntity {

	/**
	 * Not set by the constructor, so it stays false until a subclass assigns it.
	 */
	protected boolean expectsInlineQos;

	public WriterEntity(Locator[] unicastLocators, Locator[] multicastLocators, TLongObjectMap<PidValue<?>> qos, Guid guid){
		super(guid, unicastLocators, multicastLocators, qos);
	}
		
	public abstract TLongSet getSeqNumbers();
	
	public abstract void acknowledgeChanges(long[] seqNumbers);

	public abstract void sendHeartbeat();

	public abstract void addChange(CacheChange change) throws TimeoutException;

	public abstract void removeChange(long seqNumber);

	public abstract long[] getPendingIds();

	public abstract long getLastSequenceNumber();

	public abstract boolean hasChange(long seqNumber);

	public abstract CacheChange getChange(Long seqNumber);

	public abstract Set<DataFragment> getMatchedReaders();

	public abstract boolean isRunning();


}
