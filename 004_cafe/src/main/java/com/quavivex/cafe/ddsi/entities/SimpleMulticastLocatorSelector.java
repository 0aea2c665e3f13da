/*
 * Chooses the locators that a message to a group of remote proxies should be sent to. For exactly
 * one proxy it takes the first unicast locator, falling back to the first multicast one. For any
 * other count it prefers each proxy's first multicast locator, falls back to a reachable unicast
 * locator from the network manager, and merges duplicates. A proxy with no locators at all is
 * logged as a warning and contributes nothing.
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

public class SimpleMulticastLocatorSelector implements LocatorSelector {
    private static final Logger LOG = Loggers.LOGGER_NETWORK;
    private NetworkManager netMgr;
    /**
     * Leaves netMgr null, which the multi-proxy path then passes to getReachableUnicastLocator.
     */
    public SimpleMulticastLocatorSelector() {

    }

    public SimpleMulticastLocatorSelector(NetworkManager netMgr) {
        this.netMgr = netMgr;
    }

    @Override
    public Collection<Locator> selectLocators(Collection<? extends Proxy> proxies) {
        // Single-proxy case: a proxy with unicast [U1, U2] and multicast [M1] yields [U1], so a
        // lone peer is reached point to point.
        if (proxies.size() == 1) {
            ArrayList<Locator> retval = new ArrayList<Locator>(1);
            Proxy proxy = proxies.iterator().next();
            if (proxy.unicastLocatorList != null && proxy.unicastLocatorList.length > 0) {
                retval.add(proxy.unicastLocatorList[0]);
            } else if (proxy.multicastLocatorList != null && proxy.multicastLocatorList.length > 0) {
                retval.add(proxy.multicastLocatorList[0]);
            } else {
                if (LOG.isWarnEnabled()) {
                    if (proxy instanceof ReaderProxy) {
                        LOG.warn("Don't have any locator for remote Reader {}", proxy.remoteGuid);
                    } else if (proxy instanceof WriterProxy) {
                        LOG.warn("Don't have any locator for remote Writer {}", proxy.remoteGuid);
                    } else {
                        LOG.warn("Don't have any locator for remote Entity {}", proxy.remoteGuid);
                    }
                }
            }
            return retval;
        } else {
            // The set merges proxies sharing a group: three readers all listing M1 yield {M1}, so
            // one send reaches them all. An empty collection also lands here and returns an empty
            // set.
            Set<Locator> retval = new HashSet<Locator>();

            for (Proxy proxy : proxies) {
                if (proxy.multicastLocatorList != null && proxy.multicastLocatorList.length > 0)
                    retval.add(proxy.multicastLocatorList[0]);
                else if (proxy.unicastLocatorList != null && proxy.unicastLocatorList.length > 0) {
                    // Unlike the single-proxy path, which takes unicast[0] directly, this path
                    // asks the proxy for a unicast locator reachable through netMgr.
                    retval.add(proxy.getReachableUnicastLocator(netMgr));
                } else {
                    if (LOG.isWarnEnabled()) {
                        if (proxy instanceof ReaderProxy) {
                            LOG.warn("Don't have any locator for remote Reader {}", proxy.remoteGuid);
                        } else if (proxy instanceof WriterProxy) {
                            LOG.warn("Don't have any locator for remote Writer {}", proxy.remoteGuid);
                        } else {
                            LOG.warn("Don't have any locator for remote Entity {}", proxy.remoteGuid);
                        }
                    }
                }
            }
            return retval;
        }
    }
}
