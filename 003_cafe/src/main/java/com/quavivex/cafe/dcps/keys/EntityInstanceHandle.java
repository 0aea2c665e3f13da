/*
 * An instance handle that stands for one DCPS entity, with equality, hash and ordering all based
 * on the identity of the wrapped object rather than its contents. Two handles are equal only when
 * they wrap the same object, and a handle wrapping null is nil.
 */
package com.quavivex.cafe.dcps.keys;

import org.omg.dds.core.Entity;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

public final class EntityInstanceHandle extends InstanceHandle {
    
    private static final long serialVersionUID = 4720427845062512064L;
    /**
     * Transient, so a deserialized handle has a null entity and therefore reports itself nil.
     */
    private transient Entity entity;
    
    public EntityInstanceHandle(final Entity e) {
        this.entity = e;
    }

    /**
     * Returns 0 for the same entity, orders other entities by identity hash and other handle
     * types by class name.
     */
    private int compareTo(InstanceHandle other) {
        if (other instanceof EntityInstanceHandle) {
            if (entity == ((EntityInstanceHandle)other).entity)
                return 0;
            else
                return Integer.compare(System.identityHashCode(entity),
                        System.identityHashCode(((EntityInstanceHandle)other).entity));
        } else
            return getClass().getName().compareTo(other.getClass().getName());
    }
    
    @Override
    public final boolean equals(final Object other) {
        if (other instanceof EntityInstanceHandle) {
            if (this.entity == ((EntityInstanceHandle)other).entity)
                return true;
            else
                return false;
        } else
            return false;
    }

    @Override
    public final int hashCode() {
        // Matches equals, since handles wrapping the same object get the same identity hash; a
        // null entity hashes to 0.
        return System.identityHashCode(entity);
    }
    
    @Override
    public final ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public final boolean isNil() {
        return entity == null ? true : false;
    }

    @Override
    public final int compareTo(Object other) {
        EntityInstanceHandle this2 = this;
        // The cast throws ClassCastException when other is not an InstanceHandle. Otherwise the
        // call goes to the private overload, which picks between identity-hash and class-name
        // ordering.
        InstanceHandle other2 = (InstanceHandle)other;
        return this2.compareTo(other2);
    }

}
