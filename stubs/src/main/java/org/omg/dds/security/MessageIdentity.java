/*
 * Stand-in for the OMG DDS Security Java API (org.omg.dds.security), which no registry serves.
 * Only the types and members the project calls are declared here.
 */
package org.omg.dds.security;

import org.omg.dds.topic.BuiltinTopicKey;

/** Identity of a participant message: source GUID and sequence number. */
public class MessageIdentity {

    public BuiltinTopicKey sourceGuid;
    public long sequenceNumber;

    public MessageIdentity() {
    }

    public MessageIdentity(BuiltinTopicKey sourceGuid, long sequenceNumber) {
        this.sourceGuid = sourceGuid;
        this.sequenceNumber = sequenceNumber;
    }
}
