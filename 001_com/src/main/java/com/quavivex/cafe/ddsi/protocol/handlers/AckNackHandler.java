/*
 * Routes acknowledgement sub-messages to the local writer they address. messageReceived takes each
 * RtpsHeader that reaches this pipeline and picks the ACKNACK or NACK_FRAG branch from getFlags.
 * It checks the message with hasValidAckNack or hasValidNackFrag, looks up the writer in the
 * participant by the message's writer id and hands the message to that writer. Invalid messages,
 * unknown writers and other kinds end here, and nothing is passed further up the pipeline.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.DdsiParticipant;
import com.quavivex.cafe.ddsi.entities.WriterBase;
import com.quavivex.cafe.ddsi.entities.struct.EntityKind;
import com.quavivex.cafe.ddsi.messages.AckNackMessage;
import com.quavivex.cafe.ddsi.messages.NackFragMessage;
import com.quavivex.cafe.ddsi.messages.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.utilities.SubmessageKind;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;

public final class AckNackHandler extends SimpleChannelUpstreamHandler {
    private static final Logger LOG = Loggers.msgsLogger;

    /**
     * Source of the writers; when null, every message is logged as an error and dropped before any
     * decoding.
     */
    private DdsiParticipant<?, ?, ?> participant;

    public AckNackHandler(DdsiParticipant<?, ?, ?> participant) {
        this.participant = participant;
    }

    @Override
    public final void messageReceived(ChannelHandlerContext pipelineContext, MessageEvent msgEvent) throws Exception {
        LOG.trace("[ message received.]");
        if (participant == null) {
            LOG.error("NULL participant in AckNackProcessor !! (this should only occur when unit testing)");
            return;
        }

        if (msgEvent.getMessage() instanceof RtpsHeader) {
            RtpsHeader header  = (RtpsHeader)msgEvent.getMessage();
            // The flags value alone picks the branch, and the same event object is then cast to
            // the matching message type, so a message whose flags read 6 must also implement
            // AckNackMessage.
            switch(header.getFlags()) {
            case 6: { // ACKNACK
                AckNackMessage ackNack = (AckNackMessage) msgEvent.getMessage();
                // A message that fails the check is dropped without any log line.
                if(hasValidAckNack(ackNack)) {
                    int destinationId = ackNack.getWriterId();
                    LOG.trace("[ ACKNACK message received.]");
                    // The lookup uses the writer entity id only; the GUID prefix of the message is
                    // not passed.
                    WriterBase writer = participant.findPubEntity(destinationId);
                    if (writer != null) {
                        writer.handleAckNack(ackNack);
                    } else { 
                        LOG.warn("ACKNACK received for a non existing Writer: {}",
                                 EntityKind.entityIdName(ackNack.getWriterId()));
                    }
                }
                break;
            }
            case 18:{ // NACK_FRAG
                NackFragMessage nackFrag = (NackFragMessage) msgEvent.getMessage();
                if(hasValidNackFrag(nackFrag)) {
                    int destinationId = nackFrag.getWriterId();

                    LOG.trace("[ NACKFRAG message received.]");
                    WriterBase writer = participant.findPubEntity(destinationId);
                    if (writer != null) {
                        writer.handleNackFrag(nackFrag);
                    } else { 
                        LOG.warn("NACKFRAG received for a non existing Writer: {}",
                                 EntityKind.entityIdName(nackFrag.getWriterId()));
                    }
                }
                break;
            }
            default:
                LOG.error("INTERNAL ERROR: Received unknown message type: {}", SubmessageKind.getSubmessageName(header.getFlags())); 
            }
            // Runs after every branch, including the default case and messages that failed
            // validation.
            LOG.trace(header.toString());
        } else {
            LOG.warn("Internal Error: received a {} object instead of a {}", msgEvent.getMessage().getClass(), RtpsHeader.class);
        }
    }
    
    private static boolean hasValidNackFrag(NackFragMessage nackFrag) {
        // Example: a NACK_FRAG with base sequence number 0 or -1 is rejected, as is one with no
        // sequence number set; base 1 with a set present passes.
        if(nackFrag.getBaseSequenceNumber() <= 0) {
            return false;
        } 
        if(nackFrag.getSequenceNumberSet() == null) {
            return false;
        }
        return true;
    }
    
    /**
     * Only a missing timestamp makes an ACKNACK invalid; every other field is accepted as it is.
     */
    private static boolean hasValidAckNack(AckNackMessage ackNack) {
        if(ackNack.getTimestamp() == null) {
            return false;
        } 
        return true;
    }
    
    @Override
    public final void exceptionCaught(ChannelHandlerContext pipelineContext, ExceptionEvent exceptionEvent) throws Exception {
        // Logs the cause and stops; the exception is not sent further up the pipeline.
        LOG.warn("Internal Error: unexpected Exception caught processing AckNack messages", exceptionEvent.getCause());
    }
}
