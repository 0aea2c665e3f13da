package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import org.omg.dds.security.Authentication;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.HandshakeHandle;
import org.omg.dds.security.IdentityHandle;
import org.omg.dds.security.MessageIdentity;
import org.omg.dds.security.Pair;
import org.omg.dds.security.Triplet;
import org.slf4j.Logger;

/**
 * One thread per remote participant, keyed by remoteKey. It runs both handshake roles and removes
 * itself from the manager when it ends.
 */
public class AuthenticationStateMachine extends Thread {

    private static final Logger LOG = Loggers.LOGGER_AUTHENTICATION;
    /**
     * Used as the wait in the run loop whenever the plugin asks to retry or a sent handshake
     * message awaits an answer.
     */
    private static final long RETRY_TIMEOUT_MS = 500; // milliseconds
    /**
     * The check is retryCount > MAX_RETRIES, so the eleventh PENDING_RETRY result ends that role.
     */
    private static final long MAX_RETRIES = 10;

    private AuthenticationStateMachinesManager manager;

    protected enum State {
        Initialized, HandshakeInit, HandshakeInitMessageWait, HandshakeFinalMessage, HandshakeMessageWait, HandshakeMessageReceived, Ended
    }

    /**
     * Per-role state. The initiator sends the handshake request and the replier sends the reply;
     * each role advances independently.
     */
    private static class Current {
        public boolean isInitiator;

        public Current(boolean initiator) {
            isInitiator = initiator;
        }

        public int retryCount = 0;
        public State state = State.Initialized;
        public State prevState = State.Initialized;
        public ParticipantGenericMessage previouslySentMessage = null;
        public ParticipantGenericMessage message = null;
        public DataHolder handshakeToken = null;
        public HandshakeHandle handshakeHandle = null;
        /**
         * Starts true so the run loop skips the role until setState or treatMessage clears it. A
         * failed handshake sets it again until the timeout has elapsed.
         */
        public boolean timeoutSet = true;
    }

    /**
     * The GUID_UNKNOWN source is what treatMessage uses to tell a request apart, so outgoing
     * requests must keep it.
     */
    public MessageIdentity relatedMessageIdentity = new MessageIdentity(GUID_t.GUID_UNKNOWN, 0);
    public SPDPdiscoveredParticipantDataSecure participant_data;
    public IdentityHandle idHandle;
    public HandshakeHandle handshakeHandle;
    /**
     * Read once by run() into the initiator and then cleared, so it must be set before the thread
     * starts.
     */
    public DataHolder handshakeToken;

    private boolean started = false;
    private GUID_t remoteKey;
    private SecureDDSIParticipant participant;
    private Current initiator = new Current(true);
    private Current replier = new Current(false);
    private ParticipantGenericMessage receivedMessage;
    private Authentication auth;
    private boolean timeoutSet = true;
    private long timeout = RETRY_TIMEOUT_MS;
    /**
     * Hard limit on the whole run loop: 10000 ms, or 20 waits of RETRY_TIMEOUT_MS.
     */
    private static final long MAX_DURATION_MS = 10000;

    public AuthenticationStateMachine(SecureDDSIParticipant part, GUID_t key, AuthenticationStateMachinesManager manager, int counter) {
        super("P" + part.get_Id() + " Auth#" + counter);
        this.participant = part;
        this.remoteKey = key;
        this.manager = manager;
        this.idHandle = participant.pluginsData.identityHandle;
        this.auth = participant.pluginsData.authentication;
        LOG.debug("Auth {}/{} : new Authentication state machine created", participant, remoteKey);
    }

    /**
     * Drives the initiator role. The thread is started lazily and at most once, guarded by the
     * same lock as treatMessage.
     */
    void setState(State a_state) {
        synchronized (this) {
            initiator.state = a_state;
            // Clearing the flag lets the run loop call handleEvent for the initiator.
            initiator.timeoutSet = false;
            if (!started) {
                started = true;
                start();
            }
        }
    }

