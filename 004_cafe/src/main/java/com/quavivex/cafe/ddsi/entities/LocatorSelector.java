package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.Locator;

import java.util.Collection;

/**
 * The interface of a LocatorSelector. Used to choose among the available
 * locators of a list of endPoints the ones that we want to use.
 */
public interface LocatorSelector
{
	/**
	 * Returns the locators to use, chosen from the given endpoint proxies.
	 */
	Collection<Locator> selectLocators(Collection<? extends Proxy> currentReaderParticipants);

}
