/*
 * An instance handle identified by the entity it wraps. Equality compares entity references, and
 * hashing uses the entity's identity hash so that equal handles hash alike. A null entity marks a
 * nil handle, and ordering goes through a private comparison that also keys on identity hashes.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.domain.CafeParticipantFactory;

import org.omg.dds.core.Entity;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;

public final class InstanceHandleImpl extends InstanceHandle
{
    private static final long serialVersionUID = 4720427845062512064L;
    
    /**
     * Transient, so a deserialized handle has a null entity and reports itself nil.
     */
    private transient Entity entity = null;
    
    public InstanceHandleImpl(Entity _entity)
    {
        super();
        entity = _entity;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(Object other)
    {
        if (other instanceof InstanceHandleImpl)
        {
            // This is a reference comparison, so two nil handles are equal to each other.
            return this.entity == ((InstanceHandleImpl)other).entity;
        }
        
        return false;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode()
    {
        return System.identityHashCode(this.entity);
    }
    
    /*
     * (non-Javadoc)
     * @see org.omg.dds.core.InstanceHandle#getEnvironment()
     */
    @Override
    public final ServiceEnvironment getEnvironment() {
        return CafeParticipantFactory.getServiceEnvironment();
    }
    
    /*
     * (non-Javadoc)
     * @see org.omg.dds.core.InstanceHandle#isNil()
     */
    @Override
    public final boolean isNil() {
        return this.entity == null;
    }
    
    /**
     * Gives 0 only for the same entity; other handles of this class are ordered by entity identity hash.
     */
    private int compareTo(InstanceHandle other) {
        if (other instanceof InstanceHandleImpl)
        {
            Entity otherEntity = ((InstanceHandleImpl)other).entity;
            if (this.entity == otherEntity)
                return 0;
            int mine = System.identityHashCode(this.entity);
            int theirs = System.identityHashCode(otherEntity);
            if (mine != theirs)
                return (mine < theirs) ? -1 : 1;
        }
        // Reached for handles of another class and for distinct entities whose identity hashes
        // coincide.
        return -1;
    }

	/*
	 * (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public final int compareTo(Object arg0) {
		// The cast throws ClassCastException when the argument is not an InstanceHandle.
		return this.compareTo((InstanceHandle)arg0);
	}
}
