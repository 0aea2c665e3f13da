/*
 * Routes decoded sub-messages to the readers of one participant. messageReceived checks that a
 * participant is set and that the event carries a SubMessage. It then switches on the sub-message
 * id, casts to the class used for that id and calls the matching reader callback. A reader id of
 * zero fans the message out to every reader from getReaders(); any other id goes to the single
 * reader from findReader, and an unknown reader is only logged. Nothing is sent further up the
 * pipeline, so this handler is where these messages end.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.BaseReader;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.EntityKind;
import com.quavivex.cafe.ddsi.messages.Data2;
import com.quavivex.cafe.ddsi.messages.DataFrag;
import com.quavivex.cafe.ddsi.messages.Gap;
import com.quavivex.cafe.ddsi.messages.Heartbeat;
import com.quavivex.cafe.ddsi.messages.HeartbeatFrag;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.utilities.SubmessageKind;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;

/**
 * The Class DataProcessingHandler.
 */
public final class DataProcessingHandler extends SimpleChannelUpstreamHandler {

    /** The Constant LOG. */
    private final static Logger LOG = Loggers.msgsLogger;
    /**
     * The participant whose readers receive the messages. It may be null, in which case every
     * message is dropped with an error log.
     */
    private Participant<?, ?, ?> participant;

    /**
     * Instantiates a new data processing handler.
     *
     * @param participant the participant
     */
    public DataProcessingHandler(final Participant<?, ?, ?> participant) {
        this.participant = participant;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.jboss.netty.channel.SimpleChannelUpstreamHandler#messageReceived(org
     * .jboss.netty.channel.ChannelHandlerContext,
     * org.jboss.netty.channel.MessageEvent)
     */

