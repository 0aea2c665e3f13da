package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import org.omg.dds.security.Authentication;
import org.omg.dds.security.Authentication.ValidationResult;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.HandshakeHandle;
import org.omg.dds.security.IdentityHandle;
import org.omg.dds.security.MessageIdentity;
import org.omg.dds.security.Pair;
import org.omg.dds.security.Triplet;
import org.slf4j.Logger;

/**
 * One thread per remote participant drives both handshake directions: localSide for the handshake
 * this participant starts, remoteSide for the one the peer starts. The thread ends when both sides
 * reach Ended or TIMEOUT_MS has passed, whichever comes first. It then returns its plugin handles
 * and deregisters from the owner.
 */
public final class AuthenticationStateMachine extends Thread {

	/**
	 * Per-direction handshake state. Its public fields are written both by callers holding the
	 * machine's lock and by the run thread.
	 */
	public final static class HandshakeSide {
		public HandshakeSide(boolean initiator) {
			retryCount = 0;
			state = AuthState.Initialized;
			previousState = AuthState.Initialized;
			outgoingMessage = null;
			incomingMessage = null;
			handshakeToken = null;
			idle = true;
			this.initiator = initiator;
		}

		/**
		 * Leaves every field at its Java default, so state is null and idle is false, unlike the
		 * other constructor.
		 */
		public HandshakeSide() {
		}

		public boolean initiator;
		public int retryCount;
		public AuthState state;
		public AuthState previousState;

		public ParticipantVolatileMessageSecureData outgoingMessage;
		public ParticipantVolatileMessageSecureData incomingMessage;
		public DataHolder handshakeToken;
		public boolean idle;

		/**
		 * Single-bit masks for bits 20 to 23, the same values as in SecurityFlags.
		 */
		public static final int FLAG_BIT_20            = 0x00100000;
		public static final int FLAG_BIT_21            = 0x00200000;
		public static final int FLAG_BIT_22            = 0x00400000;
		public static final int FLAG_BIT_23            = 0x00800000;
	}

	private final static Logger LOG = SecurityLoggers.authLogger;
	private final static long RETRY_DELAY_MS = 500;
	/**
	 * A side gives up once retryCount exceeds this, so the 11th pending result ends it.
	 */
	private final static long MAX_RETRIES = 10;
	/**
	 * Deadline for the whole machine, counted from the start of run; the loop exits after it even
	 * if neither side has ended.
	 */
	private final static long TIMEOUT_MS = 10000;

	private HandshakeReaderCache owner;

	public enum AuthState {
		Initialized, HandshakeInit, HandshakeInitMessageWait, HandshakeFinalMessage, HandshakeMessageWait, HandshakeMessageReceived, Ended ;

		public static AuthState[] cloneValues() { return values().clone(); }
		private static AuthState fromString(String name) { return Enum.valueOf(AuthState.class, name); }
	}

	/**
	 * Starts with an unknown source GUID, so the first outgoing message carries it. The receiver
	 * treats an unknown related source as the start of a handshake initiated by its peer and
	 * routes it to remoteSide.
	 */
	public MessageIdentity relatedMessageId = new MessageIdentity(GUID_t.GUID_UNKNOWN, 0);
	public SecureParticipantData remoteParticipant;
	public IdentityHandle identityHandle;
	public HandshakeHandle handshakeHandle;
	public DataHolder initialToken;

	/**
	 * Guards Thread.start, which must not be called twice; set only while holding the lock.
	 */
	private boolean started = false;
	private GUID_t remoteGuid;
	private SecureParticipant localParticipant;
	private HandshakeSide localSide = new HandshakeSide(true);
	private HandshakeSide remoteSide = new HandshakeSide(false);

	/**
	 * Non-null means a message arrived since the last wake-up; it breaks the wait loop even when
	 * no state has changed.
	 */
	private ParticipantVolatileMessageSecureData pendingMessage;
	private Authentication authPlugin;

	/* use to control the wait() state */
	private boolean timedWait = true;
	private long waitMillis = RETRY_DELAY_MS;

