/*
 * Reliable reader whose matched writers and received payloads go through a SecureReaderCrypto
 * built for this reader. Writer proxies are registered with the crypto before the base class adds
 * them and unregistered after it removes them. Each stored change with a payload is decoded by the
 * crypto, using the sending writer's guid, and its data value is replaced with the decoded bytes.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.CacheChange;
import com.quavivex.cafe.ddsi.entities.FragmentingEntity;
import com.quavivex.cafe.ddsi.entities.ManagedParticipant;
import com.quavivex.cafe.ddsi.entities.ReliableReader;
import com.quavivex.cafe.ddsi.entities.data.DataWithInlineQos;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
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

public class SecureStatefulReader extends ReliableReader implements SecureEndpoint {
    private final static Logger logger = SecurityLoggers.SECURITY;

    /**
     * Package-private crypto, created in the constructor from the participant, this reader's guid
     * and its permission properties.
     */
    SecureReaderCrypto crypto;


    public SecureStatefulReader (
            EntityKey guid,
            Locator[] unicastLocatorList,
            Duration heartBeatResponseDelay,
            TLongObjectMap<Parameter<?>> qos,
            ManagedParticipant<?, ?, ?> participant,
            DDSIReaderHistoryCache history_cache,
            DDSIReaderEventsManager events) {

        super(guid, unicastLocatorList, false, heartBeatResponseDelay, qos, participant,
                history_cache, events);

        // getPermissionProperties is virtual, so a subclass override such as
        // ParticipantVolatileReader's supplies the properties here; this class itself returns
        // null.
        crypto = new SecureReaderCrypto ((SecureParticipant)this.participant, this.guid, this.getPermissionProperties ());
    }

    @Override
    public Collection<Property> getPermissionProperties () {
        return null;
    }

    @Override
    public boolean isSecurityEnabled () {
        return true;
    }


    @Override
    public final void addWriterProxy (FragmentingEntity writerProxy) {
        logger.trace ("Reader {} : New secure writer proxy {}", guid, writerProxy.remoteGuid);
        // Passes isSecurityEnabled(), so a subclass that returns false registers the writer with
        // that flag.
        crypto.addMatchedWriter(writerProxy.remoteGuid, this.isSecurityEnabled());
        super.addWriterProxy(writerProxy);
    }

    @Override
    public final synchronized void removeWriterProxy (FragmentingEntity writerProxy) {
        super.removeWriterProxy(writerProxy);
        crypto.removeMatchedWriter (writerProxy.remoteGuid);
    }

    @Override
    public final void terminate () {
        // The crypto is torn down before the base reader terminates.
        crypto.terminate ();
        super.terminate();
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
        if (change.getData_value() != null) {
            if (change.getData_value().getSerializedPayload() != null) {
                ChannelBuffer raw = change.getData_value().getSerializedPayload();
                // Copies all readable bytes. readBytes advances the source buffer's reader index,
                // so the original payload is drained.
                byte[] encoded = new byte[raw.readableBytes()];
                raw.readBytes(encoded);
                encoded = crypto.decodePayload (encoded, source.remoteGuid);
                DynamicChannelBuffer cb = new DynamicChannelBuffer (encoded.length);
                cb.writeBytes (encoded);
                // The replacement keeps the old inline QoS. The old value must be a
                // DataWithInlineQos, or the cast throws.
                change.setData_value(
                        new DataWithInlineQos (
                                ((DataWithInlineQos)change.getData_value()).getSerializedInlineQoS(),
                                cb));
            }
        }
    }
}
