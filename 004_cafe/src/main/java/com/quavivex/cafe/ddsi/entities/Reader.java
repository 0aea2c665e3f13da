/*
 * Reader is the abstract base for local DDSI reader endpoints. The constructor fixes the locators,
 * reliability level, topic kind, QoS map, history cache, events manager and creation time.
 * Subclasses supply handling for each incoming submessage kind (DATA, HEARTBEAT, GAP, DATA_FRAG,
 * HEARTBEAT_FRAG) and the wait for changes. terminate() only raises a flag that subclasses may
 * check.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.DataFragSubMessage;
import com.quavivex.cafe.ddsi.messages.DataSubMessage;
import com.quavivex.cafe.ddsi.messages.GapSubMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragSubMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatSubMessage;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

import java.util.Collection;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.policy.QosPolicy;

public abstract class Reader extends Endpoint implements DDSIReader{
	protected DDSIReaderHistoryCache reader_cache;

	protected DDSIReaderEventsManager eventsManager;
	private boolean expectsInLineQos;
	/**
	 * Milliseconds since the epoch, from System.currentTimeMillis() at construction, and never
	 * updated afterwards.
	 */
	private long creationDate;

	public void setExpectsInLineQos(boolean expectsInLineQos) {
		this.expectsInLineQos = expectsInLineQos;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public boolean isExpectsInLineQos() {
		return expectsInLineQos;
	}

	/**
	 * Replaces the cache that both getReader_cache and getCache return, since both read this one
	 * field.
	 */
	public void setReader_cache(DDSIReaderHistoryCache reader_cache) {
		this.reader_cache = reader_cache;
	}

	public DDSIReaderHistoryCache getReader_cache() {
		return reader_cache;
	}

	@Override
	public DDSIReaderHistoryCache getCache(){
		return reader_cache;
	}
	
	/**
	 * Set to true by terminate() and never reset here. This class does not read it, so what
	 * termination stops is up to subclasses.
	 */
	protected boolean terminate;
	
	public Reader(GUID_t guid, Locator[] defaultUnicastLocatorList, Locator[] defaultMulticastLocatorList, int reliabilityLevel,
			int topicKind, boolean expectsInLineQos, TLongObjectMap<Parameter<?>> QoS, AbstractDiscoveryParticipant<?, ?, ?> parentParticipant, DDSIReaderHistoryCache readerCache, DDSIReaderEventsManager eventsManager) {
		// super must run first, so the inherited Endpoint fields are filled in after it returns.
		super(guid, parentParticipant);
		this.unicastLocatorList = defaultUnicastLocatorList;
		this.multicastLocatorList = defaultMulticastLocatorList;
		this.reliabilityLevel = reliabilityLevel;
		this.topicKind = topicKind;
		this.expectsInLineQos = expectsInLineQos;
		this.QoS = QoS;
		this.reader_cache = readerCache;
		this.eventsManager = eventsManager;
		this.creationDate = System.currentTimeMillis();
	}
	
	abstract public void treatDataSubMessage(DataSubMessage data);
	
	abstract public void treatHeartbeatSubMessage(HeartbeatSubMessage heartbeat);
	
	abstract public void treatGapSubMessage(GapSubMessage gap);
	
	abstract public void treatDataFragSubMessage(DataFragSubMessage data_frag);
	
	abstract public void treatHeartbeatFragSubMessage(HeartbeatFragSubMessage heartbeat_frag);
	
	/**
	 * Declared to throw TimeoutException when the wait ends without changes. Implementations
	 * define the unit of timeout.
	 */
	abstract public void waitForChanges(long timeout) throws TimeoutException;
	
	@Override
	public void setQoS(Collection<? extends QosPolicy> qos) {
		
	}
	
	/**
	 * Returns the map given to the constructor, by reference, because setQoS in this class leaves
	 * the field untouched.
	 */
	@Override
	public TLongObjectMap<Parameter<?>> getQoS(){
		return QoS;
	}

	public void terminate() {
		terminate = true;
	}
}
