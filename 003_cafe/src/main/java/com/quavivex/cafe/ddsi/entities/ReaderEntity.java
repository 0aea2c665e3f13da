/*
 * Abstract base for a reader endpoint that stores its locators, its QoS map, its history cache,
 * its events manager and the wall-clock time it was built. Subclasses supply the handlers for
 * incoming protocol messages and the blocking wait for data.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;

import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.DataFragMessage;
import com.quavivex.cafe.ddsi.messages.DataMessage;
import com.quavivex.cafe.ddsi.messages.GapMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatMessage;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;

import gnu.trove.map.TLongObjectMap;

import java.util.Collection;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.policy.QosPolicy;

public abstract class ReaderEntity extends Endpoint implements DDSIReader {

	/**
	 * Milliseconds since the epoch, taken from System.currentTimeMillis once in the constructor
	 * and never changed afterwards.
	 */
	private long creationTime;
	private boolean active;

	private void setActive(boolean active) {
		this.active = active;
	}
	final public long getCreationTime() {
		return creationTime;
	}
	private boolean isActive() {
		return active;
	}
	private void setHistoryCache(DDSIReaderHistoryCache historyCache) {
		this.historyCache = historyCache;
	}
	final public DDSIReaderHistoryCache getHistoryCache() {
		return historyCache;
	}
	/**
	 * Returns the same field as getHistoryCache, so both accessors always see the same cache.
	 */
	@Override
	public DDSIReaderHistoryCache getCache() {
		return historyCache;
	}
	protected boolean terminate;
	protected DDSIReaderEventsManager eventsManager;
	protected DDSIReaderHistoryCache historyCache;

	/**
	 * The locators and the QoS map are stored on inherited fields by reference, so later changes
	 * the caller makes to them show through this reader.
	 */
	public ReaderEntity(Guid guid, Locator[] unicastLocatorList, boolean active,
			TLongObjectMap<PidValue<?>> qos, DomainEntities<?, ?, ?> domainEntities, DDSIReaderHistoryCache historyCache,
					DDSIReaderEventsManager eventsManager){
		super(guid, domainEntities);
		
		this.unicastLocatorList = unicastLocatorList;
		this.active = active;
		this.QoS = qos;
		this.historyCache = historyCache;
		this.eventsManager = eventsManager;


		this.creationTime = System.currentTimeMillis();

	}
	
	public  abstract void handleData(DataMessage msg);

	public  abstract void handleGap(HeartbeatMessage heartbeat);

	public abstract void handleHeartbeat(GapMessage gap);

	public abstract void handleAckNack(DataFragMessage dataFrag);

	public abstract void handleInfo(HeartbeatFragMessage heartbeatFrag);
	
	public static void terminate() {
		
	}

	public abstract void waitForData(long timeout) throws TimeoutException;

	@Override
	public void setQoS(
			Collection<? extends QosPolicy> qosPolicyCollection) {
		
	}

	/**
	 * Returns the stored map itself, so changes made through the result alter this reader's QoS.
	 */
	@Override
	public TLongObjectMap<PidValue<?>> getQoS() {
		return QoS;
	}

	
	
}
