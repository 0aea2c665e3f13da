/*
 * Stand-in for the OMG DDS Security Java API (org.omg.dds.security), which no registry serves.
 * Only the types and members the project calls are declared here.
 */
package org.omg.dds.security;

/** Security attributes of a participant, given by AccessControl. */
public class ParticipantSecurityAttributes {

    public boolean allowUnauthenticatedParticipants;

    public ParticipantSecurityAttributes() {
    }

    public ParticipantSecurityAttributes(boolean allowUnauthenticatedParticipants) {
        this.allowUnauthenticatedParticipants = allowUnauthenticatedParticipants;
    }
}
