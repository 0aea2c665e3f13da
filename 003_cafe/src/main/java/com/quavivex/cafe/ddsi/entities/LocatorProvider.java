/*
 * Maps a collection of remote entities to the locators used to reach them.
 */
package com.quavivex.cafe.ddsi.entities;

import java.util.Collection;

import com.quavivex.cafe.ddsi.entities.struct.Locator;

public interface LocatorProvider {
  public Collection<Locator> resolveLocators(Collection<? extends RemoteEntity> collection);
}
