/*
 * Non-reliable counterpart of SecureStatefulReader, built on StaticReader. It owns a
 * SecureReaderCrypto, registers and unregisters matched writers with it around the base class
 * calls, and decodes each stored payload through it. It has no permission properties and always
 * reports security as enabled.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.CacheChange;
import com.quavivex.cafe.ddsi.entities.FragmentingEntity;
import com.quavivex.cafe.ddsi.entities.ManagedParticipant;
import com.quavivex.cafe.ddsi.entities.StaticReader;
import com.quavivex.cafe.ddsi.entities.data.DataWithInlineQos;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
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

public final class SecureStatelessReader extends StaticReader implements SecureEndpoint {
    private final static Logger logger = SecurityLoggers.SECURITY;
	SecureReaderCrypto crypto;

	public SecureStatelessReader (
			EntityKey guid,
			Locator[] unicastLocatorList,
			TLongObjectMap<Parameter<?>> qos,
			ManagedParticipant<?,?,?> participant,
			DDSIReaderHistoryCache history_cache,
			DDSIReaderEventsManager events) {
		super(guid, unicastLocatorList, qos,
				participant, history_cache, events);

		// Built with null permission properties, matching what getPermissionProperties returns.
		crypto = new SecureReaderCrypto ((SecureParticipant)this.participant, this.guid, null);
	}


    /**
     * @see com.quavivex.cafe.dds.security.SecurityConfig#getPermissionProperties()
     */
    @Override
    public final Collection<Property> getPermissionProperties() {
        return null;
    }


    /**
     * @see com.quavivex.cafe.dds.security.SecurityConfig#isSecurityEnabled()
     */
    @Override
    public final boolean isSecurityEnabled() {
        return true;
    }


    @Override
	public final void addWriterProxy (FragmentingEntity writerProxy) {
		logger.trace ("Reader {} : New secure writer proxy {}", guid, writerProxy.remoteGuid);
        // The security flag is the constant true, whereas the stateful reader passes
        // isSecurityEnabled().
        crypto.addMatchedWriter(writerProxy.remoteGuid, true);
		super.addWriterProxy (writerProxy);
	}

	@Override
	public final synchronized void removeWriterProxy (FragmentingEntity writerProxy) {
		// The base class removes the proxy before the crypto unregisters it, and the whole method
		// is synchronized on this reader.
		super.removeWriterProxy (writerProxy);
		crypto.removeMatchedWriter (writerProxy.remoteGuid);
	}

	@Override
	public final void terminate () {
		// The crypto is terminated first, then the base reader.
		crypto.terminate ();
		super.terminate ();
	}

	@Override
	public final DatareaderCryptoHandle getReaderCryptoHandle () {
		return crypto.getReaderCryptoHandle();
	}

	@Override
	public final DatawriterCryptoHandle getWriterCryptoHandle (EntityKey writerId) {
	    return crypto.getMatchedWriterHandle(writerId);
	}

	@Override
	public final void onChangeStored(CacheChange change, FragmentingEntity source) {
		// Changes without a payload are left as they are; otherwise a DataWithInlineQos value is
		// required. Reading drains the original buffer.
		if (change.getData_value() == null) {
			return;
		}
		ChannelBuffer raw = change.getData_value().getSerializedPayload();
		if (raw == null) {
			return;
		}
		byte[] encoded = new byte[raw.readableBytes()];
		raw.readBytes(encoded);
        // Decoding is keyed by the sending proxy's guid, the same key addWriterProxy registered
        // with the crypto.
        encoded = crypto.decodePayload (encoded, source.remoteGuid);
        DynamicChannelBuffer cb = new DynamicChannelBuffer (encoded.length);
        cb.writeBytes (encoded);
		// The new value keeps the old inline QoS and wraps the decoded bytes in a fresh buffer
		// sized to them.
		change.setData_value(
                new DataWithInlineQos(
                        ((DataWithInlineQos)change.getData_value()).getSerializedInlineQoS(),
                        cb));
	}

}
