/*
 * A reliable writer for the participant volatile-message endpoint. It reports a fixed builtin
 * endpoint name as its permission property and reports security as disabled for itself. It also
 * hands out increasing ids from an atomic counter that starts at 1, so concurrent callers never
 * receive the same value.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.entities.ManagedParticipant;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.omg.dds.core.Duration;
import org.omg.dds.security.Property;

public final class SecureParticipantVolatileWriter extends SecureReliableWriter implements CryptoHandleSource {
    private AtomicLong sequence = new AtomicLong(1);

    public SecureParticipantVolatileWriter(EntityKey key,
                                           Locator[] sendLocs,
                                           Duration hbPeriod,
                                           Duration nackResponseDelay,
                                           TLongObjectMap<Parameter<?>> additionalParams,
                                           ManagedParticipant<?, ?, ?> participant,
                                           DDSIWriterHistoryCache hCache) {
        // All constructor arguments pass through unchanged, and the final superclass argument is
        // fixed to null.
        super(key, sendLocs, hbPeriod, nackResponseDelay, additionalParams, participant, hCache, null);
    }

    @Override
    public final Collection<Property> getPermissionProperties() {
        List<Property> properties = new ArrayList<Property>(1);
        // A new single-element list is built on each call, so a caller that modifies it does not
        // affect later results.
        properties.add(new Property("dds.sec.builtin_endpoint_name", "BuiltinParticipantVolatileMessageSecureWriter"));
        return properties;
    }

    @Override
    public final boolean isSecurityEnabled() {
        return false;
    }

    public final long nextId() {
        return sequence.getAndIncrement();
    }

}
