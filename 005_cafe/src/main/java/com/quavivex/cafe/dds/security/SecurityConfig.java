/*
 * Declares whether security is enabled and which properties configure permissions.
 */
package com.quavivex.cafe.dds.security;

import java.util.Collection;

import org.omg.dds.security.Property;

public interface SecurityConfig { 

    boolean isSecurityEnabled();

    Collection<Property> getPermissionProperties();
}
