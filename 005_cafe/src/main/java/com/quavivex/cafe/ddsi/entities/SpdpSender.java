/*
 * Sends SPDP participant announcements from a built-in writer entity whose key combines the given
 * participant key with the fixed writer id. sendCacheChange sends a change through the
 * participant's channels and remembers it, and resendCacheChange and sendCacheChangeToReader both
 * reuse that remembered change, so they work only after sendCacheChange has run once.
 * sendCacheChangeToEntity sends a change to one discovered participant without remembering it.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.core.DdsiTime;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredEntityData;
import com.quavivex.cafe.ddsi.entities.data.ParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.EntityKind;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.impl.DataSubmessage;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.utils.Loggers;

import java.util.ArrayList;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;

public final class SpdpSender extends Entity
{
    private static final Logger LOG = Loggers.discLogger;
    /**
     * Last change passed to sendCacheChange; null until then, so resendCacheChange and
     * sendCacheChangeToReader dereference null if called before the first send.
     */
    private CacheChange sampleChange;

    public SpdpSender(byte[] remoteParticipantKey, Locator[] unicastLocatorList, Participant<?, ?, ?> participant)
    {
    	// 65730 (0x000100c2) is the entity id of the SPDP built-in participant writer
    	super(new EntityKey(remoteParticipantKey, 65730), participant);
        this.unicastLocatorList = unicastLocatorList;
    }

    public final void sendCacheChange(CacheChange change)
    {
        LOG.trace("Send cache change [instHdl : {}] [SeqNum : {}]", change.instanceHandle, change.sequenceNumber);
        sampleChange = change;
        // The header names no destination participant, since the destination prefix is the zero
        // prefix.
        RtpsHeader header = new RtpsHeader(participant.vendorId, this.entityKey.getGuidPrefix(), EntityKey.ZERO_PREFIX, DdsiTime.now());
        header.guidPrefix = this.entityKey.getGuidPrefix();
        DiscoveredEntityData data = null;
        // Inline QoS is taken only from DiscoveredEntityData values; any other value, or a null
        // value, is sent without inline QoS.
        if (change.getData_value() instanceof DiscoveredEntityData) {
            data = (DiscoveredEntityData) change.getData_value();
        }
        ChannelBuffer serializedInlineQoS = null;
        if (data != null) {
            serializedInlineQoS = data.getSerializedInlineQoS();
        }
        int statusInfo = -1;
        if (data != null) {
            statusInfo = data.statusInfo;
        }
        if(LOG.isTraceEnabled())
        	LOG.trace("Participant : [{} {}] Send SPDP data", EntityKey.formatGuidPrefix(participant.getParticipantKey().getGuidPrefix()), EntityKind.nameOf(participant.getParticipantKey().getEntityId()));
        ArrayList samples = new ArrayList<>(1);
        // Reader entity id 0 leaves the reader unspecified; the payload is null when the change
        // carries no value.
        samples.add(
            new DataSubmessage(
                    header, 0, this.entityKey.getEntityId(),
                    serializedInlineQoS,
                    (short)0,
                    change.sequenceNumber,
                    change.getData_value() != null? change.getData_value().getSerializedPayload() : null
                    ));
        participant.channels.sendMessages(samples);
        // Marked sent only after sendMessages returns, so an exception there leaves the flag
        // unchanged.
        change.sent = true;
    }

    public final void sendCacheChangeToEntity(CacheChange change, ParticipantData entity)
    {
        RtpsHeader header = new RtpsHeader(participant.vendorId, this.entityKey.getGuidPrefix(), EntityKey.ZERO_PREFIX, DdsiTime.now());
        header.guidPrefix = this.entityKey.getGuidPrefix();
        DiscoveredEntityData data = null;
        if (change.getData_value() instanceof DiscoveredEntityData) {
            data = (DiscoveredEntityData) change.getData_value();
        }
        ChannelBuffer serializedInlineQoS = null;
        if (data != null) {
            serializedInlineQoS = data.getSerializedInlineQoS();
        }
        int statusInfo = -1;
        if (data != null) {
            statusInfo = data.statusInfo;
        }
        ArrayList samples = new ArrayList<>(1);
        samples.add(
            new DataSubmessage(
                    header, 0, this.entityKey.getEntityId(),
                    serializedInlineQoS,
                    (short)0,
                    change.sequenceNumber,
                    change.getData_value() != null? change.getData_value().getSerializedPayload() : null
                    ));
        // Unlike sendCacheChange, this neither records the change for resending nor marks it sent.
        participant.channels.sendMessagesTo(samples, entity);
    }

    public final void resendCacheChange()
    {
        // Reset to false, then set true again by sendCacheChange, which also builds a new header
        // stamped with the current time.
        sampleChange.sent = false;
        sendCacheChange(sampleChange);
    }
    
    public final synchronized void sendCacheChangeToReader(ReaderProxy thisProxy)
    {
    	LOG.trace("Writer {} : Sending cache change [instHdl : {}][SeqNum : #{}] to {}", this.entityKey, sampleChange.instanceHandle, sampleChange.sequenceNumber, thisProxy.remoteGuid.toString());
        ArrayList samples = new ArrayList<>(1);
        // Unlike the general send, the header carries the reader's GUID prefix and the submessage
        // its entity id, and no inline QoS is included.
        samples.add(
        		new DataSubmessage(
        				new RtpsHeader(participant.vendorId, this.entityKey.getGuidPrefix(), thisProxy.remoteGuid.getGuidPrefix(), DdsiTime.now()),
        				thisProxy.remoteGuid.getEntityId(),
        				this.entityKey.getEntityId(),
        				null,
        				(short)0,
        				sampleChange.sequenceNumber,
        				sampleChange.getData_value()!=null?sampleChange.getData_value().getSerializedPayload():null
        				));
            participant.channels.sendMessagesToReader(samples, thisProxy);
    }
}
