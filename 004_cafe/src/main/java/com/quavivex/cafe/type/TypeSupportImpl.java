/*
 * Pairs a Java class with the name it is registered under, letting DDS create empty samples by
 * reflection and return that class and name; the service environment comes from the shared
 * participant factory on each call.
 */
package com.quavivex.cafe.type;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.type.TypeSupport;

public class TypeSupportImpl<TYPE> extends TypeSupport<TYPE>{

    private final Class<TYPE> type;
    private final String registeredName;

    public TypeSupportImpl(Class<TYPE> type, String registeredName){
        this.type = type;
        this.registeredName = registeredName;
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public TYPE newData() {
        try {
            // Needs an accessible no-argument constructor, otherwise an unchecked exception is
            // thrown.
            return this.type.newInstance();
        } catch (Exception e){
            throw new RuntimeException("Unable to instanciate " + this.type.getName());
        }

    }

    @Override
    public Class<TYPE> getType() {
        return this.type;
    }

    @Override
    public String getTypeName() {
        return this.registeredName;
    }
}
