/*
 * Creates a secure DDSI participant by passing the local identity through the authentication,
 * access-control and cryptography plugins before the participant object is built. A
 * SecurityPluginHolder built from the configuration collects each handle, token and attribute
 * along the way. It is then handed whole to the SecureDDSIParticipant constructor. The plugin
 * calls therefore run in a fixed order: identity validation, permissions, the creation check,
 * tokens, attributes, then crypto registration. While the identity is pending, validation is
 * retried after a configured delay; failure or any other result ends creation with an exception.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.ParticipantIdFactory;

import java.util.concurrent.TimeUnit;

import org.omg.dds.domain.DomainParticipantQos;
import org.omg.dds.security.Authentication;
import org.omg.dds.security.IdentityHandle;
import org.omg.dds.security.Triplet;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

public class SecureDDSIParticipantFactory extends DDSIParticipantFactory {
	
	private static final Logger AUTH_LOG = Loggers.LOGGER_AUTHENTICATION;
	
	public static SecureDDSIParticipant create_participant(int domainID, DomainParticipantQos qos, DDSIConfiguration config) throws CreationException{
		
		// Only the authentication plugin is checked here. Access control and cryptography are
		// checked just before their first use, so a missing one fails only after identity
		// validation succeeds.
		SecurityPluginHolder plugins_data = new SecurityPluginHolder(config);

		if(plugins_data.authentication == null) {
			throw new SecurityExceptionImpl("Cannot create " + "authentication plugin");
		}

		// The GUID prefix derived from the config and this new participant id is only a candidate.
		// On success it is replaced by the prefix of the key that the authentication plugin
		// returns.
		int participantId = ParticipantIdFactory.Instance().createParticipantId();
		byte[] guidPrefix = getGuidPrefix(config, participantId);
		
		GUID_t candidateParticipantKey = new GUID_t(guidPrefix, EntityId_t.ENTITYID_PARTICIPANT);
		Authentication.ValidationResult status = Authentication.ValidationResult.VALIDATION_PENDING_RETRY;
		// Repeats validation while the plugin answers pending retry; every other answer leaves the
		// loop by returning or throwing.
		while (status == Authentication.ValidationResult.VALIDATION_PENDING_RETRY) {
			Triplet<Authentication.ValidationResult, IdentityHandle, BuiltinTopicKey> result = plugins_data.authentication.validateLocalIdentity(domainID, qos, candidateParticipantKey);
			status = result.getFirst();
			switch (status) {
			case VALIDATION_OK:
				AUTH_LOG.debug("Identity of new local Participant is valid. Its GUID will be {}", result.getThird());
				if(plugins_data.accessControl == null) {
					throw new SecurityExceptionImpl("Cannot create " + "AccessControl plugin");
				}
				// The plugin's adjusted key must pass the shape check before its prefix replaces
				// the candidate prefix for the participant.
				guidPrefix = checkAdjustedParticipantKey(result.getThird(), plugins_data.authentication);
				plugins_data.identityHandle = result.getSecond();
				plugins_data.key = result.getThird();
				// Every later access-control call takes this permissions handle, so it must be set
				// before the creation check and the token lookups.
				plugins_data.permissionsHandle = plugins_data.accessControl.validateLocalPermissions(plugins_data.authentication, plugins_data.identityHandle);
				plugins_data.accessControl.checkCreateParticipant(plugins_data.permissionsHandle, domainID, qos);
				plugins_data.identityToken = plugins_data.authentication.getIdentityToken(plugins_data.identityHandle);
				plugins_data.permissionsToken = plugins_data.accessControl.getPermissionsToken(plugins_data.permissionsHandle);
				plugins_data.permissionsCredentialToken = plugins_data.accessControl.getPermissionsCredentialToken(plugins_data.permissionsHandle);
				// Runs only after both tokens are fetched, because it hands them back to
				// authentication for this identity handle.
				plugins_data.authentication.setPermissionsCredentialAndToken(plugins_data.identityHandle, plugins_data.permissionsCredentialToken, plugins_data.permissionsToken);
				plugins_data.participantSecAttributes = plugins_data.accessControl.getParticipantSecAttributes(plugins_data.permissionsHandle);
				if(plugins_data.cryptography == null) {
					throw new SecurityExceptionImpl("Cannot create " + "Cryptography plugin");
				}
				// Registered last because it needs both the identity handle and the permissions
				// handle.
				plugins_data.participantCryptoHandle = plugins_data.cryptography.registerLocalParticipant(plugins_data.identityHandle, plugins_data.permissionsHandle, null);
				try{
					// By this point the holder carries every handle, token and attribute the
					// participant reads. A DDSIException from construction or startCommunication
					// is wrapped as a CreationException naming the domain.
					SecureDDSIParticipant p = new SecureDDSIParticipant(domainID, participantId, guidPrefix, config,plugins_data);
					p.startCommunication();
					return p;
				}catch(DDSIException e){
					throw new CreationException("Participant on domain "+domainID,e);
				}
			case VALIDATION_PENDING_RETRY:
				AUTH_LOG.debug("Identity of new local Participant is pending, retry later");
				try {
					// The delay comes from configuration and is converted to milliseconds for
					// Thread.sleep. After the wait, validateLocalIdentity is called again with the
					// same candidate key.
					Thread.sleep(config.SECURITY_LOCAL_RETRY_DELAY.value.getDuration(TimeUnit.MILLISECONDS));
				} catch (InterruptedException e) {
				}
				break;
			case VALIDATION_FAILED:
				AUTH_LOG.error("Identity of new local Participant is not valid. Creation refused.");
				// fall through
			default:
				throw new NotAllowedBySecExceptionImpl(
						"createParticipant failed: invalid identity");
			}
		}
		
		return null;
	}

	/**
	 * Checks that the adjusted key from authentication holds exactly four ints and that the fourth
	 * equals ENTITYID_PARTICIPANT, then returns the prefix that GUID_t.GetPrefixFrom builds from
	 * it. For example, a three-int value fails the first check with a message reporting 3 ints
	 * instead of 4.
	 */
	private static byte[] checkAdjustedParticipantKey(BuiltinTopicKey id, Authentication auth) throws CreationException {
		// Check the number of ints in adjusted participant key
		if (id.getValue().length != 4) {
			throw new CreationException(
					"The Authentication Plugin " + "'"
							+ auth
							+ "'" + " returned a wrong adjusted_participant_key: "
					+ id.getValue().length
					+ " ints instead of 4 ints expected.");
		}
		// For the adjusted GUID: Check that the last int is the ENTITYID_PARTICIPANT value
		if (id.getValue()[3] != EntityId_t.ENTITYID_PARTICIPANT ) {
			throw new CreationException(
					"The Authentication Plugin " + "'"
					+ auth
					+ "'" + " returned a wrong adjusted_participant_key: "
					 + " last int is not ENTITYID_PARTICIPANT ("+449+").");
		}
		return GUID_t.GetPrefixFrom(id.getValue());
	}
}
