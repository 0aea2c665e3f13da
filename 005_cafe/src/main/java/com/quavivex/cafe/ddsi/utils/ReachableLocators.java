package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.entities.struct.Locator;

import java.util.Collection;

/**
 * This struct represents a collection of reachable unicast or multicast
 * locators.
 * Or it may mean "local" only, in which case it represents all locators on
 * the local host (for default multicast locators) or all locators mapping
 * to the matched endpoint (for default unicast locators)
 */
public final class ReachableLocators {

    public boolean local = true;

    public Collection<Locator> locators;

    public ReachableLocators(boolean local, Collection<Locator> locators) {
        this.local = local;
        this.locators = locators;
    }

    private ReachableLocators(ReachableLocators locators) {
        this(locators.local, locators.locators);
    }

    protected final static String NONE_TEXT = "none";
    protected final static String LOCAL_TEXT = "local";

    @Override
    public final String toString() {
        if (local) {
            return LOCAL_TEXT;
        } else if (locators.isEmpty()) {
            return NONE_TEXT;
        } else {
            return locators.toString();
        }
    }
}
