/*
 * Static entry point that builds, starts and terminates DDSI participants, and holds the
 * process-wide ServiceEnvironment. Each create method builds a participant from a domain id and
 * either a DDSIConfiguration or Properties, starts it, and returns it. Any DDSIException is
 * wrapped in a CreationException that names the domain. Discovery participants also receive the
 * discovery service, manager and control objects. The environment is resolved once at class load
 * and returned by getServiceEnvironment, which DurationImpl.getEnvironment also relies on.
 */
package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.core.DdsiServiceProvider;
import com.quavivex.cafe.ddsi.core.FallbackServiceEnvironment;
import com.quavivex.cafe.ddsi.discovery.DiscoveryControl;
import com.quavivex.cafe.ddsi.discovery.DiscoveryManager;
import com.quavivex.cafe.ddsi.discovery.DiscoveryService;
import com.quavivex.cafe.ddsi.entities.AbstractParticipant;
import com.quavivex.cafe.ddsi.entities.DdsiParticipantImpl;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Properties;

import org.omg.dds.core.ServiceEnvironment;

public class DDSIParticipantFactory {
    /**
     * Set once by the static initializer and never reassigned, so every caller of
     * getServiceEnvironment sees the same object.
     */
    private static ServiceEnvironment serviceEnv;

    static {
        // The SPI must be a DdsiServiceProvider; a wrong type is thrown here so the same catch
        // treats it like a load failure, and the just-created environment is replaced by a
        // FallbackServiceEnvironment.
        try {
            serviceEnv = ServiceEnvironment.createInstance(DDSIParticipantFactory.class.getClassLoader());
            ServiceEnvironment.ServiceProviderInterface serviceProvider = serviceEnv.getSPI();
            if (!(serviceProvider instanceof DdsiServiceProvider)) {
                throw new RuntimeException("Invalid sevice environment");
            }
        } catch (Exception e) {
            // Fall back to the built-in environment when no suitable SPI is available
            serviceEnv = new FallbackServiceEnvironment();
        }
    }

    /**
     *
     * @param domainId The id of the domain the DDSIParticipant object will be attached to.
     * @return The newly created DDSIParticipant object.
     */
    public static DDSIParticipant create_participant(int domainId) throws CreationException {
        // The cast picks the Properties overload, since a bare null would match both Properties
        // and DDSIConfiguration and not compile.
        return create_participant(domainId, (Properties)null);
    }

    public static DDSIParticipant create_participant(
            int domainId,
            DDSIConfiguration configuration)
            throws CreationException {
        try {
            DdsiParticipantImpl participant = new DdsiParticipantImpl(domainId, configuration);
            // start() runs before the participant is handed out, so callers only ever receive a
            // started object; if the constructor or start throws DDSIException, nothing is
            // returned.
            participant.start();
            return participant;
        } catch (DDSIException e) {
            throw new CreationException("Participant on domain " + domainId, e);
        }
    }

    public static DDSIParticipant create_participant(
            int domainId,
            Properties properties)
            throws CreationException {
        try {
            DdsiParticipantImpl participant = new DdsiParticipantImpl(domainId, properties);
            participant.start();
            return participant;
        } catch (DDSIException e) {
            throw new CreationException("Participant on domain " + domainId, e);
        }
    }

    public static DDSIDiscoveryParticipant create_discoveryParticipant(
            int domainId,
            DDSIConfiguration configuration,
            DiscoveryService discoveryService,
            DiscoveryManager discoveryManager,
            DiscoveryControl control)
            throws CreationException {
        try {
            // The three discovery collaborators are passed straight to the raw generic
            // AbstractParticipant constructor.
            AbstractParticipant participant = new AbstractParticipant<>(
                    domainId,
                    configuration,
                    discoveryService,
                    discoveryManager,
                    control);
            participant.start();
            return participant;
        } catch (DDSIException e) {
            throw new CreationException("DiscoveryParticipant on domain " + domainId, e);
        }
    }

    public static DDSIDiscoveryParticipant create_discoveryParticipant(
            int domainId,
            Properties properties,
            DiscoveryService discoveryService,
            DiscoveryManager discoveryManager,
            DiscoveryControl control)
            throws CreationException {
        try {
            AbstractParticipant participant = new AbstractParticipant<>(
                    domainId,
                    properties,
                    discoveryService,
                    discoveryManager,
                    control);
            participant.start();
            return participant;
        } catch (DDSIException e) {
            throw new CreationException("DiscoveryParticipant on domain " + domainId, e);
        }
    }


    /**
     *
     * @param participant The participant to terminate
     */
    public static void delete_participant(DDSIDiscoveryParticipant participant) {
        // The argument must be an AbstractParticipant, as built by create_discoveryParticipant;
        // any other implementation makes this cast throw ClassCastException.
        AbstractParticipant p = (AbstractParticipant)participant;
        p.terminate();
        return;
    }

    public static ServiceEnvironment getServiceEnvironment() {
        return serviceEnv;
    }
}
