/*
 * Chooses the network destinations for sending to a group of remote proxies. With exactly one
 * proxy, its first unicast locator wins, with its first multicast locator as the fallback. With
 * any other count, each proxy's first multicast locator is preferred and collected into a set, so
 * a group address that many proxies share yields one destination; unicast is used only for proxies
 * with no multicast. In that multi-proxy fallback, a NetworkManager, when one was supplied, picks
 * a reachable unicast locator instead of the first entry. Proxies with no locators at all add
 * nothing and are only logged.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.NetworkManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * This Class allows to implement a LocatorSelector supporting multicast.
 */
public class SimpleMulticastLocatorSelector implements LocatorSelector {

    private final static Logger LOG = Loggers.LOGGER_NETWORK;

    /**
     * Stays null when the no-argument constructor is used; the multi-proxy unicast fallback then
     * takes the first listed entry.
     */
    private NetworkManager netMgr;

    public SimpleMulticastLocatorSelector() {

    }

    public SimpleMulticastLocatorSelector(NetworkManager netMgr) {
        this.netMgr = netMgr;
    }

    @Override
    public Collection<Locator> selectLocators(final Collection<? extends Proxy> proxies) {
        // A single target gets unicast so that only it receives the data; an empty collection
        // skips this branch and returns an empty set.
        if (proxies.size() == 1) { // single proxy: prefer its unicast locator
            ArrayList<Locator> retval = new ArrayList<>(1);
            Proxy proxy = proxies.iterator().next();

            if (proxy.unicastLocatorList != null && proxy.unicastLocatorList.length > 0) {
                retval.add(proxy.unicastLocatorList[0]);
            } else if (proxy.multicastLocatorList != null && proxy.multicastLocatorList.length > 0) {
                retval.add(proxy.multicastLocatorList[0]);
            } else {
                if (LOG.isWarnEnabled()) {
                    if (proxy instanceof com.quavivex.cafe.ddsi.entities.ReaderProxy)
                        LOG.debug("Don't have any locator for remote Reader {}", proxy.remoteGuid);
                    else if (proxy instanceof com.quavivex.cafe.ddsi.entities.WriterProxy)
                        LOG.debug("Don't have any locator for remote Writer {}", proxy.remoteGuid);
                    else
                        LOG.debug("Don't have any locator for remote Entity {}", proxy.remoteGuid);
                }
            }
            // Holds zero or one locator.
            return retval;
        } else {
            // Equal locators merge here: three readers advertising the same multicast locator give
            // one entry, hence one send.
            Set<Locator> retval = new HashSet<>();
            for (Proxy proxy : proxies) {
                if (proxy.multicastLocatorList != null && proxy.multicastLocatorList.length > 0) {
                    retval.add(proxy.multicastLocatorList[0]);
                } else if (proxy.unicastLocatorList != null && proxy.unicastLocatorList.length > 0) {
                    if (netMgr != null) {
                        retval.add(proxy.getReachableUnicastLocator(netMgr));
                    } else {
                        retval.add(proxy.unicastLocatorList[0]);
                    }
                } else {
                    if (LOG.isWarnEnabled()) {
                        if (proxy instanceof com.quavivex.cafe.ddsi.entities.ReaderProxy)
                            LOG.debug("Don't have any locator for remote Reader {}", proxy.remoteGuid);
                        else if (proxy instanceof com.quavivex.cafe.ddsi.entities.WriterProxy)
                            LOG.debug("Don't have any locator for remote Writer {}", proxy.remoteGuid);
                        else
                            LOG.debug("Don't have any locator for remote Entity {}", proxy.remoteGuid);
                    }
                }
            }
            return retval;
        }
    }
}
