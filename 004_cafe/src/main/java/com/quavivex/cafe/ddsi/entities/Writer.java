/*
 * Abstract base for local writers that stores the endpoint's locators, reliability level, topic
 * kind, QoS and history cache, and adds outgoing changes to that cache. Each push_change takes the
 * next value of a counter that starts at 0, so the first change is numbered 1;
 * push_change_with_seq_number lets the caller choose the number without moving the counter. The
 * change is added to the cache while holding the cache's monitor, and every waiting thread is then
 * woken.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;

import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;
import org.slf4j.Logger;

public abstract class Writer extends Endpoint implements DDSIWriter
{
	private static final Logger LOG = Loggers.LOGGER_ENTITES;
	
	protected DDSIWriterHistoryCache writer_cache;
	protected boolean pushMode;
	/**
	 * Last number handed out by push_change. Example: at 4, push_change assigns 5 and stores 5,
	 * while push_change_with_seq_number(c, 10) assigns 10 and leaves it at 4.
	 */
	protected long lastChangeSequenceNumber;

	/**
	 * Created once when the class loads, from the service environment of DDSIParticipantFactory.
	 */
	private static Duration infiniteDuration =  Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment());
	DDSIWriterEventsManager eventsManager;
	
	public Writer( 
			GUID_t guid_t,
			Locator[] unicastLocatorList,
			Locator[] multicastLocatorList,
			int reliabilityLevel,
			int topicKind,
			boolean pushMode,
			TLongObjectMap<Parameter<?>> QoS,
			AbstractDiscoveryParticipant<?,?,?> parentParticipant,
			DDSIWriterHistoryCache historyCache,
			DDSIWriterEventsManager eventsManager)
	{
		super(guid_t, parentParticipant);
		this.unicastLocatorList = unicastLocatorList;
		this.multicastLocatorList = multicastLocatorList;
		this.reliabilityLevel = reliabilityLevel;
		this.topicKind = topicKind;
		this.pushMode = pushMode;
		this.lastChangeSequenceNumber = 0L;
		this.QoS = QoS;
		this.writer_cache = historyCache;
		this.eventsManager = eventsManager;
	}
	
	public DDSIWriterHistoryCache getCache()
	{
		return writer_cache;
	}

	public abstract void terminate(Duration duration);
		

	public synchronized com.quavivex.cafe.ddsi.CacheChange createCacheChange()
	{
		return new CacheChange(participant.getConfig());
	}
	
	public synchronized com.quavivex.cafe.ddsi.CacheChange createCacheChange(Data data)
	{
		CacheChange change = new CacheChange(participant.getConfig());
		change.setData_value(data);
		return change;
	}

	/**
	 * Waits without limit; a TimeoutException is logged as an internal error and not passed on.
	 */
	public synchronized void push_change( com.quavivex.cafe.ddsi.CacheChange change )
	{
		try
		{
			push_change( change, infiniteDuration );
		}
		catch( TimeoutException e)
		{
			LOG.error("INTERNAL ERROR: local Writer {} get an unexpected Timeout exception: {}", this.guid_t,e.toString());
		}
	}
	
	
	public synchronized void push_change( com.quavivex.cafe.ddsi.CacheChange change, Duration max_blocking_time ) throws TimeoutException
	{
		// The counter is raised before the change is pushed, so a number is used up even if the
		// push throws.
		push_change_with_seq_number(change, max_blocking_time, (lastChangeSequenceNumber+=1));
	}
	
	public synchronized void push_change_with_seq_number( com.quavivex.cafe.ddsi.CacheChange change, long SN )throws TimeoutException
	{
		try
		{
			push_change_with_seq_number( change, infiniteDuration, SN );
		}
		catch( TimeoutException e)
		{
			LOG.error("INTERNAL ERROR: local Writer {} get an unexpected Timeout exception: {}", this.guid_t,e.toString());
		}
	}
	
	public synchronized void push_change_with_seq_number( com.quavivex.cafe.ddsi.CacheChange change, Duration max_blocking_time, long SN ) throws TimeoutException
	{
		CacheChange a_change = (CacheChange)change;
		
		// Marks the payload's current read position before the change enters the cache.
		if(change.getData_value() != null && change.getData_value().getSerializedPayload() != null)
			change.getData_value().getSerializedPayload().markReaderIndex();
		
		synchronized (this)
		{
			a_change.sequenceNumber = SN;
 		}
		// notifyAll needs the cache's monitor, which is why the add and the wake-up share this
		// block.
		synchronized(writer_cache)
		{
			writer_cache.add_change(a_change);
			writer_cache.notifyAll();
		}
	}
	
	
}
