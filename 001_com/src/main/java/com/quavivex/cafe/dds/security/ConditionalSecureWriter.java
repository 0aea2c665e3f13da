/*
 * Extends the reliable writer so that the samples it publishes are encoded, and gives each matched
 * remote reader its own crypto registration. A DataWriterCryptoManager built in the constructor
 * owns the writer handle and the per-reader handles. matchReader and unmatchReader register and
 * release a reader's handle alongside the base matching. The two handle getters expose those
 * handles through CryptoHandleProvider. onChangeAdded swaps a change's serialized payload for its
 * encoded form, and isAuthenticated decides whether crypto tokens are sent when a reader matches.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.CacheChange;
import com.quavivex.cafe.ddsi.entities.DdsiParticipant;
import com.quavivex.cafe.ddsi.entities.Reader;
import com.quavivex.cafe.ddsi.entities.ReliableWriter;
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

public class ConditionalSecureWriter extends ReliableWriter implements
		CryptoHandleProvider {

	// ==================================================================
	// Class data
	// ==================================================================
	private static final Logger LOGGER = SecurityLoggers.securityLogger;
	// ==================================================================
	// Instance data
	// ==================================================================
	DataWriterCryptoManager cryptoHandler;

	// ==================================================================
	// Constructor
	// ==================================================================
	public ConditionalSecureWriter(final GUID_t guid,
			final Duration nackResponseDelay,
			final Duration heartBeatResponseDelay,
			final TLongObjectMap<TypedParameter<?>> qos,
			final DdsiParticipant<?, ?, ?> participant,
			final DDSIWriterHistoryCache historyCache,
			final DDSIWriterEventsManager eventsManager) {
		// The inherited participant and guid fields are read on the next statement, so the base
		// constructor has to run first.
		super(guid, nackResponseDelay, heartBeatResponseDelay, qos, participant,
				historyCache, eventsManager);

		// The cast throws ClassCastException unless the participant is a SecureParticipant. The
		// local writer is registered with the cryptography plugin inside this call, using whatever
		// getProperties returns.
		this.cryptoHandler = new DataWriterCryptoManager(
				(SecureParticipant) this.participant, this.guid, getProperties());
	}

	// ==================================================================
	// Accessors
	// ==================================================================

	/**
	 * Gets the properties.
	 * 
	 * @return the properties
	 */
	@Override
	public Collection<Property> getProperties() {
		// TODO get the Properties from the user
		return null;
	}

	@Override
	public boolean isAuthenticated() {
		// TODO : check if the participant has been authenticated
		return true;
	}

	// ==================================================================
	// Public methods
	// ==================================================================
	@Override
	public final void matchReader(final Reader proxy) {
		LOGGER.trace("Writer {} : New secure reader proxy {}", this.guid,
				proxy.remoteGuid);
		// The reader's crypto handle is registered before the base class matches the proxy.
		// isAuthenticated is passed as the flag that decides whether this writer's crypto tokens
		// are sent to the reader's participant.
		this.cryptoHandler.matchRemoteReader(proxy.remoteGuid, isAuthenticated());
		super.matchReader(proxy);
	}

	@Override
	public final synchronized void unmatchReader(final Reader proxy) {
		// Teardown runs in the reverse order: the base class drops the proxy first, then the
		// reader's handle is unregistered. An unknown GUID is ignored by the crypto manager.
		super.unmatchReader(proxy);
		this.cryptoHandler.unmatchRemoteReader(proxy.remoteGuid);
	}

	@Override
	public final synchronized void setHeartbeatPeriod(
			final Duration heartBeatPeriod) {
		this.cryptoHandler.terminate();
		super.setHeartbeatPeriod(heartBeatPeriod);
	}

	@Override
	public final DatawriterCryptoHandle getDatawriterCryptoHandle() {
		return this.cryptoHandler.getWriterHandle();
	}

	@Override
	public final DatareaderCryptoHandle getDatareaderCryptoHandle(
			final GUID_t reader) {
		// Returns null for a reader GUID that was never registered or has already been unmatched.
		return this.cryptoHandler.getReaderHandle(reader);
	}

	@Override
	public final void onChangeAdded(final CacheChange change) {
		// A change without a data value or without a serialized payload is left untouched, so it
		// goes out unencoded.
		if (change.getData_value() == null)
			return;
		if (change.getData_value().getSerializedPayload() == null)
			return;
		final ChannelBuffer ch = change.getData_value().getSerializedPayload();
		// The readable bytes are copied out, and readBytes advances the source buffer's reader
		// index. This does no harm because the whole Data is replaced below. For example, a
		// 120-byte payload yields a 120-byte array for the encoder.
		byte[] buffer = new byte[ch.readableBytes()];
		ch.readBytes(buffer);
		byte[] encoded = this.cryptoHandler.encodePayload(buffer);

		// The new buffer is sized to the encoded length, so the write fits without growing. The
		// change then gets a fresh Data holding only the encoded bytes.
		final ChannelBuffer payload = new DynamicChannelBuffer(encoded.length);
		payload.writeBytes(encoded);
		change.setData_value(new Data(payload));
	}

}
