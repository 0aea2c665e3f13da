/*
 * Reliable stateful writer that encrypts outgoing payloads through its own CryptoManagerForWriter.
 * Matched remote readers are registered with the crypto manager on add and unregistered after the
 * base writer removes them. The crypto manager supplies this writer's crypto handle and each
 * matched reader's handle. encodeCacheChange replaces a change's serialized payload with the bytes
 * the crypto manager produces. terminate is synchronized and shuts crypto down before the base
 * writer's timed termination.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.AbstractDiscoveryParticipant;
import com.quavivex.cafe.ddsi.entities.CacheChange;
import com.quavivex.cafe.ddsi.entities.ReaderProxy;
import com.quavivex.cafe.ddsi.entities.StatefulReliableWriter;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

import java.util.Collection;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;
import org.omg.dds.security.Property;
import org.slf4j.Logger;

public class SecureStatefulReliableWriter extends StatefulReliableWriter implements
		SecureWriter {
	
	private static final Logger SEC_LOG = Loggers.LOGGER_SECURITY;
	
	/**
	 * Built after the superclass constructor returns, so participant and guid_t are already set;
	 * getCryptoProperties is called here.
	 */
	CryptoManagerForWriter cryptoManager =
			new CryptoManagerForWriter((SecureDDSIParticipant) participant, this.guid_t, getCryptoProperties());

	public SecureStatefulReliableWriter(GUID_t guid_t,
			Locator[] unicastLocatorList, Locator[] multicastLocatorList,
			int topicKind, boolean pushMode, Duration nackResponseDelay,
			Duration nackSuppressionDuration, Duration heartbeatPeriod,
			TLongObjectMap<Parameter<?>> QoS,
			AbstractDiscoveryParticipant<?, ?, ?> parentParticipant,
			DDSIWriterHistoryCache historyCache,
			DDSIWriterEventsManager eventsManager) {
		super(guid_t, unicastLocatorList, multicastLocatorList, topicKind, pushMode,
				nackResponseDelay, nackSuppressionDuration, heartbeatPeriod,
				QoS, parentParticipant, historyCache, eventsManager);
	}

	@Override
	public Collection<Property> getCryptoProperties(){
		//FIXME Add PluginSecurityAttributes property?
		return null;
	}
	
	/**
	 * Returns true in every case, so each matched reader is registered with the request to send
	 * crypto tokens.
	 */
	@Override
	public boolean shouldSendCryptoTokens() {
		return true;
	}
	
	@Override
	public void matched_reader_add(ReaderProxy reader) {
		SEC_LOG.trace("Writer {} : New secure reader proxy {}", this.guid_t, reader.remoteGuid);
		// The reader is registered with crypto before the base writer adds its proxy.
		cryptoManager.registerMatchedRemoteDataReader(reader.remoteGuid, shouldSendCryptoTokens());
		super.matched_reader_add(reader);
	}
	
	@Override
	public synchronized void matched_reader_remove(ReaderProxy a_reader_proxy) {
		// The base writer drops the proxy first, then the crypto manager unregisters the reader.
		super.matched_reader_remove(a_reader_proxy);
		cryptoManager.unregisterMatchedRemoteDataReader(a_reader_proxy.remoteGuid);
	}
	
	@Override
	public synchronized void terminate(Duration aMaxBlockingTime) {
		// Crypto shuts down first, then the base writer terminates within the given maximum
		// blocking time.
		cryptoManager.terminate();
		super.terminate(aMaxBlockingTime);
	}

	@Override
	public DatawriterCryptoHandle getCryptoHandle() {
		return cryptoManager.getCryptoHandle();
	}

	@Override
	public DatareaderCryptoHandle getRemoteReaderCryptoHandle(GUID_t guid){
		return cryptoManager.getRemoteReaderCryptoHandle(guid);
	}

	@Override
	public void encodeCacheChange(CacheChange change) {
		// Encode if sample has payload (data or dispose)
		if (change.getData_value() != null && change.getData_value().getSerializedPayload() != null){
			ChannelBuffer buffer = change.getData_value().getSerializedPayload();
			// readBytes copies every readable byte and advances the buffer's reader index, so the
			// original payload is consumed.
			byte[] payload = new byte [buffer.readableBytes()];
			buffer.readBytes(payload);
			// Unlike decoding in the readers, no remote GUID is passed when encoding.
			byte[] encodedpayload = cryptoManager.encodeSerializedData(payload);
			ChannelBuffer encodedBuffer = new DynamicChannelBuffer(encodedpayload.length);
			encodedBuffer.writeBytes(encodedpayload);	
			// The change's data becomes a Data built from the encoded buffer alone.
			change.setData_value(new Data(encodedBuffer));
		}
	}
}
