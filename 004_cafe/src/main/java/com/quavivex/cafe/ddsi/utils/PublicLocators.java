/*
 * Pairs a local flag with a locator collection and renders them as text, where a set local flag
 * wins over any locators and an empty collection prints a fixed word.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.entities.struct.Locator;

import java.util.Collection;

public class PublicLocators {

    protected static final String NO_LOCATORS_STRING      = "none";
    protected static final String LOCAL_LOCATORS_STRING   = "local";

    public boolean local = true;

    public Collection<Locator> locators;

    public PublicLocators(boolean local, Collection<Locator> addresses) {
        this.local = local;
        this.locators = addresses;
    }

    /**
     * Shares the source's collection reference, so both objects see later changes to it.
     */
    public PublicLocators(PublicLocators o) {
        this(o.local, o.locators);
    }

    public String toString() {
        if (local)
            return LOCAL_LOCATORS_STRING;
        else if (locators.isEmpty())
            return NO_LOCATORS_STRING;
        return locators.toString();
    }
}
