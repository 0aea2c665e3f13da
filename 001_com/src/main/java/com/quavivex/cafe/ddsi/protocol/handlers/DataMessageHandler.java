/*
 * Delivers reader-side sub-messages (DATA, DATA_FRAG, GAP, HEARTBEAT and HEARTBEAT_FRAG) to the
 * local readers of a participant. messageReceived picks a branch from the RtpsHeader flags, casts
 * the event object to the matching message type and uses its reader id to choose the target. Id 0
 * sends the message to every reader returned by getSubEntities, any other id goes to the single
 * reader found by findSubEntity, and an unknown id only produces a warning. Messages of other
 * kinds, and objects that are not RtpsHeaders, are logged and dropped; nothing is passed further
 * up the pipeline.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.DdsiParticipant;
import com.quavivex.cafe.ddsi.entities.ReaderBase;
import com.quavivex.cafe.ddsi.entities.struct.EntityKind;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.DataFragMessage;
import com.quavivex.cafe.ddsi.messages.DataMessage;
import com.quavivex.cafe.ddsi.messages.GapMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatMessage;
import com.quavivex.cafe.ddsi.messages.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.utilities.SubmessageKind;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;

public final class DataMessageHandler extends SimpleChannelUpstreamHandler {
    private static final Logger LOG = Loggers.msgsLogger;

    /**
     * Provides the readers; when null, each message is logged as an error and dropped.
     */
    private DdsiParticipant<?,?,?> participant;

    public DataMessageHandler(DdsiParticipant<?,?,?> participant) {
        this.participant = participant;
    }

    @Override
    public final void messageReceived(ChannelHandlerContext channelContext, MessageEvent msgEvent) throws Exception {
        if (this.participant == null) {
            LOG.error("NULL participant in DataProcessor !! (this should only occur when unit testing)");
            return;
        }

        if (msgEvent.getMessage() instanceof RtpsHeader) {
            // Shared by the single-reader lookups of all branches and assigned inside each else-if
            // condition.
            ReaderBase reader;
            switch(((RtpsHeader) msgEvent.getMessage()).getFlags()) {
               case 21: { // DATA
                    DataMessage data = (DataMessage)msgEvent.getMessage();
                    int readerId = data.getReaderId();
                    // The guard skips building the concatenated text, which includes a new GUID_t,
                    // unless debug logging is on.
                    if(LOG.isDebugEnabled()) {
                        LOG.trace("Data "+data.getSequenceNumber()+" received from ["+new GUID_t(data.getGuidPrefix(), data.getWriterId())+"] for ["+EntityKind.entityIdName(data.getReaderId())+"]");
                    }
                    // Example: a DATA with reader id 0 reaches each reader of the participant in
                    // the order getSubEntities returns them; with a known non-zero id it reaches
                    // only that reader.
                    if (readerId == 0) { // dispatch to all readers
                        for(ReaderBase reader0 : participant.getSubEntities()) {
                            // Each reader is wrapped separately, so a Throwable from one reader is
                            // logged and the loop still delivers the same data to the remaining
                            // readers.
                            try {
                                reader0.handleData(data);
                            } catch (Throwable t) {
                                LOG.error("Error treating data sub-message #{} : ", data.getSequenceNumber(), t);
                                LOG.debug("Stacktrace:", t);
                            }
                        }
                    } else if((reader  = participant.findSubEntity(readerId)) != null) {
                        // There is no catch here: an exception from the single target reader
                        // propagates out of messageReceived.
                        reader.handleData(data);
                    } else {
                        LOG.warn("Received DATA message for unknown Reader: {}", EntityKind.entityIdName(readerId));
                    }
                    break;
                }
                case 22:{ // DATA_FRAG
                    DataFragMessage dfrag = (DataFragMessage) msgEvent.getMessage();
                    int readerId = dfrag.getReaderId();
                    LOG.trace("[ DATA_FRAG message received for Reader: : {}]", readerId);
                    if (readerId == 0) { // dispatch to all readers
                        // Unlike the DATA loop, this loop and those for GAP, HEARTBEAT and
                        // HEARTBEAT_FRAG have no per-reader catch. If one reader throws, readers
                        // later in the list do not receive the message.
                        for(ReaderBase reader0 : this.participant.getSubEntities()) {
                            // Logs each reader's entity id at trace level before handing it the
                            // fragment.
                            LOG.trace("TRATTO CON Reader"+reader0.getGuid().getEntityId());
                            reader0.handleDataFrag(dfrag);
                        }
                    } else if((reader  = participant.findSubEntity(readerId)) != null) {
                        reader.handleDataFrag(dfrag);
                    } else {
                        LOG.warn("Received DATA_FRAG message for unknown Reader: {}", EntityKind.entityIdName(readerId));
                    }
                    break;
                }
                case 8: { // GAP
                    GapMessage gap = (GapMessage) msgEvent.getMessage();
                    int readerId = gap.getReaderId();
                    LOG.trace("[ GAP message received for reader : {}]", readerId);
                    if (readerId == 0) { // dispatch to all readers
                        for(ReaderBase reader0 : this.participant.getSubEntities()) {
                            reader0.handleGap(gap);
                        }
                    } else if((reader  = participant.findSubEntity(readerId)) != null) {
                        reader.handleGap(gap);
                    } else {
                        LOG.warn("Received GAP message for unknown Reader: {}", EntityKind.entityIdName(readerId));
                    }
                    break;
                }
                case 7: { // HEARTBEAT
                    HeartbeatMessage heartbeat = (HeartbeatMessage) msgEvent.getMessage();
                    int readerId = heartbeat.getReaderId();
                    if(LOG.isDebugEnabled()) {
                        // Same guard as for DATA, so the GUID_t and the entity name are built only
                        // when debug logging is on.
                        LOG.trace("      Heartbeat received from [{}] for [{}]", new GUID_t(heartbeat.getGuidPrefix(), heartbeat.getWriterId()), EntityKind.entityIdName(heartbeat.getReaderId()));
                    }
                    if (readerId == 0) { // dispatch to all readers
                        for(ReaderBase reader0 : this.participant.getSubEntities()) {
                            reader0.handleHeartbeat(heartbeat);
                        }
                    } else if((reader  = participant.findSubEntity(readerId)) != null) {
                        reader.handleHeartbeat(heartbeat);
                    } else {
                        LOG.warn("Received HEARTBEAT message for unknown Reader: {}", EntityKind.entityIdName(readerId));
                    }
                    break;
                }
                case 19: { // HEARTBEAT_FRAG
                    HeartbeatFragMessage hbFrag = (HeartbeatFragMessage) msgEvent.getMessage();
                    // This branch logs nothing on receipt; only an unknown reader id produces a
                    // warning.
                    int readerId = hbFrag.getReaderId();

                    if (readerId == 0) { // dispatch to all readers
                        for(ReaderBase reader0 : this.participant.getSubEntities()) {
                            reader0.handleHeartbeatFrag(hbFrag);
                        }
                    } else if((reader  = participant.findSubEntity(readerId)) != null) {
                        reader.handleHeartbeatFrag(hbFrag);
                    } else {
                        LOG.warn("Received HEARTBEAT_FRAG message for unknown Reader: {}", EntityKind.entityIdName(readerId));
                    }
                    break;
                }
                default: {
                    // The flags are read again from the event object to name the unexpected kind
                    // in the log.
                    LOG.error("INTERNAL ERROR: Received unknown message type: {}", SubmessageKind.getSubmessageName(((RtpsHeader) msgEvent.getMessage()).getFlags()));
                }
            }
        } else {
            // Objects that are not RtpsHeaders are dropped here after the warning.
            LOG.warn("Internal Error: received a {} object instead of a {}", msgEvent.getMessage().getClass(), RtpsHeader.class);
        }
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext channelContext, ExceptionEvent exceptionEvent) throws Exception {
        // Logs the cause and stops; the exception event is not sent further up the pipeline.
        LOG.warn("Internal Error: unexpected Exception caught processing Data messages", exceptionEvent.getCause());

    }
}
