/*
 * Sends participant discovery data. sendChange stores the change, sends it to all destinations
 * through channel.sendMessages and marks it sent. resendChange and sendChangeToReader reuse that
 * stored change, so sendChange must run first. sendChangeViaChannel sends a given change to one
 * discovered participant without storing it or marking it sent. sendChangeToReader addresses the
 * stored change to one reader's prefix and entity id.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.core.ClockImpl;
import com.quavivex.cafe.ddsi.entities.struct.EntityKind;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.impl.DataMessage;
import com.quavivex.cafe.ddsi.messages.impl.MessageHeader;
import com.quavivex.cafe.ddsi.protocol.channels.ChannelSink;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredData;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredParticipantData;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;

public final class SpdpWriter extends Endpoint {

    private static final Logger LOG = Loggers.discLogger;
    /**
     * Set only by sendChange. A later sendChangeViaChannel call does not replace it.
     */
    private CacheChange change;
    private ChannelSink channel;

    public SpdpWriter(byte[] epKey, DdsiParticipant<?, ?, ?> p, ChannelSink c) {
        // 65730 = 0x000100C2, the SPDP builtin participant writer entity id
        super(new GUID_t(epKey, 65730), p);
        this.channel = c;
    }

    public final void sendChange(CacheChange change) {
        LOG.trace("Send cache change [instHdl : {}] [SeqNum : {}]", change.instanceHandle, change.sequenceNumber);
        this.change = change;
        // The header's guidPrefix is assigned this writer's own prefix right after construction.
        MessageHeader msgHdr;
        (msgHdr = new MessageHeader(participant.vendorId, this.guid.getGuidPrefix(), GUID_t.GUIDPREFIX_UNKNOWN,
                ClockImpl.now())).guidPrefix = this.guid.getGuidPrefix();
        // Inline QoS is taken from the data only when it is DiscoveredData; otherwise the message
        // carries none.
        DiscoveredData dt = null;
        if (change.getData_value() instanceof DiscoveredData) {
            dt = (DiscoveredData) change.getData_value();
        }
        ChannelBuffer ib = null;
        if (dt != null)
            ib = dt.getSerializedInlineQoS();
        if (LOG.isTraceEnabled())
            LOG.trace("Participant : [{} {}] Send SPDP data", GUID_t.guidPrefixToString(participant.getGuid().getGuidPrefix()),
                    EntityKind.entityIdName(participant.getGuid().getEntityId()));
        List<DataMessage> list;
        (list = new ArrayList<DataMessage>(1)).add(new DataMessage(msgHdr,
                /* reader EntityId */ 0, this.guid.getEntityId(), ib,
                change.sequenceNumber, change.getData_value()));
        // The sent flag is set only after the list is handed to the channel.
        this.channel.sendMessages(list);
        change.sent = true;
    }

    public final void sendChangeViaChannel(CacheChange change, DiscoveredParticipantData dp) {
        MessageHeader msgHdr;
        (msgHdr = new MessageHeader(participant.vendorId, this.guid.getGuidPrefix(), GUID_t.GUIDPREFIX_UNKNOWN,
                ClockImpl.now())).guidPrefix = this.guid.getGuidPrefix();
        DiscoveredData dt = null;
        if (change.getData_value() instanceof DiscoveredData) {
            dt = (DiscoveredData) change.getData_value();
        }
        ChannelBuffer ib = null;
        if (dt != null)
            ib = dt.getSerializedInlineQoS();
        List<DataMessage> list;
        (list = new ArrayList<DataMessage>(1)).add(new DataMessage(msgHdr,
                /* reader EntityId */ 0, this.guid.getEntityId(), ib,
                change.sequenceNumber, change.getData_value()));
        // Unlike sendChange, neither the stored change nor its sent flag is touched.
        channel.sendPayload(list, dp);
    }

    public final void resendChange() {
        // Clears the flag before sending; sendChange sets it again once the message is passed on.
        this.change.sent = false;
        sendChange(change);
    }

    /**
     * Reads the change stored by sendChange and sends it with no inline QoS.
     */
    public final synchronized void sendChangeToReader(Reader reader) {

        LOG.trace("Writer {} : Sending cache change [instHdl : {}][SeqNum : #{}] to {}", this.guid,
                this.change.instanceHandle, this.change.sequenceNumber, reader.remoteGuid.toString());

        List<DataMessage> list;
        (list = new ArrayList<DataMessage>(1)).add(
                new DataMessage(new MessageHeader(this.participant.vendorId, this.guid.getGuidPrefix(),
                        reader.remoteGuid.getGuidPrefix(), ClockImpl.now()),
                        reader.remoteGuid.getEntityId(),
                        this.guid.getEntityId(), /* inline-Qos */ null, this.change.sequenceNumber,
                        this.change.getData_value()));

        this.channel.sendMessagesToDestination(list, reader);
    }
}
