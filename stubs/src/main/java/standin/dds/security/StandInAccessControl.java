/*
 * Stand-in for the DDS Security plugins (Authentication, AccessControl, Cryptography), which no
 * registry serves. See StandInSettings for the settings.
 */
package standin.dds.security;

import java.util.List;

import org.omg.dds.domain.DomainParticipantQos;
import org.omg.dds.security.AccessControl;
import org.omg.dds.security.Authentication;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.IdentityHandle;
import org.omg.dds.security.ParticipantSecurityAttributes;
import org.omg.dds.security.PermissionsHandle;

/**
 * Access control by rules read from the settings: a participant is granted when its subject
 * matches dds.sec.standin.access.allow (any when unset) and does not match
 * dds.sec.standin.access.deny; a local participant may only join the domains listed in
 * dds.sec.standin.access.domains (any when unset). A refusal is a SecurityException.
 * The permissions credential token carries the subject; the stand-in Authentication passes it to
 * the peer inside the authenticated handshake.
 */
public class StandInAccessControl implements AccessControl {

    static final String PERMISSIONS_CLASS_ID = "DDS:Access:StandIn:1.0";
    static final String CREDENTIAL_CLASS_ID = "DDS:Access:StandIn:PermCred:1.0";

    /** Permissions of one participant: its subject, granted by the rules. */
    static final class Permissions implements PermissionsHandle {
        final String subject;

        Permissions(String subject) {
            this.subject = subject;
        }

        @Override
        public String toString() {
            return "permissions:" + subject;
        }
    }

    @Override
    public PermissionsHandle validateLocalPermissions(Authentication authPlugin, IdentityHandle identity) {
        String subject = subjectOf(authPlugin, identity);
        check(subject);
        return new Permissions(subject);
    }

    @Override
    public PermissionsHandle validateRemotePermissions(Authentication authPlugin, IdentityHandle localIdentityHandle,
            IdentityHandle remoteIdentityHandle, DataHolder remotePermissionsToken, DataHolder remoteCredentialToken) {
        String subject = subjectOf(authPlugin, remoteIdentityHandle);
        if (remoteCredentialToken != null) {
            String claimed = StandInSettings.property(remoteCredentialToken, StandInAuthentication.SUBJECT);
            if (!CREDENTIAL_CLASS_ID.equals(remoteCredentialToken.classId) || claimed == null
                    || !claimed.equals(subject)) {
                throw new StandInSecurityException("Permissions credential of '" + subject
                        + "' does not match its identity");
            }
        }
        check(subject);
        return new Permissions(subject);
    }

    @Override
    public boolean checkCreateParticipant(PermissionsHandle permissionsHandle, int domainId, DomainParticipantQos qos) {
        List<String> domains = StandInSettings.list(StandInSettings.ACCESS_DOMAINS);
        if (!domains.isEmpty() && !domains.contains(Integer.toString(domainId))) {
            throw new StandInSecurityException("Participant '" + ((Permissions) permissionsHandle).subject
                    + "' is not allowed to join domain " + domainId);
        }
        return true;
    }

    @Override
    public DataHolder getPermissionsToken(PermissionsHandle handle) {
        return StandInAuthentication.token(PERMISSIONS_CLASS_ID, null);
    }

    @Override
    public DataHolder getPermissionsCredentialToken(PermissionsHandle handle) {
        return StandInAuthentication.token(CREDENTIAL_CLASS_ID, ((Permissions) handle).subject);
    }

    @Override
    public ParticipantSecurityAttributes getParticipantSecAttributes(PermissionsHandle handle) {
        return new ParticipantSecurityAttributes(
                Boolean.parseBoolean(StandInSettings.get(StandInSettings.ACCESS_ALLOW_UNAUTHENTICATED)));
    }

    @Override
    public boolean returnPermissionsToken(DataHolder token) {
        return true;
    }

    @Override
    public boolean returnPermissionsCredentialToken(DataHolder token) {
        return true;
    }

    private static String subjectOf(Authentication authPlugin, IdentityHandle identity) {
        if (identity instanceof StandInIdentity) {
            return ((StandInIdentity) identity).subject;
        }
        if (authPlugin != null && identity != null) {
            String subject = StandInSettings.property(authPlugin.getIdentityToken(identity),
                    StandInAuthentication.SUBJECT);
            if (subject != null) {
                return subject;
            }
        }
        throw new StandInSecurityException("Unknown identity: " + identity);
    }

    /** Applies the allow and deny rules. */
    private static void check(String subject) {
        List<String> deny = StandInSettings.list(StandInSettings.ACCESS_DENY);
        if (StandInSettings.matchesAny(subject, deny)) {
            throw new StandInSecurityException("Access denied to '" + subject + "'");
        }
        List<String> allow = StandInSettings.list(StandInSettings.ACCESS_ALLOW);
        if (!allow.isEmpty() && !StandInSettings.matchesAny(subject, allow)) {
            throw new StandInSecurityException("Access not granted to '" + subject + "'");
        }
    }
}