    @Override
    public final void messageReceived(final ChannelHandlerContext ctx,
            final MessageEvent e) throws Exception {

        // Returning here drops the message before any reader is touched, so a handler built with a
        // null participant can sit in a pipeline without throwing.
        if (this.participant == null) {
            LOG.error("NULL participant in DataProcessor !! (this should only occur when unit testing)");
            return;
        }

        // Anything other than a SubMessage is logged and dropped, instead of failing with a
        // ClassCastException in the casts below.
        if(! (e.getMessage() instanceof SubMessage)) {
            LOG.warn("Internal Error: received a {} object instead of a {}",
                    e.getMessage().getClass(), SubMessage.class);
            return;
        }

        // A reader id of 0 addresses every reader of the participant
        byte submessageId = ((SubMessage) e.getMessage()).getSubmessageId();
        switch (submessageId) {
        // Id 21 is cast to Data2 and delivered through onData. Each cast class must match what the
        // decoder builds for that id, or the cast throws out of this method.
        case 21: {

            final Data2 dataMsg = (Data2) e.getMessage();
            int readerId = dataMsg.getReaderId();
            // The string and EntityKey are only built when debug is enabled, which avoids that
            // work for every sample otherwise.
            if(LOG.isDebugEnabled()) {
                LOG.trace(new StringBuilder("Data ").
                        append(dataMsg.getWriterSn()).
                        append(" received from [").
                        append(new EntityKey(dataMsg.getGuidPrefix(), dataMsg.getWriterId())).
                        append("] for [").
                        append(EntityKind.nameOf(dataMsg.getReaderId())).
                        append("]").
                        toString());
            }

            if (readerId == 0) {
                for (BaseReader reader : this.participant.getReaders()) {
                    // In the fan-out, each onData call is wrapped, so a Throwable from one reader
                    // is logged and the remaining readers still get the sample. The single-reader
                    // path below lets the exception propagate out of messageReceived instead.
                    try {
                        reader.onData(dataMsg);
                    }
                    catch(Throwable t) {
                        LOG.error(t.getMessage());
                    }
                }
            } else {
                BaseReader reader = this.participant.findReader(readerId);
                if (reader != null) {
                    reader.onData(dataMsg);
                }
                else {
                    LOG.warn("Received DATA message for unknown Reader: {}", EntityKind.nameOf(readerId));
                }

            }
            return;
        }

        // Id 22 is cast to DataFrag and delivered through onAckNackRequest, with the same
        // zero-or-single reader routing. There is no per-reader try/catch here, so an exception
        // from one reader ends the loop for the readers after it.
        case 22: {
            final DataFrag dataFragMsg = (DataFrag) e.getMessage();
            int readerId = dataFragMsg.getReaderId();
            LOG.trace("[ DATA_FRAG message received for Reader: : {}]", readerId);

            if (readerId == 0) {
                for (BaseReader reader : this.participant.getReaders()) {
                    LOG.trace("TRATTO CON Reader" + reader.getGuid().getEntityId());
                    reader.onAckNackRequest(dataFragMsg);

                }
            } else {
                BaseReader reader = this.participant.findReader(readerId);
                if (reader != null) {
                    reader.onAckNackRequest(dataFragMsg);
                }
                else {
                    LOG.warn("Received DATA_FRAG message for unknown Reader: {}",EntityKind.nameOf(readerId));
                }

            }
            return;
        }

        // Id 8 is cast to HeartbeatFrag and delivered through onGap. Zero fans out to all readers;
        // otherwise only the reader found by id gets it.
        case 8: {

            final HeartbeatFrag gapMsg = (HeartbeatFrag) e
                    .getMessage();
            int readerId = gapMsg.getReaderId();
            LOG.trace("[ GAP message received for reader : {}]", readerId);
            if (readerId == 0) {

                for (BaseReader reader : this.participant.getReaders()) {
                    reader.onGap(gapMsg);

                }
            } else {
                BaseReader reader = this.participant.findReader(readerId);
                if (reader != null) {
                    reader.onGap(gapMsg);
                }
                else {
                    LOG.warn("Received GAP message for unknown Reader: {}", EntityKind.nameOf(readerId));
                }
            }

            return;
        }

        // Id 7 is cast to Gap and delivered through onHeartbeat. The debug guard again avoids
        // building the EntityKey when it would not be logged.
        case 7: {
            final Gap heartbeatMsg = (Gap) e.getMessage();
            if(LOG.isDebugEnabled()) {
                LOG.trace("      Heartbeat received from [{}] for [{}]",
                    new EntityKey(heartbeatMsg.getGuidPrefix(), heartbeatMsg.getWriterId()),
                    EntityKind.nameOf(heartbeatMsg.getReaderId()));
            }
            int readerId = heartbeatMsg.getReaderId();

            if (readerId == 0) {

                for (BaseReader reader : this.participant.getReaders()) {
                    reader.onHeartbeat(heartbeatMsg);
                }
            } else {
                BaseReader reader = this.participant.findReader(readerId);
                if (reader != null) {
                    reader.onHeartbeat(heartbeatMsg);
                }
                else {
                    LOG.warn("Received HEARTBEAT message for unknown Reader: {}", EntityKind.nameOf(readerId));
                }
            }
            return;
        }
        // Id 19 is cast to Heartbeat and delivered through onInfoTimestamp, with the same fan-out
        // and lookup rules as the cases above.
        case 19: {
            Heartbeat heartbeatFragMsg = (Heartbeat) e.getMessage();
            int readerId = heartbeatFragMsg.getReaderId();

            if (readerId == 0) {

                for (BaseReader reader : this.participant.getReaders()) {

                    reader.onInfoTimestamp(heartbeatFragMsg);
                }
            } else {
                BaseReader reader = this.participant.findReader(readerId);
                if (reader != null) {
                    reader.onInfoTimestamp(heartbeatFragMsg);
                }
                else {
                    LOG.warn("Received HEARTBEAT_FRAG message for unknown Reader: {}", EntityKind.nameOf(readerId));
                }
            }
            return;
        }


        // Ids not listed are logged as errors and dropped. Every handled case returns, so no case
        // falls through into the next.
        default: {
            LOG.error("INTERNAL ERROR: Received unknown message type: {}", SubmessageKind.nameOf(submessageId));
        }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.jboss.netty.channel.SimpleChannelUpstreamHandler#exceptionCaught(org
     * .jboss.netty.channel.ChannelHandlerContext,
     * org.jboss.netty.channel.ExceptionEvent)
     */
    @Override
    public final void exceptionCaught(final ChannelHandlerContext ctx,
            final ExceptionEvent e) throws Exception {
        // The cause is only logged; it is not forwarded and the channel is not closed here.
        LOG.warn("Internal Error: unexpected Exception caught processing Data messages", e.getCause());
    }

}
