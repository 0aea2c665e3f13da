package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.impl.RtpsMessage;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;

/**
 * Reader class
 * <p>
 * Defines RTPS Reader entity 
 * </p>
 */
public abstract class WriterProxyManager extends ReaderEntity {
	private static final Logger LOG = LoggerHolder.LOGGER;
	
	/**
	 * Keyed by the remote writer's GUID, so adding a proxy with a GUID already present replaces
	 * the earlier entry.
	 */
	protected Map<Guid, RemoteEndpoint> writerProxies = new ConcurrentHashMap<Guid, RemoteEndpoint>();

	public WriterProxyManager(Guid guid, Locator[] unicastLocatorList, boolean expectsInlineQos,
			TLongObjectMap<PidValue<?>> params, DomainEntities<?, ?, ?> domainEntities,
			DDSIReaderHistoryCache historyCache, DDSIReaderEventsManager eventsManager) {
		super(guid, unicastLocatorList, expectsInlineQos, params, domainEntities, historyCache, eventsManager);
	}

	/**
	 * Replace the Writer Proxy list with the provided collection
	 * 
	 * @param writerProxies
	 *            The collection that replaces the Writer Proxy list and removes any previous entry
	 */
	private void replaceWriterProxies(Collection<RemoteEndpoint> writerProxies) {
		// Clearing first means every proxy in the new collection raises alive and match events and
		// gets an ack again, while dropped proxies raise no unmatch events.
		this.writerProxies.clear();
		for (RemoteEndpoint writerProxy : writerProxies) {
			addWriterProxy(writerProxy);
		}
	}
	
	/**
	 * @return the collection of writer proxies
	 */
	public final Collection<RemoteEndpoint> getWriterProxies() {
		// Returns a live view of the map, so later adds and removes show through it.
		return writerProxies.values();
	}

	/**
	 * Adds a new writer proxy to the list
	 * 
	 * @param writerProxy
	 *            the new writer proxy
	 */
	public final void addWriterProxy(RemoteEndpoint writerProxy) {
		LOG.trace("Reader {} : New writer proxy {}", this.localGuid, writerProxy.remoteGuid);
		// The proxy is stored before the events fire, so a listener looking it up by GUID finds
		// it.
		writerProxies.put(writerProxy.remoteGuid, writerProxy);
		// With no events manager the proxy is still stored and acked, only the notifications are
		// skipped.
		if (eventsManager != null) {
			eventsManager.livelinessChangedAlive(writerProxy.remoteGuid);
			eventsManager.subscriptionMatch(writerProxy.remoteGuid);
		}
		sendAckAsync(writerProxy);
	}

	final class AckSender implements Runnable {
		RemoteEndpoint wp;

		public AckSender(RemoteEndpoint wp) {
			this.wp = wp;
		}

		@Override
		public final void run() {
			// A single message holding only a header addressed from this reader to the writer
			// proxy is sent to the proxy's endpoints.
			RtpsHeader header = new RtpsHeader(participant.vendorId, localGuid.getGuid(), wp.remoteGuid.getGuid(), null);
			RtpsMessage result = new RtpsMessage(header, (byte) 0);
			List<RtpsMessage> resultMessages = new ArrayList<RtpsMessage>(1);
			resultMessages.add(result);
			participant.channels.sendToEndpoints(resultMessages, wp);
		}
	}

	/**
	 * Schedules a message to the given writer proxy; only done when TCP is in use
	 * and the executor is still running.
	 */
	public final void sendAckAsync(RemoteEndpoint wp) {
		// Nothing is scheduled once the executor is shut down, since new tasks would be rejected
		// there.
		if (participant.useTcp && !participant.timerExecutor.isShutdown()) {
			participant.timerExecutor.execute(new AckSender(wp));
		}
	}

	/**
	 * Removes a writer proxy from the list
	 * 
	 * @param writerProxy
	 *            the writer proxy to remove
	 */
	public final void removeWriterProxy(RemoteEndpoint writerProxy) {
		LOG.trace("Reader {} : writer proxy {} removed", localGuid, writerProxy.remoteGuid);
		// Events fire only if a proxy was actually removed, so removing an unknown or already
		// removed writer is silent.
		RemoteEndpoint proxy = writerProxies.remove(writerProxy.remoteGuid);
		if (eventsManager != null && proxy != null ) {
			eventsManager.livelinessChangedNotAlive(writerProxy.remoteGuid);
			eventsManager.subscriptionUnMatch(writerProxy.remoteGuid);
		}
	}

	/**
	 * Gets writer proxy that corresponds to the given writer GUID or null if none was found
	 * 
	 * @param writerGuid
	 *            the GUID of the required writer
	 * @return the writer proxy whose GUID is <code>writerGuid</code> or null
	 */
	public final RemoteEndpoint getWriterProxy(Guid writerGuid) {
		return writerProxies.get(writerGuid);
	}
}
