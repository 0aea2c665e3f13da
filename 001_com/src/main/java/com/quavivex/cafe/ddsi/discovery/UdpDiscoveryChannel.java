/*
 * Sets up UDP discovery locators entirely in the constructor. It always opens metatraffic unicast,
 * and opens default unicast only when DATA_UDP_PORTS_OPEN is set; otherwise it advertises the
 * metatraffic list as default. When multicast is allowed, it checks that SPDP_MULTICAST_IP is a
 * multicast address and creates a metatraffic multicast locator. If data ports are open, it also
 * creates a default user multicast locator on the same address but a different port. Ports are
 * computed from a base port plus a domain gain times the domain id plus an offset. Unicast ports
 * also add a participant gain times the participant id.
 */
package com.quavivex.cafe.ddsi.discovery;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.entities.DdsiParticipant;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.protocol.channels.ChannelSink;
import com.quavivex.cafe.ddsi.utils.NetworkInterfaceUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

public final class UdpDiscoveryChannel extends DiscoveryChannel
{
    /**
     * Assignment comes first because initMetatrafficUnicast and the port getters read participant
     * and channel.
     */
    public UdpDiscoveryChannel(final DdsiParticipant<?, ?, ?> participant_, final ChannelSink channel_) throws DDSIException
    {
        participant = participant_;
        channel = channel_;
        initMetatrafficUnicast();

        if (participant.configuration.DATA_UDP_PORTS_OPEN.value)
        {
            initDefaultUnicast();
        }
        else
        {
            // Only the default list is shared here; unicastLocators is left as an empty array,
            // unlike in the TCP channel.
            defaultUnicastLocatorList = metatrafficUnicastLocatorList;
        }

        // Multicast
        if (participant.configuration.UDP_ALLOW_MULTICAST.value)
        {
            InetAddress mCastAddress;
            try
            {
                mCastAddress = InetAddress.getByName(participant.configuration.SPDP_MULTICAST_IP.value);
                if (!mCastAddress.isMulticastAddress())
                {
                    throw new CreationException("Cannot create multicast Discovery channel with non-multicast IP: "
                            + participant.configuration.SPDP_MULTICAST_IP.value);
                }
            }
            catch (final UnknownHostException e)
            {
                throw new CreationException("Cannot create multicast Discovery channel with "
                        + participant.configuration.SPDP_MULTICAST_IP.value, e);
            }

            Set<String> interfaces;
            // This is an exact, case-sensitive match. Any other value, including null, joins only
            // the configured UDP interface.
            if ("subnet".equals(participant.configuration.UDP_JOIN_INTERFACES.value))
            {
                interfaces = NetworkInterfaceUtils.getInterfacesOnSubnet(NetworkInterfaceUtils.getIpv4InterfaceAddress(participant
                        .getUtilities().getUdpInterface()));
            }
            else
            {
                interfaces = new HashSet<String>();
                interfaces.add(participant.getUtilities().getUdpInterface());
            }

            final Locator metatrafficLocator = channel.createMulticastLocator(mCastAddress, metatrafficMulticastPort(), interfaces,
                    false);

            // The metatraffic multicast list always holds exactly one locator after this.
            metatrafficMulticastLocatorList = new Locator[1];
            metatrafficMulticastLocatorList[0] = metatrafficLocator;
            log.trace("Will use metatraffic multicast locator: {}", metatrafficLocator);

            if (participant.configuration.DATA_UDP_PORTS_OPEN.value)
            {
                InetAddress defaultCastAddress;
                try
                {
                    // The address is built from the stored bytes of the same SPDP_MULTICAST_IP
                    // setting, so user and metatraffic multicast share an address and differ only
                    // in port. getByAddress throws UnknownHostException only for a byte array of
                    // illegal length.
                    defaultCastAddress = InetAddress.getByAddress(participant.configuration.SPDP_MULTICAST_IP.ipBytes);
                    if (!defaultCastAddress.isMulticastAddress())
                    {
                        throw new CreationException("Cannot create multicast User channel with non-multicast IP: "
                                + participant.configuration.SPDP_MULTICAST_IP.value);
                    }
                }
                catch (final UnknownHostException e)
                {
                    throw new CreationException("Cannot create multicast Discovery channel with "
                            + participant.configuration.SPDP_MULTICAST_IP.value, e);
                }

                Set<String> interfaces2;
                if ("subnet".equals(participant.configuration.UDP_JOIN_INTERFACES.value))
                {
                    interfaces2 = NetworkInterfaceUtils.getInterfacesOnSubnet(NetworkInterfaceUtils.getIpv4InterfaceAddress(participant
                            .getUtilities().getUdpInterface()));
                }
                else
                {
                    interfaces2 = new HashSet<String>();
                    interfaces2.add(participant.getUtilities().getUdpInterface());
                }

                // Uses the d2 offset port. The metatraffic locator above used d0 and passed false
                // as the last argument, while this call passes true.
                final Locator defaultLocator = channel
                        .createMulticastLocator(defaultCastAddress, defaultMulticastPort(), interfaces2, true);

                defaultMulticastLocatorList = new Locator[1];
                defaultMulticastLocatorList[0] = defaultLocator;
                log.trace("Will use default user multicast locator: {}", defaultLocator);
            }
        }
    }