    /**
     * Messages with another class id are only logged. message_data must hold at least one element,
     * or the token read throws.
     */
    void treatMessage(ParticipantGenericMessage message) {
        boolean justStarted = false;
        if (message.message_class_id.equals("dds.sec.auth")) {
            synchronized (this) {
                if (!started) {
                    started = true;
                    justStarted = true;
                    start();
                }
                // A known related identity means the message answers one we sent, so it belongs to
                // the initiator role.
                if (!message.related_message_identity.sourceGuid.equals(GUID_t.GUID_UNKNOWN)) { // initiator
                    initiator.message = message;
                    initiator.timeoutSet = false;
                    initiator.handshakeToken = message.message_data[0];
                    logHandshakeMsg(initiator, message, true);
                } else {
                    // Only a message that itself started the thread moves the replier straight to
                    // waiting, and only if a remote identity handle is already known.
                    if (justStarted && idHandle != null) { // replier and our part is already authenticated
                        replier.state = State.HandshakeInitMessageWait;
                    }
                    replier.message = message;
                    replier.timeoutSet = false;
                    replier.handshakeToken = message.message_data[0];
                    logHandshakeMsg(replier, message, true);
                }

                receivedMessage = message;
                // Wakes the run loop, whose wait condition also checks receivedMessage.
                notifyAll();
            }
        } else {
            LOG.error("Auth {}/{}: received an unexpected ParticipantStatelessMessage with wrong class_id:{}", participant, remoteKey,
                    HandshakeMsgToString(message));
        }
    }

    /**
     * Built once per role and kept in previouslySentMessage, so retransmissions resend the same
     * identity and sequence number. For the replier, relatedMessageIdentity is captured as it stands now.
     */
    private void setMessageToSend(Current current) {
        ParticipantGenericMessage msgToSend;
        msgToSend = new ParticipantGenericMessage();
        BuiltinParticipantStatelessMessageWriter writer = participant.getBuiltinParticipantStatelessMessageWriter();

        msgToSend.destination_participant_key = remoteKey;
        msgToSend.message_identity = new MessageIdentity();
        msgToSend.message_identity.sourceGuid = writer.getGUID_t();
        msgToSend.message_identity.sequenceNumber = writer.getNextMessageIdentitySequenceNumber();
        msgToSend.related_message_identity = current.isInitiator ? new MessageIdentity(GUID_t.GUID_UNKNOWN, 0) : relatedMessageIdentity;
        msgToSend.destination_endpoint_key = GUID_t.GUID_UNKNOWN;
        msgToSend.source_endpoint_key = writer.getGUID_t();
        msgToSend.message_class_id = "dds.sec.auth";
        msgToSend.message_data = new DataHolder[1];
        msgToSend.message_data[0] = current.handshakeToken;
        current.previouslySentMessage = msgToSend;
    }

