/*
 * Instance handle that identifies an entity by object identity: equality compares the wrapped
 * references, a null entity makes the handle nil, and the service environment comes from the
 * domain participant factory.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.ModifiableInstanceHandleImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.Entity;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ModifiableInstanceHandle;
import org.omg.dds.core.ServiceEnvironment;

public class EntityInstanceHandleImpl extends InstanceHandle {

	private static final long serialVersionUID = 4720427845062512064L;
	
	/**
	 * Transient, so default Java serialization does not write it and a deserialized handle holds
	 * null and reports nil.
	 */
	private transient Entity entity;

    public EntityInstanceHandleImpl(Entity entity) {
        this.entity = entity;
    }

    @Override
    public int compareTo(InstanceHandle o) {
        // A handle of any other type makes this return -1; two handles for the same entity compare
        // 0, and others are ordered by the entities' identity hash codes.
        if (o instanceof EntityInstanceHandleImpl)
            if (this.entity == ((EntityInstanceHandleImpl) o).entity)
                return 0;
            else
                return Integer.compare(System.identityHashCode(this.entity),
                        System.identityHashCode(((EntityInstanceHandleImpl) o).entity));
        else
            return -1;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof EntityInstanceHandleImpl) {
            return this.entity == ((EntityInstanceHandleImpl) o).entity;
        } else
            return false;
    }

    @Override
    public int hashCode() {
        if (entity != null)
            return entity.hashCode();
        else
            return 0;
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public boolean isNil() {
        return entity == null;
    }

    @Override
    public ModifiableInstanceHandle modifiableCopy() {
        return new ModifiableInstanceHandleImpl(this);
    }
}
