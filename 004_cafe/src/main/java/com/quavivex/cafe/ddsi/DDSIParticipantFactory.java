/*
 * Static entry point that builds participants and discovery participants, starts their
 * communication and returns them through the interfaces. Each create method constructs the entity,
 * calls startCommunication, and wraps any DDSIException in a CreationException that names the
 * domain. A static initializer picks a single ServiceEnvironment for the class, shared by every
 * caller through getServiceEnvironment.
 */
package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.core.ServiceEnvironmentImpl;
import com.quavivex.cafe.ddsi.core.ServiceProviderInterfaceImpl;
import com.quavivex.cafe.ddsi.discovery.PublicationsManager;
import com.quavivex.cafe.ddsi.discovery.SubscriptionsManager;
import com.quavivex.cafe.ddsi.discovery.TopicsManagerInterface;
import com.quavivex.cafe.ddsi.entities.DiscoveryParticipant;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Properties;

import org.omg.dds.core.ServiceEnvironment;

public class DDSIParticipantFactory
{

    private static ServiceEnvironment   serviceEnv;

    /**
     * Loads a ServiceEnvironment through this class's loader; if loading fails, or its SPI is not
     * a ServiceProviderInterfaceImpl, the exception is caught and a new ServiceEnvironmentImpl is
     * used instead.
     */
    static
    {
        ServiceEnvironment  env = null;

        try
        {
            env =
                ServiceEnvironment.createInstance(
                    DDSIParticipantFactory.class.getClassLoader());
            if(!(env.getSPI() instanceof ServiceProviderInterfaceImpl)) {
                throw new RuntimeException("Invalid sevice environment");
            }
        }
        catch(Exception e)
        {
            env = new ServiceEnvironmentImpl();
        }
            serviceEnv = env;
    }
    
	public static DDSIParticipant create_participant(int domainID) throws CreationException 
	{
		// Delegates with null Properties; the cast selects the Properties overload, since a bare
		// null would match both it and the DDSIConfiguration one.
		return create_participant(domainID, (Properties)null);
	}

	public static DDSIParticipant create_participant(int domainID, DDSIConfiguration config) throws CreationException 
	{
		try {
			Participant p = new Participant(domainID, config);
			// Communication starts before the participant is returned, so callers receive an
			// active entity, and a failure while starting is also reported as CreationException.
			p.startCommunication();
			return p;
		} catch (DDSIException e) {
			throw new CreationException("Participant on domain " + domainID, e);
		}
	}

	public static DDSIParticipant create_participant(int domainID, Properties configValues) throws CreationException
	{
	    try
        {
	        Participant p = new Participant(domainID, configValues);
	        p.startCommunication();
	        return p;
        }
        catch(DDSIException e)
        {
            throw new CreationException("Participant on domain " + domainID, e);
        }
	}
	
    public static DDSIDiscoveryParticipant create_discoveryParticipant(int domainID, DDSIConfiguration config, PublicationsManager pubManager, SubscriptionsManager subManager, TopicsManagerInterface topManager) throws CreationException 
    {
        try {
            DiscoveryParticipant<?,?,?> p = new DiscoveryParticipant<>(domainID, config, pubManager, subManager, topManager);
            p.startCommunication();
            return p;
        } catch (DDSIException e) {
            throw new CreationException("DiscoveryParticipant on domain " + domainID, e);
        }
    }

    public static DDSIDiscoveryParticipant create_discoveryParticipant(int domainID, Properties configValues, PublicationsManager pubManager, SubscriptionsManager subManager, TopicsManagerInterface topManager) throws CreationException
    {
        try
        {
            DiscoveryParticipant<?,?,?> p = new DiscoveryParticipant<>(domainID, configValues, pubManager, subManager, topManager);
            p.startCommunication();
            return p;
        }
        catch(DDSIException e)
        {
            throw new CreationException("DiscoveryParticipant on domain " + domainID, e);
        }
    }

	public static void delete_participant(DDSIDiscoveryParticipant participant)
	{
		// The argument must be a DiscoveryParticipant; otherwise the cast throws
		// ClassCastException and terminate is never called.
		DiscoveryParticipant<?, ?, ?> p = (DiscoveryParticipant<?, ?, ?>)participant;
		p.terminate();
	}

    /**
     * Returns the environment fixed once by the static initializer.
     */
    public static ServiceEnvironment getServiceEnvironment() {
        return serviceEnv;
    }
	
}
