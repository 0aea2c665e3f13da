package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.NetworkInterfaceSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Turns remote endpoints into destination locators, taking at most one locator from each endpoint.
 */
public final class LocatorCollector implements EntityConverter
{
    private static final Logger LOG = Loggers.netLogger;
    private NetworkInterfaceSelector selector;
    
	public LocatorCollector()
	{
	}
	
    public LocatorCollector(NetworkInterfaceSelector selector)
    {
    	this.selector = selector;
	}
	
	@Override
    public final Collection<Locator> convert(Collection<? extends RemoteEndpoint> locatorEndpoints)
    {
		// A single endpoint prefers its first unicast locator and falls back to its first
		// multicast one. An empty collection takes the other branch and yields an empty set.
		if(locatorEndpoints.size() == 1)
		{
	    	List<Locator> locators = new ArrayList<Locator>(1);
	    	RemoteEndpoint locatorEndpoint = locatorEndpoints.iterator().next();
	        if (locatorEndpoint.unicastLocatorList != null && locatorEndpoint.unicastLocatorList.length > 0) {
	            // TODO select locators from the list according to the proper policy
	        	// may be, e.g. according to the network interface,
	        	// or if the peer is local
                locators.add(locatorEndpoint.unicastLocatorList[0]);
            } else if (locatorEndpoint.multicastLocatorList != null && locatorEndpoint.multicastLocatorList.length > 0) {
                // TODO select locators from the list according to the proper policy
                locators.add(locatorEndpoint.multicastLocatorList[0]);
            } else {
                // An endpoint without locators contributes nothing, so the result can be empty.
                if (LOG.isWarnEnabled()) {
                	if(locatorEndpoint instanceof ReaderProxy)
                		LOG.debug("Don't have any locator for remote Reader {}", locatorEndpoint.remoteGuid);
                	else if(locatorEndpoint instanceof FragmentingEntity)
                		LOG.debug("Don't have any locator for remote Writer {}", locatorEndpoint.remoteGuid);
                	else
                		LOG.debug("Don't have any locator for remote Entity {}", locatorEndpoint.remoteGuid);
                }
            }
	        return locators;
		}
		else
		{
	    	// With several endpoints, multicast is preferred. The HashSet merges endpoints that
	    	// share a locator, so each destination appears once. When a selector is set, the
	    	// endpoint's selectLocator picks the unicast locator instead of the first entry.
	    	Set<Locator> locators = new HashSet<Locator>();
	    	for(RemoteEndpoint locatorEndpoint:  locatorEndpoints)
	    	{
	            if (locatorEndpoint.multicastLocatorList != null && locatorEndpoint.multicastLocatorList.length > 0) {
	                // TODO select locators from the list according to the proper policy
	        		locators.add(locatorEndpoint.multicastLocatorList[0]);
	            } else if (locatorEndpoint.unicastLocatorList != null && locatorEndpoint.unicastLocatorList.length > 0) {
	                // TODO select locators from the list according to the proper policy
	            	// may be, e.g. according to the network interface,
	            	// or if the peer is local
	            	if(this.selector != null)
	            		locators.add(locatorEndpoint.selectLocator(this.selector));
	            	else
	            		locators.add(locatorEndpoint.unicastLocatorList[0]);
	            } else {
	                if (LOG.isWarnEnabled()) {
	                	if(locatorEndpoint instanceof ReaderProxy)
	                		LOG.debug("Don't have any locator for remote Reader {}", locatorEndpoint.remoteGuid);
	                	else if(locatorEndpoint instanceof FragmentingEntity)
	                		LOG.debug("Don't have any locator for remote Writer {}", locatorEndpoint.remoteGuid);
	                	else
	                		LOG.debug("Don't have any locator for remote Entity {}", locatorEndpoint.remoteGuid);
	                }
	            }
	    	}
	        return locators;
		}
    }
}
