/*
 * Base class for a reader endpoint. It keeps a concurrent map of remote writer proxies keyed by
 * their remote entity key, and turns each Data submessage from a known writer into a CacheChange.
 * onData looks up the sender's proxy and fills the change from the message context, from optional
 * inline QoS and from the proxy's ownership strength. It then passes the change first to
 * onChangeStored and then to onChangeReceived, which subclasses implement. Adding or removing a
 * proxy notifies the events manager, when one is set. Adding also queues an asynchronous send to
 * that writer when the participant uses TCP.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.core.DdsiTime;
import com.quavivex.cafe.ddsi.entities.data.DataWithInlineQos;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.mem.ByteBlockPool;
import com.quavivex.cafe.ddsi.messages.Data2;
import com.quavivex.cafe.ddsi.messages.DataFrag;
import com.quavivex.cafe.ddsi.messages.Gap;
import com.quavivex.cafe.ddsi.messages.Heartbeat;
import com.quavivex.cafe.ddsi.messages.HeartbeatFrag;
import com.quavivex.cafe.ddsi.messages.impl.EntitySubmessage;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterList;
import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.VendorIds;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.omg.dds.core.policy.OwnershipStrength;
import org.omg.dds.core.policy.QosPolicy;
import org.slf4j.Logger;

public abstract class BaseReader extends Entity2 implements DDSIReader {
	
	// STATIC DATA
	protected final static Logger LOG = Loggers.entitiesLogger;

	/**
	 * Wall-clock milliseconds taken once in the constructor and exposed through getCreationTime.
	 */
	private long creationTime;
	private boolean expectsInlineQos;
	/**
	 * The same cache that getCache returns, and it is set only by the constructor.
	 */
	public DDSIReaderHistoryCache historyCache;
	protected DDSIReaderEventsManager eventsManager;
	/**
	 * Remote writers this reader accepts data from; onData discards any Data whose writer key is
	 * absent here. addWriterProxy and removeWriterProxy are not synchronized while onData is, so
	 * the map must tolerate concurrent access.
	 */
	protected Map<EntityKey, FragmentingEntity> writerProxies;
	protected boolean terminate;
	
	
	public final long getCreationTime()
	{
		return this.creationTime;
	}

	private boolean getExpectsInlineQos() {
		return this.expectsInlineQos;
	}

	private void setExpectsInlineQos(final boolean _expectsInlineQos) {
		this.expectsInlineQos = _expectsInlineQos;
	}

	private void setHistoryCache(final DDSIReaderHistoryCache histCache) {
		this.historyCache = histCache;
	}

	private DDSIReaderHistoryCache getHistoryCache() {
		return this.historyCache;
	}

	@Override
	public DDSIReaderHistoryCache getCache() {
		return this.historyCache;
	}

	public BaseReader(
			EntityKey entityKey,
			Locator[] unicastLocators,
			boolean expectsInlineQos,
			TLongObjectMap<Parameter<?>> qos, 
			ManagedParticipant<?, ?, ?> pw,
			DDSIReaderHistoryCache histCache,
			DDSIReaderEventsManager eManager) 
	{
		super(entityKey, pw);

		this.unicastLocatorList = unicastLocators;
		this.setExpectsInlineQos(expectsInlineQos);
		this.QoS = qos;
		this.setHistoryCache(histCache);
		this.eventsManager = eManager;
		this.creationTime = System.currentTimeMillis();
		// Proxies are registered later through addWriterProxy, so a new reader drops all incoming
		// data until at least one proxy is added.
		this.writerProxies = new ConcurrentHashMap<EntityKey, FragmentingEntity>();
	}

	
	
 /**
  * Synchronized, so Data submessages for one reader are processed one at a time. Any Throwable is
  * caught and logged, together with readable dumps of the inline QoS and payload buffers, so a
  * malformed message does not propagate to the caller.
  */
 public synchronized void onData(Data2 message)
	{
	
		
		try {
			// The key comes from ByteBlockPool. When no proxy matches, it is handed back with
			// release. When a proxy matches, it stays referenced as cc.writerGuid.
			EntityKey writerGuid = ByteBlockPool.acquire(message.getGuidPrefix(),message.getWriterId());
			FragmentingEntity proxy = this.getWriterProxy(writerGuid);
			if (proxy != null) {
				CacheChange cc = new CacheChange(this.participant.getConfiguration());
				cc.reader_timestamp = DdsiTime.now();
				cc.writer_timestamp = message.getContext().timestamp;
				cc.writerGuid = writerGuid;
				cc.context = message.getContext();
				cc.setKind(ChangeKind_t.ALIVE);
				// Inline QoS is parsed into the change only when the key flag is set. The reader
				// index is reset first so parsing starts at the buffer's beginning even if it was
				// read earlier. The vendor check result is passed to the parser.
				if (message.isKeyFlag()) {
					message.getInlineQos().resetReaderIndex();
					ParameterList.parse(ChannelBuffers.wrappedBuffer(message.getInlineQos()),cc,CacheChange.paramSetters,VendorIds.matchesFriendVendorId(message.getContext().vendorIdMajor, message.getContext().vendorIdMinor));
				}
				Parameter<?> p;
				// A strength parsed from the message wins; the proxy's QoS is only a fallback,
				// used when parsing left strength null and the proxy has QoS at all.
				if (cc.strength == null && proxy.QoS != null) {
					// 6 is the ownership strength parameter id
					if ((p = proxy.QoS.get(6L)) != null) {
						cc.strength = (OwnershipStrength) p.getValue();
					}
				}
				cc.sequenceNumber = message.getWriterSn();
				// The data value wraps both the inline QoS buffer and the serialized payload
				// buffer of the message.
				cc.setData_value(new DataWithInlineQos(message.getInlineQos(), message.getSerializedPayload()));
				// The order is fixed: the stored hook always runs before the subclass's received
				// handling for the same change.
				this.onChangeStored(cc, proxy);
				this.onChangeReceived(cc, proxy);
				if (LOG.isTraceEnabled()) {
					LOG.trace("Reader {} : Data {} received from {}",this.guid,message.getWriterSn(),writerGuid);
				}
			}
			else {
				LOG.trace("Reader {} : Data      received from {} : writer_proxy not found",this.guid,writerGuid);
				ByteBlockPool.release(writerGuid);
			}
		}
		catch (Throwable e) {
			LOG.error("Unexpected error treating a Data sub-message",e);
			LOG.error("Data sub-message @{}",System.identityHashCode(message));
			LOG.error("Inline Qos buffer was:\n{}",message.getInlineQos() == null ? "  NULL" : BufferHelper.BufferToReadableString(message.getInlineQos()));
			LOG.error("Payload buffer was:\n{}",message.getSerializedPayload() == null ? "  NULL" : BufferHelper.BufferToReadableString(message.getSerializedPayload()));
		}
	}
	
	
	/**
	 * Empty hook by default; subclasses override it to act before onChangeReceived.
	 */
	public void onChangeStored(CacheChange cc, FragmentingEntity p) {}

	public abstract void onHeartbeat(Gap message);
	public abstract void onGap(HeartbeatFrag message);
	public abstract void onAckNackRequest(DataFrag message);
	public abstract void onInfoTimestamp(Heartbeat message);
	public abstract void onChangeReceived(CacheChange cc, FragmentingEntity p);
	public abstract void processHeartbeatTimeout(long seqNum) throws TimeoutException;
	
	@Override
	public void setQoS(Collection<? extends QosPolicy> qosList) {}
	@Override
	public TLongObjectMap<Parameter<?>> getQoS() {
		return QoS;
	}
	/**
	 * Does nothing here, and the terminate field is not touched by any code in this class.
	 */
	public void terminate() {}
	
	//---------------------------------------------------
	//	WriterProxies
	//---------------------------------------------------	
	
	private void resetWriterProxies(Collection<FragmentingEntity> wpCol) {
		this.writerProxies.clear();
		for(FragmentingEntity p : wpCol) {
			this.addWriterProxy(p);
		}
	}
	
	public final Collection<FragmentingEntity> getWriterProxies() {
		return this.writerProxies.values();
	}
	
	public void addWriterProxy(FragmentingEntity wp) {
		if (BaseReader.LOG.isTraceEnabled()) {
			BaseReader.LOG.trace("Reader {} : New writer proxy {}",this.guid,wp.remoteGuid);
		}
		// put replaces any proxy already stored under the same key, and the events and the
		// asynchronous send below fire again in that case.
		this.writerProxies.put(wp.remoteGuid, wp);
		if (this.eventsManager != null) {
			this.eventsManager.livelinessChangedAlive(wp.remoteGuid);
			this.eventsManager.subscriptionMatch(wp.remoteGuid);
		}
		sendAckNackAsync(wp);
	}

	/**
	 * Builds a single EntitySubmessage whose header carries the participant's vendor id, this
	 * reader's guid prefix and the writer's guid prefix, with a zero flag byte. It sends that
	 * submessage over the participant's channels to the given writer proxy.
	 */
	final class SendAckNackTask implements Runnable {
		FragmentingEntity writerProxy;
		
		public SendAckNackTask(FragmentingEntity proxy) {
			this.writerProxy = proxy;
		}

		@Override
		public final void run() {
			ArrayList<EntitySubmessage> submessages;
			submessages = new ArrayList<EntitySubmessage>(1);

			submessages.add(new EntitySubmessage(new RtpsHeader(participant.vendorId, BaseReader.this.guid
					.getGuidPrefix(), writerProxy.remoteGuid.getGuidPrefix(), null), (byte) 0));
			participant.channels.send(submessages, writerProxy);

		}
	}
	
	/**
	 * Queues nothing unless the participant uses TCP. A rejected task is ignored only when the
	 * executor is already shut down; otherwise the RejectedExecutionException is rethrown to the
	 * caller.
	 */
	public final void sendAckNackAsync(FragmentingEntity wp) {
		try {

			if (participant.tcp) {
				participant.timerExecutor.execute(new SendAckNackTask(wp));
			}
		} catch (RejectedExecutionException e) {
			if (!participant.timerExecutor.isShutdown()) {
				throw e;
			}
		}
	}
	
	public void removeWriterProxy(FragmentingEntity wp) {
		if (BaseReader.LOG.isTraceEnabled()) {
			BaseReader.LOG.trace("Reader {} : writer proxy {} removed",this.guid,wp.remoteGuid);
		}
		// Events fire only if a proxy was actually removed, so removing an unknown writer is
		// silent.
		FragmentingEntity p = this.writerProxies.remove(wp.remoteGuid);
		if (this.eventsManager != null && p != null) {
			this.eventsManager.livelinessChangedNotAlive(wp.remoteGuid);
			this.eventsManager.subscriptionUnMatch(wp.remoteGuid);
		}
	}

	public final FragmentingEntity getWriterProxy(EntityKey entityKey) {
		return this.writerProxies.get(entityKey);
	}
}
