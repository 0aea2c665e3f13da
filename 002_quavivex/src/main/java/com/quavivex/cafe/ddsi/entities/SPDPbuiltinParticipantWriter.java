/*
 * Sends this participant's SPDP announcement as a DATA submessage from the builtin participant
 * writer entity. sendChange keeps the given change as the current one and sends it to all remote
 * participants, and sendChangeTo sends a change to one discovered participant. matched_reader_add
 * sends the kept change to a newly matched reader, and unsent_changes_reset resends it. These last
 * two read the change stored by sendChange, so sendChange must run first. The broadcast paths take
 * inline QoS and a disposed/unregistered flag from the payload when it is DiscoveredData.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.core.TimeImpl;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredData;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.struct.StatusInfo_t;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.impl.DataSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.utils.Loggers;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;

public class SPDPbuiltinParticipantWriter extends Endpoint {
  private static final Logger LOG = Loggers.LOGGER_DISCOVERY;
  /**
   * Last change passed to sendChange; it stays null until the first call.
   */
  private CacheChange change;

  public SPDPbuiltinParticipantWriter(byte[] guidPrefix, Locator[] unicastLocatorList,Locator[] multicastLocatorList,DiscoveryParticipant<?, ?, ?> parentParticipant) {
    // The entity id is fixed to the SPDP builtin participant writer, so only the GUID prefix
    // differs between participants.
    super(new GUID_t(guidPrefix,EntityId_t.ENTITYID_SPDP_BUILTIN_PARTICIPANT_WRITER),parentParticipant);
    this.unicastLocatorList = unicastLocatorList;
    this.multicastLocatorList = multicastLocatorList;
  }

  public void sendChange(CacheChange change) {
    LOG.trace("Send cache change [instHdl : {}] [SeqNum : {}]", change.instanceHandle, change.sequenceNumber);
    this.change = change;
    
    // The destination prefix is GUIDPREFIX_UNKNOWN because the message goes to every remote
    // participant rather than to one reader.
    ReceiverContextImpl context = new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), GUID_t.GUIDPREFIX_UNKNOWN, TimeImpl.GetCurrentTime());
    context.sourceGuidPrefix = guid_t.getGuidPrefix();
    
    DiscoveredData<?> discoveredData = null;
    // A payload that is not DiscoveredData goes out with null inline QoS and is never treated as
    // disposed.
    if(change.getData_value() instanceof DiscoveredData){
      discoveredData = (DiscoveredData<?>) change.getData_value();
    }
    ChannelBuffer inlineQoS =null;
    if(discoveredData!=null){
      inlineQoS = discoveredData.getSerializedInlineQoS();
    }
    boolean isDisposedMessage = false;
    
    
    if(discoveredData!=null ){
      if((StatusInfo_t.isDisposedUnregistered(discoveredData.statusInfo))){
        isDisposedMessage = true;
      }
    }
    
    if (LOG.isTraceEnabled()) {
      LOG.trace("Participant : [{} {}] Send SPDP data",
          GUID_t.guidPrefixToString(participant.getGUID_t().getGuidPrefix()),
          EntityId_t.entityIdToString(participant.getGUID_t().getEntityId()));
    }
    List<SubMessage> messages = new ArrayList<SubMessage>(1);
    
    messages.add(
        new DataSubMessageImpl(context
            , EntityId_t.ENTITYID_UNKNOWN
            , this.guid_t.getEntityId()
            , inlineQoS
            , (short)0
            , this.change.sequenceNumber
            , change.getData_value()));
    
    // The last argument is false for a disposed or unregistered announcement and true otherwise.
    participant.channelsManager.sendToRemoteParticipants(messages, !isDisposedMessage);
    
    // Set only after the channels manager call returns; unsent_changes_reset clears it before
    // resending.
    change.sent = true;

  }
  
  /**
   * Unlike sendChange, this neither stores the change nor marks it sent, so the kept change is
   * left untouched.
   */
  public void sendChangeTo(CacheChange change,SPDPdiscoveredParticipantData data) {
    ReceiverContextImpl context = new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), GUID_t.GUIDPREFIX_UNKNOWN, TimeImpl.GetCurrentTime());
    context.sourceGuidPrefix = guid_t.getGuidPrefix();
    DiscoveredData<?> discoveredData = null;
    if(change.getData_value() instanceof DiscoveredData){
      discoveredData = (DiscoveredData<?>) change.getData_value();
    }
    ChannelBuffer inlineQoS =null;
    if(discoveredData!=null){
      inlineQoS = discoveredData.getSerializedInlineQoS();
    }
    boolean isDisposedMessage = false;
    if(discoveredData!=null ){
      if((StatusInfo_t.isDisposedUnregistered(discoveredData.statusInfo))){
        isDisposedMessage = true;
      }
    }
    List<SubMessage> messages = new ArrayList<SubMessage>(1);
    messages.add(
        new DataSubMessageImpl(context
            , EntityId_t.ENTITYID_UNKNOWN
            , this.guid_t.getEntityId()
            , inlineQoS
            , (short) 0
            , change.sequenceNumber
            , change.getData_value()));
    participant.channelsManager.sendToRemoteParticipant(messages, data,!isDisposedMessage);
  }

  public void unsent_changes_reset() {
    
    // The flag is cleared here and set again by sendChange, which sends the change to all remote
    // participants once more.
    change.sent = false;
    sendChange(change);
    
  }
  
  synchronized public void matched_reader_add(ReaderProxy a_reader_proxy) {
    
    LOG.trace("Writer {} : Sending cache change [instHdl : {}][SeqNum : #{}] to {}",
        guid_t, change.instanceHandle, change.sequenceNumber, a_reader_proxy.remoteGuid.toString());
    List<SubMessage> messages = new ArrayList<SubMessage>(1);
    // The message is addressed to the reader's own GUID prefix and entity id and carries no inline
    // QoS, unlike the broadcast paths.
    messages.add(
        new DataSubMessageImpl(new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), a_reader_proxy.remoteGuid.getGuidPrefix(), TimeImpl.GetCurrentTime())
        , a_reader_proxy.remoteGuid.getEntityId()
        , this.guid_t.getEntityId()
        , null
        , (short) 0
        , change.sequenceNumber
        , change.getData_value()));
    participant.channelsManager.sendToEntity(messages, a_reader_proxy, true);
  }
}
