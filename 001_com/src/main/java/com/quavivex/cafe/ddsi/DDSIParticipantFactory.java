/*
 * Creates and deletes DDSI participants from a domain id, an optional QoS and a configuration
 * built from Properties. Every create_participant overload funnels into the DDSIConfiguration
 * variant. When security is required, that variant reflectively calls a static create_participant
 * on a secure factory loaded by name. Otherwise it takes a counter, derives a 12-byte GUID prefix,
 * builds a Participant and starts it before returning. Discovery participants follow the same
 * counter-and-prefix path, with discovery collaborators passed in. A ServiceEnvironment chosen
 * once at class load is shared through getServiceEnvironment.
 */
package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.core.ServiceEnvironmentImpl;
import com.quavivex.cafe.ddsi.core.ServiceProviderImpl;
import com.quavivex.cafe.ddsi.discovery.DiscoveryHandler;
import com.quavivex.cafe.ddsi.discovery.DiscoveryObserver;
import com.quavivex.cafe.ddsi.discovery.DiscoveryRegistry;
import com.quavivex.cafe.ddsi.entities.DdsiParticipant;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.GuidPrefixGenerator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.domain.DomainParticipantQos;

public class DDSIParticipantFactory {
    /**
     * Set only by the static initializer below and returned by getServiceEnvironment, which
     * KeyHash_t.getEnvironment relies on.
     */
    private static ServiceEnvironment serviceEnv;
    static {
        boolean isInvalid = false;
        try {
            // Uses the standard DDS lookup with this class's own loader; if the provider found is
            // not ServiceProviderImpl, the throw lands in the catch below, as does any creation
            // failure, and ServiceEnvironmentImpl is used directly.
            serviceEnv = ServiceEnvironment.createInstance(DDSIParticipantFactory.class.getClassLoader());
            isInvalid = !(serviceEnv.getSPI() instanceof ServiceProviderImpl);
            if (isInvalid) { throw new RuntimeException("Invalid sevice environment"); }
        } catch (Exception e) {
            serviceEnv = new ServiceEnvironmentImpl();
        }
    }

    public static DDSIParticipant create_participant(int domainId) throws CreationException {
        // The casts are required because a bare null would match both the Properties and the
        // DDSIConfiguration overloads.
        return create_participant(domainId, (DomainParticipantQos) null, (Properties) null);
    }

    public static DDSIParticipant create_participant(int domainId, Properties properties) throws CreationException {
        return create_participant(domainId, null, properties);
    }

    public static DDSIParticipant create_participant(int domainId, DomainParticipantQos qos, Properties properties)
            throws CreationException {
        return create_participant(domainId, qos, new DDSIConfiguration(properties));
    }

    public static DDSIParticipant create_participant(int domainId, DomainParticipantQos qos,
            DDSIConfiguration configuration) throws CreationException {
        DDSIParticipant participant = null;
        Participant impl = null;   
        
        
        // The secure factory is reached only by class name and reflection, so this class needs no
        // compile-time link to it; if the class cannot be found, the outer catch turns that into a
        // CreationException.
        if (configuration.Security_Required) {
           
            try {
                // Loads through the thread's context class loader, unlike the static initializer,
                // which uses this class's loader.
                Class factory = Thread.currentThread().getContextClassLoader().loadClass("com.quavivex.cafe.dds.security.SecureDDSIParticipantFactory");
                final Class partypes[] = {Integer.TYPE, 
                                          DomainParticipantQos.class, 
                                          DDSIConfiguration.class};
                Method method = factory.getMethod("create_participant", partypes);
                final Object arglist[] = { new Integer(domainId), qos, configuration };   
                // The receiver is null because the invoked create_participant is static, and
                // domainId is boxed to fit the Object argument array.
                participant = (DDSIParticipant) method.invoke(null, arglist);
            } catch (InvocationTargetException te) {
                // Unwraps the reflective wrapper: a CreationException or RuntimeException from the
                // secure factory is rethrown unchanged, and anything else, including an Error, is
                // wrapped with the InvocationTargetException as cause.
                if (te.getTargetException() instanceof CreationException) {
                    throw (CreationException)te.getTargetException();
                } else if (te.getTargetException() instanceof RuntimeException) {
                    throw (RuntimeException)te.getTargetException();
                } else {
                    throw new CreationException("Participant on domain " + domainId, te);
                }
            } catch (Exception e) {
                throw new CreationException("Participant on domain " + domainId, e);
            }
        } else { /* no security required */
            try {
                // The same counter goes into both the GUID prefix and the Participant.
                int counter = GuidPrefixGenerator.getInstance().nextCounter();
                byte[] guidPrefix = getGuidPrefix(configuration, counter);
    
                // impl keeps the concrete type so start can be called before the participant is
                // returned; a DDSIException from the constructor or from start becomes a
                // CreationException.
                participant = impl = new Participant(domainId, counter, guidPrefix, configuration);
                impl.start();
            } catch (DDSIException e) {
                throw new CreationException("Participant on domain " + domainId, e);
            }
        }
        return participant;
    }

