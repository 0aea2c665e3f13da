/*
 * Stateful secure reader for the built-in participant volatile secure endpoint, created with no
 * events manager. It reports one permission property naming that endpoint. It also reports
 * security as disabled, a flag SecureStatefulReader passes to its crypto when each writer is
 * matched.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.ManagedParticipant;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Collection;

import org.omg.dds.core.Duration;
import org.omg.dds.security.Property;

public final class ParticipantVolatileReader extends SecureStatefulReader implements SecureEndpoint {

    public ParticipantVolatileReader (
            EntityKey guid,
            Locator[] unicastLocatorList,
            Duration heartBeatResponseDelay,
            TLongObjectMap<Parameter<?>> qos,
            ManagedParticipant<?,?,?> participant,
            DDSIReaderHistoryCache history_cache) {
        super(guid, unicastLocatorList, heartBeatResponseDelay, qos, participant, history_cache, null);
    }

    @Override
    public final Collection<Property> getPermissionProperties() {
        // The superclass constructor calls this override while building its crypto, so the list
        // must not depend on fields of this class.
        ArrayList<Property> properties = new ArrayList<Property> (1);
        properties.add (new Property ("dds.sec.builtin_endpoint_name", "BuiltinParticipantVolatileMessageSecureReader"));
        return properties;
    }

    @Override
    public final boolean isSecurityEnabled() {
        return false;
    }

}
