/*
 * Base class for discovery transports. It holds the five locator arrays that the LocatorProvider
 * getters return directly. A subclass first assigns participant and channel, then calls
 * initMetatrafficUnicast and/or initDefaultUnicast. Each of these opens an incoming unicast
 * channel on the port the subclass supplies. It then fills its list with either that opened
 * locator or the configured public locators, using the opened port wherever a public locator's
 * port is -1. Every array starts out empty, so a channel that fails to open leaves its list empty
 * and logs a warning.
 */
package com.quavivex.cafe.ddsi.discovery;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.entities.DiscoveryParticipant;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.protocol.channels.ChannelsManager;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.slf4j.Logger;

public abstract class DiscoveryChannel implements LocatorProvider
{
    protected final static Logger log = Loggers.LOGGER_NETWORK;

    protected DiscoveryParticipant<?, ?, ?> participant;

    protected ChannelsManager channel;

    /**
     * Empty arrays rather than null let every getter return a zero-length list when a channel was
     * never opened or a subclass never fills that list.
     */
    protected Locator[] defaultUnicastLocatorList = new Locator[0];
    protected Locator[] defaultMulticastLocatorList = new Locator[0];
    protected Locator[] metatrafficUnicastLocatorList = new Locator[0];
    protected Locator[] metatrafficMulticastLocatorList = new Locator[0];
    protected Locator[] unicastLocators = new Locator[0];

    /**
     * Requires participant and channel to be set already, since both are read here along with the
     * subclass's port. Only the first returned locator is used. If the returned array is null or
     * its first element is null, the list keeps its previous value.
     */
    protected final void initMetatrafficUnicast() throws CreationException
    {

        final Locator[] metatrafficLocators = channel.createUnicastIncommingChannel(getMetatrafficUnicastPort());
        final Locator metatrafficLocator = metatrafficLocators == null ? null : metatrafficLocators[0];
        if (metatrafficLocator != null)
        {
            if (participant.config.PUBLIC_LOCATORS.value.local)
            {
                metatrafficUnicastLocatorList = new Locator[] { metatrafficLocator };
            }
            else
            {
                // Each configured public locator is rebuilt with this transport's kind. For
                // example, a configured address with port -1 and an opened port of 7410 is
                // advertised with that address and port 7410; a configured port other than -1 is
                // kept unchanged.
                metatrafficUnicastLocatorList = new Locator[participant.config.PUBLIC_LOCATORS.value.locators.size()];
                int i = 0;
                for (final Locator l : participant.config.PUBLIC_LOCATORS.value.locators)
                {
                    final Locator locator = new Locator(getTransportId(), l.getPort(), l.getAddress());
                    if (locator.getPort() == -1)
                    {
                        locator.setPort(metatrafficLocator.getPort());
                    }
                    metatrafficUnicastLocatorList[i++] = locator;
                }
            }
        }
        else
        {
            log.warn("Unable to open socket for metatraffic unicast incomming messages. Will use no metatraffic unicast locator");
        }
    }

    protected final void initDefaultUnicast() throws CreationException
    {
        final Locator[] defaultLocators = channel.createUnicastIncommingChannel(getDefaultUnicastPort());
        final Locator defaultLocator = defaultLocators == null ? null : defaultLocators[0];
        if (defaultLocator != null)
        {
            // Unlike defaultUnicastLocatorList, this always holds the locator that was actually
            // opened, even when public locators are advertised instead.
            unicastLocators = new Locator[] { defaultLocator };

            if (participant.config.DATA_PUBLIC_LOCATORS.value.local)
            {
                defaultUnicastLocatorList = new Locator[] { defaultLocator };
            }
            else
            {
                defaultUnicastLocatorList = new Locator[participant.config.DATA_PUBLIC_LOCATORS.value.locators.size()];
                int i = 0;
                for (final Locator l : participant.config.DATA_PUBLIC_LOCATORS.value.locators)
                {
                    final Locator locator = new Locator(getTransportId(), l.getPort(), l.getAddress());
                    if (locator.getPort() == -1)
                    {
                        locator.setPort(defaultLocator.getPort());
                    }
                    defaultUnicastLocatorList[i++] = locator;
                }
            }
        }
        else
        {
            log.warn("Unable to open socket for default user unicast incomming messages. Will use no default user unicast locator");
        }

    }

    @Override
    public final Locator[] getMetatrafficMulticastLocators()
    {
        return metatrafficMulticastLocatorList;
    }

    @Override
    public final Locator[] getMetatrafficUnicastLocators()
    {
        return metatrafficUnicastLocatorList;
    }

    @Override
    public final Locator[] getDefaultMulticastLocators()
    {
        return defaultMulticastLocatorList;
    }

    @Override
    public final Locator[] getDefaultUnicastLocators()
    {
        return defaultUnicastLocatorList;
    }

    @Override
    public final Locator[] getUnicastLocators()
    {
        return unicastLocators;
    }

    /**
     * The subclass supplies the three values below, and the init methods read them during
     * construction.
     */
    public abstract int getMetatrafficUnicastPort();

    public abstract int getDefaultUnicastPort();

    public abstract int getTransportId();

}
