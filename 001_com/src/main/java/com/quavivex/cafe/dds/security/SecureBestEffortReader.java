/*
 * A secure reader that SecureReaderFactory creates when the reader QoS is not RELIABLE. It owns a
 * SecureDataReader that tracks crypto handles. Writer proxies are matched in it before the parent
 * sees them and unmatched after the parent drops them, and it is terminated before the parent.
 * Each received change with a payload is decoded through it, and the payload is replaced while the
 * inline QoS is kept.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.CacheChange;
import com.quavivex.cafe.ddsi.entities.DdsiParticipant;
import com.quavivex.cafe.ddsi.entities.ReliableReader;
import com.quavivex.cafe.ddsi.entities.Writer;
import com.quavivex.cafe.ddsi.entities.data.InlineQosData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;

import gnu.trove.map.TLongObjectMap;

import java.util.Collection;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;
import org.omg.dds.security.Property;
import org.slf4j.Logger;

public final class SecureBestEffortReader extends ReliableReader implements SecureReader {
	
	private static final Logger LOG = SecurityLoggers.securityLogger;
	
	/**
	 * Field initializers run after the superclass constructor, so participant and guid are already
	 * set here. No properties are passed, in line with getProperties returning null.
	 */
	SecureDataReader cryptoManager =new  SecureDataReader((SecureParticipant)participant, guid, null);

	public SecureBestEffortReader(GUID_t aGUID,
			TLongObjectMap<TypedParameter<?>> readerQoS,
			DdsiParticipant<?, ?, ?> participant,
			DDSIReaderHistoryCache readerHistoryCache,
			DDSIReaderEventsManager readerEventListener) {
		super(aGUID, readerQoS, participant, readerHistoryCache,
				readerEventListener);
	}

	@Override
	public final Collection<Property> getProperties() {
		// No extra properties are advertised for this reader.
		return null;
	}

	@Override
	public final boolean isAuthenticated() {
		return true;
	}
	
	@Override
	public final void addWriterProxy(final Writer aWriterProxy) {
		
		LOG.trace("Reader {} : New secure writer proxy {}", guid, aWriterProxy.remoteGuid);
		
		// The crypto manager learns of the writer before the parent adds the proxy. true is passed
		// because this reader reports itself authenticated.
		cryptoManager.matchWriter(aWriterProxy.remoteGuid, true);
		super.addWriterProxy(aWriterProxy);
		return;
	}

	@Override
	public final synchronized void removeWriterProxy(final Writer aWriterProxy) {
		
		// Reverse of addWriterProxy: the parent drops the proxy first, then the writer's crypto
		// state is released.
		super.removeWriterProxy(aWriterProxy);
		cryptoManager.unmatchWriter(aWriterProxy.remoteGuid);
		return;
	}

	
	@Override
	public final void terminate() {
		// Crypto state is released before the parent terminates.
		cryptoManager.terminate();
		super.terminate();
	}

	@Override
	public final DatareaderCryptoHandle getReaderCryptoHandle() {
		return cryptoManager.getReaderHandle();
	}

	@Override
	public final DatawriterCryptoHandle getRemoteWriterCryptoHandle(
			final GUID_t aWriter) {
		return cryptoManager.getWriterHandle(aWriter);
	}

	@Override
	public final void onChangeReceived(CacheChange aChange, final Writer aWriterProxy) {
		// A change without payload is left as it is. Reading drains the original buffer, and the
		// decoded bytes replace the payload while the inline QoS is kept.
		if (aChange.getData_value() == null || aChange.getData_value().getSerializedPayload() == null) {
			return;
		}
		final byte[] content;
		final ChannelBuffer chb = aChange.getData_value().getSerializedPayload();
		
		content = new byte[chb.readableBytes()];
		chb.readBytes(content);
		// Decoding is keyed by the sending writer's GUID. The decoded array sizes the new buffer
		// exactly; for example, 40 decoded bytes give a 40-byte buffer.
		final byte[] serialized = cryptoManager.decodeData(content, aWriterProxy.remoteGuid);
		final DynamicChannelBuffer dcb = new DynamicChannelBuffer(serialized.length);
		dcb.writeBytes(serialized);
		// The cast assumes any change carrying a payload is an InlineQosData.
		aChange.setData_value(new InlineQosData(((InlineQosData)aChange.getData_value()).getSerializedInlineQoS(), dcb));
	}

}
