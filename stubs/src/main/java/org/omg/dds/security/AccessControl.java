/*
 * Stand-in for the OMG DDS Security Java API (org.omg.dds.security), which no registry serves.
 * Only the types and members the project calls are declared here.
 */
package org.omg.dds.security;

import org.omg.dds.domain.DomainParticipantQos;

/** AccessControl plugin: permissions of local and remote participants. */
public interface AccessControl {

    PermissionsHandle validateLocalPermissions(Authentication authPlugin, IdentityHandle identity)
            throws SecurityException;

    PermissionsHandle validateRemotePermissions(Authentication authPlugin, IdentityHandle localIdentityHandle,
            IdentityHandle remoteIdentityHandle, DataHolder remotePermissionsToken,
            DataHolder remoteCredentialToken) throws SecurityException;

    boolean checkCreateParticipant(PermissionsHandle permissionsHandle, int domainId, DomainParticipantQos qos)
            throws SecurityException;

    DataHolder getPermissionsToken(PermissionsHandle handle) throws SecurityException;

    DataHolder getPermissionsCredentialToken(PermissionsHandle handle) throws SecurityException;

    ParticipantSecurityAttributes getParticipantSecAttributes(PermissionsHandle handle) throws SecurityException;

    boolean returnPermissionsToken(DataHolder token) throws SecurityException;

    boolean returnPermissionsCredentialToken(DataHolder token) throws SecurityException;
}
