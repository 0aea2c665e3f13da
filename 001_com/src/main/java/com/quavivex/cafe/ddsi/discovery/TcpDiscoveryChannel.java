/*
 * Sets up TCP discovery locators in the constructor, using the TCPv4 locator kind. A metatraffic
 * unicast channel is opened only when the SPDP TCP port is non-negative. A separate data channel
 * is opened only when the data TCP port is non-negative and differs from the SPDP port. Otherwise
 * the default and plain unicast lists share the metatraffic array, which stays empty if no
 * metatraffic channel was opened. This class never fills the multicast lists, so they stay empty.
 */
package com.quavivex.cafe.ddsi.discovery;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.entities.DiscoveryParticipant;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.protocol.channels.ChannelsManager;

public final class TcpDiscoveryChannel extends DiscoveryChannel
{
    public TcpDiscoveryChannel(final DiscoveryParticipant<?, ?, ?> participant_, final ChannelsManager channel_) throws DDSIException
    {
        participant = participant_;
        channel = channel_;
        if (participant.config.SPDP_TCP_PORT.value.intValue() >= 0)
        {
            initMetatrafficUnicast();
        }

        // Examples: SPDP 7400 with DATA 7401 opens its own data channel; DATA 7400 or DATA -1
        // reuses the metatraffic array. In the shared case, all three fields refer to the same
        // array object.
        if (!((participant.config.DATA_TCP_PORT.value.intValue() < 0) || (participant.config.DATA_TCP_PORT.value.intValue() ==
                participant.config.SPDP_TCP_PORT.value.intValue())))
        {
            initDefaultUnicast();
        }
        else
        {
            defaultUnicastLocatorList = metatrafficUnicastLocatorList;
            unicastLocators = metatrafficUnicastLocatorList;
        }
    }

    @Override
    public final int getMetatrafficUnicastPort()
    {
        return participant.config.SPDP_TCP_PORT.value;
    }

    @Override
    public final int getDefaultUnicastPort()
    {
        return participant.config.DATA_TCP_PORT.value;
    }

    @Override
    public final int getTransportId()
    {
        // locator kind for TCP
        return Locator.LOCATOR_KIND_TCPv4;
    }

}
