/*
 * Instance handle that identifies a DDS entity by object identity. Equality, ordering and nil
 * status all depend on the wrapped Entity reference, and the service environment comes from the
 * participant factory.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.Entity;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;

public final class EntityInstanceHandle extends InstanceHandle {

    private static final long serialVersionUID = 4720427845062512064L;
    /**
     * Transient, so a deserialized handle holds null here and reports isNil.
     */
    private transient Entity entity;

    public EntityInstanceHandle(Entity entity){
        this.entity = entity;
    }

    /**
     * Gives 0 only when both handles refer to the same entity object. Handles of other entities are
     * ordered by identity hash code, and any other handle type gives -1.
     */
    private int compareTo(InstanceHandle o) {
        if(o instanceof EntityInstanceHandle){
            Entity other = ((EntityInstanceHandle)o).entity;
            if(this.entity == other)
                return 0;
            else
                return System.identityHashCode(this.entity) < System.identityHashCode(other) ? -1 : 1;
        }else
            return -1;
    }


    @Override
    public final boolean equals(Object obj) {
        if(obj instanceof EntityInstanceHandle){
            // Reference comparison: two handles wrapping distinct but equal Entity objects are not
            // equal.
            if(this.entity == ((EntityInstanceHandle)obj).entity)
                return true;
            else
                return false;
        }else
            return false;
    }


    @Override
    public final int hashCode() {
        // A null entity hashes to 0, the same as any other nil handle.
        if(entity != null)
            return entity.hashCode();

        return 0;
    }


    @Override
    public final ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }


    @Override
    public final boolean isNil() {
        if(entity == null)
            return true;

        return false;
    }


    @Override
    public final int compareTo(Object o) {
        return compareTo((InstanceHandle) o);
    }



}
