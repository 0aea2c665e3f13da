/*
 * Creates a secure participant by running local identity and permission checks with the configured
 * plugins before construction. It loads the plugins, builds a tentative key from a fresh GUID
 * prefix and asks authentication to validate the local identity, sleeping and retrying while the
 * result is pending. On success it requires access control and cryptography and fills the shared
 * SecurityPluginHolder in a fixed order. It then starts the participant with the prefix taken from
 * the key that authentication returned. A missing plugin or a failed validation ends in an
 * exception.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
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
    private static final Logger AUTH_LOG = SecurityLoggers.AUTH;

    public static SecureParticipant create_participant(int domainId, DomainParticipantQos qos, DDSIConfiguration config) throws CreationException {
        SecureParticipant participant;
        SecurityPluginHolder plugins;

        plugins = new SecurityPluginHolder(config);
        if (plugins.authentication != null)
        {
            /* Validate the local identity, retrying while the plugin reports it as pending. */
            int walk = GuidPrefixGenerator.getInstance().nextCount();
            // The counter value walk both derives this prefix and is passed to the
            // SecureParticipant constructor, which keeps the two paired.
            byte [] prefix = DDSIParticipantFactory.getGuidPrefix(config, walk);
            // The key pairs the prefix with entity id 449, the same value that
            // checkAdjustedParticipantKey later demands in the key returned by authentication.
            EntityKey partKey = new EntityKey(prefix,449);

            ValidationResult validationResult = ValidationResult.VALIDATION_PENDING_RETRY;
            while (validationResult == ValidationResult.VALIDATION_PENDING_RETRY) {

                // The triplet carries the result, the local identity handle and the adjusted
                // participant key; the last two are used only on success.
                Triplet<ValidationResult, IdentityHandle, BuiltinTopicKey> data = plugins.authentication.validateLocalIdentity(domainId, qos, partKey);

                validationResult = data.getFirst();
                switch (validationResult) {
                case VALIDATION_OK:
                    AUTH_LOG.debug("Identity of new local Participant is valid. Its GUID will be {}", data.getThird());

                    if (plugins.accessControl != null)
                    {
                       // The adjusted key is checked first, so a malformed key from authentication
                       // aborts creation before any access-control call.
                       byte[] guidPrefix =  checkAdjustedParticipantKey(data.getThird(),plugins.authentication);

                       plugins.identityHandle = data.getSecond();
                        BuiltinTopicKey adjustedParticipantKey = data.getThird();;

                       // Order matters here: permissions are validated against the identity
                       // handle, the create check uses the permissions handle, and tokens are
                       // fetched from both before being handed back to authentication.
                       plugins.permissionsHandle = plugins.accessControl.validateLocalPermissions(
                             plugins.authentication, plugins.identityHandle);
                       plugins.accessControl.checkCreateParticipant(
                             plugins.permissionsHandle, domainId, qos);

                       plugins.identityToken = plugins.authentication.getIdentityToken(plugins.identityHandle);
                       plugins.permissionsToken = plugins.accessControl.getPermissionsToken(
                             plugins.permissionsHandle);
                       plugins.permissionsCredentialToken = plugins.accessControl.getPermissionsCredentialToken(
                             plugins.permissionsHandle);
                       plugins.authentication.setPermissionsCredentialAndToken(plugins.identityHandle,
                             plugins.permissionsCredentialToken, plugins.permissionsToken);

                       plugins.participantSecAttributes = plugins.accessControl.getParticipantSecAttributes(
                             plugins.permissionsHandle);

                       if (plugins.cryptography != null)
                       {
                          // The crypto registration uses the identity and permissions handles
                          // obtained above, so this step must stay after them.
                          plugins.participantCryptoHandle = plugins.cryptography.registerLocalParticipant(
                                plugins.identityHandle, plugins.permissionsHandle,
                                null);
                       }
                       else {
                           throw new SecureException("Cannot create Cryptography plugin");
                       }
                       
                       
                       try {
                           // The participant receives the holder itself, so it sees everything
                           // stored in it above.
                           participant = new SecureParticipant(domainId,walk,guidPrefix,config,plugins);
                           participant.start();
                           
                           return participant;
                       } catch (DDSIException e) {
                        throw new CreationException("Participant on domain "+domainId,e);
                       } 
                    } else {
                        throw new SecureException("Cannot create AccessControl plugin");
                    }

                case VALIDATION_PENDING_RETRY :
                    AUTH_LOG.debug("Identity of new local Participant is pending, retry later");
                    try {
                        // After the configured delay, the break leaves the switch and the while
                        // condition runs validation again. An interrupt only ends the sleep early.
                        Thread.sleep(config.SECURITY_LOCAL_RETRY_DELAY.value.getDuration(TimeUnit.MILLISECONDS));
                    } catch (InterruptedException ie){

                    }
                    break;
                case VALIDATION_FAILED:
                    // A failed result is logged and then falls through to default, so failure and
                    // any other unexpected result throw the same exception.
                    AUTH_LOG.error("Identity of new local Participant is not valid. Creation refused.");
                default:
                    throw new SecurityNotAllowedException("createParticipant failed: invalid identity"
                          );
                }
            }
        } else {
            throw new SecureException("Cannot create authentication plugin");
        }
        return null;
    }

    private static byte[] checkAdjustedParticipantKey(BuiltinTopicKey adjustedParticipantKey,Authentication authentication) throws CreationException
    {
        // The key must hold exactly four ints with entity id 449 in the last one; only then is the
        // array converted to prefix bytes by EntityKey.toPrefixBytes.
        if ((adjustedParticipantKey.getValue().length != 4))
        {
            throw new CreationException("The Authentication Plugin '" + authentication +
               "' returned a wrong adjusted_participant_key: " + adjustedParticipantKey.getValue().length +
               " ints instead of 4 ints expected.");
        }

        if (adjustedParticipantKey.getValue()[3] != 449)
        {
            throw new CreationException("The Authentication Plugin '" + authentication +
                                      "' returned a wrong adjusted_participant_key:  " +
                                      "last int is not ENTITYID_PARTICIPANT (449).");
         }

        return EntityKey.toPrefixBytes(adjustedParticipantKey.getValue());
        
    }
}
