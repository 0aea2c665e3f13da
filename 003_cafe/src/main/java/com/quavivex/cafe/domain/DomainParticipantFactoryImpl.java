/*
 * Creates domain participants for a domain id, handing each one the factory's current default
 * participant QoS and optional encoding settings. Each creation path enables the new participant
 * at once when the factory QoS's EntityFactory policy asks for auto-enabling. The static service
 * environment is shared by every factory instance and is what the QoS implementation classes use
 * to obtain their policy factory.
 */
package com.quavivex.cafe.domain;

import com.quavivex.cafe.core.ServiceEnvironmentImpl;
import com.quavivex.cafe.utils.EncodingSettings;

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

public final class DomainParticipantFactoryImpl extends DomainParticipantFactory {
    /**
     * Initialised with the class, so it already exists when the QoS classes' static initialisers
     * ask for it through getServiceEnvironment.
     */
    private static ServiceEnvironment serviceEnv = new ServiceEnvironmentImpl();
    private DomainParticipantFactoryQos factoryQos;
    /**
     * The same object is passed to every participant created from here; replacing it through
     * setDefaultParticipantQos only affects participants created afterwards.
     */
    private DomainParticipantQos defaultParticipantQos = new DomainParticipantQosImpl();

    public static ServiceEnvironment getServiceEnvironment() {
        return serviceEnv;
    }

    public DomainParticipantFactoryImpl() {
        this.factoryQos = new DomainParticipantFactoryQosImpl();
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        return serviceEnv;
    }

    @Override
    public final DomainParticipant createParticipant() {
        // Delegates with domain id 0.
        return this.createParticipant(0);
    }

    @Override
    public final DomainParticipant createParticipant(int domainId) {
        DomainParticipant participant = new DomainParticipantImpl(domainId, this.defaultParticipantQos);
        // The flag is read from the factory QoS at every creation, so a later setQos changes
        // whether subsequent participants start enabled.
        if (this.factoryQos.getEntityFactory().isAutoEnableCreatedEntities()) {
            participant.enable();
        }

        return participant;
    }

    private DomainParticipant createParticipantWithProperties(int domainId, Properties props) {
        // Converts the properties into encoding settings; apart from that, the participant is
        // built and enabled exactly as in the plain overload.
        EncodingSettings encoding = new EncodingSettings(props);
        DomainParticipant participant = new DomainParticipantImpl(domainId, this.defaultParticipantQos, encoding);
        if (this.factoryQos.getEntityFactory().isAutoEnableCreatedEntities()) {
            participant.enable();
        }

        return participant;
    }

    private DomainParticipant createParticipantWithConfig(int domainId, EncodingSettings encoding) {
        DomainParticipant participant = new DomainParticipantImpl(domainId, this.defaultParticipantQos, encoding);
        if (this.factoryQos.getEntityFactory().isAutoEnableCreatedEntities()) {
            participant.enable();
        }

        return participant;
    }

    @Override
    public final DomainParticipant createParticipant(int domainId, DomainParticipantQos qos, DomainParticipantListener listener, Collection<Class<? extends Status>> statuses) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final DomainParticipant createParticipant(int domainId, DomainParticipantQos qos, DomainParticipantListener listener, Class<? extends Status>... statuses) {
        // Wraps the varargs array in a fixed-size list and forwards to the collection overload.
        return this.createParticipant(domainId, qos, listener, Arrays.asList(statuses));
    }

    @Override
    public final DomainParticipant lookupParticipant(int domainId) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final DomainParticipantFactoryQos getQos() {
        return this.factoryQos;
    }

    @Override
    public final void setQos(DomainParticipantFactoryQos qos) {
        // Stored without checks; a null here makes the next createParticipant fail with a
        // NullPointerException when it reads the EntityFactory policy.
        this.factoryQos = qos;
    }

    @Override
    public final DomainParticipantQos getDefaultParticipantQos() {
        return this.defaultParticipantQos;
    }

    @Override
    public final void setDefaultParticipantQos(DomainParticipantQos qos) {
        this.defaultParticipantQos = qos;
    }
}
