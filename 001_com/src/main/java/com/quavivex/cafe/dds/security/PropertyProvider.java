/*
 * Exposes a collection of security properties and whether authentication has succeeded.
 */
package com.quavivex.cafe.dds.security;

import java.util.Collection;

import org.omg.dds.security.Property;

public interface PropertyProvider {

  Collection<Property> getProperties();

  boolean isAuthenticated();
}
