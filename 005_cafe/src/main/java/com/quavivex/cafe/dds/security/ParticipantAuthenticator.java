/*
 * Runs the authentication handshake with one remote participant on a thread of its own, through
 * two HandshakeContext objects. localState is driven by scheduleState and by replies to messages
 * sent from here. peerState is driven by incoming auth messages whose related identity is NIL.
 * Callers on other threads change these contexts under this object's lock; the first call starts
 * the thread, and notifyAll wakes it. run loops until both contexts reach Ended or a 10-second
 * deadline passes, calling processState while a context's state changes or it holds an incoming
 * message. processState calls the Authentication plugin, stores handles on remoteParticipant,
 * reports outcomes to the participant and sends tokens as cache changes on the participant reader.
 * Handles are returned to the plugin at the end, and the cache entry is removed.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;

import org.omg.dds.security.Authentication;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.HandshakeHandle;
import org.omg.dds.security.IdentityHandle;
import org.omg.dds.security.MessageIdentity;
import org.omg.dds.security.Pair;
import org.omg.dds.security.Triplet;
import org.slf4j.Logger;

public final class ParticipantAuthenticator extends Thread
{
	private static final Logger LOG = SecurityLoggers.AUTH;
   /**
    * Every step that waits sets retryDelay back to this value before run's next timed wait.
    */
   private static final long RETRY_DELAY_MS = 500;
   /**
    * retryCount must go above this, so a context ends on its 11th VALIDATION_PENDING_RETRY (count
    * 11 > 10).
    */
   private static final long MAX_RETRY_ATTEMPTS = 10;
   /**
    * run's outer loop checks this limit only between passes; an untimed wait inside a pass lasts
    * until a notify.
    */
   private static final long HANDSHAKE_TIMEOUT_MS = 10000;
   
   public static enum HandshakeState
   {
   	Initialized,HandshakeInit,HandshakeInitMessageWait,HandshakeFinalMessage,HandshakeMessageWait,HandshakeMessageReceived,Ended;
   	
   	public static HandshakeState[] copyValues()
   	{
   		return HandshakeState.values().clone();
   	}
   	
   	private static HandshakeState parse(String _value) {	
   	    return Enum.valueOf(HandshakeState.class, _value);
   	}
   }
   
   /**
    * Handshake progress for one direction. run compares state with lastState to see that a step
    * moved the machine and the new state must be processed in the same pass.
    */
   static final class HandshakeContext {
   	/**
   	 * When false, HandshakeMessageWait takes remoteMessageId from each received message.
   	 * localState is built with true and peerState with false.
   	 */
   	public boolean synchronizedMode;
   	
   	public HandshakeContext(boolean synchronizedMode)
   	{
   		this.synchronizedMode = synchronizedMode;
   	}
      /**
       * Counted per context against MAX_RETRY_ATTEMPTS and never reset in this class.
       */
      public int                          retryCount = 0;
      public HandshakeState state = HandshakeState.Initialized;
		public HandshakeState lastState = HandshakeState.Initialized;
      public ParticipantVolatileMessage   outgoingMessage = null;
      public ParticipantVolatileMessage   incomingMessage = null;
      public DataHolder                   dataHolder = null;
      /**
       * run skips dormant contexts. scheduleState and handleMessage set this to false, and nothing
       * in this class sets it back to true.
       */
      public boolean                      dormant = true;
   }
   
   /**
    * Copied into relatedMessageIdentity of each message built here. It starts as NIL key with
    * sequence 0, and HandshakeInitMessageWait and peer-side HandshakeMessageWait replace it from
    * received messages.
    */
   public MessageIdentity remoteMessageId = new MessageIdentity(EntityKey.NIL_KEY,0);
   /**
    * May stay null. Then most outcome branches skip the participant callbacks, HandshakeInit does
    * nothing, and run returns remoteIdentity to the plugin at the end.
    */
   public ParticipantSecurityData remoteParticipant;
   /**
    * Starts as the local identity handle and is replaced by the second value of
    * validateRemoteIdentity.
    */
   public IdentityHandle remoteIdentity;
   public HandshakeHandle handshakeHandle;
   /**
    * run moves this into localState.dataHolder when it starts, so it must be set before the thread
    * starts to be used.
    */
   public DataHolder pendingData;
   
   private boolean started = false;
   private EntityKey guid;
   private SecureParticipant participant;
   private HandshakeContext localState = new HandshakeContext(true);
   private HandshakeContext peerState = new HandshakeContext(false);
   /**
    * Set by handleMessage and cleared by run after waking. While it is non-null, run skips the
    * wait.
    */
   private ParticipantVolatileMessage pendingMessage;
   private ParticipantAuthCache manager;
   private Authentication authPlugin;
   /**
    * When true, run's waits time out after retryDelay; when false, run waits until notified. Steps
    * only ever set it to true.
    */
   private boolean idle = true;
   private long retryDelay = RETRY_DELAY_MS;
	public ParticipantAuthenticator(SecureParticipant participant, EntityKey guid, ParticipantAuthCache manager,int counter) {
		// The thread name combines the participant id and the caller's counter.
		super("P"+participant.get_Id()+" Auth#"+counter);
		this.participant = participant;
		this.guid = guid;
		this.manager = manager;
		// The local handle makes remoteIdentity non-null from the start. handleMessage relies on
		// that to skip peer-side validation, and run's cleanup compares against it.
		this.remoteIdentity = participant.context.localIdentityHandle;
		this.authPlugin = participant.context.authentication;
		LOG.debug("Auth {}/{} : new Authentication state machine created",this.participant,this.guid);
	}
	
	/**
	 * Sets the local context's state and wakes it from dormancy, starting the thread on the first
	 * call. The state is written before start(), so run's first unsynchronized reads see it. There
	 * is no notify here, so a thread that is already running picks up the change at its next
	 * wake-up.
	 */
	final void scheduleState(HandshakeState _state) {	
		synchronized(this)
		{
			localState.state = _state;
			localState.dormant = false;
			if (!started)
			{
				started = true;
				start();
			}

		}
	}

	final void handleMessage(ParticipantVolatileMessage _msg) {
		boolean doStart=false;
        // Only messages with class id "dds.sec.auth" are handled; any other class id is logged and
        // dropped.
        if (_msg.messageClassId.equals("dds.sec.auth"))
        {
        	synchronized(this)
			{
        		if (!started)
        		{
        			started = true;
        			doStart=true;
        			start();
        		}
	            // A NIL related identity means the peer began the exchange, so the message goes to
	            // peerState; otherwise it answers one of ours and goes to localState.
	            if (_msg.relatedMessageIdentity.sourceGuid.equals(EntityKey.NIL_KEY))
	            {
	            	// When this message is the one that starts the thread and remoteIdentity is
	            	// set, peerState skips Initialized and waits straight for the handshake
	            	// request.
	            	if (doStart)
	            	{
		            	if (remoteIdentity != null)
		            	{
		            		peerState.state = HandshakeState.HandshakeInitMessageWait;	            			
		            	}
	            	}
					peerState.incomingMessage = _msg;
					peerState.dormant = false;
					// tokens must hold at least one entry; the first entry becomes the context's
					// input to the next plugin call.
					peerState.dataHolder = _msg.tokens[0];
					traceMessage(peerState, _msg, true);
				}
				else
				{
					localState.incomingMessage = _msg;
					localState.dormant = false;
					localState.dataHolder = _msg.tokens[0];
					traceMessage(localState, _msg, true);
				}
				// A non-null pendingMessage together with notifyAll ends run's wait loop, even for
				// an untimed wait.
				pendingMessage = _msg;
				notifyAll();
			}
        }
        else
        {
            LOG.error("Auth {}/{}: received an unexpected ParticipantStatelessMessage with wrong class_id:{}", participant,guid,describeMessage(_msg));
        }
	}

	/**
	 * Builds the outgoing auth message for _ctx: addressed to guid, sourced from the participant
	 * reader with its next sequence number, related to remoteMessageId, and carrying the context's
	 * current token. Storing it in outgoingMessage lets later sends reuse the same identity.
	 */
	private void buildMessage(HandshakeContext _ctx) {
		ParticipantVolatileMessage msg = new ParticipantVolatileMessage();
		SequencedParticipant reader = participant.getParticipantReader();
		
		msg.destinationParticipantKey = guid;
		msg.messageIdentity = new MessageIdentity(); 
		msg.messageIdentity.sourceGuid = reader.getKey();
		msg.messageIdentity.sequenceNumber = reader.nextId();
		msg.relatedMessageIdentity = remoteMessageId; 
		msg.readerKey = EntityKey.NIL_KEY;
		msg.writerKey = reader.getKey();
		msg.messageClassId = "dds.sec.auth";
		
        msg.tokens = new DataHolder[1];
        msg.tokens[0] = _ctx.dataHolder;
        _ctx.outgoingMessage = msg;
	}


	/**
	 * Runs one step for _ctx. It calls the plugin for its state, maps each ValidationResult to the
	 * next state, and sets idle with retryDelay when it must wait. A result that leaves the state
	 * unchanged ends run's processing loop for this context.
	 */
	private void processState(HandshakeContext _ctx) {
		switch (_ctx.state)
		{
		case Initialized:
            LOG.trace("Auth {}/{} : call validateRemoteIdentity",participant,guid);
            Pair<org.omg.dds.security.Authentication.ValidationResult,IdentityHandle> val = authPlugin.validateRemoteIdentity(participant.context.localIdentityHandle, _ctx.dataHolder, guid);
            // Assigned whatever the result, so cleanup at the end of run may return this handle.
            remoteIdentity = val.getSecond();
            switch (val.getFirst())
            {
            case VALIDATION_OK:
                LOG.debug("Auth {}/{} : authentication of remote Participant succeed",participant,guid);
                if (remoteParticipant != null)
                {
                    remoteParticipant.identityHandle = remoteIdentity;
                    participant.onParticipantAuthenticated(remoteParticipant);
                }
                _ctx.state = HandshakeState.Ended;
                break;
            case VALIDATION_FAILED:
                LOG.info("Auth {}/{} : authentication of remote Participant failed",participant,guid);
                if ((remoteParticipant != null) && (participant.context.governance.allowUnauthenticatedParticipants))
                {
                    participant.onParticipantUnauthenticated(remoteParticipant);
                }
                _ctx.state = HandshakeState.Ended;
                break;
            case VALIDATION_PENDING_HANDSHAKE_REQUEST:
                LOG.debug("Auth {}/{} : starting handshake, sending request",participant,guid);
                _ctx.state = HandshakeState.HandshakeInit;
                break;
            case VALIDATION_PENDING_HANDSHAKE_MESSAGE:
                LOG.debug("Auth {}/{} : starting handshake, waiting request",participant,guid);
                _ctx.state = HandshakeState.HandshakeInitMessageWait;
                break;
            // The state is unchanged here, so Initialized is not processed again in the same pass.
            case VALIDATION_PENDING_RETRY:
                _ctx.retryCount++;
                if (_ctx.retryCount > MAX_RETRY_ATTEMPTS)
                {
                    LOG.warn("Auth {}/{} : authentication still pending after {} attempts. Give up!",participant,guid,_ctx.retryCount);
                    _ctx.state = HandshakeState.Ended;
                }
                else
                {
                    LOG.debug("Auth {}/{} : authentication pending, retry later",participant,guid);
                }
                idle = true;
                retryDelay = RETRY_DELAY_MS;
                break;
            // Logged as unexpected, leaving the state at Initialized.
            case VALIDATION_OK_FINAL_MESSAGE:
                LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to validateRemoteIdentity: VALIDATION_OK_FINAL_MESSAGE", participant,guid);
                break;
            } 
            break;
		case HandshakeInit:
            LOG.trace("Auth {}/{} : call beginHandshakeRequest",participant,guid);
            // Without remoteParticipant, or when beginHandshakeRequest returns null, the state
            // stays HandshakeInit.
            if (remoteParticipant != null)
            {
                Triplet<org.omg.dds.security.Authentication.ValidationResult,HandshakeHandle,DataHolder> res;
                if ((res = authPlugin.beginHandshakeRequest(participant.context.localIdentityHandle, remoteIdentity)) != null)
                {
                    switch (res.getFirst())
                    {
                    case VALIDATION_OK:
                        LOG.debug("Auth {}/{} : authentication of remote Participant succeed",participant,guid);
                        remoteParticipant.identityHandle = remoteIdentity;
                        remoteParticipant.sharedSecretHandle = authPlugin.getSharedSecret(res.getSecond());
                        remoteParticipant.peerPermissionsToken = authPlugin.getPeerPermissionsCredentialToken(res.getSecond());
                        participant.onParticipantAuthenticated(remoteParticipant);
                        _ctx.state = HandshakeState.Ended;
                        break;
                    case VALIDATION_FAILED:
                        LOG.info("Auth {}/{} : authentication of remote Participant failed",participant,guid);
                        if (participant.context.governance.allowUnauthenticatedParticipants)
                        {
                            participant.onParticipantUnauthenticated(remoteParticipant);
                        }
                        _ctx.state = HandshakeState.Ended;
                        break;
                    case VALIDATION_PENDING_HANDSHAKE_REQUEST:
                        LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to beginHandshakeRequest: VALIDATION_PENDING_HANDSHAKE_REQUEST", participant,guid);
                        break;
                    // The request token is stored; HandshakeMessageWait then sends it and waits
                    // for the reply.
                    case VALIDATION_PENDING_HANDSHAKE_MESSAGE:
                        LOG.debug("Auth {}/{} : handshake request to send is ready",participant,guid);
                        handshakeHandle = res.getSecond();
                        _ctx.dataHolder = res.getThird();
                        _ctx.state = HandshakeState.HandshakeMessageWait;
                        break;
                    case VALIDATION_PENDING_RETRY:
                        _ctx.retryCount++;
                        if (_ctx.retryCount > MAX_RETRY_ATTEMPTS)
                        {
                            LOG.warn("Auth {}/{} : authentication still pending after {} attempts. Give up!",participant,guid,_ctx.retryCount);
                            _ctx.state = HandshakeState.Ended;
                        }
                        else
                        {
                            LOG.debug("Auth {}/{} : handshake request is not ready, retry later",participant,guid);
                        }
                        idle = true;
                        retryDelay = RETRY_DELAY_MS;
                        break;
                    case VALIDATION_OK_FINAL_MESSAGE:
                        LOG.debug("Auth {}/{} : final handshake message to send is ready",participant,guid);
                        handshakeHandle = res.getSecond();
                        _ctx.dataHolder = res.getThird();
                        _ctx.state = HandshakeState.HandshakeFinalMessage;
                        break;
                    } 
                }
            }
            break;
		case HandshakeInitMessageWait:
            // Without a received request the step goes idle and leaves the state as it is.
            if (_ctx.incomingMessage == null)
            {
                idle = true;
                retryDelay = RETRY_DELAY_MS;
                break;
            }
            // Records the request's identity, so the reply built later relates to it. Clearing
            // incomingMessage stops run's loop from handling the same request twice.
            remoteMessageId = _ctx.incomingMessage.messageIdentity;
            _ctx.incomingMessage = null;
            LOG.trace("Auth {}/{} : call beginHandshakeReply",participant,guid);
            Triplet<org.omg.dds.security.Authentication.ValidationResult,HandshakeHandle,DataHolder> res;
            // _ctx.dataHolder here is the request token that handleMessage copied from tokens[0].
            if ((res = authPlugin.beginHandshakeReply(_ctx.dataHolder, participant.context.localIdentityHandle, remoteIdentity)) != null)
            {
                switch (res.getFirst())
                {
                case VALIDATION_OK:
                    LOG.debug("Auth {}/{} : authentication of remote Participant succeed",participant,guid);
                    if (remoteParticipant != null)
                    {
                        remoteParticipant.identityHandle = remoteIdentity;
                        remoteParticipant.sharedSecretHandle = authPlugin.getSharedSecret(res.getSecond());
                        remoteParticipant.peerPermissionsToken = authPlugin.getPeerPermissionsCredentialToken(res.getSecond());
                        participant.onParticipantAuthenticated(remoteParticipant);
                    }
                    _ctx.state = HandshakeState.Ended;
                    break;
                case VALIDATION_FAILED:
                    LOG.info("Auth {}/{} : authentication of remote Participant failed",participant,guid);
                    if ((remoteParticipant != null) && (participant.context.governance.allowUnauthenticatedParticipants))
                    {
                        participant.onParticipantUnauthenticated(remoteParticipant);
                    }
                    _ctx.state = HandshakeState.Ended;
                    break;
                case VALIDATION_PENDING_HANDSHAKE_REQUEST:
                    LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to beginHandshakeReply: VALIDATION_PENDING_HANDSHAKE_REQUEST",participant,guid);
                    break;
                case VALIDATION_PENDING_HANDSHAKE_MESSAGE:
                    LOG.debug("Auth {}/{} : handshake reply to send is ready",participant,guid);
                    handshakeHandle = res.getSecond();
                    _ctx.dataHolder = res.getThird();
                    _ctx.state = HandshakeState.HandshakeMessageWait;
                    break;
                case VALIDATION_PENDING_RETRY:
                    _ctx.retryCount++;
                    if (_ctx.retryCount > MAX_RETRY_ATTEMPTS)
                    {
                        LOG.warn("Auth {}/{} : authentication still pending after {} attempts. Give up!",participant,guid,_ctx.retryCount);
                        _ctx.state = HandshakeState.Ended;
                    }
                    else
                    {
                        LOG.debug("Auth {}/{} : handshake reply to send is not ready, retry later",participant,guid);
                    }
                    idle = true;
                    retryDelay = RETRY_DELAY_MS;
                    break;
                // The peer is reported authenticated here, before HandshakeFinalMessage actually
                // sends the final token.
                case VALIDATION_OK_FINAL_MESSAGE:
                    LOG.debug("Auth {}/{} : final handshake message to send is ready",participant,guid);
                    handshakeHandle = res.getSecond();
                    _ctx.dataHolder = res.getThird();
                    if (remoteParticipant != null)
                    {
                        remoteParticipant.identityHandle = remoteIdentity;
                        remoteParticipant.sharedSecretHandle = authPlugin.getSharedSecret(handshakeHandle);
                        remoteParticipant.peerPermissionsToken = authPlugin.getPeerPermissionsCredentialToken(handshakeHandle);
                        participant.onParticipantAuthenticated(remoteParticipant);
                    }
                    _ctx.state = HandshakeState.HandshakeFinalMessage;
                    break;
                } 
            }
            break;
		// Sends the final token once and ends the context. tokens[0] is refreshed because an
		// outgoingMessage built earlier may still carry an older token.
		case HandshakeFinalMessage:
            if (_ctx.outgoingMessage == null)
            {
                buildMessage(_ctx);
            }
            _ctx.outgoingMessage.tokens[0] = _ctx.dataHolder; 
            traceMessage(_ctx, _ctx.outgoingMessage, false);
            CacheChange change = participant.getParticipantReader().createCacheChange(_ctx.outgoingMessage);
            participant.getParticipantReader().push_change(change);
            _ctx.state = HandshakeState.Ended;
			break;
		case HandshakeMessageWait:
            // With nothing received, each run of this step resends outgoingMessage, building it
            // first if needed, then goes idle. A message that already exists keeps the token it
            // was built with.
            if (_ctx.incomingMessage == null)
            {
                if (_ctx.outgoingMessage == null)
                {
                    buildMessage(_ctx);
                }
                traceMessage(_ctx, _ctx.outgoingMessage, false);
                change = participant.getParticipantReader().createCacheChange(_ctx.outgoingMessage);
                participant.getParticipantReader().push_change(change);
                idle = true;
                retryDelay = RETRY_DELAY_MS;
            }
            else
            {
					// Only the peer-side context follows the sender's identity; the local side
					// keeps the identity it set up when the exchange began.
					if (!_ctx.synchronizedMode)
					{
						remoteMessageId = _ctx.incomingMessage.messageIdentity;
					}
					_ctx.dataHolder = _ctx.incomingMessage.tokens[0];
					_ctx.state = HandshakeState.HandshakeMessageReceived;

               // Cleared so run's loop stops for this message once the state moves to
               // HandshakeMessageReceived.
               _ctx.incomingMessage = null;
            }
		  	break;
		// Feeds the received token and the current handshakeHandle to processHandshake.
		case HandshakeMessageReceived:
            LOG.trace("Auth {}/{} : call processHandshake",participant,guid);
            Pair<org.omg.dds.security.Authentication.ValidationResult,DataHolder> result;
            if ((result = authPlugin.processHandshake(_ctx.dataHolder, handshakeHandle)) != null)
            {
                switch (result.getFirst())
                {
                case VALIDATION_OK:
                    LOG.debug("Auth {}/{} : authentication of remote Participant succeed",participant,guid);
                    if (remoteParticipant != null)
                    {
                        remoteParticipant.sharedSecretHandle = authPlugin.getSharedSecret(handshakeHandle);
                        remoteParticipant.peerPermissionsToken = authPlugin.getPeerPermissionsCredentialToken(handshakeHandle);
                        participant.onParticipantAuthenticated(remoteParticipant);
                    }
                    _ctx.state = HandshakeState.Ended;
                    break;
                // Unlike the other failure branches, this one returns to HandshakeMessageWait
                // rather than Ended. The change of state makes run process HandshakeMessageWait
                // again in the same pass.
                case VALIDATION_FAILED:
                    LOG.info("Auth {}/{} : authentication of remote Participant failed",participant,guid);
                    if ((remoteParticipant != null) && (participant.context.governance.allowUnauthenticatedParticipants))
                    {
                        participant.onParticipantUnauthenticated(remoteParticipant);
                    }
                    idle = true;
                    retryDelay = RETRY_DELAY_MS;
                    _ctx.state = HandshakeState.HandshakeMessageWait;
                    break;
                case VALIDATION_PENDING_HANDSHAKE_REQUEST:
                    LOG.error("Auth {}/{} : Authentication plugin returned unexpected result to processHandshake: VALIDATION_PENDING_HANDSHAKE_REQUEST",participant,guid);
                    break;
                // The plugin's next token goes into dataHolder, and the state returns to
                // HandshakeMessageWait.
                case VALIDATION_PENDING_HANDSHAKE_MESSAGE:
                	idle = true;
                    retryDelay = RETRY_DELAY_MS;
                	LOG.debug("Auth {}/{} : handshake message to send is ready",participant,guid);
                    _ctx.dataHolder = result.getSecond();
                    _ctx.state = HandshakeState.HandshakeMessageWait;
                    break;
                case VALIDATION_PENDING_RETRY:
                    _ctx.retryCount++;
                    if (_ctx.retryCount > MAX_RETRY_ATTEMPTS)
                    {
                        LOG.warn("Auth {}/{} : authentication still pending after {} attempts. Give up!",participant,guid,_ctx.retryCount);
                        _ctx.state = HandshakeState.Ended;
                    }
                    else
                    {
                        LOG.debug("Auth {}/{} : handshake message to send is not ready, retry later",participant,guid);
                    }
                    idle = true;
                    retryDelay = RETRY_DELAY_MS;
                    _ctx.state = HandshakeState.HandshakeMessageWait;
                    break;
                // The state is set before the callback. run's loop then processes
                // HandshakeFinalMessage, which sends this token.
                case VALIDATION_OK_FINAL_MESSAGE:
                    LOG.debug("Auth {}/{} : final handshake message to send is ready",participant,guid);
                    _ctx.dataHolder = result.getSecond();
                    _ctx.state = HandshakeState.HandshakeFinalMessage;
                    if (remoteParticipant != null)
                    {
                        remoteParticipant.identityHandle = remoteIdentity;
                        remoteParticipant.sharedSecretHandle = authPlugin.getSharedSecret(handshakeHandle);
                        remoteParticipant.peerPermissionsToken = authPlugin.getPeerPermissionsCredentialToken(handshakeHandle);
                        participant.onParticipantAuthenticated(remoteParticipant);
                    }
                    break;
                } 
            }
			break;
		}
	}

	@Override
	public final void run()
	{
        this.started = true;

        // The caller's token seeds the local context. Initialized passes it to
        // validateRemoteIdentity, and buildMessage may send it.
        localState.dataHolder = pendingData;
        pendingData = null;
        // Waits start untimed unless both contexts are still dormant.
        idle = localState.dormant && peerState.dormant;
        final long deadline = System.currentTimeMillis() + HANDSHAKE_TIMEOUT_MS;
        boolean exit = false;
        while (deadline > System.currentTimeMillis() && !exit)
        {
    		synchronized (this)
            {
                // Waits while neither context has changed state since it was last processed and no
                // message is pending. An untimed wait loops back after each notify, and an
                // interrupt also loops. A timed wait leaves after one delay.
                while ((localState.lastState == localState.state) && (peerState.lastState == peerState.state) && (pendingMessage == null))
                {
                    try {
                    	if (idle)
                    		wait(retryDelay);
                    	else
                    	{
                    		wait();
                    		continue;
                    	}
					} catch (InterruptedException e) {
						continue;
					}
                    // retry delay elapsed
                    break;
                }
                // Cleared under the lock so a message arriving during processing makes the next
                // wait return at once. A timed wait asked for by a step stays timed, so the
                // deadline is still checked.
                pendingMessage = null;
            }
    		  // Keeps stepping the local context while each step changes its state or leaves an
    		  // incoming message. For example, HandshakeInit moves to HandshakeMessageWait, which
    		  // sends its request in the same pass.
    		  while (((localState.lastState != localState.state) || (localState.incomingMessage != null)) && !localState.dormant)
    		  {
    		  	localState.lastState = localState.state;
    		  	processState(localState);
    		  }
    		  while (((peerState.lastState != peerState.state) || (peerState.incomingMessage != null)) && !peerState.dormant)
    		  {
    		  	peerState.lastState = peerState.state;
    		  	processState(peerState);
    		  }
            // Once idle is true it stays true, so every later wait is timed.
            idle = idle || (localState.dormant && peerState.dormant);
           	// Both contexts must reach Ended. A context that never leaves Initialized keeps the
           	// loop going until the deadline.
           	exit = (localState.state == HandshakeState.Ended) && (peerState.state == HandshakeState.Ended);
        }
        // Runs after a normal exit and after a timeout alike.
        if (handshakeHandle != null)
        {
            authPlugin.returnHandshakeHandle(handshakeHandle);
        }
        // The remote identity is returned only if no remoteParticipant received it, and never when
        // it is still the local identity handle it started as.
        if (remoteParticipant == null)
        {
            if ((remoteIdentity != null) && (remoteIdentity != participant.context.localIdentityHandle))
            {
                authPlugin.returnIdentityHandle(remoteIdentity);
            }
        }

        // Removes this handshake from the cache under guid, so a later message for the same
        // participant can start a new one.
        manager.removeHandshake(guid);
        LOG.debug("Auth {}/{} :Authentication state machine ended",participant,guid);
	}
	
	private void traceMessage(HandshakeContext _ctx, ParticipantVolatileMessage _msg, boolean _receive)
	{
	    // The message description is built only when trace logging is on.
	    if (LOG.isTraceEnabled())
	    {
	    	LOG.trace("Auth {}/{} : handshake in {} {}: {}",participant,guid,_ctx.state,_receive ? "receive" : "send",describeMessage(_msg));
	    }
	}

	/**
	 * Multi-line summary of a message's keys and identities. messageIdentity and
	 * relatedMessageIdentity must be non-null, including on the wrong-class-id error path.
	 */
	private static String describeMessage(ParticipantVolatileMessage msg)
	{
	    StringBuilder res = new StringBuilder();
	    res.append("\n  dest_part_key  = ").append(msg.destinationParticipantKey);
	    res.append("\n  msg_id         = ").append(msg.messageIdentity.sourceGuid).append(" , ").append(msg.messageIdentity.sequenceNumber);
	    res.append("\n  related_msg_id = ").append(msg.relatedMessageIdentity.sourceGuid).append(" , ").append(msg.relatedMessageIdentity.sequenceNumber);
	    res.append("\n  dest_endp_key  = ").append(msg.readerKey);
	    res.append("\n  src_endp_key   = ").append(msg.writerKey);
	    return res.toString();
	}
}
