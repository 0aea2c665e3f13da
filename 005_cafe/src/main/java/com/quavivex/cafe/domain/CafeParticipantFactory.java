/*
 * Creates domain participants: each create call builds a configuration, asks the DDSI factory for
 * a protocol participant and wraps it in a ParticipantImpl that carries this factory's default
 * participant QoS. The EntityFactory policy in the factory QoS decides whether the new participant
 * is enabled before it is returned. A null DDSI result and a CreationException both surface as a
 * DDSExceptionImpl that names the domain. One static service environment is shared by every
 * factory and by both QoS classes.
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
import org.omg.dds.core.status.Status;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.domain.DomainParticipantFactoryQos;
import org.omg.dds.domain.DomainParticipantListener;
import org.omg.dds.domain.DomainParticipantQos;

/**
 * Finalized Vortex Cafe class that creates Domain Participants
 */
public final class CafeParticipantFactory extends DomainParticipantFactory
{
	/**
	 * Static, so that ParticipantQos and ParticipantFactoryQos can read it through
	 * getServiceEnvironment when their own static policy factories are set up.
	 */
	private static ServiceEnvironment serviceEnv = new ServiceEnvironmentImpl();

	private DomainParticipantFactoryQos factoryQos;

	private DomainParticipantQos defaultParticipantQos;

	/**
	 * Each instance starts with its own QoS map objects, so setting QoS on one factory does not
	 * change another.
	 */
	public CafeParticipantFactory() {
		this.defaultParticipantQos = new ParticipantQos();
		this.factoryQos = new ParticipantFactoryQos();
	}

	public static ServiceEnvironment getServiceEnvironment() {
		return serviceEnv;
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return serviceEnv;
	}

	@Override
	public DomainParticipant createParticipant()
	{
		// Uses domain 0 when no domain is given.
		return createParticipant(0);
	}

	@Override
	public DomainParticipant createParticipant(int domainId)
	{
		// A new default CafeConfiguration is built on every call and is not kept by the factory.
		return createParticipantFromConfig(domainId,
				new CafeConfiguration());
	}

    private DomainParticipant createParticipantWithConfig(int domainId,
            Properties properties) {
        return createParticipantFromConfig(domainId, new CafeConfiguration(
                properties));
    }

    private DomainParticipant createParticipantFromConfig(int domainId,
            CafeConfiguration config) {
        DomainParticipant dp = null;
        DDSIParticipant ddsiParticipant = null;

        try {
            /* May except */
            ddsiParticipant = DDSIParticipantFactory.create_participant(
                    domainId, defaultParticipantQos, config);
            // Both failure paths give the same message, for example "Unable to create participant
            // on domain 3"; only the CreationException path keeps the cause.
            if (ddsiParticipant != null) {
                dp = new ParticipantImpl(domainId, defaultParticipantQos,
                        config, ddsiParticipant);
                // When auto-enable is off, the participant is returned without enable being
                // called.
                if (factoryQos.getEntityFactory().isAutoEnableCreatedEntities()) {
                    dp.enable();
                }
            } else {
                throw new DDSExceptionImpl(
                        "Unable to create participant on domain " + domainId);
            }
        } catch (CreationException ce) {
            throw new DDSExceptionImpl(
                    "Unable to create participant on domain " + domainId, ce);
        }
        return dp;
    }

	@Override
	public DomainParticipant createParticipant(int domainId, DomainParticipantQos qos,
			DomainParticipantListener listener,
			Collection<Class<? extends Status>> statusMask) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public DomainParticipant createParticipant(final int domainId, DomainParticipantQos qos,
			DomainParticipantListener listener, Class<? extends Status>... statusMask) {
		return createParticipant(domainId, qos, listener, Arrays.asList(statusMask));
	}

	@Override
	public DomainParticipant lookupParticipant(int domainId) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public DomainParticipantFactoryQos getQos() {
		return factoryQos;
	}

	@Override
	public void setQos(DomainParticipantFactoryQos qos) {
		// Only participants created afterwards see this QoS; it must not be null, because creation
		// reads its EntityFactory.
		this.factoryQos = qos;
	}

	@Override
	public DomainParticipantQos getDefaultParticipantQos() {
		return defaultParticipantQos;
	}

	@Override
	public void setDefaultParticipantQos(DomainParticipantQos qos)
	{
		// Replaces the QoS that later create calls hand to the DDSI factory and to the new
		// ParticipantImpl.
		this.defaultParticipantQos = qos;
	}
}
