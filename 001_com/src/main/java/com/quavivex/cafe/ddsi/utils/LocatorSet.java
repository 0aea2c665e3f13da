/*
 * Holds a target that is either local or a set of locators. The local flag takes precedence, so
 * toString prints "local" whenever it is set, "none" for an empty collection, and otherwise the
 * collection's own text.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.entities.struct.Locator;

import java.util.Collection;

/**
 * Describes either a local target or a collection of locators.
 */

public final class LocatorSet {

	protected final static String noneLabel = "none";

	protected final static String localLabel = "local";

	public boolean local = true;

	public Collection<Locator> locators;

	public LocatorSet(boolean local, Collection<Locator> locators) {
		this.local = local;
		this.locators = locators;
	}

	/**
	 * The copy shares the same locators collection reference rather than building a new
	 * collection.
	 */
	private LocatorSet(LocatorSet other) {
		this(other.local, other.locators);
	}

	@Override
	public final String toString() {
		if(local)
			return localLabel;
		
		if(locators.isEmpty())
			return noneLabel;
		
		return locators.toString();
	}

}
