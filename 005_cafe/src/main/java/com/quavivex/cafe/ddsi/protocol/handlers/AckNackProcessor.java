/*
 * Netty upstream handler that routes incoming acknowledgement-type submessages to the matching
 * writer of a Participant. messageReceived switches on the submessage id, casts the message to the
 * type for that id and checks it with a validity helper. It then looks the writer up by the writer
 * id carried in the message and leaves the handling to that writer. Messages end here, since
 * nothing is forwarded further upstream, and exceptions are only logged.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.BaseWriter;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.entities.struct.EntityKind;
import com.quavivex.cafe.ddsi.messages.AckNack;
import com.quavivex.cafe.ddsi.messages.InfoTimestamp;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.utilities.SubmessageKind;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;

public final class AckNackProcessor extends SimpleChannelUpstreamHandler {
	
	/**
	 * Logging facility
	 */
	private static final Logger LOG = Loggers.msgsLogger;
	

	/**
	 * Participant owning the writers the messages are dispatched to
	 */
	private Participant<?, ?, ?> participant;

	/**
	 * A null participant is accepted; messageReceived then drops every message after logging an
	 * error.
	 */
	public AckNackProcessor(Participant<?, ?, ?> participant) {
		this.participant = participant;
		
	}

	@Override
	public final void messageReceived(final ChannelHandlerContext ctx, final MessageEvent message) throws Exception {
		LOG.trace("[ message received.]");
		
		if (this.participant == null) {
			LOG.error("NULL participant in AckNackProcessor !! (this should only occur when unit testing)");
			return;
		}

		// Only SubMessage objects are dispatched; anything else is logged and discarded.
		if (message.getMessage() instanceof SubMessage) {
			SubMessage sub = (SubMessage) message.getMessage();
			final byte submessageId = sub.getSubmessageId();
			// The case labels are raw submessage ids. A message whose id and class disagree makes
			// the cast fail with a ClassCastException, which Netty routes to exceptionCaught.
			switch (submessageId) {
            case 6: {
                //ACKNACK processing
                final AckNack theAckNack = (AckNack) message.getMessage();
                if (AckNackProcessor.isAckNackValid(theAckNack)) {
                    final int theWriterId = theAckNack.getWriterId();
                    AckNackProcessor.LOG.trace("[ ACKNACK message received.]");
                    // An unknown writer id is only logged, and the message is then discarded.
                    final BaseWriter theWriter = this.participant.getWriter(theWriterId);
                    if (theWriter != null) {
                        theWriter.handleAckNack(theAckNack);
                    } else {
                        LOG.warn("ACKNACK received for a non existing Writer: {}",
                                 EntityKind.nameOf(theAckNack.getWriterId()) );
                    }

                }
                break;
            }
            case 18: {
                //NACKFRAG processing
                final InfoTimestamp theHearBeat = (InfoTimestamp) message.getMessage();
                // Messages with this id are handled as InfoTimestamp objects and passed to the
                // writer's handleHeartbeat once isHeartbeatValid accepts them.
                if (isHeartbeatValid(theHearBeat)) {
                    final int theWriterId = theHearBeat.getWriterId();
                    AckNackProcessor.LOG.trace("[ NACKFRAG message received.]");
                    final BaseWriter theWriter = this.participant.getWriter(theWriterId);
                    if (theWriter != null) {
                        theWriter.handleHeartbeat(theHearBeat);
                    } else {
                        LOG.warn("NACKFRAG received for a non existing Writer: {}",
                                 EntityKind.nameOf(theHearBeat.getWriterId()) );
                    }

                }
                break;
            }
            default:
                LOG.error("INTERNAL ERROR: Received unknown message type: {}",
                          SubmessageKind.nameOf(submessageId)  );
                break;
			}
			LOG.trace(sub.toString());
		} else {
			LOG.warn("Internal Error: received a {} object instead of a {}", 
					message.getMessage().getClass(), SubMessage.class );
		}
	}

	/**
	 * Valid only with a positive timestamp value and a non-null timestamp; for example, a value of
	 * 0 is rejected before the null check is reached.
	 */
	private static boolean isHeartbeatValid(InfoTimestamp heartbeat) {
		if (heartbeat.getTimestampValue() <= 0) {
			return false;
		}
		if (heartbeat.getTimestamp() == null) {
			return false;
		}
		return true;
	}

	/**
	 * An AckNack without a reader sequence-number state is dropped without any log.
	 */
	private static boolean isAckNackValid(AckNack acknack) {
		if (acknack.getReaderSNState() == null) {
			return false;
		}

		return true;
	}

	@Override
	public final void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
		// Exceptions are logged and consumed here; they are not passed on, and the channel is left
		// open.
		LOG.warn("Internal Error: unexpected Exception caught processing AckNack messages", e.getCause());
	}


}
