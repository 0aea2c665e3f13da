package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.core.TimeImpl;
import com.quavivex.cafe.ddsi.entities.data.FragmentData;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.AckNackSubMessage;
import com.quavivex.cafe.ddsi.messages.NackFragSubMessage;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.impl.DataFragSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.DataSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.EntityIdSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;
import org.slf4j.Logger;

/**
 * Base for writers: holds the history cache, the matched reader proxies and the sequence counter
 * that push_change advances.
 */
public abstract class Writer extends Endpoint implements DDSIWriter {
	private static final Logger LOG = Loggers.LOGGER_ENTITES;

	protected DDSIWriterHistoryCache writer_cache;
	/**
	 * Concurrent map so lookups and getMatched_readers work without holding the writer's monitor.
	 */
	protected Map<GUID_t, ReaderProxy> matched_readers = new ConcurrentHashMap<GUID_t, ReaderProxy>();
	protected boolean pushMode;
	protected long lastChangeSequenceNumber;
	/**
	 * Timeout used by the overloads without one; a TimeoutException there is only logged as an
	 * internal error.
	 */
	private static Duration infiniteDuration  = Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment());
	DDSIWriterEventsManager eventsManager;
	/**
	 * Task that sends an EntityId message to a remote entity.
	 *
	 */
	private class EntityIdMessageSender implements Runnable{
		ReaderProxy a_reader_proxy;

		public EntityIdMessageSender(ReaderProxy a_reader_proxy) {
			super();
			this.a_reader_proxy = a_reader_proxy;
		}

		@Override
		public void run() {
			// Built on every run, from this writer's GUID prefix to the remote reader's prefix.
			EntityIdSubMessageImpl message = new EntityIdSubMessageImpl(new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), a_reader_proxy.remoteGuid.getGuidPrefix(),null), EntityId_t.ENTITYID_PARTICIPANT);

			List<SubMessage> messages = new ArrayList<SubMessage>(1);
			messages.add(message);

			participant.channelsManager.sendToEntity(messages, a_reader_proxy, true);
		}

	}


	public Writer(GUID_t guid_t,Locator[] unicastLocatorList,
			Locator[] multicastLocatorList, int reliabilityLevel,
			int topicKind, boolean pushMode, TLongObjectMap<Parameter<?>> QoS , AbstractDiscoveryParticipant<?,?,?> parentParticipant, DDSIWriterHistoryCache historyCache, DDSIWriterEventsManager eventsManager) {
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


	@Override
	public DDSIWriterHistoryCache getCache() {
		return writer_cache;
	}



	@Override
	public void setQoS(Collection<? extends QosPolicy> qos,
			InstanceHandle publisherHandle, String name) {
		WritersManager.add_all_to(qos, this.QoS);

		participant.writersManager.update_writer(this, publisherHandle, name);




	}


	public abstract void terminate(Duration timeout);

	/**
	 * Adds a change to messages, addressed to readerId (0 is ENTITYID_UNKNOWN): one DATA, or, when
	 * it is too big for one message, one DATA_FRAG per fragment. The size limit is
	 * SENDER_MAXMESSAGESIZE minus 256 bytes kept for headers; for example, 8192 leaves 7936 bytes,
	 * and the same value is the fragment size sent in each DATA_FRAG. Fragment numbers run from 1
	 * to the number of fragments; a missing one is logged and skipped, and the rest are still added.
	 */
	protected void addDataSubMessages(List<SubMessage> messages, CacheChange change, int readerId) {
		// Rewinds the payload so it is read from the start. readableBytes, used as the sample size
		// in each fragment, depends on this reader index.
		if (change.getData_value() != null && change.getData_value().getSerializedPayload() != null)
			change.getData_value().getSerializedPayload().resetReaderIndex();
		int fragmentSize = participant.getConfig().SENDER_MAXMESSAGESIZE.value.intValue() - 256;
		if (!change.isFragmentationNeeded(fragmentSize)) {
			messages.add(new DataSubMessageImpl(
					new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), GUID_t.GUIDPREFIX_UNKNOWN, change.getWriterTimestamp()),
					readerId,
					guid_t.getEntityId(),
					change.getSerializedInlineQoS(),
					(short) 0, /* non-encoded payload */
					change.sequenceNumber,
					change.getData_value()));
			return;
		}
		TLongObjectMap<FragmentData> fragments = change.fragmentData(fragmentSize);
		if (fragments == null) {
			LOG.error("INTERNAL ERROR: Writer {} : failed to fragment change #{}", guid_t, change.sequenceNumber);
			return;
		}
		for (int i = 1; i <= fragments.size(); i++) {
			FragmentData fragment = fragments.get(i);
			if (fragment == null) {
				LOG.error("INTERNAL ERROR: Writer {} : Fragment {} is missing", guid_t, i);
				continue;
			}
			if (LOG.isTraceEnabled()) LOG.trace("Writer {} : sending fragment #{}:{} to {}", guid_t, change.sequenceNumber, fragment.getFragmentNumber(), readerId);
			// Each DATA_FRAG carries one fragment (count 1), the fragment size used for splitting,
			// and the full sample size taken from the rewound payload.
			messages.add(new DataFragSubMessageImpl(
					new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), GUID_t.GUIDPREFIX_UNKNOWN, change.getWriterTimestamp()),
					readerId,
					guid_t.getEntityId(),
					change.getSerializedInlineQoS(),
					(short) 0, /* non-encoded payload */
					change.sequenceNumber,
					fragment.getFragmentNumber(),
					1,
					fragmentSize,
					change.getData_value().getSerializedPayload().readableBytes(),
					fragment.getSerializedPayload(),
					(Participant) participant));
		}
	}

	@Override
	synchronized public com.quavivex.cafe.ddsi.CacheChange createCacheChange() {
		return new CacheChange(participant.getConfig());
	}

	@Override
	synchronized public com.quavivex.cafe.ddsi.CacheChange createCacheChange(Data data) {
		CacheChange change = new CacheChange(participant.getConfig());
		change.setData_value(data);
		return change;
	}

	@Override
	synchronized public void  push_change(com.quavivex.cafe.ddsi.CacheChange change){
		try {
			push_change(change, infiniteDuration);
		} catch (TimeoutException e) {
			LOG.error("INTERNAL ERROR: local Writer {} get an unexpected Timeout exception: {}", guid_t, e.toString());
		}

	}

	@Override
	synchronized public void  push_change(com.quavivex.cafe.ddsi.CacheChange a_change, Duration timeout) throws TimeoutException{
		// The counter is advanced before the push, so the first change gets 1, and the number
		// stays used even if the push throws.
		push_change_with_seq_number(a_change, timeout, lastChangeSequenceNumber += 1);
	}

	/**
	 * Pushes a change keeping the given sequenceNumber.
	 */
	synchronized public void  push_change_with_seq_number(com.quavivex.cafe.ddsi.CacheChange a_change, long SN) throws TimeoutException{
		try {
			push_change_with_seq_number(a_change, infiniteDuration, SN);
		} catch (TimeoutException e) {
			LOG.error("INTERNAL ERROR: local Writer {} get an unexpected Timeout exception: {}", guid_t, e.toString());
		}
	}


	/**
	 * Pushes a change keeping the given sequenceNumber.
	 */
	synchronized public void  push_change_with_seq_number(com.quavivex.cafe.ddsi.CacheChange public_change, Duration timeout, long SN) throws TimeoutException{

		CacheChange a_change = (CacheChange) public_change;

		/******************************************************************************/
		// If Data contains a serialized payload, we call markReaderIndex() in order to
		//   - put a mark on the readerIndex
		//   - have a possibility to reset the readerIndex on this mark
		// This permits to the serialized payload to be sent several times without losing
		// the content
		if ((public_change.getData_value() != null) && (public_change.getData_value().getSerializedPayload() != null)) {
			public_change.getData_value().getSerializedPayload().markReaderIndex();
		}
		/******************************************************************************/


		encodeCacheChange(a_change);


		synchronized (this){
			a_change.sequenceNumber = SN;
		}

		// A timestamp set by the caller is kept; only a missing one gets the current time.
		if (a_change.getWriterTimestamp() == null) {
			a_change.setWriterTimestamp(TimeImpl.GetCurrentTime());
		}

		synchronized(writer_cache){

			/******************************************************************************/
			// We put the new change in the historyCache
			/******************************************************************************/
			writer_cache.add_change(a_change);

			writer_cache.notifyAll();
		}

	}

	/**
	 * Hook run on every pushed change before its sequence number is set; does nothing here.
	 */
	public void encodeCacheChange(CacheChange change){

	}

	public ReaderProxy matched_reader_lookup(GUID_t a_reader_guid) {
		return matched_readers.get(a_reader_guid);
	}

	/**
	 * Add new reader proxy.
	 * @param reader_proxy a proxy corresponding to the new matched reader.
	 */
	public abstract void matched_reader_add(ReaderProxy reader_proxy);

	/**
	 * Update reader proxy.
	 * Over TCP, sends an EntityId submessage to the remote entity.
	 */
	public void matched_reader_update(ReaderProxy a_reader_proxy) {
		// Only over TCP, and sent from the participant timer rather than the caller's thread. A
		// rejection is ignored only when the timer is shut down; otherwise it is rethrown.
		if (participant.tcp) {
			try {
				participant.timer.execute(new EntityIdMessageSender(a_reader_proxy));
			} catch (RejectedExecutionException ree) {
				if (!participant.timer.isShutdown())
					throw ree;
			}
		}
	}

	/**
	 * Remove a reader proxy.
	 * @param reader_proxy a proxy corresponding to the removed reader.
	 */
	public abstract void matched_reader_remove(ReaderProxy reader_proxy);

	/**
	 * Allows to get the collection of matched readers.
	 * @return the collection of all matched readers.
	 */
	public Collection<ReaderProxy> getMatched_readers(){
		return matched_readers.values();
	}

	/**
	 * process an AckNack SubMessage
	 * @param ack_nack SubMessage to treat.
	 */
	public abstract void treatAckNackSubMessage(AckNackSubMessage ack_nack);

	/**
	 * process a NackFrag SubMessage
	 * @param nack_frag SubMessage to treat.
	 */
	public abstract void treatNackFragSubMessage(NackFragSubMessage nack_frag);
}
