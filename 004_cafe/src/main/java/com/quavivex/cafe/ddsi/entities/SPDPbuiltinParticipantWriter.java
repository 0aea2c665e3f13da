/*
 * Announces this participant to remote participants by sending its discovery data as DATA
 * submessages through the parent participant's channels manager. sendChange broadcasts a change
 * and keeps it as the current announcement. sendChangeTo sends the same kind of message to one
 * participant. unsent_changes_reset resends the kept change, and matched_reader_add sends it
 * directly to one matched reader. Both of those read the field that only sendChange assigns, so
 * sendChange must have run first.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.data.DiscoveredData;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.struct.StatusInfo_t;
import com.quavivex.cafe.ddsi.messages.impl.DataSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;

public class SPDPbuiltinParticipantWriter extends Endpoint {
    private static final Logger LOG = Loggers.LOGGER_DISCOVERY;
    /**
     * The last change passed to sendChange; unsent_changes_reset and matched_reader_add reuse it
     * without being given a change.
     */
    private CacheChange change;
    public SPDPbuiltinParticipantWriter(byte[] guidPrefix, Locator[] unicastLocatorList, Locator[] multicastLocatorList, DiscoveryParticipant<?, ?, ?> parentParticipant) {
        // 0x000100C2: SPDP builtin participant writer entity id
        super(new GUID_t(guidPrefix, 0x000100C2), parentParticipant);
        this.unicastLocatorList = unicastLocatorList;
        this.multicastLocatorList = multicastLocatorList;
    }

    public void sendChange(CacheChange change) {
        LOG.trace("Send cache change [instHdl : {}] [SeqNum : {}]", change.instanceHandle, change.sequenceNumber);
        this.change = change;
        // The destination prefix is GUIDPREFIX_UNKNOWN because the message goes to every remote
        // participant rather than to one known peer.
        ReceiverContextImpl context = new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), GUID_t.GUIDPREFIX_UNKNOWN, true);
        context.sourceGuidPrefix = guid_t.getGuidPrefix();
        DiscoveredData<?> discoveredData = null;
        // Inline QoS and status info come only from DiscoveredData values; any other value is sent
        // with no inline QoS and always as reliable.
        if (change.getData_value() instanceof DiscoveredData) {
            discoveredData = (DiscoveredData<?>) change.getData_value();
        }
        ChannelBuffer inlineQoS = null;
        if (discoveredData != null) {
            inlineQoS = discoveredData.getSerializedInlineQoS();
        }
        boolean isDisposedMessage = false;
        // A disposed or unregistered announcement is sent with the reliable flag false; every
        // other announcement is sent reliable.
        if (discoveredData != null && StatusInfo_t.isDisposedUnregistered(discoveredData.statusInfo))
            isDisposedMessage = true;
        if (LOG.isTraceEnabled())
            LOG.trace("Participant : [{} {}] Send SPDP data", GUID_t.guidPrefixToString(participant.getGUID_t().getGuidPrefix()), EntityId_t.entityIdToString(participant.getGUID_t().getEntityId()));
        // The reader id is 0x00 here, whereas matched_reader_add passes the target reader's entity
        // id; a change with no data value is sent with a null payload.
        participant.channelsManager.sendToRemoteParticipants(new DataSubMessageImpl(context, 0x00, guid_t.getEntityId(),
                inlineQoS/*inline Qos*/, (short) 0x00, change.sequenceNumber, change.getData_value() != null ? change.getData_value().getSerializedPayload() : null),
                !isDisposedMessage/*Reliable*/);
        change.sent = true;
    }

    /**
     * Builds the same message as sendChange but sends it to the single participant described by
     * data; it neither stores the change nor marks it sent.
     */
    public void sendChangeTo(CacheChange change, SPDPdiscoveredParticipantData data) {
        ReceiverContextImpl context = new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), GUID_t.GUIDPREFIX_UNKNOWN, true);
        context.sourceGuidPrefix = guid_t.getGuidPrefix();
        DiscoveredData<?> discoveredData = null;
        if (change.getData_value() instanceof DiscoveredData) {
            discoveredData = (DiscoveredData<?>) change.getData_value();
        }
        ChannelBuffer inlineQoS = null;
        if (discoveredData != null) {
            inlineQoS = discoveredData.getSerializedInlineQoS();
        }
        boolean isDisposedMessage = false;
        if (discoveredData != null && StatusInfo_t.isDisposedUnregistered(discoveredData.statusInfo))
            isDisposedMessage = true;
        participant.channelsManager.sendToRemoteParticipant(new DataSubMessageImpl(context, 0x00, guid_t.getEntityId(),
                        inlineQoS/*inline Qos*/, (short) 0x00, change.sequenceNumber, change.getData_value() != null ? change.getData_value().getSerializedPayload() : null),
                data, !isDisposedMessage/*Reliable*/);
    }

    /**
     * Clears the sent flag and rebroadcasts the kept change, which sendChange then marks sent
     * again.
     */
    public void unsent_changes_reset() {
        change.sent = false;
        sendChange(change);
    }

    /**
     * Sends the kept change to one reader, addressed by its GUID prefix and entity id, with no
     * inline QoS and always reliable, even for a disposed announcement.
     */
    public synchronized void matched_reader_add(ReaderProxy a_reader_proxy) {
        LOG.trace("Writer {} : Sending cache change [instHdl : {}][SeqNum : #{}] to {}", guid_t, change.instanceHandle, change.sequenceNumber, a_reader_proxy.remoteGuid.toString());
        participant.channelsManager.sendToEntity(new DataSubMessageImpl(new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(),
                a_reader_proxy.remoteGuid.getGuidPrefix(), true), a_reader_proxy.remoteGuid.getEntityId(), guid_t.getEntityId(),
                null/*inline Qos*/, (short) 0x00, change.sequenceNumber, change.getData_value() != null ? change.getData_value().getSerializedPayload() : null), a_reader_proxy, true/*Reliable*/);
    }
}