	/**
	 * The thread name combines the participant id and handshakeId, e.g. "P3 Auth#7".
	 * identityHandle holds the local identity handle until validateRemoteIdentity replaces it.
	 */
	public AuthenticationStateMachine(SecureParticipant spp, GUID_t remoteId, HandshakeReaderCache owner, int handshakeId) {
		super("P" + spp.get_Id() + " Auth#" +  handshakeId);

		this.localParticipant = spp;
		this.remoteGuid = remoteId;
		this.owner = owner;
		this.identityHandle = this.localParticipant.context.localIdentityHandle;
		this.authPlugin = this.localParticipant.context.authPlugin;

		LOG.debug("Auth {}/{} : new Authentication state machine created", localParticipant, remoteGuid );
	}

	/**
	 * Moves the local side to the given state and marks it active. The thread is started only on
	 * the first call.
	 */
	final void scheduleState(AuthState state) {
		// start the thread
		synchronized (this) {
			localSide.state = state;
			localSide.previousState = null;
			localSide.idle = false;
			notifyAll();

			if(started == false) {
				started = true;
				this.start();
			}
		}
	}

	/**
	 * Routes an incoming handshake message by its related message identity. An unknown source GUID
	 * is a new request from the peer and goes to remoteSide; anything else answers our request and
	 * goes to localSide. Messages without a token or with another class id are logged and dropped.
	 */
	final void handleStatelessMessage(ParticipantVolatileMessageSecureData pVmsd) {
		// wake-up the state machine and process the message
		if (pVmsd.messageClassId.equals("dds.sec.auth")) {
			// cryptoTokens[0] is read below, so an empty or missing token array is rejected first.
			if (pVmsd.cryptoTokens == null || pVmsd.cryptoTokens.length < 1) {
				LOG.error("Auth {}/{}: received a ParticipantStatelessMessage without handshake token:{}", localParticipant, remoteGuid, describeMessage(pVmsd));
				return;
			}
			boolean justStarted = false;
			synchronized (this) {
				if(started == false) {
					justStarted = started = true;
					this.start();
				}
				if(pVmsd.relatedMessageIdentity.sourceGuid.equals(GUID_t.GUID_UNKNOWN)) {
					// Only the message that started the thread, and only once an identity handle
					// exists, moves the remote side straight to HandshakeInitMessageWait, skipping
					// Initialized. Otherwise the remote state is left as it is.
					if (justStarted) {
						if (identityHandle != null) {
							remoteSide.state = AuthState.HandshakeInitMessageWait;
						} else {
							// we are too early to receive this kind of message
						}
					} else {
						// we have received the first message
					}
					remoteSide.incomingMessage = pVmsd;
					remoteSide.idle = false;
					//TODO: add checks for the token
					remoteSide.handshakeToken = pVmsd.cryptoTokens[0];
					traceMessage(remoteSide, pVmsd, true /* incoming */);
				} else {
					localSide.incomingMessage = pVmsd;
					localSide.idle = false;
					//TODO: add checks for the token
					localSide.handshakeToken = pVmsd.cryptoTokens[0];
					traceMessage(localSide, pVmsd, true /* incoming */);
				}
				// Set together with notifyAll so the run thread leaves its wait loop even if no
				// state changed.
				pendingMessage = pVmsd;
				notifyAll();
			}
		}
		else {
			LOG.error("Auth {}/{}: received an unexpected ParticipantStatelessMessage with wrong class_id:{}", localParticipant, remoteGuid, describeMessage(pVmsd));
		}
	}

	/**
	 * Each call takes a fresh sequence number from the participant writer. The message refers back
	 * to the current relatedMessageId and carries exactly one token.
	 */
	private void buildOutgoingMessage(HandshakeSide side) {
		ParticipantVolatileMessageSecureData message = new ParticipantVolatileMessageSecureData();
		SecureWriterEntity writer = this.localParticipant.getParticipantWriter();
		message.destinationParticipantKey = remoteGuid;
		message.messageIdentity = new MessageIdentity();
		message.messageIdentity.sourceGuid = writer.getGuid();
		message.messageIdentity.sequenceNumber = writer.nextSequenceNumber();
		message.relatedMessageIdentity = relatedMessageId;
		message.localEndpointKey = GUID_t.GUID_UNKNOWN;
		message.remoteEndpointKey = writer.getGuid();
		message.messageClassId = "dds.sec.auth";
		message.cryptoTokens = new DataHolder[1]; // TODO: add a constant 1
		message.cryptoTokens[0] = side.handshakeToken;
		side.outgoingMessage = message;
	}

