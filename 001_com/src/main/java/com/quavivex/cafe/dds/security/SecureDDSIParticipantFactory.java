/*
 * Creates a secure participant only after the authentication plugin accepts its local identity,
 * polling validateLocalIdentity while the plugin answers pending. On acceptance, the identity
 * handle, permissions handle, tokens, security attributes and crypto handle are stored on one
 * SecurityPluginsHolder, which the new SecureParticipant receives before it is started. Creation
 * ends with an exception in any of these cases: a missing authentication, access-control or
 * cryptography plugin, a failed validation, a malformed adjusted key, or a start failure.
 */
package com.quavivex.cafe.dds.security;

import static org.omg.dds.security.Authentication.ValidationResult.VALIDATION_PENDING_RETRY;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.GuidPrefixGenerator;

import java.util.concurrent.TimeUnit;

import org.omg.dds.domain.DomainParticipantQos;
import org.omg.dds.security.Authentication;
import org.omg.dds.security.Authentication.ValidationResult;
import org.omg.dds.security.IdentityHandle;
import org.omg.dds.security.Triplet;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

public class SecureDDSIParticipantFactory extends DDSIParticipantFactory {
	
	private static final Logger AUTH_LOG = SecurityLoggers.authLogger;
	
	public static SecureParticipant create_participant(
			int domainId, DomainParticipantQos qos,
			DDSIConfiguration configuration) throws CreationException {
		
		// The holder is filled in step by step below and passed whole to the participant's
		// constructor.
		SecurityPluginsHolder ctx = new SecurityPluginsHolder(configuration);
		
		if (ctx.authentication == null) {
			throw new SecurityConfigurationException("Cannot create authentication plugin");
		}

		
		
		int id = GuidPrefixGenerator.getInstance().nextCounter();
		// This GUID is only offered for validation; the participant itself is built from the
		// counter id and the adjusted key that the plugin returns.
		byte[] prefix = DDSIParticipantFactory.getGuidPrefix(configuration, id);
		// 449 is ENTITYID_PARTICIPANT
		final GUID_t participantGUID = new GUID_t(prefix, 449);
		
		Triplet<ValidationResult, IdentityHandle, BuiltinTopicKey> result;
		ValidationResult validResult = VALIDATION_PENDING_RETRY;
		// The loop is left only by the return on VALIDATION_OK or by an exception;
		// VALIDATION_PENDING_RETRY just sleeps and asks again.
		while (validResult == VALIDATION_PENDING_RETRY)  {
			result = ctx.authentication.validateLocalIdentity(domainId, qos, participantGUID);
			validResult = result.getFirst();
			switch (validResult) {
			case VALIDATION_OK:
				AUTH_LOG.debug("Identity of new local Participant is valid. Its GUID will be {}", result.getThird());
				if (ctx.accessControl == null) {
					throw new SecurityConfigurationException("Cannot create AccessControl plugin");
				}
				
				// The key is checked first, so a malformed key aborts before any access-control or
				// cryptography call is made for this identity.
				byte[] adjustedParticipantKey = checkAdjustedParticipantKey(result
						.getThird(), ctx.authentication);

				ctx.identityHandle = result.getSecond();
				BuiltinTopicKey adjustedKey = result.getThird();
				ctx.permissionsHandle = ctx.accessControl
						.validateLocalPermissions(ctx.authentication,
								ctx.identityHandle);
				ctx.accessControl.checkCreateParticipant(
						ctx.permissionsHandle, domainId, qos);

				// Both tokens are fetched before setPermissionsCredentialAndToken, which needs the
				// identity handle and the two tokens together.
				ctx.identityToken = ctx.authentication
						.getIdentityToken(ctx.identityHandle);
				ctx.permissionsToken  = ctx.accessControl.getPermissionsToken(ctx.permissionsHandle);
				ctx.permissionsCredentialToken = ctx.accessControl
						.getPermissionsCredentialToken(ctx.permissionsHandle);
				ctx.authentication.setPermissionsCredentialAndToken(
						ctx.identityHandle, ctx.permissionsCredentialToken,
						ctx.permissionsToken);

				ctx.participantSecAttributes = ctx.accessControl
						.getParticipantSecAttributes(ctx.permissionsHandle);

				if (ctx.cryptography == null) {
					throw new SecurityConfigurationException(
							"Cannot create Cryptography plugin");
				}

				// Registration takes the identity and permissions handles obtained above, so this
				// call must stay after them.
				ctx.participantCryptoHandle = ctx.cryptography
						.registerLocalParticipant(ctx.identityHandle,
								ctx.permissionsHandle, null);

				SecureParticipant participant;
				try {
					participant = new SecureParticipant(domainId, id,
							adjustedParticipantKey, configuration, ctx);
					participant.start();
				} catch (DDSIException e) {
					String msg = "Participant on domain " + domainId;
					throw new CreationException(msg, e);
				} 
				return participant;
				
			case VALIDATION_PENDING_RETRY:
				AUTH_LOG.debug("Identity of new local Participant is pending, retry later");
				try {
					 // The delay comes from SECURITY_LOCAL_RETRY_DELAY in milliseconds; an
					 // interrupt only cuts the wait short, and validation is then retried.
					 Thread.sleep(configuration.SECURITY_LOCAL_RETRY_DELAY.
							 value.getDuration(TimeUnit.MILLISECONDS));
				} catch (InterruptedException e) {}
				break;
			
			case VALIDATION_FAILED:
				AUTH_LOG.error("Identity of new local Participant is not valid. Creation refused.");
				// fall through
			default:
				throw new ParticipantCreationException("createParticipant failed: invalid identity");				
			}
			
		}
		
		return null;

	}

	/**
	 * Accepts a key of exactly four ints whose last is 449: {a, b, c, 449} passes, a three-int key
	 * fails on length, and {a, b, c, 0} fails on the last value. The prefix that
	 * GUID_t.GetPrefixFrom derives from the key becomes the participant's key.
	 */
	private static byte[] checkAdjustedParticipantKey(BuiltinTopicKey key, Authentication authentication) throws CreationException {
		if( key.getValue().length != 4){
			String msg = "The Authentication Plugin '" + authentication
					+ "' returned a wrong adjusted_participant_key: "
					+ key.getValue().length + " ints instead of 4 ints expected.";
			throw new CreationException(msg);
		}
		if( key.getValue()[3] != 449){
				String unzipDir = "The Authentication Plugin '" + authentication
					+ "' returned a wrong adjusted_participant_key: "
					+ " last int is not ENTITYID_PARTICIPANT (449).";
			throw new CreationException(unzipDir);
		}
		return GUID_t.GetPrefixFrom(key.getValue());
		
	}

}
