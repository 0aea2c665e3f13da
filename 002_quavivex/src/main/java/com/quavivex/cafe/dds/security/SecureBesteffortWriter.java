/*
 * Best-effort writer that encrypts outgoing payloads through a CryptoManagerForWriter, which the
 * constructor creates for this writer. Reader matching is mirrored into the crypto manager. A
 * remote reader is registered before the base class adds its proxy and unregistered after the base
 * class removes it, so crypto state exists for as long as the reader is matched. encodeCacheChange
 * swaps a change's Data for one that holds the encoded bytes, and changes without a payload pass
 * through unchanged.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.AbstractDiscoveryParticipant;
import com.quavivex.cafe.ddsi.entities.BesteffortWriter;
import com.quavivex.cafe.ddsi.entities.CacheChange;
import com.quavivex.cafe.ddsi.entities.ReaderProxy;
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

public class SecureBesteffortWriter extends BesteffortWriter implements SecureWriter {
	private static final Logger SEC_LOG = Loggers.LOGGER_SECURITY;
	
	/**
	 * Built once in the constructor from this writer's GUID and its participant, which must be a
	 * SecureDDSIParticipant or the cast throws ClassCastException.
	 */
	CryptoManagerForWriter cryptoManager;
	
	public SecureBesteffortWriter(GUID_t guid_t, Locator[] unicastLocatorList,
			Locator[] multicastLocatorList, int topicKind, boolean pushMode,
			TLongObjectMap<Parameter<?>> QoS,
			AbstractDiscoveryParticipant<?, ?, ?> parentParticipant,
			DDSIWriterHistoryCache historyCache,
			DDSIWriterEventsManager eventsManager) {
		super(guid_t, unicastLocatorList, multicastLocatorList, topicKind,
				pushMode, QoS, parentParticipant, historyCache, eventsManager);
		cryptoManager = new CryptoManagerForWriter(((SecureDDSIParticipant)participant), this.guid_t,getCryptoProperties());
	}
	
	@Override
	public Collection<Property> getCryptoProperties() {
		return null;
	}

	@Override
	public boolean shouldSendCryptoTokens() {
		// Constant true, so every reader passed to matched_reader_add is registered with the
		// request to send crypto tokens.
		return true;
	}

	@Override
	public void matched_reader_add(ReaderProxy reader) {
		SEC_LOG.trace("Writer {} : New secure reader proxy {}",guid_t, reader.remoteGuid);
		cryptoManager.registerMatchedRemoteDataReader(reader.remoteGuid, shouldSendCryptoTokens());
		super.matched_reader_add(reader);
	}
	
	@Override
	public synchronized void matched_reader_remove(ReaderProxy a_reader_proxy) {
		super.matched_reader_remove(a_reader_proxy);
		cryptoManager.unregisterMatchedRemoteDataReader(a_reader_proxy.remoteGuid);
	}
	
	@Override
	public synchronized void terminate(Duration timeout) {
		// Crypto state is torn down before the base writer terminates.
		cryptoManager.terminate();
		super.terminate(timeout);
	}
	
	@Override
	public DatawriterCryptoHandle getCryptoHandle() {
		return cryptoManager.getCryptoHandle();
	}

	@Override
	public DatareaderCryptoHandle getRemoteReaderCryptoHandle(GUID_t guid) {
		return cryptoManager.getRemoteReaderCryptoHandle(guid);
	}
	
	@Override
	public void encodeCacheChange(CacheChange change) {
		// A change without payload (a dispose or unregister by handle) is sent as it is
		if (change.getData_value() == null || change.getData_value().getSerializedPayload() == null)
			return;
		ChannelBuffer buffer = change.getData_value().getSerializedPayload();
		// readBytes copies the whole readable region and moves the source buffer's reader index to
		// its end, so the payload is encoded as a single array.
		byte[] payload = new byte[buffer.readableBytes()];
		buffer.readBytes(payload);
		
		byte[] encodedpayload = cryptoManager.encodeSerializedData(payload);
		
		// The new buffer starts at exactly the encoded length, which need not equal the plain
		// payload length, and the change gets a fresh Data object rather than having its old
		// buffer rewritten.
		ChannelBuffer encodedBuffer = new DynamicChannelBuffer(encodedpayload.length);
		encodedBuffer.writeBytes(encodedpayload);
		
		change.setData_value(new Data(encodedBuffer));
	}
}