	/**
	 * Performs one step for a side. The run loop calls it again only while the state keeps
	 * changing or an incoming message is waiting, so a step that leaves the state unchanged stops
	 * processing for that side.
	 */
	private void processState(HandshakeSide side) {
		// perform an action and set the next state.
		// in case of intermediate action (waiting message for instance)
		// leave the state unchanged
		switch (side.state) {
		case Initialized:
			// Some data can be shared between the handshake side before the
			// distant side is waked up, so the distant side can move to a new
			// state before this side of the handshake have started to process Initialized
			LOG.trace("Auth {}/{} : call validateRemoteIdentity", localParticipant, remoteGuid );
			// The returned handle replaces identityHandle and is what is later stored in
			// remoteParticipant.
			Pair<ValidationResult, IdentityHandle> vrih = this.authPlugin.validateRemoteIdentity(this.localParticipant.context.localIdentityHandle, side.handshakeToken, this.remoteGuid);
			identityHandle = vrih.getSecond();
			ValidationResult vr = vrih.getFirst();
			switch (vr) {
			case VALIDATION_OK:
				/* Authentication of the remote Participant succeed. */
				/* The remote Participant is authenticated */
				LOG.debug("Auth {}/{} : authentication of remote Participant succeed", localParticipant, remoteGuid );

				/* (check permissions ?) */
				if (remoteParticipant != null) {
					remoteParticipant.identityHandle = identityHandle;
					localParticipant.onParticipantAuthenticated(remoteParticipant);
				}
				side.state = AuthState.Ended;
				return;

			case VALIDATION_FAILED:
				/* The identity of the remote Participant and his related */
				/* Participant key is not valid if VALIDATION_FAILED */
				LOG.info("Auth {}/{} : authentication of remote Participant failed", localParticipant, remoteGuid );
				if (remoteParticipant != null) { // could be null if this participant is too early to be discovered
					if (localParticipant.context.securityConfig.allowUnauthenticatedParticipants == true) {
						localParticipant.onUnauthenticatedParticipant(remoteParticipant);
					}
				}
				side.state = AuthState.Ended;
				return;

			case VALIDATION_PENDING_HANDSHAKE_REQUEST:
				// local is the initiator. Start the handshake
				LOG.debug("Auth {}/{} : starting handshake, sending request", localParticipant, remoteGuid );
				side.state =  AuthState.HandshakeInit;
				return;

			case VALIDATION_PENDING_HANDSHAKE_MESSAGE:
				// remote is the initiator. Wait the first handshake message
				LOG.debug("Auth {}/{} : starting handshake, waiting request", localParticipant, remoteGuid );
				side.state =  AuthState.HandshakeInitMessageWait;
				return;

			// The state stays Initialized; after more than MAX_RETRIES pending results the side
			// ends.
			case VALIDATION_PENDING_RETRY:
				side.retryCount++;
				if (side.retryCount > MAX_RETRIES) {
					LOG.warn("Auth {}/{} : authentication still pending after {} attempts. Give up!", localParticipant, remoteGuid, side.retryCount);
					side.state = AuthState.Ended; // TODO: error instead of Ended !
				} else {
					LOG.debug("Auth {}/{} : authentication pending, retry later", localParticipant, remoteGuid );
				}
				timedWait = true;
				waitMillis = RETRY_DELAY_MS;
				return;

			// Not a valid outcome here; the state is left unchanged.
			case VALIDATION_OK_FINAL_MESSAGE:
				LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to validateRemoteIdentity: VALIDATION_OK_FINAL_MESSAGE", localParticipant, remoteGuid );
				return;

			default:
				return;
			}



		case HandshakeInit: // STATE_2
			// Positive result expected :
			// VALIDATION_OK
			// VALIDATION_PENDING_HANDSHAKE_MESSAGE (this participant start the handshake) STATE_4
			// VALIDATION_PENDING_RETRY (wait a bit and recheck, limit to 10) STATE_2

			LOG.trace("Auth {}/{} : call beginHandshakeRequest", localParticipant, remoteGuid );
			// Without a discovered remoteParticipant, or when the plugin returns null, nothing
			// happens and the state stays HandshakeInit.
			if (remoteParticipant != null) {
				Triplet<ValidationResult, HandshakeHandle, DataHolder> vrhh =authPlugin.beginHandshakeRequest(this.localParticipant.context.localIdentityHandle, remoteParticipant.identityHandle);
				if (vrhh != null) {
					ValidationResult vr2 = vrhh.getFirst();
					switch(vr2) {
					case VALIDATION_OK:
						/* Authentication of the remote Participant succeed. */
						/* The remote Participant is authenticated */
						LOG.debug("Auth {}/{} : authentication of remote Participant succeed", localParticipant, remoteGuid );
						remoteParticipant.identityHandle = identityHandle;
						remoteParticipant.sharedSecretHandle = this.authPlugin.getSharedSecret(vrhh.getSecond());
						remoteParticipant.peerPermissionsToken = this.authPlugin.getPeerPermissionsCredentialToken(vrhh.getSecond());
						localParticipant.onParticipantAuthenticated(remoteParticipant);
						side.state = AuthState.Ended;
						return;

					case VALIDATION_FAILED:
						/* The identity of the remote Participant and his related */
						/* Participant key is not valid if VALIDATION_FAILED */
						LOG.info("Auth {}/{} : authentication of remote Participant failed", localParticipant, remoteGuid );
						if (localParticipant.context.securityConfig.allowUnauthenticatedParticipants == true) {
							localParticipant.onUnauthenticatedParticipant(remoteParticipant);
						}
						side.state = AuthState.Ended;
						return;

					case VALIDATION_PENDING_HANDSHAKE_REQUEST:
						// should not occur since initiator
						LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to beginHandshakeRequest: VALIDATION_PENDING_HANDSHAKE_REQUEST", localParticipant, remoteGuid );
						return;

					// HandshakeMessageWait with no incoming message means the next step sends this
					// token.
					case VALIDATION_PENDING_HANDSHAKE_MESSAGE:
						// this side of the handshake need to send a message
						LOG.debug("Auth {}/{} : handshake request to send is ready", localParticipant, remoteGuid );
						handshakeHandle = vrhh.getSecond();
						side.handshakeToken = vrhh.getThird();
						side.state = AuthState.HandshakeMessageWait;
						return;

					case VALIDATION_PENDING_RETRY:
						side.retryCount++;
						if (side.retryCount > MAX_RETRIES) {
							LOG.warn("Auth {}/{} : authentication still pending after {} attempts. Give up!", localParticipant, remoteGuid, side.retryCount);
							side.state = AuthState.Ended; // TODO: error instead of Ended !
						} else {
							LOG.debug("Auth {}/{} : handshake request is not ready, retry later", localParticipant, remoteGuid );
						}
						timedWait = true;
						waitMillis = RETRY_DELAY_MS;
						return;

					case VALIDATION_OK_FINAL_MESSAGE:
						LOG.debug("Auth {}/{} : final handshake message to send is ready", localParticipant, remoteGuid );
						handshakeHandle = vrhh.getSecond();
						side.handshakeToken = vrhh.getThird();
						side.state = AuthState.HandshakeFinalMessage;
						return;
					}
				}

			}


			return;

		// Requires side.incomingMessage to be set. Its identity becomes relatedMessageId so the
		// reply refers to the request.
		case HandshakeInitMessageWait: 	// STATE_3
			// Expect : VALIDATION_PENDING_HANDSHAKE_MESSAGE (continue)
			relatedMessageId = side.incomingMessage.messageIdentity;
			// Cleared so the run loop does not treat the same request as new work.
			side.incomingMessage = null;

			LOG.trace("Auth {}/{} : call beginHandshakeReply", localParticipant, remoteGuid );
			Triplet<ValidationResult, HandshakeHandle, DataHolder> vrhh2 = this.authPlugin.beginHandshakeReply(side.handshakeToken, this.localParticipant.context.localIdentityHandle, identityHandle);
			if (vrhh2 != null) {
				ValidationResult vr2 = vrhh2.getFirst();
				switch(vr2) {
				case VALIDATION_OK:
					/* Authentication of the Participant succeed. */
					/* The Participant is authenticated */
					LOG.debug("Auth {}/{} : authentication of remote Participant succeed", localParticipant, remoteGuid );
					if (remoteParticipant != null) {
						remoteParticipant.identityHandle = identityHandle;
						remoteParticipant.sharedSecretHandle = this.authPlugin.getSharedSecret(vrhh2.getSecond());
						remoteParticipant.peerPermissionsToken = this.authPlugin.getPeerPermissionsCredentialToken(vrhh2.getSecond());
						localParticipant.onParticipantAuthenticated(remoteParticipant);
					}
					side.state = AuthState.Ended;
					return;

				case VALIDATION_FAILED:
					/* The identity of the remote Participant and his related */
					/* Participant key is not valid if VALIDATION_FAILED */
					LOG.info("Auth {}/{} : authentication of remote Participant failed", localParticipant, remoteGuid );
					if (remoteParticipant != null) {  // could be null is too early for this participant
						// TODO: participants will be retried even if if forbidden here.
						// Add a flag that stored the information and prevent retry
						if (localParticipant.context.securityConfig.allowUnauthenticatedParticipants == true) {
							localParticipant.onUnauthenticatedParticipant(remoteParticipant);
						}
					}
					side.state = AuthState.Ended;
					return;

				case VALIDATION_PENDING_HANDSHAKE_REQUEST:
					// should not occur since local is not the initiator
					LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to beginHandshakeReply: VALIDATION_PENDING_HANDSHAKE_REQUEST", localParticipant, remoteGuid );
					return;

				case VALIDATION_PENDING_HANDSHAKE_MESSAGE:
					// this side of the handshake need to send a message
					LOG.debug("Auth {}/{} : handshake reply to send is ready", localParticipant, remoteGuid );
					handshakeHandle = vrhh2.getSecond();
					side.handshakeToken = vrhh2.getThird();
					side.state = AuthState.HandshakeMessageWait;
					return;

				case VALIDATION_PENDING_RETRY:
					side.retryCount++;
					if (side.retryCount > MAX_RETRIES) {
						LOG.warn("Auth {}/{} : authentication still pending after {} attempts. Give up!", localParticipant, remoteGuid, side.retryCount);
						side.state = AuthState.Ended; // TODO: error instead of Ended !
					} else {
						LOG.debug("Auth {}/{} : handshake reply to send is not ready, retry later", localParticipant, remoteGuid );
					}
					timedWait = true;
					waitMillis = RETRY_DELAY_MS;
					return;

				// The remote participant is reported authenticated before the final message is
				// sent.
				case VALIDATION_OK_FINAL_MESSAGE:
					// this side of the handshake need to send the final message
					// and is authenticated
					LOG.debug("Auth {}/{} : final handshake message to send is ready", localParticipant, remoteGuid );
					handshakeHandle = vrhh2.getSecond();
					side.handshakeToken = vrhh2.getThird();
					if (remoteParticipant != null) {
						remoteParticipant.identityHandle = identityHandle;
						remoteParticipant.sharedSecretHandle = this.authPlugin.getSharedSecret(handshakeHandle);
						remoteParticipant.peerPermissionsToken = this.authPlugin.getPeerPermissionsCredentialToken(handshakeHandle);
						localParticipant.onParticipantAuthenticated(remoteParticipant);
					}
					side.state = AuthState.HandshakeFinalMessage;
					return;
				}
			}
			return;

		// Plays two roles. With no incoming message, this side sends (or resends) its outgoing
		// message. With one, it takes the received token and moves on to processHandshake.
		case HandshakeMessageWait:
			// Expecting a handshake message
			// state is only updated once a message has been received
			if(side.incomingMessage == null) {
				// we are the sender

				if(side.outgoingMessage == null) {
					// Built only once per side; later pushes reuse the same message and sequence
					// number.
					buildOutgoingMessage(side);
				}

				traceMessage(side, side.outgoingMessage, false /* outgoing message */);
				CacheChange cc = this.localParticipant.getParticipantWriter().createCacheChange(side.outgoingMessage);
				this.localParticipant.getParticipantWriter().push_change(cc);
				timedWait = true;
				waitMillis = RETRY_DELAY_MS;

			} else {
				// we are the receiver
				// incomingMessage is already stored in the HandshakeSide
				if(side.initiator == false) {
					// for non Initiator this is the first handshake message, prepare the related message id
					// for futur outgoing message
					relatedMessageId = side.incomingMessage.messageIdentity;
				}
				// Clearing incomingMessage after the state change stops the run loop from handling
				// the same message twice.
				side.handshakeToken = side.incomingMessage.cryptoTokens[0];
				side.state = AuthState.HandshakeMessageReceived;
				side.incomingMessage = null;
			}
			return;

		case HandshakeMessageReceived:
			// a handshake message have been received, processHandshake is expected

			LOG.trace("Auth {}/{} : call processHandshake", localParticipant, remoteGuid );
			// Uses the handshakeHandle obtained from beginHandshakeRequest or beginHandshakeReply.
			Pair<ValidationResult, DataHolder> vrhh3 = this.authPlugin.processHandshake(side.handshakeToken, handshakeHandle);
			if (vrhh3 != null) {
				ValidationResult vr3 = vrhh3.getFirst();
				switch(vr3) {
				case VALIDATION_OK:
					/* Authentication of the remote Participant succeed. */
					LOG.debug("Auth {}/{} : authentication of remote Participant succeed", localParticipant, remoteGuid );
					if (remoteParticipant != null) {
						remoteParticipant.sharedSecretHandle = this.authPlugin.getSharedSecret(handshakeHandle);
						remoteParticipant.peerPermissionsToken = this.authPlugin.getPeerPermissionsCredentialToken(handshakeHandle);
						localParticipant.onParticipantAuthenticated(remoteParticipant);
					}
					side.state = AuthState.Ended;
					return;

				case VALIDATION_FAILED:
					/* The identity of the remote Participant and his related */
					/* Participant key is not valid if VALIDATION_FAILED */
					LOG.info("Auth {}/{} : authentication of remote Participant failed", localParticipant, remoteGuid );
					if (remoteParticipant != null) { // could be null if this participant is too early
						if (localParticipant.context.securityConfig.allowUnauthenticatedParticipants == true) {
							localParticipant.onUnauthenticatedParticipant(remoteParticipant);
						}
					}
					// Returning to HandshakeMessageWait with no incoming message makes the next
					// step resend the stored outgoing message.
					timedWait = true;
					waitMillis = RETRY_DELAY_MS;
					side.state = AuthState.HandshakeMessageWait; // wait for the new handshake token ?
					return;

				case VALIDATION_PENDING_HANDSHAKE_REQUEST:
					LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to processHandshake: VALIDATION_PENDING_HANDSHAKE_REQUEST", localParticipant, remoteGuid );
					return;

				case VALIDATION_PENDING_HANDSHAKE_MESSAGE:
					// plugin have return a new token to send
					// handshakeHandle is unchanged
					LOG.debug("Auth {}/{} : handshake message to send is ready", localParticipant, remoteGuid );
					side.handshakeToken = vrhh3.getSecond();
					timedWait = true;
					waitMillis = RETRY_DELAY_MS;
					side.state = AuthState.HandshakeMessageWait; // wait for the new handshake token
					return;

				case VALIDATION_PENDING_RETRY:
					side.retryCount++;
					if (side.retryCount > MAX_RETRIES) {
						LOG.warn("Auth {}/{} : authentication still pending after {} attempts. Give up!", localParticipant, remoteGuid, side.retryCount);
						side.state = AuthState.Ended; // TODO: error instead of Ended !
					} else {
						LOG.debug("Auth {}/{} : handshake message to send is not ready, retry later", localParticipant, remoteGuid );
						side.state = AuthState.HandshakeMessageWait; // wait for the new handshake token
					}
					timedWait = true;
					waitMillis = RETRY_DELAY_MS;
					return;

				case VALIDATION_OK_FINAL_MESSAGE:
					// this side of the handshake need to send the final message
					// and is authenticated
					LOG.debug("Auth {}/{} : final handshake message to send is ready", localParticipant, remoteGuid );
					side.handshakeToken = vrhh3.getSecond();
					side.state = AuthState.HandshakeFinalMessage;
					if (remoteParticipant != null) {
						remoteParticipant.identityHandle = identityHandle;
						remoteParticipant.sharedSecretHandle = this.authPlugin.getSharedSecret(handshakeHandle);
						remoteParticipant.peerPermissionsToken = this.authPlugin.getPeerPermissionsCredentialToken(handshakeHandle);
						localParticipant.onParticipantAuthenticated(remoteParticipant);
					}
					return;
				}
			}
			return;

		// Sends the final token once, with no resend, and ends the side.
		case HandshakeFinalMessage:
			// send the final message of the handshake
			// the work is in the previous state and the final set of authentication parameter is in side.handshakeToken

			if(side.outgoingMessage == null) {
				buildOutgoingMessage(side);
			}
			// The outgoing message may have been built earlier with an older token, so the final
			// token is written into it before sending.
			side.outgoingMessage.cryptoTokens[0] = side.handshakeToken;
			traceMessage(side, side.outgoingMessage, false /*outgoing message*/);
			CacheChange cc = this.localParticipant.getParticipantWriter().createCacheChange(side.outgoingMessage);
			this.localParticipant.getParticipantWriter().push_change(cc);
			side.state = AuthState.Ended;
			return;


		case Ended:
			return;

		default:
			return;
		}
	}

