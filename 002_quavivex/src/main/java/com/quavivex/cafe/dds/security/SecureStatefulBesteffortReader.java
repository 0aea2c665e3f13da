/*
 * Best-effort stateful reader that decrypts incoming payloads through its own
 * CryptoManagerForReader. Matched remote writers are registered with the crypto manager as they
 * are added, and unregistered after the base reader removes them. The crypto manager also supplies
 * the local and per-writer crypto handles. decodeCacheChange uses it to decode each change's
 * serialized payload, keyed by the sending writer's GUID. terminate shuts the crypto manager down
 * before the base reader.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.AbstractDiscoveryParticipant;
import com.quavivex.cafe.ddsi.entities.CacheChange;
import com.quavivex.cafe.ddsi.entities.StatefulBesteffortReader;
import com.quavivex.cafe.ddsi.entities.WriterProxy;
import com.quavivex.cafe.ddsi.entities.data.InternalData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

import java.util.Collection;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;
import org.omg.dds.security.Property;
import org.slf4j.Logger;

public class SecureStatefulBesteffortReader extends StatefulBesteffortReader implements
		SecureReader {
	
	private static final Logger SEC_LOG = Loggers.LOGGER_SECURITY;
	
	/**
	 * Java runs this initializer after the superclass constructor returns, so the participant and
	 * guid_t set there are already available. getCryptoProperties is called at that point.
	 */
	CryptoManagerForReader cryptoManager =
			new CryptoManagerForReader((SecureDDSIParticipant) participant, this.guid_t, getCryptoProperties());

	public SecureStatefulBesteffortReader(GUID_t guid, Locator[] defaultUnicastLocatorList,
			Locator[] defaultMulticastLocatorList, int topicKind,
			boolean expectsInLineQos, TLongObjectMap<Parameter<?>> QoS,
			AbstractDiscoveryParticipant<?, ?, ?> parentParticipant,
			DDSIReaderHistoryCache cache,
			DDSIReaderEventsManager eventsManager) {
		super(guid, defaultUnicastLocatorList, defaultMulticastLocatorList, topicKind,
				expectsInLineQos, QoS, parentParticipant, cache, eventsManager);
	}
	
	@Override
	public Collection<Property> getCryptoProperties(){
		//FIXME Add PluginSecurityAttributes property?
		return null;
	}
	
	/**
	 * Returns true in every case, so each matched writer is registered with the request to send
	 * crypto tokens.
	 */
	@Override
	public boolean shouldSendCryptoTokens() {
		return true;
	}
	
	@Override
	public void matched_writer_add(WriterProxy writer) {
		SEC_LOG.trace("Reader {} : New secure writer proxy {}", this.guid_t, writer.remoteGuid);
		// The writer is registered with the crypto manager before the base class sees the proxy.
		cryptoManager.registerMatchedRemoteDataWriter(writer.remoteGuid, shouldSendCryptoTokens());
		super.matched_writer_add(writer);
	}
	
	@Override
	public synchronized void matched_writer_remove(WriterProxy a_writer_proxy) {
		// Reverse order of add: the base reader drops the proxy first, then the crypto manager
		// unregisters the writer.
		super.matched_writer_remove(a_writer_proxy);
		cryptoManager.unregisterMatchedRemoteDataWriter(a_writer_proxy.remoteGuid);
	}
	
	@Override
	public void terminate() {
	    // The crypto manager shuts down before the base reader terminates.
	    cryptoManager.terminate();
	    super.terminate();
	}

	@Override
	public DatareaderCryptoHandle getCryptoHandle() {
		return cryptoManager.getCryptoHandle();
	}

	@Override
	public DatawriterCryptoHandle getRemoteWriterCryptoHandle(GUID_t guid){
		return cryptoManager.getRemoteWriterCryptoHandle(guid);
	}
	
	/**
	 * Decodes an InternalData value with a payload; the inline QoS is kept and only the payload is
	 * replaced. A change without payload (a dispose or unregister) is left as it is.
	 */
	@Override
	public void decodeCacheChange(CacheChange change, WriterProxy writer_proxy) {
		if (change.getData_value() == null || change.getData_value().getSerializedPayload() == null)
			return;
		// Decode the data, the data is a InternalData type
		//FIXME Can I check the type before the cast?
		ChannelBuffer encodedBuffer = change.getData_value().getSerializedPayload();
		// readBytes copies all readable bytes and advances the buffer's reader index, so the
		// original payload is consumed. For example, 48 readable bytes give a 48-byte array.
		byte[] encodedPayload = new byte [encodedBuffer.readableBytes()];
		encodedBuffer.readBytes(encodedPayload);
		// The sending writer's GUID picks which remote writer, registered in matched_writer_add,
		// the bytes are decoded for.
		byte[] decodedPayload = cryptoManager.decodeSerializedData(encodedPayload,writer_proxy.remoteGuid);
		// Sized to the decoded length, which need not equal the encoded length.
		ChannelBuffer decodedBuffer = new DynamicChannelBuffer(decodedPayload.length);
		decodedBuffer.writeBytes(decodedPayload);
		change.setData_value( new InternalData(((InternalData)change.getData_value()).getSerializedInlineQoS(),decodedBuffer));
	}

}
