/*
 * Creates DDS domain participants by building a DDSI-level participant from the default
 * participant QoS and a configuration, then wrapping it in a DomainParticipantImpl. The factory
 * keeps a mutable factory QoS and a default participant QoS that each later creation reads, so
 * setQos and setDefaultParticipantQos only affect participants created afterwards. The service
 * environment is one static object shared by all factory instances and by the QoS classes, which
 * fetch it through getServiceEnvironment in their static initializers.
 */
package com.quavivex.cafe.domain;

import com.quavivex.cafe.core.ServiceEnvironmentImpl;
import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.core.DDSExceptionImpl;
import com.quavivex.cafe.utils.CafeConfiguration;

import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.status.Status;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.domain.DomainParticipantFactoryQos;
import org.omg.dds.domain.DomainParticipantListener;
import org.omg.dds.domain.DomainParticipantQos;

public final class DomainParticipantFactoryImpl extends DomainParticipantFactory {
	/**
	 * Static, so it is set when this class initializes, before any instance field constructs a
	 * DomainParticipantQosImpl whose static block calls getServiceEnvironment.
	 */
	private static ServiceEnvironment serviceEnv = new ServiceEnvironmentImpl();
	private DomainParticipantFactoryQos qos;
	private DomainParticipantQos defaultParticipantQos = new DomainParticipantQosImpl();


	public DomainParticipantFactoryImpl() {
		qos = new DomainParticipantFactoryQosImpl();
	}

	public static ServiceEnvironment getServiceEnvironment() { 
		return serviceEnv;
	}

	@Override
	public final ServiceEnvironment getEnvironment() {
		return serviceEnv;
	}

	@Override
	public final DomainParticipant createParticipant() {
		return createParticipant(0);
	}

	@Override
	public final DomainParticipant createParticipant(int domainId) {
		// Each call builds a fresh CafeConfiguration without passing any properties.
		return createDomainParticipant(domainId, new CafeConfiguration());
	}


	private DomainParticipant createParticipantWithProperties(int domainId, Properties configurationProperties) {
		return createDomainParticipant(domainId, new CafeConfiguration(configurationProperties));
	}

	/**
	 * The DDSI participant and the wrapper both receive the same defaultParticipantQos reference;
	 * a null DDSI result and a CreationException both surface as a DDSExceptionImpl naming the
	 * domain.
	 */
	private DomainParticipant createDomainParticipant(int domainId,
			CafeConfiguration configuration) {
		DomainParticipant participant;
		try {
			DDSIParticipant ddsiParticipant = DDSIParticipantFactory.create_participant(domainId, defaultParticipantQos, configuration);
			if ( ddsiParticipant == null) {
				throw new DDSExceptionImpl("Unable to create participant on domain " + domainId);
			}
			participant = new DomainParticipantImpl(domainId, defaultParticipantQos, configuration, ddsiParticipant);
			// Auto-enable is decided from the factory QoS held at creation time; when it is off,
			// the caller has to call enable on the returned participant.
			EntityFactory entityFactory = qos.getEntityFactory();
			if (entityFactory.isAutoEnableCreatedEntities() == true) {
				participant.enable();
			}
		} catch (CreationException e) {
			throw new DDSExceptionImpl("Unable to create participant on domain " + domainId, e);
		}
		return participant;
	}

	@Override
	public final DomainParticipant createParticipant(int domainId, DomainParticipantQos qos,
			DomainParticipantListener listener,
			Collection<Class<? extends Status>> statuses) {
		throw new UnsupportedOperationException("Not implemented");
	}
	@Override
	public final DomainParticipant createParticipant(
			int domainId,
			DomainParticipantQos qos,
			DomainParticipantListener listener,
			Class<? extends Status> ... statuses) {
		// Converts the status classes to a list and delegates to the collection overload.
		return createParticipant(domainId, qos, listener, Arrays.asList(statuses));
	}

	@Override
	public final DomainParticipant lookupParticipant(int domainId) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public final DomainParticipantFactoryQos getQos() {
		return qos;
	}

	@Override
	public final void setQos(DomainParticipantFactoryQos qos) {
		this.qos = qos;
	}

	@Override
	public final DomainParticipantQos getDefaultParticipantQos() {
		return defaultParticipantQos;
	}

	@Override
	public final void setDefaultParticipantQos(
			DomainParticipantQos defaultParticipantQos) {
		this.defaultParticipantQos = defaultParticipantQos;
	}


}