	@Override
	public final void run() {
		// Also set by callers under the lock; set here as well for a thread started directly.
		started = true;

		boolean ended = false;
		// The initial token is handed to the local side once and then cleared.
		localSide.handshakeToken = initialToken;
		initialToken = null;
		timedWait = (localSide.idle  && remoteSide.idle);
		long endTime = System.currentTimeMillis() + TIMEOUT_MS;

		while((endTime > System.currentTimeMillis()) && (ended == false)) {

			// wait for work to do
			synchronized (this) {
				// Waits only while neither side changed state and no message is pending. A timed
				// wait leaves after a single wait whatever the wake reason; an interrupt re-checks
				// the condition.
				while(localSide.previousState == localSide.state && remoteSide.previousState == remoteSide.state && pendingMessage == null) {
					try {
						if(timedWait) {
							this.wait(waitMillis);
							break;
						}
						else this.wait();
					} catch (InterruptedException e) {
						// interrupted: check again whether there is work to do
						continue;
					}
				}
				// Cleared after waking so the next pass waits again unless a new message arrives. A
				// timed wait asked for by a step stays timed, so the deadline is still checked.
				pendingMessage = null;
			}

			// run the local side first
			while(localSide.previousState != localSide.state || localSide.incomingMessage != null) {
				if (localSide.idle) {
					break;
				}
				localSide.previousState = localSide.state;
				processState(localSide);
			}

			// then run the remote side
			while(remoteSide.previousState != remoteSide.state || remoteSide.incomingMessage != null) {
				if (remoteSide.idle) {
					break;
				}
				remoteSide.previousState = remoteSide.state;
				processState(remoteSide);
			}

			timedWait = timedWait || (localSide.idle  && remoteSide.idle);
			// Both sides must reach Ended. A side that never leaves Initialized keeps the thread
			// running until the deadline.
			ended = (localSide.state == AuthState.Ended && remoteSide.state == AuthState.Ended);
		}

		if(handshakeHandle != null) authPlugin.returnHandshakeHandle(handshakeHandle);
		// Once a remoteParticipant exists, identityHandle may have been stored in it, so it is
		// returned to the plugin only when there is none.
		if (remoteParticipant == null && identityHandle != null) {
			authPlugin.returnIdentityHandle(identityHandle);
		}

		// Deregisters from the owner only after the plugin handles have been returned.
		owner.removeHandshake(remoteGuid);
		LOG.debug("Auth {}/{} :Authentication state machine ended", localParticipant, remoteGuid );
	}

	private void traceMessage(
			HandshakeSide side,
			ParticipantVolatileMessageSecureData message,
			boolean incomingMsg) {
		// Avoids building the message description when trace logging is off.
		if (LOG.isTraceEnabled()) {
			LOG.trace("Auth {}/{} : handshake in {} {}: {}", localParticipant, remoteGuid, side.state, incomingMsg ? "receive" : "send", describeMessage(message));
		}
	}

	/**
	 * Requires messageIdentity and relatedMessageIdentity to be non-null.
	 */
	private static String describeMessage(ParticipantVolatileMessageSecureData message) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n  dest_part_key  = ").append(message.destinationParticipantKey);
		sb.append("\n  msg_id         = ").append(message.messageIdentity.sourceGuid).append(" , ").append(message.messageIdentity.sequenceNumber);
		sb.append("\n  related_msg_id = ").append(message.relatedMessageIdentity.sourceGuid).append(" , ").append(message.relatedMessageIdentity.sequenceNumber);
		sb.append("\n  dest_endp_key  = ").append(message.localEndpointKey);
		sb.append("\n  src_endp_key   = ").append(message.remoteEndpointKey);
		return sb.toString();
	}
}