    /**
     * Runs one step for the given role outside the lock. Each branch either moves to a new state,
     * which makes the run loop call again, or leaves it and relies on a timeout or message.
     */
    private void handleEvent(Current current) {
        handshakeHandle = current.handshakeHandle;
        switch (current.state) {
        case Initialized:
            LOG.trace("Auth {}/{} : call validateRemoteIdentity", participant, remoteKey);
            Pair<Authentication.ValidationResult, IdentityHandle> result = auth.validateRemoteIdentity(participant.pluginsData.identityHandle,
                    current.handshakeToken, remoteKey);
            // Overwrites idHandle with the remote handle; run() returns it at the end unless
            // participant_data is set.
            idHandle = result.getSecond();

            switch (result.getFirst()) {
            case VALIDATION_OK: // authentication succeeded
                LOG.debug("Auth {}/{} : authentication of remote Participant succeed", participant, remoteKey);
                if (participant_data != null) {
                    participant_data.idHandle = idHandle;
                    participant.acceptAuthenticatedParticipant(participant_data);
                }
                current.state = State.Ended;
                break;
            case VALIDATION_FAILED: // authentication failed
                LOG.info("Auth {}/{} : authentication of remote Participant failed", participant, remoteKey);
                if (participant_data != null && participant.pluginsData.participantSecAttributes.allowUnauthenticatedParticipants) {
                    participant.acceptUnauthenticatedParticipant(participant_data);
                }
                current.state = State.Ended;
                break;
            case VALIDATION_PENDING_HANDSHAKE_REQUEST: // need to initiate an authentication handshake
                LOG.debug("Auth {}/{} : starting handshake, sending request", participant, remoteKey);
                current.state = State.HandshakeInit;
                break;
            case VALIDATION_PENDING_HANDSHAKE_MESSAGE: // need to receive a handshake request from remote participant
                LOG.debug("Auth {}/{} : starting handshake, waiting request", participant, remoteKey);
                current.state = State.HandshakeInitMessageWait;
                break;
            // The state stays Initialized. Only the shared timeout is armed, not the role's own
            // timeoutSet flag.
            case VALIDATION_PENDING_RETRY: // authentication can not be finished now. The caller shall retry later
                current.retryCount++;
                if (current.retryCount > MAX_RETRIES) {
                    LOG.warn("Auth {}/{} : authentication still pending after {} attempts. Give up!", participant, remoteKey, current.retryCount);
                    current.state = State.Ended;
                } else {
                    LOG.debug("Auth {}/{} : authentication pending, retry later", participant, remoteKey);
                }
                timeoutSet = true;
                timeout = RETRY_TIMEOUT_MS;
                break;
            // Logged only; the state is unchanged, so the run loop does not call again for this
            // role.
            case VALIDATION_OK_FINAL_MESSAGE:
                LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to validateRemoteIdentity: VALIDATION_OK_FINAL_MESSAGE",
                        participant, remoteKey);
                break;
            }
            break;
        case HandshakeInit:
            LOG.trace("Auth {}/{} : call beginHandshakeRequest", participant, remoteKey);
            // Without participant_data nothing happens and the state stays HandshakeInit.
            if (participant_data != null) {
                Triplet<Authentication.ValidationResult, HandshakeHandle, DataHolder> handshakeReq = null;
                handshakeReq = auth.beginHandshakeRequest(participant.pluginsData.identityHandle, participant_data.idHandle);
                if (null != handshakeReq) {
                    switch (handshakeReq.getFirst()) {
                    case VALIDATION_OK: // authentication succeeded and no message needs to be sent
                        LOG.debug("Auth {}/{} : authentication of remote Participant succeed", participant, remoteKey);
                        // Stores idHandle from validateRemoteIdentity, not the handle passed to
                        // the plugin above.
                        participant_data.idHandle = idHandle;
                        participant_data.sharedSecret = auth.getSharedSecret(handshakeReq.getSecond());
                        participant_data.peerPermissionsCredentialToken = auth.getPeerPermissionsCredentialToken(handshakeReq.getSecond());
                        participant.acceptAuthenticatedParticipant(participant_data);
                        current.state = State.Ended;
                        break;
                    case VALIDATION_FAILED: // authentication failed
                        LOG.info("Auth {}/{} : authentication of remote Participant failed", participant, remoteKey);
                        if (participant.pluginsData.participantSecAttributes.allowUnauthenticatedParticipants) {
                            participant.acceptUnauthenticatedParticipant(participant_data);
                        }
                        current.state = State.Ended;
                        break;
                    case VALIDATION_PENDING_HANDSHAKE_REQUEST: // a handshake request message has been generated and
                                                               // needs to be sent to remote
                        LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to beginHandshakeRequest: VALIDATION_PENDING_HANDSHAKE_REQUEST",
                                participant, remoteKey);
                        break;
                    case VALIDATION_PENDING_HANDSHAKE_MESSAGE: // an handshake request message has been generated and
                                                               // shall be sent to remote participant
                        LOG.debug("Auth {}/{} : handshake request to send is ready", participant, remoteKey);
                        // Kept for processHandshake and released by run() on exit.
                        handshakeHandle = handshakeReq.getSecond();
                        current.handshakeToken = handshakeReq.getThird();
                        current.state = State.HandshakeMessageWait;
                        break;
                    case VALIDATION_PENDING_RETRY: // can not generate handshake request now. The caller shall retry
                                                   // later
                        current.retryCount++;
                        if (current.retryCount > MAX_RETRIES) {
                            LOG.warn("Auth {}/{} : authentication still pending after {} attempts. Give up!", participant, remoteKey, current.retryCount);
                            current.state = State.Ended;
                        } else {
                            LOG.debug("Auth {}/{} : handshake request is not ready, retry later", participant, remoteKey);
                        }
                        timeoutSet = true;
                        timeout = RETRY_TIMEOUT_MS;
                        break;
                    case VALIDATION_OK_FINAL_MESSAGE: // authentication succeeded and a final message has been
                                                      // generated and needs to be sent to remote
                        LOG.debug("Auth {}/{} : final handshake message to send is ready", participant, remoteKey);
                        handshakeHandle = handshakeReq.getSecond();
                        current.handshakeToken = handshakeReq.getThird();
                        current.state = State.HandshakeFinalMessage;
                        break;
                    }
                }
            }
            break;
        case HandshakeInitMessageWait:
            // Requires current.message to be set. Replies must reference the request's identity,
            // and clearing the message stops the run loop from calling again for it.
            relatedMessageIdentity = current.message.message_identity;
            current.message = null;

