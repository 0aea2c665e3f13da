/*
 * A reliable reader with history that decodes incoming data through a SecureDataReader. The
 * constructor builds that crypto manager from the participant, the reader GUID and getProperties,
 * which subclasses may override. Writer proxies are matched in it before the parent adds them,
 * using isAuthenticated, and unmatched after the parent removes them. onChangeReceived replaces
 * each payload with its decoded bytes and keeps the inline QoS; BuiltinVolatileSecureReader
 * extends this class.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.CacheChange;
import com.quavivex.cafe.ddsi.entities.DdsiParticipant;
import com.quavivex.cafe.ddsi.entities.ReaderWithHistory;
import com.quavivex.cafe.ddsi.entities.Writer;
import com.quavivex.cafe.ddsi.entities.data.InlineQosData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;

import gnu.trove.map.TLongObjectMap;

import java.util.Collection;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;
import org.omg.dds.security.Property;
import org.slf4j.Logger;

public class SecureReliableReader extends ReaderWithHistory implements SecureReader {
	
	private static final Logger LOG = SecurityLoggers.securityLogger;
	
	
	/**
	 * Package-private and set once in the constructor; every crypto call on this reader goes
	 * through it.
	 */
	SecureDataReader cryptoManager;

	public SecureReliableReader(GUID_t aGUID, final Duration heartbeatSuppressionDuration, final TLongObjectMap<TypedParameter<?>> readerQoS, DdsiParticipant<?, ?, ?> participant, final DDSIReaderHistoryCache recvCache, final DDSIReaderEventsManager evtManager) {
		// The parent is built first because the next line reads participant and guid from it.
		super(aGUID, false, heartbeatSuppressionDuration, readerQoS, participant, recvCache, evtManager);
		// getProperties is called here so that a subclass override, such as the builtin volatile
		// reader's, shapes the crypto manager. Overrides must not rely on subclass fields, which
		// are not yet initialized at this point.
		cryptoManager = new SecureDataReader((SecureParticipant)this.participant, guid, getProperties());
	}
	

	@Override
	public Collection<Property> getProperties() {
		// Returns null, so plain secure readers pass no properties to the crypto manager.
		return null;
	}
	
	@Override
	public boolean isAuthenticated() {
		return true;
	}
	
	@Override
	public final void addWriterProxy(final Writer aWriterProxy) {
		
		LOG.trace("Reader {} : New secure writer proxy {}", guid, aWriterProxy.remoteGuid);
		
		// Subclasses that report themselves unauthenticated, like the builtin volatile reader,
		// match writers with false.
		cryptoManager.matchWriter(aWriterProxy.remoteGuid, isAuthenticated());
		super.addWriterProxy(aWriterProxy);
		return;
	}

	
	@Override
	public final synchronized void removeWriterProxy(final Writer aWriterProxy) {
		
		// The parent removes the proxy before the writer's crypto state is released.
		super.removeWriterProxy(aWriterProxy);
		cryptoManager.unmatchWriter(aWriterProxy.remoteGuid);
		return;
	}

	
	@Override
	public final void terminate() {
		// Crypto state is released first, then the parent terminates.
		cryptoManager.terminate();
		super.terminate();
	}

	@Override
	public final DatareaderCryptoHandle getReaderCryptoHandle() {
		return cryptoManager.getReaderHandle();
	}

	@Override
	public final DatawriterCryptoHandle getRemoteWriterCryptoHandle(
			final GUID_t aWriterGUID) {
		return cryptoManager.getWriterHandle(aWriterGUID);
	}

	@Override
	public final void onChangeReceived(CacheChange aChange, final Writer aWriterProxy) {
		final byte[] content;
		final ChannelBuffer chb;
		
		if (aChange.getData_value() == null || aChange.getData_value().getSerializedPayload() == null)
			return;
		else
			chb = aChange.getData_value().getSerializedPayload();
		
		content = new byte[chb.readableBytes()];
		chb.readBytes(content);
		// Reading drained chb. The decoded bytes, in an exactly sized buffer, become the payload,
		// and the cast assumes the change holds InlineQosData.
		final byte[] serialized = cryptoManager.decodeData(content, aWriterProxy.remoteGuid);
		final DynamicChannelBuffer dcb = new DynamicChannelBuffer(serialized.length);
		dcb.writeBytes(serialized);
		aChange.setData_value(new InlineQosData(((InlineQosData)aChange.getData_value()).getSerializedInlineQoS(), dcb));
	}
	

}
