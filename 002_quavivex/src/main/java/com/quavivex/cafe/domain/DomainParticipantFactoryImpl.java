package com.quavivex.cafe.domain;

import com.quavivex.cafe.core.ServiceEnvironmentImpl;
import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.core.DDSExceptionImpl;
import com.quavivex.cafe.utils.DDSConfiguration;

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

/******************************************************************************
 * 
 * DomainParticipantFactoryImpl - implementation of the factory for domain
 * participants
 * 
 ***************************************************************************/
public class DomainParticipantFactoryImpl extends DomainParticipantFactory {

	/**
	 * Static, so every factory instance and getServiceEnvironment share this one object.
	 */
	private static ServiceEnvironment serviceEnv = new ServiceEnvironmentImpl();

	/******************************************************************************
	 * getServiceEnvironment - return the ServiceEnvironment instance that will
	 * be used; allows access to the service environment without having to
	 * create a domain participant factory instance
	 *
	 * @return the service environment
	 ***************************************************************************/
	public static ServiceEnvironment getServiceEnvironment() {
		return serviceEnv;
	}

	private DomainParticipantFactoryQos qos;

	/**
	 * Used by every createParticipant call made after it is set. Replaced, not updated, by
	 * setDefaultParticipantQos.
	 */
	private DomainParticipantQos defaultDomainParticipantQoS = new DomainParticipantQosImpl();

	/******************************************************************************
	 * Constructs an instance
	 * 
	 ***************************************************************************/
	public DomainParticipantFactoryImpl() {
		super();
		this.qos = new DomainParticipantFactoryQosImpl();
	}

	/******************************************************************************
	 * getEnvironment - return the ServiceEnvironment instance that will be
	 * used; the default implementation returns a predefined singleton
	 *
	 * @return the (standard) service environment object
	 ***************************************************************************/
	@Override
	public ServiceEnvironment getEnvironment() {
		return serviceEnv;
	}

	/******************************************************************************
	 * createParticipant(void) - create a domain participant in domain 0
	 *
	 * @return the {@link DomainParticipant} instance
	 ***************************************************************************/
	@Override
	public DomainParticipant createParticipant() {
		// Domain 0 is the default domain.
		return createParticipant(0);
	}

	/******************************************************************************
	 * createParticipant(int domainId) - create a domain participant in the
	 * domain identified by domainId, using a default configuration
	 * 
	 * @param domainId
	 *            - The ID of the domain which the {@link DomainParticipant} is
	 *            associated with
	 * @return the {@link DomainParticipant} instance
	 ***************************************************************************/
	@Override
	public DomainParticipant createParticipant(int domainId) {
		// Uses a DDSConfiguration built with no arguments.
		return createParticipant(domainId, new DDSConfiguration());
	}

	/******************************************************************************
	 * createParticipant - create a domain participant in the domain identified
	 * by domainId
	 * 
	 * @param domainId
	 *            - The ID of the domain which the {@link DomainParticipant} is
	 *            associated with
	 * @param props
	 *            - the properties used to build the {@link DDSConfiguration}
	 * @return the {@link DomainParticipant} instance
	 ***************************************************************************/
	public DomainParticipant createParticipant(int domainId, Properties props) {
		return createParticipant(domainId, new DDSConfiguration(props));
	}

	/******************************************************************************
	 * createParticipant - create a domain participant in the domain identified
	 * by domainId
	 * 
	 * @param domainId
	 *            - The ID of the domain which the {@link DomainParticipant} is
	 *            associated with
	 * @param configuration
	 *            - an instance of {@link DDSConfiguration} that holds all the
	 *            relevant parameters
	 * @return the {@link DomainParticipant} instance
	 ***************************************************************************/
	public DomainParticipant createParticipant(int domainId, DDSConfiguration configuration) {

		DomainParticipant result = null;
		try {
			// Both the DDSI participant and the DomainParticipantImpl get the current default
			// participant QoS object.
			DDSIParticipant ddsiParticipant = DDSIParticipantFactory.create_participant(domainId, defaultDomainParticipantQoS,
					configuration);

			// A null from the DDSI factory is turned into DDSExceptionImpl. This method therefore
			// returns a participant or throws; it never returns null.
			if (ddsiParticipant != null) {
				result = new DomainParticipantImpl(domainId, defaultDomainParticipantQoS, configuration, ddsiParticipant);
			} else {
				// creation of participant returned null without an exception
				throw new DDSExceptionImpl("Unable to create participant on domain " + domainId);
			}

			// The factory QoS is read at creation time, so setQos affects only participants
			// created later. If auto-enable is off, the caller must call enable().
			if (result != null && qos.getEntityFactory().isAutoEnableCreatedEntities()) {
				result.enable();
			}
		} catch (CreationException ce) {
			// The CreationException is kept as the cause.
			throw new DDSExceptionImpl("Unable to create participant on domain " + domainId, ce);
		}

		return result;
	}

	/******************************************************************************
	 * createParticipant(int domainId, DomainParticipantQos qos,
	 * DomainParticipantListener listener, Collection statuses) - not
	 * implemented
	 ***************************************************************************/
	@Override
	public DomainParticipant createParticipant(int domainId, DomainParticipantQos qos,
			DomainParticipantListener listener, Collection<Class<? extends Status>> statuses) {
		// Every QoS/listener variant ends here, including the varargs one.
		throw new UnsupportedOperationException("Not implemented");
	}

	/******************************************************************************
	 * createParticipant(int domainId, DomainParticipantQos qos,
	 * DomainParticipantListener listener, Class... statuses) - delegates to
	 * the Collection based variant
	 ***************************************************************************/
	public DomainParticipant createParticipant(int domainId, DomainParticipantQos qos,
			DomainParticipantListener listener, Class<? extends Status>... statuses) {

		// The varargs statuses are wrapped as a list; the call still ends in
		// UnsupportedOperationException.
		return createParticipant(domainId, qos, listener, Arrays.asList(statuses));
	}

	/******************************************************************************
	 * lookupParticipant - not implemented
	 ***************************************************************************/
	@Override
	public DomainParticipant lookupParticipant(int domainId) {
		throw new UnsupportedOperationException("Not implemented");
	}

	/******************************************************************************
	 * getQos - return the current factory qos
	 * 
	 * @return the domain participant factory QoS
	 ***************************************************************************/
	@Override
	public DomainParticipantFactoryQos getQos() {
		return this.qos;
	}

	/******************************************************************************
	 * setQos - set the given qos as the current factory's qos
	 * 
	 * @param qos
	 *            - new qos to set
	 ***************************************************************************/
	@Override
	public void setQos(DomainParticipantFactoryQos qos) {
		// Read on each createParticipant call, so the new value applies to participants created
		// later.
		this.qos = qos;
	}

	/******************************************************************************
	 * getDefaultParticipantQos - get the default participant QoS; Note: this
	 * call does not perform a copy of the values
	 *
	 * @return the default domain participant qos
	 ***************************************************************************/
	@Override
	public DomainParticipantQos getDefaultParticipantQos() {
		return defaultDomainParticipantQoS;
	}

	/******************************************************************************
	 * setDefaultParticipantQos - set the given qos as the default participant
	 * qos; the qos is stored by reference, its values are not copied, so later
	 * changes to the given object affect the default qos
	 *
	 * @param qos
	 *            - new qos to set
	 ***************************************************************************/
	@Override
	public void setDefaultParticipantQos(DomainParticipantQos qos) {
		// Participants created before this call keep the QoS they were given.
		defaultDomainParticipantQoS = qos;
	}

}
