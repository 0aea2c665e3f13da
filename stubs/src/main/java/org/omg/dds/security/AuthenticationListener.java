/*
 * Stand-in for the OMG DDS Security Java API (org.omg.dds.security), which no registry serves.
 * Only the types and members the project calls are declared here.
 */
package org.omg.dds.security;

/** Told by Authentication when an identity is revoked. */
public interface AuthenticationListener {

    void on_revoke_identity(Authentication plugin, IdentityHandle handle) throws SecurityException;
}