    /**
     * An empty configured prefix means the prefix is generated from counter. A 12-byte prefix is
     * returned as the configuration's own array. Any other length fails, for example 16 bytes
     * gives a message ending "instead of 16 bytes".
     */
    public static byte[] getGuidPrefix(DDSIConfiguration configuration, int counter) throws CreationException {
        byte[] ret = null;
        if (configuration.GUID_PREFIX.value.length == 0) {
            ret = GuidPrefixGenerator.getInstance().buildGuidPrefix(counter);
        } else if (configuration.GUID_PREFIX.value.length == 12) {
            ret = configuration.GUID_PREFIX.value;
        } else {
            throw new CreationException("The '" + configuration.GUID_PREFIX.key
                    + "' configuration value must be 12 bytes length instead of "
                    + configuration.GUID_PREFIX.value.length + " bytes: " + configuration.GUID_PREFIX);
        }
        return ret;
    }

    /**
     * Wraps properties in a DDSIConfiguration and delegates to the overload below.
     */
    public static DDSIDiscoveryParticipant create_discoveryParticipant(int domainId, Properties properties,
            DiscoveryHandler discoveryHandler, DiscoveryRegistry discoveryRegistry, DiscoveryObserver discoveryObserver)
            throws CreationException {
        return create_discoveryParticipant(domainId,
                new DDSIConfiguration(properties),
                discoveryHandler,
                discoveryRegistry,
                discoveryObserver);
    }
    
    /**
     * Unlike create_participant, this path has no security branch and always builds and starts a
     * DdsiParticipant.
     */
    public static DDSIDiscoveryParticipant create_discoveryParticipant(int domainId, DDSIConfiguration configuration,
            DiscoveryHandler discoveryHandler, DiscoveryRegistry discoveryRegistry, DiscoveryObserver discoveryObserver)
                    throws CreationException {
        DDSIDiscoveryParticipant participant = null;
        try {
            int counter = GuidPrefixGenerator.getInstance().nextCounter();
            byte[] guidPrefix = getGuidPrefix(configuration, counter);

            DdsiParticipant impl;
            participant = impl = new DdsiParticipant(domainId,
                    counter,
                    guidPrefix,
                    configuration,
                    discoveryHandler,
                    discoveryRegistry,
                    discoveryObserver);
            impl.start();
        } catch (DDSIException e) {
            throw new CreationException("DiscoveryParticipant on domain " + domainId, e);
        }
        return participant;
    }

    /**
     * The cast means only DdsiParticipant instances are accepted; any other implementation throws
     * ClassCastException.
     */
    public static void delete_participant(DDSIDiscoveryParticipant participant) {
        ((DdsiParticipant) participant).terminate();
    }

    public static ServiceEnvironment getServiceEnvironment() {
        return serviceEnv;
    }

}
