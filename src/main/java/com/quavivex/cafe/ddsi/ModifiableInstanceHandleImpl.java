/*
 * Holds an InstanceHandle that can be replaced in place. Every constructor and copyFrom pass
 * through unwrap, so the stored handle is never itself a ModifiableInstanceHandleImpl. Comparison,
 * equality, hashing and printing are all delegated to that stored handle. immutableCopy hands out
 * the stored handle itself and does not copy it.
 */
package com.quavivex.cafe.ddsi;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ModifiableInstanceHandle;
import org.omg.dds.core.ServiceEnvironment;

/**
 * The modifiable form of every instance handle: it holds the (immutable) handle it was last set
 * to and answers for it. A new one holds the nil key hash.
 */
public class ModifiableInstanceHandleImpl extends ModifiableInstanceHandle
{
    private static final long serialVersionUID = 3372916104338472153L;

    /**
     * May be null if a constructor or copyFrom was given null; isNil, hashCode and toString treat
     * that as nil, 0 and "null".
     */
    private InstanceHandle handle;

    public ModifiableInstanceHandleImpl()
    {
        this(new KeyHash_t());
    }

    public ModifiableInstanceHandleImpl(InstanceHandle handle)
    {
        this.handle = unwrap(handle);
    }

    /**
     * Strips one wrapper, so a comparison with another modifiable handle compares the handles
     * underneath; since stored handles are already unwrapped, one level is enough.
     */
    private static InstanceHandle unwrap(InstanceHandle handle)
    {
        if (handle instanceof ModifiableInstanceHandleImpl)
            return ((ModifiableInstanceHandleImpl) handle).handle;
        return handle;
    }

    @Override
    public void copyFrom(InstanceHandle other)
    {
        this.handle = unwrap(other);
    }

    @Override
    public InstanceHandle immutableCopy()
    {
        // A later copyFrom only replaces the reference, so the handle returned here does not
        // change afterwards.
        return handle;
    }

    @Override
    public ModifiableInstanceHandle modifiableCopy()
    {
        return new ModifiableInstanceHandleImpl(handle);
    }

    @Override
    public boolean isNil()
    {
        return handle == null || handle.isNil();
    }

    @Override
    public int compareTo(InstanceHandle o)
    {
        return handle.compareTo(unwrap(o));
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof InstanceHandle)
            return handle.equals(unwrap((InstanceHandle) o));
        return false;
    }

    @Override
    public int hashCode()
    {
        return handle == null ? 0 : handle.hashCode();
    }

    @Override
    public String toString()
    {
        return String.valueOf(handle);
    }

    @Override
    public ServiceEnvironment getEnvironment()
    {
        return DDSIParticipantFactory.getServiceEnvironment();
    }
}
