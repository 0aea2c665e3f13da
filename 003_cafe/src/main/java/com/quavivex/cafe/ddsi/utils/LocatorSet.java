/*
 * Holds a collection of locators with a flag saying whether the set is local, and renders it as a
 * short label where the local flag takes precedence over any locators.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.entities.struct.Locator;

import java.util.Collection;

public final class LocatorSet {

	protected static final String NONE_LABEL = "none";
	protected static final String LOCAL_LABEL = "local";
	public boolean local = true;
	public Collection<Locator> locators;
	
	public LocatorSet(boolean local, Collection<Locator> locators) {
		this.local = local;
		this.locators = locators;
	}
	
	private LocatorSet(LocatorSet copy) {
		this(copy.local, copy.locators);
	}
	
	@Override
	final public String toString() {
		if(local) {
			return LOCAL_LABEL;
		} else {
			// Reached only when local is false, so locators must then be non-null; an empty
			// collection prints as none.
			return (locators.isEmpty()) ? NONE_LABEL : locators.toString();
		}
	}
}
