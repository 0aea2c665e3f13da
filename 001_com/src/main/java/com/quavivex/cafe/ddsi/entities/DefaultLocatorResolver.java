/*
 * Chooses the network locators used to reach a set of remote endpoints. A single endpoint gets
 * whatever its own selectLocator returns, which gives a list of zero or one locators. Several
 * endpoints are merged into a set: each contributes its first multicast locator if it has one.
 * Otherwise it contributes a unicast locator, chosen through the interface map if one was given
 * and through defaultLocator if not. Endpoints with no locator add nothing and are only traced.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.NetworkInterfaceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public final class DefaultLocatorResolver implements LocatorResolver {
    private static final Logger LOG = Loggers.netLogger;
    /**
     * Null when built with the no-argument constructor. In that case the several-endpoint path
     * falls back to defaultLocator.
     */
    private NetworkInterfaceUtils locatorMap;

    public DefaultLocatorResolver() {
    }

    public DefaultLocatorResolver(NetworkInterfaceUtils l) {
        this.locatorMap = l;
    }

    @Override
    public final Collection<Locator> selectLocators(Collection<? extends RemoteEndpointInfo> reps, int destinationPort) {
        // The single-endpoint path calls selectLocator even when the interface map is null.
        if (reps.size() == 1) {
            List<Locator> l = new ArrayList<Locator>(1);
            RemoteEndpointInfo dp = reps.iterator().next();
            Locator loc = null;
            if ((loc = dp.selectLocator(this.locatorMap, destinationPort)) != null) {
                l.add(loc);
            } else if (LOG.isTraceEnabled()) {
                if ( dp instanceof Reader) {
                    LOG.trace("Don't have any locator for remote Reader {}", dp.remoteGuid);
                } else if ( dp instanceof Writer) {
                    LOG.trace("Don't have any locator for remote Writer {}", dp.remoteGuid);
                } else
                    LOG.trace("Don't have any locator for remote Entity {}", dp.remoteGuid);
            }
            return l;
        } else {
            // The set removes duplicates, so two readers listening on the same multicast locator
            // yield one destination. An empty input also takes this path and returns an empty set.
            Set<Locator> s = new HashSet<Locator>();
            for (RemoteEndpointInfo dp : reps) {
                RemoteEndpointInfo rdp = dp;
                if (rdp.multicastLocatorList != null && rdp.multicastLocatorList.length > 0) {
                    // Only the first multicast locator of each endpoint is used, and it takes
                    // precedence over any unicast locators.
                    s.add(rdp.multicastLocatorList[0]);
                } else if (rdp.unicastLocatorList != null && rdp.unicastLocatorList.length > 0) {
                    if (this.locatorMap != null) {
                        Locator loc;
                        if ((loc = rdp.selectLocator(this.locatorMap, destinationPort)) != null) {
                            s.add(loc);
                        }
                    } else {
                        Locator loc;
                        if  ((loc = rdp.defaultLocator(destinationPort)) != null)
                            s.add(loc);
                    }
                } else if (LOG.isTraceEnabled()) {
                    if ( rdp instanceof Reader) {
                        LOG.trace("Don't have any locator for remote Reader {}", rdp.remoteGuid);
                    } else if ( rdp instanceof Writer) {
                        LOG.trace("Don't have any locator for remote Writer {}", rdp.remoteGuid);
                    } else
                        LOG.trace("Don't have any locator for remote Entity {}", rdp.remoteGuid);
                }
            }
            return s;
        }
    }
}
