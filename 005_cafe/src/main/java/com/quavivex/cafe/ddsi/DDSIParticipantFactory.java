/*
 * Static entry point that builds participants for a domain. The overloads turn properties and QoS
 * into a DDSIConfiguration. The full create_participant then either hands off by reflection to a
 * secure factory, when security is required, or builds and starts a LocalParticipant itself.
 * Discovery participants follow the same path of count, then prefix, then start, through
 * Participant with the three discovery handlers. Each participant takes the next count from the
 * shared GuidPrefixGenerator singleton. getGuidPrefix turns that count into a 12-byte prefix
 * unless the configuration supplies one. The service environment is fixed once, at class load, and
 * KeyHash_t reports it too.
 */
package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.core.ServiceEnvironmentImpl2;
import com.quavivex.cafe.ddsi.core.ServiceProviderImpl;
import com.quavivex.cafe.ddsi.discovery.PublicationDiscovery;
import com.quavivex.cafe.ddsi.discovery.SubscriptionDiscovery;
import com.quavivex.cafe.ddsi.discovery.TopicDiscovery;
import com.quavivex.cafe.ddsi.entities.LocalParticipant;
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
	 * Set only in the static initializer and never reassigned afterwards.
	 */
	private static ServiceEnvironment serviceEnv;
	
	static{
		// Keeps the environment found through this class's loader only if its SPI is a
		// ServiceProviderImpl; any other provider, or any failure while creating it, falls through
		// to the catch.
		try {
			serviceEnv = ServiceEnvironment.createInstance(DDSIParticipantFactory.class.getClassLoader());
			if(serviceEnv.getSPI() instanceof ServiceProviderImpl){
			}else throw new RuntimeException("Invalid sevice environment");
		} catch (Exception e) {
			// The fallback, built directly, so the factory still has an environment when lookup or
			// the SPI check fails.
			serviceEnv = new ServiceEnvironmentImpl2();
		} 
		
	}
	/**
	 * Shortest overload, with no QoS and no properties; the casts pick the Properties overload
	 * over the DDSIConfiguration one, which a bare null would make ambiguous.
	 */
	public static DDSIParticipant create_participant (int domain_id) throws CreationException{
		return create_participant(domain_id,(DomainParticipantQos)null,(Properties)null);
	}
	public static DDSIParticipant create_participant (int domain_id, Properties properties) throws CreationException{
		return create_participant(domain_id,null,properties);
	}
	
	/**
	 * Every Properties-based overload ends here and wraps the properties in a new
	 * DDSIConfiguration before calling the main overload.
	 */
	public static DDSIParticipant create_participant (int domain_id, DomainParticipantQos qos, Properties properties) throws CreationException{
	  return create_participant(domain_id, qos, new DDSIConfiguration(properties));
	}

	  /**
	   * The main overload. On the secure path this method draws no count and makes no prefix; the
	   * loaded factory receives the same domain, QoS and configuration.
	   */
	  public static DDSIParticipant create_participant (int domain_id, DomainParticipantQos qos, DDSIConfiguration configuration) throws CreationException{
	    if (configuration.Security_Required) {
	      try {
	        // Loaded by name through the thread's context class loader, so the secure factory only
	        // has to be visible there at run time, not at compile time.
	        Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass("com.quavivex.cafe.dds.security.SecureDDSIParticipantFactory");
	        Method factoryMethod = clazz.getMethod("create_participant", int.class, DomainParticipantQos.class, DDSIConfiguration.class);
	        // The target is null because the method is static; the domain id is boxed to match the
	        // int.class parameter.
	        return (DDSIParticipant) factoryMethod.invoke(null, new Integer(domain_id), qos, configuration);
	      } catch (InvocationTargetException e) {
	        // Unwraps what the secure factory threw: a CreationException or RuntimeException
	        // propagates unchanged, and any other cause is wrapped with the domain in the message.
	        if (e.getTargetException() instanceof CreationException) {
	          throw (CreationException) e.getTargetException();
	        } else if (e.getTargetException() instanceof RuntimeException){
	          throw (RuntimeException) e.getTargetException();
	        } else {
	          throw new CreationException("Participant on domain "+domain_id,e);
	        }
	      } catch (Exception e) {
	        // A missing class or method, access errors and a failed cast of the result all end
	        // here as a CreationException.
	        throw new CreationException("Participant on domain "+domain_id,e);
	      }
	    } else {
	      try {
	        // The count is drawn before the prefix, and the same count goes to both getGuidPrefix
	        // and the participant.
	        int participantCount = GuidPrefixGenerator.getInstance().nextCount();
	        byte[] guidPrefix = getGuidPrefix(configuration, participantCount);
	        LocalParticipant participant = new LocalParticipant(domain_id, participantCount, guidPrefix, configuration);
	        // Callers receive a participant that is already started. The CreationException from
	        // getGuidPrefix is a DDSIException too, so it is caught here and wrapped again.
	        participant.start();
	        return participant;
	      } catch (DDSIException e) {
	        throw new CreationException("Participant on domain "+domain_id,e);
	      }
	    }
	  }
	
	  /**
	   * Returns the configured prefix when it is exactly 12 bytes, asks the generator for one
	   * built from participantCount when the configured value is empty, and rejects any other
	   * length. E.g. a 16-byte value throws, naming the key and 16.
	   */
	  public static byte[] getGuidPrefix(DDSIConfiguration configuration, int participantCount) throws CreationException {
	    if (configuration.GUID_PREFIX.value.length == 0) {
	      return GuidPrefixGenerator.getInstance().createGuidPrefix(participantCount);
	    } else if (configuration.GUID_PREFIX.value.length != 12) {
	      throw new CreationException("The '"+configuration.GUID_PREFIX.key+"' configuration value must be 12 bytes length instead of "+configuration.GUID_PREFIX.value.length+" bytes: "+configuration.GUID_PREFIX);
	    }
	    // Returns the configured array itself, so every participant created from this
	    // configuration gets that same prefix.
	    return configuration.GUID_PREFIX.value;
	  }
	
	/**
	 * Properties variant: it converts the properties and delegates to the configuration overload.
	 */
	public static DDSIDiscoveryParticipant create_discoveryParticipant (int domain_id, Properties properties,
	                                                                    PublicationDiscovery publicationDiscovery, 
	                                                                    SubscriptionDiscovery subscriptionDiscovery,
	                                                                    TopicDiscovery topicDiscovery) throws CreationException{
	  return create_discoveryParticipant(domain_id, new DDSIConfiguration(properties), 
	                                       publicationDiscovery, 
	                                       subscriptionDiscovery,
	                                       topicDiscovery);
  }

  /**
   * Same steps as the non-secure participant path (next count, prefix, construct, start), but it
   * builds a Participant with the discovery handlers and never checks Security_Required.
   */
  public static DDSIDiscoveryParticipant create_discoveryParticipant(int domain_id, DDSIConfiguration configuration, 
                                                                     PublicationDiscovery publicationDiscovery, 
                                                                     SubscriptionDiscovery subscriptionDiscovery,
                                                                     TopicDiscovery topicDiscovery) throws CreationException{
    try {
      int count = GuidPrefixGenerator.getInstance().nextCount();
      byte[] guidPrefix = getGuidPrefix(configuration, count);
      Participant<?> pp = new Participant(domain_id,count,guidPrefix, 
                                          configuration, publicationDiscovery, 
                                          subscriptionDiscovery, topicDiscovery);
      pp.start();
      return pp;
    } catch (DDSIException e){
      // As above, a CreationException for a bad prefix length is caught and wrapped again here.
      throw new CreationException("DiscoveryParticipant on domain "+domain_id,e);
    }
  }
	
	/**
	 * The argument is cast to Participant, so any other DDSIDiscoveryParticipant implementation
	 * fails with ClassCastException; terminate is the only teardown done.
	 */
	public static void delete_participant(DDSIDiscoveryParticipant participant){
		((Participant<?>)participant).terminate();
	}
	
	/**
	 * Returns the environment selected at class load.
	 */
	public static ServiceEnvironment getServiceEnvironment(){
		return serviceEnv;
	}
	
}
