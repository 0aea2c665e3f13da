/*
 * Stand-in for the DDS Security plugins (Authentication, AccessControl, Cryptography), which no
 * registry serves. See StandInSettings for the settings.
 */
package standin.dds.security;

import java.util.Arrays;

import org.omg.dds.security.IdentityHandle;
import org.omg.dds.topic.BuiltinTopicKey;

/** Identity handle of the stand-in Authentication: a subject name and the participant key. */
public final class StandInIdentity implements IdentityHandle {

    public final String subject;
    public final int[] key;
    public final boolean local;

    StandInIdentity(String subject, BuiltinTopicKey key, boolean local) {
        this.subject = subject;
        this.key = key == null ? new int[0] : key.getValue().clone();
        this.local = local;
    }

    /** Orders participants by key, so exactly one side of a pair starts the handshake. */
    int compareKey(StandInIdentity other) {
        for (int i = 0; i < Math.min(key.length, other.key.length); i++) {
            if (key[i] != other.key[i]) {
                return Integer.compareUnsigned(key[i], other.key[i]);
            }
        }
        return key.length - other.key.length;
    }

    @Override
    public String toString() {
        return (local ? "local:" : "remote:") + subject + Arrays.toString(key);
    }
}