    /**
     * Runs the same validation, interface choice and locator creation as the constructor's
     * metatraffic multicast block, replacing the list with a one-element array.
     */
    private void initMetatrafficMulticast() throws CreationException
    {
        InetAddress mCastAddress;
        try
        {
            mCastAddress = InetAddress.getByName(participant.configuration.SPDP_MULTICAST_IP.value);
            if (!mCastAddress.isMulticastAddress())
            {
                throw new CreationException("Cannot create multicast Discovery channel with non-multicast IP: "
                        + participant.configuration.SPDP_MULTICAST_IP.value);
            }
        }
        catch (final UnknownHostException e)
        {
            throw new CreationException("Cannot create multicast Discovery channel with "
                    + participant.configuration.SPDP_MULTICAST_IP.value, e);
        }

        Set<String> interfaces;
        if ("subnet".equals(participant.configuration.UDP_JOIN_INTERFACES.value))
        {
            interfaces = NetworkInterfaceUtils.getInterfacesOnSubnet(NetworkInterfaceUtils.getIpv4InterfaceAddress(participant
                    .getUtilities().getUdpInterface()));
        }
        else
        {
            interfaces = new HashSet<String>();
            interfaces.add(participant.getUtilities().getUdpInterface());
        }

        final Locator metatrafficLocator = channel.createMulticastLocator(mCastAddress, metatrafficMulticastPort(), interfaces, false);

        metatrafficMulticastLocatorList = new Locator[1];
        metatrafficMulticastLocatorList[0] = metatrafficLocator;
        log.trace("Will use metatraffic multicast locator: {}", metatrafficLocator);
    }

    /**
     * Repeats the constructor's default multicast block: it reads the address from ipBytes, joins
     * subnet or single interfaces, and stores a one-element list.
     */
    private void initDefaultMulticast() throws CreationException
    {
        InetAddress defaultCastAddress;
        try
        {
            defaultCastAddress = InetAddress.getByAddress(participant.configuration.SPDP_MULTICAST_IP.ipBytes);
            if (!defaultCastAddress.isMulticastAddress())
            {
                throw new CreationException("Cannot create multicast User channel with non-multicast IP: "
                        + participant.configuration.SPDP_MULTICAST_IP.value);
            }
        }
        catch (final UnknownHostException e)
        {
            throw new CreationException("Cannot create multicast Discovery channel with "
                    + participant.configuration.SPDP_MULTICAST_IP.value, e);
        }

        Set<String> interfaces;
        if ("subnet".equals(participant.configuration.UDP_JOIN_INTERFACES.value))
        {
            interfaces = NetworkInterfaceUtils.getInterfacesOnSubnet(NetworkInterfaceUtils.getIpv4InterfaceAddress(participant
                    .getUtilities().getUdpInterface()));
        }
        else
        {
            interfaces = new HashSet<String>();
            interfaces.add(participant.getUtilities().getUdpInterface());
        }

        final Locator defaultLocator = channel.createMulticastLocator(defaultCastAddress, defaultMulticastPort(), interfaces, true);

        defaultMulticastLocatorList = new Locator[1];
        defaultMulticastLocatorList[0] = defaultLocator;
        log.trace("Will use default user multicast locator: {}", defaultLocator);
    }

    /**
     * For example, with PB 7400, DG 250 and d0 0, domain 0 gives 7400 and domain 1 gives 7650.
     */
    private int metatrafficMulticastPort()
    {
        return participant.configuration.SPDP_PB.value
                + (participant.configuration.SPDP_DG.value * participant.domainId) + participant.configuration.SPDP_d0.value;
    }

    /**
     * Same formula with the d2 offset, so within a domain the two multicast ports differ by d2
     * minus d0.
     */
    private int defaultMulticastPort()
    {
        return participant.configuration.SPDP_PB.value
                + (participant.configuration.SPDP_DG.value * participant.domainId) + participant.configuration.SPDP_d2.value;
    }

    /**
     * A configured value of -1 means the port is derived. For example, PB 7400, DG 250, domain 0,
     * d1 10, PG 2 and participant id 3 give 7400 + 0 + 10 + 6 = 7416. Any other configured value
     * is returned as is.
     */
    @Override
    public final int getMetatrafficUnicastPort()
    {
        if (participant.configuration.SPDP_UDP_UNICAST_PORT.value.equals(-1))
        {
            return participant.configuration.SPDP_PB.value + (participant.configuration.SPDP_DG.value * participant.domainId)
                    + participant.configuration.SPDP_d1.value + (participant.configuration.SPDP_PG.value * participant.getParticipantId());
        }
        else
        {
            return participant.configuration.SPDP_UDP_UNICAST_PORT.value;
        }
    }

    /**
     * Derived the same way with the d3 offset; in the example above, a d3 of 11 gives 7417.
     */
    @Override
    public final int getDefaultUnicastPort()
    {
        if (participant.configuration.DATA_UDP_UNICAST_PORT.value.equals(-1))
        {
            return participant.configuration.SPDP_PB.value + (participant.configuration.SPDP_DG.value * participant.domainId)
                    + participant.configuration.SPDP_d3.value + (participant.configuration.SPDP_PG.value * participant.getParticipantId());
        }
        else
        {
            return participant.configuration.DATA_UDP_UNICAST_PORT.value;
        }
    }

    /**
     * DiscoveryChannel stamps this kind on every public locator it rebuilds during unicast
     * initialisation.
     */
    @Override
    public final int getTransportId()
    {
        // locator kind for UDP
        return 1;
    }

}