            LOG.trace("Auth {}/{} : call beginHandshakeReply", participant, remoteKey);
            Triplet<Authentication.ValidationResult, HandshakeHandle, DataHolder> handshakeReply = auth.beginHandshakeReply(current.handshakeToken,
                    participant.pluginsData.identityHandle, idHandle);
            if (null != handshakeReply) {
                switch (handshakeReply.getFirst()) {
                case VALIDATION_OK: // authentication succeeded and no message needs to be sent
                    LOG.debug("Auth {}/{} : authentication of remote Participant succeed", participant, remoteKey);
                    if (participant_data != null) {
                        participant_data.idHandle = idHandle;
                        participant_data.sharedSecret = auth.getSharedSecret(handshakeReply.getSecond());
                        participant_data.peerPermissionsCredentialToken = auth.getPeerPermissionsCredentialToken(handshakeReply.getSecond());
                        participant.acceptAuthenticatedParticipant(participant_data);
                    }
                    current.state = State.Ended;
                    break;
                case VALIDATION_FAILED: // authentication failed
                    LOG.info("Auth {}/{} : authentication of remote Participant failed", participant, remoteKey);
                    if (participant_data != null && participant.pluginsData.participantSecAttributes.allowUnauthenticatedParticipants) {
                        participant.acceptUnauthenticatedParticipant(participant_data);
                    }
                    current.state = State.Ended;
                    break;
                case VALIDATION_PENDING_HANDSHAKE_REQUEST: // a handshake request message has been generated and needs
                                                           // to be sent to remote
                    LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to beginHandshakeReply: VALIDATION_PENDING_HANDSHAKE_REQUEST",
                            participant, remoteKey);
                    break;
                case VALIDATION_PENDING_HANDSHAKE_MESSAGE: // an handshake request message has been generated and shall
                                                           // be sent to remote participant
                    LOG.debug("Auth {}/{} : handshake reply to send is ready", participant, remoteKey);
                    handshakeHandle = handshakeReply.getSecond();
                    current.handshakeToken = handshakeReply.getThird();
                    current.state = State.HandshakeMessageWait;
                    break;
                case VALIDATION_PENDING_RETRY: // can not generate handshake request now. The caller shall retry later
                    current.retryCount++;
                    if (current.retryCount > MAX_RETRIES) {
                        LOG.warn("Auth {}/{} : authentication still pending after {} attempts. Give up!", participant, remoteKey, current.retryCount);
                        current.state = State.Ended;
                    } else {
                        LOG.debug("Auth {}/{} : handshake reply to send is not ready, retry later", participant, remoteKey);
                    }
                    timeoutSet = true;
                    timeout = RETRY_TIMEOUT_MS;
                    break;
                case VALIDATION_OK_FINAL_MESSAGE: // authentication succeeded and a final message has been generated
                                                  // and needs to be sent to remote
                    LOG.debug("Auth {}/{} : final handshake message to send is ready", participant, remoteKey);
                    handshakeHandle = handshakeReply.getSecond();
                    current.handshakeToken = handshakeReply.getThird();
                    // The participant is accepted before the final message goes out in the
                    // HandshakeFinalMessage step.
                    if (participant_data != null) {
                        participant_data.idHandle = idHandle;
                        participant_data.sharedSecret = auth.getSharedSecret(handshakeHandle);
                        participant_data.peerPermissionsCredentialToken = auth.getPeerPermissionsCredentialToken(handshakeHandle);
                        participant.acceptAuthenticatedParticipant(participant_data);
                    }
                    current.state = State.HandshakeFinalMessage;
                    break;
                }
            }
            break;
        case HandshakeFinalMessage:
            if (current.previouslySentMessage == null) {
                setMessageToSend(current);
            }
            // The latest token always replaces the data, even when the message was built earlier.
            current.previouslySentMessage.message_data[0] = current.handshakeToken;
            logHandshakeMsg(current, current.previouslySentMessage, false);
            CacheChange handshakeChange = participant.getBuiltinParticipantStatelessMessageWriter().createCacheChange(
                    current.previouslySentMessage);
            participant.getBuiltinParticipantStatelessMessageWriter().push_change(handshakeChange);
            // Sent once only; there is no retransmission after the final message.
            current.state = State.Ended;
            break;
        case HandshakeMessageWait:
            if (current.message == null) {
                // The message is built only when none is kept; retransmissions resend the same object
                // without updating its data.
                if (current.previouslySentMessage == null) {
                    setMessageToSend(current);
                }
                logHandshakeMsg(current, current.previouslySentMessage, false);
                CacheChange handshakeChange2 = participant.getBuiltinParticipantStatelessMessageWriter().createCacheChange(
                        current.previouslySentMessage);
                participant.getBuiltinParticipantStatelessMessageWriter().push_change(handshakeChange2);
                timeoutSet = true;
                timeout = RETRY_TIMEOUT_MS;
                // The state is unchanged and no message is pending, so the run loop stops calling
                // and waits RETRY_TIMEOUT_MS.
                return; // leave the method when no incoming message and timeout normal
            } else {
                // The replier answers the latest received message. The initiator keeps the
                // identity it had, GUID_UNKNOWN unless changed elsewhere, so the peer still treats
                // the message as a request.
                if (!current.isInitiator) {
                    // no need to modify relatedMessageIdentity in initiator mode
                    relatedMessageIdentity = current.message.message_identity;
                }
                // Only the first data element is used as the next token.
                current.handshakeToken = current.message.message_data[0];
                current.state = State.HandshakeMessageReceived;
                current.message = null;
            }
            break;
        case HandshakeMessageReceived:
            LOG.trace("Auth {}/{} : call processHandshake", participant, remoteKey);
            Pair<Authentication.ValidationResult, DataHolder> processed = auth.processHandshake(current.handshakeToken, handshakeHandle);
            if (null != processed) {
                switch (processed.getFirst()) {
                case VALIDATION_OK: // authentication succeeded and no message needs to be sent
                    LOG.debug("Auth {}/{} : authentication of remote Participant succeed", participant, remoteKey);
                    if (participant_data != null) {
                        participant_data.sharedSecret = auth.getSharedSecret(handshakeHandle);
                        participant_data.peerPermissionsCredentialToken = auth.getPeerPermissionsCredentialToken(handshakeHandle);
                        participant.acceptAuthenticatedParticipant(participant_data);
                    }
                    current.state = State.Ended;
                    break;
                case VALIDATION_FAILED: // authentication failed
                    LOG.info("Auth {}/{} : authentication of remote Participant failed", participant, remoteKey);
                    if (participant_data != null && participant.pluginsData.participantSecAttributes.allowUnauthenticatedParticipants) {
                        participant.acceptUnauthenticatedParticipant(participant_data);
                    }
                    // Failure does not end the role: after RETRY_TIMEOUT_MS it resends its last
                    // message and waits again, even after an unauthenticated accept.
                    current.timeoutSet = true;
                    timeout = RETRY_TIMEOUT_MS;
                    current.state = State.HandshakeMessageWait;
                    break;
                case VALIDATION_PENDING_HANDSHAKE_REQUEST: // a handshake request message has been generated and needs
                                                           // to be sent to remote
                    LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to processHandshake: VALIDATION_PENDING_HANDSHAKE_REQUEST",
                            participant, remoteKey);
                    break;
                case VALIDATION_PENDING_HANDSHAKE_MESSAGE: // an handshake request message has been generated and shall
                                                           // be sent to remote participant
                    LOG.debug("Auth {}/{} : handshake message to send is ready", participant, remoteKey);
                    // The new token is queued for the next HandshakeMessageWait pass.
                    current.handshakeToken = processed.getSecond();
                    current.previouslySentMessage = null;
                    timeoutSet = true;
                    timeout = RETRY_TIMEOUT_MS;
                    current.state = State.HandshakeMessageWait;
                    break;
                case VALIDATION_PENDING_RETRY: // can not generate handshake request now. The caller shall retry later
                    current.retryCount++;
                    if (current.retryCount > MAX_RETRIES) {
                        LOG.warn("Auth {}/{} : authentication still pending after {} attempts. Give up!", participant, remoteKey, current.retryCount);
                        current.state = State.Ended;
                    } else {
                        LOG.debug("Auth {}/{} : handshake message to send is not ready, retry later", participant, remoteKey);
                    }
                    timeoutSet = true;
                    timeout = RETRY_TIMEOUT_MS;
                    current.state = State.HandshakeMessageWait;
                    break;
                case VALIDATION_OK_FINAL_MESSAGE: // authentication succeeded and a final message has been generated
                                                  // and needs to be sent to remote
                    LOG.debug("Auth {}/{} : final handshake message to send is ready", participant, remoteKey);
                    current.handshakeToken = processed.getSecond();
                    // The state is set before acceptance, but the message is only sent on the next
                    // pass through the run loop.
                    current.state = State.HandshakeFinalMessage;
                    if (participant_data != null) {
                        participant_data.idHandle = idHandle;
                        participant_data.sharedSecret = auth.getSharedSecret(handshakeHandle);
                        participant_data.peerPermissionsCredentialToken = auth.getPeerPermissionsCredentialToken(handshakeHandle);
                        participant.acceptAuthenticatedParticipant(participant_data);
                    }
                    break;
                }
            }
            break;
        case Ended:
        default:
            break;
        }
        current.handshakeHandle = handshakeHandle;
    }

    @Override
    public void run() {

        boolean finished = false;

        // Set again in case run() is called directly rather than through start().
        started = true;

        initiator.handshakeToken = handshakeToken;
        handshakeToken = null;

        // The loop waits only if neither role is ready to run.
        timeoutSet = initiator.timeoutSet && replier.timeoutSet;
        long maxEndTime = System.currentTimeMillis() + MAX_DURATION_MS;
        while ((maxEndTime > System.currentTimeMillis()) && (!finished)) {
            // this loop waits for messages and events from the authentication
            // plugin or from the remote participant
            // all available events are treated before the loop leaves
            // if the plugin indicates it will need to retry later, a
            // timeout is set and we leave when it is fired

            // Reminder : initiator means
            // "the one that sends the request (handshakeRequest message)"
            // replier means
            // "the one that sends the reply (handshakeReply message)"

            synchronized (this) {

                // Wakes on a state change of a role not waiting for the timeout, a new message or a
                // notify. A timed wait ends after one wakeup even if nothing changed; an untimed one
                // keeps waiting.
                while ((initiator.prevState == initiator.state || initiator.timeoutSet) && (replier.prevState == replier.state || replier.timeoutSet)
                        && receivedMessage == null) {
                    try {
                        if (timeoutSet) {
                            wait(timeout);
                            // a role whose step waited for the timeout goes on with it
                            initiator.timeoutSet = initiator.timeoutSet && initiator.prevState == initiator.state;
                            replier.timeoutSet = replier.timeoutSet && replier.prevState == replier.state;
                            break; // stop waiting once the timeout has elapsed
                        } else {
                            wait(); // this is a waiting state: until a message
                                    // comes
                        }
                    } catch (InterruptedException e) {
                        // ignore : the wait conditions are checked again
                    }
                }

                // Consumed here, so one notifyAll causes one pass through the handlers. A timed
                // wait asked for by a step stays timed, so the deadline is still checked.
                receivedMessage = null;
            }

            // we will try all handleEvent methods at least one time
            // if either state changed

            while ((initiator.prevState != initiator.state || initiator.message != null) && !initiator.timeoutSet) {
                initiator.prevState = initiator.state;
                ParticipantGenericMessage initiatorMessage = initiator.message;
                handleEvent(initiator);
                if (initiator.prevState == initiator.state && initiator.message == initiatorMessage) {
                    break;
                }
            }

            while ((replier.prevState != replier.state || replier.message != null) && !replier.timeoutSet) {
                replier.prevState = replier.state;
                ParticipantGenericMessage replierMessage = replier.message;
                handleEvent(replier);
                if (replier.prevState == replier.state && replier.message == replierMessage) {
                    break;
                }
            }

            // the wait is timed if a step asked for it or both sides are in wait conditions
            timeoutSet = timeoutSet || (initiator.timeoutSet && replier.timeoutSet);

            // Both roles must reach Ended. Otherwise the loop runs until MAX_DURATION_MS has
            // passed.
            finished = (initiator.state == State.Ended && replier.state == State.Ended);
        }

        // close the remaining handles
        if (initiator.handshakeHandle != null) {
            // The handshake handles are always returned. The identity handle is returned only when
            // no participant_data holds it.
            auth.returnHandshakeHandle(initiator.handshakeHandle);
        }
        if (replier.handshakeHandle != null) {
            auth.returnHandshakeHandle(replier.handshakeHandle);
        }
        if (participant_data == null && idHandle != null) {
            auth.returnIdentityHandle(idHandle);
        }

        // Removal comes last so the manager cannot hand out this machine again after its handles
        // are returned.
        manager.remove(remoteKey);
        LOG.debug("Auth {}/{} :Authentication state machine ended", participant, remoteKey);
    }

    private void logHandshakeMsg(Current current, ParticipantGenericMessage msg, boolean received) {
        // The guard avoids building the message text unless tracing is enabled.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Auth {}/{} : handshake in {} {}: {}", participant, remoteKey, current.state, received ? "receive" : "send",
                    HandshakeMsgToString(msg));
        }
    }

    /**
     * message_identity and related_message_identity must be non-null, or formatting throws.
     */
    private static String HandshakeMsgToString(ParticipantGenericMessage msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n  dest_part_key  = ").append(msg.destination_participant_key);
        sb.append("\n  msg_id         = ").append(msg.message_identity.sourceGuid).append(" , ").append(msg.message_identity.sequenceNumber);
        sb.append("\n  related_msg_id = ").append(msg.related_message_identity.sourceGuid).append(" , ")
                .append(msg.related_message_identity.sequenceNumber);
        sb.append("\n  dest_endp_key  = ").append(msg.destination_endpoint_key);
        sb.append("\n  src_endp_key   = ").append(msg.source_endpoint_key);
        return sb.toString();
    }

}
