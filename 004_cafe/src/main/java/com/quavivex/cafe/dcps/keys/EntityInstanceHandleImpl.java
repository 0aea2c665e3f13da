/*
 * Instance handle that stands for a DDS entity rather than a hashed key. Equality, hashing and
 * ordering all rest on the identity of the held entity object, not on its contents. The
 * environment comes from the domain participant factory.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.Entity;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;

public class EntityInstanceHandleImpl extends InstanceHandle {
    private static final long serialVersionUID = 4720427845062512064L;
    /**
     * Transient, so a deserialized handle holds no entity and reports itself nil.
     */
    private transient Entity entity;

    public EntityInstanceHandleImpl(Entity entity) {
        this.entity = entity;
    }

    @Override
    public int compareTo(InstanceHandle o) {
        // Handles match only when they hold the very same entity. Other entities are ordered by
        // identity hash code; any other handle type gives -1.
        if (o instanceof EntityInstanceHandleImpl) {
            if (entity == ((EntityInstanceHandleImpl) o).entity) {
                return 0;
            }
            return Integer.compare(System.identityHashCode(entity),
                    System.identityHashCode(((EntityInstanceHandleImpl) o).entity));
        }

        return -1;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof EntityInstanceHandleImpl) {
            return entity == ((EntityInstanceHandleImpl) o).entity;
        }
        return false;
    }

    /**
     * Matches equals, since both use reference identity of the entity; a null entity hashes to 0.
     */
    @Override
    public int hashCode() {
        return System.identityHashCode(entity);
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    /**
     * A handle built with a null entity is the nil handle.
     */
    @Override
    public boolean isNil() {
        return entity == null;
    }
}
