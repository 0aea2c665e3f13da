/*
 * Static entry point that builds participants for a domain and exposes the process-wide
 * ServiceEnvironment. Every create_participant overload ends in the one taking a
 * DDSIConfiguration. That method either delegates to a security factory loaded by reflection, or
 * allocates a participant id, resolves the GUID prefix through getGuidPrefix, constructs a
 * Participant and starts its communication before returning it. Discovery participants follow the
 * same sequence of id, prefix, construction and start. delete_participant terminates a participant
 * after casting it to DiscoveryParticipant.
 */
package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.core.ServiceEnvironmentImpl;
import com.quavivex.cafe.ddsi.core.ServiceProviderInterfaceImpl;
import com.quavivex.cafe.ddsi.discovery.PublicationsManager;
import com.quavivex.cafe.ddsi.discovery.SubscriptionsManager;
import com.quavivex.cafe.ddsi.discovery.TopicsManagerInterface;
import com.quavivex.cafe.ddsi.entities.DiscoveryParticipant;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.messages.utilities.RtpsConstants;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.ParticipantIdFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.domain.DomainParticipantQos;

public class DDSIParticipantFactory {
	/**
	 * Chosen once in the static initializer and shared by every caller of getServiceEnvironment,
	 * including KeyHash_t.getEnvironment.
	 */
	private static ServiceEnvironment serviceEnv;

	static {
		// Fall back to the built-in environment if none (or a foreign one) is available
		try {
			serviceEnv = ServiceEnvironment.createInstance(DDSIParticipantFactory.class.getClassLoader());
			if (!(serviceEnv.getSPI() instanceof ServiceProviderInterfaceImpl)) {
				// Thrown only to reach the catch below, so an environment backed by a different
				// SPI is replaced by the built-in one, just as a failed lookup is.
				throw new RuntimeException("Invalid sevice environment");
			}
		} catch (Exception e) {
			serviceEnv = new ServiceEnvironmentImpl();
		}

	}

	/* ========================== Participant ========================== */

	public static DDSIParticipant create_participant(int domainID) throws CreationException {
		return create_participant(domainID, null, (Properties) null);
	}

	public static DDSIParticipant create_participant(int domainID, Properties configValues) throws CreationException {
		return create_participant(domainID, null, configValues);
	}

	public static DDSIParticipant create_participant(int domainID, DomainParticipantQos qos, Properties configValues) throws CreationException {
		return create_participant(domainID, qos, new DDSIConfiguration(configValues));
	}

	public static DDSIParticipant create_participant(int domainID, DomainParticipantQos qos, DDSIConfiguration config) throws CreationException {
		if (config.Security_Required){
			// Secure participants are created reflectively from the optional security module
			try {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				// The security factory is looked up through the thread's context class loader; if
				// that class or its method is absent, the resulting exception is wrapped in a
				// CreationException by the second catch.
				Class<?> type = cl.loadClass("com.quavivex.cafe.dds.security.SecureDDSIParticipantFactory");
				Class<?>[] params = new Class[3];
				params[0] = int.class;
				params[1] = DomainParticipantQos.class;
				params[2] = DDSIConfiguration.class;
				Method createMethod = type.getMethod("create_participant", params);
				Object[] args = new Object[3];
				args[0] = new Integer(domainID);
				args[1] = qos;
				args[2] = config;
				// A null receiver means create_participant is invoked as a static method; the int
				// argument is boxed because reflective invocation takes objects.
				return (DDSIParticipant)createMethod.invoke(null, args);
			} catch (InvocationTargetException e) {
				// Unwrapping the reflective wrapper lets callers see the security factory's own
				// CreationException or runtime exception; any other cause is wrapped instead.
				if (e.getTargetException() instanceof CreationException) {
					throw (CreationException)e.getTargetException();
				}
				if (e.getTargetException() instanceof RuntimeException) {
					throw (RuntimeException)e.getTargetException();
				}
				throw new CreationException("Participant on domain "+domainID, e);
			} catch (Exception e) {
				throw new CreationException("Participant on domain "+domainID, e);
			}
		} else {
			try {
				int participantId = ParticipantIdFactory.Instance().createParticipantId();
				// A CreationException from getGuidPrefix is not caught here and reaches the caller
				// unwrapped.
				byte[] guidPrefix = getGuidPrefix(config,participantId);
				Participant p = new Participant(domainID, participantId, guidPrefix, config);
				// The participant is returned only after startCommunication succeeds; a
				// DDSIException from the constructor or from starting is reported as a
				// CreationException naming the domain.
				p.startCommunication();
				return p;
			} catch (DDSIException e) {
				throw new CreationException("Participant on domain "+domainID, e);
			}
		}
	}
	
	public static byte[] getGuidPrefix(DDSIConfiguration config, int participantId) throws CreationException {
		// An empty configured prefix means one is generated from the participant id. A wrong
		// length, say 8 bytes, fails with a message reporting 8. The right length returns the
		// configured array itself, not a copy.
		if (config.GUID_PREFIX.value.length == 0){
			return ParticipantIdFactory.Instance().createGUIDPrefix(participantId);
		} else if (config.GUID_PREFIX.value.length != RtpsConstants.GUID_PREFIX_LENGTH) {
			throw new CreationException("The '"+config.GUID_PREFIX.key+"' configuration value must be 12 bytes length instead of "+config.GUID_PREFIX.value.length+" bytes: "+config.GUID_PREFIX);
		} else {
			return config.GUID_PREFIX.value;
		}
	}

	public static DDSIDiscoveryParticipant create_discoveryParticipant(int domainID, Properties configValues, PublicationsManager pubManager, SubscriptionsManager subManager, TopicsManagerInterface topManager)
			throws CreationException {
		return create_discoveryParticipant(domainID, new DDSIConfiguration(configValues), pubManager, subManager, topManager);
	}

	public static DDSIDiscoveryParticipant create_discoveryParticipant(int domainID, DDSIConfiguration config, PublicationsManager pubManager, SubscriptionsManager subManager, TopicsManagerInterface topManager) throws CreationException {
		try {
			int participantId = ParticipantIdFactory.Instance().createParticipantId();
			byte[] guidPrefix = getGuidPrefix(config,participantId);
			DiscoveryParticipant<?, ?, ?> p = new DiscoveryParticipant<>(domainID, participantId, guidPrefix, config, pubManager, subManager, topManager);
			p.startCommunication();
			return p;

		} catch (DDSIException e) {
			throw new CreationException("DiscoveryParticipant on domain " + domainID, e);
		}
	}

	public static void delete_participant(DDSIDiscoveryParticipant participant) {
		// The argument must be a DiscoveryParticipant at runtime, otherwise this cast throws
		// ClassCastException.
		DiscoveryParticipant<?, ?, ?> p = (DiscoveryParticipant<?, ?, ?>) participant;
		p.terminate();
	}

	public static ServiceEnvironment getServiceEnvironment() {
		return serviceEnv;
	}
}
